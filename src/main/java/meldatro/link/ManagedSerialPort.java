/*
 * Common operations of the serial port wrappers: open with line settings and a byte-receiving
 * client, write, DTR/RTS control, overflow query, close.
 */
package meldatro.link;

import java.io.IOException;

public interface ManagedSerialPort {
	void open(int baudRate, int dataBits, int stopBits, int parity, SerialPortClient client) throws IOException;
	boolean isOpen();
	void close() throws IOException;
	void write(int Value) throws IOException;
	void write(byte[] Value) throws IOException;
	boolean overflowOccured();
	void setDTR(boolean condition) throws IOException;
	void setRTS(boolean condition) throws IOException;
}
