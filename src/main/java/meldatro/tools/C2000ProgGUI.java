/*
 * Builds the C2000Prog window and turns a chosen file into a programming run. run builds the
 * contents through createContents, adds the Program button and keeps the SWT event loop going
 * until the shell is disposed. The button asks for a file and passes it, with the password field's
 * text, to program. program takes the target's ProgrammingInfo from the helper's settings and the
 * Intel hex lines for .hex files, and from an encoded XML document for any other file. Errors come
 * back as text, which the button shows in a message box.
 */
package meldatro.tools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The main window of C2000Prog: target, port and flash settings, a password,
 * and a Program button for .hex, .ehx and .rhx files.
 */
public class C2000ProgGUI {

	private static final String[] programFileExtensions = new String[] { "*.hex;*.ehx;*.rhx", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$

	FlasherPluginHelper helper;

	URL targetsBaseUrl;

	Shell shell;

	Text passwordText;

	public C2000ProgGUI() { }

	/**
	 * Opens the main window and returns when it is closed.
	 *
	 * @param remHexUrl      folder where the file dialog starts
	 * @param targetsBaseUrl folder holding targets.xml
	 */
	public void run(URL remHexUrl, URL targetsBaseUrl) {
		Display display = Display.getDefault();
		// createContents must run first: it sets shell, which the button, the file dialog and the
		// loop below all use.
		createContents(new Shell(display), targetsBaseUrl);

		final String filterPath = new File(remHexUrl.getPath()).getAbsolutePath();
		Button bProgram = new Button(shell, SWT.PUSH);
		bProgram.setText("Program"); //$NON-NLS-1$
		bProgram.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bProgram.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
				fileDialog.setFilterExtensions(programFileExtensions);
				fileDialog.setFilterPath(filterPath);
				String file = fileDialog.open();
				if (file == null)
					return;
				String error = program(file, passwordText.getText());
				if (error != null) {
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					mb.setText("Error!"); //$NON-NLS-1$
					mb.setMessage(error);
					mb.open();
				}
			}
		});

		shell.pack();
		shell.open();
		// Blocks the caller until the window closes; when readAndDispatch finds no event, sleep
		// waits for the next one.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Fills the shell with the target settings and the password field.
	 */
	void createContents(Shell shell, URL targetsBaseUrl) {
		this.shell = shell;
		this.targetsBaseUrl = targetsBaseUrl;
		shell.setText("C2000Prog"); //$NON-NLS-1$
		shell.setLayout(new GridLayout());

		// A new helper for each window; it holds the target, port and flash settings that program
		// reads later.
		helper = new FlasherPluginHelper();
		helper.configure(targetsBaseUrl);
		helper.createContents(shell, targetsBaseUrl.toString());

		Composite c = new Composite(shell, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(c, SWT.NONE).setText("Password:"); //$NON-NLS-1$
		passwordText = new Text(c, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Programs a .hex, .ehx or .rhx file in the programming window.
	 *
	 * @return null when the file was programmed or its licence declined, else the reason it was not
	 */
	String program(String file, String password) {
		// The helper's settings are refreshed first, and every default field read below comes from
		// the helper.
		helper.getUpdatedPropMap();
		helper.applyProperties();
		C2000Programmer progr = new C2000Programmer();
		try {
			// Case-insensitive, so FILE.HEX also takes this branch; every other ending, not only
			// .ehx and .rhx, goes to the encoded branch.
			if (file.toLowerCase().endsWith(".hex")) {
				C2000Programmer.ProgrammingInfo tInfo = helper.targetMap.get(helper.defaultTarget);
				if (tInfo == null)
					return "No such target defined: " + helper.defaultTarget;
				// progr gets tInfo before its sectors, hex data and keys are set; the same object
				// is changed afterwards.
				progr.configureTarget(tInfo);
				tInfo.setSectorsMask(helper.defaultSectors);
				tInfo.enableAutoSector(helper.defaultAutoSector);
				tInfo.enableCRCWrite(helper.defaultAppendCRC);
				Map<String, int[]> m = new IntelHexReader().getLinesMap(CSUtils.string2URL(file));
				tInfo.setHexData(m);
				// Every one of the target's getNumOfKeys slots is set to 0xFFFF in this branch.
				int[] keys = new int[tInfo.getNumOfKeys()];
				for (int j = 0; j < keys.length; j++)
					keys[j] = 0xFFFF;
				tInfo.setKeys(keys);
			} else {
				Element root = readEncoded(CSUtils.string2URL(file), password);
				// An rhx document names a second encoded file in its url child, which is read with
				// the same password; only one such step is followed.
				if (root.getName().equals("rhx"))
					root = readEncoded(CSUtils.string2URL(root.getChildText("url")), password);
				String license = root.getChildText("license");
				// A missing or empty licence needs no consent. Declining returns null, so no error
				// box appears and nothing is programmed.
				if (license != null && !license.equals("") && !acceptLicense(license))
					return null;
				String targetName = root.getChildText("target");
				// targets.xml is searched first, so a target defined in both files comes from it;
				// targets.custom.xml is read only when the first gives null.
				C2000Programmer.ProgrammingInfo tInfo = readTarget(targetName, "targets.xml");
				if (tInfo == null)
					tInfo = readTarget(targetName, "targets.custom.xml");
				if (tInfo == null)
					return "No such target defined: " + targetName;
				if (!tInfo.readExtendedHex(root))
					return "Invalid extended hex file: " + file;
				progr.configureTarget(tInfo);
			}
		} catch (IOException e) {
			return "Could not read " + file + " (" + e.getMessage() + ")";
		} catch (FileEncoder.EncryptionException e) {
			return "Invalid password.";
		} catch (FileEncoder.ChecksumException e) {
			return "Invalid checksum.";
		}
		// Reached only when no error was returned above; the programming runs with the helper's
		// port and with shell as parent window.
		progr.programInWindow(helper.defaultPort, "Programming...", new File(file).getName(), shell); //$NON-NLS-1$
		return null;
	}

	/** The root element of the document a FileEncoder file holds */
	private Element readEncoded(URL url, String password) throws IOException, FileEncoder.EncryptionException, FileEncoder.ChecksumException {
		FileEncoder fileEncoder = new FileEncoder();
		fileEncoder.loadData(url);
		// getData decrypts with the password, and a wrong one throws EncryptionException. A null
		// from readXMLDoc becomes an IOException, so program reports the file as unreadable.
		Document doc = CSUtils.readXMLDoc(fileEncoder.getData(password));
		if (doc == null)
			throw new IOException("Format Error");
		return doc.getRootElement();
	}

	/** The target from a targets file, or null when the file does not define it */
	private C2000Programmer.ProgrammingInfo readTarget(String targetName, String fileName) {
		// Read and parse errors are swallowed and count as "not defined", so a broken targets.xml
		// falls back to targets.custom.xml.
		try {
			return C2000ProgApp.readTarget(targetsBaseUrl.toString(), fileName, targetName);
		} catch (IOException e) {
		} catch (JDOMException e) {
		}
		return null;
	}

	/**
	 * Shows the licence text; returns true when the user accepts it.
	 */
	boolean acceptLicense(String license) {
		final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText("License"); //$NON-NLS-1$
		dialog.setLayout(new GridLayout(2, true));
		Text text = new Text(dialog, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		text.setText(license);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.widthHint = 400;
		gd.heightHint = 200;
		text.setLayoutData(gd);
		// A one-element array, because the listeners can only capture final locals yet must record
		// the answer.
		final boolean[] accepted = { false };
		Button bAccept = new Button(dialog, SWT.PUSH);
		bAccept.setText("Accept"); //$NON-NLS-1$
		bAccept.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bAccept.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				accepted[0] = true;
				dialog.dispose();
			}
		});
		Button bDecline = new Button(dialog, SWT.PUSH);
		bDecline.setText("Decline"); //$NON-NLS-1$
		bDecline.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bDecline.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dialog.dispose();
			}
		});
		dialog.pack();
		dialog.open();
		Display display = dialog.getDisplay();
		// The local event loop keeps acceptLicense blocking until the dialog is disposed; closing
		// it by the title bar leaves accepted false.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return accepted[0];
	}
}
