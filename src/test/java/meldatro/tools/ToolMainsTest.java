/*
 * Runs each small tool's main in its own process, with no port, and compares its whole output;
 * every run must exit with 0.
 */
package meldatro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.StandIn;

import org.junit.jupiter.api.Test;

/**
 * The small tool mains, run as their users run them.
 */
public class ToolMainsTest {

	static String output(String main) throws Exception {
		StandIn.Result r = StandIn.run("", main);
		assertEquals(0, r.exit, r.output);
		return r.output;
	}

	@Test
	public void intelHexReaderEncodesAnErasedWord() throws Exception {
		assertEquals(":02000000FFFF00\n", output("meldatro.tools.IntelHexReader"));
	}

	@Test
	public void crc16OfItsExampleAndOfTheExampleWithItsCrc() throws Exception {
		// The second line, 0, is the CRC of the example followed by its own CRC.
		assertEquals("8d26\n0\n", output("meldatro.tools.CRC16"));
	}

	@Test
	public void codecFramesAnEmptyCommand() throws Exception {
		assertEquals("1\nf1\nd1\nff\nfe\n", output("meldatro.link.CLMessageCodec"));
	}

	@Test
	public void macListerShowsTheNetworkInfo() throws Exception {
		String out = output("meldatro.tools.MACLister");
		assertTrue(out.contains("  Operating System: " + System.getProperty("os.name")), out);
		// (?s) lets .* span lines, and the address must consist only of hex digits, dots and
		// colons, as IPv4 or IPv6 text does.
		assertTrue(out.matches("(?s).*  IP/Localhost: [0-9a-f.:]+\n.*"), out);
	}
}
