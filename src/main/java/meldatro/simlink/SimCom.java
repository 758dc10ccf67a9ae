/*
 * Simulates a CodeLink target in memory: send passes each outgoing message to simTarget, which
 * answers it by pushing reply messages into the inherited rlInBuf instead of using any port.
 * Target memory is a map of one-word SymbolMirror objects keyed by decimal address, created by the
 * first lookup of that address, and an address never written reads as 0. open starts one Timer
 * that repeats TokenSender every 100 ms and VarviewSim every 50 ms, so those tasks run on the
 * timer thread beside callers of send and share tokenAssigned, currentToken and varviewSet with
 * them. Viewer commands fill a VarviewSet of at most 20 symbols, VarviewSim feeds them random
 * values, and UP_ONE_CMD reports the fresh ones.
 */
package meldatro.simlink;

import meldatro.link.BaseCom;
import meldatro.link.CLConnection;
import meldatro.link.CLExceptions;
import meldatro.link.CLMessage;
import meldatro.link.ExtendedCodeSymbolReader;
import meldatro.tools.ApplicationOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.jdom.Document;

/**
 * CodeLink simulation based interface.
 * Answers CodeLink messages from a simulated target memory instead of a real connection.
 *
 * @see CLConnection
 */
public class SimCom extends BaseCom implements CLConnection {

	/**
	 * Four GUID words from the symbol document, returned as arguments 0 to 3 of the GET_CUID_CMD
	 * reply.
	 */
	private int[] simGUID;
	/**
	 * Set by ASSIGN_TOKEN_CMD on the caller's thread and read by TokenSender on the timer thread;
	 * TokenSender pushes nothing until this becomes true.
	 */
	boolean tokenAssigned;
	int currentToken;
	Timer timer;
	TokenSender tokenSender;
	VarviewSim varviewSim;
	/**
	 * Keys are Long.toString of the address, so address 65568 is stored under "65568"; getSymbol
	 * and putSymbol are synchronized because both threads reach this map.
	 */
	private Map<String, SymbolMirror> symbolMap;

	final int TOKEN_SENDER_PERIOD_MS = 100;
	final int VARVIEW_SIM_PERIOD_MS = 50;  //20Hz
	private VarviewSet varviewSet = new VarviewSet();
	/**
	 * -1 before any viewer command, 0 while VIEWER_ADD_VAR commands are collecting symbols, 1 once
	 * UP_ONE_CMD has started sending; the first add after state 1 clears the set and starts a new
	 * one.
	 */
	private int varviewState = -1;

	//CodeLink command ids
	static final int WRITE_WORD_CMD = 51;
	static final int VIEWER_ADD_VAR_CMD = 20;
	static final int WRITE_WORD_32_CMD = 50;
	static final int VIEWER_ADD_VAR_32_CMD = 52;
	static final int WRITE_ARRAY_CMD = 53;
	static final int READ_ARRAY_CMD = 54;
	static final int UP_ONE_CMD = 21;
	static final int VALIDATE_CMD = 33;

	public SimCom(String i_name, Document theDoc) {
		super(i_name);

		///Load the data in from the symbol xml table
		String guidStr = ExtendedCodeSymbolReader.getTempBuildGUID(theDoc);
		// Only the first four elements are used, in the GET_CUID_CMD reply.
		simGUID = ExtendedCodeSymbolReader.getTempBuildGUIDAsInt(theDoc);
		symbolMap = new HashMap<String, SymbolMirror>();
		ExtendedCodeSymbolReader csr = new ExtendedCodeSymbolReader();
		int res = csr.loadXML(theDoc, guidStr);
		if (res==0) {
			System.out.println("Loaded Symbol Information!!!");
		}
	}

	//Methods for Sending and Receiving
	//---------------------------------
	public void send(CLMessage m) {
		simTarget(m);
	}

	/**
	 * Starts the token sender and variable view simulation timers.
	 *
	 * @param port not used by the simulation
	 * @return always true
	 */
	public boolean open(String port) {
		// Clears any earlier token, so tokens are pushed again only after a new ASSIGN_TOKEN_CMD.
		tokenAssigned = false;
		timer = new Timer();
		tokenSender = new TokenSender();
		timer.schedule(tokenSender, 0, TOKEN_SENDER_PERIOD_MS);
		varviewSim = new VarviewSim();
		timer.schedule(varviewSim, 0, VARVIEW_SIM_PERIOD_MS);

		return true;
	}

