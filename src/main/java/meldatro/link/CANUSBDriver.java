/*
 * Drives a serial CAN adapter through a line-based ASCII protocol. Commands and frames go out as
 * carriage-return-terminated strings, and incoming bytes are collected by saveIncoming until a
 * carriage return or bell ends a line, which parseCommand then dispatches. Received frames go to
 * the registered callback, which by default pushes them into CANin. Each command clears the shared
 * acknowledge flag, writes, and busy-waits until the parser sets that flag or the timer-driven
 * Watchdog expires. openCAN must run first, because it creates the watchdog that every wait
 * depends on.
 */
package meldatro.link;

import meldatro.tools.AppIO;
import meldatro.tools.ApplicationOutput;
import meldatro.tools.CSUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CANUSBDriver implements SerialPortClient, CANCallBack {

  AppIO app;

  ManagedSerialPort serialPort;

  CANCallBack regCANCallBack;

  /**
   * Holds the bytes of one incoming line, terminator included, starting at index 0.
   */
  byte[] inputBuffer = new byte[50];

  int inputBufferLength = 0;

  // Buffer for incoming messages
  CANMessageBuffer CANin = new CANMessageBuffer();

  Timer timer = new Timer(true);

  Watchdog wd;

  /**
   * Meanings: 0 means a reply is pending, 1 means acknowledged, and -1 means the adapter rang the
   * bell. It is volatile so that the spin in waitForAcknowledge sees the value parseCommand
   * writes.
   */
  volatile int acknowledge = 0;

//-----------------------------------------------------------------------------

  public CANUSBDriver(){
    // With this default, decoded frames land in CANin until registerCallBack swaps in another
    // receiver.
    regCANCallBack = this;
  }


  public CANMessageBuffer getMessageBuffer(){
    return CANin;
  }


  /**
   * Passes this driver as the client, so each received byte arrives through serialPortInputParser.
   * Returns false if the port is unknown or open throws.
   */
  public boolean openSerial(String port, int baudRate){

    // Check if specified port is available
    serialPort = SerialPortManager.getPort(port);

    if(serialPort != null){

      try {
        serialPort.open(baudRate, 8, 1, 0, this);
      }
      catch (IOException e) {
        e.printStackTrace();
        ApplicationOutput.println("Could not open port because "+e.getMessage());
        return false;
      }

      return true;

    } else {
      ApplicationOutput.println("Problem opening COM port: "+port);
      serialPort = null;
    }

    return false;

  } // openSerial

  //-----------------------------------------------------------------------------

  public boolean serialPortInputParser(int id){

    boolean returnValue = false;

    // A complete line is parsed and then the buffer is emptied, so the next byte starts a new
    // line.
    if(saveIncoming(id)){
      parseCommand();
      clearBuffer();
    }

    return returnValue;

  } // serialPortInputParser

 //-----------------------------------------------------------------------------

  public boolean sendSerialString(String outStr){

    try{
      serialPort.write(outStr.getBytes());
    }
    catch (IOException e) {
      System.err.println("OutputStream write error: " + e);
      return false;
    }

    return true;

  } // sendSerialString

 //-----------------------------------------------------------------------------

  public boolean saveIncoming(int id){

    boolean returnValue = false;

    // Discard a line that does not fit in the input buffer
    if(inputBufferLength >= inputBuffer.length){
      clearBuffer();
    }

    inputBuffer[inputBufferLength] = (byte)id;
    inputBufferLength++;

    // A carriage return (0x0D) or a bell (0x07) ends a line.
    if(id == 0x0D || id == 0x07){
      returnValue = true;
    }

    return returnValue;

  } // saveIncoming



 //-----------------------------------------------------------------------------

  public void parseCommand(){

    String inStr;

    // The first byte picks the handler. A bare terminator forms a one-byte line whose key is the
    // terminator itself.
    byte key = inputBuffer[0];
    // Decodes the whole 50-byte array, then keeps only the bytes of the current line, so leftovers
    // from longer earlier lines are cut off.
    inStr = new String(inputBuffer).substring(0, inputBufferLength);

    switch(key){

      case 't': case 'T': {
        CANMessage cmsg = new CANMessage();
        // Only frames that decode are timestamped and delivered.
        if (cmsg.decodeString(inStr)){
          cmsg.setRxTimeStamp();
          regCANCallBack.callBack(cmsg);
        }
        break;
      }

      case 'z': case 'Z':
        acknowledge = 1;
        break;

      // A -1 makes the waiting command return false at once instead of waiting for the timeout.
      case 0x07: // bell from CAN-USB
        acknowledge = -1;
        break;

      case 0x0D:
        acknowledge = 1;
        break;

      case 'N':
        System.out.println("Got Serial number.");
        break;

      case 'V':
        System.out.println("Got Version number.");
        break;

      default:
        System.out.println("Unknown command: " + key);
        break;

    }

  } // parseCommand

  //-----------------------------------------------------------------------------

  public void clearBuffer(){
    inputBufferLength = 0;
  }

  //-----------------------------------------------------------------------------

  public boolean waitForAcknowledge(){

    // Restarts the count for this wait. With 5 ticks on a 1000 ms period, a silent adapter gives
    // up after about 4 to 5 seconds. wd is null until openCAN runs.
    wd.reset();
    while(acknowledge == 0 && !wd.hasExpired()) Thread.yield();

    // Both a timeout, which leaves the flag at 0, and a bell (-1) yield false.
    if(acknowledge == 1){
      return true;
    } else {
      return false;
    }

  } // waitForAcknowledge

  //-----------------------------------------------------------------------------

  public boolean sendMessage(CANMessage cmsg){
    // Clearing the flag first stops an earlier reply from satisfying this wait. The transmit
    // timestamp is set only after an acknowledgement.
    acknowledge = 0;
    String outStr = cmsg.encodeToString()+'\r';
    sendSerialString(outStr);
    if(waitForAcknowledge()){
      cmsg.setTxTimeStamp();
      return true;
    } else {
      return false;
    }
  }

  //-----------------------------------------------------------------------------

  public boolean setBaudRate(int rate){

    String cmd = null;

    // For example, 500000 maps to "S6\r". Any unlisted rate returns false without sending
    // anything.
    switch (rate){
      case 10000      : cmd = "S0\r"; break;
      case 20000      : cmd = "S1\r"; break;
      case 50000      : cmd = "S2\r"; break;
      case 100000     : cmd = "S3\r"; break;
      case 125000     : cmd = "S4\r"; break;
      case 250000     : cmd = "S5\r"; break;
      case 500000     : cmd = "S6\r"; break;
      case 800000     : cmd = "S7\r"; break;
      case 1000000    : cmd = "S8\r"; break;
    }

    if(cmd != null){
      acknowledge = 0;
      sendSerialString(cmd);
      return waitForAcknowledge();
    } else {
      return false;
    }

  } // setBaudRate

  //-----------------------------------------------------------------------------

  public boolean openConnection(){
    acknowledge = 0;
    sendSerialString("O\r");
    return waitForAcknowledge();
  }

  //-----------------------------------------------------------------------------

  public boolean closeConnection(){
    acknowledge = 0;
    sendSerialString("C\r");
    return waitForAcknowledge();
  }

  //-----------------------------------------------------------------------------

  public boolean pingAdapter(){
    acknowledge = 0;
    sendSerialString("\r");
    return waitForAcknowledge();
  }

  //-----------------------------------------------------------------------------

  public boolean setMasks(int mask1, int mask2, int mask3, int mask4){

    // Each command carries two masks: "M" carries mask1 and mask2, and "m" carries mask3 and
    // mask4.
    String m1 = "M".concat(CSUtils.longToHexString(mask1, 4)).concat(CSUtils.longToHexString(mask2, 4)).concat("\r");
    String m2 = "m".concat(CSUtils.longToHexString(mask3, 4)).concat(CSUtils.longToHexString(mask4, 4)).concat("\r");

    System.out.print(m1);
    acknowledge = 0;
    sendSerialString(m1);
    // The second command is sent only if the first was acknowledged.
    if(waitForAcknowledge()){

      System.out.print(m2);
      acknowledge = 0;
      sendSerialString(m2);
      return waitForAcknowledge();

    } else {
      return false;
    }

  } // setMasks

//-----------------------------------------------------------------------------

  // Open CAN interface, using default hardware filter settings
  public boolean openCAN(String comPort, int baudrate){
    // Filter defaults are 0, 0, 0xFFFF, 0xFFFF.
    return openCAN(comPort, baudrate, 0, 0, 0xFFFF, 0xFFFF);
  }

//-----------------------------------------------------------------------------

  // Open CAN interface, using specified hardware filter settings
  public boolean openCAN(String comPort, int baudrate, int m1, int m2, int m3, int m4){

    CANin.clear();

    // A fresh watchdog is created on each call. It ticks once per second from now and expires
    // after 5 ticks.
    wd = new Watchdog();
    wd.configure(5); // time-out after 5 ticks
    timer.schedule(wd, 0, 1000);

    // The serial link always runs at 115200, whatever the CAN bit rate.
    if(!openSerial(comPort, 115200)){
      System.out.println("Unable to open COM port: "+comPort);
      return false;
    }

    if(!pingAdapter()){
      System.out.println("No response from CAN-USB adapter.");
      return false;
    }

    // The reply is ignored here, so configuration continues either way. Bit rate and masks are
    // then set before the channel is reopened.
    closeConnection();

    if(!setBaudRate(baudrate)){
      System.out.println("Unable to set baud-rate.");
      return false;
    }

    if(!setMasks(m1, m2, m3, m4)){
      System.out.println("Unable to set masks.");
      return false;
    }

    if(!openConnection()){
      System.out.println("Unable to open connection.");
      return false;
    }

    return true;

  } // openCAN

  //-----------------------------------------------------------------------------

  // Close CAN interface
  public void closeCAN(){

    if(serialPort != null){
      // The adapter channel is shut before the port itself.
      closeConnection();
      try {
        serialPort.close();
        serialPort = null;
      } catch(IOException e){
        e.printStackTrace();
      }
    }

    if(wd != null){
      // Handshake: the watchdog's next run cancels it and clears the flag. This thread spins until
      // then, up to one 1000 ms period.
      wd.stopRequest = true;
      while(wd.stopRequest);
      wd = null;
    }

  } // closeCAN

  //-----------------------------------------------------------------------------

  public void callBack(CANMessage cmsg){
    CANin.push(cmsg);
  }

  //-----------------------------------------------------------------------------

  public void registerCallBack(CANCallBack c){
     // Once replaced, received frames no longer reach CANin.
     regCANCallBack = c;
  }

//-----------------------------------------------------------------------------

  class Watchdog extends TimerTask {

    volatile boolean stopRequest = false;
    /**
     * counter climbs by one per run and stops at timeout.
     */
    int timeout, counter;

    public void configure(int ticks){
      timeout = ticks;
      counter = 0;
    }

    public void reset(){
      counter = 0;
    }

    public boolean hasExpired(){
      // Because counter never passes timeout, an expired watchdog stays expired until reset.
      return counter == timeout;
    }

    public void run(){
      if(stopRequest){
        cancel();
        stopRequest = false;
      }
      if(counter < timeout) counter++;
    }

  } // Watchdog class

//-----------------------------------------------------------------------------

  public static void main(String[] args){

    // Create CAN bus
    CANUSBDriver can = new CANUSBDriver();

    // Open CAN connection with filters set.
    if(!can.openCAN("COM5", 500000, 0x0, 0xEF00, 0, 0))
       System.exit(1);

    int[] payload = {0x3,0x22,0x1,0,0,0,0,0};
    // Sends ID 0x770 with length 4, so presumably only the first four payload values are used.
    CANMessage cmsg = new CANMessage(0x770, 4, payload);

    int i = 0;

    // i counts received frames, not sends, so the loop repeats until 50 frames have arrived.
    while(i < 50){

      // Write message to bus
      can.sendMessage(cmsg);
      System.out.println("Sent message!");

      // Check if there are incoming messages from other devices
      while(can.CANin.available() > 0){
        i++;
        CANMessage m = can.CANin.pop();
        System.out.println(i+" "+m.encodeToString()+" ID: "+Integer.toHexString(m.id));
      }

      // Pause here for a bit
      try{
        Thread.sleep(100);
      } catch(InterruptedException e){
      }

    }

    can.closeCAN();

  } // main

// End main class
}
