package meldatro.tools;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jdom.Element;

/**
 * signal, updateProcess and statusWrite are the callbacks the loaders receive as this. run()
 * performs the phase selected by mode.
 */
public class C2000Programmer implements AppIO, Runnable {
		
	private Shell prgShell;
	private ProgressBar loadProgressBar;
	private Text textDisplay;
	private Downloader downloader;
	private CLLoader clLoader;
	private int progress;
	/**
	 * Period of the timer that copies progress into the progress bar.
	 */
	private final int PROGRESS_DELAY_MS = 300;
	/**
	 * Passed as the open timeout to both the Downloader and the CLLoader.
	 */
	private final int LOAD_TIMEOUT_MS = 20000; //20 Sec
	/**
	 * mode is volatile because it is written by worker and loader threads and polled by program()
	 * on the caller's thread.
	 */
	private volatile Modes mode;
	private String port;
	private ProgrammingInfo target;
	private Timer progressTimer;
	private ProgressTask progressTask;
	private ViewForm vf;
	private Button bOK;
	private ParentComposite parentComposite;
	
	private final ProgrammerState programmerState = new ProgrammerState();
	
	public enum Modes
	{
		BOOTLOAD,
		PROGRAM,
		BOOT_AND_PROGRAM,
		PROGRAM_CLOSE,
		PROGRAM_DONE
	}
	
	public enum States {
		IDLE,
		PINGING,
		DOWNOADING_KERNEL,
		WAITING_FOR_KERNEL, 
		ERASING_FLASH,
		PROGRAMMMING_FLASH,
		FINISHED,
		FAILED
	}
	
	public ProgrammerState getProgrammerState() {
		return programmerState;
	}

	/**
	 * @return the target
	 */
	public ProgrammingInfo getProgrammingInfo() {
		return target;
	}

	public void clearProgrammingInfo() {
		target = new ProgrammingInfo();
	}

	public void signal(String sid) {
		debugWriteLn("Signal C2000: " + sid);
		
		if (sid.equals("DOWNLD_OK"))
		{
			//Done Downlading BootFile. Need to load CL.
			if (mode == Modes.BOOT_AND_PROGRAM) 
			{	
				statusWrite("Please wait...\n");
				// mode must be PROGRAM before the thread starts, so that run() takes the PROGRAM
				// branch and reuses the open downloader.
				mode = Modes.PROGRAM;
				programmerState.setState(States.WAITING_FOR_KERNEL);
				new Thread(this).start();
			} else {
				programmerState.setState(States.FINISHED);
				mode = Modes.PROGRAM_DONE;
				// The OK button exists only in window mode. It is enabled on the UI thread, and
				// the catches cover a window disposed before the runnable runs.
				if (prgShell != null)
					if (prgShell.getDisplay() != null)
						if (bOK!=null)
						{
							//closing. I am finished.
							prgShell.getDisplay().asyncExec(new Runnable() {
								
								public void run() {
									try
									{
										if(bOK.isDisposed()) 
											return;
										bOK.setEnabled(true);
									}
									catch (NullPointerException e) {}
									catch (SWTException e) {}
								}
							});
						}
			}
		} else if (sid.equals("DOWNLD_PING_ERROR")
				|| sid.equals("DOWNLD_ECHO_ERROR")
				|| sid.equals("DOWNLD_TIMEOUT_ERROR")
				|| sid.equals("DOWNLD_ERASE_ERROR")
				|| sid.equals("DOWNLD_PROGRAM_ERROR") 
				|| sid.equals("DOWNLD_LOCKED_ERROR")) {
			// Setting PROGRAM_DONE releases the wait loop in program(). The specific message is
			// chosen below, before the state turns FAILED.
			mode = Modes.PROGRAM_DONE;
			if (sid.equals("DOWNLD_PING_ERROR")) {
				programmerState.setMessage("No response from target");
			}
			else if (sid.equals("DOWNLD_ECHO_ERROR")) {
				programmerState.setMessage("Invalid response from target");
			}
			else if (sid.equals("DOWNLD_TIMEOUT_ERROR")) { 
				programmerState.setMessage("Operation timed out");
			}
			else if (sid.equals("DOWNLD_ERASE_ERROR")) {
				programmerState.setMessage("Could not erase flash");
			}
			else if (sid.equals("DOWNLD_PROGRAM_ERROR")) {
				programmerState.setMessage("Programming error");
			}
			else if (sid.equals("DOWNLD_LOCKED_ERROR")) {
				programmerState.setMessage("Unable to unlock flash");
			}else{ programmerState.setMessage(sid);}
			
			programmerState.setState(States.FAILED);
			
			if (prgShell != null)
				if (prgShell.getDisplay() != null)
					if (bOK != null)
					{
						//closing. I exited due to error.
						prgShell.getDisplay().asyncExec(new Runnable() {
							
							public void run() {
								try
								{
									if(bOK.isDisposed()) 
										return;
									bOK.setEnabled(true);
								}
								catch (NullPointerException e) {}
								catch (SWTException e) {}
							}
						});
					}
		}
	}
		
