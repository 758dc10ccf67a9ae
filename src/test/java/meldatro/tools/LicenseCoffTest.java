/*
 * Checks that the COFF import refuses to run without a licence, that unreadable licence files are
 * rejected, and drives CoffReader over a hand-built TI COFF image. coffFile lays out a file
 * header, one section, an 18-entry symbol table and a string table in the shared little-endian
 * buffer coff; symbol writes the 18-byte entries. The import test merges the symbols into an
 * existing XML document and checks names, types, addresses, lengths and the enum. It then
 * activates the document against a simulator and writes and reads two variables back through
 * CodeClient.
 */
package meldatro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.StandIn;
import meldatro.link.CSSymbol;
import meldatro.link.CodeClient;
import meldatro.link.CodeLink;
import meldatro.link.ExtendedCodeSymbolReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The licence check in force, and the COFF import behind it.
 */
public class LicenseCoffTest {

	@Test
	public void coffImportNeedsALicence() {
		// Neither named file exists; the licence refusal is what comes back, as the message shows.
		ReturnError err = CodeLink.readCoff("app.out", "symbols.xml", new String[0]);
		assertEquals(-1, err.error);
		assertEquals("No valid license found!", err.message);
		assertEquals(-1, CSUtils.getAccessLevel());
	}

	@Test
	public void refusesMissingAndUndecryptableLicenceFiles() throws Exception {
		File dir = StandIn.tempDir();
		assertEquals(-1, License.checkLicense(dir + "/license.txt"));
		// This licence file is encoded under a key other than this machine's, so it cannot be
		// decrypted and fails like a missing file.
		new FileEncoder().writeData(new File(dir, "license.txt"), "<x/>".getBytes(), "not-a-mac-address");
		assertEquals(-1, License.checkLicense(dir + "/license.txt"));
	}

	/**
	 * coffFile and symbol write into this buffer at absolute offsets; coffFile then copies out the
	 * bytes up to the buffer's position.
	 */
	static ByteBuffer coff = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

	/** Adds a symbol table entry at index */
	static void symbol(int index, String name, long value, int section, int type, int storageClass, int numAux) {
		// The symbol table starts at 102. The section header runs from 22 to 70 and 16 data words
		// fill 70 + 32 = 102. Each entry takes 18 bytes: name 8, value 4, section 2, type 2,
		// storage class 1, aux count 1.
		int pos = 102 + index * 18;
		if (name.length() > 8) {
			// For a name over eight bytes, four zero bytes come first, then offset 4 into the
			// string table, the first byte after its length word.
			coff.putInt(pos, 0).putInt(pos + 4, 4); // offset in the string table
		} else {
			for (int i = 0; i < name.length(); i++)
				coff.put(pos + i, (byte) name.charAt(i));
		}
		coff.putInt(pos + 8, (int) value).putShort(pos + 12, (short) section).putShort(pos + 14, (short) type);
		coff.put(pos + 16, (byte) storageClass).put(pos + 17, (byte) numAux);
	}

	/** A small TI COFF executable: a data section, typed globals, an array, an enum and _CUID */
	static byte[] coffFile() {
		int symbols = 18;
		// File header: version, one section, the symbol table at 102 with 18 entries, and the
		// target id at offset 20.
		coff.putShort(0, (short) 0x00C2).putShort(2, (short) 1).putInt(8, 102).putInt(12, symbols).putShort(20, (short) 0x9D);
		coff.put(22, (byte) '.').put(23, (byte) 'd').put(24, (byte) 'a').put(25, (byte) 't').put(26, (byte) 'a');
		// Section .data has address 0x8000 twice, is 16 words long, and keeps its raw data at file
		// offset 70.
		coff.putInt(22 + 8, 0x8000).putInt(22 + 12, 0x8000).putInt(22 + 16, 16).putInt(22 + 20, 70);
		// These four words open .data and are _CUID's contents at 0x8000. Read high byte first,
		// they become the build GUID 4D-54-52-4F-00-00-00-02.
		coff.putShort(70, (short) 0x4D54).putShort(72, (short) 0x524F).putShort(74, (short) 0).putShort(76, (short) 2);
		symbol(0, "_CUID", 0x8000, 1, 0x3E, 2, 1);
		// _CUID's aux entry holds 4 at byte 10, which the import reports as its length.
		coff.putShort(102 + 18 + 10, (short) 4);
		symbol(2, "_speed", 0x8004, 1, 4, 2, 0);
		symbol(3, "_counter", 0x8006, 1, 5, 2, 0);
		symbol(4, "_longVariableName", 0x8008, 1, 6, 2, 0);
		symbol(5, "_table", 0x800A, 1, 0x3E, 2, 1);
		// _table's aux entry holds dimensions 2 and 3, so its length comes out as 2 * 3 = 6.
		coff.putShort(102 + 6 * 18 + 10, (short) 2).putShort(102 + 6 * 18 + 12, (short) 3);
		// The enum tag _OpMode, its members OFF = 0 and RUN = 3, and the closing .eos. Each entry
		// with an aux count takes the next index for its aux entry, so indexes 8, 12 and 14 are
		// left for those.
		symbol(7, "_OpMode", 0, -2, 10, 15, 1);
		symbol(9, "OFF", 0, -2, 11, 16, 0);
		symbol(10, "RUN", 3, -2, 11, 16, 0);
		symbol(11, ".eos", 0, -2, 0, 102, 1);
		symbol(13, "_mode", 0x8010, 1, 10, 2, 1);
		// The first word of _mode's aux entry is 7, the index of the _OpMode tag, which the import
		// reports as its typedef.
		coff.putInt(102 + 14 * 18, 7);
		// The function _main and _local, with storage class 3, are not among the six symbols the
		// import returns.
		symbol(15, "_main", 0x9000, 1, 0x24, 2, 1);
		symbol(17, "_local", 0x8011, 1, 4, 3, 0);
		// The string table follows the 18 entries at 102 + 324 = 426 and opens with its total
		// length, 4 + 18 bytes.
		int strings = 102 + symbols * 18;
		byte[] name = "_longVariableName\0".getBytes();
		coff.putInt(strings, 4 + name.length);
		coff.position(strings + 4);
		coff.put(name);
		byte[] file = new byte[coff.position()];
		System.arraycopy(coff.array(), 0, file, 0, file.length);
		return file;
	}

