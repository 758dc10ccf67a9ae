package meldatro.link;

/**
 * Used in serial port implementations. The serial port will call an implementation of this
 * interface when there is data in the buffer on the serial port.
 *
 */
public interface SerialPortClient {
	
	/**
	 * To be implemented , this method, is to take care of the input that is put on the buffer within this 
	 * port of this application.
	 * @param  singleByte The data point that just arrived via the serial port. 
	 * @return True if the caller is going to do stuff with the data otherwise false (
	 * 			and thus your input might discarded).
	 * 
	 */
	public boolean serialPortInputParser(int singleByte);

}