	public void updateProcess(double percent)	{
		//total transmits = boot transmits + main transmits. percent is fraction done
		//if bootload mode = 100% (boot transmits)/(total transmits)  else (boot transmits + (percent done * main transmits))/(total transmits)
		
		double bootDone, mainDone;
		// Every mode except PROGRAM counts as the boot phase. The first progress callback in that
		// phase moves the state from PINGING to DOWNOADING_KERNEL.
		if (mode != Modes.PROGRAM) {
			bootDone = percent * target.bootTransmits;
			mainDone = 0;
			if (programmerState.getState() == States.PINGING)
				programmerState.setState(States.DOWNOADING_KERNEL);
		}
		else {
			bootDone = target.bootTransmits;
			mainDone = percent * target.loadTransmits;
		}
		
		// Worked example: bootTransmits 100 and loadTransmits 300. Halfway through the boot phase
		// this gives 100*50/400 = 12. Halfway through the program phase it gives 100*(100+150)/400
		// = 62. If both counts are 0 the double division yields NaN, and the int cast turns that
		// into 0.
		progress = (int)(100 * (bootDone + mainDone)/(target.bootTransmits + target.loadTransmits));
		programmerState.setProgress(progress/100.0);
	}
	
	public void debugWriteLn(String s)	{
		// Debug output appears only in window mode.
		if (prgShell != null)
			System.out.println(s);
	}
	
	public void statusWrite(String s) {	writeToWindow(s); }
	public void writeToWindow(String text)	{
		if (prgShell !=null)	{
			// A final copy is needed for the runnable. Text is appended on the UI thread, and the
			// append is skipped if the widget has gone.
			final String line = text;
			if (prgShell.getDisplay()!=null) 
				prgShell.getDisplay().asyncExec(new Runnable() {
					
					public void run() {
						try
						{
							if(textDisplay.isDisposed()) 
								return;
							textDisplay.append(line);
						}
						catch (NullPointerException e) {}
						catch (SWTException e) {}
					}
				});
		}
		else
			System.out.print(text);
	}
	
	
	public C2000Programmer() { }

