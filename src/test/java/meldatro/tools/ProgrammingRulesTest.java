/*
 * Exercises C2000Programmer.ProgrammingInfo directly: target builds one for the TMS320F28335, and
 * configureCLLoader then decides sectors, CRC placement and keys, reporting failure through false
 * and message. FakePort stands in for a serial port in SerialPortManager.portMap. It answers each
 * written byte before the write returns, so BootLoader28xx and CLLoader run without hardware.
 * signalsTo collects the signals a loader raises, and these are how each download outcome is
 * checked.
 */
package meldatro.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.link.ManagedSerialPort;
import meldatro.link.SerialPortClient;
import meldatro.link.SerialPortManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/**
 * The rules that flash programming rests on: sector ranges, the CRC,
 * the keys, and the echo of the boot ROM.
 */
public class ProgrammingRulesTest {

	static C2000Programmer.ProgrammingInfo target(Map<String, int[]> hex) throws Exception {
		// Automatic sector choice is on and the keys are all FFFF, the case in which
		// configureCLLoader may take keys from the hex data.
		C2000Programmer.ProgrammingInfo info = C2000ProgApp.readTarget("targets", "targets.xml", "TMS320F28335");
		info.setHexData(hex);
		info.enableAutoSector(true);
		info.setKeys(new int[] { 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF });
		return info;
	}

	static Map<String, int[]> hex(long address, int... words) {
		Map<String, int[]> m = new HashMap<String, int[]>();
		// One record, keyed by the decimal address string as the hex maps are.
		m.put(Long.toString(address), words);
		return m;
	}

	@Test
	public void refusesDataOutsideTheFlashSectors() throws Exception {
		C2000Programmer.ProgrammingInfo info = target(hex(0x8000, 1, 2));
		assertFalse(info.configureCLLoader());
		// The message gives the first and last address: two words from 0x8000 end at 0x8001.
		assertEquals("Sector violation (range: 0x8000 ... 0x8001)", info.message);

		info = target(hex(0x337FFF, 1, 2)); // crosses from sector B into A: both ends lie in sectors
		assertTrue(info.configureCLLoader());
		// A and B each set one of bits 0 and 1, giving 0x3, the mask -m=3 also selects in
		// FlashProgrammingTest.
		assertEquals(0x3, info.sectorMask);

		Element t = new SAXBuilder().build(new File("targets/targets.xml")).getRootElement().getChild("target");
		t.removeChild("sectors");
		t.addContent(new Element("sectnumber").setText("8")); // a sector count only: the given mask stands
		// This info is built without target(), so neither automatic sector choice nor keys are set
		// on it.
		info = new C2000Programmer().new ProgrammingInfo();
		assertTrue(info.readXML(t, CSUtils.string2URL("targets")));
		info.setHexData(hex(0x338000, 1, 2));
		info.setSectorsMask(0x3);
		info.enableCRCWrite(true);
		assertTrue(info.configureCLLoader());
		assertEquals(0x3, info.sectorMask);
	}

	@Test
	public void placesAVerifiedCrcAfterTheDataOutsideTheCsmBlock() throws Exception {
		int[] data = { 0x1234, 0x5678, 0x9ABC };
		C2000Programmer.ProgrammingInfo info = target(hex(0x338000, data));
		info.enableCRCWrite(true);
		assertTrue(info.configureCLLoader());
		// The CRC record starts on the word after the data: three words from 0x338000 end at
		// 0x338002.
		assertEquals(0x338003, info.crcMemData.address);
		int[] crc = info.hexMap.get(Long.toString(0x338003));
		// The record holds three words: the CRC's low half, its high half, then a zero.
		assertEquals(0, crc[2]);
		// the CRC words, high word first, before the data read from the top down give a CRC of 0
		long rcrc = ((long) crc[1] << 16) | crc[0];
		assertEquals(0, CRC32.calcCRC(new int[] { (int) (rcrc >> 16), (int) (rcrc & 0xFFFF), 0x9ABC, 0x5678, 0x1234 }));

		// Two words at 0x33FF7E end at 0x33FF7F, so the CRC record would start at 0x33FF80.
		info = target(hex(0x33FF7E, 1, 2)); // the CRC would fall into the CSM block
		info.enableCRCWrite(true);
		assertFalse(info.configureCLLoader());
		assertEquals("Invalid hex data", info.message);
	}

