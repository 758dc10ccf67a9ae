package meldatro.tools;

import java.io.File;

/**
 * Console output of the MeldaTro applications. The console modes set
 * superquiet so that only their own results are printed.
 */
public class ApplicationOutput {

	/** true: println and print write nothing */
	public static boolean superquiet = false;

	public static void println(String s) {
		if (!superquiet)
			System.out.println(s);
	}

	public static void print(String s) {
		if (!superquiet)
			System.out.print(s);
	}

	/**
	 * @return the folder holding the application's jar or classes
	 */
	public static String getApplicationDir() {
		try {
			File location = new File(ApplicationOutput.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return location.isFile() ? location.getParent() : location.getPath();
		} catch (Exception e) {
			return System.getProperty("user.dir");
		}
	}
}
