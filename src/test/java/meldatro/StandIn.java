package meldatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins of stubs/ with socat pseudo-terminals, and runs the
 * programs as their users run them: one java command each.
 */
public class StandIn {

	public static final String CP = System.getProperty("java.class.path");

	private static final List<Process> processes = new ArrayList<Process>();

	private static String dspBoardPty;

	public static File dspFlashFile;

	static {
		// Kills every stub and socat process that was started, so none outlives the test JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroyForcibly)));
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket closes before returning so the
		// stub can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static File tempDir() throws IOException {
		File dir = Files.createTempDirectory("meldatro").toFile();
		dir.deleteOnExit();
		return dir;
	}

	/** Starts stubs/NAME.java on a free port and returns the port once it listens */
	public static int stub(String name, String... args) throws Exception {
		int port = freePort();
		// Each stub runs as a single-file source program, with the port as its first argument.
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", CP, "stubs/" + name + ".java", Integer.toString(port)));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		processes.add(p);
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.contains("listening"));
		// Keeps reading the stub's output so it never blocks on a full pipe. As a daemon it does
		// not keep the JVM alive.
		Thread drain = new Thread(() -> { try { while (r.readLine() != null); } catch (IOException e) { } });
		drain.setDaemon(true);
		drain.start();
		return port;
	}

	/** A pseudo-terminal at path, linked by socat to the given address (TCP:host:port, EXEC:cmd) */
	public static String pty(String path, String address) throws Exception {
		// raw,echo=0 passes bytes unchanged and echoes nothing back.
		processes.add(new ProcessBuilder("socat", "PTY,link=" + path + ",raw,echo=0", address).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		// Waits at most 100 × 50 ms = 5 s for the link and returns the path even if it never
		// appears.
		for (int i = 0; i < 100 && !new File(path).exists(); i++)
			Thread.sleep(50);
		return path;
	}

	/** The DSP board stand-in (one for all tests), its flash seeded with a word in each of the sectors C, B and A */
	public static synchronized String dspBoard() throws Exception {
		// Created on the first call and shared by every later call in this JVM.
		if (dspBoardPty == null) {
			File dir = tempDir();
			dspFlashFile = new File(dir, "flash.txt");
			Files.write(dspFlashFile.toPath(), "328000 1234\n330000 1234\n338100 0000\n".getBytes());
			int port = stub("DspBoard", dspFlashFile.getPath());
			dspBoardPty = pty(dir + "/ttyDSP", "TCP:localhost:" + port);
		}
		// Runs on every call, so each caller starts from the boot ROM.
		Thread.sleep(2200); // the board returns to its boot ROM after 2 s of silence
		return dspBoardPty;
	}

	/** Registers pseudo-terminals with the serial library of this JVM */
	public static void serialPorts(String... ptys) {
		// Joined with the platform path separator, ':' on Unix.
		System.setProperty("gnu.io.rxtx.SerialPorts", String.join(File.pathSeparator, ptys));
	}

	public static class Result {
		public int exit;
		public String output;
	}

	/** Starts a main class or source file with the serial ports ptys (may be empty) in folder dir, its output to out */
	public static Process start(File dir, String ptys, File out, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-Dgnu.io.rxtx.SerialPorts=" + ptys, "-cp", CP, main));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		processes.add(p);
		return p;
	}

	/** Runs a main class or source file to its end */
	public static Result run(File dir, String ptys, String main, String... args) throws Exception {
		File out = File.createTempFile("run", ".txt");
		out.deleteOnExit();
		Process p = start(dir, ptys, out, main, args);
		Result r = new Result();
		// After 120 s the process is killed; the second waitFor then returns its exit code.
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		r.exit = p.waitFor();
		r.output = new String(Files.readAllBytes(out.toPath()));
		return r;
	}

	public static Result run(String ptys, String main, String... args) throws Exception {
		return run(new File("."), ptys, main, args);
	}
}
