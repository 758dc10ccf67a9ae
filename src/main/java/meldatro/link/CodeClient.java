/*
 * Connects the tool to a target through a simulator, a CAN-USB adapter or a serial port, then
 * reads and writes target variables by symbol. ConfigureCC (called by activate) chooses the
 * transport, has CodeLink build the service, and keeps the resulting connection in the static CCC,
 * which every other method uses. Because CCC is static, all instances share one link, and activate
 * must succeed before any send, read or write. Reads and writes register the symbol with the
 * connection, send a command message, then wait on the symbol's monitor until its data counter
 * shows a complete reply.
 */
package meldatro.link;

import meldatro.simlink.SimCom;
import meldatro.test.CANUSBCom;
import meldatro.tools.ApplicationOutput;
import meldatro.tools.ReturnError;

import java.util.Map;
import java.util.Vector;

import org.jdom.Document;

/**
 * 
 * CodeClient holds all functionalities that communicate with the target hardware.
 * Function-wise it is located above CodeLink.
 * 
 */
public class CodeClient {
	/**
	 * Shared by all instances; null until ConfigureCC gets a service from CodeLink.
	 */
	public static CLConnection CCC;
	/**
	 * Set only by activate: true when ConfigureCC returned error code 0.
	 */
	public boolean targetDetected;
	
	/**
	 * Command codes sent by this class; the plain codes carry a 16-bit address in one argument,
	 * the _32 codes split a wider address into high and low 16-bit arguments.
	 */
	static final int READ_WORD_CMD = 0x01;
	static final int READ_WORD_32_CMD = 0x31;
	static final int WRITE_WORD_CMD = 0x33;
	static final int VIEWER_ADD_VAR_CMD = 0x14;
	static final int DATA_SCOPE_CMD = 0x18;
	static final int DATA_SCOPE_ADD_VAR_CMD = 0x1a;
	static final int WRITE_WORD_32_CMD = 0x32;
	static final int VIEWER_ADD_VAR_32_CMD = 0x34;
	static final int DATA_SCOPE_ADD_VAR_32_CMD = 0x3a;
	static final int WRITE_ARRAY_CMD = 0x35;
	static final int READ_ARRAY_CMD = 0x36;
	
	/**
	 * Public command codes for other classes; no method here sends them.
	 */
	public static final int UP_ONE_CMD = 0x15;
	public static final int NEW_STREAM_CMD = 0x16;
	public static final int ENDOF_STREAM_CMD = 0x17;
	public static final int DATA_SCOPE_TRIGGER_CMD = 0x19;
	public static final int DATA_IN_CMD = 0x1c;
	public static final int SCOPE_RESEND = 0x1b;
			
	public ReturnError activate(Document doc, String commPort) {
		ReturnError err = ConfigureCC(doc, commPort);
		
		// Only error code 0 counts as detected; a missing symbol list also sets a nonzero code, so
		// it leaves targetDetected false.
		if (err.error == 0)
			this.targetDetected = true;
		else
			this.targetDetected = false;
		
		return err;
	}

	public void close() {
 		// Releases only when a service was obtained; CodeLink.releaseService disconnects
 		// CodeLink's own connection, the same object CCC was taken from.
 		if (CCC != null) {
			CodeLink.releaseService();
 		}
      
		return;
	}

	public Vector<String> getSymbolNames() {
   
		return CodeLink.getSymbolNames();
	}

	public String getSymbolUnit(String symbolName) {
  
		CSSymbol tempSym = (CSSymbol) CodeLink.getSymbol(symbolName);
		// Returned when the name is not in CodeLink's symbol map.
		String returnString = "???";
		if (tempSym != null) {
			returnString = tempSym.getUnit();
		}

		return returnString;
	}


	public String[] getSymbolEditChoices(String symbolName) {

		CSSymbol tempSym = (CSSymbol) CodeLink.getSymbol(symbolName);
		// An unknown symbol yields an empty array rather than null.
		String[] returnString = new String[0];
		if (tempSym != null) {
			returnString = tempSym.getEditChoices();
		}
  
		return returnString;
	}

	public ReturnError ConfigureCC(Document doc, String commPort) {

		BaseCom targetCom;
		//Determine COM Port or Sim
		if (commPort.substring(0, Math.min(3, commPort.length())).toLowerCase().equals("sim")) {
    	  
			targetCom = new SimCom(commPort, doc);
		} else {
			if (commPort.substring(0, Math.min(6, commPort.length())).toLowerCase().equals("canusb")) {
				targetCom = new CANUSBCom(commPort);
			} else {
				targetCom = new SerialStreamCom(commPort);
			}     
		}

		//Establish communication
		ReturnError tempRtn = CodeLink.createService(doc, targetCom);
		// On failure the error from CodeLink is returned unchanged and CCC keeps its previous
		// value.
		if (tempRtn.error != 0) {
			ApplicationOutput.println("Could not configure service");
			return tempRtn;
   	 	}

		CCC = CodeLink.getService();
   	 
		if (CCC != null) {
			ApplicationOutput.println("Component ID: " + CCC.getCodeGUID());
    	  
			//Retrieve symbol names and make sure we have some symbols
			Vector<String> nameList = getSymbolNames();
			// A null list is reported as error 1, but CCC has already been assigned.
			if (nameList == null) {
				ApplicationOutput.println("No Symbols...");
				tempRtn.error = 1;
				tempRtn.message = "No symbols...";
			}
		} else {
			ApplicationOutput.println("Could not activate service (File not found)");
			tempRtn.error = 1;
			tempRtn.message = "Could not activate service";
		}
    
		return tempRtn;
	}
  
