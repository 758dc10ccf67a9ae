package meldatro.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import java.util.Base64;

/**
 *
 * FileEncoder represents a XML file format with an element
 * containing an arbitrary amount of encrypted data. <br/>
 *
 * For encryption, FileEncoder takes advantage of DES encryption and 
 * Base64 character encoding. <br/>
 *
 * Data integrity is achieved with 32 bit Adler checksum.
 *
 */
public class FileEncoder {

	/**
	 * DES Exception
	 */
	public class EncryptionException extends Exception {

		/**
		 * This class is serializable.
		 */
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Checksum Exception
	 */
	public class ChecksumException extends Exception {

		/**
		 * This class is serializable.
		 */
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Current file format code support version.
	 */
	static final int protocol = 0;

	/**
	 * Written into every file as the doc-type element next to the protocol number.
	 */
	static final String docType = "csed";

	/**
	 * Set by loadData from the protected element; stays false until a file has been loaded.
	 */
	private boolean dataIsProtected = false;

	/**
	 * Base64-decoded content of the data element, still encrypted when the file is protected; null
	 * until loadData runs.
	 */
	private byte[] rawData;

	/**
	 * Adler-32 of the plaintext as read back from the checksum element, compared after any
	 * decryption.
	 */
	private long checksum;

	/**
	 * 
	 * Constructor.
	 * 
	 */
	public FileEncoder() {

	}

	/**
	 * Writes data in an encrypted format to a XML file. If password is empty
	 * the data is not protected.
	 * 
	 * @param path
	 * @param data
	 * @param password
	 * @throws IOException
	 * @throws EncryptionException
	 */
	public void writeData(File path, byte[] data, String password)
			throws IOException, EncryptionException {
		/*
		 * Make checksum
		 */
		Checksum checksumCalc = new Adler32();
		// The checksum is taken before encryption, so it covers the plaintext and getData compares
		// it against the decrypted bytes rather than the stored ones.
		checksumCalc.update(data, 0, data.length);
		long checksumValue = checksumCalc.getValue();

		/*
		 * Data encryption
		 */
		if (!password.equals("")) {
			// An empty password skips encryption entirely, and the protected flag below uses the
			// same test so readers know whether to decrypt.
			DesEncrypter encrypter = new DesEncrypter(password);
			try {
				data = encrypter.ecipher.doFinal(data);
			} catch (BadPaddingException e) {
				// The cipher exception is not kept as a cause; callers only see
				// EncryptionException.
				throw new EncryptionException();
			} catch (IllegalBlockSizeException e) {
				throw new EncryptionException();
			}
		}

		/*
		 * Write Data
		 */
		Element e = new Element("file");
		Document doc = new Document(e);

		Element doctype = new Element("doc-type");
		doctype.setText(docType);
		e.addContent(doctype);

		Element protocolEl = new Element("protocol");
		protocolEl.setText(Integer.toString(protocol));
		e.addContent(protocolEl);

		Element protectedEl = new Element("protected");
		if (!password.equals(""))
			protectedEl.setText("true");
		else
			protectedEl.setText("false");
		e.addContent(protectedEl);

		Element chk = new Element("checksum");
		// Written as lowercase hex without leading zeros, for example 0x00ab12cd becomes "ab12cd";
		// loadData reads it back with radix 16.
		chk.setText(Long.toHexString(checksumValue));
		e.addContent(chk);

		Element dataEl = new Element("data");
		// MIME encoding with 76-character lines separated by LF, e.g. 60 bytes give 80 characters
		// split as 76 + 4; loadData uses the MIME decoder, which accepts these line breaks.
		dataEl.setText(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(data));
		e.addContent(dataEl);

		// Any existing file at path is overwritten, and the stream is closed even if output fails.
		FileOutputStream out = new FileOutputStream(path);
		try {
			new XMLOutputter().output(doc, out);
		} finally {
			out.close();
		}
	}

