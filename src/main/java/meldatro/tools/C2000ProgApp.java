package meldatro.tools;

import meldatro.MeldaTro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class implements the cosole mode of C2000Prog
 */
public class C2000ProgApp extends C2000ProgGUI {

	// ------------------------------------------------------------------------
	/**
	 * Reads a target from target file.
	 * 
	 * @param configBaseDir base directory for cofiguration files.
	 *                      Where is this XML file located.
	 * @param filename      name of the XML file within the base directory
	 * @param targetName    name of the target as shown in the GUI (combo box)
	 */
	public static C2000Programmer.ProgrammingInfo readTarget(String configBaseDir, String filename, String targetName) throws IOException, JDOMException {
		// readXML receives the directory URL, not the URL of the XML file.
		URL baseUrl = CSUtils.string2URL(configBaseDir); // remember the base URL
		URL xmlUrl = CSUtils.string2URL(configBaseDir.concat("/"+filename));
		C2000Programmer.ProgrammingInfo progInfo = (new C2000Programmer()).new ProgrammingInfo();
		SAXBuilder builder 		 = new SAXBuilder();
		Document 	doc			 = builder.build(xmlUrl.openStream());		
		// Every root child is treated as a target. Each must have a "name" child, because getChild
		// returns null otherwise.
		List			targets  = doc.getRootElement().getChildren();
		for (int i=0; i<targets.size(); i++) {
			Element target = (Element)targets.get(i);
			// find target with matching name
			if ( target.getChild("name").getText().equals(targetName)) {
				progInfo.readXML(target, baseUrl);
				// The first entry with a matching name wins, and later duplicates are never read.
				return progInfo;
			}
		}
		// Null means the file parsed but no entry had this name. Read and parse failures are
		// thrown instead.
		return null;
	}

	// ------------------------------------------------------------------------

