package meldatro.link;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.MainIO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 *Slightly higher level communication facility between Host and Target<br>
 */
public abstract class BaseCom implements CLConnection {

  /**
   * Each link-monitor round runs every 500 ms, so the ten rounds used by connect give up after
   * roughly five seconds.
   */
  private final int LINK_MONITOR_PERIOD_MS = 500;
  /**
   * Used both as the silence limit before contact is declared lost and as the period of callback
   * timers, which cancel themselves after their first run anyway.
   */
  private final int     CONTACT_TIMEOUT_MS = 1000;
  private boolean       serviceAvailable;
  private String        host;
  private int           RAVersion;
  private int           RAViewMaxVar;
  private int           RAScopeMaxVar;
  private int           RAScopeBufferSize;
  private int           RALowLevelBufferSize = 0;
  private int[]         RAAppConfigurationBlock = {};
  public CLMessageBuffer rlOutBuf;
  public CLMessageBuffer rlInBuf;
  private Map<String, Vector<CLSymbol>> addressLookUp;
  private Map<String, CallbackTimer>    callBackMap;
  private Map<String, CallbackRecord> txCallBackMap;
  private Timer                 timeoutTimer;
  private Timer                 monitorTimer;
  private LinkMonitor           linkMonitor;
  private MessageReceiveThread  rxThread;
  /**
   * Stays -1 until connect picks a token.
   */
  private int                   remoteIDAssigned = -1;
  private int                   remoteID;
  private String                codeGUID;
  private boolean               tokenIsValid = false;
  private boolean               linkIsValid = false;
  private long                  lastContactTime;
  private long                  lastTokenTime;
  private Map<String, ExtendedCodeSymbol> symbols;


  /**Read one word.<br>Arg0: address<br>
   */
  public static final int READ_WORD_CMD       = 0x01;
  /**Read one word.<br>Arg0: address_high<br>Arg1: address_low<br>
   */
  public static final int READ_WORD_32_CMD    = 0x31;
  /**Start of session.<br>Arg0: token<br>
   */
  public static final int ASSIGN_TOKEN_CMD    = 0x03;
  /**Recover CUID<br>
   */
  public static final int GET_CUID_CMD        = 0x04;
  /**Signals an error with sent command<br>Arg0: cmd code<br>Arg1: error code:<br>
   * REMOTE_NA_MSG_UNSUPPORTED 18<br>
   * REMOTE_NA_ILLEGAL_ADDRESS 19<br>
   * REMOTE_NA_ACCESS_DENIED 20<br>
   * REMOTE_NA_OPT_UNSUPPORTED 21<br>
   * REMOTE_NA_BUFFER_OVERFLOW 22<br>
   *
   * Optional:<br>
   * Arg2: Address high<br>
   * Arg3: Address low<br>
   */
  public static final int REMOTE_NEGATIVE_ACKNOWLEDGE_CMD = 0x7F;
  /**Transmitted after ASSIGN_TOKEN_CMD. This signals the 'accepted' token.<br>Arg0: token<br>
   */
  public static final int TOKEN_CMD           = 0xF0;
  /**Transmitted when a command was received with wrong CRC.<br>
   */
  public static final int CRC_ERROR_CMD       = 0xFD;
  /**Transmitted when incoming buffer is full.<br>
   */
  public static final int BUFFER_OVERFLOW_CMD = 0xFC;
  /**Negative acknowledge reason: command not supported<br>
   */
  public static final int REMOTE_NA_MSG_UNSUPPORTED  = 0x12;
  /**Negative acknowledge reason: illegal address<br>
   */
  public static final int REMOTE_NA_ILLEGAL_ADDRESS  = 0x13;
  /**Negative acknowledge reason: access denied<br>
   */
  public static final int REMOTE_NA_ACCESS_DENIED    = 0x14;
  /**Negative acknowledge reason: option not supported<br>
   */
  public static final int REMOTE_NA_OPT_UNSUPPORTED  = 0x15;
  /**Negative acknowledge reason: buffer overflow<br>
   */
  public static final int REMOTE_NA_BUFFER_OVERFLOW  = 0x16;
  /**Negative acknowledge reason generated on the host when a callback times out<br>
   */
  public static final int REMOTE_NA_RESPONSE_TIMEOUT = 0xFF;


