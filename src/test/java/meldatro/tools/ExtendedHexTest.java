/*
 * Tests the hex file tools by running C2000ProgApp and FileEncoder as separate java processes and
 * checking their exit codes, printed messages and output files. A file written by FileEncoder is
 * read back in this JVM with decode, which loads the file and parses the decrypted XML. The
 * programming test writes to the DSP board process shared by all tests from StandIn, and its flash
 * is then compared with the hex file.
 */
package meldatro.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.StandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * Extended (.ehx) and remote (.rhx) hex files, and the FileEncoder tool.
 */
public class ExtendedHexTest {

	/**
	 * The plain hex file from which each extended file in these tests is built.
	 */
	static final String HEX = "examples/app.hex";

	/** The root element of the document that a FileEncoder file holds */
	static Element decode(File file, String password) throws Exception {
		FileEncoder enc = new FileEncoder();
		enc.loadData(CSUtils.string2URL(file.getPath()));
		return CSUtils.readXMLDoc(enc.getData(password)).getRootElement();
	}

	static StandIn.Result createEhx(File ehx, String... more) throws Exception {
		// Shared options for creating an .ehx from HEX with the password secret; the caller's
		// extra options are appended after them.
		String[] args = { "-s", "-t=targets", "-d=TMS320F28335", "-h=" + HEX, "-e=" + ehx, "-z=secret", "-c" };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		// An empty port list, because creating a file needs no serial port.
		return StandIn.run("", "meldatro.tools.C2000ProgApp", all);
	}

	@Test
	public void createsAnExtendedHexFile() throws Exception {
		File dir = StandIn.tempDir();
		File ehx = new File(dir, "app.ehx");
		StandIn.Result r = createEhx(ehx);
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("Extended hex file has been created."), r.output);
		Element root = decode(ehx, "secret");
		assertEquals("ehx-data", root.getName());
		assertEquals("TMS320F28335", root.getChildText("target"));
		// No sector mask is passed, and the file is expected to record auto.
		assertEquals("auto", root.getChildText("sector-mask"));
		assertEquals("true", root.getChildText("crc"));
		assertEquals(8, root.getChild("keys").getChildren().size());
		// The second line of the hex text must be stored unchanged as the second child of hex.
		assertEquals(Files.readAllLines(new File(HEX).toPath()).get(1), ((Element) root.getChild("hex").getChildren().get(1)).getText());

		File license = new File(dir, "license.txt");
		Files.write(license.toPath(), "Terms.\n".getBytes());
		r = createEhx(new File(dir, "lic.ehx"), "-a=" + license);
		assertEquals(0, r.exit, r.output);
		assertTrue(decode(new File(dir, "lic.ehx"), "secret").getChildText("license").startsWith("Terms."));

