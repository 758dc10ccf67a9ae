package meldatro.link;

import meldatro.tools.ApplicationOutput;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

public class ExtendedCodeSymbolReader {

	private Map<String, ExtendedCodeSymbol> symbolsMap;
	private Map<String, Map<String, String>> enumsMap;
	private Vector<String> symbolNames;
	
	private Document xmlDoc;
	private Element root;
	private File xmlFile;	
	
	private Map<String, Reference> refMap;
	private Map<String, Limit> limMap;
	private Map<String, ExtendedCodeSymbol> coffMap;
		
	// XML tags
	public static final String extendedSymbolSectionName="definitions";
	public static final String referenceSectionName="references";

	public static final String[] referenceFieldNames = {"Name", "Value", "Unit"};

	// Status Codes
	public static final int XML_OK = 0;
	public static final int NO_SUCH_BUILD = -1;
	public static final int MISSING_SECTION= -2;

	public ExtendedCodeSymbolReader() {
	}

	/**
	 * Also sets the root field as a side effect.
	 */
	public boolean checkSyntax(Document xmlDoc) {
		// Get root element
		root = xmlDoc.getRootElement();
		// Go one level deeper and try to access the sections
		Element refSec = root.getChild(referenceSectionName);
		Element defSec = root.getChild(extendedSymbolSectionName);

		if (refSec == null || defSec == null) return false;
		
		return true;
	}
	
	public static String getTempBuildGUID(Document xmlDoc) {
		// Get root element
		Element root = xmlDoc.getRootElement();
		
		Element tempBuildSection = root.getChild("temp-build");
		if (tempBuildSection == null)
			return null;
		List<Element> builds = tempBuildSection.getChildren();
		// Zero or several temp builds give null, so exactly one temp build must exist.
		if (builds.size() != 1)
			return null;

		String longName = builds.get(0).getName();
		
		// Only the length of "build-" is cut off; the prefix itself is not checked.
		return longName.substring("build-".length(), longName.length());
	}

	public static int[] getTempBuildGUIDAsInt(Document xmlDoc) {
		int address[] = new int[4];
		String guidStr = getTempBuildGUID(xmlDoc);
		
		// With no temp-build GUID, or one without eight groups, the result stays {0, 0, 0, 0}.
		if (guidStr != null) {
			Pattern guidPattern = Pattern.compile( "([^-]*)-([^-]*)-([^-]*)-([^-]*)-([^-]*)-([^-]*)-([^-]*)-([^-]*)" );
			Matcher matcher = guidPattern.matcher( guidStr );
			
			if ( matcher.find()) {
				// Each pair of dash-separated groups is joined and read as one hex int, e.g.
				// "1234" and "abcd" give 0x1234ABCD; a pair above 7FFFFFFF throws
				// NumberFormatException.
				address[0] = Integer.parseInt(matcher.group(1).concat(matcher.group(2)), 16);
				address[1] = Integer.parseInt(matcher.group(3).concat(matcher.group(4)), 16);
				address[2] = Integer.parseInt(matcher.group(5).concat(matcher.group(6)), 16);
				address[3] = Integer.parseInt(matcher.group(7).concat(matcher.group(8)), 16);
			}
		}
		return address;
	}
	