  /** Constructor - Create a Basic Communication link.
   */
  public BaseCom(String host) {
    System.out.println("*** Running BaseCom ***");
    this.host = host;
    rlOutBuf    = new CLMessageBuffer();
    rlInBuf     = new CLMessageBuffer();

    linkIsValid = false;
    codeGUID    = null;

    callBackMap   = new HashMap<String, CallbackTimer>();
    txCallBackMap = new HashMap<String, CallbackRecord>();

    addressLookUp = new HashMap<String, Vector<CLSymbol>>();
    timeoutTimer  = new Timer();
  }

  abstract public boolean open(String v24portName);
  abstract public void close();
  abstract public void send(CLMessage message);


  public String getHostID() {
    return host;
  }

  /** Open/initialise the communication channel established by the subclass.<br>
   * Open the communication channel.<br>
   * Assumes the host variable is set up correctly before invoked.<br>
   * Also starts the remote receive thread rxThread for handling messages received over the communication channel.<br>
   * Does not complete until a link is established and the codeGUID has been read from the remote system,
   * or the link monitor gives up.<br>
   * @throws CouldNotOpenPortException
   * @throws NoComponentDetectedException
   */
  public void connect(String codeGUID) throws CLExceptions.CouldNotOpenPortException, CLExceptions.NoComponentDetectedException {

    ApplicationOutput.println("Connecting to: " + host);

    if (!open(host)) {
      throw (new CLExceptions()).new CouldNotOpenPortException();
    }
    // The token falls in 0 to 65534, because the cast truncates a product below 65535. It must be
    // set before the link monitor starts sending it and before replies are compared against it.
    remoteIDAssigned = (int)(65535*Math.random());
    ApplicationOutput.println("Assigned Token: " + Integer.toHexString(remoteIDAssigned));

    tokenIsValid = false;
    linkIsValid = false;
    this.codeGUID=codeGUID;
    rxThread = new MessageReceiveThread();
    rxThread.start();
    // A cancelled Timer cannot schedule again, so it is replaced. Cancelling it also drops any
    // callback timeouts still pending from an earlier connection.
    timeoutTimer.cancel();
    timeoutTimer = new Timer();
    monitorTimer = new Timer();
    linkMonitor = new LinkMonitor();
    // Token and CUID requests draw on this same counter, so ten rounds cover both phases together.
    linkMonitor.configure(10); // Give up after 10 token assignment and code ID requests
    monitorTimer.schedule(linkMonitor, 0, LINK_MONITOR_PERIOD_MS);
    // Polls every 50 ms. The loop ends when the CUID matches or when the monitor has used up its
    // rounds and left timeout at zero.
    while (!linkIsValid && linkMonitor.timeout != 0) {
      try {
        Thread.sleep(50);
      }
      catch (InterruptedException ie) {
        // Restores the interrupt flag. The link is still invalid here, so the check below throws
        // NoComponentDetectedException.
        Thread.currentThread().interrupt();
        break;
      }
    }
    if (linkIsValid) {
      ApplicationOutput.println("We have a valid link!!!");
    }

    if (!linkIsValid) {
      throw (new CLExceptions()).new NoComponentDetectedException();
    }
  }

  /** Close the communication channel established by the subclass.<br>
   */
  public void disconnect() {
    ApplicationOutput.println("Disconnected() from: " + host);
    // Each part is null until connect runs, so disconnect is allowed before any connect.
    if (rxThread      != null) {
      rxThread.requestStop();
    }
    if (timeoutTimer  != null) {
      timeoutTimer.cancel();
    }
    if (monitorTimer  != null) {
      monitorTimer.cancel();
    }

    linkIsValid = false;

    // Close comes last, after the receive thread and both timers have been told to stop.
    close();
  }


  public void assignSymbolTable(Map<String, ExtendedCodeSymbol> symbols) {
    this.symbols = symbols;

  }

  /** Return true/false if link is established to target
   * @return boolean
   */
  public boolean isConnected() {
    return linkIsValid;
  }

  /** Get successfully imported code uniqueID
   * @return String
   */
  public String getCodeGUID() {
    return codeGUID;
  }

  public int getRAVersion() {
    return RAVersion;
  }

  public int getRAViewMaxVar() {
    return RAViewMaxVar;
  }

