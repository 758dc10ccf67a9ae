package meldatro.link;

import meldatro.tools.ApplicationOutput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/*
 * SerialStreamCom.java
 *
 * Handles the basic CodeLink communication, receiving and sending, over either
 * an RS232 serial port or a socket, decoding input with its own CLMessageCodec.
 */
public class SerialStreamCom extends BaseCom implements SerialPortClient, CLConnection {
	//---Serial Port Interface Objects to Underlying Libs---
	private boolean isRS232Connection;
	private ManagedSerialPort serialPort;
	private SocketReceiveThread socketRxThread;
	private String host;
	private int port;
	private Socket ccSocket = null;

	boolean serviceAvailable;

	// IO Streams
	InputStream inputStream;
	OutputStream outputStream;

	FileWriter debugFile = null;

	//---Constants for this Class---
	static final int BAUD_RATE = 19200;
	//Pause before each byte written to the serial port, in ms
	static final int RS232_TX_PAUSE = 10;

	// Debug stuff:
	private int maxNestingLevel = 0;
	/**
	 * -1 while no parser call is running.
	 */
	private int nestingLevel = -1;
	
	private CLMessageCodec rlInCodec = new CLMessageCodec();	

	//Instantiation
	//-------------
	public SerialStreamCom(String name) {
		super(name);

		rlInBuf = rlInCodec.getMessageBuffer();  // Incoming messages land in this codec's buffer
	}

	//Methods for this Connection Thread (Streaming Mode)
	//---------------------------------------------------
	public void debugprint(String s) {
		if (debugFile != null) {
			try {
				debugFile.write(s);
				debugFile.flush();
			} catch (IOException e) {
				ApplicationOutput.println("Could not create debug file");
			}
		}
	}

	public void debugprintln(final String s) {
		debugprint(s.concat("\n"));
	}

	/*
	 *   @param hostIP Requires a serial comm port string or a socket address as "host:port"
	 *   @return Returns false if unable to open serial port or if socket could not be made
	 */
	public boolean open(String hostIP) {
		///Parse Port String, Determine Serial Comm or Socket Connection Type
		isRS232Connection = true;  //(default)
		this.host = hostIP;
		StringTokenizer stok = new StringTokenizer(host, ":");
		if (stok.countTokens() > 1) {
			isRS232Connection = false;
			this.host = "";
			// countTokens shrinks as tokens are taken, so with "box:5000" this loop takes only
			// "box" and leaves "5000" for the port.
			for (int i = 0; i < stok.countTokens(); i++) {
				this.host = host.concat(stok.nextToken());
			}
			String portstr = stok.nextToken();
			try {
				port = Integer.parseInt(portstr);
			} catch (NumberFormatException e) {
				// A non-numeric port returns before the debug file or the connection is touched.
				return false;
			}
		}
        //Display Port
        if (isRS232Connection)
            System.out.println("Detected RS232");
        else
            System.out.println("Detected Socket, host:"+host+", port:"+port);
		//Create debug stream output, only if the debug file already exists
		try {
			File f = new File("commdebug.txt");
			if (f.exists()) {
				// An existing debug file is truncated on every open. If it is absent, no debug
				// output is written at all.
				debugFile = new FileWriter("commdebug.txt", false);
			} else {
				debugFile = null;
			}
		} catch (IOException e) {
			ApplicationOutput.println("Could not open debug file");
		}

		///Open the Comm Port, unless the connection is already available
		if (!serviceAvailable) {
			if (isRS232Connection) {
				serviceAvailable = false;
				serialPort = SerialPortManager.getPort(host);
				if (serialPort != null) {
					try {
						serialPort.open(BAUD_RATE,8,1,0,this);
						// wait() needs this object's monitor. The DTR/RTS sequence holds each line
						// state for 400 ms, about 1.2 s in all.
						synchronized(this) {
							serialPort.setDTR(true);
							wait(400);
							serialPort.setRTS(false);
							wait(400);
							serialPort.setDTR(false);
							wait(400);
						}
						// Reached only if opening and the line toggling both succeed; an interrupt
						// leaves the service unavailable.
						serviceAvailable = true;
					} catch (IOException er3) {
						er3.printStackTrace();
						ApplicationOutput.println("Could not open: "+host+" because "+er3.getMessage());
					} catch (InterruptedException er) {
						er.printStackTrace();
						ApplicationOutput.println("Could not open: "+host+" because "+er.getMessage());
					}
				}
				else {
					ApplicationOutput.println("Port does not exist: "+host);
				}
			}
			else {
				// Fall here if connecting via socket
				serviceAvailable = true;
				try {
					ccSocket = new Socket(host, port);
					outputStream = ccSocket.getOutputStream();
					inputStream = ccSocket.getInputStream();
				} catch (UnknownHostException e) {
					System.err.println("Don't know about host.");
					serviceAvailable = false;
				} catch (IOException e) {
					System.err.println("Couldn't get I/O for the connection.");
					serviceAvailable = false;
				}
				if ( serviceAvailable ) {
					ApplicationOutput.println( "Opened Socket" );
					// This thread receives the messages from the socket.
					socketRxThread = new SocketReceiveThread();
					socketRxThread.start();
				}
				else {
					ApplicationOutput.println( "Failed Opening Socket" );
				}
			}
		}
		return serviceAvailable;
	}

