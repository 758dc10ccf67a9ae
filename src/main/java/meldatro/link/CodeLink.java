package meldatro.link;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CoffReader;
import meldatro.tools.License;
import meldatro.tools.ReturnError;

import java.util.Map;
import java.util.Vector;

import org.jdom.Document;

/**
 * 
 * CodeLink is the class which provides CodeClient the application-specific information from
 * the XML document. So it helps interpreting data later on.
 *
 * This class furthermore uses CLConnection as communication handler to create a coupling to the target.
 * 
 */
public class CodeLink {

	public static CLConnection connection;
	public static Map<String, ExtendedCodeSymbol> symbols;
	private static String host;
	private static String componentID;
	
	private static ExtendedCodeSymbolReader cld;
	
	/**
	 * A negative license type aborts before any file is read; otherwise the type is passed to the
	 * reader.
	 */
	public static ReturnError readCoff(String fileIn, String fileOut, String[] searchPaths) {
		
		int licTyp = License.checkLicense(ApplicationOutput.getApplicationDir() + "/license.txt");
		if (licTyp < 0)
			return new ReturnError(-1, "No valid license found!");
 		
		CoffReader coffReader = new CoffReader(searchPaths, licTyp);
		
		return coffReader.execute(fileIn, fileOut);
	}
	
	/**
	 * Create a connection to the specified port and allows to create a
	 * communication service.
	 */
	@Deprecated
	public static ReturnError createLink(String hostID) {
		return createLink(new SerialStreamCom(hostID));
	}

	/**
	 * Any previous connection is disconnected first. host and connection are assigned before
	 * connecting, so after a failure getService still returns the failed, disconnected connection.
	 */
	public static ReturnError createLink(CLConnection con) {
		
		ReturnError ret = new ReturnError();
		
		if (connection != null) {
			connection.disconnect();
		}
			
		host = con.getHostID();
		connection = con;
		
		//auto-detect and save the code GUID for later verification
		try {
			connection.connect(null);
			// The GUID is kept so createService can pick the symbol information for this build.
			componentID = connection.getCodeGUID();
			
			if (componentID == null) {
				ApplicationOutput.println("Could not detect Code GUID!");
	    	    ret.error = 1;
	       	    ret.message = "Could not retreive code GUID";
	    	    connection.disconnect();
	    	    return ret;
			} else
				ApplicationOutput.println("Detected Code GUID: " + componentID);
		} catch (CLExceptions.CouldNotOpenPortException copExc) {
    	    ret.error = 1;
       	    ret.message = "Could not open port " + host;
    	    ApplicationOutput.println("Could not open: "  + host);
    	    connection.disconnect();
    	    return ret;
		} catch (CLExceptions.NoComponentDetectedException ncdExc) {
    	    ret.error = 1;
       	    ret.message = "No target detected on: " + host;
    	    ApplicationOutput.println("No target detected on: "  + host);
    	    connection.disconnect();
    	    return ret;
		}
	    
		return ret;
	}
		
	/**
	 * Create a connection to the specified port and allows to create a
	 * communication service
	 */
	
	@Deprecated
	public static ReturnError createService(Document doc, String hostID) {
		return createService(doc, new SerialStreamCom(hostID));
	}
	
	/**
	 * The link must succeed before the XML is read, because loading is keyed on the detected
	 * componentID.
	 */
	public static ReturnError createService(Document doc, CLConnection con) {
		
		ReturnError ret = createLink(con);
		if (ret.error != 0)
			return ret;
		
		cld = new ExtendedCodeSymbolReader();
		
		int err = cld.loadXML(doc, componentID);
		if (err == 0) {
			symbols = cld.getSymbolMap(); //read Symbolinfo

			if (symbols == null) {
				ret.error = 1;
				ret.message = "Missing symbol definitions";
				ApplicationOutput.println(ret.message);
				connection.disconnect();
				return ret;
			}
			
			connection.assignSymbolTable(symbols);
		} else {
			ret.error = 1;
			// Codes other than -1 and -2 still set error 1 but add no message.
			if (err == -1) {
				ret.message = "Could not find symbol information for\nthis build (" + componentID + ")!";
				ApplicationOutput.println(ret.message);
			} else if (err == -2) {
				ret.message = "Missing section";
				ApplicationOutput.println(ret.message);
			}
			connection.disconnect();
		}
	    
		return ret;
    }
   
	public static CLConnection getService() {
		return connection;
	}

	public static void releaseService() {
		if (connection != null) {
			connection.disconnect();
		}
	}
   
	/**
	 * symbols is null until a createService call has loaded it.
	 */
	public static CLSymbol getSymbol(String sname) {
		return symbols.get(sname);
	}
   
	public static Vector<String> getSymbolNames() {
		// cld is null until createService has run.
		return cld.getSymbolNames();
	}
   
}