	//send a Message
	public boolean sendMessage(CLMessage msg, int msgIdx, CLCallBack cb) {
		return CCC.sendMessage(msg, msgIdx, cb);
	}
  
	//send a Message
	public boolean sendMessage(CLMessage msg, int msgIdx, CLCallBack cb, long timeout) {
		return CCC.sendMessage(msg, msgIdx, cb, timeout);
	}
  
	//install the callback for id returned
	public void registerCallback(int val, CLCallBack cb) {
		CCC.registerCallback(val, cb);
	}
  
	//remove the callback for id returned
	public void retireCallback(int val) {
		CCC.retireCallback(val);
	}
 
	public void selectScopeVars(Vector<CSSymbol> vars, int sampleRate, double duration) {
		CLSymbol tempSym;
		CLMessage msg;
  
		// With an empty list nothing is sent, not even the time-base message.
		if (vars.size() != 0) {
			for (int i=0; i<vars.size(); i++) {
				tempSym = vars.get(i);
				
				ApplicationOutput.println("Symbol " + tempSym.getName());
				 
				// Addresses above 0xffff need the 32-bit command: for 0x12345 arg0 is 0x1 (address
				// >> 16) and arg1 is 0x2345 (address & 0xffff).
				if (tempSym.getAddress() > 0xffff) {
					msg = new CLMessage(4, DATA_SCOPE_ADD_VAR_32_CMD);
					msg.setArg(0, (int)(tempSym.getAddress() >> 16));
					msg.setArg(1, (int)(tempSym.getAddress() & 0xffff));
					msg.setArg(2, tempSym.getSymbolLength());
					msg.setArg(3, tempSym.getLength());
					sendMessage(msg, 0, null);
				} else {
					msg = new CLMessage(3, DATA_SCOPE_ADD_VAR_CMD);
					msg.setArg(0, (int)tempSym.getAddress());
					msg.setArg(1, tempSym.getSymbolLength());
					msg.setArg(2, tempSym.getLength());
					sendMessage(msg, 0, null);
				}
			}
   	  
			//Setup time base msg
			msg = new CLMessage(2, DATA_SCOPE_CMD);
			msg.setArg(0, sampleRate);
			// Equals floor(sampleRate * (1 - duration)); for sampleRate 1000 and duration 0.25
			// this is floor(10 * 75) = 750.
			msg.setArg(1, (int)Math.floor(sampleRate/100.0 * (100.0 - 100.0*duration)));
			sendMessage(msg, 0, null);
		}
	}

	public void selectVarViewVars(Map<String, CSSymbol> activeVars) {
		CLSymbol tempSym;
		CLMessage msg;
		Object[] keys;


		if (activeVars.size() != 0){
			// Clears every registered symbol first, so after the loop only the map's entries
			// remain registered; an empty map just clears them.
			CCC.retireAllSymbols();
			keys = activeVars.keySet().toArray();
			for (Object key : keys) {
				tempSym = activeVars.get(key);
				CCC.registerSymbol(tempSym);
				if (tempSym.getAddress() > 0xffff) {
					msg = new CLMessage(4, VIEWER_ADD_VAR_32_CMD);
					msg.setArg(0, (int)(tempSym.getAddress() >> 16));
					msg.setArg(1, (int)(tempSym.getAddress() & 0xffff));
					msg.setArg(2, tempSym.getSymbolLength());
					msg.setArg(3, tempSym.getLength());
					sendMessage(msg, 0, null);
				} else {
					msg = new CLMessage(3, VIEWER_ADD_VAR_CMD);
					msg.setArg(0, (int)tempSym.getAddress());
					msg.setArg(1, tempSym.getSymbolLength());
					msg.setArg(2, tempSym.getLength());
					sendMessage(msg, 0, null);
				}
			}
		} else {
			CCC.retireAllSymbols();
		}
	}
  
