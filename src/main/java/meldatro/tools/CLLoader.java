/*
 * Downloads a memory image to a target over a serial link and steers the target through the
 * flashing handshake. loadData stores the lines keyed by address, and program encodes each line
 * into a frame and starts a Timer. On that Timer, PingTask sends echoes and then WaitTask and
 * TransmitTask guard each step. MessageReceiveThread polls the codec and hands each decoded reply
 * to remoteHandler. remoteHandler moves the state from PINGING to PROGRAMMING and runs the steps
 * in order: chip id, flash API version, unlock, erase, line programming, then a branch command or
 * a DTR/RTS toggle. loaderData is the lock shared by the receive thread and the timer tasks.
 */
package meldatro.tools;

import meldatro.link.CLExceptions;
import meldatro.link.CLMessage;
import meldatro.link.CLMessageCodec;
import meldatro.link.ManagedSerialPort;
import meldatro.link.SerialPortClient;
import meldatro.link.SerialPortManager;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CLLoader implements SerialPortClient {

	AppIO app;

	ManagedSerialPort serialPort;
	
	private CLMessageCodec rlInCodec = new CLMessageCodec();
	
	Map<String, int[]> rawMap;
	
	/**
	 * Number of lines at the start of program, used as the denominator of the progress fraction.
	 */
	int lines;
	
	int keys[];   // keys to unlock
	int sectorMask; // sectors to erase
	Long baddress = null; // branch address

	/**
	 * pingTimeout counts echo attempts, txTimeout counts resend rounds, and stepTimeout is in
	 * milliseconds; open derives all three from one timeout.
	 */
	int pingTimeout;
	int txTimeout;
	int stepTimeout;
	Timer timer;
	
	TransmitTask txTask;
	PingTask pingTask;
	WaitTask waitTask;
	
	MessageReceiveThread rxThread;
	
	/**
	 * Countdown of TransmitTask ticks to wait after a pass through the snapshot before the
	 * outstanding lines are resent.
	 */
	int retransmitDelay;
	
	long downloadStartTime;
	
	final boolean VERBOSE_MODE = false;

	// *** Remote Commands
	static final int REMOTE_ECHO_CMD = 0xD0;
	static final int REMOTE_ERASE_FLASH_CMD = 0xD1;
	static final int REMOTE_PROGR_FLASH_CMD = 0xD2;
	static final int REMOTE_BRANCH_CMD = 0xD3;
	static final int REMOTE_UNLOCK_FLASH_CMD = 0xD4;
	static final int REMOTE_PROGR_FLASH32_CMD = 0xD5;
	static final int REMOTE_GET_CHIP_ID = 0xD6;
	static final int REMOTE_GET_FLASH_API_VER = 0xD7;
	
	/**
	 * In PROGRAMMING state these replies are only logged, and the line concerned stays outstanding
	 * until a later resend round is acknowledged.
	 */
	static final int REMOTE_CRC_ERROR = 0xFD;
	static final int REMOTE_OVERFLOW_ERROR = 0xFC;
    
	/**
	 * Serves as both the first delay and the period of PingTask, and as the divisor that turns the
	 * timeout into a count of pings.
	 */
	int PING_DELAY_MS = 100;

	int RS232_TX_PAUSE = 1;//ms
		
	int DOWNLOAD_RATE_MS = 5;
	
	int RETRANS_DELAY = 10;
	
	static boolean RESEND_VERBOSE = false;
	
	private LoaderData loaderData = new LoaderData();
	
    public CLLoader() {}

    /** To adjust RS232 transmission timings if firmware does not handle fast messaging. */
    public void configureTiming(int downloadRateMs, int rs232TxPauseMs) {
    	this.DOWNLOAD_RATE_MS = downloadRateMs;
    	// The resend wait is counted in TransmitTask ticks, so a rate of 5 ms gives 10 ticks,
    	// which is 50 ms of idle time before lines are resent.
    	this.RETRANS_DELAY = 2*this.DOWNLOAD_RATE_MS;
    	this.RS232_TX_PAUSE = rs232TxPauseMs;
    }
    
    public boolean open(String comPort, int baudRate, int timeoutMillis) {
    	
    	// With a timeout of 3000 ms this gives 30 pings, 600 resend rounds at 5 ms, and 3000 ms
    	// for each handshake step; configureTiming must run first for its rate to count here.
    	this.pingTimeout = timeoutMillis/PING_DELAY_MS;
    	this.txTimeout = timeoutMillis/DOWNLOAD_RATE_MS;
    	this.stepTimeout = timeoutMillis;
    	serialPort = SerialPortManager.getPort(comPort);
    	
    	if (serialPort == null) {
    		return false;
    	}
    	try {
			// Passes this loader as the SerialPortClient of the port, and returns false without
			// starting the receive thread if opening fails.
			serialPort.open(baudRate, 8, 1, 0, this);
		} catch (IOException e) {
			e.printStackTrace();
			ApplicationOutput.println("Could not open port because "+e.getMessage());
			return false;
		}
    	
		// The thread runs until closeButNotSerial sets its stop flag, so each successful open
		// needs a matching close.
		rxThread = new MessageReceiveThread();
	    rxThread.start();
    	
    	return true;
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

    public void closeButNotSerial() {
    	if (app != null)
    		app.debugWriteLn("Closing CLLoader");
    	
    	if (timer != null) {
			// Cancelling the Timer stops every ping, wait and transmit task that program scheduled
			// on it.
			timer.cancel();
		}
    	
    	if (rxThread != null)
    		rxThread.stopRequest = true;
    }

    // Replaces the lines to download
    public int loadData(Map<String, int[]> linesMap) {
    
    	// program parses each key with Long.parseLong, so keys must be decimal address strings;
    	// reply addresses are matched against Long.toString of the same value.
    	this.rawMap = linesMap;
    	return linesMap.size();
    }
    
    // Replaces the lines to download with the content of an Intel Hex file
    public int loadData(URL inputIntelHex) throws IOException {
    	this.rawMap = (new IntelHexReader()).getLinesMap(inputIntelHex);
    	if (this.rawMap == null) {
    		ApplicationOutput.println("Could not read Intel Hex!");
    		return 0;
    	}
    	
    	return this.rawMap.size();
    }
    
    // Replaces the lines to download with the content of an Intel Hex file
    public int loadData(String inputIntelHexPath) throws IOException {
    	this.rawMap = (new IntelHexReader()).getLinesMap(inputIntelHexPath);
    	if (this.rawMap == null) {
    		ApplicationOutput.println("Could not read Intel Hex!");
    		return 0;
    	}
    
    	return this.rawMap.size();
    }
    

    
    /**
     * loadData must come first, because rawMap is read here. Missing settings fall back to
     * defaults: no keys gives an empty unlock message, no mask gives 0xFFFF (all 16 sectors), and
     * no "baddr" means the DTR/RTS lines are toggled instead of sending a branch command.
     */
    public boolean program(Map<String, Object> targetSettings, AppIO app) {
	
		int[] unlockKeys = null;
		Integer maskSetting = null;
	    if (targetSettings != null) {
	    	unlockKeys = (int[])targetSettings.get("keys");
			maskSetting = (Integer)targetSettings.get("sectormask");
			baddress = (Long)targetSettings.get("baddr");
	    } 
		if (unlockKeys == null) {
			unlockKeys = new int[0];
		}
		int eraseMask = 0xFFFF;
		if (maskSetting != null) {
			eraseMask = maskSetting.intValue();
		}
		// end params extract
		
		// setup request transmission
		this.app = app;
		this.keys = unlockKeys;
		this.sectorMask = eraseMask;
		
		// Pre-calculates linesMap content
		int count = 0;
	    int totalLength = 0;
	    int encodedLength = 0;
	    
	    // linesMap holds the encoded frame of every line not yet acknowledged; remoteHandler
	    // removes entries as the target reports success.
	    loaderData.linesMap = new HashMap<String, int[]>();
	    Map<String, String> indexMap = new HashMap<String, String>();
	    this.lines = this.rawMap.size();
	    for (Iterator<String> i = this.rawMap.keySet().iterator(); i.hasNext();) {
	        	String key = i.next();
	        	indexMap.put(key, Integer.toString(++count));
	    			
	    		int[] value = this.rawMap.get(key);
	    		totalLength += value.length;
	    	
	    		long addr = Long.parseLong(key);
	    				
	    		CLMessage programCmd;
	    		// Addresses above 16 bits use the 32-bit command, so 0x3F8000 is sent as the
	    		// arguments 0x003F and 0x8000 followed by the data words.
	    		if (addr > 0xFFFF) {
	    			programCmd = new CLMessage(value.length+2, REMOTE_PROGR_FLASH32_CMD);
	    			programCmd.setArg(0, (int)(addr >> 16));
	    			programCmd.setArg(1, (int)(addr & 0xFFFF));
	    			for (int j = 0; j < value.length; j++) {
	    				programCmd.setArg(2+j, value[j]);	
	    			}
	    		} else {
	    			programCmd = new CLMessage(value.length+1, REMOTE_PROGR_FLASH_CMD);
	    			programCmd.setArg(0, (int)addr);
	    			for (int j = 0; j < value.length; j++) {
	    				programCmd.setArg(1+j, value[j]);	
	    			}
	    		}
	    	
	    		try {
					int[] linesBuff = CLMessageCodec.encodeMessage(programCmd);
					encodedLength += linesBuff.length;
					loaderData.linesMap.put(key, linesBuff);
				} catch (CLExceptions.ValueOutOfRangeException e) {
					e.printStackTrace();
					app.statusWrite("Program error @"+Long.toHexString(addr)+"!\n");
					app.signal("DOWNLD_PROGRAM_ERROR");
					return false;
				} catch (CLExceptions.BufferOverflowException e) {
					e.printStackTrace();
				}
	    }
	    
	    synchronized (loaderData) {
	    	// TransmitTask iterates over this copy while remoteHandler removes acknowledged lines
	    	// from linesMap, so the iterator never sees the map it walks change.
	    	loaderData.txLinesMap = new HashMap<String, int[]>(loaderData.linesMap);
	    	loaderData.txLinesMapIterator = loaderData.txLinesMap.keySet().iterator();
	    	retransmitDelay = RETRANS_DELAY;

	    	timer = new Timer();
	    	pingTask = new PingTask();
	    	pingTask.configure(pingTimeout);
	    	// The first echo goes out after 100 ms and then one every 100 ms until an echo reply
	    	// arrives or pingTimeout runs out.
	    	timer.schedule(pingTask, PING_DELAY_MS, PING_DELAY_MS);
	    	loaderData.loaderState = LoaderData.PINGING;
	    	loaderData.notifyAll();
	    }
	    
	    return true;
    }

    /**
     * Synchronized because wait needs the monitor of this; the wait releases that monitor while it
     * pauses.
     */
    private synchronized void pause(long millis) {
    	try {
			wait(millis);
		} catch (InterruptedException e) {
			
			// Interrupted.
		}
    }
    
    // Sends a message byte by byte, pausing between bytes
    private void sendSpacedMessage(CLMessage message) {
    	
    	try {
			int[] buff = CLMessageCodec.encodeMessage(message);
			int i = 0;
			while (i < buff.length) {
				// A pause of 0 sends the frame bytes back to back.
				if (RS232_TX_PAUSE > 0) {
					pause(RS232_TX_PAUSE);
				}
				serialPort.write(buff[i]);
				i++;
			}
		} catch (IOException e) {
			ApplicationOutput.println("OutputStream write error: "+e);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		} catch (CLExceptions.BufferOverflowException e) {
			e.printStackTrace();
		}
    }
    
    private void sendUnlockMessage() {
    	// All keys go out in one message with one argument per key, so an empty key array sends an
    	// unlock command with no arguments.
    	CLMessage unlockCmd = new CLMessage(keys.length, REMOTE_UNLOCK_FLASH_CMD);
		for (int j = 0; j < keys.length; j++) {
			unlockCmd.setArg(j, keys[j]);	
		}
		sendSpacedMessage(unlockCmd);
    }
    
    private void sendEraseMessage(int sectors) {
    	CLMessage eraseCmd = new CLMessage(1, REMOTE_ERASE_FLASH_CMD);
		eraseCmd.setArg(0, sectors); 
		
		sendSpacedMessage(eraseCmd);
    }
    
    private void sendBranchMessage() {
    	CLMessage branchCmd = new CLMessage(2, REMOTE_BRANCH_CMD);
		// The branch address is split into 16-bit halves, so 0x3F4000 is sent as 0x003F and
		// 0x4000.
		branchCmd.setArg(0, (int)(baddress >> 16));
		branchCmd.setArg(1, (int)(baddress & 0xFFFF));
		
		sendSpacedMessage(branchCmd);
    }
    
    private void sendNoArgsMessage(int cmd) {
    	CLMessage noArgsMessage = new CLMessage(0, cmd);
		sendSpacedMessage(noArgsMessage);
    }
    
    // Handshake with target...
    private void remoteHandler(CLMessage message) {
    	// Runs on the receive thread and holds the loaderData lock throughout. Each handshake step
    	// arms a WaitTask that fires after stepTimeout ms, and the matching reply cancels it
    	// before the next request goes out.
    	synchronized (loaderData) {
	    	if (loaderData.loaderState == LoaderData.PINGING) { 
		    	switch (message.getCmd()) {
		    	case REMOTE_ECHO_CMD: // Ping received       
		            loaderData.loaderState = LoaderData.PROGRAMMING;
		            app.statusWrite("Identifying target... ");
		            pingTask.stopRequest = true;
		            // Spins until the next PingTask run sees the volatile flag, cancels itself and
		            // clears the flag, which can take up to one ping period.
		            while (pingTask.stopRequest ) {
		            	// do nothing
		            }
		            pingTask= null;
		            waitTask = new WaitTask();
		        	waitTask.configure();
		        	// The period is given, but WaitTask cancels itself on its first run, so it
		        	// fires at most once.
		        	timer.schedule(waitTask, stepTimeout, 1000);
		        	
		            // request chip id
		        	sendNoArgsMessage(REMOTE_GET_CHIP_ID);
		            
		        	break;
		      }
	    	} else if (loaderData.loaderState == LoaderData.PROGRAMMING) { 
	    		try {
		    		switch (message.getCmd()) {
		        	case REMOTE_GET_CHIP_ID: 
		        		waitTask.cancel();
		        		app.statusWrite("\n-Chip ID: 0x"+Integer.toHexString(message.getArg(0)));
		        		app.statusWrite("\n-Chip Rev: 0x"+Integer.toHexString(message.getArg(1)));
		        		waitTask = new WaitTask();
		        		waitTask.configure();
		        		timer.schedule(waitTask, stepTimeout, 1000);

		        		// request flash api version
		        		sendNoArgsMessage(REMOTE_GET_FLASH_API_VER);
		                
		        		break;
		        	case REMOTE_GET_FLASH_API_VER: 
		        		waitTask.cancel();
		        		int apiVer = message.getArg(0);
		        		app.statusWrite("\n-Flash API version: "+Integer.toHexString(apiVer));
		        		
		        		app.statusWrite("\nUnlocking flash... ");
		        		waitTask = new WaitTask();
		        		waitTask.configure();
		        		timer.schedule(waitTask, stepTimeout, 1000);

		        		// send unlock flash command (all keys in one message)
		        		sendUnlockMessage();
		                
		        		break;
		        		
		    		case REMOTE_UNLOCK_FLASH_CMD: 
		    			waitTask.cancel();
		    			// Check result
		    			if (message.getArg(0) == 0) { //ok
		    				app.statusWrite("OK.\nClearing/erasing flash (sectors ");
				    		int sectorMaskTmp = sectorMask;
				    		// Lists the erased sectors as letters, with bit i shown as 'A'+i, so a
				    		// mask of 0x0005 prints "AC".
				    		for(int i =0; i<16; i++) {
				    			if ((sectorMaskTmp & 0x0001)!= 0) {
				    				app.statusWrite(Character.toString((char)(65 + i)));
				    			}
				    			sectorMaskTmp = sectorMaskTmp >> 1; 
				    		}
				    		app.statusWrite(")... ");
								            
				    		waitTask = new WaitTask();
				    		waitTask.configure();
				    		timer.schedule(waitTask, stepTimeout, 1000);
		    			
				    		// send erase flash command
				    		sendEraseMessage(sectorMask);
		    			} else {
		    				app.statusWrite("operation failed!\n");
		    				app.signal("DOWNLD_LOCKED_ERROR");
		    			}
		            	
		    			break;
		    			
		    		case REMOTE_ERASE_FLASH_CMD:
		    			waitTask.cancel();
		    			// Check result
		    			if (message.getArg(0) == 0) {
		    				app.statusWrite("OK.\n");
		    				app.statusWrite("Programming flash... ");
				    		loaderData.txdLines = 0;
				            txTask = new TransmitTask();
				            txTask.configure(txTimeout);
				            // Starts immediately, and each run sends one line every
				            // DOWNLOAD_RATE_MS.
				            timer.schedule(txTask, 0, DOWNLOAD_RATE_MS);
				            downloadStartTime = System.currentTimeMillis();

				            break;
				            
		    			} else {
		    				app.statusWrite("operation failed!\n");
		    				app.signal("DOWNLD_ERASE_ERROR");
		    			}
		
		    			break;
		    		
		    		case REMOTE_PROGR_FLASH_CMD: 
		            case REMOTE_PROGR_FLASH32_CMD: 
		            	if (txTask != null) {
		            		
		            		// The reply echoes the line address: arg 0 is the high half and arg 1
		            		// the low half for 32-bit lines, and the result follows the address.
		            		long addr = message.getArg(0);
		            		int result;
		            		
		            		if (message.getCmd() == REMOTE_PROGR_FLASH32_CMD) { // 32-bit address 
		            			addr = (addr << 16) + message.getArg(1);
		            			result = message.getArg(2);
		            		} else {
		            			result = message.getArg(1);
		            		}
		            		
		            		if (result == 0) { // OK 
		            			// remove requested line
		            			if (!loaderData.linesMap.containsKey(Long.toString(addr))) {
		            				app.debugWriteLn("No such address: "+Long.toHexString(addr));
		            			} else {
		            				loaderData.linesMap.remove(Long.toString(addr));
		            			}
		            		
		            			// The fraction done is 1 minus the share still outstanding, so 25
		            			// of 100 lines left reports 0.75.
		            			app.updateProcess(1-(double)loaderData.linesMap.size()/this.lines);
		            			if (loaderData.linesMap.size() == 0) {
		            				// The flag makes the next TransmitTask run cancel itself;
		            				// clearing txTask keeps later acknowledgements from reaching
		            				// this block.
		            				txTask.stopRequest = true;
		            				txTask = null;
		            				
		            				app.statusWrite("download completed.\n");
									            			
		            				if (baddress != null) {
		            					app.statusWrite("Sending branch command (to "+Long.toHexString(baddress.longValue())+")... ");
		            					
		            					waitTask = new WaitTask();
		            		    		waitTask.configure();
		            		    		timer.schedule(waitTask, stepTimeout, 1000);
		            					// Send branch command
		            					sendBranchMessage();
		            				} else {
		            					// Toggle DTR/RTS lines
		            					try {
		            						// Toggles DTR and RTS with 400 ms waits on this
		            						// monitor, while the loaderData lock stays held for
		            						// about 1.2 s.
		            						synchronized (this) {
			            						serialPort.setDTR(true);
			            						wait(400);
		            							serialPort.setRTS(false);
		            							wait(400);
		            							serialPort.setDTR(false);
		            							wait(400);
		            						}
		            					} catch (IOException e) {
											e.printStackTrace();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
		            					app.statusWrite("You may now close this window and reset the target.\n");
		            					app.signal("DOWNLD_OK");
		            				}
		            			}
		            		} else { // Program Error
		            			// In DONE state neither branch of the handler matches, so all
		            			// later replies are ignored.
		            			this.loaderData.loaderState = LoaderData.DONE;
		            			app.statusWrite("Program error @"+Long.toHexString(addr)+"!\n");
		            			txTask.stopRequest = true;
		            			txTask= null;
		            			app.signal("DOWNLD_PROGRAM_ERROR");
		            		}
		            	}
		            		
		            	break;
		            	
		            case REMOTE_BRANCH_CMD:
		            	waitTask.cancel();
		            	app.statusWrite(" branch acknowledged.\n");
		            	app.statusWrite("You may now close this window.\n");
		            	app.signal("DOWNLD_OK");
		            	break;
		            	
		            case REMOTE_CRC_ERROR:
		            	app.debugWriteLn("Target Reports CRC Error");
		            	break;
		                
		            case REMOTE_OVERFLOW_ERROR:
		            	app.debugWriteLn("Target Reports Overflow");
		                break;
		            
		    		default:
		    			app.debugWriteLn("Received: "+Integer.toHexString(message.getCmd()));
		    			
		    		}
	    		} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
	    			e.printStackTrace();
	    			app.statusWrite("Communication Error.");
	    			app.signal("COMMUNICATION_ERROR");
	    		}
	    	}
	    	// Wakes any thread waiting on loaderData after each reply is handled.
	    	loaderData.notifyAll();
    	}
    }
    
    public boolean serialPortInputParser(int value) {
		boolean msgReceivedTmp = false;
		try {
			// The int is masked to 0..255 before it goes to the codec, and the return value passes
			// on what the codec's dataIn reports.
			msgReceivedTmp = rlInCodec.dataIn((byte)value & 0xFF);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		}
		return msgReceivedTmp;
    }
    
    // Used to sync different threads, protecting linesMap and loaderState
    private class LoaderData {

		// These are the states, in sequence
		final static int RESET = 0;
		/**
		 * program sets PINGING, and the echo reply moves the state to PROGRAMMING.
		 */
		final static int PINGING = 1;
		final static int PROGRAMMING = 2;
		final static int DONE = 3;
		
		// These need to be initialized before starting threads
		Iterator<String> txLinesMapIterator;
		/**
		 * txLinesMap is the snapshot being sent in the current round, and linesMap is the set
		 * still awaiting acknowledgement.
		 */
		Map<String, int[]> txLinesMap;
		Map<String, int []> linesMap;
		int txdLines;
		int loaderState = RESET;
    };
    
    /******* Accessory classes */
    class MessageReceiveThread extends Thread {
    	
		private boolean stopRequest = false;
		
		public void requestStop() {
			stopRequest = true;
		}
		
		public void run() {
			// The flag is reset when the thread starts, so a stop requested before start has no
			// effect.
			stopRequest = false;
			try {
				while(!stopRequest) {
					
					// Handles at most one decoded message per loop, with about 5 ms between polls.
					if (rlInCodec.available() > 0) {   
						remoteHandler(rlInCodec.getMessage());
			        }
					Thread.sleep(5);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
    
    class WaitTask extends TimerTask {
		/**
		 * armed only controls the status text; the timeout signal is sent either way.
		 */
		boolean armed; 
		public void configure() {
			armed = true;
		}
		
		public void run() {
			// Cancels itself first so the periodic schedule never fires a second time.
			cancel();
			waitTask = null;
			if (armed) {
				app.statusWrite("operation timeout out!");
			}
			app.signal("DOWNLD_TIMEOUT_ERROR");
		}
	}

	// Pings the target until it answers or the attempts run out.
	// It does not set state to DONE.
	class PingTask extends TimerTask {
		boolean delayOver = false;
		volatile boolean stopRequest = false;
		/**
		 * With -1 pings continue without limit, since only positive counts are decremented. With
		 * 30, thirty echoes are sent and the run after them reports the error.
		 */
		int attempts = -1; 
		public void configure(int attempts) {
			this.attempts = attempts;
		}
		
		public void run() {
			if (stopRequest) {
				cancel();
				// Clearing the flag releases the spin loop in remoteHandler.
				stopRequest = false;
			} else if (attempts == 0) {
				cancel();
				pingTask = null;
				app.statusWrite("no response from target!");
				app.signal("DOWNLD_PING_ERROR");
			} else {
				delayOver = true;
				sendNoArgsMessage(REMOTE_ECHO_CMD);
				if(attempts > 0) {
					attempts--;
				}
			}
		}
	}
	
	/** 
	 * Transmits one line at a time, resending the lines not yet acknowledged.
	 */
	class TransmitTask extends TimerTask {
		boolean delayOver = false;
		boolean stopRequest = false;

		// Timeout
		int attempts = -1; 
		public void configure(int attempts) {
			this.attempts = attempts;
		}
		
		/**
		 * Each tick sends the next frame from the snapshot. When the snapshot is used up, the task
		 * waits retransmitDelay ticks and then rebuilds the snapshot from the lines still
		 * outstanding. Each rebuild uses one of the attempts.
		 */
		public void run() {
			
			synchronized (loaderData) {
				if (stopRequest) {
					cancel();
					stopRequest = false;
				} else {
					delayOver = true;
							            					            	
			    	if(loaderData.txLinesMapIterator.hasNext()) {
			    		int[] buff = loaderData.txLinesMap.get(loaderData.txLinesMapIterator.next());
			    		try {
			    			byte dataOut[] = new byte[buff.length];

			    			for(int i=0; i < buff.length; i++) {
				    			// The int values of the frame are narrowed to bytes so the whole
				    			// line goes out in a single write.
				    			dataOut[i] = (byte)buff[i];
			    			}
			    			serialPort.write(dataOut);
			    		} catch (IOException e) {
			    			ApplicationOutput.println("OutputStream write error: "+e);
			    		}
			    		loaderData.txdLines++;
			    	} else if (retransmitDelay > 0) {
			    		retransmitDelay--;
			    	} else { // time for resend
			    		if (attempts > 0) {
			    			attempts--;
			    		} if (attempts == 0) {
			    			cancel();
				    		txTask = null;
				    		app.statusWrite("operation timeout out!");
				    		app.signal("DOWNLD_TIMEOUT_ERROR");
				    	}
			    		
			    			retransmitDelay = RETRANS_DELAY;
			    			loaderData.txLinesMap = new HashMap<String, int[]>(loaderData.linesMap);
			    			loaderData.txLinesMapIterator = loaderData.txLinesMap.keySet().iterator();
			    			
			    			if(loaderData.txLinesMapIterator.hasNext()) {
				    			app.debugWriteLn("Resending some...("+loaderData.txLinesMap.size()+")");
				    			
				    			// For each outstanding line this logs the raw data words from
				    			// rawMap and then the encoded frame bytes.
				    			if (RESEND_VERBOSE) {
				    				for(java.util.Iterator<String> ik = loaderData.txLinesMap.keySet().iterator(); ik.hasNext();) {
				    					String key = ik.next();
				    					long addr = Long.parseLong(key);
				    					int[] value = rawMap.get(key);
				    					String logStr = "- Address: "+Long.toHexString(addr)+" ";
				    			
				    					for (int i = 0; i < value.length; i++) {
				    						logStr = logStr.concat(Integer.toHexString(value[i])+",");
				    					}
				    					
				    					logStr = logStr.concat("\n");
				    					
				    					value = loaderData.txLinesMap.get(key);
					    				
					    				for (int i = 0; i < value.length; i++) {
					    					logStr = logStr.concat(Integer.toHexString(value[i])+"-");
					    				}
					    				
					    				app.debugWriteLn(logStr);
				    				}
				    			}
			    			}
			    	}
				}
				loaderData.notifyAll();
			}
		}
	}
}