	@Test
	public void takesTheKeysFromTheHexWhenAllAreFFFF() throws Exception {
		int[] password = { 1, 2, 3, 4, 5, 6, 7, 8 };
		Map<String, int[]> m = hex(0x338000, 0x1111);
		// Eight words at 0x33FFF8 are where configureCLLoader finds keys while the given ones are
		// all FFFF.
		m.put(Long.toString(0x33FFF8), password);
		C2000Programmer.ProgrammingInfo info = target(m);
		assertTrue(info.configureCLLoader());
		assertArrayEquals(password, info.keys);

		info = target(m);
		// Seven of the given keys differ from FFFF, so the given keys stand although the hex holds
		// others.
		int[] given = { 9, 9, 9, 9, 9, 9, 9, 0xFFFF };
		info.setKeys(given);
		assertTrue(info.configureCLLoader());
		assertArrayEquals(given, info.keys);
	}

	/** A serial port whose far end answers each byte with answer(byte), or not at all with -1 */
	static class FakePort implements ManagedSerialPort {
		SerialPortClient client;
		java.util.function.IntUnaryOperator answer;
		FakePort(java.util.function.IntUnaryOperator answer) { this.answer = answer; }
		public void open(int baudRate, int dataBits, int stopBits, int parity, SerialPortClient client) { this.client = client; }
		public boolean isOpen() { return client != null; }
		public void close() { client = null; }
		public void write(int value) {
			// The answer goes back to the client before write returns, so the loader sees each
			// echo at once; a negative answer is silence.
			int a = answer.applyAsInt(value);
			if (a >= 0) client.serialPortInputParser(a);
		}
		/**
		 * Masking keeps bytes from 0x80 up positive: 0xAA passes as 170, not -86, which would read
		 * as no answer.
		 */
		public void write(byte[] value) { for (byte b : value) write(b & 0xFF); }
		public boolean overflowOccured() { return false; }
		public void setDTR(boolean condition) { }
		public void setRTS(boolean condition) { }
	}

	/** An AppIO that keeps the signals */
	static AppIO signalsTo(final List<String> signals) {
		return new AppIO() {
			public void statusWrite(String s) { }
			public void debugWriteLn(String s) { }
			public void signal(String sid) { signals.add(sid); }
			public void updateProcess(double percent) { }
		};
	}

	static List<String> bootload(String port, java.util.function.IntUnaryOperator answer) throws Exception {
		// The loader opens the port by name, so registering the fake under that name routes the
		// download to it.
		SerialPortManager.portMap.put(port, new FakePort(answer));
		final List<String> signals = new ArrayList<String>();
		BootLoader28xx loader = new BootLoader28xx();
		loader.configureTiming(0, 0);
		loader.loadData("AA 08 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 80 00 00");
		assertTrue(loader.open(port, 38400, 300));
		// The download outcome reaches the test only through the collected signals.
		loader.program(null, signalsTo(signals));
		loader.close();
		return signals;
	}

	@Test
	public void bootloadChecksEveryEcho() throws Exception {
		assertEquals(List.of("DOWNLD_OK"), bootload("fake-echo", b -> b));
		// Only 'A' is echoed correctly; every other byte comes back with its low bit flipped.
		assertEquals(List.of("DOWNLD_ECHO_ERROR"), bootload("fake-wrong-echo", b -> b == 'A' ? b : b ^ 1));
		// Without an answer to 'A' the download stops at the ping.
		assertEquals(List.of("DOWNLD_PING_ERROR"), bootload("fake-silent", b -> -1));
		// 'A' is answered but nothing after it, so the download passes the ping and then times
		// out.
		assertEquals(List.of("DOWNLD_TIMEOUT_ERROR"), bootload("fake-stops", b -> b == 'A' ? b : -1));
	}

	@Test
	public void flashLoaderClosesBeforeProgrammingAndFailsOnAWordItCannotSend() throws Exception {
		// A port that never answers; opening and closing it before any data is loaded must
		// succeed.
		SerialPortManager.portMap.put("fake-kernel", new FakePort(b -> -1));
		CLLoader loader = new CLLoader();
		assertTrue(loader.open("fake-kernel", 38400, 300));
		loader.close();

		List<String> signals = new ArrayList<String>();
		// 0x10000 needs 17 bits, one more than a 16-bit word holds, and this word makes program
		// fail with DOWNLD_PROGRAM_ERROR as its only signal.
		loader.loadData(hex(0x338000, 0x10000));
		assertTrue(loader.open("fake-kernel", 38400, 300));
		assertFalse(loader.program(null, signalsTo(signals)));
		loader.close();
		assertEquals(List.of("DOWNLD_PROGRAM_ERROR"), signals);
	}
}
