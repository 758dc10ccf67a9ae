package meldatro.link;

/** CAN Message Buffer - Pipe like to regulate sending/receiving between threads.
 */
public class CANMessageBuffer{

  /** Pipe buffer length */
  final int BUFFER_LENGTH = 25;

  /**
   * This is a ring of 25 slots: writePtr and readPtr wrap to 0, and len tracks how many slots are
   * filled.
   */
  CANMessage[] data = new CANMessage[BUFFER_LENGTH];

  int readPtr   = 0;
  int writePtr  = 0;
  int len       = 0;

  /** Clean Message Pipe Buffer */
  public synchronized void clear() {
    readPtr = 0;
    writePtr = 0;
    len = 0;
    notifyAll();
  }

  /** Push message to pipe buffer
   * @return boolean true if successfull */
  public synchronized boolean push(CANMessage messageIn) {
    // When the ring is full the message is dropped and false is returned. Nothing waits for space.
    if (len == BUFFER_LENGTH) {
      return(false);
    }
    data[writePtr] = messageIn;
    ++len;
    ++writePtr;
    if (writePtr == BUFFER_LENGTH) {
      writePtr=0;
    }
    notifyAll();
    return(true);
  }

  /** Pop message from pipe buffer
   * @return CANMessage the oldest message, or null if the buffer is empty */
  public synchronized CANMessage pop() {
    CANMessage temp;

    if (len == 0) {
      // An empty buffer returns null instead of blocking.
      return(null);
    }
    temp = data[readPtr];
    --len;
    ++readPtr;
    if (readPtr == BUFFER_LENGTH) {
      readPtr=0;
    }
    notifyAll();
    return(temp);
  }

  /** Return the number of elements currently stored within the message buffer */
  public synchronized int available() {
    return(len);
  }
}