  public int getRAScopeMaxVar() {
    return RAScopeMaxVar;
  }

  public int getRAScopeBufferSize() {
    return RAScopeBufferSize;
  }

  public int[] getRAAppConfigurationBlock() {
    return new int[0];
  }

  /** Allow generic receive processes to bind a callback to certain events
   * @param callBackCmd CLMessage mnemonic code to generate a callback for
   * @param back CLCallBack object to notify of arrival of specified mnemonic code
   */
  public void registerCallback(int callBackCmd, CLCallBack back) {
    registerCallback(callBackCmd, back, 0);
  }

  /** Allow generic receive processes to bind a callback to certain events
   * @param callBackCmd CLMessage mnemonic code to generate a callback for
   * @param back CLCallBack object to notify of arrival of specified mnemonic code
   * @param delay long milliseconds before  timer times out or -1 for no timeout
   */
  public void registerCallback(int callBackCmd, CLCallBack back, long delay) {
    if (back != null) {

      synchronized (callBackMap) {
        CallbackTimer timer = new CallbackTimer();
        timer.configure(callBackCmd, back);
        // Keyed by the decimal string of the command, so each command has at most one callback and
        // a new registration replaces the old map entry.
        callBackMap.put(Integer.toString(callBackCmd), timer);
        // A delay of 0 or -1 schedules nothing, so the callback waits for its response without any
        // timeout.
        if (delay > 0) {
          timeoutTimer.schedule(timer, delay, CONTACT_TIMEOUT_MS);
        }
        callBackMap.notifyAll();
      }
    }
  }

  /** Remove Callback binding from CLMessage
   * @param callBackCmd CLMessage mnemonic code
   */
  public void retireCallback(int callBackCmd) {
    synchronized (callBackMap) {
      CallbackTimer timer = callBackMap.get(Integer.toString(callBackCmd));
      if (timer != null) {
        // Disarming also silences a timer that has already been scheduled, so it reports no
        // timeout if it still runs.
        timer.armed=false;
        callBackMap.remove(Integer.toString(callBackCmd));
      }
      callBackMap.notifyAll();
    }
  }

  /** Register a symbol for processing when a returned message arrives
   * @param symbol CLSymbol object
   */
  public synchronized void registerSymbol(CLSymbol symbol) {
    String tempString="";
    Vector<CLSymbol> tempO;
    // Keys are lowercase hex without leading zeros, e.g. address 0x1A2B gives "1a2b". Every lookup
    // must build its key the same way.
    tempString = Long.toHexString(symbol.getAddress());
    // Do we already have an entry for this address ?
    tempO = addressLookUp.get(tempString);
    if (tempO == null) {
      // Then we need to enter it
      tempO = new Vector<CLSymbol>();
      addressLookUp.put(tempString, tempO);
    }
    // Grab a pointer to the list for this address
    // and add it to the list if it is not already there
    if (!tempO.contains(symbol)) {
      tempO.addElement(symbol);
    }
    // Fire in new data
    notifyAll();
  }

  /** Return a vector of symbols that are using the specified address
   * @param address long address to find in the lookup map
   * @return Vector
   */
  public synchronized Vector<CLSymbol> getRegisteredSymbols(long address){
    // Returns the live list, or null if the address was never registered. A list emptied by
    // retireSymbol is still returned.
    return addressLookUp.get(Long.toHexString(address));
  }

  /** Remove the specified symbol from the address match
   * @param symbol CLSymbol
   */
  public synchronized void retireSymbol(CLSymbol symbol) {
    String             tempString;
    Vector<CLSymbol>   tempList;

    tempString=Long.toHexString(symbol.getAddress());
    tempList = addressLookUp.get(tempString);
    if (tempList != null) {
      tempList.remove(symbol);
    }
    notifyAll();
  }

  /** Remove all references to the address mapping
   */
  public synchronized void retireAllSymbols() {
    // Replace the whole map; anyone still holding the old lists must abandon them
    addressLookUp = new HashMap<String, Vector<CLSymbol>>();
    notifyAll();
  }

