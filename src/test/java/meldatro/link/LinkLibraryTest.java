/*
 * Tests the link library end to end and in parts. The first tests run examples/LinkExample.java as
 * its own JVM against the built-in simulator, a serial pseudo-terminal, a socket and the
 * RS232Server, and check the printed read-back values; all but the simulator reach one shared
 * CodeLinkBoard stub. The later tests call the library in this JVM: failed activations, the
 * message codec's escaping and CRC check, scaling and limits in ExtendedCodeSymbol, negative
 * acknowledgements, and the delivery of received bytes by the serial port classes.
 */
package meldatro.link;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.StandIn;
import meldatro.tools.CSUtils;
import meldatro.tools.ReturnError;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The link library: the example on each kind of connection, and the rules beneath it.
 */
public class LinkLibraryTest {

	/**
	 * Absolute, so the source file is found whatever working folder the example process is started
	 * in.
	 */
	static final String EXAMPLE = new File("examples/LinkExample.java").getAbsolutePath();
	/**
	 * The build GUID that examples/symbols.xml is loaded with; the refusal test expects it to
	 * appear in the error text.
	 */
	static final String GUID = "4D-54-52-4F-00-00-00-01";

	static int boardPort;

	@BeforeAll
	static void board() throws Exception {
		boardPort = StandIn.stub("CodeLinkBoard", "examples/symbols.xml");
	}

	static Document symbols() {
		return CSUtils.readXMLDoc("examples/symbols.xml");
	}

	/** The example's output shows every written value read back */
	static void assertValuesCameBack(StandIn.Result r) {
		assertEquals(0, r.exit, r.output);
		// Each line is matched as a substring, so other output may come between them; voltage
		// written as 200 must read back with two decimals as 200.00 V.
		for (String line : new String[] { "Symbol mode [-] [OFF, RUN, STANDBY]", "Symbol voltage [V]", "Read speed = -123 -",
				"Read counter = 100000 -", "Read voltage = 200.00 V", "Read mode = RUN -", "speed = 5000: LimitsViolationException" })
			assertTrue(r.output.contains(line), line + " in:\n" + r.output);
	}

	@Test
	public void exampleOnTheSimulator() throws Exception {
		// An empty port list, because the simulator needs no serial port.
		assertValuesCameBack(StandIn.run("", EXAMPLE, "sim"));
	}

	@Test
	public void exampleOnASerialPort() throws Exception {
		String pty = StandIn.pty(StandIn.tempDir() + "/ttyCL", "TCP:localhost:" + boardPort);
		assertValuesCameBack(StandIn.run(pty, EXAMPLE, pty));
	}

	@Test
	public void exampleOnASocket() throws Exception {
		assertValuesCameBack(StandIn.run("", EXAMPLE, "localhost:" + boardPort));
	}

	@Test
	public void exampleThroughTheRs232Server() throws Exception {
		File none = StandIn.tempDir(); // no COM7 here: a client is turned away at once
		Process server = StandIn.start(none, "COM7", new File(none, "server.txt"), "meldatro.link.RS232Server");
		// Gives the server's JVM time to start and listen before a client connects.
		Thread.sleep(2500);
		// With no COM7 in the server's folder, the connection must be closed at once, so the first
		// read returns -1 well inside the 5 s timeout.
		try (Socket s = new Socket("localhost", 23)) {
			s.setSoTimeout(5000);
			assertEquals(-1, s.getInputStream().read());
		}
		server.destroy();
		server.waitFor();

		File dir = StandIn.tempDir();
		// COM7 here is a pseudo-terminal linked to the board, found through the server's working
		// folder dir.
		StandIn.pty(dir + "/COM7", "TCP:localhost:" + boardPort);
		StandIn.start(dir, "COM7", new File(dir, "server.txt"), "meldatro.link.RS232Server");
		Thread.sleep(2500);
		new Socket("localhost", 23).close(); // a client that leaves without a word
		// The example must still work through the server after the silent client above has left.
		assertValuesCameBack(StandIn.run("", EXAMPLE, "localhost:23"));
	}

