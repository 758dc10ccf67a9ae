package meldatro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import meldatro.StandIn;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The SWT windows, driven through the code their buttons run.
 */
public class WindowsTest {

	static Button find(Control c, String text) {
		// Searches depth-first through composites; the first button whose text matches exactly
		// wins, or null if none does.
		if (c instanceof Button && text.equals(((Button) c).getText()))
			return (Button) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Button b = find(child, text);
				if (b != null)
					return b;
			}
		return null;
	}

	static void press(Button b) {
		// The selection is flipped first so that a check button reports its new state to its
		// listeners, as a click would.
		b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the button with the text in a dialog window as soon as it is enabled */
	static class Presser implements Runnable {
		final String text;
		int pressed = 0;
		/**
		 * Arms itself on construction. run re-arms every 100 ms until stop cancels it with
		 * timerExec(-1), and it only fires while the SWT event loop is dispatching.
		 */
		Presser(String text) { this.text = text; Display.getDefault().timerExec(100, this); }
		public void run() {
			for (Shell s : Display.getDefault().getShells()) {
				// Only shells with a parent are searched, so the main window's shell, made on the
				// Display alone, never has its buttons pressed.
				Button b = s.getParent() != null ? find(s, text) : null;
				if (b != null && b.isEnabled()) {
					pressed++;
					// At most one button is pressed per tick. A matching button that is still
					// enabled on a later tick is pressed again, which raises the count.
					b.notifyListeners(SWT.Selection, new Event());
					break;
				}
			}
			Display.getDefault().timerExec(100, this);
		}
		void stop() { Display.getDefault().timerExec(-1, this); }
	}

	static C2000ProgGUI gui(String pty) {
		StandIn.serialPorts(pty);
		C2000ProgGUI gui = new C2000ProgGUI();
		gui.createContents(new Shell(Display.getDefault()), CSUtils.string2URL("targets"));
		// Toggles Smart Sector Selection from its starting state before any programming.
		press(find(gui.shell, "Smart Sector Selection"));
		return gui;
	}

	/** Programs the file through the main window, pressing the given buttons of the windows that open */
	static String program(C2000ProgGUI gui, String file, String password, String... buttons) throws Exception {
		Presser[] pressers = new Presser[buttons.length];
		// The Pressers are armed before gui.program, so they are already ticking when its dialogs
		// open.
		for (int i = 0; i < buttons.length; i++)
			pressers[i] = new Presser(buttons[i]);
		String error = gui.program(file, password);
		for (Presser p : pressers) {
			p.stop();
			// Each button must be pressed exactly once: zero means its dialog never showed, more
			// means a matching enabled button turned up again.
			assertEquals(1, p.pressed, p.text);
		}
		return error;
	}

	@Test
	public void mainWindowProgramsHexEhxAndRhxFiles() throws Exception {
		File dir = StandIn.tempDir();
		C2000ProgApp.ConfigRecord cRecord = new C2000ProgApp().new ConfigRecord();
		cRecord.targetName = "TMS320F28335";
		// Both files target the same device under the password secret; the second bundles a
		// licence text, which brings up the dialog answered with Accept.
		C2000ProgApp.createEHX("examples/app.hex", "", dir + "/app.ehx", "secret", cRecord);
		File license = new File(dir, "license.txt");
		java.nio.file.Files.write(license.toPath(), "Terms.\n".getBytes());
		C2000ProgApp.createEHX("examples/app.hex", license.getPath(), dir + "/lic.ehx", "secret", cRecord);
		// The rhx is made from the first ehx, given as a file URL.
		C2000ProgApp.createRHXFile("file:" + dir + "/app.ehx", "secret", dir + "/app.rhx");

		C2000ProgGUI gui = gui(StandIn.dspBoard());
		assertNull(program(gui, "examples/app.hex", "", "OK"));
		FlashProgrammingTest.assertFlashHoldsHex("examples/app.hex");
		// dspBoard is called again before each further run; its port name is not passed on, as the
		// window already holds one.
		StandIn.dspBoard();
		assertNull(program(gui, dir + "/lic.ehx", "secret", "Accept", "OK"));
		StandIn.dspBoard();
		long programmed = StandIn.dspFlashFile.lastModified();
		assertNull(program(gui, dir + "/app.rhx", "secret", "OK"));
		// The rhx holds the same image, so only the newer timestamp shows that this run programmed
		// the flash.
		assertTrue(StandIn.dspFlashFile.lastModified() > programmed);
		FlashProgrammingTest.assertFlashHoldsHex("examples/app.hex");
		gui.shell.dispose();
	}

	@Test
	public void mainWindowRefusesWhatItCannotProgram() throws Exception {
		File dir = StandIn.tempDir();
		C2000ProgApp.ConfigRecord cRecord = new C2000ProgApp().new ConfigRecord();
		cRecord.targetName = "TMS320F28335";
		File license = new File(dir, "license.txt");
		java.nio.file.Files.write(license.toPath(), "Terms.\n".getBytes());
		C2000ProgApp.createEHX("examples/app.hex", license.getPath(), dir + "/lic.ehx", "secret", cRecord);
		Element ehx = new Element("ehx-data");
		ehx.addContent(new Element("target").setText("F9999"));
		new FileEncoder().writeData(new File(dir, "other.ehx"), CSUtils.writeXMLDoc(new Document(ehx)), "secret");

		// A port path with no board behind it, so none of these runs can program anything.
		C2000ProgGUI gui = gui(StandIn.tempDir() + "/ttyNone");
		// No board may have started in this JVM yet; 0 is then used for the missing flash file.
		long programmed = StandIn.dspFlashFile == null ? 0 : StandIn.dspFlashFile.lastModified();
		// Declining the licence ends without an error message and without programming.
		assertNull(program(gui, dir + "/lic.ehx", "secret", "Decline"));
		assertEquals("Invalid password.", program(gui, dir + "/lic.ehx", "wrong"));
		assertEquals("No such target defined: F9999", program(gui, dir + "/other.ehx", "secret"));
		assertTrue(program(gui, dir + "/missing.ehx", "secret").startsWith("Could not read " + dir + "/missing.ehx"));
		assertEquals(programmed, StandIn.dspFlashFile == null ? 0 : StandIn.dspFlashFile.lastModified());
		gui.shell.dispose();
	}

	@Test
	public void pluginHelperDefaultsResetTheWidgets() throws Exception {
		FlasherPluginHelper helper = new FlasherPluginHelper();
		helper.configure(CSUtils.string2URL("targets"));
		Shell shell = new Shell(Display.getDefault());
		helper.createContents(shell, "targets");
		press(find(shell, "Append Checksum"));
		// Pressing the third sector button makes defaultSectors 4, which is 1 << 2.
		press(helper.sectButton[2]);
		assertEquals(4, helper.defaultSectors);
		// The defaults select automatic sectors and the reset also reaches the manual sector
		// buttons and the checksum option.
		helper.performDefaults();
		assertTrue(helper.autoSector.getSelection());
		assertFalse(helper.sectButton[2].getSelection() || helper.sectButton[2].isEnabled());
		assertFalse(helper.appendCRC.getSelection());
		assertEquals("true", helper.getUpdatedPropMap().get("AUTO_SECTOR"));
		shell.dispose();
	}

	@Test
	public void firmwareUpdateKeepsThePortInItsPropertiesFile() throws Exception {
		String home = System.getProperty("user.home");
		// The properties file is written under user.home, so a temp dir keeps the real home
		// untouched; finally restores the property for later tests.
		System.setProperty("user.home", StandIn.tempDir().getPath());
		try {
			DoosanProgrammer closing = new DoosanProgrammer();
			closing.loadProperties();
			closing.comPort = "/dev/ttyUSB3";
			closing.saveProperties();
			assertTrue(new File(System.getProperty("user.home"), "DoosanProgrammer.properties").exists());
			// A second instance reads back the port that the first one saved to the file.
			DoosanProgrammer starting = new DoosanProgrammer();
			starting.loadProperties();
			assertEquals("/dev/ttyUSB3", starting.comPort);
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