  /** Send the specified message of the queue and allow a timed CLCallBack object to
   * be registered which is fired off when a timeout occurs.
   * @param message CLMessage
   * @param responseCmd int CLMessage mnemonic code for wait on response
   * @param back CLCallBack object to fire when notification back received
   * @return boolean should always return true
   */
  public boolean sendMessage(CLMessage message, int responseCmd, CLCallBack back) {
    return sendMessage(message, responseCmd, back, 0);
  }

  /** Send the specified message of the queue and allow a timed CLCallBack object to
   * be registered which is fired off when a timeout occurs.
   * @param message CLMessage
   * @param responseCmd int CLMessage mnemonic code for wait on response
   * @param back CLCallBack object to fire when notification back received
   * @param delay long milliseconds before timer times out or -1 for no timeout
   * @return boolean should always return true
   */
  public boolean sendMessage(CLMessage message, int responseCmd, CLCallBack back, long delay) {
    if (back != null) {
      // The callback is registered before queuing, so a quick response still finds it.
      registerCombinedCallback(message.getCmd(), responseCmd, back, delay);
    }
    // The message is only queued here. It is sent later, one message for each valid token
    // received.
    rlOutBuf.remoteBufPush(message);
    return true;
  }

  public CLCallBack getCallback(int callBackCmd) {
    CallbackTimer   temp;
    CLCallBack object;

    object = null;
    synchronized (callBackMap) {
      temp = callBackMap.get(Integer.toString(callBackCmd));
      if (temp != null) {
        object = temp.callBack;
      }
      callBackMap.notifyAll();
    }
    return object;
  }

  /** Register a callback for notification when a REMOTE_NEGATIVE_ACKNOWLEDGE is received to the
   * specified transmit command.
   * @param sendCmd int command code of transmit to monitor
   * @param back CLCallBack object to notify of REMOTE_NEGATIVE_ACKNOWLEDGE
   */
  public void registerNACallback(int sendCmd, CLCallBack back) {
    if (back != null) {
      synchronized (txCallBackMap) {
        txCallBackMap.put(Integer.toString(sendCmd), new CallbackRecord(sendCmd, 0, back));
        txCallBackMap.notifyAll();
      }
    }
  }

  /** Register a callback for notification when a REMOTE_NEGATIVE_ACKNOWLEDGE is received to the
   * specified transmit command.
   * @param sendCmd int command code of transmit to monitor
   * @param responseCmd int response code of command
   * @param back CLCallBack object to notify of REMOTE_NEGATIVE_ACKNOWLEDGE
   */
  public void registerCombinedCallback(int sendCmd, int responseCmd, CLCallBack back, long delay) {
    if (back != null) {
      registerCallback(responseCmd, back, delay);
      synchronized (txCallBackMap) {
        txCallBackMap.put(Integer.toString(sendCmd), new CallbackRecord(sendCmd, responseCmd, back));
        txCallBackMap.notifyAll();
      }
    }
  }

  /** Remove REMOTE_NEGATIVE_ACKNOWLEDGE processing for command
   * @param sendCmd int command code to bind to
   */
  public void retireNACallback(int sendCmd) {
    synchronized (txCallBackMap) {
      txCallBackMap.remove(Integer.toString(sendCmd));
      txCallBackMap.notifyAll();
    }
  }

  /** Return the client specified CLCallBack object bound to the specified command
   * @param sendCmd int send command code to return the CLCallBack object from
   * @return CLCallBack
   */
  public CLCallBack getNACallback(int sendCmd) {
   CallbackRecord object;

    object = null;
    synchronized (txCallBackMap) {
      object = txCallBackMap.get(Integer.toString(sendCmd));
      txCallBackMap.notifyAll();
    }
    if (object != null) {
      return object.callBack;
    }
    return null;
  }

