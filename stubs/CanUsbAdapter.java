/*
 * STAND-IN for a Lawicel CAN-USB adapter and its CAN bus. No adapter is here.
 * It speaks the adapter's ASCII protocol as meldatro.link.CANUSBDriver uses it
 * ("\r", C, O, Sn, M..., m... answered with "\r"; a frame tIIILDD... with "z\r";
 * anything else with BEL). Frames on id 601 (meldatro.test.CANUSBCom) go to the
 * CodeLink board stand-in (stubs/CodeLinkBoard.java), whose replies come back
 * as frames on id 581; any other frame comes back unchanged, as from a
 * loop-back node on the bus.
 *
 * It listens on a TCP port; socat links a pseudo-terminal to it:
 *   java -cp "target/classes:target/lib/*" stubs/CanUsbAdapter.java 7020 localhost:7010
 *   socat PTY,link=/tmp/ttyCAN,raw,echo=0 TCP:localhost:7020
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class CanUsbAdapter {

	static final int CODELINK_ID = 0x601;
	static final int CODELINK_ANSWER_ID = 0x581;

	static OutputStream line;

	static synchronized void send(String s) throws Exception {
		line.write(s.getBytes());
		line.flush();
	}

	/** Frames the board's bytes on the answer id */
	static void frames(byte[] data, int len) throws Exception {
		for (int i = 0; i < len; i += 8) {
			int n = Math.min(8, len - i);
			StringBuilder f = new StringBuilder(String.format("t%03X%d", CODELINK_ANSWER_ID, n));
			for (int j = 0; j < n; j++)
				f.append(String.format("%02X", data[i + j] & 0xFF));
			send(f.append('\r').toString());
		}
	}

	public static void main(String[] args) throws Exception {
		String[] board = args[1].split(":");
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("CAN-USB adapter stand-in listening on port " + args[0]);
		while (true) {
			try (Socket s = server.accept(); Socket b = new Socket(board[0], Integer.parseInt(board[1]))) {
				line = s.getOutputStream();
				OutputStream toBoard = b.getOutputStream();
				InputStream fromBoard = b.getInputStream();
				new Thread(() -> {
					try {
						byte[] buf = new byte[64];
						for (int n = fromBoard.read(buf); n >= 0; n = fromBoard.read(buf))
							frames(buf, n);
					} catch (Exception e) {
						// connection closed
					}
				}).start();
				InputStream in = s.getInputStream();
				StringBuilder cmd = new StringBuilder();
				for (int c = in.read(); c >= 0; c = in.read()) {
					if (c != '\r') {
						cmd.append((char) c);
						continue;
					}
					String l = cmd.toString();
					cmd.setLength(0);
					if (l.isEmpty() || l.matches("[CO]|S[0-8]|[Mm][0-9A-Fa-f]{8}")) {
						send("\r");
					} else if (l.matches("t[0-9A-Fa-f]{3}[0-8]([0-9A-Fa-f]{2})*") && l.length() == 5 + 2 * (l.charAt(4) - '0')) {
						send("z\r");
						if (Integer.parseInt(l.substring(1, 4), 16) == CODELINK_ID) {
							for (int i = 5; i < l.length(); i += 2)
								toBoard.write(Integer.parseInt(l.substring(i, i + 2), 16));
							toBoard.flush();
						} else {
							send(l + "\r");
						}
					} else {
						send("\007");
					}
				}
			} catch (Exception e) {
				System.out.println("Line closed: " + e);
			}
		}
	}
}
