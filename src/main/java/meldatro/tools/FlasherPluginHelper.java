/*
 * Builds and drives an SWT settings panel for a flash programmer plugin, and starts programming
 * from it. configure reads target definitions from targets.xml under a base URL and collects
 * serial port names. createContents first copies the property map into the default* fields and
 * then builds the widgets, whose listeners keep the sector mask, auto-sector and CRC fields
 * current. getUpdatedPropMap writes those fields and combo texts back into the map, and program
 * reloads the map, asks for a hex file and passes everything to C2000Programmer. configure must
 * run before createContents and program, and createContents before any method that touches
 * widgets.
 */
package meldatro.tools;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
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
import org.jdom.input.SAXBuilder;

/**
 *
 * Utility class to assist a flasher plugin implement standard programming
 * sectors, propMap and user interface.
 *
 */
public class FlasherPluginHelper {

	/**
	 * Maximum number of flash sectors shown in the user interface.
	 */

	final static int MAX_FLASH_SECTORS = 10;

	/**
	 * Programmer instance.
	 */
	private C2000Programmer progr;

	/**
	 * Target list for combo box.
	 */
	private String[] targetNames;

	/**
	 * Port list for combo box.
	 */
	private String[] portNames;

	private Combo targetCombo;

	private Combo portCombo;

	/**
	 * Property map.
	 */
	private Map<String, String> propMap;

	private static final String[] hexFileExtensions = new String[] { "*.hex" }; //$NON-NLS-1$

	private static final String PATH_TITLE = "Path:"; //$NON-NLS-1$

	private static final String TARGET_TITLE = "&Target:"; //$NON-NLS-1$

	private static final String TARGET_PROPERTY = "TARGET"; //$NON-NLS-1$

	private static final String PORT_TITLE = "&Port:"; //$NON-NLS-1$

	private static final String PORT_PROPERTY = "PORT"; //$NON-NLS-1$

	private static final int TEXT_FIELD_WIDTH = 50;

	/**
	 * Keyed by the text of each target's name element; null until configure runs, and read by
	 * updateCRCGen, updateSectorMask and program.
	 */
	Map<String, C2000Programmer.ProgrammingInfo> targetMap;

	URL baseURL;

	/**
	 * Bit mask of selected sectors where bit i means sector i; selecting sectors 0 and 3 gives 1 +
	 * 8 = 9, stored in SECTORS_SEL as hex "9".
	 */
	int defaultSectors;

	boolean defaultAppendCRC;

	boolean defaultAutoSector;

	String defaultTarget;

	String defaultPort;

	/**
	 * Index i of this array matches bit i of defaultSectors; filled by addThirdSection.
	 */
	Button[] sectButton;

	Button appendCRC;

	Button autoSector;

