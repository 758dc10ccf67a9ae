package meldatro.test;

import meldatro.link.BaseCom;
import meldatro.link.CANCallBack;
import meldatro.link.CANMessage;
import meldatro.link.CANUSBDriver;
import meldatro.link.CLExceptions;
import meldatro.link.CLMessage;
import meldatro.link.CLMessageCodec;
import meldatro.tools.ApplicationOutput;

/*
 * CANUSBCom.java
 *
 * Handles the CodeLink communication over a CAN-USB adapter: the encoded
 * messages travel in CAN frames of up to 8 bytes.
 * The port string is "canusb:<serial port of the adapter>".
 */
public class CANUSBCom extends BaseCom implements CANCallBack {

	/** CAN id of the frames from host to target */
	public static final int HOST_TO_TARGET_ID = 0x601;
	/** CAN id of the frames from target to host */
	public static final int TARGET_TO_HOST_ID = 0x581;
	/** CAN bit rate */
	static final int CAN_BAUD_RATE = 500000;

	private CANUSBDriver driver;

	private CLMessageCodec rlInCodec = new CLMessageCodec();

	public CANUSBCom(String name) {
		super(name);

		rlInBuf = rlInCodec.getMessageBuffer();  // Incoming messages land in this codec's buffer
	}

	public boolean open(String host) {
		driver = new CANUSBDriver();
		driver.registerCallBack(this);
		return driver.openCAN(host.substring(host.indexOf(':') + 1), CAN_BAUD_RATE);
	}

	public void close() {
		if (driver != null) {
			driver.closeCAN();
			driver = null;
		}
	}

	public synchronized void send(CLMessage msg) {
		try {
			int[] msgInts = CLMessageCodec.encodeMessage(msg);
			for (int i = 0; i < msgInts.length; i += 8) {
				int[] data = new int[Math.min(8, msgInts.length - i)];
				System.arraycopy(msgInts, i, data, 0, data.length);
				if (!driver.sendMessage(new CANMessage(HOST_TO_TARGET_ID, data.length, data)))
					ApplicationOutput.println("CAN frame not acknowledged");
			}
		} catch (CLExceptions.ValueOutOfRangeException vore) {
			vore.printStackTrace();
		} catch (CLExceptions.BufferOverflowException boe) {
			boe.printStackTrace();
		}
	}

	/** Feeds the data bytes of each frame from the target to the codec */
	public void callBack(CANMessage cmsg) {
		if (cmsg.id != TARGET_TO_HOST_ID)
			return;
		try {
			for (int i = 0; i < cmsg.len; i++)
				rlInCodec.dataIn(cmsg.data[i]);
		} catch (CLExceptions.ValueOutOfRangeException vore) {
			vore.printStackTrace();
		}
	}
}