   //send the symbol's output data to the target
    public void remoteWrite(CLSymbol var) {
       
    	int[] valueOut = var.dataOut();
    	
    	// Registered before sending so that the connection can route the target's reply to this
    	// symbol.
    	CCC.registerSymbol(var);
       
    	// dataOut is the raw buffer filled by the symbol's setValue; one value uses a word write,
    	// more than one uses the array command.
    	if (valueOut.length == 1) {
    		if (var.getAddress() > 0xffff) {
    			ApplicationOutput.println("Writing to: " + Long.toHexString(var.getAddress()));
    			CLMessage msg = new CLMessage(4, WRITE_WORD_32_CMD);
    			msg.setArg(0, (int)(var.getAddress() >> 16));
    			msg.setArg(1, (int)(var.getAddress() & 0xFFFF));
    			msg.setArg(2, valueOut[0]);
    			msg.setArg(3, var.getInterlockType() & 0xFFFF);
    			sendMessage(msg, 0, null);
    		} else {
    			CLMessage msg = new CLMessage(3, WRITE_WORD_CMD);
    			msg.setArg(0, (int)var.getAddress());
    			msg.setArg(1, valueOut[0]);
    			msg.setArg(2, var.getInterlockType() & 0xFFFF);
    			sendMessage(msg, 0, null);
    		}
    	} else {
    		// Four header arguments are followed by one argument per value; the address is always
    		// split into high and low halves here, even when it is at most 0xffff.
    		CLMessage msg = new CLMessage(4 + valueOut.length, WRITE_ARRAY_CMD);
    		msg.setArg(0, (int)(var.getAddress() >> 16));
    		msg.setArg(1, (int)(var.getAddress() & 65535));
    		msg.setArg(2, var.getInterlockType() & 0xFFFF);
    		msg.setArg(3, var.getSymbolLength());
    		
    		for (int i=0; i<valueOut.length; i++) {
    			msg.setArg(4 + i, valueOut[i]);
    		}
       	    sendMessage(msg, 0, null);
    	}
    }

    //request the symbol's data from the target
     public void remoteRead(CLSymbol var) {
        
     	CCC.registerSymbol(var);
        
       	// The element count, not the data buffer, decides between a word read and an array read.
       	if (var.getLength() == 1) {
       		if (var.getAddress() > 0xffff) {
       			CLMessage msg = new CLMessage(2, READ_WORD_32_CMD);
       			msg.setArg(0, (int)(var.getAddress() >> 16));
       			msg.setArg(1, (int)(var.getAddress() & 0xFFFF));
       			sendMessage(msg, 0, null);
       		} else {
       			CLMessage msg = new CLMessage(1, READ_WORD_CMD);
       			msg.setArg(0, (int)var.getAddress());
       			sendMessage(msg, 0, null);
       		}
       	} else {
       		CLMessage msg = new CLMessage(4, READ_ARRAY_CMD);
       		msg.setArg(0, (int)(var.getAddress() >> 16));
       		msg.setArg(1, (int)(var.getAddress() & 65535));
       		msg.setArg(2, var.getSymbolLength());
       		msg.setArg(3, var.getLength());
       	    sendMessage(msg, 0, null);
       	}
     }

    
    /**
     * Returns true when the reply is complete within about 500 ms; false on timeout or
     * interruption, and a timeout also raises the symbol's error counter.
     */
    public boolean readVariable(CSSymbol sym) {
   
       	try{
    
       		// Holding sym's monitor is required for sym.wait; wait releases it so that another
       		// thread can lock sym while the reply arrives.
       		synchronized(sym) {
       			// Zeroes the data counter before the request, so dataIsComplete reflects only this
       			// reply.
       			sym.reset();
       			this.remoteRead(sym);
       			//wait up to .5 sec for data, exit if complete
       			if (!sym.dataIsComplete()) {
       				sym.wait(500);
       			}
       			// Checked again because wait also returns after its timeout, not only when woken.
       			if (!sym.dataIsComplete()) {
       				sym.incrementErrorCtr();
       				return false;
       			}
       		}
       	} catch (InterruptedException e) {
       		return false;
       	}
       
       	return true;
    }

    /**
     * Sends the write up to five times, each followed by a wait of up to 500 ms, and stops as soon
     * as the symbol's data counter shows a complete reply.
     */
    public boolean writeVariable(CSSymbol sym) {
   
       	try{
    
       		synchronized(sym) {
       			int ctr = 5;
       			sym.reset();
       			while (!sym.dataIsComplete() && ctr > 0) {
       				ApplicationOutput.println("Attempt " + ctr);
       				// Reset on each attempt so that a partial reply from an earlier attempt cannot
       				// combine with a new one.
       				sym.reset();
       				this.remoteWrite(sym);
       				//wait up to .5 sec for data, exit if complete
       				if (!sym.dataIsComplete()) {
       					sym.wait(500);
       				}
       				ctr--;
       			}
       			// After five failed attempts the error counter ends at 1, because each reset
       			// inside the loop cleared it.
       			if (!sym.dataIsComplete()) {
       				sym.incrementErrorCtr();
       				return false;
       			}
       		}
       	} catch (InterruptedException e) {
       		return false;
       	}
       
       	return true;
    }

    
}
