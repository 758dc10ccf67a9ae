/*
 * Bridges a TCP socket and a serial port, one connected client at a time. A listener thread
 * accepts a client only while serialPort is null, gets the port through SerialPortManager, opens
 * it with this object as its SerialPortClient, then starts a connection thread. Socket bytes are
 * decoded by socketInMes, and each finished CLMessage is re-encoded and written to the serial
 * port. Serial bytes arrive through serialPortInputParser, are decoded by rs232InMes and queued in
 * socketOutBuf, which the connection thread drains to the socket. On disconnect that thread sets
 * serialPort back to null, which lets the listener accept again.
 */
package meldatro.link;

import meldatro.link.CLExceptions.ArgIndexOutOfBoundsException;
import meldatro.link.CLExceptions.BufferOverflowException;
import meldatro.link.CLExceptions.ValueOutOfRangeException;
import meldatro.tools.ApplicationOutput;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class RS232Server implements SerialPortClient {

	ManagedSerialPort serialPort;
    InputStream socketInputStream;
    OutputStream socketOutputStream;
    ServerSocket echoServer;
    Socket clientSocket;
    FileWriter debugFile = null;
    boolean rs232EOL, socketEOL, tokenValid;
    CLMessageCodec rs232InMes, socketInMes;
    MessageBuffer socketOutBuf, rs232OutBuf;
    /**
     * Start time for the elapsed-millisecond figures written to the debug log.
     */
    long time0;
    
    boolean testMode;
    
    /**
     * Flushes after each write so the log is complete up to the last call. It does nothing when
     * the debug file could not be opened in the constructor.
     */
    public void debugprint(String txt) {
    	if (debugFile != null) {
	    	try {
		    	debugFile.write(txt);
		    	debugFile.flush();
	    	}
	    	catch (IOException e) {
	    		ApplicationOutput.println("Could not create debug file");
	    	}
    	}
    }
    
    public void debugprintln(String txt) {
    	debugprint(txt + "\n");
    }

    
    /**
     * Synchronized because wait needs this object's monitor; without it wait throws
     * IllegalMonitorStateException. An interrupt just ends the pause early.
     */
    private synchronized void pause(long ms) {
    	try {
			this.wait(ms);
		} catch (InterruptedException e) {
			// If interrupted, nothing will happen... 
		}    	
    }
	
	public RS232Server() {
    	try {
    		// Opened in append mode, so each run adds to the log after an open marker.
    		debugFile = new FileWriter("rs232serverdebug.txt", true);
    		debugFile.write("\n\r==== open ====\n\r");
    	}
    	catch (IOException e) {
    		ApplicationOutput.println("Could not create debug file");
    	}
		
		rs232EOL = false;
		socketEOL = false;
		tokenValid = false;
		
		testMode = false;
		
		rs232InMes = new CLMessageCodec();
		socketInMes = new CLMessageCodec();
		socketOutBuf = new MessageBuffer();
		rs232OutBuf = new MessageBuffer();	
		time0 = System.currentTimeMillis();
		serialPort = null;
    }	
	
    /**
     * Returns false if the port cannot be bound. Accepting runs on its own thread, so this returns
     * at once.
     */
    public boolean openSocket(int port) {
		try {
			echoServer = new ServerSocket(port);
			serverSocketHandler ssh = new serverSocketHandler(echoServer, this);
			new Thread(ssh).start();
			return true;
		}
		catch (IOException e) {
			System.out.println(e);
			return false;
		}    	
    }

    /**
     * Receive data from the socket and decode it into CLMessages; each completed message is
     * encoded again and written to the serial port.
     * 
     * @param inVal the current data point.
     * @return true when the data point completed a message.
     */    
    public boolean socketInputParser(int inVal) {
    	try {
 			debugprint("(" + Integer.toHexString(inVal) + ")");
    		// dataIn reports true only for the byte that completes a message.
    		socketEOL = socketInMes.dataIn(inVal);
        	if (socketEOL) {
        		// End of newly in-coming message.
    			CLMessage socketCLMes;
    			debugprintln(" <rx> EOB @time=" + System.currentTimeMillis());
    			socketCLMes = socketInMes.getMessage();
    			debugprint("Starting RS232: " + (System.currentTimeMillis()-time0) + "\n");
    			try {
    				// Values go out one at a time with a 10 ms pause after each, so a 12-value
    				// message holds the connection thread for at least 120 ms. During that time no
    				// socket reads or outbound sends happen.
    				int[] codedMes = CLMessageCodec.encodeMessage(socketCLMes);
    				for (int i=0; i < codedMes.length; i++) {
    					serialPort.write(codedMes[i]);
    					pause(10);
    				}
    			    debugprint("Ending RS232 send: " + (System.currentTimeMillis()-time0) + "\n");
    			}
    			catch (ValueOutOfRangeException e) {
    				e.printStackTrace();
    			} catch (BufferOverflowException e) {
					e.printStackTrace();
				}    			
    			
        		// Returning true makes the connection loop read again at once, skipping that
        		// pass's outbound send and sleep.
        		return true;
        	} // socket eol?
        	
       	}
    	catch (IOException e) {
    		e.printStackTrace();
    	} catch (ValueOutOfRangeException e) {
			e.printStackTrace();
		}	    	
       	
       	return false;
    	
    }

	/* (non-Javadoc)
	 * @see meldatro.link.SerialPortClient#serialPortInputParser(int)
	 */
	public boolean serialPortInputParser(int inVal) {
		
		CLMessage rs232CLMes;
		
		try {
			debugprint("<" + Integer.toHexString(inVal) + ">");
			rs232EOL = rs232InMes.dataIn(inVal);
			debugprint(" <232rx> EOB @time=" + (System.currentTimeMillis()-time0) + "\n");
	    	if (rs232EOL) {
	    		// End of newly in-coming message.
				rs232CLMes = rs232InMes.getMessage();
				// The buffer holds 25 messages; once full, push returns false and the message is
				// not queued.
				socketOutBuf.push(rs232CLMes);
				if (testMode) {
					if (rs232CLMes.getCmd() == BaseCom.TOKEN_CMD) {
						try {
							System.out.println("Token = " + Integer.toHexString(rs232CLMes.getArg(0)));
						} catch (ArgIndexOutOfBoundsException e) {
							e.printStackTrace();
						}												
					}
				}
	    	} // rs232 eol?			
		}
		catch (ValueOutOfRangeException e) {
			e.printStackTrace();
		}
		// Returns false for every byte, complete message or not.
		return false;
	}

	class socketHandler implements Runnable {

		Socket s;
		
		socketHandler(Socket socketObj) {
			s = socketObj;
		}
		
		public void run() {
			
			boolean socketConnectionActive;
			socketConnectionActive = true;
			
			try {
				
				socketInputStream = s.getInputStream();
				socketOutputStream = s.getOutputStream();			
				// The 1 ms timeout stops read from blocking, so the loop can also send queued
				// outbound messages. A timeout is marked as -2, meaning nothing received.
				s.setSoTimeout(1);

				while (socketConnectionActive) {
					
					int inVal;
					try {
						inVal = socketInputStream.read();
					} catch (SocketTimeoutException e) {
						inVal = -2; // nothing received
					}
					// End of stream is turned into an IOException so it takes the same cleanup
					// path as a broken connection.
					if (inVal == -1) {
						throw new IOException("End of stream");
					}
					if (inVal >= 0) {
						if (socketInputParser(inVal)) {
							continue;
						}
					}

					Thread.yield();

					// At most one queued message is sent per pass, followed by a 5 ms sleep.
					if ((socketOutBuf.available()) > 0) {
						CLMessage msg;
						msg = socketOutBuf.pop();
						try {
							int[] msgcode;
							msgcode = CLMessageCodec.encodeMessage(msg);						
			    			debugprint("Starting socket send: " + (System.currentTimeMillis()-time0) + "\n");
							for (int i=0; i < msgcode.length; i++) {
								socketOutputStream.write(msgcode[i]);
							}
							socketOutputStream.flush();
			    			debugprint("Ending socket send: " + (System.currentTimeMillis()-time0) + "\n");
						} catch (ValueOutOfRangeException e) {
							e.printStackTrace();
						} catch (BufferOverflowException e) {
							e.printStackTrace();
						}						
						
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {}
				}
				
			}
			
			catch (IOException e) {
				
				// Closes the socket and serial port, then nulls serialPort; the listener waits for
				// that null before it accepts the next client.
				try {
					socketOutputStream.close();
					socketInputStream.close();
				}
				catch (IOException e1) {}
				
				try {
					s.close();
					serialPort.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
				
				socketOutputStream = null;
				socketInputStream = null;
		    	serialPort = null;
		    	
		    	debugprintln("Lost Connection");
		    	if (testMode) System.out.println("Lost Connection!!!");
				
			}
		}
	}

	// Listens on the server socket - when a client connects, open the serial connection.
	
	class serverSocketHandler implements Runnable {
		

		ServerSocket ss;
		SerialPortClient spc;
		
		serverSocketHandler(ServerSocket serverSocketObj, SerialPortClient pc) {
			ss = serverSocketObj;
			spc = pc;
		}
		
		public void run() {
			
			Socket clientSocket;
			
			try {
				while(true) {

					// While a connection holds the serial port, the listener only sleeps.
					if (serialPort == null) {
						clientSocket = ss.accept();
						debugprintln("Opened new socket: " + clientSocket.getLocalPort());
						socketHandler sh = new socketHandler(clientSocket);
						
				    	// getPort returns null when this name is not a serial port on the system.
				    	// In that case the client socket is closed and the listener keeps
				    	// listening.
				    	serialPort = SerialPortManager.getPort("COM7");
				    	
						if (serialPort != null) {
							try {
								// Opens at 19200 baud, 8 data bits, 1 stop bit, parity 0, with spc
								// as the client so serial input reaches serialPortInputParser. If
								// open throws, the connection thread is still started.
								serialPort.open(19200, 8, 1, 0, spc);
							}
							catch (IOException e) {
								e.printStackTrace();
								ApplicationOutput.println("Could not open port because " + e.getMessage());
							}
					    }
						else {
							debugprintln("Problem opening COM port!");
							serialPort = null;
							clientSocket.close();
							continue;
						}
						new Thread(sh).start();
					}
					
					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e) {}				
				    				
				}
			}	
			catch (IOException e) {
					debugprintln("IOException on socket listen: " + e);
					e.printStackTrace();
			}
		}
	}
	
	/**
	 * The SelfTest object is a runnable that acts as a pseudo-client during
	 * self-test. It is started by startSelfTest().
	 * 
	 * The runnable repeatedly opens a socket to the local server and lets a
	 * TestTask send token messages at fixed intervals until the task expires.
	 */
    class SelfTest implements Runnable {
    	
    	Socket s;
    	
    	public void run() {
    	   	
    		while (true) {
	    	   	try {
	    	   		while(true) {
	    	   			
	    	   			s = new Socket("127.0.0.1", 23);
		   			    OutputStream out = s.getOutputStream();
		   	            InputStream in = s.getInputStream();
		   	            Timer selfTestTimer = new Timer();
		   	            

		   	            TestTask ttask = new TestTask();
		   	            // With a count of 10 the task sends on its first ten runs and stops on the
		   	            // eleventh, about ten seconds per connection.
		   	            ttask.configure(in, out, 10);
		   	            selfTestTimer.schedule(ttask,0,1000);

		   	            while (ttask.taskStopped == false) {
		   	            	try {
		   	            		Thread.sleep(50);
		   	            	}
		   	            	catch (InterruptedException e) {}
		   	            }
		   	            
		   	            selfTestTimer.cancel();
		   	            s.close();
		 	   	        		   		        		   		
		 	   	        }
		 	           	        			
		   			} 
		    	   	catch (UnknownHostException e) {
		   			    System.err.println("Don't know about host.");
		   			} 
		    	   	catch (IOException e) {
		   			    System.err.println("Couldn't get I/O for the connection.");
		   			    try { if (s != null) s.close(); } catch (IOException e1) { }
		   			} 
    		}
    	}
    }
			
	class TestTask extends TimerTask {
		
		OutputStream out;
		InputStream in;
		int taskLifeCtr;
		int tokenLifeCtr;
		int remoteIDAssigned;
		volatile boolean taskStopped;

		

		/**
		 * Must be called before scheduling, because run reads the streams and counters set here.
		 */
		public void configure(InputStream in, OutputStream out, int runCtr) {
			this.out = out;
			this.in = in;
			tokenLifeCtr = 0;
			taskLifeCtr = runCtr;
			taskStopped = false;
		}

		public void run() {
			
			// Stopping is reported through taskStopped, which the self-test thread polls every 50
			// ms.
			if (taskLifeCtr <= 0) {
				cancel();
				taskStopped = true;
				System.out.println("Timer-Task Stopped");
				return;
			}
			else {
				taskLifeCtr--;
			}

			// Start by sending a token message!
			try {
					
					// tokenLifeCtr starts at 0, so the first run picks an ID and sets the counter
					// to 5. Runs two to six count it 5 down to 0, and run seven picks a new ID.
					// Each ID is therefore sent six times: in ten runs, six sends of one ID and
					// four of the next.
					if (tokenLifeCtr <= 0) {
						// Math.random is below 1, so the cast gives 0 to 65534.
						remoteIDAssigned = (int) (65535 * Math.random()); 
						tokenLifeCtr = 5;
					}
					else {
						tokenLifeCtr--;
					}
					
			    	CLMessage txMsg = new CLMessage(1, BaseCom.ASSIGN_TOKEN_CMD);
				    txMsg.setArg(0, remoteIDAssigned);
				    try {
				    	int msgcode[] = CLMessageCodec.encodeMessage(txMsg);	    
				    	for (int counter=0; counter < msgcode.length; counter++) {
				    		out.write(msgcode[counter]);
				    	}

				    	out.flush();
				    	
				    	System.out.println("ASSIGNED NEW TOKEN: " + Integer.toHexString(remoteIDAssigned));
				    	
				    	
				    } catch (ValueOutOfRangeException e) {
						e.printStackTrace();
				    } catch (BufferOverflowException e) {
						e.printStackTrace();
					}
						    
			}
			catch (IOException e) {
				System.err.println("IO Exception!!!");
			}
			
		}
		
	}
	
	/**
	 * testMode turns on console output of received token messages and lost connections. The
	 * self-test connects to port 23, so the server socket must be open there.
	 */
	public void startSelfTest() {
		testMode = true;
		SelfTest st = new SelfTest();
		new Thread(st).start();		
	}
	
	/**
	 * The listener thread is not a daemon, so the process keeps serving after main returns.
	 */
	public static void main(String[] args) {
    	RS232Server server = new RS232Server();
		server.openSocket(23);
	}

	
    /**
     * Fixed-size ring buffer of CLMessages.
     */

    public class MessageBuffer {
    	
    	/**
    	 * Capacity in messages; push refuses rather than overwriting once this many are queued.
    	 */
    	final int BUFFER_LENGTH = 25;
    	
    	CLMessage[] data;
    	int writePtr, readPtr, len;
    	
    	public MessageBuffer() {
    		data = new CLMessage[BUFFER_LENGTH];
    		readPtr = 0;
    		writePtr = 0;
    		len = 0;
    	}
    	
    	public synchronized void clear() {
    		readPtr = 0;
    		writePtr = 0;
    		len = 0;
    	}
    	
    	/**
    	 * Synchronized like the other members, so push and pop may run on different threads
    	 * without corrupting the pointers or len.
    	 */
    	public synchronized boolean push(CLMessage dataObj) {
    		if (len == BUFFER_LENGTH)
    			return false;
    		else {
    			data[writePtr] = dataObj;
    			len++;
    			writePtr++;
    			if (writePtr == BUFFER_LENGTH)
    				writePtr = 0;
    			return true;
    		}
    	}
    	
    	/**
    	 * Returns null when empty; the connection loop checks available first.
    	 */
    	public synchronized CLMessage pop() {
    		CLMessage retVar;
    		if (len == 0)
    			return null;
    		else {
    			retVar = data[readPtr];
    			len--;
    			readPtr++;
    			if (readPtr == BUFFER_LENGTH)
    				readPtr = 0;
    			return retVar;
    		}
    	}

    	public synchronized int available() {
    		return len;
    	}
    }
    
}