	/**
	 * This method saves data to a file in an unprotected XML format.
	 * 
	 * @param path
	 * @param data
	 * @throws IOException
	 */
	public void writeData(File path, byte[] data) throws IOException {
		try {
			// With an empty password the encryption branch is skipped, so no EncryptionException
			// is thrown from this call.
			writeData(path, data, "");
		} catch (EncryptionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method loads the XML file from a URL into memory. FileEncoder makes
	 * a best effort to insert any authentication.
	 * 
	 * @param url
	 * @throws IOException
	 */
	public void loadData(URL url) throws IOException {

		// NullPointerException, JDOMException and NumberFormatException are all rethrown as
		// IOException, so callers handle a single failure type without the original cause.
		try {
			/*
			 * Make connection with proper authentication
			 */
			URLConnection conn = url.openConnection();

			// Pass user info from the URL as basic authentication
			Pattern pattern2 = Pattern.compile("http://([^@]*)@.*");
			Matcher matcher1 = pattern2.matcher(url.toString());

			if (matcher1.find()) {
				String s2 = Base64.getEncoder()
						.encodeToString(matcher1.group(1).getBytes());
				// Request properties have to be set before getInputStream opens the connection.
				conn.setRequestProperty("Authorization", "Basic " + s2);
			}

			InputStream xmlStream = conn.getInputStream();

			/*
			 * Parse file
			 */
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both external entity features are switched off before build is called.
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc;
			try {
				doc = builder.build(xmlStream);
			} finally {
				// The stream is closed whether or not parsing succeeds.
				xmlStream.close();
			}

			Element root = doc.getRootElement();

			// Parse data
			Element data = root.getChild("data");
			if (data == null)
				throw new IOException("No data element");

			rawData = Base64.getMimeDecoder().decode(data.getText());

			// Check protocol
			Element protocolEl = root.getChild("protocol");
			if (protocolEl == null)
				throw new IOException("No protocol element");

			// Only protocol "0" is accepted, the value writeData stores from the protocol
			// constant.
			if (!protocolEl.getText().equals("0"))
				throw new IOException("Unknown protocl");

			// Check protection
			Element protectedEl = root.getChild("protected");
			if (protectedEl == null)
				throw new IOException("No protected element");

			// Any text other than exactly "true" counts as unprotected.
			dataIsProtected = protectedEl.getText().equals("true");

			// Checksum
			Element chk = root.getChild("checksum");
			if (chk == null)
				throw new IOException("No checksum element");

			// Surrounding whitespace or non-hex text raises NumberFormatException, reported below
			// as an IOException.
			checksum = Long.parseLong(chk.getText(), 16);

		} catch (NullPointerException ex) {
			throw new IOException("Format Error");
		} catch (JDOMException ex) {
			throw new IOException("Format Error");
		} catch (NumberFormatException ex) {
			throw new IOException("Number format exception!");
		}
	}

	/**
	 * Returns whether the loaded data is protected.
	 * 
	 * @return boolean
	 */
	public boolean isProtected() {
		return dataIsProtected;
	}

	/**
	 * Returns a byte[] of the un-protected data. Throws an EncryptionException
	 * if the data is protected (e.g. encrypted). Throws ChecksumException is
	 * the data contains the wrong checksum value stored with the raw data.
	 * 
	 * @return
	 * @throws EncryptionException
	 * @throws ChecksumException
	 */
	public byte[] getData() throws EncryptionException, ChecksumException {
		// loadData must have run first; protected data is never returned without a password.
		if (isProtected())
			// Cannot decrypt
			throw new EncryptionException();
		else {
			Checksum chk = new Adler32();
			chk.update(rawData, 0, rawData.length);

			if (chk.getValue() != checksum)
				throw new ChecksumException();

			return rawData;
		}
	}

	/**
	 * Returns a byte[] of the un-protected data. Throws an EncryptionException
	 * if password is incorrect. Throws ChecksumException is the data contains
	 * the wrong checksum value stored with the decrypted data.
	 * 
	 * @return
	 * @throws EncryptionException
	 * @throws ChecksumException
	 */
	public byte[] getData(String password) throws EncryptionException,
			ChecksumException {
		// An empty password on protected data falls through to getData(), which throws
		// EncryptionException.
		if ("".equals(password) || !dataIsProtected)
			return getData();

		DesEncrypter encrypt = new DesEncrypter(password);
		byte[] decData;
		try {
			// A wrong password that still decrypts without an exception is caught by the checksum
			// comparison below.
			decData = encrypt.dcipher.doFinal(rawData);
		} catch (BadPaddingException e) {
			throw new EncryptionException();
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException();
		}

		Checksum chk = new Adler32();
		chk.update(decData, 0, decData.length);

		if (chk.getValue() != checksum)
			throw new ChecksumException();

		return decData;
	}

	/**
	 * Method contains the sequential Interface functional test. Attempts to
	 * encrypt and decrypt an XML file to and from disk using FileEncoder.
	 */
	public static void test1() {
		// Round trip: build a small XML document, write it encrypted to a fixed path, load it
		// back, decrypt it and check that the references element survived.
		Element codeRoot = new Element("code");
		Element refs = new Element("references");
		Element defs = new Element("definitions");
		codeRoot.addContent(refs);
		codeRoot.addContent(defs);

		Document doc = new Document(codeRoot);

		byte[] data = CSUtils.writeXMLDoc(doc);
		System.out.println(new String(data));

		FileEncoder test = new FileEncoder();
		try {
			test.writeData(new File("c:\\test.txt"), data, "secret");
			test.loadData(CSUtils.string2URL("c:\\test.txt"));
			data = test.getData("secret");
			System.out.println(new String(data));

			Document doc2 = CSUtils.readXMLDoc(data);
			if (doc2 == null) {
				System.out.println("Invalid XML file!");
			} else {
				Element reference = doc2.getRootElement().getChild("references");
				if (reference != null)
					System.out.println("Found Element!");
			}

		} catch (IOException e) {
			System.out.println("IOException : " + e);
		} catch (EncryptionException e) {
			System.out.println("EncryptionException : " + e);
		} catch (ChecksumException e) {
			System.out.println("ChecksumException : " + e);
		}
		System.out.println("Done!");

	}

	public static Map<String, String> getArgsMap(String[] args) {
		// Accepts "-x=value" and "-x" with one lowercase letter; find() is unanchored, so "--m=e"
		// also yields key "m" and value "e".
		String twoArgFormat = "-([a-z]{1})=(.*)";
		String oneArgFormat = "-([a-z]{1})";

		Map<String, String> myMap = new HashMap<String, String>();

		for (int i = 0; i < args.length; i++) {

			Pattern twoArgPattern = Pattern.compile(twoArgFormat);
			Matcher twoArgMatcher = twoArgPattern.matcher(args[i]);
			String key = "";
			String value = "";

			if (twoArgMatcher.find()) {
				key = twoArgMatcher.group(1);
				value = twoArgMatcher.group(2);
			} else {
				Pattern oneArgPattern = Pattern.compile(oneArgFormat);
				Matcher oneArgMatcher = oneArgPattern.matcher(args[i]);
				if (oneArgMatcher.find())
					key = oneArgMatcher.group(1);

			}
			// Arguments matching neither form are stored under key "" with value ""; a repeated
			// key keeps its last value.
			myMap.put(key, value);
		}

		return myMap;
	}

	public static void main(String[] args) {

		String mode = "";
		String password = "";
		String inFile = "";
		String outFile = "";

		Map<String, String> myMap = getArgsMap(args);

		Set<String> s = myMap.keySet();
		// Every parsed pair is echoed in HashMap order, which is unspecified.
		for (String currentKey : s) {
			String currentVal = myMap.get(currentKey);
			System.out.println(currentKey + "=" + currentVal);
			if (currentKey.equals("m")) {
				mode = currentVal;
			} else if (currentKey.equals("i")) {
				inFile = currentVal;
			} else if (currentKey.equals("o")) {
				outFile = currentVal;
			} else if (currentKey.equals("p")) {
				password = currentVal;
			}
		}

		// Mode, input and output are required, while an empty or absent -p password means the file
		// is written or read unprotected; the exit status is 0 even here.
		if (mode.equals("") || inFile.equals("") || outFile.equals("")) {
			System.out.println("Not enough arguments!");
			System.exit(0);
		}

		File inF = new File(inFile);
		if (!inF.exists()) {
			System.out.println("No such file!");
			System.exit(0);
		}

		try {
			// Mode "d" decodes an encoder file into raw bytes, and mode "e" encodes raw bytes into
			// one.
			if (mode.equals("d")) {
				FileEncoder file = new FileEncoder();

				file.loadData(CSUtils.string2URL(inF.getPath()));
				byte[] de = file.getData(password);
				CSUtils.writeBytesToFile(new File(outFile), de);
			} else if (mode.equals("e")) {

				byte[] de = CSUtils.getBytesFromFile(inF);
				FileEncoder file = new FileEncoder();
				file.writeData(new File(outFile), de, password);
			} else {
				System.out.println("Invalid mode");
				System.exit(0);
			}

		} catch (IOException e) {
			System.out.println("IOException : " + e);
		} catch (EncryptionException e) {
			System.out.println("EncryptionException : " + e);
		} catch (ChecksumException e) {
			System.out.println("ChecksumException : " + e);
		}

	}
}
