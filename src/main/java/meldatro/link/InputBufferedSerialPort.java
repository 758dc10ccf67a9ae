/*
 * Wraps a gnu.io serial port so that the port's event callback copies incoming bytes into a
 * 10000-entry ring buffer, and a separate receive thread passes them one at a time to a
 * SerialPortClient. open() opens and registers the port the first time and sets line parameters on
 * every call. It then replaces any earlier receive thread with a new one for the given client.
 * serialEvent and the receive thread share the buffer through this object's monitor, since
 * dataAvailable() and read() are synchronized. close() stops and joins the thread before it
 * disables notifications and closes the streams and the port.
 */
package meldatro.link;

import meldatro.tools.ApplicationOutput;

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

public class InputBufferedSerialPort implements ManagedSerialPort, SerialPortEventListener { 
		
	private InputStream serialInputStream;          // The named serial input stream.
	private OutputStream serialOutputStream;        // The named serial output stream.
	private SerialPort serialPort = null;           // The named serial port.
	private String portName;
	private boolean portIsOpen = false;
	/**
	 * Assigned only in the constructor, so reads always go through this buffer and not the raw
	 * stream.
	 */
	private SerialBuffer serialBuffer;
	/**
	 * Counts overrun (OE) events reported by the driver, while bufferOverflowCtr counts callback
	 * passes that found the ring buffer full; both reset only when the port is first opened.
	 */
	private int llOverflowCtr;
	private int bufferOverflowCtr;
	private ReceiveThread rxThread;
	
	public InputBufferedSerialPort(String name) {
		portName =  name;
		// Holds up to 10000 received values, each a byte value 0-255 returned by
		// InputStream.read().
		serialBuffer = new SerialBuffer(10000);
		serialBuffer.clear();
	}
	
