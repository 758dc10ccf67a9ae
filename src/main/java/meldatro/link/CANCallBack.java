package meldatro.link;

public interface CANCallBack{

  /** A generic CANCallBack interface
   * @param messageIn CANMessage
   */
  public void callBack(CANMessage messageIn);
}