	public void close() {
		// Cleared first so that a later open() really reconnects.
		serviceAvailable = false;
		if(socketRxThread!=null && socketRxThread.isAlive()) {
			// The reader is stopped and awaited before the socket closes, so it never polls a
			// closed stream.
			socketRxThread.requestStop();
			while(socketRxThread.isAlive())
				Thread.yield();
		}
		try {
			if(isRS232Connection) {
				if(serialPort!=null) {
					ApplicationOutput.println("Closing serial port");
					serialPort.close();
				}
			}
			else {
				// free up the client socket used for connection.
				if(ccSocket!=null) {
					ccSocket.close();
					ApplicationOutput.println("Closed Socket");
				}
			}
			if (debugFile != null)
				debugFile.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	//Higher level methods for sending commands packaged as CLMessages
	public void send(CLMessage msg) {
		try {
			// The whole message is encoded before its first byte is written.
			int[] msgInts = CLMessageCodec.encodeMessage(msg);
			for (int i = 0; i<msgInts.length; i++) {
				write(msgInts[i]);
			}
			flush();
		} catch (CLExceptions.ValueOutOfRangeException vore) {
			vore.printStackTrace();
		} catch (CLExceptions.BufferOverflowException boe) {
			boe.printStackTrace();
		}
	}

	private synchronized void pause(long x){
		try {
			// A timed wait used as a sleep; an interrupt just ends the pause early.
			wait(x);
		} catch (InterruptedException e) {
		}
	}
	//Other low level methods to access comm port, plus primitives
	public void write(int c) {
		try {
			if (isRS232Connection) {
				//Pause to allow some slack between bytes
				pause(SerialStreamCom.RS232_TX_PAUSE);
				serialPort.write(c);
			}
			else {
				outputStream.write(c);
				// Socket bytes are flushed one at a time, so nothing waits for flush().
				outputStream.flush();
			}
			debugprint("("+Integer.toHexString(c)+")");
		} catch (IOException e) {
			System.err.println("OutputStream write error: " + e);
		}
	}

	public void flush() {
		// Writes nothing to the link; it only marks the end of a block in the debug log.
		debugprintln("(tx) EOB @time="+System.currentTimeMillis());
	}

	// Passes one received byte to the input codec, tracking re-entrant calls.
	public boolean serialPortInputParser(int newByte) {
		// -1 means no call in progress, so 0 is a normal entry and anything higher is a nested or
		// overlapping call.
		nestingLevel++;
		if (nestingLevel > maxNestingLevel) {
			maxNestingLevel = nestingLevel;
		}

		if (nestingLevel > 0) {
			System.out.printf("Warning:\tCLCom.inputParser() entering nesting level %d.  " + "Cumulative max nesting level = %d\n", nestingLevel, maxNestingLevel).flush();
		}

		boolean consumed = false;
		debugprintln(String.format("<%02X>", newByte));

		try {
			if (rlInCodec.dataIn(newByte)) consumed = true;
		} catch (CLExceptions.ValueOutOfRangeException vore) {
			vore.printStackTrace();
			ApplicationOutput.println("Error:  CLCom.inputParser():  Value out of range!");
			debugprintln("Error:  CLCom.inputParser():  Value out of range!");
		}

		if (nestingLevel > 0) {
			System.out.printf("\tCLCom.inputParser():  Leaving nesting level %d.\n", nestingLevel);
		}

		// Reached on every path, since the codec's range error is caught above.
		nestingLevel--;
		return consumed;
	}

	//Thread classes for this class
	class SocketReceiveThread extends Thread
	{
		private volatile boolean stopRequest = false;

		public void requestStop()
		{
			stopRequest = true;
		}

		public void run()
		{
			try
			{
				if(isRS232Connection)
				{
					// Serial input never goes through this thread.
					return;
				}

				while(!stopRequest)
				{
					// Parse available bytes, then poll again after a short sleep.
					while(inputStream.available()>0 && serialPortInputParser(inputStream.read())) {}
					Thread.sleep(5);
				}
				ApplicationOutput.println( "Socket ReceiveThread died (normally)." );
			} catch (IOException e) {
				ApplicationOutput.println( "IO Error!" );
				e.printStackTrace();
			} catch(InterruptedException e2) {
				ApplicationOutput.println( "InterruptedException2!" );
				e2.printStackTrace();
			}

		}
	}

}