	public void open(int baudRate, int dataBits, int stopBits, int parity, SerialPortClient client) throws IOException {
		try {
			/* Open the serial port */
			synchronized(this) {
				if (!this.portIsOpen) {
				
					// Waits up to 2000 ms for another owner to release the port, otherwise
					// PortInUseException is thrown.
					this.serialPort = (SerialPort)CommPortIdentifier.getPortIdentifier(portName).open("MeldaTro" , 2000);

					this.serialInputStream = serialPort.getInputStream();
					this.serialOutputStream = serialPort.getOutputStream();

					this.serialPort.addEventListener(this);
					this.serialPort.notifyOnDataAvailable(true);
					this.serialPort.notifyOnOverrunError(true);
					
					this.llOverflowCtr = 0;
					this.bufferOverflowCtr = 0;
				
				}
				// Runs on every call, so calling open() on an already open port only changes line
				// settings and restarts the receive thread.
				serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
			}
			
			// The old thread is stopped and joined before the buffer is cleared, so two threads
			// never pop concurrently and stale bytes never reach the new client.
			if (this.rxThread != null) {
				this.rxThread.stopRequest = true;
				try {
					this.rxThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			serialBuffer.clear();
			// Must be set before the thread starts, because run() loops only while isOpen() is
			// true; the finally block also uses it to detect failure.
			this.portIsOpen = true;
			this.rxThread = new ReceiveThread(client);
			this.rxThread.start();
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
		} 
		finally {
			// A false flag here means one of the catches ran, so whatever was opened gets
			// released.
			if (!this.portIsOpen) {
				// Error covering only, cleaning up, if something went wrong
				System.out.print("Begin cleaning up failed open...");
					if (this.serialInputStream != null)
						this.serialInputStream.close();
					if (this.serialOutputStream != null)
						this.serialOutputStream.close();
					if (this.serialPort != null)
						this.serialPort.close();
				System.out.println(" done.");
			}
		}
	}
	
	public synchronized boolean isOpen() {
		return this.portIsOpen;
	}
	
	public void close() throws IOException{
		if (this.portIsOpen) {
			// The thread is stopped first so it no longer calls read() while the streams close;
			// its loop sleeps 1 ms per pass, so the flag is seen quickly.
			this.rxThread.stopRequest = true;
			try {
				this.rxThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			synchronized (this) {
				// True as soon as open and not closed
				this.portIsOpen = false;
				
				// Low level unlistening
				this.serialPort.notifyOnDataAvailable(false);
				this.serialPort.notifyOnOverrunError(false);
	
				// Depower the streams
				this.serialPort.removeEventListener();
				this.serialInputStream.close();
				this.serialOutputStream.close();
				this.serialPort.close();			
				
				this.notifyAll();
			}
			
		}
	
	}
	
	public synchronized void write(int Value) throws IOException {
		if (this.portIsOpen)
			this.serialOutputStream.write(Value);
		
		else
			throw new IOException("Port is not open.");
	}
	
	public synchronized void write(byte[] Value) throws IOException {
		if (this.portIsOpen) {
			this.serialOutputStream.write(Value);
		}
		
		else
			throw new IOException("Port is not open.");
	}
	
	/**
	 * Returns 0 rather than throwing when closed or on error, so the receive loop simply idles.
	 */
	private synchronized int dataAvailable() {
		int dataAvailable = 0;
		
		if (this.portIsOpen == true) {
			try {
				if (serialBuffer == null)
					dataAvailable = this.serialInputStream.available();
				else
					dataAvailable = this.serialBuffer.available();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		return dataAvailable;
	}
	
	/**
	 * Expects a prior dataAvailable() > 0; an empty buffer throws, which ends the receive thread.
	 */
	private synchronized int read() throws IOException{
		if (this.portIsOpen == true) {
			
			if (serialBuffer == null)
				return this.serialInputStream.read();
			else {
				if (this.serialBuffer.available() > 0)
					return serialBuffer.pop();
				else
					throw new IOException("No data available.");
			}
		}
		else
			throw new IOException("Port is not open.");
	}

	/**
	 * Stays true after any overflow until a fresh open resets the counters.
	 */
	public synchronized boolean overflowOccured() {
		return this.bufferOverflowCtr > 0 || this.llOverflowCtr > 0;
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
	
	/**
	 * Synchronized on this object, so filling the buffer excludes the receive thread's
	 * synchronized read() and dataAvailable().
	 */
	public synchronized void serialEvent(SerialPortEvent event ) {
		switch( event.getEventType() ) {
			case SerialPortEvent.DATA_AVAILABLE :

				if (serialBuffer != null) {
					try {
						// Filling the buffer
						while (this.serialInputStream.available() > 0) {
							// When full the byte stays unread in the driver and the loop retries
							// until space opens.
							if (serialBuffer.full()) {
								bufferOverflowCtr++;
								// Make sure the receiver thread gets a chance to drain the buffer
								try { wait(1); } catch (InterruptedException e) { }
								System.out.println("Input buffer full!");
							} else {
								serialBuffer.push((int)this.serialInputStream.read());
							}
						}
						// Make sure the receiver thread gets a chance to drain the buffer
						Thread.yield();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}

				notifyAll();
				break;
			case SerialPortEvent.OE :
				llOverflowCtr++;
				break;
			default:
				break;
		} 
	}
	
	/**
	 * readPtr marks the oldest value, writePtr the next free slot, and len runs from 0 to
	 * bufferLength; with length 3, three pushes and one pop leave readPtr 1, writePtr 0 and len 2.
	 */
	private class SerialBuffer {
		
		int[] data;
		int bufferLength;
		int readPtr;
		int writePtr;
		int len;
		
		public SerialBuffer(int bufferLength) {
			readPtr = 0;
			writePtr = 0;
			len = 0;
			this.bufferLength = bufferLength;
			data = new int[bufferLength];
		}
		
		public synchronized void clear() {
			readPtr = 0;
			writePtr = 0;
			len = 0;			
		}
		
		/**
		 * Returns false and stores nothing when full; serialEvent checks full() first.
		 */
		public synchronized boolean push(int input) {
			boolean ok = false;
			if (len == bufferLength)
				ok = false;
			else {
				data[writePtr] = input;
				len++;
				writePtr++;
				if (writePtr == bufferLength)
					writePtr = 0;
				ok = true;
			}
			return ok;
		}
		
		public synchronized int pop() throws IOException {
			int output;
			if (len == 0) {
				throw new IOException("Buffer is empty.");
			} else {
				output = data[readPtr];
				len--;
				readPtr++;
				if (readPtr == bufferLength)
					readPtr = 0;
			}
			return output;
		}
		
		public synchronized int available() {
			return len;
		}
		
		public synchronized boolean full() {
			return len == bufferLength;
		}
	}
	
	class ReceiveThread extends Thread {
		
		/**
		 * Volatile so a stop set from the open() or close() caller is seen by the running loop.
		 */
		volatile boolean stopRequest;
		private SerialPortClient client;
		
		public ReceiveThread (SerialPortClient c) {
			client = c;
		}
		
		public void run()
		{
			int data;
			
			try	{
				// Drains every buffered byte, then sleeps 1 ms before polling again to avoid a
				// busy spin.
				while(isOpen() && !stopRequest) {
					while (dataAvailable() > 0) {
						data = read();
						// The parser runs without holding the monitor, since read() releases it
						// after each byte, so serialEvent can refill the buffer meanwhile.
						client.serialPortInputParser(data);
					}
					Thread.sleep(1);
				}
				ApplicationOutput.println("ReceiveThread died (normally).");
			} 
			catch(InterruptedException e) { }
			
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