  private void remoteHandler(CLMessage message) {

    // Lets handle the low level stuff then let the class
    // that extends me have anything that remains
    try {
      switch (message.getCmd()) {
        case TOKEN_CMD:
          try {
            remoteID = message.getArg(0);
            // Only the token handed out by this host counts. Any other value leaves the link state
            // unchanged.
            if (remoteID == remoteIDAssigned) {
              tokenIsValid  = true;
              lastTokenTime = lastContactTime;
              // This paces the host by the target: one queued message goes out per token, and only
              // after the CUID has been accepted.
              if (linkIsValid && (rlOutBuf.remoteBufAvailable() > 0)) {
                send(rlOutBuf.remoteBufPop());
              }
            }
          }
          catch (CLExceptions.ArgIndexOutOfBoundsException aoobe) {
            aoobe.printStackTrace();
          }
          break;
        case CRC_ERROR_CMD:
          ApplicationOutput.println("Target reports CRC-Error");
          break;
        default:
          remoteEvent(message);
          // No Match so give it to derived class to have a chance
          break;
      }
    }
    catch (CLExceptions.ArgIndexOutOfBoundsException aoobe) {
        // Catches too-short argument lists thrown from remoteEvent, e.g. a GET_CUID reply with
        // fewer than eight args. In that case linkIsValid is left unchanged.
        ApplicationOutput.println("Invalid data length (" + message.getArgs().length + ") for cmd: 0x" + Integer.toHexString(message.getCmd()));
    }
  }

  /** This method is called when all command processing has been unsuccessful
   * @param message CLMessage
   * @throws CLExceptions.ArgIndexOutOfBoundsException not really thrown, should be handled by caller
   */
  public void remoteEvent(CLMessage message) throws CLExceptions.ArgIndexOutOfBoundsException {
    long  address;
    int   index, dataIndex, dataSize;
    int   temp, tempType, failedCmd;
    CLCallBack callBack;
    Vector<CLSymbol> dataList;
    CLSymbol symbol;

    switch (message.getCmd()) {
      case READ_WORD_CMD:
      case READ_WORD_32_CMD:
        if (addressLookUp.size() != 0) {  //If avoids numerous useless lookups throughout RA communication.
          if (message.getCmd() == READ_WORD_32_CMD) {
            // For a 32-bit address, arg0 is the high word and arg1 the low word, e.g. 0x0002 and
            // 0x1234 give 0x21234. The cast keeps the multiply in long, so an int cannot overflow.
            address   = message.getArg(1) + (long)message.getArg(0) * 0x10000;
            dataIndex = 2;
          } else {
            address   = message.getArg(0);
            dataIndex = 1;
          }
          // All args after the address are data words, and each registered symbol receives every
          // one of them in order.
          dataSize  = message.getArgs().length - dataIndex;

        /* Now lets find out who (if anyone) cares about this address */
          dataList = getRegisteredSymbols(address);
          if (dataList != null) {
            synchronized (dataList) {
              temp = 0;
              while (temp < dataList.size()) {

                symbol=dataList.get(temp);
                // Waiters on the symbol are woken once all words for this message have been
                // delivered.
                synchronized (symbol) {

                // Process each data element
                  for (index=0; index<dataSize; index++)
                    symbol.dataIn(message.getArg(dataIndex + index));

                  symbol.notifyAll();
                  ++temp;
                }
              }
            }
          } else {
              MainIO.statusWriteLn(String.format("Invalid VARIABLE: 0x%08x", address));
          }
        }
        break;
      case GET_CUID_CMD:
        // Args 0 to 3 each carry two bytes, high byte first, e.g. arg0 0x1234 gives "12-34".
        String uniqueID = String.format("%02X-%02X-%02X-%02X-%02X-%02X-%02X-%02X"
                                      ,(message.getArg(0) >> 8) & 0xFF
                                      , message.getArg(0) & 0xFF
                                      ,(message.getArg(1) >> 8) & 0xFF
                                      , message.getArg(1) & 0xFF
                                      ,(message.getArg(2) >> 8) & 0xFF
                                      , message.getArg(2) & 0xFF
                                      ,(message.getArg(3) >> 8) & 0xFF
                                      , message.getArg(3) & 0xFF);

        ApplicationOutput.println("Received CUID: " + uniqueID);

        // Args 4 to 7 are required, while arg 8 and everything after it are optional.
        RAVersion               = message.getArg(4);
        RAViewMaxVar            = message.getArg(5);
        RAScopeMaxVar           = message.getArg(6);
        RAScopeBufferSize       = message.getArg(7);
        if(message.getArgs().length > 8){
          RALowLevelBufferSize  = message.getArg(8);
        }else{
          RALowLevelBufferSize  = 20; //Default when the target does not report a buffer size.
        }

        index                       = 9; // Index of first word in configuration block.
        // The configuration block is whatever follows arg 8, e.g. 12 args give a 3-word block.
        // With fewer than 9 args the size comes out negative and is clamped to zero.
        int RAAppConfigurationBlockSize  = message.getArgs().length - index;

        if(RAAppConfigurationBlockSize < 0) //At minimum configuration block can be of zero length.
          RAAppConfigurationBlockSize = 0;

        RAAppConfigurationBlock = new int[RAAppConfigurationBlockSize];
        for (dataIndex = 0; dataIndex < RAAppConfigurationBlockSize; dataIndex++) {
            RAAppConfigurationBlock[dataIndex] = message.getArg(index + dataIndex);
        }
        // A null codeGUID accepts whatever the target reports. Otherwise a mismatch leaves the
        // link invalid, so the monitor keeps requesting the CUID until its rounds run out.
        if (codeGUID == null) {
          codeGUID     = uniqueID;
          linkIsValid  = true;
        } else if (codeGUID.equals(uniqueID)) {
          linkIsValid = true;
        } else {
          linkIsValid = false;
        }
        break;
      case REMOTE_NEGATIVE_ACKNOWLEDGE_CMD:
        failedCmd = message.getArg(0);
        switch(tempType = message.getArg(1)) {
          case REMOTE_NA_MSG_UNSUPPORTED:
            MainIO.statusWriteLn("Target reports command not supported: 0x" + Integer.toHexString(failedCmd));
            // The NA callback is retired before it is invoked, so it fires once. Only this reason
            // notifies a callback; the other reasons are just reported.
            callBack = getNACallback(failedCmd);
            retireNACallback(failedCmd);
            if (callBack != null) {
              callBack.callBack(message);
            }
            break;
          case REMOTE_NA_ILLEGAL_ADDRESS:
            // As with READ_WORD_32, arg2 is the high word and arg3 the low word.
            address = (long)message.getArg(2) * 0x10000 + message.getArg(3);
            MainIO.statusWriteLn("Target reports illegal address: 0x" + Long.toHexString(address) + " for cmd: 0x" + Integer.toHexString(failedCmd));
            break;
          case REMOTE_NA_ACCESS_DENIED:
            address = (long)message.getArg(2) * 0x10000 + message.getArg(3);
            MainIO.statusWriteLn("Target reports access denied at: 0x" + Long.toHexString(address) + " for cmd: 0x" + Integer.toHexString(failedCmd));
            break;
          case REMOTE_NA_OPT_UNSUPPORTED:
            address = (long)message.getArg(2) * 0x10000 + message.getArg(3);
            MainIO.statusWriteLn("Target reports option not supported for cmd: 0x" + Integer.toHexString(failedCmd) + " and address: 0x" + Long.toHexString(address));
            break;
          case REMOTE_NA_BUFFER_OVERFLOW:
            MainIO.statusWriteLn("Target reports buffer overflow for cmd: 0x" + Integer.toHexString(failedCmd));
            break;
          default:
            MainIO.statusWriteLn("Unkown N/A reponse from target: 0x" + Integer.toHexString(tempType));
            break;
        }
        break;
      default:
        callBack = getCallback(message.getCmd());
        if (callBack != null) {
          // Retiring before the call makes the callback fire once and lets it register itself
          // again from inside callBack.
          retireCallback(message.getCmd());
          callBack.callBack(message);
        }
    }
  }

