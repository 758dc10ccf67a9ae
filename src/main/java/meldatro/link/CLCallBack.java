/*
 * Lets a receiver be handed each CLMessage through one callBack method.
 */
package meldatro.link;

//-----------------------------------------------------------------------------

public interface CLCallBack {

  public void callBack(CLMessage cmsg);

}
