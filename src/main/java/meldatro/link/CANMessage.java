package meldatro.link;

/** Container object which represents information surrounding a CAN message on the bus.
 * Used both for sending and receiving messages.
 */
public class CANMessage{

  /** CAN Bus Identifier */
  public int id;
  /** Length of CAN Data (bytes) */
  public int len;
  /** All CAN data without the 'len' part (max 8) */
  public int[] data;

  private long rxTimeStamp = 0;
  private long txTimeStamp = 0;

  /** Default constructor */
  public CANMessage() {
  }

  /** Constructor
   * @param id CAN Bus Identifier
   * @param len Length of CAN Data (bytes)
   */
  public CANMessage(int id, int len) {
    // The data array starts with len zeroed entries.
    this.id   =id;
    this.len  =len;
    this.data =new int[len];
  }

  /** Constructor
   * @param id CAN Bus Identifier
   * @param len Length of CAN Data (bytes)
   * @param data All CAN data without the 'len' part (max 8)
   */
  public CANMessage(int id, int len, int[] data) {
    this.id   = id;
    this.len  = len;
    // The caller's array is stored, not copied, so changes through either reference show in both.
    this.data = data;
  }

  /** Return the timestamp when the message was received
   * @return long
   */
  public long getRxTimeStamp() {
    return(rxTimeStamp);
  }

  /** Return the timestamp when the message was transmitted
   * @return long
   */
  public long getTxTimeStamp() {
    return(txTimeStamp);
  }

  /** Set the transmit time stamp
   */
  public void setTxTimeStamp() {
    txTimeStamp = System.currentTimeMillis();
  }

  /** Set the receive time stamp
   */
  public void setRxTimeStamp() {
    rxTimeStamp = System.currentTimeMillis();
  }

  /** Decode the specified message string into the internal class container
   * @param messageString String
   * @return boolean true if decode was successful
   */
  public boolean decodeString(String messageString) {
    // Only standard frames starting with "t" are decoded. Anything else returns false and leaves
    // the fields untouched.
    if (messageString.startsWith("t")) {
      // Standard CAN Frame 0x101 len 8: "t1018."
      try {
        // Layout: 3 hex digits of id, 1 decimal digit of length, then 2 hex digits per byte. For
        // example, "t1012AABB" gives id 0x101, len 2, data {0xAA, 0xBB}.
        id  = Integer.parseInt(messageString.substring(1, 4), 16);
        len = Integer.parseInt(messageString.substring(4, 5));
        data = new int[len];
        for (int index = 0; index<len; index++) {
          data[index] = Integer.parseInt(messageString.substring(index*2+5, index*2+7), 16);
        }

        return true;
      } catch (NumberFormatException numberFormatException) {
        System.out.println("Number format exception!");
      } catch (StringIndexOutOfBoundsException shortFrame) {
        System.out.println("Frame too short!");
      }
    }
    return false;
  }

  /** Convert decimal to hex string padded with leading zeros
   * @return String
   * @param value int
   * @param leadingZeros int minimum number of digits of the conversion
   */
  public String toHexString(int value, int leadingZeros) {
    // This only pads and never truncates, e.g. value 0x1234 with 3 digits stays "1234".
    String temp = Integer.toHexString(value);
    int length = temp.length();
    for (int index=0; index<leadingZeros-length; index++) {
      temp = "0".concat(temp);
    }
    return(temp);
  }

  /** Encode message container into a String representation of the message
   * @return String
   */
  public String encodeToString() {
    String out="";
    // The length is written as one hex digit, and the bytes come from len rather than data.length.
    out = out.concat("t").concat(toHexString(id, 3)).concat(toHexString(len, 1));
    for (int index=0; index<len; index++) {
      out = out.concat(toHexString(data[index], 2));
    }
    return(out);
  }
}
