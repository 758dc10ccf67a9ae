package meldatro.tools;

/**
 * Keep track of the active Shell main window 
 * to know where to write the output messages.
 *
 */
public class MainIO {
	/**
	 * Last registration wins; registering null stops shell output.
	 */
	static AppIO mainShell=null;
	public static void registerAppIO(AppIO main) {
		mainShell=main;
	}
	/**
	 * Always logs, and also sends the message with a newline when a shell is registered.
	 */
	public static void statusWriteLn(String message) {
		ApplicationOutput.println(message);
		if(mainShell!=null)
			mainShell.statusWrite(message+"\n");
	}
}