	public static boolean configureTarget(C2000Programmer programmer, ConfigRecord cRecord) throws IOException {
		// Looks up the target in targets.xml first and in targets.custom.xml only if it is not
		// found there, so the default file wins on a duplicate name. A missing or unreadable file
		// is skipped, but malformed XML aborts.
		C2000Programmer.ProgrammingInfo progInfo = null;
		
		// 1st try to read in the default target file
		try {
			// The IOException is ignored so that a missing targets.xml still lets the custom file
			// be tried.
			progInfo = readTarget(cRecord.baseDir, "targets.xml", cRecord.targetName);
		} catch (IOException e) {			
		} catch (JDOMException e) {
			e.printStackTrace();
			System.out.println("XML error in targets.xml");
			return false;
		}
		
		// 2nd try to read in the custom target file
		if (progInfo == null) {
			try {
				progInfo = readTarget(cRecord.baseDir, "targets.custom.xml", cRecord.targetName);
			} catch (IOException e) {			
			} catch (JDOMException e) {
				e.printStackTrace();
				System.out.println("XML error in targets.custom.xml");
				return false;
			}
		}

		if (progInfo == null) {			
			System.out.println("No such target defined: "+cRecord.targetName);
			return false;
		} else {
			// The mask, flags and keys below are applied to the programmer's own info after
			// configureTarget succeeds, not to progInfo.
			if (programmer.configureTarget(progInfo)) {
				// sectors mask. here we use hex notation
				if (cRecord.sectorMaskString.equals("")) {
					// disable all sectors
					programmer.getProgrammingInfo().setSectorsMask(0);
					programmer.getProgrammingInfo().enableAutoSector(true);					
				} else {
					// Parsed as hex, so "3F" gives 63. Non-hex text or a value above 7FFFFFFF
					// throws NumberFormatException, which main reports.
					int sMask = Integer.parseInt(cRecord.sectorMaskString, 16);
					// a zero mask selects the sectors automatically
					if (sMask == 0)
						programmer.getProgrammingInfo().enableAutoSector(true);
					else
						programmer.getProgrammingInfo().enableAutoSector(false);
					programmer.getProgrammingInfo().setSectorsMask(sMask);
				}
				// set the write crc flag
				programmer.getProgrammingInfo().enableCRCWrite(cRecord.writeCRC);
				// set the branch flag
				programmer.getProgrammingInfo().setBranchAfterProgramming(cRecord.branchAfterProgramming);
				// keys
				int numOfKeys 	= programmer.getProgrammingInfo().getNumOfKeys();
				// Without -k every key is 0xFFFF. Otherwise the comma list must have exactly
				// getNumOfKeys hex entries; "1234,ABCD" gives {0x1234, 0xABCD}. StringTokenizer
				// skips empty fields, so "1,,2" counts as two tokens.
				int[] keys 		= new int[numOfKeys]; 
				if (cRecord.keysString.equals("")) {
					for (int i=0; i<numOfKeys; i++) {
						keys[i] = 0xFFFF;
					}	
				} else {
					StringTokenizer st 	  = new StringTokenizer(cRecord.keysString, ",");
					int 			numTok = st.countTokens();
					if (numTok != numOfKeys) {
						System.out.println("Number of keys does not match!");
						return false;						
					}
					for (int i=0; i<numTok; i++) {
						keys[i] = Integer.parseInt(st.nextToken(),16);
					}					
				}
				programmer.getProgrammingInfo().setKeys(keys);
			} else {
				return false;
			}
		}		
		return true;
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Creates the remote hex file and encodes with a password.
	 *  
	 * @param urlString  	URL of the remote location
	 * @param password		password used for encryption
	 * @param outputFile	name of the created .rhx file
	 * @return				true if successfull
	 * @throws IOException
	 * @throws FileEncoder.EncryptionException
	 */
	public static boolean createRHXFile(String urlString, String password, String outputFile) throws IOException, FileEncoder.EncryptionException {
		// Builds <rhx><url>urlString</url></rhx>, serializes it and encrypts it with the password.
		// Failures are thrown, so the result is only ever true.
		Element remoteHex	= new Element("rhx");
		Document doc 		= new Document(remoteHex);
		// add URL node			
		Element url = new Element("url");
		url.setText(urlString);
		remoteHex.addContent(url);
		 // first write the XML file into a byte array
		byte[] dataOut = CSUtils.writeXMLDoc(doc);		
		// now write an encrypted file with this data
		FileEncoder fEnc = new FileEncoder();
		fEnc.writeData(new File(outputFile), dataOut, password);
		return true;
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Bootload a C28x Device.
	 * 
	 * @param hexFileName hex file to be programmed to external memory
	 * @param comPort 	  serial port to use. "COM1", "COM2",...
	 * @return			  true if successfull
	 */
	public static boolean bootload28x(String hexFileName, String comPort) {
		C2000Programmer	progObs = new C2000Programmer();
		progObs.clearProgrammingInfo();
		// The bootload baud rate is fixed here and cannot be set from the command line.
		progObs.getProgrammingInfo().setBootBaud(38400); 
		progObs.getProgrammingInfo().setBootFileURL(CSUtils.string2URL(hexFileName));
		progObs.getProgrammingInfo().setBootloaderClass("meldatro.tools.BootLoader28xx");
		return progObs.bootload(comPort);
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Program a hex file in extended hex file format.
	 * 
	 * @param hexFileName	hex file to be programmed to external memory
	 * @param password		password needed to decrypt the file
	 * @param comPort 	  	serial port to use. "COM1", "COM2",...
	 * @return				boolean value, if programming was successfull
	 */
	public static boolean programEHX(String hexFileName, String password, String comPort, ConfigRecord cRecord) throws IOException, FileEncoder.ChecksumException, FileEncoder.EncryptionException {
		FileEncoder fileEncoder = new FileEncoder();            
    	fileEncoder.loadData(CSUtils.string2URL(hexFileName));
    	Document doc = CSUtils.readXMLDoc(fileEncoder.getData(password));
        Element root = doc.getRootElement();  
        // check for a license
        Element license = root.getChild("license");
        // A non-empty license element blocks console programming. An empty one counts as no
        // license.
        if ((license != null) && (!license.getText().equals("")) ) {
        	System.out.println("License conditions attached, please use GUI!");
        	return false;
        }
		// The decrypted root must contain a "target" element, because getChild returns null
		// otherwise.
		Element child = root.getChild("target");
		String targ = child.getText();

		// The target name comes from the file, not from -d. Of cRecord only baseDir is used, so
		// -k, -m, -c and -b have no effect on this path.
		C2000Programmer.ProgrammingInfo progInfo = null;
		try {
			progInfo = readTarget(cRecord.baseDir, "targets.xml", targ);
		} catch (IOException e) {			
		} catch (JDOMException e) {
			e.printStackTrace();
			System.out.println("XML error in targets.xml");
			return false;
		}
		if (progInfo == null) {
			try {
				progInfo = readTarget(cRecord.baseDir, "targets.custom.xml", targ);
			} catch (IOException e) {			
			} catch (JDOMException e) {
				e.printStackTrace();
				System.out.println("XML error in targets.custom.xml");
				return false;
			}
		}

		if (progInfo == null) {
			System.out.println("No such target defined: "+targ);			
			return false;
		}
		if (!progInfo.readExtendedHex(root)) {
			return false;
		}				
		C2000Programmer progMngr = new C2000Programmer();
		if (!progMngr.configureTarget(progInfo))
			return false;
		return progMngr.program(comPort);		
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Creates an extended hex file format from a normal hex file
	 * 
	 * @param hexFileName name of the hex file that goes to external memory
	 * @param licFileName name of the license file (text)
	 * @param exFileName  name of the extended hex file
	 * @param password	  password for encryption of the extended hex file
	 * @return			  true if the extended hex file creation was successfull
	 */
	public static boolean createEHX(String hexFileName, 
			 						String licFileName,
			 						String exFileName, 
			 						String password,
			 						ConfigRecord cRecord) throws IOException, FileEncoder.EncryptionException {
		C2000Programmer progMngr = new C2000Programmer();
		if ( configureTarget(progMngr, cRecord) ) {			
			IntelHexReader 	iHex  	 = new IntelHexReader();
			Element			hex		 = iHex.toXML(new File(hexFileName));
			Document 		doc		 = new Document(progMngr.getProgrammingInfo().createExtendedHex(hex));
			// do we need to protect with licensing?
			if (!licFileName.equals("")) {
				// 1st write into a string the text part
				if (new File(licFileName).exists()) {
					try {
						String licenseText = "";
						BufferedReader input =  new BufferedReader(new FileReader(licFileName));
						String line = null;
			            while (( line = input.readLine()) != null){
			            	// Every line, including the last, is followed by the platform line
			            	// separator.
			            	licenseText = licenseText.concat(line).concat(System.getProperty("line.separator"));
			            }			    
			            input.close();
			            // add the license text to the hex node
			            Element rootNode = doc.getRootElement();			            
			            Element license  = new Element("license");
			            rootNode.addContent(license);
			            license.setText(licenseText);
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				} else {
					System.out.println("File not found: "+licFileName);
					return false;
				}
			}		
			// The license is added before serialization, so it is stored inside the encrypted
			// content.
			byte[] dataOut = CSUtils.writeXMLDoc(doc);					
			FileEncoder fEnc = new FileEncoder();
			fEnc.writeData(new File(exFileName), dataOut, password);					
		} else {
				System.out.println("Unable to configure target.");
				return false;
		}
		return true;					
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Program a hex file. The hex file must not have extended hex format.
	 * 
	 * @param hexFileName   name of the hex file 
	 * @param comPort		name of the com(serial) port
	 * @return				success?
	 */
	public static boolean programHEX(String hexFileName, String comPort, ConfigRecord cRecord) throws IOException {
		C2000Programmer progMngr = new C2000Programmer();
		if ( configureTarget(progMngr, cRecord)) {
			URL hexURL = CSUtils.string2URL(hexFileName);
			IntelHexReader intRead = new IntelHexReader();
			Map bufferedHEX = intRead.getLinesMap(hexURL);
			progMngr.getProgrammingInfo().setHexData(bufferedHEX);
			return progMngr.program(comPort);
		} else {
			return false;
		}
	}

	// ------------------------------------------------------------------------
	
	class ConfigRecord {
		String 	baseDir;
		boolean writeCRC;
		boolean branchAfterProgramming;
		String	targetName;
		String	keysString;
		String 	sectorMaskString;
		
		/**
		 * Empty strings mean "not given" and are tested with equals("") elsewhere.
		 */
		ConfigRecord() {
			baseDir = "./targets";
			writeCRC = false;
			branchAfterProgramming = false;
			targetName  = "";
			keysString  = "";
			sectorMaskString = "";
		}
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Main method calls the GUI if not started with -s (silence) option.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// define variables		
		boolean 		makeBootload = false;
		boolean 		guiMode 	 = true;
		String			remUrlStr    = ".";
		String	 		hexFileName  = "";
		String	 		exFileName	 = "";
		String 			rhxFile      = "";
		String 			comPort 	 = "COM1"; 
		String 			password 	 = "";
		String 			licenceFile  = "";
		// ConfigRecord is a non-static inner class, so an enclosing C2000ProgApp instance is
		// needed to create it.
		ConfigRecord	cRecord      = (new C2000ProgApp()).new ConfigRecord(); 
		// create the regEx pattern for parsing the arguments
		String 			reg_ex1		 = "-([a-z]{1})=(.*)"; // parameter following "="
		String			reg_ex2		 = "-([a-z]{1})";      // only swicth
		String 			param		 = "";
		String 			value		 = "";
		// version information
		System.out.println("C2oooProg (c) vendor.example");
		System.out.print("    running with JRE-version ");
		System.out.println(System.getProperty("java.version"));
		System.out.println("    MeldaTro core "+MeldaTro.getVersion());
		System.out.println();
		
		// regular expression processing
		Pattern pattern1;
		pattern1 = Pattern.compile(reg_ex1);		
		Pattern pattern2;
		pattern2 = Pattern.compile(reg_ex2);
		
		// Later occurrences of an option overwrite earlier ones, and unknown letters are ignored.
		for(int i=0; i<args.length; i++) {
			// parse?
			Matcher matcher1 = pattern1.matcher(args[i]);
			//parse without value?
			param = "";
			value = "";
			if (matcher1.find()) {
				param = matcher1.group(1);
				value = matcher1.group(2);
			} else {
				Matcher matcher2 = pattern2.matcher(args[i]);
				if (matcher2.find()) {
					param = matcher2.group(1);					
				}
			}
			// -t <targets>    specify targets base directory
			if (param.equals("t")) {
				cRecord.baseDir = value;
			// -s				run in silent mode without GUI
			} else if (param.equals("s")) {
				guiMode = false;
			// -d <target>      specify target (must exist in targets base directory)
			} else if (param.equals("d")) {
				cRecord.targetName = value;
			// -h <hex file>    specify the hex file
			} else if (param.equals("h")) {
				hexFileName = value;
			// -e <ex hex file> specify the ex hex file to be created
			} else if (param.equals("e")) {
				exFileName = value; 
			// -c				write crc
			} else if (param.equals("c")) {
				cRecord.writeCRC = true;
			// -p               select COM port
			} else if (param.equals("p")) {
				comPort = value;
			// -k <keys>        select keys
			} else if (param.equals("k")) {
				cRecord.keysString = value;
			// -m <sector mask> (HEX-notation here!)
			} else if (param.equals("m")) {
				cRecord.sectorMaskString = value;
			// -r <remote loc>  specifies the location of the hex file when downloaded
			} else if (param.equals("r")) {
				remUrlStr = value;				
			// -b				branch to start after programming (program execution after reset)
			} else if (param.equals("b")) {
				cRecord.branchAfterProgramming = true;						
			// -l               specify to make a local bootload, no other operation will be performed
			} else if (param.equals("l")) {
				makeBootload = true;
			// -z <password>    sets the password for encryption/decryption
			} else if (param.equals("z")) {
				password = value;
			// -a <filename>    text file containing a license text that will
			//                  be shown with extended hex file -e
			} else if (param.equals("a")) {
				licenceFile = value;
			// -u <url>         create a remote hex file linking to the specified URL
			} else if (param.equals("u")) {
				rhxFile = value;
			}
		}
		// run app in GUI mode (default)
		if (guiMode) {
			URL targetsBaseUrl = CSUtils.string2URL(cRecord.baseDir);
			URL remHexUrl	   = CSUtils.string2URL(remUrlStr);
			(new C2000ProgGUI()).run(remHexUrl, targetsBaseUrl);
		} else {
			// run without GUI
			try {
				ApplicationOutput.superquiet = true; 
				// remote hex file is to be created?
				if (!rhxFile.equals("")) {
					// The .rhx is written under the -e file name, with the -u value as its URL and
					// -z as its password.
					if (createRHXFile(rhxFile, password, exFileName)) {
						System.out.println("Remote hex file has been created.");
						System.exit(0); 	
					} else {
						System.exit(1);	
					}
				}
				// Every remaining mode needs an existing hex file.
				if ( !(new File(hexFileName).exists()) ) {
					System.out.println("File not found: "+hexFileName);
					System.exit(1);
				}
				// make bootload ?
				if (makeBootload) {
					if (bootload28x(hexFileName, comPort)) {
						System.exit(0);
					} else {
						System.exit(1);
					}	
				} else {
					// program
					if (exFileName.equals("")) {
						// check if 'hexFileName' is a ehx file
						if ( "ehx".equals(hexFileName.substring(hexFileName.length()-3, hexFileName.length())) ) {							
							if (programEHX(hexFileName, password, comPort, cRecord)) {
								System.exit(0);								
							} else {
								System.exit(1);	
							}
						// normal hex file?
						} else {
							if (programHEX(hexFileName, comPort, cRecord)) {
								System.exit(0);								
							} else {
								System.exit(1);	
							}
						}
					// create a ehx file from hex
					} else {
						if (createEHX(hexFileName, licenceFile, exFileName, password, cRecord)) {
							System.out.println("Extended hex file has been created.");
							System.exit(0);
						} else {
							System.out.println("Problem with creation of extended hex file.");
							System.exit(1);
						}
					}
				}				
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException.");
			} catch (IOException e) {
				System.out.println("IOException.");				
			} catch (FileEncoder.EncryptionException e) {
				System.out.println("Invalid password.");
			} catch (FileEncoder.ChecksumException e) {
				System.out.println("Invalid checksum.");				
			}
		}				
		// Any path that has not exited reaches this, including the return from the GUI, so the
		// status is 1.
		System.exit(1);
	}
}
