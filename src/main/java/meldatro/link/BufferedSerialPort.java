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

/**
 * This class encapsulates the gnu.io.SerialPort object. It also
 * takes care of synchornization, buffering etc.
 * 
 * REMEMBER TO CLOSE THE PORT WHEN YOU ARE DONE!
 *
 */
public class BufferedSerialPort implements ManagedSerialPort, SerialPortEventListener {
	
	/** Holds the communication port object "SerialPort extends Comport" */
	private SerialPort serialPort;
	
	/** Holds the inputstream object */
	private InputStream serialInputStream;
    private OutputStream serialOutputStream;
	
	/** Communication port name */
	private String portName;
	
	/** If true then port is successfully initialized and is ready to use */
	private boolean portIsOpen;
	
	/** The buffer that deals with incoming / outgoing messages */
	private SerialBuffer serialInputBuffer, serialOutputBuffer;
	
	/** Link layer overflow indicator (errors on the link layer - can happen during I/O) */
	private int llOverflowCtr;
	
	/** Buffer overflow indicator (errors when the input buffer overflows) */
	private int bufferOverflowCtr;

	private SerialPortClient client;
	
	private ReceiveThread rxThread;
	private IOThread ioThread;
	private IOLock ioLock;
	
	/** SerialBuffer is a helper-class that holds data in a FIFO ring buffer til needed.
	 *
	 */
	private class SerialBuffer {
		
		int bufferLength;
		/**
		 * readPtr is the next slot to pop, writePtr the next slot to push, and len the count held.
		 * len tells full from empty when the two pointers are equal: with 10000 slots, 10000
		 * pushes wrap writePtr back to 0, level with readPtr, and len is 10000.
		 */
		int readPtr, writePtr, len;
		int[] data;
		
		/**
		 * Constructor for the buffer.
		 * @param length Maximum length of buffer.
		 */
		public SerialBuffer(int length) {
			bufferLength = length;
			readPtr = 0;
			writePtr = 0;
			len = 0;
			data = new int[bufferLength];
		}

		/**
		 * Clear buffer (all data discarded).
		 */
		public synchronized void clear() {
			readPtr = 0;
			writePtr = 0;
			len = 0;			
		}
		
		/**
		 * Push a new data point onto the FIFO stack ("back of the queue"). 
		 * @param dataObj Data item to be enqueued.
		 * @return True if successful.
		 */
		public synchronized boolean push(int dataObj) {
			// A full buffer refuses the value and stays unchanged; the caller decides whether to
			// count an overflow or throw.
			if (len == bufferLength)
				return false;
			else {
				data[writePtr] = dataObj;
				len++;
				writePtr++;
				// Wrapping keeps writePtr in 0..bufferLength-1.
				if (writePtr == bufferLength)
					writePtr = 0;
				return true;
			}
		}

		/**
		 * Pop a data item from the FIFO stack ("dequeue from the front").
		 */
		public synchronized int pop() throws IOException {
			int retVar;
			// An empty pop throws instead of returning a marker value, because any int can be
			// data.
			if (len == 0)
				throw new IOException("Buffer is empty.");
			else {
				retVar = data[readPtr];
				len--;
				readPtr++;
				if (readPtr == bufferLength)
					readPtr = 0;
				return retVar;
			}
		}

		/**
		 * Get the number of elements currently allocated.
		 * @return Number of data items allocated.
		 */
		public synchronized int available() {
			return len;
		}

		/**
		 * Is the buffer full?
		 * @return True if the amount of allocated data elements is equal to the buffer length.
		 */
		public synchronized boolean full() {
			if (len == bufferLength)
				return true;
			else
				return false;
		}

	}

	/**
	 * Empty class used only as the monitor shared by the IO thread, the writers, serialEvent and
	 * close.
	 */
	private class IOLock {}		

	/**
	 * After open, this is the only thread that touches the serial streams. Each pass moves at most
	 * one byte out and one byte in.
	 */
	class IOThread extends Thread { 
	    
		volatile boolean stopRequest;
		
		public IOThread () {
	        super();
	     }
	     
