package meldatro.link;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SerialPortManager {

	/**
	 * Holds one ManagedSerialPort per port name, so the same port is never wrapped twice.
	 */
	public static Map<String,ManagedSerialPort> portMap = new HashMap<String, ManagedSerialPort>();
	
	// Does the port name exist in the system?
	public static boolean serialPortIdentifierExists(String check) {
		
		CommPortIdentifier portID;
		
		try {
			portID = CommPortIdentifier.getPortIdentifier(check);
			// Names that exist but are not serial ports also give false.
			if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL)
    			return true;
    		else
    			return false;
		} 
		
		catch (NoSuchPortException noSuchPort) {
			// No, probably not...
			return false;
		}
		
	}	

	
	// What ports are present in the system?
	public static String[] getSerialPortIdentifiers() {
		
		String[] portsAvailable = new String[0];
		Enumeration portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portID;
		// Map keys remove duplicate names. The result is sorted case-insensitively, and it is
		// empty when no serial port is found.
		Map<String,String> m1 = new HashMap<String,String>();
		
		while (portIdentifiers.hasMoreElements()) {
			portID =  (CommPortIdentifier) portIdentifiers.nextElement();
			if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL)
				m1.put(portID.getName(), "");
			
			portsAvailable = new String[m1.size()];
			
			int i = 0;
			
			for (String k: m1.keySet()) {
				portsAvailable[i] = k;
				i++;
			}
			Arrays.sort(portsAvailable, String.CASE_INSENSITIVE_ORDER);
		}
		
		return portsAvailable;
	}	
	
	
	/**
	 * Use getPort instead of creating a constructor for the individual ports (there can be
	 * only one object for each port - else the port would be opened twice!).
	 * @param port Name of the port.
	 * @return Managed serial port object.
	 */
	public synchronized static ManagedSerialPort getPort(String port) {
		
		ManagedSerialPort mp = portMap.get(port);
		
		// Port is not present in map and port exists
		if (mp == null && serialPortIdentifierExists(port)) {
			mp = new UnbufferedSerialPort(port);
			portMap.put(port, mp);
		}
		
		return mp;
	}
	

	/**
	 * Main method for unit testing.
	 */
	public static void main(String[] args) {
		// UnitTests is an inner class, so it needs an instance to be created.
		SerialPortManager spm = new SerialPortManager();
		UnitTests ut = spm.new UnitTests();
		ut.run();
	}	

	/**
	 * This class holds the unit tests for the SerialPortManager
	 * @todo The unit tests are not implemented yet
	 */
	public class UnitTests {
		
		public void run() {
		}
	}
	
}
