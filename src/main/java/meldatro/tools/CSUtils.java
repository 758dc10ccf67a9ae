package meldatro.tools;

import meldatro.MeldaTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** Utilities used by MeldaTro classes
 */
public class CSUtils {
	/** USE FOR INPUT ONLY. Create a URL instance from an URI path String
	  * @param aPath an absolute path starting with '/'
      * @return a URL instance
      */
    public static URL string2URL(String aPath) {
    	// A malformed URL falls back to a file URL, so "/tmp/a.xml" becomes "file:/tmp/a.xml".
    	// Returns null if both attempts fail.
    	URL url = null;
    	try {
    		url = new URL(aPath);
    	} catch (IOException e1) {
    		try {
    			url = new URL("file:".concat(aPath));
    		} catch (IOException e2) {}
    	}
    	return url; 
    }
    
    /** Write bytes to a file */
	public static void writeBytesToFile(File aFile, byte[] someBytes) throws IOException {
       
	     try { 
	     // Initialize a pointer in file using OutputStream   
	     OutputStream os = new FileOutputStream(aFile);  
	     try {
	     os.write(someBytes);  
	     } finally {
	     // Close the file  
	     os.close();  
	     }
	    } catch(FileNotFoundException e) { System.out.println("FileNotFoundException : " + e); throw e; }  
	     catch(IOException ioe) { System.out.println("IOException : " + ioe); throw ioe; } 

	}
  
	/** Return the content of a file from the local file system. */
    public static byte[] getBytesFromFile(File file) throws IOException {
    	
    	// The buffer is sized from the length reported here. A file that ends earlier stops the
    	// loop at end of stream and throws below.
    	InputStream is = new FileInputStream(file);
        
        // Get the size of the file
        long length = file.length();
    
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];
    
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        try {
        while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
    
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }
        } finally {
        // Close the input stream
        is.close();
        }
        return bytes; 
    }
    
    /** USE FOR INPUT ONLY. Returns a jdom.Document from a URL instance
     * @param docURL the URL path
     * @return a jdom.Document or null if the document could not be accessed
     */
    public static Document readXMLDoc(String docURL) {
    	
    	try {
    		URL url = string2URL(docURL);
			InputStream xstream = url.openStream();
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try {
				return builder.build(xstream);
			} finally {
				xstream.close();
			}
		} catch (IOException e) {
		} catch (JDOMException e) {
		}
    	
    	return null;
    }
    
    /** Use this to re-save the target jdom Document only.
     * @param doc the document to write
     * @param docURL path of the file to write
     * @return true if the document was written
     */
    public static boolean writeXMLDoc(Document doc, String docURL) {
    	
    	try {
    		XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat());
			// docURL is used directly as a file path here, with no URL parsing.
			OutputStream xstream = new FileOutputStream(new File(docURL));
			try {
				outp.output(doc, xstream);
			} finally {
				xstream.close();
			}
			return true;
    	} catch(FileNotFoundException e){
    		return false;
    	} catch(IOException ioe) {
    		return false;
    	}
    }
    
    public static Document readXMLDoc(byte[] xmlImage) {
    	try {
    		InputStream xstream = new ByteArrayInputStream(xmlImage);
    		SAXBuilder builder = new SAXBuilder();
    		// Do not resolve external entities
    		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
       		Document doc = builder.build(xstream);
			xstream.close();
			return doc;
		} catch (IOException e) {
		} catch (JDOMException e) {
		}
    	return null;
    }
    
    /**
     * Write errors are swallowed, and whatever was written, possibly nothing, is returned.
     */
    public static byte[] writeXMLDoc(Document doc) {
    	byte[] output;
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	
    	try {
    		XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat());
			outp.output(doc, os);
			
    	} catch(FileNotFoundException e){ } 
    	catch(IOException ioe) {}
    	output = os.toByteArray();
    	return output;
    }
    
    @Deprecated
    public static String getVersion() {
    	return MeldaTro.getVersion();
    }
    
    /** Wraps function in meldatro.tools.License
    */
    public static int getAccessLevel() {
    	int code = License.checkLicense(ApplicationOutput.getApplicationDir()+"/license.txt");
    	return code;
    }
    
    public static String byteToHex(byte b) {
    	// Returns hex String representation of byte b
    	String hexDigit = Integer.toHexString((b >> 4) & 0x0F);
    	// The nibbles are masked after the shift, so the result is always two lowercase digits:
    	// (byte)0xA5 gives "a5" and 5 gives "05".
    	return hexDigit.concat(Integer.toHexString(b & 0x0F));
	}
    
    /**
     * Pads with leading zeros up to padSize and never truncates, so 0x1F with pad 4 gives "001f".
     * A negative value gives 16 digits.
     */
    public static String longToHexString(long value, int padSize) {
    	String result = Long.toHexString(value);
    	int nZero = result.length();
    	for (int i = 0; i < padSize - nZero; i++) {
    		result = "0".concat(result);
    	}
    	return result;
    }
}