		// A missing licence file must end creation with exit code 1 and name the path.
		r = createEhx(new File(dir, "x.ehx"), "-a=" + dir + "/none.txt");
		assertEquals(1, r.exit, r.output);
		assertTrue(r.output.contains("File not found: " + dir + "/none.txt"), r.output);
	}

	@Test
	public void programsAnExtendedHexFileWithItsPassword() throws Exception {
		File dir = StandIn.tempDir();
		createEhx(new File(dir, "app.ehx"));
		String pty = StandIn.dspBoard();
		// Programs the board from the .ehx, unlocked by the password it was created with.
		StandIn.Result r = StandIn.run(pty, "meldatro.tools.C2000ProgApp", "-s", "-t=targets", "-h=" + dir + "/app.ehx", "-z=secret", "-p=" + pty);
		assertEquals(0, r.exit, r.output);
		FlashProgrammingTest.assertFlashHoldsHex(HEX);

		// A wrong password must end with exit code 1 before the board is programmed.
		r = StandIn.run(pty, "meldatro.tools.C2000ProgApp", "-s", "-t=targets", "-h=" + dir + "/app.ehx", "-z=wrong", "-p=" + pty);
		assertEquals(1, r.exit, r.output);
		assertTrue(r.output.contains("Invalid password."), r.output);

		Files.write(new File(dir, "license.txt").toPath(), "Terms.\n".getBytes());
		createEhx(new File(dir, "lic.ehx"), "-a=" + dir + "/license.txt");
		// An .ehx with a licence attached is refused in this console mode even with the right
		// password.
		r = StandIn.run(pty, "meldatro.tools.C2000ProgApp", "-s", "-t=targets", "-h=" + dir + "/lic.ehx", "-z=secret", "-p=" + pty);
		assertEquals(1, r.exit, r.output);
		assertTrue(r.output.contains("License conditions attached, please use GUI!"), r.output);
	}

	@Test
	public void createsARemoteHexFile() throws Exception {
		File rhx = new File(StandIn.tempDir(), "link.rhx");
		// Without hex or target options, the remote file holds only the URL, encrypted with the
		// password.
		StandIn.Result r = StandIn.run("", "meldatro.tools.C2000ProgApp", "-s", "-u=http://example.invalid/app.ehx", "-e=" + rhx, "-z=secret");
		assertEquals(0, r.exit, r.output);
		assertTrue(r.output.contains("Remote hex file has been created."), r.output);
		Element root = decode(rhx, "secret");
		assertEquals("rhx", root.getName());
		assertEquals("http://example.invalid/app.ehx", root.getChildText("url"));
	}

	@Test
	public void fileEncoderEncryptsAndDecryptsAnyFile() throws Exception {
		File dir = StandIn.tempDir();
		byte[] in = new byte[3000];
		// A fixed seed gives the same input bytes on each run.
		new java.util.Random(1).nextBytes(in);
		Files.write(new File(dir, "in.bin").toPath(), in);
		// For both password arguments, decrypting what was just encrypted must give back the 3000
		// bytes.
		for (String pw : new String[] { "-p=pw", "-p=" }) {
			StandIn.run(dir, "", "meldatro.tools.FileEncoder", "-m=e", "-i=in.bin", "-o=enc.xml", pw);
			StandIn.run(dir, "", "meldatro.tools.FileEncoder", "-m=d", "-i=enc.xml", "-o=back.bin", pw);
			assertArrayEquals(in, Files.readAllBytes(new File(dir, "back.bin").toPath()));
		}
		StandIn.run(dir, "", "meldatro.tools.FileEncoder", "-m=e", "-i=in.bin", "-o=enc.xml", "-p=pw");
		// The error is checked in the printed output only; the exit code is not checked here.
		StandIn.Result r = StandIn.run(dir, "", "meldatro.tools.FileEncoder", "-m=d", "-i=enc.xml", "-o=bad.bin", "-p=wrong");
		assertTrue(r.output.contains("EncryptionException"), r.output);
		// Only the mode is given, so the tool must report too few arguments.
		r = StandIn.run(dir, "", "meldatro.tools.FileEncoder", "-m=d");
		assertTrue(r.output.contains("Not enough arguments!"), r.output);
	}

	@Test
	public void refusesWrongPasswordsAlteredDataAndOtherDocuments() throws Exception {
		File dir = StandIn.tempDir();
		File file = new File(dir, "doc.xml");
		new FileEncoder().writeData(file, "<a>data</a>".getBytes(), "pw");
		assertThrows(FileEncoder.EncryptionException.class, () -> decode(file, "wrong"));
		assertThrows(FileEncoder.EncryptionException.class, () -> decode(file, ""));

		new FileEncoder().writeData(file, "<a>data</a>".getBytes());
		// Replaces the stored checksum with 1, so the data no longer matches it and decoding must
		// throw ChecksumException.
		String altered = new String(Files.readAllBytes(file.toPath())).replaceFirst("<checksum>[0-9a-f]+", "<checksum>1");
		Files.write(file.toPath(), altered.getBytes());
		assertThrows(FileEncoder.ChecksumException.class, () -> decode(file, ""));

		// A file holding only a doc-type element must be rejected by loadData with an IOException.
		Files.write(file.toPath(), "<file><doc-type>csed</doc-type></file>".getBytes());
		assertThrows(IOException.class, () -> new FileEncoder().loadData(CSUtils.string2URL(file.getPath())));

		// the decoded bytes cannot be saved: the caller learns of it
		assertThrows(IOException.class, () -> CSUtils.writeBytesToFile(new File(dir, "none/back.bin"), new byte[1]));
	}
}