	public void run() {
		boolean ret;
		Map mapOfHexData = null;
		int timeout = LOAD_TIMEOUT_MS;
		
	    switch(mode)
		{
		case BOOTLOAD:
		case BOOT_AND_PROGRAM:
        	//Create Downloader
        	downloader = target.getDownloader();
			if( downloader == null )
			{
				programmerState.setMessage("Could not get Downloader");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
				break;
			}
			
			// The boot image was handed to the downloader by loadData in configureBootLoader. The
			// map passed below is always null.
			ret = downloader.open(port, target.bootbaud, timeout);
			if (ret)
				downloader.program(mapOfHexData, this);
			else
			{
				statusWrite("Failed opening: "+ port + "\n" );
				programmerState.setMessage("Could not open " + port);
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
			}
			break;
		case PROGRAM:
			// This case is reached only after DOWNLD_OK in BOOT_AND_PROGRAM, so the boot phase's
			// downloader is still set here.
			downloader.closeButNotSerial();
			downloader = null;
			Map mapOfProgrammingInfo = new HashMap();
			mapOfProgrammingInfo.put("keys", target.keys);
			mapOfProgrammingInfo.put("sectormask", target.sectorMask);
			// The branch address is sent only when branching was requested and the target XML
			// supplies baddr.
			if (target.branchAfterProgramming && target.baddrConfigured)
				mapOfProgrammingInfo.put("baddr", target.baddr);
		
			clLoader = target.getCLLoader();
			if( clLoader == null )
			{
				programmerState.setMessage("Could not get CLLoader");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
				break;
			}
			
			ret = clLoader.open(port, target.loadbaud, timeout);
			if (ret)	{
				clLoader.program(mapOfProgrammingInfo, this);
			}
			else	{
				statusWrite("Failed opening: "+ port + "\n" );
				programmerState.setMessage("Could not open "+ port +"\n");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
			}
			break;
		// PROGRAM_CLOSE and PROGRAM_DONE reach here and end as FINISHED.
		default:
			mode = Modes.PROGRAM_DONE;
			debugWriteLn("Programming Done");
			programmerState.setState(States.FINISHED);
			break;
		}
	}
	
	
	private void createViewForm (Composite parent, String viewFormName) { createViewForm(parent, viewFormName, null); }
	private void createViewForm (Composite parent, String viewFormName, ParentComposite parentComposite) {
		this.parentComposite = parentComposite;
		vf = new ViewForm (parent, SWT.BORDER);
		CLabel label = new CLabel (vf, SWT.NONE);
		label.setText(viewFormName);
		label.setAlignment(SWT.LEFT);
		vf.setTopLeft(label);
		ToolBar bar = new ToolBar (vf, SWT.FLAT);
		new ToolItem (bar, SWT.SEPARATOR);
		ToolItem item = new ToolItem (bar, SWT.PUSH);
		item.setText("Close");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//Do the stuff that has to be done to end this...
				C2000Programmer.this.close();
				
				//Dispose the Shell containing this view
				if (prgShell!=null)
				{
					// notifyAll wakes any thread waiting on the shell's monitor. Disposing the
					// shell ends the event loop in programInWindow.
					synchronized (prgShell)
					{
						prgShell.dispose();
						prgShell.notifyAll();
					}
				}
			}
		});
		vf.setTopRight(bar);
		Composite client = createContents(vf);
		vf.setContent (client);
		
		parent.layout();
	}
	
	private Composite createContents(Composite parent)	{
		int shortWidth = 400;
		int longWidth = 500;
		Composite population = new Composite(parent, SWT.NONE);
		FormLayout fLayout = new FormLayout();
		population.setLayout(fLayout);
		
		Composite contents = new Composite(population, SWT.NONE);
		FormData fData = new FormData();
		fData.height = shortWidth;
		fData.width = longWidth;
		fData.right = new FormAttachment(100, -10);
		fData.left = new FormAttachment(0, 10);
		fData.top = new FormAttachment(0, 10);
		fData.bottom = new FormAttachment(100, -10);
		contents.setLayoutData(fData);
		
		GridLayout gLayout = new GridLayout();
		gLayout.numColumns = 1;
		gLayout.makeColumnsEqualWidth = true;
		contents.setLayout(gLayout);
		
		textDisplay = new Text(contents, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		textDisplay.setLayoutData(new GridData(GridData.FILL_BOTH));
		textDisplay.setEditable(false);
		
		loadProgressBar = new ProgressBar(contents, SWT.SMOOTH | SWT.HORIZONTAL);
		loadProgressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		loadProgressBar.setMinimum(0);
		loadProgressBar.setMaximum(100);
		
		Composite labelPanel = new Composite(contents, SWT.NONE);
		labelPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gl = new GridLayout();
		gl.numColumns = 3;
		gl.makeColumnsEqualWidth = true;
		labelPanel.setLayout(gl);
		Label p;
		p= new Label(labelPanel, SWT.PUSH);	//only consumes a column to scoot the label over one column.
		p.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		p = new Label(labelPanel, SWT.PUSH);
		p.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		
		bOK = new Button(labelPanel, SWT.PUSH);
		bOK.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bOK.setText("OK");
		// OK stays disabled until signal() reports completion or failure, or until launching
		// fails.
		bOK.setEnabled(false);
		
		bOK.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//Do the stuff that has to be done to end this...
				C2000Programmer.this.close();
				
				//Dispose the Shell containing this view
				if (prgShell!=null)
				{
					synchronized (prgShell)
					{
						prgShell.dispose();
						prgShell.notifyAll();
					}
				}
			}
		});
		return population;
	}
	
	public void close()
	{
		if (downloader != null)	{
			downloader.close();
			downloader = null;
			debugWriteLn("Downloader disposed");
		}
		if (clLoader != null)	{
			clLoader.close();
			clLoader = null;
			debugWriteLn("CLLoader disposed");
		}
	
		// Handshake with ProgressTask. This waits until the task's next run sees stopRequest,
		// cancels itself and clears the flag, which is at most about one PROGRESS_DELAY_MS later.
		if (progressTask != null) {
			progressTask.stopRequest = true;
			while (progressTask.stopRequest);
			progressTask = null;
			debugWriteLn("Progress Task disposed");
		}
		if (progressTimer != null)
			progressTimer.cancel();
		
		// Pending UI events are drained before disposal, so queued asyncExec updates run while the
		// widgets still exist.
		if (vf != null)	{
			boolean ret = vf.getDisplay().readAndDispatch();
			while (ret)
				ret = vf.getDisplay().readAndDispatch();
			vf.dispose();
			debugWriteLn("Vf disposed");
		}
		if (parentComposite != null)
			parentComposite.signal("DWNLDR_OK");
	}
	
	/**
	 * Populates the data held by this class with targetspecs configurations, taken from an XML target element.
	 * @param baseElement The target element to read
	 * @param implicitBaseURL Base location of the boot file, or null to treat the file name as a local path
	 * @return Whether the XML is was read successfully
	 */
	public boolean configureTarget(Element baseElement, URL implicitBaseURL)
	{	
		// A fresh object is created, so settings left over from a previous target cannot carry
		// over.
		target = new ProgrammingInfo();
		return target.readXML(baseElement, implicitBaseURL);
	}
	
	public boolean configureTarget(ProgrammingInfo pi) {
		target = pi;
		return true;
	}
	
	public boolean launchProgrammingThread()
	{	
		//Configure the KERNEL based on the XML Info
		if (!target.configureBootLoader())
		{
			statusWrite(target.message + "!");
			programmerState.setMessage(target.message);
			programmerState.setState(States.FAILED);
			return false;
		}
		
		// CLLoader configuration, which needs hex data, is required only when programming follows
		// the bootload.
		if( mode == Modes.BOOT_AND_PROGRAM && !target.configureCLLoader() )
		{
			statusWrite(target.message + "!");
			programmerState.setMessage(target.message);
			programmerState.setState(States.FAILED);
			return false;
		}
		
		if( target.writeCRC )
		{
			statusWrite("CRC Info added @" + 
					Long.toHexString(target.crcMemData.address) + ":");
			for( int k = 0 ; k < target.crcMemData.data.length ; k++ )
				statusWrite(" " + Integer.toHexString(target.crcMemData.data[k]));
			statusWrite("\n");
		}
		programmerState.setProgress(0);
		// The state is set to PINGING before the worker thread starts, so its first progress
		// callback can advance it.
		programmerState.setState(States.PINGING);
		//Launch a thread to interface with EPROM
		new Thread(this).start();
		
		// With no window there is nothing to animate, so no timer is started.
		if (prgShell==null)
			return true;
		
		//Launch a timer to change the progress of the progress bar
		progress = 0;
		progressTask = new ProgressTask();
		progressTask.configure();
		
		progressTimer = new Timer();
		progressTimer.schedule(progressTask, 0, PROGRESS_DELAY_MS);
		
		return true;
	}
	
			
	/**
	 * Control thread will calls this to begin a bootload-AND-program process.
	 * @param name Name of port
	 * @return Whether a prgogramming thread was successfully launched
	 */
	public boolean programInThread(String name) { return programInThread(name, Modes.BOOT_AND_PROGRAM); }
	private boolean programInThread(String name, Modes passedMode)	{
		mode = passedMode;
		port = name;
		// A null shell selects console mode: writeToWindow prints to stdout, debugWriteLn prints
		// nothing, and no progress timer runs.
		prgShell = null;
		return launchProgrammingThread();
	}
	
	/**
	 * GUI or Control thread will call this to begin a bootload-ONLY process.
	 * @param name Name of port
	 * @return Whether a process was started - if it was, will wait for the process to finish.
	 */
	public boolean bootload(String name)	{ return program(name, Modes.BOOTLOAD); }
	/**
	 * GUI or Control thread will call this to begin a bootload-AND-program process.
	 * @param name Name of port
	 * @return Whether a process was started - if it was, will wait for the process to finish.
	 */
	public boolean program(String name) { return program(name, Modes.BOOT_AND_PROGRAM); }
	private boolean program(String name, Modes passedMode)	{
		mode = passedMode;
		port = name;
		prgShell = null;
		if (launchProgrammingThread())
		{
			//Wait for process to finish
			while(mode != Modes.PROGRAM_DONE);
			return (programmerState.getState() == States.FINISHED);
		}
		else
			return false;
	}
	
	/**
	 * GUI thread will calls this to begin a bootload-AND-program process in a window
	 * @param name Name of port
	 * @return Whether a prgogramming thread was successfully launched
	 */
	public boolean programInWindow(String name, String windowName, String shellName, Shell parentShell)	{
		return programInWindow(name, Modes.BOOT_AND_PROGRAM, windowName, shellName, parentShell);
	}
	
	/**
	 * GUI thread will calls this to begin a bootload-ONLY process in a window
	 * @param name Name of port
	 * @return Whether a bootload thread was successfully launched
	 */
	public boolean bootloadInWindow(String name, String windowName, String shellName, Shell parentShell)	{
		return programInWindow(name, Modes.BOOTLOAD, windowName, shellName, parentShell);
	}
	
	private boolean programInWindow(String name, Modes passedMode, String windowName, String shellName, Shell parentShell)	{
		mode = passedMode;
		port = name;
		
		
		prgShell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		prgShell.setText(windowName);
		prgShell.setLayout(new FillLayout());
		Composite composite = new Composite(prgShell, SWT.NONE);
		FillLayout fLayout = new FillLayout();
		composite.setLayout(fLayout);
		createViewForm(composite, shellName);
		// Closing through the window frame runs the same cleanup as the Close and OK buttons.
		prgShell.addListener(SWT.Close, new Listener() {
		      public void handleEvent(Event event) {
		        event.doit = true;
		        if (event.doit)
		        	C2000Programmer.this.close();
		      }
		    });

		prgShell.pack();
		prgShell.open();
		
		// If launching fails, OK is enabled so the user can dismiss the window showing the
		// failure.
		if (!launchProgrammingThread())
			bOK.setEnabled(true);
		
		Display display = parentShell.getDisplay();
		// This blocks the GUI caller in an event loop until a Close or OK handler disposes the
		// shell.
		while (!prgShell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		
		//Returns after the Shell created here is disposed.
		return programmerState.getState() == States.FINISHED;
	}
	

	/**
	 * Configuration information needed by DL and CLL objects to start.
	 */
	public class TargetSpecs	{
		String name = "";
		
		String downloaderClassName = "";
		int bootbaud = 0;
		int boottxdelay = 10;
		int boottxburst = 10;
		URL bootFileURL;
		
		int loadbaud = 0;
		int loadtxdelay = 10;
		int loadtxspace = 1;
		
		int numOfKeys = 0;
		int numOfSectors = 0;
		boolean sectorsConfigured = false;
		String sectorTags[] ;
		long sectorLow[] ;
		long sectorHigh[];
		
		boolean crcConfigured = false;	
		boolean csmblockConfigured = false;
		long csmLow = -1;
		long csmHi = -1;
		
		boolean baddrConfigured = false;
		long baddr;
		
		public TargetSpecs()	{	}
		
		public void setBootFileURL(URL fileURL) { bootFileURL = fileURL; }

		
		public int getNumOfKeys() { return numOfKeys; }
		public boolean isCRCConfigured()	{ return crcConfigured;	}

		public int getNumOfSectors() { return numOfSectors; }

		/***************************************************************************
		 * Setter methods for config information
		 * Use these to set the info manually, as an alternative to doing readXML, shouldn't need to use both
		 ***************************************************************************/
		public boolean setBootloaderClass(String newClassName)
		{
			try {
				downloaderClassName = newClassName;
				//Check if class can be instantiated. if not, return false.
				if( Class.forName(downloaderClassName).getClass() == null )
					return false;
				else
					return true;
			} catch (ClassNotFoundException e) {
				debugWriteLn("ClassNotFoundException");
				return false;
			}		
		}
		public boolean setBootBaud(int b) { bootbaud = b; return true; }
		
		/***************************************************************************
		 * readXML METHOD: Reads the target's Elements out of the XML target-DB
		 * It extracts the information about the TargetSpecs class 
		 * implicitBaseURL is the base location of the boot file; if null, the file name is used as a local path.
		 * */
		public boolean readXML(Element baseElement, URL implicitBaseURL) 
		{
			boolean success = false;
			try	{	
				//Grab Target's name
				name = baseElement.getChild("name").getText();
				if ( name == null)
					return false; //no name
				//Class Name
				downloaderClassName = baseElement.getChild("bootclass").getText();
				if ( Class.forName(downloaderClassName).getClass() == null )
					return false; //bad class
				
				//Boot baud
				bootbaud = Integer.parseInt(baseElement.getChild("bootbaud").getText());
				Element el = baseElement.getChild("boottxdelay");
				if (el != null) boottxdelay =  Integer.parseInt(el.getText());
				el = baseElement.getChild("boottxburst");
				if (el != null) boottxburst =  Integer.parseInt(el.getText());
				el = baseElement.getChild("loadtxdelay");
				if (el != null) loadtxdelay =  Integer.parseInt(el.getText());
				el = baseElement.getChild("loadtxspace");
				if (el != null) loadtxspace =  Integer.parseInt(el.getText());
				
				//Boot file name
				String filename = baseElement.getChild("bootfile").getText();
				// The base URL's text plus "/" plus the file name, for example base ".../dir" and
				// file "boot.hex" give ".../dir/boot.hex".
				if(implicitBaseURL != null)
					bootFileURL = new URL(implicitBaseURL.toString() + "/" + filename);
				else
					bootFileURL = new URL("file:" + filename);
				
				debugWriteLn("Bootfile: " + bootFileURL.toString());

				//Load baud
				loadbaud = Integer.parseInt(baseElement.getChild("loadbaud").getText());
				
				//Key information
				Element keynumberEl = baseElement.getChild("keynumber");
				if (keynumberEl != null)
					numOfKeys = Integer.parseInt(keynumberEl.getText());
				else
					numOfKeys = 0;
				
				numOfSectors = 0;
				Element sectorsEl = baseElement.getChild("sectors");
				if (sectorsEl != null)	{
					sectorsConfigured = true;
					List sectorsList = sectorsEl.getChildren();
					numOfSectors = sectorsList.size();
					sectorTags = new String[numOfSectors];
					sectorLow = new long[numOfSectors];
					sectorHigh = new long[numOfSectors];

					//Sector numbers in the XML are 1-based.
					int pos;
					for (int i = 0 ; i < numOfSectors; i++) {
						el = (Element)sectorsList.get(i);
						pos = Integer.parseInt(el.getChild("number").getText());
						sectorTags[pos - 1] = el.getChild("tag").getText();
						// Start and end are hexadecimal and both bounds are inclusive.
						sectorLow[pos - 1] = Long.parseLong(el.getChild("start").getText(), 16);
						sectorHigh[pos - 1] = Long.parseLong(el.getChild("end").getText(), 16);
					}
				}
				else
				{
					sectorsConfigured = false;
					el = baseElement.getChild("sectnumber");
					if (el != null)
						numOfSectors = Integer.parseInt(el.getText());
					sectorLow = sectorHigh = new long[0]; // no ranges to check: the sector mask is given
					sectorTags = new String[0];
				}

				//CSM Block
				el = baseElement.getChild("csmblock");
				if( el != null)
				{
					csmLow = Long.parseLong(el.getChild("start").getText(), 16);
					csmHi = Long.parseLong(el.getChild("end").getText(), 16);
					csmblockConfigured = true;
				}
				else
					csmblockConfigured = false;
					
				
				//CRC
				if ( baseElement.getChild("crc") != null )
					crcConfigured = true;
				else
					crcConfigured = false;
				
				//BADDR
				el = baseElement.getChild("baddr");
				if (el != null)
				{
					baddr = Long.parseLong(el.getText(), 16);
					baddrConfigured = true;
				}
				else
					baddrConfigured = false;

				success = true;
				
        	} catch (ClassNotFoundException e) {
				debugWriteLn("ClassNotFoundException");
			} catch (NumberFormatException e) {
				debugWriteLn("NumberFormatException");
			} catch (MalformedURLException e) {
				debugWriteLn("MalformedURLException");
			} catch (NullPointerException e) {
				debugWriteLn("NullPointerException");
			}
			
			return success;
		}
	}//End of targetSpecs class


	/**
	 * Programing Info contains information about:
	 * 1 Information from XML Database:
	 * 	keys (List), sector mask, writeCRC - overridden by others, external classes, TargetSpecs.
	 * 2. Information from XML HEX  (autoSector)
	 * 3. Information from GUI (Manual Key Entry)
	 *
	 *	All info is resolved with XML Database first (by readXML())
	 *  Then, if performing autoSector, the info from the XML Hex overrides info from the XML DB.
	 *  If no autoSector, then the info from XML Database STAYS.
	 *  
	 */
	public class ProgrammingInfo extends TargetSpecs	{
		int sectorMask = 0x0000;
		int[] keys = new int[0];
		boolean writeCRC = false;
		boolean autoSector = false;
		boolean branchAfterProgramming = false;
		
		Map<String,int[]> hexMap;
		
		Downloader dl;
		CLLoader cll;
		int bootTransmits = 0;
		int loadTransmits = 0;
		
		String message = "";
		
		IntelHexReader.MemData crcMemData;
		
		public ProgrammingInfo()	{ 
			super();
		}		
		
		public boolean readExtendedHex(Element extendedHex)
		{
			try	{
				if (!extendedHex.getName().equals("ehx-data")) return false;
				
				// The file must be for the target whose specs are loaded. A missing child anywhere
				// in the file gives a NullPointerException and a false result.
				if (!extendedHex.getChild("target").getText().equals(name)) return false;
				
				String maskString = extendedHex.getChild("sector-mask").getText();
				
				if (maskString.equals("auto") )	{
					autoSector = true;
				} else
				{
					autoSector = false;
					// An explicit mask is hexadecimal, and "auto" defers the mask to
					// configureCLLoader.
					sectorMask = Integer.parseInt(maskString, 16);
				}

				writeCRC = extendedHex.getChild("crc").getText().equals("true");
				branchAfterProgramming = extendedHex.getChild("branch").getText().equals("true");
				
				List list;
				Element subElement;
				
				Element keysElement = extendedHex.getChild("keys");
				list = keysElement.getChildren();
				// The key count must equal keynumber from the target XML. Keys are looked up as
				// key0..keyN-1 and parsed as hexadecimal.
				if (list.size() != numOfKeys) return false;
				keys = new int[list.size()];
				String keyLabel = "";
				for (int i = 0; i<list.size(); i++)
				{
					keyLabel = "key" + Integer.toString(i);
					subElement = keysElement.getChild(keyLabel);
					keys[i] = Integer.parseInt(subElement.getText(), 16);
				}
				
				//Now add hexData:
				Element hexEl = extendedHex.getChild("hex");
				IntelHexReader hexReader = new IntelHexReader();
				Map<String,int[]> h = hexReader.getLinesMap(hexEl);
					
				hexMap = h;	
				return true;
			} catch (NullPointerException npe) {npe.printStackTrace();}
			catch (NumberFormatException nfe) {nfe.printStackTrace();}

			return false;
		}
		
		/**
		 * Writes the layout that readExtendedHex reads back. Author and date are informational
		 * only, and keys and mask are unpadded hexadecimal.
		 */
		Element createExtendedHex(Element hex)
		throws IOException
		{
			//extendedHex gets filled with info in this order:
			//Author
			//Date
			//target
			//keys
			//sector-mask (hex or auto)
			//crc (t or f)
			//branch (t or f)
			//hex-data
			
			Element element, subElement;
			
			Element hexHeader = new Element("ehx-data");
			
			//Author:
			element = new Element("author");
			element.setText(System.getProperty("user.name"));
			hexHeader.addContent(element);
						
			//Date:
			element = new Element("date");
			DateFormat fmtDtTm = DateFormat.getDateTimeInstance(
			           DateFormat.SHORT, DateFormat.MEDIUM);
			element.setText(fmtDtTm.format(new Date(System.currentTimeMillis())));
			hexHeader.addContent(element);
			
			element = new Element("target");
			element.setText(name);
			hexHeader.addContent(element);
			
			//Keys (with 'key' prefix)
			element = new Element("keys");
			for (int i = 0; i < keys.length; i++)	{
				String keyLabel = "key" + Integer.toString(i);
				subElement = new Element(keyLabel);
				subElement.setText(Integer.toHexString(keys[i]));
				element.addContent(subElement);
			}
			hexHeader.addContent(element);
			
			//sector-mask
			element = new Element("sector-mask");
			if ( autoSector ) {
				element.setText("auto");
			} else {
				element.setText(Integer.toHexString(sectorMask));
			}
			hexHeader.addContent(element);
			
			//crc
			element = new Element("crc");
			if ( writeCRC )	{
				element.setText("true");
			}
			else	{
				element.setText("false");
			}
			hexHeader.addContent(element);	
			
			
			//branch
			element = new Element("branch");
			if ( branchAfterProgramming )	{
				element.setText("true");
			}
			else {
				element.setText("false");
			}
			hexHeader.addContent(element);
			
			hexHeader.addContent(hex);
			
			return hexHeader;
		}
		
		public void setHexData(Map<String,int[]> passedHexMap) { hexMap = passedHexMap; }
		public void setKeys(int[] passedKeys) {	keys = passedKeys; }
		public void setSectorsMask(int mask) { sectorMask = mask; }
		/**
		 * Auto sectoring needs configured sector ranges. The return value tells the caller whether
		 * the setting took effect.
		 */
		public boolean enableAutoSector(boolean enable)	{
			if (sectorsConfigured) {
				autoSector = enable;
			}
			return sectorsConfigured;
		}
		public void setBranchAfterProgramming(boolean enable) { branchAfterProgramming = enable; }
		/**
		 * CRC writing can be enabled only when the target XML has a crc element. The return value
		 * tells the caller whether the setting took effect.
		 */
		public boolean enableCRCWrite(boolean enable) {
			if (crcConfigured)
				writeCRC = enable;
			return crcConfigured;
		}
		
		Downloader getDownloader() 
		{
			return dl;
		}
			
		CLLoader getCLLoader()	{ 
			return cll;
		}
		
		boolean configureBootLoader()
		{
			try 
			{
				// The boot class needs a public no-argument constructor. bootTransmits becomes the
				// boot-phase denominator in updateProcess.
				dl = (Downloader)Class.forName(downloaderClassName).newInstance();
				dl.configureTiming(boottxdelay, boottxburst);
				bootTransmits = dl.loadData(this.bootFileURL);
				return true;
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
				debugWriteLn("ClassNotFoundException");
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				debugWriteLn("IllegalAccessException");
			} catch (InstantiationException e1) {
				e1.printStackTrace();
				debugWriteLn("InstantiationException");
			} catch (IOException e1) {
				e1.printStackTrace();
				debugWriteLn("IOException");
			}
			
			message = "Unable to configure bootloader";
			return false;
		}
		
		boolean configureCLLoader()
		{	
			// hexMap must already be set by readExtendedHex or setHexData. An empty map is
			// rejected before any range checks.
			if (hexMap.size() == 0)
			{
				message = "No valid hex data";
				return false;
			}
			
			
			if(writeCRC)
			{
				// Every generated CRC word must lie outside the CSM block. If sectors are
				// configured, it must also lie inside some sector. With no csmblock, csmLow and
				// csmHi stay -1, so the CSM test never matches a non-negative address.
				crcMemData = new IntelHexReader().createCRC(hexMap, csmLow, csmHi);
				for(int i = 0 ; i < crcMemData.data.length ; i++)
				{
					long a = crcMemData.address + i;
					//check that the addresses do not overlap the CSM block
					if( a >= csmLow && a <= csmHi )
					{
						message = "Invalid hex data";
						return false;
					}
					//and that they are within a valid sector
					boolean validSectAddr = false;
					for( int j = 0 ; j < sectorLow.length ; j++ )
					{
						if( a >= sectorLow[j] && a <= sectorHigh[j] )
						{
							validSectAddr = true;
							break;
						}
					}
					if (!validSectAddr && sectorsConfigured)
					{
						message = "CRC caused sector violation";
						return false;
					}
				}
				//Add the CRC words to the data that will be programmed.
				hexMap.put(Long.toString(crcMemData.address), crcMemData.data);
			}
			
			
			boolean inSectors;
			int thisDatainSector = 0;
			long start = 0;
			long last = 0;
			
			for (String startingAddrStr : hexMap.keySet()) {
				int[] d = hexMap.get(startingAddrStr);
				// hexMap keys are decimal address strings, so they are parsed without a radix. The
				// CRC entry above is stored with Long.toString to match.
				start = Long.parseLong(startingAddrStr);
				last  = start+d.length-1;
				inSectors = false;
				boolean inSectorLow, inSectorHigh;
				inSectorLow = inSectorHigh = false;
				
				for (int i=0; i< sectorLow.length; i++)	{
					if ((start >= sectorLow[i]) && (start <= sectorHigh[i]))	{
						// Bit i of the mask marks sector index i, which is XML sector i+1. A block
						// whose start lies in index 0 and whose end lies in index 2 sets 0x5. Bits
						// accumulate across all blocks.
						thisDatainSector |= 0x0001<<i;
						inSectorLow = true;
					}
					if ((last >= sectorLow[i]) && (last <= sectorHigh[i]))	{
						thisDatainSector |= 0x0001<<i;
						inSectorHigh = true;
					}
				}
				
				// Each end of a block must lie in some configured sector, not necessarily the same
				// one. Any block failing this clears the mask and stops the scan.
				inSectors = (inSectorLow && inSectorHigh);
				if (!inSectors)
				{
					thisDatainSector = 0;
					break;
				}
			}
			
			// After a break, start and last describe the offending block. When sectorsConfigured
			// is false the sector arrays are empty, the mask stays 0, and this check is skipped.
			if (thisDatainSector == 0 && sectorsConfigured)	{
				//If we're still here, our range checking didn't work.
				message = "Sector violation (range: 0x" +
					Long.toHexString(start) + " ... 0x" +
					Long.toHexString(last) + ")";
				return false;
			}
			
			if (autoSector)
				sectorMask = thisDatainSector;
			
			boolean allFF = true;
			for( int i = 0 ; i < keys.length ; i++ )
			{
				// An empty key array also counts as all 0xFFFF. In that case the keys are taken
				// from the hex data itself: with csmHi 0x1FF and 8 keys, the 8 words at
				// 0x1F8..0x1FF.
				if( keys[i] != 0xFFFF)
				{
					allFF = false;
					break;
				}
			}
			if( allFF )
				keys = (new IntelHexReader()).getContiguousArray(hexMap).dataRange(csmHi+1 - numOfKeys, numOfKeys);
			
			cll = new CLLoader();
			cll.configureTiming(loadtxdelay, loadtxspace);
			cll.loadData(hexMap);
			// The load phase counts one transmit per hexMap block, including the CRC block if one
			// was added. updateProcess divides by this.
			loadTransmits = hexMap.size();			
			return true;
		}
		
	}
	
	
	class ProgressTask extends TimerTask
	{
		boolean delayOver = false;
		volatile boolean stopRequest = false;
		
		public void configure()	{ }
		
		public void run()	{			
			
			// Clearing stopRequest after cancel() is what releases the wait loop in close().
			if (stopRequest)
			{
				cancel();
				stopRequest = false;
			}
			
			else
			{
				delayOver = true;
				//Time to move progress bar...
				final int p = progress;
				
				//If the TASK has not been stopped by the time runs, this command runs, else bypasses it and terminates.
				//This should keep the program from hanging at the end.
				prgShell.getDisplay().asyncExec(new Runnable() {
					
					public void run() {
						try
						{
							loadProgressBar.setSelection(p);
						}
						catch (NullPointerException e) {}
						catch (SWTException e) {}
					}
				});
			}
		}
	}
	
	/**
	 * Contains synchronized state information of the programmer/
	 */
	class ProgrammerState  {
		private States state = States.IDLE;
		private double progress;
		private String message = "";
				
		public States getState() { return state; }
		public String getMessage() { return message; }
		public double getProgress() { return progress; }
		
		/**
		 * Every setter is synchronized and calls notifyAll, so threads waiting on this object are
		 * woken on any change.
		 */
		public synchronized void setState(States state) {
			this.state = state; 
			this.notifyAll();
		}
		
		public synchronized void setProgress(double progress) {
			this.progress = progress; 
			this.notifyAll();
		}
		
		public synchronized void setMessage(String message) {
			this.message = message;
			this.notifyAll();
		}
	}

}
