/*
 * Wraps a gnu.io serial port without a buffer: the driver's event callback reads each available
 * byte and hands it straight to the client's serialPortInputParser on the event thread. ioMutex
 * guards the streams and port, while eventMutex and eventActive let close() wait until a read in
 * the callback has finished. open() can be repeated to change line settings and the client.
 * close() disables notifications, waits for the callback, then closes the streams and the port.
 */
package meldatro.link;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class UnbufferedSerialPort implements ManagedSerialPort, SerialPortEventListener { 
		
	private InputStream serialInputStream;          // The named serial input stream.
	private OutputStream serialOutputStream;        // The named serial output stream.
	private SerialPort serialPort = null;           // The named serial port.
	private String portName;
	private boolean portIsOpen = false;
	private int overflowCtr;

	/**
	 * Replaced on every open(), even if the port was already open, so later bytes go to the newest
	 * client.
	 */
	private SerialPortClient client;

	class IOMutex {};
	private IOMutex ioMutex = new IOMutex();
	class EventMutex {};
	private EventMutex eventMutex = new EventMutex();
	/**
	 * True while the callback is inside its read on ioMutex; written under eventMutex and read by
	 * close().
	 */
	private volatile boolean eventActive = false;
		
	public UnbufferedSerialPort(String name) {
		portName =  name;
	}
	
	public void open(int baudRate, int dataBits, int stopBits, int parity, SerialPortClient client) throws IOException {
		// Open serial port
		try {
			synchronized (ioMutex) {
				if (!this.portIsOpen) {
					this.serialPort = null;
					this.serialPort = (SerialPort)CommPortIdentifier.getPortIdentifier(portName).open("MeldaTro" , 2000);

					this.serialInputStream = serialPort.getInputStream();
					this.serialOutputStream = serialPort.getOutputStream();
					
					this.serialPort.addEventListener(this);
					this.serialPort.notifyOnDataAvailable(true);
					this.serialPort.notifyOnOverrunError(true);
					
					this.overflowCtr = 0;
				}
				this.client = client;
				serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
				
			}
			// Set after the locked block; the finally block relies on it staying false when any
			// step threw.
			this.portIsOpen = true;
		} catch (NoSuchPortException e) { // Please excuse that somewhat rough checking from more to less specific
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("No such port.");
		} catch (PortInUseException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Port already in use.");
		} catch (UnsatisfiedLinkError e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Port already in use.");
		} catch (TooManyListenersException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Too many listeners");
		} catch (IOException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw e;
		} catch (UnsupportedCommOperationException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Unsupported Comm Operation");
		} finally {
			if (!this.portIsOpen) {
				// Error covering only, cleaning up, if something went wrong
				if (this.serialInputStream != null)
					this.serialInputStream.close();
				if (this.serialOutputStream != null)
					this.serialOutputStream.close();
				if (this.serialPort != null)
					this.serialPort.close();
			}
		}
	}
	
	public synchronized boolean isOpen() {
		return this.portIsOpen;
	}
	
	public void close() throws IOException{
		if (this.portIsOpen) {
			synchronized (ioMutex) {
				// Cleared first so the callback's loop stops after its current byte.
				this.portIsOpen = false;
				this.serialPort.notifyOnDataAvailable(false);
				this.serialPort.notifyOnOverrunError(false);
				ioMutex.notifyAll();
			}
			
			// Wait until a running event handler has left its critical section
			synchronized (eventMutex) {
				try {
					// The 100 ms timeout rechecks the flag even if no notify arrives.
					while (eventActive)
						eventMutex.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			synchronized (ioMutex) {
				// Depower the streams
				this.serialPort.removeEventListener();
				this.serialInputStream.close();
				this.serialOutputStream.close();
				this.serialPort.close();
				this.serialPort = null;
			}
		}
	}
	
	public void write(int Value) throws IOException {
		// The open check is made outside ioMutex, so a concurrent close() can still intervene
		// before the write.
		if (this.portIsOpen)
			synchronized (ioMutex) {
				this.serialOutputStream.write(Value);
			}
		
		else
			throw new IOException("Port is not open.");
	}
	
	public void write(byte[] Value) throws IOException {
		if (this.portIsOpen) {
			synchronized (ioMutex) {
				this.serialOutputStream.write(Value);
			}
		}
		
		else
			throw new IOException("Port is not open.");
	}

	/**
	 * Counts OE events since the port was first opened.
	 */
	public synchronized boolean overflowOccured() {
		return this.overflowCtr > 0;
	}
	
	public synchronized void setDTR(boolean condition) throws IOException {
		if (this.portIsOpen == true)
			this.serialPort.setDTR( condition );
		else 
			throw new IOException("Port is not open.");
	}
	
	public synchronized void setRTS(boolean condition) throws IOException {
		if (this.portIsOpen == true)
			this.serialPort.setRTS( condition );
		else 
			throw new IOException("Port is not open.");
	}
	
	public void serialEvent(SerialPortEvent event ) {
		int receivedChar;
		switch( event.getEventType() ) {
			case SerialPortEvent.DATA_AVAILABLE :
				try {
					boolean haveData = true;
					receivedChar = 0;
					// One byte per pass: mark active, read under ioMutex, clear and notify, then
					// call the client outside both locks so a slow parser does not block write()
					// or close().
					while (haveData && this.portIsOpen) {
						synchronized (eventMutex) {
							eventActive = true;
						}
						synchronized (ioMutex) {
							if (this.serialInputStream.available() > 0) {
								receivedChar = this.serialInputStream.read();
								haveData = true;
							} else {
								haveData = false;
							}
						}
						synchronized (eventMutex) {
							eventActive = false;
							eventMutex.notifyAll();
						}

						if (haveData)
							client.serialPortInputParser(receivedChar);
						
					}
				} catch (IOException e) {
					break;
				}
				break;
				
			case SerialPortEvent.OE :
				this.overflowCtr++;
				break;
			default:
				break;
		} 
	}
	
}
