/*
 * Tests CodeLink over a CAN-USB adapter. One CodeLinkBoard stub process serves all tests, and each
 * test starts its own CanUsbAdapter stub that forwards to that board and is reached through a
 * pseudo-terminal. The link example and the driver's own main run as separate java processes, and
 * the tests check their exit codes and printed text. The last test drives a CANUSBDriver in this
 * JVM to check the frame text encoding and the acknowledgements.
 */
package meldatro.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.StandIn;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CodeLink over a CAN-USB adapter, and the adapter driver, against the adapter stand-in.
 */
public class CanUsbTest {

	static int boardPort;

	@BeforeAll
	static void board() throws Exception {
		// Runs once before any test, because adapter needs boardPort to link each new adapter stub
		// to the board.
		boardPort = StandIn.stub("CodeLinkBoard", "examples/symbols.xml");
	}

	/** A pseudo-terminal at path to a new adapter stand-in on the bus with the CodeLink board */
	static String adapter(String path) throws Exception {
		return StandIn.pty(path, "TCP:localhost:" + StandIn.stub("CanUsbAdapter", "localhost:" + boardPort));
	}

	@Test
	public void exampleOverCanUsb() throws Exception {
		String pty = adapter(StandIn.tempDir() + "/ttyCAN");
		LinkLibraryTest.assertValuesCameBack(StandIn.run(pty, LinkLibraryTest.EXAMPLE, "canusb:" + pty));

		// This pseudo-terminal swallows everything written to it and never answers, so opening the
		// adapter fails and the example must exit with code 1.
		String silent = StandIn.pty(StandIn.tempDir() + "/ttySilent", "SYSTEM:cat > /dev/null");
		StandIn.Result r = StandIn.run(silent, LinkLibraryTest.EXAMPLE, "canusb:" + silent);
		assertEquals(1, r.exit, r.output);
		assertTrue(r.output.contains("Error: Could not open port canusb:" + silent), r.output);
	}

	@Test
	public void driverMainSendsAndReceivesFrames() throws Exception {
		File dir = StandIn.tempDir();
		// The link is named COM5 inside dir because the driver's main runs with dir as its working
		// folder and COM5 as its only serial port, so the relative name resolves to this
		// pseudo-terminal.
		adapter(dir + "/COM5");
		StandIn.Result r = StandIn.run(dir, "COM5", "meldatro.link.CANUSBDriver");
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("Sent message!"), r.output);
		for (int i = 1; i <= 50; i++)
			assertTrue(r.output.contains("\n" + i + " t770403220100 ID: 770"), "frame " + i + " in:\n" + r.output);
	}

	@Test
	public void framesAreEncodedAndRefusedCommandsFail() throws Exception {
		CANMessage m = new CANMessage(0x581, 3, new int[] { 0x01, 0xFF, 0x2A });
		assertEquals("t581301ff2a", m.encodeToString());
		CANMessage back = new CANMessage();
		assertTrue(back.decodeString("t581301FF2A\r"));
		assertEquals(0x581, back.id);
		assertEquals(3, back.len);
		assertEquals(0xFF, back.data[1]);
		assertFalse(back.decodeString("x1234"));
		assertFalse(back.decodeString(""));
		assertFalse(back.decodeString("t58130102\r")); // three bytes stated, two sent

		String pty = adapter(StandIn.tempDir() + "/ttyCAN");
		StandIn.serialPorts(pty);
		CANUSBDriver driver = new CANUSBDriver();
		assertTrue(driver.openCAN(pty, 1000000));
		// Cleared so that waitForAcknowledge judges only the reply to the next command; the
		// assertions expect V to count as refused while pingAdapter succeeds.
		driver.acknowledge = 0;
		driver.sendSerialString("V\r");
		assertFalse(driver.waitForAcknowledge());
		assertTrue(driver.pingAdapter());
		driver.closeCAN();
	}
}
