package meldatro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.StandIn;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * C2000Prog's console and bootload modes and DoosanProgrammer's console mode,
 * run as their users run them, against the DSP board stand-in.
 */
public class FlashProgrammingTest {

	/**
	 * The Intel hex image that every programming run writes and every flash check reads back.
	 */
	static final String HEX = "examples/app.hex";

	/** The board's flash: address to word */
	static Map<Long, Integer> flash() throws Exception {
		Map<Long, Integer> m = new HashMap<Long, Integer>();
		for (String line : Files.readAllLines(StandIn.dspFlashFile.toPath())) {
			String[] f = line.trim().split("\\s+");
			m.put(Long.parseLong(f[0], 16), Integer.parseInt(f[1], 16));
		}
		return m;
	}

	/** Asserts that the flash holds every word of the hex file */
	static void assertFlashHoldsHex(String hexFile) throws Exception {
		Map<Long, Integer> flash = flash();
		// The keys are decimal address strings, hence parseLong without a radix, and word i of a
		// record belongs at address + i. A word missing from the flash gives null and fails the
		// comparison.
		Map<String, int[]> hex = new IntelHexReader().getLinesMap(hexFile);
		for (String addr : hex.keySet())
			for (int i = 0; i < hex.get(addr).length; i++)
				assertEquals(hex.get(addr)[i], flash.get(Long.parseLong(addr) + i), "word at " + Long.toHexString(Long.parseLong(addr) + i));
	}

	@Test
	public void programsAHexFile() throws Exception {
		String pty = StandIn.dspBoard();
		StandIn.Result r = StandIn.run(pty, "meldatro.tools.C2000ProgApp", "-s", "-t=targets", "-d=TMS320F28335", "-h=" + HEX, "-p=" + pty);
		assertEquals(0, r.exit, r.output);
		assertFlashHoldsHex(HEX);
	}

	@Test
	public void programsWithCrcMaskKeysAndBranch() throws Exception {
		String pty = StandIn.dspBoard();
		// -m=3 selects sectors A and B, the mask ProgrammingRulesTest also gets for a range
		// crossing B into A. -c appends a CRC, and -b has the tool ask the board to branch after
		// programming.
		StandIn.Result r = StandIn.run(pty, "meldatro.tools.C2000ProgApp", "-s", "-t=targets", "-d=TMS320F28335", "-h=" + HEX, "-p=" + pty,
				"-c", "-m=3", "-k=FFFF,FFFF,FFFF,FFFF,FFFF,FFFF,FFFF,FFFF", "-b");
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("branch acknowledged"), r.output);
		assertFlashHoldsHex(HEX);
		Map<Long, Integer> flash = flash();
		// the CRC follows the data of sector A; the seeded words of the sectors A and B are erased, the one of C stays
		assertTrue(flash.containsKey(0x338008L) && flash.containsKey(0x338009L));
		// The third CRC word is zero, as ProgrammingRulesTest also requires of the CRC record.
		assertEquals(0, flash.get(0x33800AL));
		assertFalse(flash.containsKey(0x338100L) || flash.containsKey(0x330000L));
		assertEquals(0x1234, flash.get(0x328000L));
	}

	@Test
	public void bootloadsOnly() throws Exception {
		String pty = StandIn.dspBoard();
		// -l with the kernel text as -h only downloads the kernel, so neither a target directory
		// nor a device is given.
		StandIn.Result r = StandIn.run(pty, "meldatro.tools.C2000ProgApp", "-s", "-l", "-h=targets/F28335_kernel.txt", "-p=" + pty);
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("Downloading kernel... done."), r.output);
	}

	@Test
	public void firmwareUpdateConsoleProgramsAHexFile() throws Exception {
		String pty = StandIn.dspBoard();
		StandIn.Result r = StandIn.run(pty, "meldatro.tools.DoosanProgrammer", "-s", "-t=targets", "-d=TMS320F28335", "-h=" + HEX, "-p=" + pty);
		assertEquals(0, r.exit, r.output);
		assertFlashHoldsHex(HEX);
	}

	@Test
	public void reportsConfigurationErrors() throws Exception {
		String[][] cases = {
				{ "-d=F9999", "-h=" + HEX, "No such target defined: F9999" },
				{ "-d=TMS320F28335", "-h=missing.hex", "File not found: missing.hex" },
				{ "-d=TMS320F28335", "-h=" + HEX, "-k=1,2", "Number of keys does not match!" },
				{ "-d=TMS320F28335", "-h=" + HEX, "-p=/tmp/no-such-port", "Failed opening: /tmp/no-such-port" } };
		for (String[] c : cases) {
			String[] args = new String[c.length + 1];
			args[0] = "-s";
			args[1] = "-t=targets";
			// The case minus its message follows "-s" and "-t=targets", so the first case's three
			// entries make four arguments.
			System.arraycopy(c, 0, args, 2, c.length - 1);
			StandIn.Result r = StandIn.run("", "meldatro.tools.C2000ProgApp", args);
			assertEquals(1, r.exit, r.output);
			assertTrue(r.output.contains(c[c.length - 1]), r.output);
		}
	}

	@Test
	public void failsWithoutAnswerOrWithWrongKeys() throws Exception {
		// The far end of this pty runs a command that discards every byte, so the target never
		// answers.
		String silent = StandIn.pty(StandIn.tempDir() + "/ttySilent", "SYSTEM:cat > /dev/null");
		StandIn.Result r = StandIn.run(silent, "meldatro.tools.C2000ProgApp", "-s", "-t=targets", "-d=TMS320F28335", "-h=" + HEX, "-p=" + silent);
		assertEquals(1, r.exit, r.output);
		assertTrue(r.output.contains("no response from target!"), r.output);

		java.io.File dir = StandIn.tempDir();
		int port = StandIn.stub("DspBoard", dir + "/flash.txt", "1111,2222,3333,4444,5555,6666,7777,8888");
		String secured = StandIn.pty(dir + "/ttySecured", "TCP:localhost:" + port);
		r = StandIn.run(secured, "meldatro.tools.DoosanProgrammer", "-s", "-t=targets", "-d=TMS320F28335", "-h=" + HEX, "-p=" + secured);
		assertEquals(1, r.exit, r.output);
		assertTrue(r.output.contains("Unlocking flash... operation failed!"), r.output);
		assertFalse(new java.io.File(dir, "flash.txt").exists());
	}
}