	@Test
	public void refusesOtherBuildsAndAbsentTargets() throws Exception {
		Document doc = symbols();
		((Element) doc.getRootElement().getChild("temp-build").getChildren().get(0)).setName("build-00-00-00-00-00-00-00-02");
		ReturnError err = new CodeClient().activate(doc, "localhost:" + boardPort);
		assertTrue(err.message.startsWith("Could not find symbol information for\nthis build (" + GUID + ")"), err.message);

		// A port just released by a ServerSocket, so nothing listens there and the connection is
		// refused.
		int closed = StandIn.freePort();
		err = new CodeClient().activate(symbols(), "localhost:" + closed);
		assertEquals("Could not open port localhost:" + closed, err.message);

		String silent = StandIn.pty(StandIn.tempDir() + "/ttySilent", "SYSTEM:cat > /dev/null");
		StandIn.serialPorts(silent);
		err = new CodeClient().activate(symbols(), silent);
		assertEquals("No target detected on: " + silent, err.message);

		ServerSocket tokenOnly = new ServerSocket(0); // takes the token, never tells its code ID
		Thread target = new Thread(() -> {
			try (Socket s = tokenOnly.accept()) {
				CLMessageCodec codec = new CLMessageCodec();
				// Reads until the client closes and answers only ASSIGN_TOKEN_CMD, echoing its
				// args under TOKEN_CMD, so the client gets a token but no code ID.
				for (int b = s.getInputStream().read(); b >= 0; b = s.getInputStream().read()) {
					CLMessage m = codec.dataIn(b) ? codec.getMessage() : null;
					if (m != null && m.getCmd() == BaseCom.ASSIGN_TOKEN_CMD)
						for (int x : CLMessageCodec.encodeMessage(new CLMessage(m.getArgs(), BaseCom.TOKEN_CMD)))
							s.getOutputStream().write(x);
				}
			} catch (Exception e) {
			}
		});
		target.setDaemon(true);
		target.start();
		String host = "localhost:" + tokenOnly.getLocalPort();
		// A preemptive timeout makes a client that waits forever fail the test instead of hanging
		// it.
		assertEquals("No target detected on: " + host,
				assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new CodeClient().activate(symbols(), host)).message);
		tokenOnly.close();
	}

	@Test
	public void framesEscape0xFFAndRejectCrcErrors() throws Exception {
		// Arguments holding 0xFF bytes exercise the escaping; setArg then swaps the third argument
		// for another word with an 0xFF byte.
		CLMessage m = new CLMessage(new int[] { 0xFFFF, 0x12FF, 0x0001 }, 0x33);
		m.setArg(2, 0x00FF);
		int[] frame = CLMessageCodec.encodeMessage(m);
		CLMessageCodec codec = new CLMessageCodec();
		for (int i = 0; i < frame.length; i++)
			assertEquals(i == frame.length - 1, codec.dataIn(frame[i]), "end of message at byte " + i);
		CLMessage back = codec.getMessage();
		assertEquals(0x33, back.getCmd());
		assertArrayEquals(new int[] { 0xFFFF, 0x12FF, 0x00FF }, back.getArgs());

		// Flipping one bit must make the codec drop the whole message, leaving nothing available.
		frame[frame.length - 4] ^= 0x01; // a CRC byte
		for (int b : frame)
			codec.dataIn(b);
		assertEquals(0, codec.available());
	}

	/**
	 * Adds a T_FLOAT symbol gain to the first build, with a matching definition, so a float can be
	 * tested beside the example's integer and enum symbols.
	 */
	static Map<String, ExtendedCodeSymbol> symbolMap() {
		Document doc = symbols();
		Element root = doc.getRootElement();
		Element gain = new Element("symbol");
		gain.addContent(new Element("name").setText("gain")).addContent(new Element("type").setText("T_FLOAT"))
				.addContent(new Element("hex_value").setText("8006"));
		((Element) root.getChild("temp-build").getChildren().get(0)).getChild("symbols").addContent(gain);
		Element def = new Element("definition");
		def.addContent(new Element("name").setText("gain")).addContent(new Element("alias").setText("Gain"))
				.addContent(new Element("fixed-point").setText("n/a")).addContent(new Element("reference").setText("n/a"));
		root.getChild("definitions").addContent(def);
		ExtendedCodeSymbolReader reader = new ExtendedCodeSymbolReader();
		assertEquals(0, reader.loadXML(doc, GUID));
		return reader.getSymbolMap();
	}

	/** Writes the value, feeds the raw words back as read data, and returns them */
	static int[] roundTrip(ExtendedCodeSymbol sym, String value, String expected) throws Exception {
		sym.setValue(new String[] { value });
		int[] raw = sym.dataOut();
		// reset empties the symbol, so the value checked afterwards comes only from the words fed
		// back through dataIn.
		sym.reset();
		for (int w : raw)
			sym.dataIn(w);
		assertEquals(expected, sym.getValue()[0]);
		return raw;
	}

	@Test
	public void scalesValuesAndKeepsTheirLimits() throws Exception {
		Map<String, ExtendedCodeSymbol> s = symbolMap();
		// -123 as a 16-bit two's complement word is 65536 - 123 = 65413.
		assertArrayEquals(new int[] { 65413 }, roundTrip(s.get("speed"), "-123", "-123"));
		// 100000 is 0x186A0, sent as the low word 0x86A0 first and then the high word 0x0001.
		assertArrayEquals(new int[] { 0x86A0, 0x0001 }, roundTrip(s.get("counter"), "100000", "100000"));
		// 200 V is sent as raw 16384, one raw step being about 200/16384 = 0.0122 V, and it reads
		// back with two decimals.
		assertArrayEquals(new int[] { 16384 }, roundTrip(s.get("voltage"), "200", "200.00"));
		// The tag RUN is sent as its enum value 3.
		assertArrayEquals(new int[] { 3 }, roundTrip(s.get("mode"), "RUN", "RUN"));
		int bits = Float.floatToIntBits(1.5f);
		// The float goes as its IEEE bits, low word first.
		assertArrayEquals(new int[] { bits & 0xFFFF, bits >>> 16 }, roundTrip(s.get("gain"), "1.5", "1.5"));

		// 1000.5 breaks the limits of speed and 400 those of voltage, while an unknown tag throws
		// NumberFormatException instead.
		assertThrows(CLExceptions.LimitsViolationException.class, () -> s.get("speed").setValue(new String[] { "1000.5" }));
		assertThrows(CLExceptions.LimitsViolationException.class, () -> s.get("voltage").setValue(new String[] { "400" }));
		assertThrows(NumberFormatException.class, () -> s.get("mode").setValue(new String[] { "FAST" }));

		Document doc = symbols(); // the enum type of mode has no tags in this build
		((Element) doc.getRootElement().getChild("temp-build").getChildren().get(0)).removeChild("enums");
		ExtendedCodeSymbolReader reader = new ExtendedCodeSymbolReader();
		assertEquals(0, reader.loadXML(doc, GUID));
		// Without enum tags, mode takes and shows the plain number.
		roundTrip(reader.getSymbolMap().get("mode"), "3", "3");
	}

	@Test
	public void passesNegativeAcknowledgementsToTheSender() throws Exception {
		CodeClient client = new CodeClient();
		assertEquals(0, client.activate(symbols(), "sim1").error);
		for (int round = 0; round < 2; round++) { // the second with a timeout, after a disconnect and a new connect
			final List<CLMessage> answers = new ArrayList<CLMessage>();
			// Command 0x55 waits for reply 0x56; the callback is expected to get a negative
			// acknowledgement instead, with a timeout argument of 0 in round 0 and 3000 in round
			// 1.
			client.sendMessage(new CLMessage(0, 0x55), 0x56, m -> {
				synchronized (answers) {
					answers.add(m);
					answers.notifyAll();
				}
			}, round * 3000);
			// Waits at most 3 s, and only if the callback has not already run.
			synchronized (answers) {
				if (answers.isEmpty())
					answers.wait(3000);
			}
			client.close();
			assertEquals(1, answers.size());
			assertEquals(BaseCom.REMOTE_NEGATIVE_ACKNOWLEDGE_CMD, answers.get(0).getCmd());
			// The arguments of the negative acknowledgement carry the refused command and the
			// reason code.
			assertArrayEquals(new int[] { 0x55, BaseCom.REMOTE_NA_MSG_UNSUPPORTED }, answers.get(0).getArgs());
			// Called after close so that the second round runs on a new connection.
			if (round == 0)
				CodeClient.CCC.connect(null);
		}
	}

	@Test
	public void synchronizedPortsWriteAndHandOnWhatTheyReceive() throws Exception {
		// cat echoes every byte written, so each port should receive exactly what it sent.
		String pty = StandIn.pty(StandIn.tempDir() + "/ttyEcho", "SYSTEM:cat");
		StandIn.serialPorts(pty);
		for (ManagedSerialPort port : new ManagedSerialPort[] { new InputBufferedSerialPort(pty), new BufferedSerialPort(pty) })
			for (int round = 0; round < 2; round++) { // the second after the port was closed
				final List<Integer> received = new ArrayList<Integer>();
				// The handler is called once per received byte; it records the byte and wakes the
				// waiting test.
				port.open(19200, 8, 1, 0, b -> {
					synchronized (received) {
						received.add(b);
						received.notifyAll();
					}
					return true;
				});
				port.write(new byte[] { 'h', 'i' });
				port.write('!');
				synchronized (received) {
					// Up to 50 waits of 100 ms, 5 s in all, for the three echoed bytes.
					for (int i = 0; i < 50 && received.size() < 3; i++)
						received.wait(100);
				}
				port.close();
				assertEquals(List.of((int) 'h', (int) 'i', (int) '!'), received, port.getClass().getSimpleName());
				assertFalse(port.isOpen());
			}

		ManagedSerialPort quick = new InputBufferedSerialPort(pty);
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> { // closed as soon as opened
			for (int i = 0; i < 20; i++) {
				quick.open(19200, 8, 1, 0, b -> true);
				quick.close();
			}
		});

		// more than the 10000 bytes of the input buffer arrive while the client is busy
		String flood = StandIn.pty(StandIn.tempDir() + "/ttyFlood", "SYSTEM:sleep 1; head -c 30000 /dev/zero; sleep 30");
		StandIn.serialPorts(flood);
		ManagedSerialPort port = new InputBufferedSerialPort(flood);
		final int[] count = { 0 };
		// The handler stalls 2 s on the first byte while 30000 bytes arrive, so the port must hold
		// and later pass on more than its buffer size without losing any.
		port.open(19200, 8, 1, 0, b -> {
			synchronized (count) {
				if (count[0]++ == 0)
					try { count.wait(2000); } catch (InterruptedException e) { }
				count.notifyAll();
			}
			return true;
		});
		long end = System.currentTimeMillis() + 10000;
		synchronized (count) {
			// Gives up after 10 s, so a lost byte fails the count instead of hanging.
			while (count[0] < 30000 && System.currentTimeMillis() < end)
				count.wait(100);
		}
		assertEquals(30000, count[0]);
		port.close();
	}
}