	public int loadXML(Document xmlDoc, String key) {
		// Get root element
		root = xmlDoc.getRootElement();
		// Go one level deeper and try to access the sections
		Element buildSec = null;
		Element coffSec = null;
		Element refSec = root.getChild(referenceSectionName);
		Element limSec = root.getChild("limits");
		Element defSec = root.getChild(extendedSymbolSectionName);

		Element buildsSec = root.getChild("builds");
		if (buildsSec != null) {
			// The key is upper-cased; "builds" is searched first, then "temp-build".
			buildSec = buildsSec.getChild("build-" + key.toUpperCase());
		}
		
		if (buildSec == null) {
			buildsSec = root.getChild("temp-build");
			if (buildsSec == null) return NO_SUCH_BUILD;
			buildSec = buildsSec.getChild("build-" + key.toUpperCase());
		}

		if (buildSec == null)
			return NO_SUCH_BUILD;
		
		// Missing references or limits sections are added to the document, which changes it; the
		// loops below then see empty sections.
		if (refSec == null) {
			refSec = new Element(referenceSectionName);
			root.addContent(refSec);
		}
		if (limSec == null) {
			limSec = new Element("limits");
			root.addContent(limSec);
		}
				
		coffSec = buildSec.getChild("symbols");
		
		// Returning here leaves the maps from any earlier load in place.
		if (coffSec == null || defSec == null) {
			ApplicationOutput.println("YEP, MISSING SECTION!!");
			if (coffSec == null)
				ApplicationOutput.println("COFF");
			if (refSec == null)
				ApplicationOutput.println("REF");
			if (defSec == null)
				ApplicationOutput.println("DEF");
			return MISSING_SECTION;
		}
		
		refMap = new HashMap<String, Reference>();
		List<Element> refChildren = refSec.getChildren();
		for (int i=0; i<refChildren.size(); i++) {
			Reference ref = new Reference(refChildren.get(i));
			if (ref.valid) {
				// A later reference with the same name replaces the earlier one.
				refMap.put(ref.name, ref);
			}
		}
		
		limMap = new HashMap<String, Limit>();
		List<Element> limChildren = limSec.getChildren();
		for (int i=0; i<limChildren.size(); i++) {
			Limit lim = new Limit(limChildren.get(i));
			if (lim.valid) {
				limMap.put(lim.name, lim);
			}
		}
		
		enumsMap = new HashMap<String, Map<String, String>>();
		Element enumsSec = buildSec.getChild("enums");

		if (enumsSec != null) {
			List<Element> enums = enumsSec.getChildren();

			for (int i =0; i < enums.size(); ++i) {
				Element enumData = enums.get(i);
				String name = enumData.getChild("name").getText ();
				Map<String, String> es = new HashMap<String, String> ();

				// The enum is registered before its tags are read, so an enum without tags maps to
				// an empty map.
				enumsMap.put (name, es);

				Element tagData = enumData.getChild("tags");
				if (tagData == null)
					continue;

				List<Element> tags = tagData.getChildren();
				
				for (int j = 0; j < tags.size (); ++j) {
					Element tag = tags.get(j);
					// Every enum and tag needs name and value children; a missing one throws
					// NullPointerException out of loadXML.
					String value = tag.getChild ("name").getText ();
					
					// Keyed by tag value and holding the tag name, so a repeated value keeps the
					// last name.
					es.put (tag.getChild ("value").getText (), value);
				}
		
			}
		}

		coffMap = new HashMap<String, ExtendedCodeSymbol>();
		List<Element> coffChildren = coffSec.getChildren();
		for (int i = 0; i<coffChildren.size(); i++) {
			try {
				// A symbol that fails configuration is printed and skipped; only fully configured
				// symbols enter coffMap.
				ExtendedCodeSymbol s = ExtendedCodeSymbol.createNewExtendedCodeSymbol(coffChildren.get(i));
				if (s.isFullyConfigured())
					coffMap.put(s.name, s);
			} catch (CLExceptions.SymbolConfigurationException e) {
				e.printStackTrace();
			}
		}
		
		symbolsMap = new HashMap<String, ExtendedCodeSymbol>();
		symbolNames = new Vector<String>();
		List<Element> defChildren = defSec.getChildren();
		for (int i=0; i<defChildren.size(); i++) {
			Element definition = defChildren.get(i);
			String defName = definition.getChild("name").getText();
			ExtendedCodeSymbol coffSym = coffMap.get(defName);
			if (coffSym != null) {			
				if (coffSym.type.equals ("T_ENUM")) {
					String enum_type = coffSym.typedef;
					// Null when the typedef names no enum of this build.
					Map<String, String> map = enumsMap.get (enum_type);
					coffSym.extendSymbol(definition, refMap, limMap, map);
				} else
					coffSym.extendSymbol(definition, refMap, limMap);
				
				// symbolNames keeps the order of the definitions section.
				if (coffSym.isFullyConfigured()) {
					symbolsMap.put(coffSym.name, coffSym);
					symbolNames.add(coffSym.name);
				}
			}
		}
		
		return XML_OK;
	}
		
	
	public Map<String, ExtendedCodeSymbol> getSymbolMap() {
		return symbolsMap;
	}
	
	public Vector<String> getSymbolNames() {
		return symbolNames;
	}

	
	public static class Reference {
		public boolean valid = false;
		public String name;
		public double value;
		public String unit;
		
		public Reference(Element refElement) {
			// Marked valid first; a missing child or unparsable number turns it false, and fields
			// read before the failure stay set.
			this.valid = true;
			try {
				name = refElement.getChild("name").getText();
				unit = refElement.getChild("unit").getText();
				value = Double.parseDouble(refElement.getChild("value").getText());
			}
			catch (NullPointerException e) {
				valid = false;
			}
			catch (NumberFormatException e) {
				valid = false;
			}
		}
	}

	/**
	 *
	 * The class to read and provide access to symbols limits.
	 */

	public static class Limit {
		public boolean valid = false;
		public String name;
		public double min;
		public double max;

		public Limit(Element limElement) {
			this.valid = true;
			try {
				name = limElement.getChild("name").getText();
				min = Double.parseDouble(limElement.getChild("min").getText());
				max = Double.parseDouble(limElement.getChild("max").getText());
			}
			catch (NullPointerException e) {
				valid = false;
			}
			catch (NumberFormatException e) {
				valid = false;
			}
		}
	}

	public static Vector<String> getAllCodeSymbols(Document xmlDoc2) {
		Vector<String> symbolNames = new Vector<String>();
		
		Element root = xmlDoc2.getRootElement();
		Element buildsSec = root.getChild("builds");
		
		if (buildsSec != null) {
			List<Element> builds = buildsSec.getChildren();
			for (int i=0; i<builds.size(); i++) {
				Element child = builds.get(i);
				Element symbolSec = child.getChild("symbols");
				// Every build must have a symbols child. Names are kept once, in first-seen order,
				// builds before temp-build.
				List<Element> symbols = symbolSec.getChildren("symbol");
				for (int j=0; j<symbols.size(); j++) {
					Element symbol = symbols.get(j);
					if (!symbolNames.contains(symbol.getChildText("name")))
						symbolNames.add(symbol.getChildText("name"));
				}
			}
		}
		
		buildsSec = root.getChild("temp-build");
		if (buildsSec != null) {
			List<Element> builds = buildsSec.getChildren();
			for (int i=0; i<builds.size(); i++) {
				Element child = builds.get(i);
				Element symbolSec = child.getChild("symbols");
				List<Element> symbols = symbolSec.getChildren("symbol");
				for (int j=0; j<symbols.size(); j++) {
					Element symbol = symbols.get(j);
					if (!symbolNames.contains(symbol.getChildText("name")))
						symbolNames.add(symbol.getChildText("name"));
				}
			}
		}

		return symbolNames;
	}
	
}
