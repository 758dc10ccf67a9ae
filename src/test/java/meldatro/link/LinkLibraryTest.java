package meldatro.link;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.StandIn;
import meldatro.tools.CSUtils;
import meldatro.tools.ReturnError;

import java.io.File;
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

	static final String EXAMPLE = new File("examples/LinkExample.java").getAbsolutePath();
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
		for (String line : new String[] { "Symbol mode [-] [OFF, RUN, STANDBY]", "Symbol voltage [V]", "Read speed = -123 -",
				"Read counter = 100000 -", "Read voltage = 200.00 V", "Read mode = RUN -", "speed = 5000: LimitsViolationException" })
			assertTrue(r.output.contains(line), line + " in:\n" + r.output);
	}

	@Test
	public void exampleOnTheSimulator() throws Exception {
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
		File dir = StandIn.tempDir();
		StandIn.pty(dir + "/COM7", "TCP:localhost:" + boardPort);
		StandIn.start(dir, "COM7", new File(dir, "server.txt"), "meldatro.link.RS232Server");
		Thread.sleep(2500);
		assertValuesCameBack(StandIn.run("", EXAMPLE, "localhost:23"));
	}

	@Test
	public void refusesOtherBuildsAndAbsentTargets() throws Exception {
		Document doc = symbols();
		((Element) doc.getRootElement().getChild("temp-build").getChildren().get(0)).setName("build-00-00-00-00-00-00-00-02");
		ReturnError err = new CodeClient().activate(doc, "localhost:" + boardPort);
		assertTrue(err.message.startsWith("Could not find symbol information for\nthis build (" + GUID + ")"), err.message);

		int closed = StandIn.freePort();
		err = new CodeClient().activate(symbols(), "localhost:" + closed);
		assertEquals("Could not open port localhost:" + closed, err.message);

		String silent = StandIn.pty(StandIn.tempDir() + "/ttySilent", "SYSTEM:cat > /dev/null");
		StandIn.serialPorts(silent);
		err = new CodeClient().activate(symbols(), silent);
		assertEquals("No target detected on: " + silent, err.message);
	}

	@Test
	public void framesEscape0xFFAndRejectCrcErrors() throws Exception {
		CLMessage m = new CLMessage(new int[] { 0xFFFF, 0x12FF, 0x0001 }, 0x33);
		int[] frame = CLMessageCodec.encodeMessage(m);
		CLMessageCodec codec = new CLMessageCodec();
		for (int i = 0; i < frame.length; i++)
			assertEquals(i == frame.length - 1, codec.dataIn(frame[i]), "end of message at byte " + i);
		CLMessage back = codec.getMessage();
		assertEquals(0x33, back.getCmd());
		assertArrayEquals(m.getArgs(), back.getArgs());

		frame[frame.length - 4] ^= 0x01; // a CRC byte
		for (int b : frame)
			codec.dataIn(b);
		assertEquals(0, codec.available());
	}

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
		sym.reset();
		for (int w : raw)
			sym.dataIn(w);
		assertEquals(expected, sym.getValue()[0]);
		return raw;
	}

	@Test
	public void scalesValuesAndKeepsTheirLimits() throws Exception {
		Map<String, ExtendedCodeSymbol> s = symbolMap();
		assertArrayEquals(new int[] { 65413 }, roundTrip(s.get("speed"), "-123", "-123"));
		assertArrayEquals(new int[] { 0x86A0, 0x0001 }, roundTrip(s.get("counter"), "100000", "100000"));
		assertArrayEquals(new int[] { 16384 }, roundTrip(s.get("voltage"), "200", "200.00"));
		assertArrayEquals(new int[] { 3 }, roundTrip(s.get("mode"), "RUN", "RUN"));
		int bits = Float.floatToIntBits(1.5f);
		assertArrayEquals(new int[] { bits & 0xFFFF, bits >>> 16 }, roundTrip(s.get("gain"), "1.5", "1.5"));

		assertThrows(CLExceptions.LimitsViolationException.class, () -> s.get("speed").setValue(new String[] { "1000.5" }));
		assertThrows(CLExceptions.LimitsViolationException.class, () -> s.get("voltage").setValue(new String[] { "400" }));
		assertThrows(NumberFormatException.class, () -> s.get("mode").setValue(new String[] { "FAST" }));
	}

	@Test
	public void passesNegativeAcknowledgementsToTheSender() throws Exception {
		CodeClient client = new CodeClient();
		assertEquals(0, client.activate(symbols(), "sim").error);
		final List<CLMessage> answers = new ArrayList<CLMessage>();
		client.sendMessage(new CLMessage(0, 0x55), 0x56, m -> {
			synchronized (answers) {
				answers.add(m);
				answers.notifyAll();
			}
		});
		synchronized (answers) {
			if (answers.isEmpty())
				answers.wait(3000);
		}
		client.close();
		assertEquals(1, answers.size());
		assertEquals(BaseCom.REMOTE_NEGATIVE_ACKNOWLEDGE_CMD, answers.get(0).getCmd());
		assertArrayEquals(new int[] { 0x55, BaseCom.REMOTE_NA_MSG_UNSUPPORTED }, answers.get(0).getArgs());
	}

	@Test
	public void synchronizedPortsWriteAndHandOnWhatTheyReceive() throws Exception {
		String pty = StandIn.pty(StandIn.tempDir() + "/ttyEcho", "SYSTEM:cat");
		StandIn.serialPorts(pty);
		for (ManagedSerialPort port : new ManagedSerialPort[] { new FirstSynchronizedSerialPort(pty), new SecondSynchronizedSerialPort(pty) }) {
			final List<Integer> received = new ArrayList<Integer>();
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
				for (int i = 0; i < 50 && received.size() < 3; i++)
					received.wait(100);
			}
			port.close();
			assertEquals(List.of((int) 'h', (int) 'i', (int) '!'), received, port.getClass().getSimpleName());
			assertFalse(port.isOpen());
		}
	}
}
