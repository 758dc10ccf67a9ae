/*
 * Reads a whole COFF file into a little-endian buffer and walks its symbol table once. External
 * data symbols become CodeSymbol elements, and enum tags with their members become enum elements.
 * The four words of _CUID, read from section raw data, form the GUID that names the build element.
 * The result replaces temp-build in the output document; an existing fileOut keeps its other
 * content, and the references, limits and definitions elements are added when missing. Failures
 * return ReturnError codes: 1 for read errors, 2 for format errors, 3 when no _CUID is found, 4
 * for write errors.
 */
package meldatro.tools;

import meldatro.link.CLExceptions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Imports the global data symbols and enums of a TI COFF executable
 * (COFF version 2, little-endian) into a symbols document.
 */
public class CoffReader {

	/**
	 * Expected in the 16-bit field at offset 0 of the file header.
	 */
	static final int COFF2_VERSION = 0x00C2;
	/**
	 * Record sizes in bytes, used to step through the file header, the section headers and the
	 * symbol entries.
	 */
	static final int FILE_HEADER_SIZE = 22;
	static final int SECTION_HEADER_SIZE = 48;
	static final int SYMBOL_SIZE = 18;

	// storage classes
	static final int C_EXT = 2;
	static final int C_ENTAG = 15;
	static final int C_MOE = 16;
	static final int C_EOS = 102;

	// derived types (2 bits above the basic type)
	static final int DT_ARY = 3;

	/** COFF basic types 0..15 as symbol types; short and double are 16 and 32 bit on the C28x */
	static final String[] TYPES = { null, null, "T_CHAR", "T_INT", "T_INT", "T_LONG", "T_FLOAT", "T_FLOAT",
									null, null, "T_ENUM", null, "T_UCHAR", "T_UINT", "T_UINT", "T_ULONG" };

	private String[] searchPaths;
	private int accessLevel;

	/**
	 * execute sets these fields, and symbolName and readWord depend on them, so those methods only
	 * work during execute.
	 */
	private ByteBuffer coff;
	private int symbolTable;
	private int numSymbols;
	private int stringTable;

	public CoffReader(String[] searchPaths, int accessLevel) {
		this.searchPaths = searchPaths;
		this.accessLevel = accessLevel;
	}

	/**
	 * Tries fileIn as given, then each search path in order. If none exists, the last File tried
	 * comes back and execute reports it as not found.
	 */
	private File findFile(String fileIn) {
		File f = new File(fileIn);
		for (int i = 0; !f.exists() && searchPaths != null && i < searchPaths.length; i++)
			f = new File(searchPaths[i], fileIn);
		return f;
	}

	/** Name of the symbol table entry at index */
	private String symbolName(int index) {
		int pos = symbolTable + index * SYMBOL_SIZE;
		// A zero first word means the name lives in the string table, at the offset in the next
		// four bytes, and runs to a zero byte. Otherwise up to 8 bytes are stored inline: "abc"
		// followed by a zero stops end at 3.
		if (coff.getInt(pos) == 0) {
			int start = stringTable + coff.getInt(pos + 4);
			int end = start;
			while (coff.get(end) != 0) end++;
			return new String(coff.array(), start, end - start);
		}
		int end = 0;
		while (end < 8 && coff.get(pos + end) != 0) end++;
		return new String(coff.array(), pos, end);
	}

	private static String cName(String name) {
		return name.startsWith("_") ? name.substring(1) : name;
	}

	/** The raw 16-bit word at a target address, or -1 when no section holds it */
	private int readWord(long address, int numSections, int sectionHeaders) {
		// Sections without raw data (offset 0) are skipped. Addresses count 16-bit words, so the
		// byte offset doubles: address start+5 reads bytes rawData+10 and rawData+11.
		for (int i = 0; i < numSections; i++) {
			int sh = sectionHeaders + i * SECTION_HEADER_SIZE;
			long start = coff.getInt(sh + 12) & 0xFFFFFFFFL;
			long size = coff.getInt(sh + 16) & 0xFFFFFFFFL;
			int rawData = coff.getInt(sh + 20);
			if (rawData != 0 && address >= start && address < start + size)
				return coff.getShort(rawData + (int)(address - start) * 2) & 0xFFFF;
		}
		return -1;
	}

