package meldatro.tools;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * A class that implements this interface can download things to something
 * connected to the RS-232.
 */

public interface Downloader {

	/**
	 * Convenience method to open a port and connect the the target system.
	 */
	public boolean open(String serialPort, int baudRate, int timeoutMillis);

	/**
	 * Program the connected target.
	 */
	public boolean program(Map<String, Object> options, AppIO app);

	/**
	 * Close the serial line and release all resources.
	 */
	public void close();

	/**
	 * Close the serial line and release all resources except the serial port.
	 */
	public void closeButNotSerial();

	/**
	 * Configure the value of the auto-baud timeout and pause when applicable.
	 */
	public void configureTiming(int autoBaudTimeout, int autoBaudPause);

	/**
	 * Read a Intel-hex in 'string-format' and store it all in the memory.
	 */
	public int loadData(String data) throws IOException;

	/**
	 * Read a Intel-hex file and store it all in the memory.
	 */
	public int loadData(URL url) throws IOException;
}