	    public void run() {
	    	try {
				// The lock is held for the whole loop and is released only inside wait. So the
				// notifyAll in write, serialEvent and close blocks until this thread is waiting.
				synchronized (ioLock) {
					while (!stopRequest) {
						
						// Is anything available to write?
						if (serialOutputBuffer.available() > 0) {
							serialOutputStream.write(serialOutputBuffer.pop());
						}
						
						// Is anything to read?
						if (serialInputStream.available() > 0) {
							// A byte read while the input buffer is full is dropped and counted in
							// bufferOverflowCtr.
							if (!serialInputBuffer.push(serialInputStream.read()))
								bufferOverflowCtr++;
						}
						
						// When going to sleep - notify anyone who is waiting for data to be sent.
						ioLock.notifyAll();
						
						// Sleep until either new data arrives (rx) or if anything is buffered up to
						// be sent (tx)
						while ((serialOutputBuffer.available() == 0) && (serialInputStream.available() ==0 ) && !stopRequest)
							ioLock.wait(1);
					}
				}
		    	// Reached only when stopRequest ends the loop; an exception skips this message.
		    	System.out.println("IO Thread died of natural causes");
				stopRequest = false;
			} catch (InterruptedException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		
	}	
	
	/**
	 * Hands buffered input to the client in arrival order. It polls every 1 ms instead of waiting
	 * on ioLock.
	 */
	class ReceiveThread extends Thread { 
	    
		volatile boolean stopRequest;
		
		public ReceiveThread () {
	        super();
	     }
	     
	    public void run() {
	    	try {
				while (!stopRequest) {
					while (serialInputBuffer.available() > 0) {
						// The client parser runs on this thread. A slow parser delays delivery,
						// while the IO thread keeps filling the input buffer up to 10000 values.
						client.serialPortInputParser(serialInputBuffer.pop());
					}
					Thread.sleep(1);
				}
				stopRequest = false;
				ApplicationOutput.println("ReceiveThread died (normally).");
			} catch (InterruptedException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		
	}
	
	/**
	 * Constructor for the controlled serial port.
	 * @param portId Name of the port object to be created.
	 */
	public BufferedSerialPort(String portId) {
		portIsOpen = false;
		serialPort = null;
		portName = portId;
		ioLock = new IOLock();
		// Both buffers hold 10000 values. Extra input is counted as an overflow; extra output
		// makes write throw.
		serialInputBuffer = new SerialBuffer(10000);
		serialInputBuffer.clear();
		serialOutputBuffer = new SerialBuffer(10000);
		serialOutputBuffer.clear();		    	
	}
	
	/**
	 * (non-Javadoc)
	 * @see meldatro.link.ManagedSerialPort#open(int, int, int, int, meldatro.link.SerialPortClient)
	 */
	public void open(int baudrate, int dataBits, int stopBits, int parityBit, SerialPortClient pClient) throws IOException {
		System.out.println("************ PORT OPEN");
		try {
    		CommPortIdentifier portID; 

	    	// The client is replaced even on a reopen, and ReceiveThread reads the field for every
	    	// byte.
	    	client = pClient;	    	
	    	// Reopening an open port only applies new line parameters; the threads and streams are
	    	// kept.
	    	if (!portIsOpen) {
                portID = CommPortIdentifier.getPortIdentifier(portName);
                // Waits up to 2000 ms for another owner to release the port.
                serialPort = (SerialPort) portID.open("SerialLink", 2000);
	            serialInputStream = serialPort.getInputStream();
	            serialOutputStream = serialPort.getOutputStream();
	            
                serialPort.addEventListener(this);
                serialPort.notifyOnDataAvailable(true);
                serialPort.notifyOnOverrunError(true);
                
				llOverflowCtr = 0;
				bufferOverflowCtr = 0;
				
				// Create the threads which takes care of rx and data-port synchronization.
				rxThread = new ReceiveThread();
				rxThread.start();
				ioThread = new IOThread();
				ioThread.start();
	    	}
        	serialPort.setSerialPortParams(baudrate, dataBits, stopBits, parityBit);
        	// Set last, so any exception above leaves it false and the finally block cleans up.
        	portIsOpen = true;
        	
        // Exception handling!
		} 
		catch (NoSuchPortException e) {
			portIsOpen = false;
			e.printStackTrace();
			throw new IOException("No such port.");						
		} 
		catch (PortInUseException e) {
			portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Port already in use.");
		}
		catch (UnsatisfiedLinkError e) {
			portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Port already in use.");
		}
		catch (TooManyListenersException e) {
			portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Too many listeners");
		}
		catch (IOException e) {
			portIsOpen = false;
			e.printStackTrace();
			throw e;
		}
		catch (UnsupportedCommOperationException e) {
			portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Unsupported Comm Operation");
		}
		finally {
			// After a failed open the threads are only flagged to stop, not joined, and the opened
			// streams and port are closed.
			if (!portIsOpen) {
				System.out.println("Begin cleanup after failed open");
				if (rxThread != null)
					rxThread.stopRequest = ioThread.stopRequest = true;
				if (serialInputStream != null)
					serialInputStream.close();
				if (serialOutputStream != null)
					serialOutputStream.close();
				if (serialPort != null)
					serialPort.close();
				System.out.println("End cleanup after failed open");
			}			
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see meldatro.link.ManagedSerialPort#isOpen()
	 */
	public boolean isOpen() {
		if (portIsOpen) {
			return true;
		}
		else {
			return false;
		}
	}

	
	/**
	 * (non-Javadoc)
	 * @see meldatro.link.ManagedSerialPort#close()
	 */
	public void close() throws IOException {
		// Closing a port that is not open does nothing.
		if (portIsOpen) {
			rxThread.stopRequest = true;
			
			try {
				// The flag is set under ioLock and notifyAll wakes the IO thread from wait(1).
				// wait(10) releases the lock so that thread can leave its synchronized block and
				// end.
				synchronized (ioLock) {
					ioThread.stopRequest = true;
					ioLock.notifyAll();
					while (ioThread.isAlive()) {
						ioLock.wait(10);
						System.out.println("Waiting for IOThread to die");
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			System.out.println("Closed IO thread");
						
			// Cleared before the streams close, so write, setDTR and setRTS refuse from now on.
			portIsOpen = false;

			serialPort.notifyOnDataAvailable(false);
			serialPort.notifyOnOverrunError(false);
			serialPort.removeEventListener();
			
			serialInputStream.close();
			serialOutputStream.close();
			serialPort.close();
			
			// Drops unread input so it is not delivered after a later open.
			serialInputBuffer.clear();
		}
	}	

	/* (non-Javadoc)
	 * @see meldatro.link.ManagedSerialPort#write(int)
	 */
	public void write(int dataByte) throws IOException {
		if (portIsOpen) {
			// push synchronizes on the buffer itself, so it does not need ioLock; the lock is
			// taken only to wake the IO thread.
			if (!serialOutputBuffer.push(dataByte))
				throw new IOException("Output buffer full.");
			synchronized (ioLock) {
				ioLock.notifyAll();				
			}
		}
		else
			throw new IOException("Port is not open.");
	}
	
	/* (non-Javadoc)
	 * @see meldatro.link.ManagedSerialPort#write(byte[])
	 */
	public void write(byte[] dataBytes) throws IOException {
		if (portIsOpen) {			
			// If the buffer fills partway through, the earlier bytes stay queued and the exception
			// is thrown.
			for (int i=0; i < dataBytes.length; i++) {
				// The byte is sign-extended to int: 0xFF becomes -1. OutputStream.write keeps only
				// the low 8 bits, so the same byte goes out.
				write(dataBytes[i]);
			}
			synchronized (ioLock) {
				ioLock.notifyAll();				
			}
		}
		else
			throw new IOException("Port is not open.");		
	}	

	public boolean overflowOccured() {
		// The counters are reset only on a first open, so this stays true until then.
		if ((bufferOverflowCtr > 0) || (llOverflowCtr > 0))
			return true;
		else
			return false;
	}

	public void setDTR(boolean flag) throws IOException {
		if (portIsOpen) {
			serialPort.setDTR(flag);
		}
		else
			throw new IOException("Port is not open.");
	}
    	
	public void setRTS(boolean flag) throws IOException {
		if (portIsOpen) {
			serialPort.setRTS(flag);
		}
		else
			throw new IOException("Port is not open.");		
	}
	
	/**
	 * Runs on the serial library's event thread. It reads nothing itself and only wakes the IO
	 * thread.
	 */
	public void serialEvent(SerialPortEvent event) {
		switch(event.getEventType()) {
        case SerialPortEvent.DATA_AVAILABLE:
        	// On data - notify thread that new data has been received. But do not wait for it to act (aynch)
			synchronized (ioLock) {
				ioLock.notifyAll();				
			}
        	break;
    	case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
    		break;
    	case SerialPortEvent.OE:
            llOverflowCtr++;
            break;
		}
		
	}

}
