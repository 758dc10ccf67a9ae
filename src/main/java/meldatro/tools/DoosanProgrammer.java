/*
 * Reads command-line switches, loads one target definition from a targets.xml file, and then
 * programs a target's flash over a serial port, either on the console or from an SWT window. main
 * fills the configuration fields (target name, hex path, keys, sector mask, port, CRC flag) and
 * picks the target element whose name child matches. run shows a port chooser and a Program
 * button, and that button leads to program. program configures progr, loads the hex data and keys,
 * and then either programs directly or calls programInWindow. In the window path, a Timer-driven
 * GUIUpdateTask repaints the progress and a blinking notice, while ProgressMonitorThread polls
 * progr's state, feeds the task, and disposes the window when the run finishes or fails; progShell
 * is the lock shared by cleanup, the repaint runnables and those dispose calls.
 */
package meldatro.tools;

import meldatro.MeldaTro;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DoosanProgrammer {

	/** maximum number of flash sectors */
	final int MAX_FLASH_SECTORS = 10;

	/**
	 * The single programmer used by both program paths; the monitor thread locks and waits on its
	 * state object, and programInWindow closes it once the window is disposed.
	 */
	C2000Programmer progr = new C2000Programmer();

	// -------------------------------------------------------------------------------
	// gui
	// -------------------------------------------------------------------------------

	/** the shell for the programming window */
	Shell progShell;
	/** properties for saving/loading the configuration */
	Properties props;

	/** used to configure the COM port */
	Combo portCombo;
	
	/** programming information */
	C2000Programmer.ProgrammingInfo targetSpec;
	/** write CRC? */
	boolean writeCRC = false;
	/** name of the target definition */
	String targetName = "";
	/** name of the hex file */
	String hexFileName = "";
	/** comma-separated hex keys */
	String keysString = "";
	/** sector configuration string */
	String sectorMaskString = "";
	/** COM port */
	String comPort = "";

	/**
	 * The label that display notices etc in the 'programming window during
	 * programming'.
	 */
	Label textDisplay;
	/** Label to display the percentage progress */
	Label lPercent;
	/** The progress bar of the programming window */
	ProgressBar loadProgressBar;
	Button bOK;

	/** timers/tasks */
	Timer timer;
	/**
	 * Set to null under the progShell lock during cleanup; repaint runnables that are still queued
	 * check this and skip their work once programming is over.
	 */
	GUIUpdateTask guiUpdateTask;
	/** text update period of the programming window while programming */
	final int GUI_UPDATEDELAY_MS = 300;
	/** length of blink on period when updating the programming window */
	final int GUI_UPDATEBLINK_ON_MS = 1200;
	/** length of blink off when updating the programming window */
	final int GUI_UPDATEBLINK_OFF_MS = 600;


	// -------------------------------------------------------------------------------
	// properties
	// -------------------------------------------------------------------------------

	/**
	 * (Re-)Load the properties file.
	 */
	public void loadProperties() {
		// Created before the read, so after a missing or unreadable file saveProperties still
		// writes into an empty set instead of failing.
		props = new Properties();
		try {
			// A per-user file in the home directory, named after this tool.
			FileInputStream in = new FileInputStream(System.getProperty("user.home") + File.separator + "DoosanProgrammer" + ".properties");
			props.load(in);
			in.close();

			// A port given with -p takes precedence; the saved port is used only while comPort is
			// still empty, and a missing key leaves it empty.
			if (comPort.equals("")) {
				comPort = props.getProperty("portName");
				if (comPort == null) {
					comPort = "";
				}
			}

			ApplicationOutput.println("Read: user.dir " + props.getProperty("user.dir")); //$NON-NLS-1$  //$NON-NLS-2$
			// Restores the working directory that saveProperties recorded on the previous run.
			System.setProperty("user.dir", props.getProperty("user.dir")); //$NON-NLS-1$  //$NON-NLS-2$
			ApplicationOutput.println("Current: user.dir " + System.getProperty("user.dir")); //$NON-NLS-1$  //$NON-NLS-2$

		} catch (FileNotFoundException e) {
			System.err.println(e);
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/**
	 * Save the properties-file. Updates selected configuration.
	 */
	public void saveProperties() {
		FileOutputStream out = null;
		// Writes into the set read by loadProperties, so any other keys from the file are kept.
		Properties props = this.props;

		// Guarded because Properties, being a Hashtable, rejects null values.
		if (comPort != null) {
			props.put("portName", comPort); //$NON-NLS-1$
		}

		ApplicationOutput.println("Current: user.dir " + System.getProperty("user.dir")); //$NON-NLS-1$  //$NON-NLS-2$
		props.put("user.dir", System.getProperty("user.dir")); //$NON-NLS-1$  //$NON-NLS-2$

		try {
			// Overwrites the file that loadProperties reads; a write failure is only printed.
			out = new FileOutputStream(System.getProperty("user.home") + File.separator + "DoosanProgrammer" + ".properties");
			props.store(out, "DoosanProgrammer poperties"); //$NON-NLS-1$
			out.close();
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	
	/**
	 * Update all views (e.g. COM-port combo, target combo...)
	 */
	public void updateAllWidgets() {
	}

	// -------------------------------------------------------------------------------
	// composite builders
	// -------------------------------------------------------------------------------

	/**
	 * Create and fill the programming part of the GUI.
	 * 
	 * @param pparent The parent of the part.
	 * @return The generated composite.
	 */
	public Composite createContents(Composite pparent) {

		// Builds the programming content: a FormLayout outer composite around a one-column grid
		// holding the notice label, the progress bar and the percent row; textDisplay,
		// loadProgressBar and lPercent are reassigned here and later repainted by GUIUpdateTask.
		Composite parent = new Composite(pparent, SWT.NONE);
		parent.setLayout(new FormLayout());

		FormData formData;

		Composite c1 = new Composite(parent, SWT.NONE);

		formData = new FormData();
		// Offsets of -10 at 100% and 10 at 0% leave a 10-pixel margin on every side.
		formData.right = new FormAttachment(100, -10);
		formData.left = new FormAttachment(0, 10);
		formData.top = new FormAttachment(0, 10);
		formData.bottom = new FormAttachment(100, -10);
		c1.setLayoutData(formData);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.makeColumnsEqualWidth = true;
		c1.setLayout(gridLayout);


		textDisplay = new Label(c1, SWT.NONE);
		textDisplay.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textDisplay.setAlignment(SWT.CENTER);
		textDisplay.setText("Please Reset Target in SCI Boot Mode..."); //$NON-NLS-1$

		loadProgressBar = new ProgressBar(c1, SWT.SMOOTH | SWT.HORIZONTAL);
		loadProgressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The range 0..100 matches the percent value that ProgressMonitorThread computes from the
		// fractional progress.
		loadProgressBar.setMinimum(0);
		loadProgressBar.setMaximum(100);

		/* row of three columns, the percentage in the last one */
		Composite c2 = new Composite(c1, SWT.NONE);
		c2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 3;
		gridLayout2.makeColumnsEqualWidth = true;
		c2.setLayout(gridLayout2);

		// The two empty labels fill the first two of three equal columns, which pushes lPercent
		// into the right-hand third.
		Label l = new Label(c2, SWT.READ_ONLY);
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		l = new Label(c2, SWT.READ_ONLY);
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		lPercent = new Label(c2, SWT.READ_ONLY);
		lPercent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lPercent.setAlignment(SWT.RIGHT);
		// Placeholder until the first repaint writes a percentage.
		lPercent.setText("--"); //$NON-NLS-1$

		return parent;
	}

	/**
	 * Program the connected target.
	 * 
	 * @param shell the parent shell of the programming window
	 * @return always true
	 */
	public boolean programInWindow(Shell shell) {

		// Application-modal, so the main window cannot start another run while this one is open.
		progShell = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		progShell.setText("Programming..."); //$NON-NLS-1$
		progShell.setLayout(new FillLayout());

		Composite myParent = new Composite(progShell, SWT.NONE);
		myParent.setLayout(new FillLayout());

		createContents(myParent);

		// The task must exist before the monitor thread starts, because that thread calls setText
		// and setProgress on it.
		guiUpdateTask = new GUIUpdateTask();
		guiUpdateTask.configure(progShell);

		timer = new Timer();
		// Runs every 300 ms on the timer's own thread, starting at once.
		timer.schedule(guiUpdateTask, 0, GUI_UPDATEDELAY_MS);

		// Closing from the title bar asks first, and answering No sets doit to false so the window
		// stays open; the dispose() calls made by the monitor thread do not pass through this
		// prompt.
		progShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// Ask before aborting the update.
				MessageBox dialog = new MessageBox(progShell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				dialog.setText("Warning"); //$NON-NLS-1$
				dialog.setMessage("Are you sure that you want to abort the firmware update?"); //$NON-NLS-1$
				event.doit = (dialog.open() == SWT.YES);
			}
		});

		progShell.pack();
		Point size = progShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle r = progShell.getDisplay().getMonitors()[0].getBounds();
		// Centres the window on the first monitor; for example, a 1920-pixel-wide monitor and a
		// 400-pixel-wide window give x = 760.
		progShell.setBounds((r.width - size.x) / 2, (r.height - size.y) / 2, size.x, size.y);
		progShell.open();

		// ---------------------------------------------
		// everything in place - let's start

		progr.programInThread(comPort);

		// ---------------------------------------------
		// set the text field until first progress state arrives
		guiUpdateTask.setText("Please Reset Target in SCI Boot Mode..."); //$NON-NLS-1$

		// ---------------------------------------------
		// wait for dialog to be disposed
		ProgressMonitorThread progressMonitor = new ProgressMonitorThread();
		// Started after programInThread so that it polls the run just begun; it feeds
		// guiUpdateTask and closes the window when it sees the end state.
		progressMonitor.start();

		Display display = shell.getDisplay();
		// A nested event loop: this method blocks here until progShell is disposed, either by the
		// monitor after the result dialog or by the user confirming the abort.
		while (!progShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// ---------------------------------------------
		// stop the monitoring thread
		progressMonitor.stopRequest = true;

		// ---------------------------------------------
		// clean up

		synchronized (progShell) {
			// Cancelling the timer and clearing guiUpdateTask under the progShell lock makes any
			// repaint runnable still queued return early instead of touching disposed widgets.
			timer.cancel();
			guiUpdateTask = null;
		}

		// Reached after the window is gone, whether programming finished, failed or was aborted.
		progr.close();

		// Returns true even when programming failed or was aborted; the outcome appears only in
		// the dialogs.
		return true;
	}

	/**
	 * Program the target, in a window if a shell is given, else on the console.
	 * 
	 * @param absolutePathString path to the hex file
	 * @param shell parent shell, or null to program without GUI
	 * @return 0 on success, 1 on failure
	 */
	public int program(String absolutePathString, Shell shell) {

		/* Configure programmer */
		if (progr.configureTarget(targetSpec)) {
			// An empty mask string means automatic sector choice with a zero mask.
			if (sectorMaskString.equals("")) {
				progr.getProgrammingInfo().setSectorsMask(0);
				progr.getProgrammingInfo().enableAutoSector(true);
			} else {
				// The mask is parsed as hex: "3" gives mask 3 with auto sector off, while "0"
				// turns auto sector on; a non-hex string throws NumberFormatException out of this
				// method.
				int mask = Integer.parseInt(sectorMaskString, 16);
				if (mask == 0) {
					progr.getProgrammingInfo().enableAutoSector(true);
				} else {
					progr.getProgrammingInfo().enableAutoSector(false);
				}
				progr.getProgrammingInfo().setSectorsMask(mask);
			}
 
			progr.getProgrammingInfo().enableCRCWrite(writeCRC);

			/* read hex file and set it */
			IntelHexReader reader = new IntelHexReader();
			try {
				// The path is turned into a URL for the hex reader; an IOException here returns 1
				// before the keys are handled.
				URL fileUrl = CSUtils.string2URL(absolutePathString);
				Map hexData = reader.getLinesMap(fileUrl);
				progr.getProgrammingInfo().setHexData(hexData);

			} catch (IOException e) {
				System.out.println("IO Exception!");
				return 1;
			}

			/* keys: all 0xffff unless given */
			int numKeys = progr.getProgrammingInfo().getNumOfKeys();
			int[] keys = new int[numKeys];
			
			// Without -k, every key is 0xffff.
			if (keysString.equals("")) {
				for(int i = 0; i < numKeys; i++) {
					keys[i] = 0xffff;
				}
			} else {
				StringTokenizer tokenizer = new StringTokenizer(keysString, ",");
				int nKeys = tokenizer.countTokens();
				
				// The comma-separated list must have exactly the target's key count; for a two-key
				// target, "1234,abcd" parses to 0x1234 and 0xabcd, while three entries fail with
				// 1, shown on the console or in an error box.
				if (nKeys != numKeys) {
					if (shell == null) {
						System.out.println("Number of keys does not match!");
					} else {
						MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
						mb.setText("Error!");
						mb.setMessage("Invalid target configuration (number of keys does not match)");
						mb.open();
					}
					return 1;
				}
				
				for(int i = 0; i < nKeys; i++) {
					keys[i] = Integer.parseInt(tokenizer.nextToken(), 16);
				}
			}
			
			// Keys are set last, after the sector mask, CRC flag and hex data, and just before
			// programming starts.
			progr.getProgrammingInfo().setKeys(keys);

			
			boolean ret = false;
			// With no shell, the result of progr.program decides the return value; in the window
			// path programInWindow always yields true, so the result is 0.
			if (shell == null) {
				ret = progr.program(comPort);
			} else {
				ret = programInWindow(shell);
			}
			
			if (ret) {
				return 0;
			} else {
				return 1;
			}
			
		} else {
			// configureTarget rejected targetSpec, so nothing is programmed.
			if (shell == null) {
				System.out.println("Invalid target configuration!");
			} else {
				MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				mb.setText("Error!");
				mb.setMessage("Invalid target configuration");
				mb.open();
			}
			return 1;
		}
	}
		
	/**
	 * Show the firmware update window and run it until it is closed.
	 */
	public void run(String projectAbsolutePathString)
	{

		/* load the properties file */
		loadProperties();
		
		/* activate comports available */
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portID;
		String[] ports = new String[0];
		// Port names are collected as map keys, so a name listed twice appears only once in the
		// combo.
		Map<String, Object> portHash = new HashMap<String, Object>();

		while (portList.hasMoreElements()) {
			portID = (CommPortIdentifier) portList.nextElement();
			// Only serial ports are offered.
			if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ApplicationOutput.println(portID.getName());
				portHash.put(portID.getName(), "");
			}

			// The array is rebuilt and sorted case-insensitively after each port; with no ports it
			// stays empty and the combo gets no items.
			ports = new String[portHash.size()];

			Iterator<String> itrKeys = portHash.keySet().iterator();
			int i = 0;

			while (itrKeys.hasNext()) {
				ports[i++] = itrKeys.next();
			}
			Arrays.sort(ports, String.CASE_INSENSITIVE_ORDER);
		}
		
		// This Display is disposed after the main loop ends; programInWindow reaches it again
		// through the shell.
		Display display = new Display();
		final Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Firmware Update");
		shell.setImage(null);
		shell.setLayout(new FillLayout());

		Composite c0 = new Composite(shell, SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		c0.setLayout(gridLayout);


		Composite c10 = new Composite(c0, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		c10.setLayoutData(gridData);
		
		c10.setLayout(new RowLayout (SWT.HORIZONTAL));

		Composite c100 = new Composite(c10, SWT.NONE);
		
		c100.setLayoutData(new RowData ());
		
		c100.setLayout(new GridLayout (1, false));
				
		new Label (c100, SWT.NONE).setText ("Port:"); 
		portCombo = new Combo (c100, SWT.DROP_DOWN | SWT.READ_ONLY);
		portCombo.setToolTipText("RS-232 Communication Port.");
		GridData lgd = new GridData(GridData.FILL_HORIZONTAL);
		portCombo.setLayoutData(lgd);
		portCombo.setItems(ports);
		// Preselects the saved or -p port; when that port is not among those found, the first
		// entry is chosen.
		int selCom = 0;
		for (int i = 0; i < ports.length; i++) {
			if (ports[i].equals(this.comPort)) {
				selCom = i;
				break;
			}
		}
		portCombo.select(selCom);

		portCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Keeps comPort in step with the combo, so saveProperties records the last chosen
				// port.
				comPort = portCombo.getText();
			}
		});

		/* Buttons */
		Composite c101 = new Composite(c10, SWT.NONE);
		c101.setLayoutData(new RowData(100, 50));
		c101.setLayout(new FillLayout ());
		Button bProgram = new Button(c101, SWT.PUSH);
		bProgram.setText("Program"); //$NON-NLS-1$
		bProgram.setToolTipText("Program Flash.");
		bProgram.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				
				/* Update com port */
				comPort = portCombo.getText();
				// The port is read again on click because the initial select() call raises no
				// selection event.
				System.out.println("Port: "+comPort);
				
				/* Get hex file path */
				String absolutePathString = hexFileName;
				// Without -h, a file dialog asks for a .hex file; cancelling returns without
				// programming.
				if (absolutePathString.equals("")) {
					String[] filterExtensions = new String[] { "*.hex" };
					FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
					fileDialog.setFilterExtensions(filterExtensions);
					absolutePathString = fileDialog.open();
					
					if (absolutePathString == null) {
						return; 
					}
				}
				
				// The return value of program is ignored here; failures before programming show
				// their own message box.
				if (new File(absolutePathString).exists()) {
					program(absolutePathString, shell);
				} else {
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					mb.setText("Error!");
					mb.setMessage("This file does not exist: " + absolutePathString);
					mb.open();
				}
			}
		});


		updateAllWidgets();

		shell.pack();
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle r = display.getMonitors()[0].getBounds();
		shell.setBounds((r.width - size.x) / 2, (r.height - size.y) / 2, size.x, size.y);
		shell.open();

		// Blocks until the main window closes; each programming run opens its own nested loop from
		// the button handler.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Properties are saved only after the display is disposed, so the port chosen last is the
		// one written.
		display.dispose();

		/* Save configuration */
		saveProperties();

		ApplicationOutput.println("DONE.");
	}


	/**
	 * Accepts switches of the form -x=value or -x: -t sets the targets directory, -s selects
	 * console mode, -d the target name, -h the hex file, -c CRC writing, -p the port, -k the keys
	 * and -m the sector mask; other letters are ignored.
	 */
	public static void main(String[] args) {
		DoosanProgrammer doosanProgrammer = new DoosanProgrammer();
		boolean guiVersion = true;
		String projectAbsolutePathString = "./targets";
		
		// The first pattern captures a letter and a value, so "-p=COM3" gives tag p and value
		// COM3; the bare pattern catches "-s"; because find() is used, the match need not start at
		// the beginning of the argument.
		String gnuRegExString = "-([a-z]{1})=(.*)";
		String gnuRegExSwitchString = "-([a-z]{1})";
		
		////////////////////////////////////////////////////////
		/* Identify yourself */
		System.out.println("Acme Programmer");
		System.out.print("    running with JRE-version ");
		System.out.println(System.getProperty("java.version"));
		System.out.println("    MeldaTro core " + MeldaTro.getVersion());
		System.out.println();


		////////////////////////////////////////////////////////
		/* Check the command args */
		for (int i = 0; i < args.length; i++) {
			
			Pattern pattern = Pattern.compile(gnuRegExString);
			Matcher matcher = pattern.matcher(args[i]);
			String tag = "";
			String val = "";
			
			if (matcher.find()) {
				tag = matcher.group(1);
				val = matcher.group(2);
			} else {
				pattern = Pattern.compile(gnuRegExSwitchString);
				matcher = pattern.matcher(args[i]);
				if (matcher.find()) {
					tag = matcher.group(1);
				}
			}
			
			// A switch given without a value leaves val empty, so "-d" alone selects an empty
			// target name.
			if (tag.equals("t")) {
				// load targets.xml file from this path
				projectAbsolutePathString = val;
			} else if (tag.equals("s")) {
				guiVersion = false;
			} else if (tag.equals("d")) {
				doosanProgrammer.targetName = val;
			} else if (tag.equals("h")) {
				doosanProgrammer.hexFileName = val;
			} else if (tag.equals("c")) {
				doosanProgrammer.writeCRC = true;
			} else if (tag.equals("p")) {
				doosanProgrammer.comPort = val;
			} else if (tag.equals("k")) {
				doosanProgrammer.keysString = val;
			} else if (tag.equals("m")) {
				doosanProgrammer.sectorMaskString = val;
			}
		}
		
		/* Get target definition */
		doosanProgrammer.targetSpec = (new C2000Programmer()).new ProgrammingInfo(); 
		
		// targets.xml is read from the -t directory (./targets by default) through a file: URL.
		ApplicationOutput.println("Absolute Path: " + projectAbsolutePathString);

		URL dirUrl;
		try {
			dirUrl = new URL("file:" + projectAbsolutePathString);
			InputStream mApplicationFileInputStream = new URL(dirUrl.toString() + "/targets.xml").openStream();
			SAXBuilder mSAXBuilder = new SAXBuilder();
			Document mDocument = mSAXBuilder.build(mApplicationFileInputStream);
			mApplicationFileInputStream.close();
			Element rootElement = mDocument.getRootElement();

			boolean found = false;
			List targetList = rootElement.getChildren();
			for (int i = 0; i < targetList.size(); i++) {
				Element target = (Element) targetList.get(i);
				// Each child of the root is taken as a target; the first whose name text equals
				// the -d value is read, with dirUrl passed along.
				if (target.getChild("name").getText().equals(doosanProgrammer.targetName)) {
					doosanProgrammer.targetSpec.readXML(target, dirUrl);
					found = true;
					break;
				}
			}
			
			// An unknown or omitted target name ends the program with status 1 before any window
			// opens.
			if (found == false) {
				System.out.println("No such targed defined: " + doosanProgrammer.targetName);
				System.exit(1);
			}
						
		} catch (IOException e) {
			System.out.println("IOException when loading target definitions!");
			System.exit(1);
		} catch (JDOMException e) {
			System.out.println("JDOMException when loading target definitions!");
			System.exit(1);
		}
		

		
		// The GUI path always exits with 0; the console path requires -h to name an existing file
		// and exits with program's 0 or 1.
		if (guiVersion) {
			doosanProgrammer.run(projectAbsolutePathString);
			System.exit(0);
		} else {
			ApplicationOutput.superquiet = true;
			
			if (! new File(doosanProgrammer.hexFileName).exists()) {
				System.out.println("File not found: " + doosanProgrammer.hexFileName);
				System.exit(1);
			} else {
				System.exit(doosanProgrammer.program(doosanProgrammer.hexFileName, null));
			}
		}
	}

	/**
	 * A task that regularly updates the graphical display element during
	 * programming.
	 */
	class GUIUpdateTask extends TimerTask {

		boolean delayOver = false;
		Shell shell;
		int progress = 0;
		boolean stopRequest = false;
		/**
		 * blinkOn and blinkTime form a two-phase timer that advances by 300 ms on each tick.
		 */
		boolean blinkOn = false;
		long blinkTime = 0;
		String text = "";
		
		public void setProgress(int progress) {
			this.progress = progress;
		}
		
		public void setText(String text) {
			this.text = text;
		}

		public void configure(Shell shell) {
			this.shell = shell;
		}
		
		/**
		 * This method is called by the timer thread. 
		 */
		public void run() {

			if (stopRequest) {
				cancel();
				stopRequest = false;
			} else {
				delayOver = true;

				/* toggle blinking */
				if (blinkOn) {
					// The visible phase ends once blinkTime passes 1200 (300, 600, 900, 1200,
					// 1500), so the notice shows for five ticks, about 1.5 s; the hidden phase
					// passes 600 on its third tick, about 900 ms.
					blinkTime += GUI_UPDATEDELAY_MS;

					if (blinkTime > GUI_UPDATEBLINK_ON_MS) {
						blinkTime = 0;
						blinkOn = false;
					}

				} else {
					blinkTime += GUI_UPDATEDELAY_MS;
					if (blinkTime > GUI_UPDATEBLINK_OFF_MS) {
						blinkTime = 0;
						blinkOn = true;
					}
				}

				// Values are copied into finals because the runnable runs later on the UI thread,
				// and the fields may change in the meantime.
				final int prog = this.progress;
				final boolean blink = blinkOn;
				final String ftext = text; 

				// shell is progShell, so holding its lock keeps the dispose calls, which lock it
				// too, from running between the isDisposed check and asyncExec.
				synchronized (shell) {
					if (!shell.isDisposed()) {
						// asyncExec moves the widget updates to the UI thread, since SWT widgets
						// may only be touched there.
						shell.getDisplay().asyncExec(new Runnable() {
							public void run() {
								try {
									// Locked again on the UI thread so that cleanup and disposal
									// cannot interleave with these setter calls.
									synchronized(progShell) {
										// guiUpdateTask is null once programming has been cleaned up
										if (guiUpdateTask == null) {
											return;
										}

										/* must be in the synchronized block in order not to be disposed... */
										if (!progShell.isDisposed()) { 

											loadProgressBar.setSelection(prog);
											lPercent.setText(Integer.toString(prog) + "%"); //$NON-NLS-1$
											textDisplay.setText(ftext);
											// Hiding the label makes the notice blink without
											// changing its text.
											textDisplay.setVisible(blink);
										}
									}
								} catch (NullPointerException e) {
									// do nothing
								} catch (SWTException e) {
									// do nothing
								}
							}
						});
					}

				} /* end of synchronized (shell) */
			}
		}
	}

	/**
	 * Monitors the downloading progress while programming and updates the
	 * programming window.
	 */
	class ProgressMonitorThread extends Thread {
		/**
		 * Set by programInWindow once the window is gone; the loop checks it about every 20 ms.
		 */
		boolean stopRequest = false;

		public void run() {
			
			stopRequest = false;

			try {
				// The state object's monitor must be held to call wait(20); wait releases it, so
				// other threads can take it during each pause.
				synchronized (progr.getProgrammerState()) {
					while (!stopRequest) {
						C2000Programmer.States state = progr.getProgrammerState().getState();
						// While the kernel downloads, the notice changes to "Please wait"; other
						// states leave the text as it is.
						if (state == C2000Programmer.States.DOWNOADING_KERNEL) {
							guiUpdateTask.setText("Please wait"); //$NON-NLS-1$
						} else if (state == C2000Programmer.States.FINISHED) {

							// Shown on the UI thread; disposing after the dialog ends the nested
							// event loop in programInWindow, and the return below ends this
							// thread.
							progShell.getDisplay().asyncExec( new Runnable() {
								public void run() {
									try {
										MessageBox dialog = new MessageBox(progShell, SWT.ICON_INFORMATION | SWT.OK);
										dialog.setText("Done");
										dialog.setMessage("Firmware update was successful.");
										dialog.open();
										synchronized(progShell) {
											progShell.dispose();
										}
									} catch (NullPointerException e) {
										// do nothing
									} catch (SWTException e) {
										// do nothing
									}
								}
							});

							return;

						} else if (state == C2000Programmer.States.FAILED) {

							// The failure message is read on this thread and captured for the
							// dialog.
							final String msg = progr.getProgrammerState().getMessage();
							progShell.getDisplay().asyncExec(new Runnable() {
								public void run() {
									try {
										MessageBox dialog = new MessageBox(progShell, SWT.ICON_ERROR | SWT.OK);
										dialog.setText("Error"); //$NON-NLS-1$
										dialog.setMessage("Firmware update failed.\n(" + msg +")");  //$NON-NLS-1$/ //$NON-NLS-2$
										dialog.open();
										synchronized(progShell) {
											progShell.dispose();
										}
									} catch (NullPointerException e) {
										// do nothing
									} catch (SWTException e) {
										// do nothing
									}
								}
							});

							return;

						}

						// Progress is scaled by 100 and truncated; for example, 0.375 gives 37.
						guiUpdateTask.setProgress((int)(100.0*progr.getProgrammerState().getProgress()));
						// Polls every 20 ms, returning sooner if the state object is notified.
						progr.getProgrammerState().wait(20);
					}
				} // END synchronized

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
