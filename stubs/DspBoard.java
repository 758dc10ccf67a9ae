/*
 * STAND-IN for a TMS320F28335 DSP board on a serial line: its SCI boot ROM and
 * the flash kernel that meldatro.tools.CLLoader talks to. No real DSP is here.
 *
 * It listens on a TCP port; socat links a pseudo-terminal to it:
 *   java -cp "target/classes:target/lib/*" stubs/DspBoard.java 7001 flash.txt [password words]
 *   socat PTY,link=/tmp/ttyDSP,raw,echo=0 TCP:localhost:7001
 * Boot ROM: echoes the autobaud 'A', then every byte of the boot table
 * (key 0x08AA, 8 reserved words, entry point, blocks of size/address/data
 * until a zero size). Flash kernel: answers CLMessageCodec frames (0xD0 echo,
 * 0xD6 chip id, 0xD7 flash API version, 0xD4 unlock, 0xD1 erase, 0xD2/0xD5
 * program, 0xD3 branch). The flash words are kept in the flash file
 * ("address word" in hex, one a line). The password words (comma separated
 * hex, eight) default to 0xFFFF: unsecured. After 2 s of silence the board is
 * back in its boot ROM, as after a reset.
 */
import meldatro.link.CLMessage;
import meldatro.link.CLMessageCodec;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public class DspBoard {

	/** flash sectors A..H (mask bit 0 = A) */
	static final long[][] SECTORS = { { 0x338000, 0x33FFFF }, { 0x330000, 0x337FFF }, { 0x328000, 0x32FFFF },
			{ 0x320000, 0x327FFF }, { 0x318000, 0x31FFFF }, { 0x310000, 0x317FFF }, { 0x308000, 0x30FFFF },
			{ 0x300000, 0x307FFF } };

	static final int RESET_IDLE_MS = 2000;

	final TreeMap<Long, Integer> flash = new TreeMap<Long, Integer>();
	final File flashFile;
	final int[] password = { 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF };

	InputStream in;
	OutputStream out;

	DspBoard(File flashFile) throws Exception {
		this.flashFile = flashFile;
		if (flashFile.exists())
			for (String line : Files.readAllLines(flashFile.toPath())) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 2)
					flash.put(Long.parseLong(f[0], 16), Integer.parseInt(f[1], 16));
			}
	}

	void saveFlash() throws Exception {
		PrintWriter w = new PrintWriter(flashFile);
		for (Map.Entry<Long, Integer> e : flash.entrySet())
			w.printf("%06X %04X%n", e.getKey(), e.getValue());
		w.close();
	}

	/** Next byte of the line; -1 after RESET_IDLE_MS of silence */
	int read() throws Exception {
		try {
			int b = in.read();
			if (b < 0)
				throw new java.io.EOFException();
			return b;
		} catch (SocketTimeoutException e) {
			return -1;
		}
	}

	/** Reads and echoes one byte of the boot table */
	int echo() throws Exception {
		int b = read();
		if (b < 0)
			throw new SocketTimeoutException();
		out.write(b);
		out.flush();
		return b;
	}

	int echoWord() throws Exception {
		return echo() | (echo() << 8);
	}

	/** SCI boot ROM: autobaud, then the boot table; true when the kernel runs */
	boolean bootRom() throws Exception {
		if (read() != 'A')
			return false;
		out.write('A');
		out.flush();
		try {
			echoWord(); // key 0x08AA
			for (int i = 0; i < 8; i++)
				echoWord();
			echoWord();
			echoWord(); // entry point
			for (int size = echoWord(); size != 0; size = echoWord()) {
				echoWord();
				echoWord(); // address
				for (int i = 0; i < size; i++)
					echoWord();
			}
		} catch (SocketTimeoutException e) {
			return false;
		}
		System.out.println("Boot table loaded, kernel running");
		return true;
	}

	void reply(int cmd, int... args) throws Exception {
		CLMessage m = new CLMessage(args.length, cmd);
		for (int i = 0; i < args.length; i++)
			m.setArg(i, args[i]);
		for (int b : CLMessageCodec.encodeMessage(m))
			out.write(b);
		out.flush();
	}

	void program(long addr, int[] args, int first) {
		for (int i = first; i < args.length; i++)
			flash.merge(addr + i - first, args[i], (o, n) -> o & n);
	}

	/** Flash kernel: answers frames until the line is quiet */
	void kernel() throws Exception {
		CLMessageCodec codec = new CLMessageCodec();
		int b;
		while ((b = read()) >= 0) {
			codec.dataIn(b);
			while (codec.available() > 0) {
				CLMessage m = codec.getMessage();
				int[] a = m.getArgs();
				switch (m.getCmd()) {
				case 0xD0: reply(0xD0); break;
				case 0xD6: reply(0xD6, 0x00EF, 0x0001); break;
				case 0xD7: reply(0xD7, 0x0210); break;
				case 0xD4: reply(0xD4, java.util.Arrays.equals(a, password) ? 0 : 1); break;
				case 0xD1:
					for (int s = 0; s < SECTORS.length; s++)
						if ((a[0] & (1 << s)) != 0)
							flash.subMap(SECTORS[s][0], true, SECTORS[s][1], true).clear();
					System.out.println("Erased sectors mask 0x" + Integer.toHexString(a[0]));
					saveFlash();
					reply(0xD1, 0);
					break;
				case 0xD2:
					program(a[0], a, 1);
					saveFlash();
					reply(0xD2, a[0], 0);
					break;
				case 0xD5:
					program(((long) a[0] << 16) + a[1], a, 2);
					saveFlash();
					reply(0xD5, a[0], a[1], 0);
					break;
				case 0xD3:
					System.out.println("Branch to 0x" + Integer.toHexString((a[0] << 16) + a[1]));
					reply(0xD3);
					break;
				default:
					System.out.println("Unknown command 0x" + Integer.toHexString(m.getCmd()));
				}
			}
		}
	}

	void serve(Socket s) throws Exception {
		s.setSoTimeout(RESET_IDLE_MS);
		in = s.getInputStream();
		out = s.getOutputStream();
		while (true) {
			if (bootRom())
				kernel();
		}
	}

	public static void main(String[] args) throws Exception {
		DspBoard board = new DspBoard(new File(args[1]));
		if (args.length > 2) {
			String[] words = args[2].split(",");
			for (int i = 0; i < board.password.length; i++)
				board.password[i] = Integer.parseInt(words[i], 16);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("DSP board stand-in listening on port " + args[0]);
		while (true) {
			try (Socket s = server.accept()) {
				board.serve(s);
			} catch (java.io.IOException e) {
				System.out.println("Line closed");
			}
		}
	}
}