	/**
	 * 
	 * Constructor.
	 * 
	 */
	public FlasherPluginHelper() {
		// Every key starts as an empty string, so applyProperties parses "" for SECTORS_SEL, hits
		// NumberFormatException and uses 0, and both flags compare unequal to "true" and become
		// false.
		propMap = new HashMap<String, String>();
		propMap.put("TARGET", ""); //$NON-NLS-1$ //$NON-NLS-2$
		propMap.put("PORT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		propMap.put("SECTORS_SEL", ""); //$NON-NLS-1$ //$NON-NLS-2$
		propMap.put("AUTO_SECTOR", ""); //$NON-NLS-1$ //$NON-NLS-2$
		propMap.put("APPEND_CRC", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param propMap
	 */
	public FlasherPluginHelper(Map<String, String> propMap) {
		// The caller's map is kept by reference, so getUpdatedPropMap writes straight into it.
		this.propMap = propMap;
	}

	/**
	 * Sets all widgets to default value.
	 */
	public void performDefaults() {
		// Index 0 is the first name in the case-insensitively sorted lists built by configure.
		targetCombo.select(0);
		portCombo.select(0);
		// Only the fields and widgets change here; the property map keeps its old values until
		// getUpdatedPropMap is called.
		defaultSectors = 0;
		defaultAppendCRC = false;
		defaultAutoSector = true;
		updateAllWidgets();
	}

	/**
	 * Returns property map.
	 * 
	 * @return propMap
	 */
	public Map<String, String> getPropMap() {
		return propMap;
	}

	/**
	 * Forces property map to be in a current state according to widget
	 * settings.
	 */
	public Map<String, String> getUpdatedPropMap() {
		propMap.put("TARGET", targetCombo.getText()); //$NON-NLS-1$
		propMap.put("PORT", portCombo.getText()); //$NON-NLS-1$

		// Sectors come from defaultSectors, which the check box listener keeps current; hex text
		// such as "a" for mask 10 round-trips through the base-16 parse in applyProperties.
		propMap.put("SECTORS_SEL", Integer.toHexString(defaultSectors)); //$NON-NLS-1$
		if (defaultAutoSector)
			propMap.put("AUTO_SECTOR", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			propMap.put("AUTO_SECTOR", "false"); //$NON-NLS-1$ //$NON-NLS-2$

		if (defaultAppendCRC)
			propMap.put("APPEND_CRC", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			propMap.put("APPEND_CRC", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		return propMap;
	}

	/**
	 * Applies property map to initialize the widgets.
	 */
	public void applyProperties() {

		defaultTarget = propMap.get("TARGET"); //$NON-NLS-1$
		defaultPort = propMap.get("PORT"); //$NON-NLS-1$

		// Sectors
		String sectorNum = propMap.get("SECTORS_SEL"); //$NON-NLS-1$
		// A missing key or a value that is not hex both leave no sectors selected.
		if (sectorNum == null) {
			defaultSectors = 0;
		} else {
			try {
				defaultSectors = Integer.parseInt(sectorNum, 16);
			} catch (NumberFormatException e) {
				defaultSectors = 0;
			}
		}

		// Append CRC
		String str = propMap.get("APPEND_CRC"); //$NON-NLS-1$

		if (str == null) {
			defaultAppendCRC = false;
		} else {
			defaultAppendCRC = str.equals("true"); //$NON-NLS-1$
		}

		// Auto sector
		str = propMap.get("AUTO_SECTOR"); //$NON-NLS-1$

		if (str == null) {
			// A missing AUTO_SECTOR key means off here, while performDefaults turns it on.
			defaultAutoSector = false;
		} else {
			defaultAutoSector = str.equals("true"); //$NON-NLS-1$
		}
	}

	/**
	 * Applies URL of base location of plugin.
	 */
	public void configure(URL baseURL) {

		// Load Targets
		targetMap = new HashMap<String, C2000Programmer.ProgrammingInfo>();

		this.baseURL = baseURL;

		try {
			// The file name is appended to the base URL's string form, so the base must point at a
			// directory-like location.
			InputStream stream = new URL(baseURL.toString() + "/targets.xml") //$NON-NLS-1$
					.openStream();
			Document doc;
			try {
				doc = new SAXBuilder().build(stream);
			} finally {
				stream.close();
			}
			Element root = doc.getRootElement();
			List<?> tarL = root.getChildren();

			// Each child of the root is one target; its name element gives the map key, and
			// ProgrammingInfo reads the rest of the element with baseURL passed along.
			for (int i = 0; i < tarL.size(); i++) {

				Element temp = (Element) tarL.get(i);
				// An element with no name child makes getChild return null, so getText throws
				// NullPointerException, which neither catch clause handles.
				String targetName = temp.getChild("name").getText(); //$NON-NLS-1$
				if (targetName != null) {
					C2000Programmer.ProgrammingInfo pi = (new C2000Programmer()).new ProgrammingInfo();
					pi.readXML(temp, baseURL);
					// A repeated name replaces the earlier entry, so each name appears once in the
					// combo.
					targetMap.put(targetName, pi);
				}
			}

			// Keys are copied out of the HashMap and sorted so the combo order does not depend on
			// hash order.
			targetNames = new String[targetMap.size()];
			Set<?> keys = targetMap.keySet();
			Iterator<?> iter = keys.iterator();
			int j = 0;
			while (iter.hasNext()) {
				targetNames[j] = (String) iter.next();
				j++;
			}
			Arrays.sort(targetNames, String.CASE_INSENSITIVE_ORDER);

		} catch (IOException e) {
			// On a read failure targetNames keeps its previous value, null on a first call, and
			// addSecondSection then leaves the target combo empty.
			ApplicationOutput.println("IOException"); //$NON-NLS-1$
		} catch (JDOMException e) {
		}

		// Load Com ports
		Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
		// Stays an empty array when no ports are reported, so the port combo is empty rather than
		// null.
		portNames = new String[0];

		Map<String, String> portMap = new HashMap<String, String>();

		while (portEnum.hasMoreElements()) {
			CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum
					.nextElement();
			// Only serial ports are listed; portMap serves as a set so a repeated port name is
			// listed once.
			if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ApplicationOutput.println(portIdentifier.getName());
				portMap.put(portIdentifier.getName(), ""); //$NON-NLS-1$
			}
			portNames = new String[portMap.size()];

			Set<String> keys2 = portMap.keySet();
			Iterator<String> iter2 = keys2.iterator();
			int j = 0;
			while (iter2.hasNext()) {
				portNames[j] = iter2.next();
				j++;
			}

			Arrays.sort(portNames, String.CASE_INSENSITIVE_ORDER);

		}

	}

	/**
	 * Utility method that creates preset spacing of controls.
	 */
	private Composite createDefaultComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);

		GridLayout layout = new GridLayout();
		// Two columns pair each label with its control on one row.
		layout.numColumns = 2;

		composite.setLayout(layout);

		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(data);

		return composite;
	}

	/**
	 * First section to create path text box.
	 */
	private void addFirstSection(Composite parent, String devLabel) {

		Composite composite = createDefaultComposite(parent);

		// Label for path
		Label pathLabel = new Label(composite, SWT.NONE);
		pathLabel.setText(PATH_TITLE);

		// File text box
		Text filePath = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
		// Shows the path string passed to createContents; the field cannot be edited.
		filePath.setText(devLabel);

	}

	/**
	 * Utility method that creates a standard separator.
	 */

	private void addSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		separator.setLayoutData(gridData);
	}

	/**
	 * Second section to create target and com port comboboxes.
	 */
	private void addSecondSection(Composite parent) {
		Composite composite = createDefaultComposite(parent);

		// Label for target
		Label targetLabel = new Label(composite, SWT.NONE);
		targetLabel.setText(TARGET_TITLE);

		// Target combo
		targetCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData data = new GridData();

		targetCombo.setLayoutData(data);

		if (targetNames != null)
			targetCombo.setItems(targetNames);

		// Falls back to the first target when no saved target exists or none matches.
		int targetNum = 0;

		String str = propMap.get(TARGET_PROPERTY);
		if (str != null && targetNames != null) {
			for (int i = 0; i < targetNames.length; i++) {
				if (targetNames[i].equals(str)) {
					targetNum = i;
					break;
				}
			}
		}

		targetCombo.select(targetNum);
		targetCombo.setToolTipText("DSP and Clock Selection."); //$NON-NLS-1$

		// Changing the target re-evaluates the enabled sector boxes and whether CRC is available.
		targetCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateAllWidgets();
			}
		});