  /** CLMessage Callback listener Object for upper layer callbacks
   */
  class CallbackTimer extends TimerTask {
    int callBackCmd;
    CLCallBack callBack;
    boolean armed = false;

    /** Configure timer properties
     * @param callBackCmd int message command code
     * @param callBack CLCallBack object (callback listener)
     */
    public void configure(int callBackCmd, CLCallBack callBack) {
      this.callBackCmd=callBackCmd;
      this.callBack=callBack;
      armed=true;
    }

    /** invoked when timer has expired, make response message 'unique' from a normal CMD_REMOTE_NEGATIVE_ACKNOWLEDGE message by the presence of
     * REMOTE_NA_RESPONSE_TIMEOUT command arg
     */
    public void run() {
      CLMessage tempMessage;

      // Cancelling on the first run means the timer fires at most once, whatever period it was
      // scheduled with.
      cancel(); // Kill ourself
      // Do callback, perhaps in future we should send back if still armed
      // to tell caller move is finished
      if (armed) {
        // Arg0 holds the response code being waited for, which is the code the timer was
        // registered under, not the command that was sent.
        tempMessage = new CLMessage(2, REMOTE_NEGATIVE_ACKNOWLEDGE_CMD);
        tempMessage.setArg(0, callBackCmd);
        tempMessage.setArg(1, REMOTE_NA_RESPONSE_TIMEOUT);
        callBack.callBack(tempMessage);
      }
    }
  }