	/**
	 * Stops the simulation timers.
	 */
	public void close() {
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Never returns null: an unknown address gets a new one-word mirror, which is stored, so reads
	 * also add entries to the map.
	 */
	synchronized SymbolMirror getSymbol(long address) {
		SymbolMirror symbol = symbolMap.get(Long.toString(address));
		if (symbol == null) {
			symbol = new SymbolMirror(address, 1);
			symbolMap.put(Long.toString(symbol.getAddress()), symbol);
		}

		return symbol;
	}

	synchronized void putSymbol(SymbolMirror s) {
		symbolMap.put(Long.toString(s.getAddress()), s);
	}

	/**
	 * getData throws until the mirror has been written once, and the catch turns that into the
	 * value 0.
	 */
	int readMem(long addr) {
		int rv = 0;
		SymbolMirror symbol = getSymbol(addr);
		if (symbol != null) {
			try {
				int[] data = symbol.getData();
				rv = data[0];
			} catch (IOException e) {
			}
		}

		return rv;
	}

	/**
	 * The mirror has length 1, so this single word fills it and is published right away.
	 */
	void writeMem(long addr, int data) {
		SymbolMirror symbol = getSymbol(addr);
		if (symbol == null) {
			symbol = new SymbolMirror(addr, 1);
			putSymbol(symbol);
		}

		int[] buf = new int[1];
		buf[0] = data;
		try {
			symbol.dataIn(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void simTarget(CLMessage msg) {
		int cmd = msg.getCmd();

		try {
			switch (cmd) {
				case ASSIGN_TOKEN_CMD:
					tokenAssigned = true;
					currentToken = msg.getArg(0);
					break;
				case GET_CUID_CMD: {
					CLMessage msgRet = new CLMessage(8, GET_CUID_CMD);
					msgRet.setArg(0, simGUID[0]);
					msgRet.setArg(1, simGUID[1]);
					msgRet.setArg(2, simGUID[2]);
					msgRet.setArg(3, simGUID[3]);
					msgRet.setArg(4, 0);                                //guid type, ie, boot, app, simulator
					msgRet.setArg(5, varviewSet.MAX_VARVIEW_VARS);      //max amt of display variables
					msgRet.setArg(6, 10);                               //max sample frequency, variables
					msgRet.setArg(7, 40);                               //max sampling frequency, messages
					rlInBuf.remoteBufPush(msgRet);
				}
				break;

				case VIEWER_ADD_VAR_CMD:
				case VIEWER_ADD_VAR_32_CMD:
					long addr;
					int type;
					int sigMag;
					if (cmd == VIEWER_ADD_VAR_32_CMD) {
						// Joins two 16-bit halves into one address, e.g. arg0 = 1, arg1 = 32 gives
						// 1 * 65536 + 32 = 65568.
						addr = msg.getArg(0) * 65536 + msg.getArg(1);
						type = msg.getArg(2);
						sigMag = msg.getArg(3);
					} else {
						addr = msg.getArg(0);
						type = msg.getArg(1);
						sigMag = msg.getArg(2);
					}

					// Any state other than 0 means this add starts a new viewer list, so old
					// symbols are dropped before the first new one is added.
					if (varviewState != 0) {
						varviewState = 0;
						varviewSet.removeAllSymbols();
					}

					// The set holds at most MAX_VARVIEW_VARS symbols; each add beyond that gets a
					// negative acknowledge with REMOTE_NA_BUFFER_OVERFLOW and the set is
					// unchanged.
					if (varviewSet.numberOfSymbols() < varviewSet.MAX_VARVIEW_VARS) {
						SymbolMirror symbol = getSymbol(addr);
						varviewSet.addSymbol(symbol);
						CLMessage msgReturn = new CLMessage(0, cmd);
						rlInBuf.remoteBufPush(msgReturn);
					} else {
						CLMessage msgReturn = new CLMessage(2, REMOTE_NEGATIVE_ACKNOWLEDGE_CMD);
						msgReturn.setArg(0, cmd);
						msgReturn.setArg(1, REMOTE_NA_BUFFER_OVERFLOW);
						rlInBuf.remoteBufPush(msgReturn);
					}
					break;

				case UP_ONE_CMD: {
					// Reports nothing until at least one add has set the state to 0.
					if (varviewState == 0 || varviewState == 1) {
						varviewState = 1;   //sending vars
						// Holding the set's own monitor blocks VarviewSim's getNextSymbol, so the
						// shared round-robin index moves only here and the loop visits each symbol
						// once.
						synchronized (varviewSet) {
						for (int i = 0; i < varviewSet.numberOfSymbols(); i++) {
							SymbolMirror symbol = varviewSet.getNextSymbol();
							// Skips symbols not updated in the last 60 s, including those never
							// updated, whose lastUpdated of 0 makes them always expired; this also
							// keeps getData below from throwing for them.
							if (symbol.hasExpired(60000)) {
								// Stale symbols are skipped
								continue;
							}
							try {
								addr = symbol.getAddress();
								int len = symbol.getLength();
								CLMessage msgReturn = new CLMessage(2 + len, READ_WORD_32_CMD);
								// Splits the address back into halves, e.g. 65568 gives MSW 1 and
								// LSW 32.
								msgReturn.setArg(0, (int) ((addr / 65536) & 0xFFFF));   //MSW
								msgReturn.setArg(1, (int) (addr & 0xFFFF));             //LSW
								for (int j = 0; j < len; j++) {
									msgReturn.setArg(2 + j, symbol.getData()[j]);
								}
								rlInBuf.remoteBufPush(msgReturn);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						}
					}
				}
				break;

				case VALIDATE_CMD:
					break;

				case READ_WORD_CMD: {
					addr = msg.getArg(0);
					CLMessage msgReturn = new CLMessage(2, READ_WORD_CMD);
					msgReturn.setArg(0, (int) addr);
					msgReturn.setArg(1, readMem(addr));
					rlInBuf.remoteBufPush(msgReturn);
				}
				break;

				case WRITE_WORD_CMD: {
					addr = msg.getArg(0);
					int data = msg.getArg(1);
					writeMem(addr, data);
					// The reply reports the read-back value as a READ_WORD_CMD message, not as a
					// write acknowledge.
					CLMessage msgReturn = new CLMessage(2, READ_WORD_CMD);
					msgReturn.setArg(0, (int) addr);
					msgReturn.setArg(1, readMem(addr));
					rlInBuf.remoteBufPush(msgReturn);
				}
				break;

				case READ_WORD_32_CMD: {
					addr = msg.getArg(0) * 65536 + msg.getArg(1);
					CLMessage msgReturn = new CLMessage(3, READ_WORD_32_CMD);
					msgReturn.setArg(0, msg.getArg(0));
					msgReturn.setArg(1, msg.getArg(1));
					msgReturn.setArg(2, readMem(addr));
					rlInBuf.remoteBufPush(msgReturn);
				}
				break;

				case WRITE_WORD_32_CMD: {
					addr = msg.getArg(0) * 65536 + msg.getArg(1);
					int data = msg.getArg(2);
					writeMem(addr, data);
					CLMessage msgReturn = new CLMessage(3, READ_WORD_32_CMD);
					msgReturn.setArg(0, msg.getArg(0));
					msgReturn.setArg(1, msg.getArg(1));
					msgReturn.setArg(2, readMem(addr));
					rlInBuf.remoteBufPush(msgReturn);
				}

				break;

				case WRITE_ARRAY_CMD: {
					addr = msg.getArg(0) * 65536 + msg.getArg(1);
					int len = msg.getArg(2);
					int arrayWidth = msg.getArg(3);
					// Data words start at argument 4, so a message with 6 arguments writes 2
					// words, to addr and addr + 1, each in its own one-word mirror.
					int amt = msg.getArgs().length - 4;
					CLMessage msgReturn = new CLMessage(2 + amt, READ_WORD_32_CMD);
					msgReturn.setArg(0, msg.getArg(0));
					msgReturn.setArg(1, msg.getArg(1));
					for (int i = 0; i < amt; i++) {
						writeMem(addr + i, msg.getArg(4 + i));
						msgReturn.setArg(2 + i, readMem(addr + i));
					}
					rlInBuf.remoteBufPush(msgReturn);
				}
				break;

				case READ_ARRAY_CMD: {
					addr = msg.getArg(0) * 65536 + msg.getArg(1);
					int len = msg.getArg(2);
					// The count comes from argument 3; words never written come back as 0.
					int actualLength = msg.getArg(3);

					CLMessage msgReturn = new CLMessage(2 + actualLength, READ_WORD_32_CMD);
					msgReturn.setArg(0, msg.getArg(0));
					msgReturn.setArg(1, msg.getArg(1));
					for (int i = 0; i < actualLength; i++) {
						int data = readMem(addr + i);
						msgReturn.setArg(2 + i, data);
					}
					rlInBuf.remoteBufPush(msgReturn);
				}
				break;

				default: {
					// Any command not handled above is answered with a negative acknowledge naming
					// it as unsupported.
					CLMessage msgReturn = new CLMessage(2, REMOTE_NEGATIVE_ACKNOWLEDGE_CMD);
					msgReturn.setArg(0, cmd);
					msgReturn.setArg(1, REMOTE_NA_MSG_UNSUPPORTED);
					rlInBuf.remoteBufPush(msgReturn);
				}
			}
		}

		catch (CLExceptions.ArgIndexOutOfBoundsException aoobe) {
			// Report a malformed message.
			aoobe.printStackTrace();
			// Replies already pushed before the failing argument access stay in rlInBuf; later
			// replies for this message are not sent.
			ApplicationOutput.println("Communication Error (invalid message length or MeldaTro bug)!");

		}
	}

	class VarviewSet {
		/**
		 * Round-robin set of symbols shown in the variable viewer.
		 */

		final int MAX_VARVIEW_VARS = 20;
		private Vector<SymbolMirror> viewVect;
		private int index;

		public VarviewSet() {
			viewVect = new Vector<SymbolMirror>();
			index = 0;
		}

		public synchronized int numberOfSymbols() {
			return viewVect.size();
		}

		public synchronized void addSymbol(SymbolMirror symbol) {
			viewVect.addElement(symbol);
		}

		public synchronized void removeSymbol(SymbolMirror symbol) {
			viewVect.removeElement(symbol);
		}

		public synchronized void removeAllSymbols() {
			viewVect.removeAllElements();
			index = 0;
		}

		/**
		 * Round-robin: the index wraps to 0 once it passes the end, which also covers a set that
		 * shrank since the last call.
		 */
		public synchronized SymbolMirror getNextSymbol() {
			if (viewVect.size() == 0) {
				return null;
			}

			if (index >= viewVect.size()) {
				index = 0;
			}

			SymbolMirror symbol = viewVect.get(index);
			index++;
			return symbol;
		}
	}

	/**
	 * Each run writes a random value from 0 to 65534 into the next viewed symbol, so with 20
	 * symbols at 50 ms each one is refreshed about once a second and stays within UP_ONE_CMD's 60
	 * s limit.
	 */
	class VarviewSim extends TimerTask {
		boolean stopRequest = false;

		public void run() {
			if (stopRequest) {
				cancel();
				stopRequest = false;
			} else {
				SymbolMirror symbol = varviewSet.getNextSymbol();
				if (symbol != null) {
					int[] buf = new int[1];
					buf[0] = (int) (Math.random() * 65535);
					try {
						symbol.dataIn(buf);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	class TokenSender extends TimerTask {
		boolean stopRequest = false;

		public void run() {
			if (stopRequest) {
				cancel();
				stopRequest = false;
			} else if (tokenAssigned) {
				// Pushes the token assigned by the last ASSIGN_TOKEN_CMD as a one-argument
				// TOKEN_CMD message, once every 100 ms.
				CLMessage msg = new CLMessage(1, TOKEN_CMD);
				msg.setArg(0, currentToken);
				rlInBuf.remoteBufPush(msg);
			}
		}

	}

	class SymbolMirror {
		///Mirrors a block of target memory of the given length in words
		private long address;
		private int len;
		private int[] data;
		private long lastUpdated;
		private int writeIndex = 0;
		private int[] inBuffer;

		public SymbolMirror(long addr, int length) {
			address = addr;
			len = length;
			lastUpdated = 0;
			writeIndex = 0;
			inBuffer = new int[len];
			data = new int[len];
		}

		long getAddress() {
			return address;
		}

		int getLength() {
			return len;
		}

		synchronized boolean hasExpired(long maxAgeMs) {
			return (System.currentTimeMillis() > (lastUpdated + maxAgeMs));
		}

		/**
		 * Words gather in inBuffer and are copied to data only when len words have arrived, so a
		 * reader never sees a partly filled block; more words than remain throw before anything is
		 * published.
		 */
		public synchronized void dataIn(int[] buf) throws IOException {
			///Fills the buffer one word at a time; data is published once it's full

			for (int i = 0; i < buf.length; i++) {
				if (writeIndex >= len) {
					throw new IOException();
				}
				inBuffer[writeIndex] = buf[i];
				writeIndex++;
			}

			//Check the fill status of the buffer
			if (writeIndex == len) {
				for (int i = 0; i < len; i++) {
					data[i] = inBuffer[i];
				}
				writeIndex = 0;
				// Stamping the time both marks the data as valid for getData and restarts the
				// expiry age used by hasExpired.
				lastUpdated = System.currentTimeMillis();
			}

		}

		public synchronized int[] getData() throws IOException {
			///Data validity checks
			if (lastUpdated == 0) {
				//not updated at all yet
				throw new IOException();
			}
			// Returns the internal array itself, so callers see later updates made through dataIn.
			return data;
		}
	}

}