		Label portLabel = new Label(composite, SWT.NONE);
		portLabel.setText(PORT_TITLE);

		// Port combo
		portCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		data = new GridData();

		portCombo.setLayoutData(data);

		if (portCombo != null)
			portCombo.setItems(portNames);

		int portNum = 0;

		// portNames must already be set by configure, since it is read here without a null check.
		str = propMap.get(PORT_PROPERTY);
		if (str != null) {
			for (int i = 0; i < portNames.length; i++) {
				if (portNames[i].equals(str)) {
					portNum = i;
					break;
				}
			}
		}

		portCombo.select(portNum);
		portCombo.setToolTipText("RS-232 Communication Port."); //$NON-NLS-1$
	}

	/**
	 * Updates CRC check box.
	 */

	public void updateCRCGen() {
		String curTarget = targetCombo.getText();
		C2000Programmer.TargetSpecs ts = targetMap.get(curTarget);

		// The box is enabled only when the selected target is known and reports CRC as configured;
		// the saved choice is restored even when the box is disabled.
		if (ts != null && ts.isCRCConfigured())
			appendCRC.setEnabled(true);
		else
			appendCRC.setEnabled(false);

		appendCRC.setSelection(defaultAppendCRC);
	}

	/**
	 * Updates sector mask.
	 */
	public void updateSectorMask() {
		int curSetting;
		int num = 0;

		String curTarget = targetCombo.getText();
		C2000Programmer.TargetSpecs ts = targetMap.get(curTarget);

		// An unknown target leaves num at 0, which disables every sector box.
		if (ts != null)
			num = ts.getNumOfSectors();

		System.out.println("Target: " + curTarget + " sectors:" + num); //$NON-NLS-1$ //$NON-NLS-2$

		for (int i = 0; i < MAX_FLASH_SECTORS; i++) {

			// With num 4 and auto sector off, boxes 0 to 3 are enabled and 4 to 9 disabled; with
			// auto sector on all are disabled but still show the mask.
			if ((i < num) && (!defaultAutoSector))
				sectButton[i].setEnabled(true);
			else
				sectButton[i].setEnabled(false);

			// For i = 3 this is 8, so box 3 is checked when the mask has bit 3 set.
			curSetting = 1 << i;
			if ((defaultSectors & curSetting) != 0)
				sectButton[i].setSelection(true);
			else
				sectButton[i].setSelection(false);

		}

		autoSector.setSelection(defaultAutoSector);
	}

	/**
	 * Updates CRC and Mask check boxes.
	 */
	public void updateAllWidgets() {
		updateSectorMask();
		updateCRCGen();

	}

	/**
	 * Creates the third panel in user interface.
	 */
	private void addThirdSection(Composite parent) {

		Label secLabel = new Label(parent, SWT.NONE);
		secLabel.setText("Flash Sectors to be Erased:"); //$NON-NLS-1$

		Composite comp1 = new Composite(parent, SWT.NULL);

		// With exactly MAX_FLASH_SECTORS columns, the number labels, check boxes and letter labels
		// each fill one row, in the order they are added.
		GridLayout lay = new GridLayout(MAX_FLASH_SECTORS, false);
		lay.makeColumnsEqualWidth = true;
		comp1.setLayout(lay);

		for (int i = 0; i < MAX_FLASH_SECTORS; i++) {
			Label num1 = new Label(comp1, SWT.CENTER);
			num1.setText(Integer.toString(i));
		}
		sectButton = new Button[MAX_FLASH_SECTORS];

		for (int i = 0; i < MAX_FLASH_SECTORS; i++) {
			sectButton[i] = new Button(comp1, SWT.CHECK);
			sectButton[i].addSelectionListener(new SelectionAdapter() {
				@SuppressWarnings("synthetic-access")
				public void widgetSelected(SelectionEvent e) {
					// The mask is rebuilt from all boxes on each click; checking boxes 1 and 2
					// gives 2 + 4 = 6.
					defaultSectors = 0;
					for (int i = 0; i < MAX_FLASH_SECTORS; i++) {
						if (sectButton[i].getSelection())
							defaultSectors += 1 << i;
					}
					ApplicationOutput.println("Mask: " + defaultSectors); //$NON-NLS-1$
				}
			});
		}

		for (int i = 0; i < MAX_FLASH_SECTORS; i++) {
			Label num1 = new Label(comp1, SWT.CENTER);
			// Column letters start at 'A' for index 0.
			num1.setText(Character.toString((char) (i + 65)));

		}

		autoSector = new Button(parent, SWT.CHECK);
		autoSector.setText("Smart Sector Selection"); //$NON-NLS-1$
		autoSector
				.setToolTipText("Automatically determine which sectors need to be erased."); //$NON-NLS-1$

		autoSector.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("synthetic-access")
			public void widgetSelected(SelectionEvent e) {
				defaultAutoSector = autoSector.getSelection();
				// Re-running updateSectorMask enables or disables the sector boxes to match the
				// new auto-sector choice.
				updateSectorMask();
			}
		});

		addSeparator(parent);

		appendCRC = new Button(parent, SWT.CHECK);
		appendCRC.setText("Append Checksum"); //$NON-NLS-1$
		appendCRC.setToolTipText("Create and program 32-bit Checksum (CRC)."); //$NON-NLS-1$

		appendCRC.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("synthetic-access")
			public void widgetSelected(SelectionEvent e) {
				defaultAppendCRC = appendCRC.getSelection();
			}
		});

		// Syncs the new check boxes with the loaded fields; this needs targetCombo, so the second
		// section must already be built.
		updateAllWidgets();

	}

	/**
	 * Creates the container with all sections of the user interface.
	 * 
	 * @param parent :
	 *            the parent of the new control
	 * @param path
	 * @return The new control
	 */
	public Composite createContents(Composite parent, String path) {
		// Loads the fields from the property map first, because the widget builders and
		// updateAllWidgets read them.
		applyProperties();
		// Create and initialize the container
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		data.grabExcessHorizontalSpace = true;
		container.setLayoutData(data);

		addFirstSection(container, path);
		addSeparator(container);
		addSecondSection(container);
		addSeparator(container);
		addThirdSection(container);

		return container;
	}

	/**
	 * Lets the user pick a hex file and programs it to the selected target.
	 */
	public void program() {
		progr = new C2000Programmer();
		Shell shell = new Shell();
		// The fields are reloaded from the property map, not from the widgets, so
		// getUpdatedPropMap must run first for current choices to take effect, as the Flash button
		// in main does.
		applyProperties();

		String file;
		ApplicationOutput.println("Target: " + defaultTarget); //$NON-NLS-1$
		ApplicationOutput.println("Port: " + defaultPort); //$NON-NLS-1$
		// A target name missing from targetMap gives null here, which is passed to configureTarget
		// as is.
		C2000Programmer.ProgrammingInfo tInfo = targetMap.get(defaultTarget);
		// The file dialog opens only when configureTarget returns true; a cancelled dialog returns
		// null and nothing is programmed.
		if (progr.configureTarget(tInfo)) {
			FileDialog fileD = new FileDialog(shell, SWT.OPEN);
			fileD.setFilterExtensions(hexFileExtensions);

			file = fileD.open();

			if (file != null) {
				progr.getProgrammingInfo().setSectorsMask(defaultSectors);
				progr.getProgrammingInfo().enableAutoSector(defaultAutoSector);
				progr.getProgrammingInfo().enableCRCWrite(defaultAppendCRC);

				try {

					IntelHexReader hr = new IntelHexReader();
					Map<String, int[]> m = hr
							.getLinesMap(new URL("file:".concat(file))); //$NON-NLS-1$
					progr.getProgrammingInfo().setHexData(m);

					// One key value per key reported by the programming info, each set to 0xFFFF.
					int n = progr.getProgrammingInfo().getNumOfKeys();
					int[] d = new int[n];
					for (int j = 0; j < n; j++) {
						d[j] = 0xFFFF;
					}
					progr.getProgrammingInfo().setKeys(d);
					progr.programInWindow(defaultPort, "Programming...", file, shell); //$NON-NLS-1$
				} catch (IOException e) {
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					mb.setMessage("Could not read " + file);
					mb.open();
				}
			}

		}
		// The temporary shell is disposed on every path, after programming, after a cancelled
		// dialog or after the error box closes.
		shell.dispose();
	}

	/* For testing purpose */
	public static void main(String[] args) {
		try {
			// The single argument is the plugin base URL; it feeds configure and is also shown as
			// the path text.
			final String aURL = args[0];
			final FlasherPluginHelper fPH = new FlasherPluginHelper();
			fPH.configure(new URL(aURL));
			Display display = new Display();

			Shell shell = new Shell(display, SWT.DIALOG_TRIM
					| SWT.APPLICATION_MODAL);

			shell.setText("TI C2000 (TM) Programmer Plugin Tester"); //$NON-NLS-1$

			shell.setLayout(new GridLayout());

			fPH.createContents(shell, aURL);

			// Separator
			Label separator = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
			GridData gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			separator.setLayoutData(gridData);

			// Create Button Container
			Composite container = new Composite(shell, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			container.setLayout(gridLayout);

			GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
			data.grabExcessHorizontalSpace = true;
			container.setLayoutData(data);

			Button progButton = new Button(container, SWT.PUSH);

			progButton.setText("Flash"); //$NON-NLS-1$
			GridData gridData3 = new GridData();
			gridData3.horizontalAlignment = GridData.FILL;
			gridData3.grabExcessHorizontalSpace = true;
			progButton.setLayoutData(gridData3);

			progButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Copies widget state into the map before program reloads it.
					fPH.getUpdatedPropMap();
					fPH.program();
				}
			});

			Button defaultButton = new Button(container, SWT.PUSH);
			defaultButton.setText("Defaults"); //$NON-NLS-1$
			GridData gridData4 = new GridData();
			gridData4.horizontalAlignment = GridData.FILL;
			gridData4.grabExcessHorizontalSpace = true;
			defaultButton.setLayoutData(gridData4);

			defaultButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					fPH.performDefaults();
				}
			});

			shell.pack();
			shell.open();

			// Standard SWT loop that dispatches events until the shell is closed.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}

		} catch (MalformedURLException e) {
			ApplicationOutput.println("MalformedURLException"); //$NON-NLS-1$
		}

	}

}