	public ReturnError execute(String fileIn, String fileOut) {
		File f = findFile(fileIn);
		if (!f.exists())
			return new ReturnError(1, "File not found: " + fileIn);
		try {
			coff = ByteBuffer.wrap(CSUtils.getBytesFromFile(f)).order(ByteOrder.LITTLE_ENDIAN);
			if (coff.capacity() < FILE_HEADER_SIZE || (coff.getShort(0) & 0xFFFF) != COFF2_VERSION)
				return new ReturnError(2, "Not a COFF file: " + fileIn);
			int numSections = coff.getShort(2) & 0xFFFF;
			symbolTable = coff.getInt(8);
			numSymbols = coff.getInt(12);
			// Section headers follow the file header and the optional header, whose size is at
			// offset 16.
			int sectionHeaders = FILE_HEADER_SIZE + (coff.getShort(16) & 0xFFFF);
			// The string table starts right after the last symbol entry.
			stringTable = symbolTable + numSymbols * SYMBOL_SIZE;

			Element symbols = new Element("symbols");
			Element enums = new Element("enums");
			int[] cuid = null;
			Element tags = null;
			for (int i = 0; i < numSymbols; i++) {
				int pos = symbolTable + i * SYMBOL_SIZE;
				String name = symbolName(i);
				long value = coff.getInt(pos + 8) & 0xFFFFFFFFL;
				int section = coff.getShort(pos + 12);
				int type = coff.getShort(pos + 14) & 0xFFFF;
				int storageClass = coff.get(pos + 16) & 0xFF;
				int numAux = coff.get(pos + 17) & 0xFF;
				int aux = pos + SYMBOL_SIZE;

				// An enum tag opens a new tags element, and member entries after it go into it
				// until an end-of-structure entry clears tags; members met with no open tag are
				// dropped.
				if (storageClass == C_ENTAG) {
					Element enumEl = new Element("enum");
					Element nameEl = new Element("name");
					nameEl.setText(cName(name));
					enumEl.addContent(nameEl);
					tags = new Element("tags");
					enumEl.addContent(tags);
					enums.addContent(enumEl);
				} else if (storageClass == C_MOE && tags != null) {
					Element tag = new Element("tag");
					Element tagName = new Element("name");
					tagName.setText(name);
					Element tagValue = new Element("value");
					tagValue.setText(Integer.toString((int)value));
					tag.addContent(tagName);
					tag.addContent(tagValue);
					tags.addContent(tag);
				} else if (storageClass == C_EOS) {
					tags = null;
				} else if (storageClass == C_EXT && section > 0) {
					if (name.equals("_CUID")) {
						cuid = new int[4];
						// A -1 from readWord marks a word that no section holds; the check after
						// the loop rejects it.
						for (int w = 0; w < 4; w++)
							cuid[w] = readWord(value + w, numSections, sectionHeaders);
					}
					// Bits 4 and 5 hold the first derived type; only plain symbols (0) and arrays
					// are kept below.
					int derived = (type >> 4) & 3;
					String symType = TYPES[type & 0xF];
					int arrayLength = 1;
					// Multiplies the nonzero dimensions from the aux entry: dimensions 3 and 4
					// give length 12.
					if (derived == DT_ARY && numAux > 0) {
						for (int d = 0; d < 4; d++) {
							int dim = coff.getShort(aux + 10 + 2 * d) & 0xFFFF;
							if (dim > 0) arrayLength *= dim;
						}
					}
					String typedef = null;
					// For an enum, the first int of the aux entry is the symbol index of its tag,
					// whose name becomes the typedef.
					if ("T_ENUM".equals(symType) && numAux > 0) {
						typedef = cName(symbolName(coff.getInt(aux)));
					}
					if (symType != null && (derived == 0 || derived == DT_ARY)) {
						symbols.addContent(CodeSymbol.createNewCodeSymbol(cName(name), value, symType, typedef, arrayLength).toXML());
					}
				}
				// Skips the auxiliary entries after each symbol, so none of them is read as a
				// symbol; aux points at the first of them.
				i += numAux;
			}
			if (cuid == null || cuid[0] < 0 || cuid[1] < 0 || cuid[2] < 0 || cuid[3] < 0)
				return new ReturnError(3, "No initialized _CUID found in " + fileIn);
			// Each word gives two hex bytes, high byte first: a first word of 0x1234 starts the
			// GUID with 12-34.
			String guid = String.format("%02X-%02X-%02X-%02X-%02X-%02X-%02X-%02X",
					cuid[0] >> 8, cuid[0] & 0xFF, cuid[1] >> 8, cuid[1] & 0xFF,
					cuid[2] >> 8, cuid[2] & 0xFF, cuid[3] >> 8, cuid[3] & 0xFF);

			// keep references, limits and definitions of an existing document
			Document doc = new File(fileOut).exists() ? CSUtils.readXMLDoc(fileOut) : null;
			if (doc == null)
				doc = new Document(new Element("code"));
			Element root = doc.getRootElement();
			String[] sections = { "references", "limits", "definitions" };
			for (int s = 0; s < sections.length; s++)
				if (root.getChild(sections[s]) == null)
					root.addContent(new Element(sections[s]));
			// Drops the first earlier temp-build, so each run leaves only its own build there.
			root.removeChild("temp-build");
			Element tempBuild = new Element("temp-build");
			Element build = new Element("build-" + guid);
			build.addContent(symbols);
			build.addContent(enums);
			tempBuild.addContent(build);
			root.addContent(tempBuild);
			if (!CSUtils.writeXMLDoc(doc, fileOut))
				return new ReturnError(4, "Could not write " + fileOut);
		} catch (IOException e) {
			return new ReturnError(1, "Could not read " + fileIn + ": " + e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			return new ReturnError(2, "Not a COFF file: " + fileIn);
		} catch (CLExceptions.SymbolConfigurationException e) {
			return new ReturnError(2, "Invalid symbol in " + fileIn);
		}
		return new ReturnError();
	}
}
