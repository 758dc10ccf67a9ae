package meldatro.tools;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.jdom.Document;

/**
 * Licence check: the licence file is a FileEncoder document whose data
 * decrypts, with one of this machine's MAC addresses as password, to
 * a document holding the access level.
 */
public class License {

	/**
	 * @param path licence file
	 * @return the access level of the licence, or -1 when there is no valid licence
	 */
	public static int checkLicense(String path) {
		if (!new File(path).exists())
			return -1;
		FileEncoder fileEncoder = new FileEncoder();
		try {
			fileEncoder.loadData(CSUtils.string2URL(path));
		} catch (IOException e) {
			return -1;
		}
		if (!fileEncoder.isProtected())
			return -1;
		Vector<String> macs = MACLister.getMacAddress();
		for (int i = 0; i < macs.size(); i++) {
			try {
				Document doc = CSUtils.readXMLDoc(fileEncoder.getData(macs.get(i)));
				if (doc != null && doc.getRootElement().getChild("level") != null)
					return Integer.parseInt(doc.getRootElement().getChildText("level").trim());
			} catch (FileEncoder.EncryptionException e) {
			} catch (FileEncoder.ChecksumException e) {
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}
}