  /** Class for maintaining record of callback for callbacks specified by cmd
   */
  class CallbackRecord {
    /**
     * reponseCmd is 0 when the record comes from registerNACallback.
     */
    int        sendCmd, reponseCmd;
    CLCallBack callBack;

    /** Constructore
     * @param sendCmd int message command code to register callback to
     * @param reponseCmd int command code where only response variant is needed for
     * a callback listener
     * @param callBack CLCallBack object (callback listener)
     */
    public CallbackRecord(int sendCmd, int reponseCmd, CLCallBack callBack) {
      this.callBack = callBack;
      this.sendCmd  = sendCmd;
      this.reponseCmd = reponseCmd;
    }
  }

  /** Timer class to determine connection status
   */
  class LinkMonitor extends TimerTask {
    boolean stopRequest = false;
    int timeout;

    /** Configure timer properties
     * @param timeout int number of token and code ID requests before giving up (0 = infinite)
     */
    public void configure(int timeout) {
      this.timeout=timeout;
    }

    /** invoked when timer has expired
     */
    public void run() {

      // cancel time contains stop request
      if (stopRequest) {
        // The monitor stops one period after its counter reaches zero, because that round only
        // sets the request.
        cancel();
        stopRequest = false;
      } else if (!tokenIsValid) {
        // Until the token is accepted, the link is forced invalid and ASSIGN_TOKEN is resent every
        // period.
        lastContactTime = 0;
        lastTokenTime   = 0;
        linkIsValid     = false;
        ApplicationOutput.println("Assigning Token");

        CLMessage message = new CLMessage(1, ASSIGN_TOKEN_CMD);

        message.setArg(0, remoteIDAssigned);
        BaseCom.this.send(message);

        // Handle timeout
        if (timeout > 0) {
          --timeout;
          if (timeout == 0) {
            stopRequest = true;
          }
        }
      } else if (!linkIsValid) {
        ApplicationOutput.println("Retrieving GUID");

        CLMessage message = new CLMessage(0, GET_CUID_CMD);

        BaseCom.this.send(message);

        // The counter is only decremented while positive, so 0 or -1 means retry forever.
        if (timeout > 0 && --timeout == 0) {
          stopRequest = true;
        }
      } else if ((lastContactTime + CONTACT_TIMEOUT_MS) < System.currentTimeMillis()) {
        tokenIsValid=false;
        // -1 makes the reconnection retries unlimited, unlike the ten rounds used during connect.
        timeout=-1;
        ApplicationOutput.println("Lost contact w/ target...");

        // set all variables to particular values
        if (symbols != null) {
          ApplicationOutput.println("Resetting all symbols...");
          Iterator<?> i = symbols.keySet().iterator();

          while (i.hasNext()) {
            symbols.get(i.next()).reset();
          }
        }
      }
    }
  }

  /** Thread responsible for processing all messages sent from target to host. Some of
   * the low level routines are still handled in the calling context
   * such as assignment of a token and retreaval of the codeUID etc.
   */
  class MessageReceiveThread extends Thread{
    private volatile boolean stopRequest = false;

    public void requestStop() {
      stopRequest = true;
    }

    public void run() {
      stopRequest = false;

      try {
        while (!stopRequest) {
          synchronized (rlInBuf) {
            while (rlInBuf.remoteBufAvailable() == 0 && !stopRequest){
              // The bounded wait lets a stop request take effect within 200 ms even if nobody
              // calls notify.
              rlInBuf.wait(200);
            }
          }

          if (rlInBuf.remoteBufAvailable() > 0) {
            // Every received message, whatever its command, refreshes the contact time that the
            // link monitor checks.
            lastContactTime = System.currentTimeMillis();

            remoteHandler(rlInBuf.remoteBufPop());
          }
          Thread.yield();
        }
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
    }
  }

}