	/**
	 * Returns the first child whose named child has this text, or null. Callers use the result at
	 * once, so a missing entry ends the test with a NullPointerException.
	 */
	static Element child(Element parent, String name, String text) {
		for (Object o : parent.getChildren())
			if (text.equals(((Element) o).getChildText(name)))
				return (Element) o;
		return null;
	}

	@Test
	public void importsTheSymbolsOfACoffFile() throws Exception {
		File dir = StandIn.tempDir();
		Files.write(new File(dir, "app.out").toPath(), coffFile());
		String out = dir + "/symbols.xml";
		// an existing document: its definitions stay, its old build goes
		Element root = new Element("code");
		root.addContent(new Element("references")).addContent(new Element("limits"));
		Element defs = new Element("definitions");
		for (String n : new String[] { "speed", "mode" })
			defs.addContent(new Element("definition").addContent(new Element("name").setText(n)).addContent(new Element("alias").setText(n))
					.addContent(new Element("fixed-point").setText("n/a")).addContent(new Element("reference").setText("n/a")));
		root.addContent(defs).addContent(new Element("temp-build").addContent(new Element("build-00-00-00-00-00-00-00-09")));
		CSUtils.writeXMLDoc(new Document(root), out);

		// app.out lies only in the second of the two search directories.
		ReturnError err = new CoffReader(new String[] { "/nonexistent", dir.getPath() }, 1).execute("app.out", out);
		assertEquals(0, err.error, err.message);

		Document doc = CSUtils.readXMLDoc(out);
		String guid = "4D-54-52-4F-00-00-00-02";
		assertEquals(guid, ExtendedCodeSymbolReader.getTempBuildGUID(doc));
		Element build = doc.getRootElement().getChild("temp-build").getChild("build-" + guid);
		Element symbols = build.getChild("symbols");
		// Only six symbols come back: the function, the static, the enum tag, its members and .eos
		// are left out.
		assertEquals(6, symbols.getChildren().size());
		// Names lose their leading underscore, and addresses are given in lower-case hex without
		// 0x.
		String[][] expected = { { "CUID", "T_UINT", "8000", "4" }, { "speed", "T_INT", "8004", "1" }, { "counter", "T_LONG", "8006", "1" },
				{ "longVariableName", "T_FLOAT", "8008", "1" }, { "table", "T_UINT", "800a", "6" }, { "mode", "T_ENUM", "8010", "1" } };
		for (String[] e : expected) {
			Element s = child(symbols, "name", e[0]);
			assertEquals(List.of(e[1], e[2], e[3]), List.of(s.getChildText("type"), s.getChildText("hex_value"), s.getChildText("length")), e[0]);
		}
		assertEquals("OpMode", child(symbols, "name", "mode").getChildText("typedef"));
		Element tags = child(build.getChild("enums"), "name", "OpMode").getChild("tags");
		assertEquals("3", child(tags, "name", "RUN").getChildText("value"));
		// The two existing definitions remain and none are added for the imported symbols.
		assertEquals(2, doc.getRootElement().getChild("definitions").getChildren().size());

		CodeClient client = new CodeClient();
		// The document is activated against the simulator, so values written through this client
		// can be read back through it.
		assertEquals(0, client.activate(doc, "sim").error);
		CSSymbol speed = (CSSymbol) CodeLink.getSymbol("speed");
		speed.setValue(new String[] { "77" });
		assertTrue(client.writeVariable(speed));
		CSSymbol mode = (CSSymbol) CodeLink.getSymbol("mode");
		// An enum value is written by its tag name and comes back as that name.
		mode.setValue(new String[] { "RUN" });
		assertTrue(client.writeVariable(mode));
		client.readVariable(speed);
		client.readVariable(mode);
		client.close();
		assertEquals("77", speed.getValue()[0]);
		assertEquals("RUN", mode.getValue()[0]);
	}

	@Test
	public void reportsMissingAndNonCoffFiles() throws Exception {
		File dir = StandIn.tempDir();
		ReturnError err = new CoffReader(new String[] { dir.getPath() }, 1).execute("none.out", dir + "/s.xml");
		assertEquals("File not found: none.out", err.message);
		err = new CoffReader(null, 1).execute("examples/app.hex", dir + "/s.xml");
		assertEquals("Not a COFF file: examples/app.hex", err.message);
		assertFalse(new File(dir, "s.xml").exists());
	}
}
