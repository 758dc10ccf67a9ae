/*
 * Collects MAC addresses by running "ipconfig /all" on Windows, reading all of its output into one
 * string and keeping the text after the first colon of each line whenever that whole text matches
 * a MAC pattern. Other systems get an empty vector, and an exception before the parse result is
 * assigned leaves it empty too.
 */
package meldatro.tools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A utility class to return the system MAC addresses in the form a vector of strings.
 * Only Windows is supported; on other systems the vector is empty.
 */
//===============================================================================
public class MACLister {
public static final Vector<String> getMacAddress() {
	Vector<String> result=new Vector<String>();
	String os = System.getProperty("os.name");

	try {
		if (os.startsWith("Windows")) {
			result=windowsParseMacAddress(windowsRunIpConfigCommand());
		}
	} catch (Exception ex) {
		
	}

	return result;
}

private static final String windowsRunIpConfigCommand() throws IOException {
	// The process output is read to end of stream before returning, each byte turned into one
	// char.
	Process p = Runtime.getRuntime().exec("ipconfig /all");
	InputStream stdout = new BufferedInputStream(p.getInputStream());

	StringBuffer buffer = new StringBuffer();
	for (;;) {
		int c = stdout.read();
		if (c == -1)
			break;
		buffer.append((char) c);
	}
	String outputText = buffer.toString();

	stdout.close();
	return outputText;
}

private static final Vector<String> windowsParseMacAddress(String ipConfigOutput) {
	StringTokenizer tokenizer = new StringTokenizer(ipConfigOutput, "\n");
	Vector<String> macs=new Vector<String>();
	while (tokenizer.hasMoreTokens()) {
		// trim drops the trailing carriage return that splitting on "\n" alone leaves on each
		// line.
		String line = tokenizer.nextToken().trim();
		if (line!=null && line.contains(":")) {
			int p=line.indexOf(":");
			// Lines that begin with a colon have no label and are skipped.
			if (p <= 0) continue;
			String last = line.substring(p+1).trim();
			if (windowsIsMacAddress(last))
				macs.add(last);
		}
	}
	return macs;
}

private static final boolean windowsIsMacAddress(String macAddressCandidate) {
	Pattern macPattern = Pattern.compile("[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0" + " -9a-fA-F]{2}[-:][0-9a-fA-F]{2}");
	// matches() needs the whole value to fit the pattern, so a value with extra text after the
	// address is not kept.
	return macPattern.matcher(macAddressCandidate).matches();
}	
public static final void main(String[] args) {
	try{
		ApplicationOutput.println("Network info:");
		ApplicationOutput.println("  Operating System: "+System.getProperty("os.name"));
		ApplicationOutput.println("  IP/Localhost: "+InetAddress.getLocalHost().getHostAddress());
		Vector<String> macs=getMacAddress();
		for(int i=0;i<macs.size();i++)
			ApplicationOutput.println("  MAC Address: "+macs.get(i));
	}catch (Throwable t) { 
		t.printStackTrace();  
	}
}	
}
