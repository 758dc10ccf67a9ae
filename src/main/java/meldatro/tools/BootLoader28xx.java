/*
 * Sends a boot table to a target over a managed serial port, one byte at a time, and checks that
 * each byte echoes back before the next goes out. open must run before program, and loadData fills
 * the table that program sends. Received bytes arrive through serialPortInputParser and reach
 * program through echoBuffer, which also serves as the lock and wait object for receive.
 * closeButNotSerial sets stopRequest and wakes any wait in receive, so a running program ends and
 * reports failure.
 */
package meldatro.tools;

import meldatro.link.ManagedSerialPort;
import meldatro.link.SerialPortClient;
import meldatro.link.SerialPortManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Downloads a boot table to a C28x device through its SCI boot ROM:
 * autobaud with 'A', then every byte of the table, each echoed by the target.
 */
public class BootLoader28xx implements Downloader, SerialPortClient {

	static final int AUTOBAUD_CHAR = 'A';
	static final int AUTOBAUD_PERIOD_MS = 100;

	ManagedSerialPort serialPort;

	/**
	 * Sized for 1000 entries; receive pops bytes from it while holding its monitor.
	 */
	private IntRingBuffer echoBuffer = new IntRingBuffer(1000);

	int[] bootData = new int[0];

	int timeoutMillis;

	/** pause after each burst of bytes, ms */
	int txDelay = 10;

	/** bytes sent between two pauses */
	int txBurst = 10;

	/**
	 * volatile, so a stop set from another thread is seen by the loops in receive and program.
	 */
	private volatile boolean stopRequest = false;

	public BootLoader28xx() {}

	public boolean open(String comPort, int baudRate, int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		serialPort = SerialPortManager.getPort(comPort);
		if (serialPort == null) {
			return false;
		}
		try {
			serialPort.open(baudRate, 8, 1, 0, this);
		} catch (IOException e) {
			ApplicationOutput.println("Could not open port because "+e.getMessage());
			return false;
		}
		return true;
	}

	public void configureTiming(int txDelay, int txBurst) {
		this.txDelay = txDelay;
		this.txBurst = txBurst;
	}

	public int loadData(URL url) throws IOException {
		bootData = (new IntelHexReader()).getBoot280Array(url);
		return bootData.length;
	}

	public int loadData(String data) throws IOException {
		bootData = (new IntelHexReader()).getBoot280Array(new ByteArrayInputStream(data.getBytes()));
		return bootData.length;
	}

	public boolean serialPortInputParser(int singleByte) {
		// Masked to 0..255, so receive never returns a byte that could be taken for its -1 no-byte
		// value.
		echoBuffer.push(singleByte & 0xFF);
		return true;
	}

	/** Waits for the next received byte; -1 when none arrives in time. */
	private int receive(long millis) {
		long end = System.currentTimeMillis() + millis;
		synchronized (echoBuffer) {
			try {
				// Loops because wait can return early; each pass measures the time left from the
				// fixed end, so the whole call waits at most millis.
				while (echoBuffer.available() == 0 && !stopRequest) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return -1;
					echoBuffer.wait(left);
				}
				// A stop wins over a waiting byte, so a stopped download looks like a timeout to
				// program.
				return stopRequest ? -1 : echoBuffer.pop();
			} catch (InterruptedException e) {
				return -1;
			} catch (IOException e) {
				return -1;
			}
		}
	}

	public boolean program(Map<String, Object> options, AppIO app) {
		stopRequest = false;
		echoBuffer.clear();
		try {
			// autobaud: send 'A' until the target echoes it
			app.statusWrite("Autobaud... ");
			boolean locked = false;
			// Makes one try per 100 ms period until timeoutMillis is used up: 1000 ms gives 10
			// tries. Below 100 ms, Math.max still allows one try.
			for (int t = 0; !locked && !stopRequest && t < Math.max(1, timeoutMillis / AUTOBAUD_PERIOD_MS); t++) {
				serialPort.write(AUTOBAUD_CHAR);
				int echo = receive(AUTOBAUD_PERIOD_MS);
				locked = (echo == AUTOBAUD_CHAR);
			}
			if (!locked) {
				app.statusWrite("no response from target!\n");
				app.signal("DOWNLD_PING_ERROR");
				return false;
			}
			// drop late echoes of the autobaud characters
			while (receive(AUTOBAUD_PERIOD_MS) >= 0);

			app.statusWrite("OK.\nDownloading kernel... ");
			// Each byte must come back within timeoutMillis and equal the byte sent; the first
			// missing or wrong echo ends the download with its own signal.
			for (int i = 0; i < bootData.length; i++) {
				serialPort.write(bootData[i]);
				int echo = receive(timeoutMillis);
				if (echo < 0) {
					app.statusWrite("operation timed out!\n");
					app.signal("DOWNLD_TIMEOUT_ERROR");
					return false;
				}
				if (echo != bootData[i]) {
					app.statusWrite("invalid echo!\n");
					app.signal("DOWNLD_ECHO_ERROR");
					return false;
				}
				app.updateProcess((double)(i + 1) / bootData.length);
				// Pauses txDelay ms after every txBurst bytes; with the defaults 10 and 10 that is
				// after bytes 10, 20, 30 and so on. A zero in either value turns the pause off.
				if (txBurst > 0 && txDelay > 0 && (i + 1) % txBurst == 0)
					Thread.sleep(txDelay);
			}
		} catch (IOException e) {
			ApplicationOutput.println("OutputStream write error: "+e);
			app.signal("DOWNLD_TIMEOUT_ERROR");
			return false;
		} catch (InterruptedException e) {
			app.signal("DOWNLD_TIMEOUT_ERROR");
			return false;
		}
		app.statusWrite("done.\n");
		app.signal("DOWNLD_OK");
		return true;
	}

	/**
	 * Ends a running program without closing the port: notifyAll wakes receive at once, and it
	 * then returns -1.
	 */
	public void closeButNotSerial() {
		stopRequest = true;
		synchronized (echoBuffer) {
			echoBuffer.notifyAll();
		}
	}

	public void close() {
		closeButNotSerial();
		if (serialPort != null) {
			try {
				serialPort.close();
				serialPort = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
