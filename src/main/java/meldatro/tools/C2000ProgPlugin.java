package meldatro.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Eclipse Plugin for C2000Prog<br>
 * - creates a launch composite<br>
 * - creates a property composite<br>  
 */
public class C2000ProgPlugin  {

	
	/**
	 * Creates the launch tab composite
	 * @param parent parent composite
	 * @return the created composite
	 */
	public static Composite createLaunchComposite(Composite parent) {
		// create the controls
		Composite composite = new Composite(parent, SWT.NULL);		
		// composite  layout
		GridLayout 		layout    = new GridLayout();	    
	    // A default GridLayout has one column, so the children stack vertically.
	    composite.setLayout(layout);

		// grid data style for the parent composite
	   	GridData gridData = new GridData (GridData.HORIZONTAL_ALIGN_FILL);	    
	    // The composite stretches to the full width of its parent.
	    gridData.grabExcessHorizontalSpace = true;
	    composite.setLayoutData(gridData);
	    
	    // flash button
	    Button flash = new Button(composite, SWT.PUSH);
	    flash.setText("Flash");
	    				
		// grid data style for the flash button
		gridData = new GridData ();
		// The button fills the row horizontally and takes spare width.
		gridData.horizontalAlignment = GridData.FILL; 
		gridData.grabExcessHorizontalSpace = true;
		flash.setLayoutData(gridData);
		
		return composite;
	}
	
	/**
	 * Creates the target selection title composite.
	 * @param parent parent composite
	 * @return the created composite
	 */
	public static Composite createPropertyComposite(Composite parent) {
		// create the controls
		Composite composite = new Composite(parent, SWT.NULL);		
		// composite  layout
		GridLayout 		layout    = new GridLayout();	    
	    composite.setLayout(layout);

		// grid data style for the parent composite
	   	GridData gridData = new GridData (GridData.HORIZONTAL_ALIGN_FILL);	    
	    gridData.grabExcessHorizontalSpace = true;
	    composite.setLayoutData(gridData);
	    
	    // title label
	    Label title = new Label(composite, SWT.NONE);
	    title.setText("Test Title");
	    				
		// grid data style for the title label
		gridData = new GridData ();
		gridData.horizontalAlignment = GridData.FILL; 
		gridData.grabExcessHorizontalSpace = true;
		title.setLayoutData(gridData);

	    // A horizontal separator line under the title, also stretched to full width.
	    Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		// grid data style for the separator
		gridData = new GridData ();
		gridData.horizontalAlignment = GridData.FILL; 
		gridData.grabExcessHorizontalSpace = true;
		separator.setLayoutData(gridData);

		
		return composite;
	}
	
	/**
	 * Test application
	 * @param args
	 */
	public static void main(String[] args) {
	  Display display = new Display();
	  Shell shell = new Shell(display, 
			  SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
	  shell.setText("TI C2000 (TM) Programmer Plugin");
	  shell.setLayout(new GridLayout());

	  createPropertyComposite(shell);

	  // separator between the property and the launch composite
	  Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
	  GridData gridData = new GridData ();
	  gridData.horizontalAlignment = GridData.FILL; 
	  gridData.grabExcessHorizontalSpace = true;
	  separator.setLayoutData(gridData);

	  createLaunchComposite(shell);

	  // pack sizes the shell to its children's preferred sizes before it is shown.
	  shell.pack ();
	  shell.open ();
	  // Standard SWT event loop: dispatch pending events, sleep when idle, and end once the shell
	  // is disposed.
	  while (!shell.isDisposed ()) {
	    if (!display.readAndDispatch ()) display.sleep ();
	  }
	}
	
}
