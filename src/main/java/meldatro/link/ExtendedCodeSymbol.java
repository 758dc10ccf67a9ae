/*
 * Extends a base code symbol with target-display data: an alias, a fixed-point Q position, a
 * scaling reference (a number or a named Reference), optional min/max limits and optional enum
 * tags. extendSymbol fills these from an XML element and sets a validity flag that
 * isFullyConfigured combines with the base check. For writing, setValue turns user strings into
 * raw words in outValue, which CodeClient sends. For reading, dataIn collects raw words from the
 * link until the element count is reached and flags new data. updateReadValues then converts them
 * once into the scaled, per-unit and text arrays returned by the getters.
 */
package meldatro.link;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CodeSymbol;
import meldatro.tools.NumberFormatting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class ExtendedCodeSymbol extends CodeSymbol implements CSSymbol {
	/**
	 * Column titles for the extended fields, in the same order as the elements toXML writes.
	 */
	public static final String[] extendedFieldNames = {"Name",
												"Alias",
												"Fixed-Point",
												"Reference",
												"Min",
												"Max"};
	/**
	 * Placeholder written to, and recognised in, fixed-point and reference fields that do not
	 * apply.
	 */
	public static final String naText = "n/a";
	
	private int fixedPoint;
	private String alias;
	private double refValue;
	/**
	 * When set, holds two entries: the minimum at index 0 and the maximum at index 1, in scaled
	 * units.
	 */
	private double[] limits;
	/**
	 * Sent masked to 16 bits with every write message built by CodeClient.remoteWrite.
	 */
	private int interlockType = 0;
	private boolean valid = false;
	private ExtendedCodeSymbolReader.Reference ref;
	/**
	 * tagsMap maps a raw value string to its tag name; invTagsMap maps a tag name back to the raw
	 * string.
	 */
	private Map<String, String> tagsMap;
	private Map<String, String> invTagsMap;
	
	/**
	 * Number of raw words received so far in the current reply; equal to length means complete.
	 */
	private int dataInCtr = 0;
	private int inValue[]; // raw values
	private int outValue[]; // raw values
	private int errorCtr = 0;
	/**
	 * Set by dataIn when a reply fills, and cleared by updateReadValues when it converts the
	 * reply.
	 */
	private boolean newDataReady = false;

	private String puValueString[];
	private String valueString[];
	private double scaledValue[];
	private double puValue[];

	/**
	 * Parses a symbol description string and creates a matching symbol
	 * @param sym		symbol description of the form "align (type,...)"
	 * @return the created symbol or an exception
	 * @throws CLExceptions.SymbolConfigurationException
	 */
	public static ExtendedCodeSymbol createNewExtendedCodeSymbol(String sym) throws CLExceptions.SymbolConfigurationException {
		// find() accepts the pattern anywhere; group 2 is the text between the first " (" and the
		// next comma, e.g. "x (int16,2)" yields "int16".
		Pattern pattern = Pattern.compile("([a-zA-Z]*) \\((.*?),.*");
		Matcher matcher = pattern.matcher(sym);
		
		if (matcher.find()) {
			String typ = matcher.group(2);
			
			return new ExtendedCodeSymbol(sym, typ);
		} else
			throw (new CLExceptions()).new SymbolConfigurationException();
	}
	
	public static ExtendedCodeSymbol createNewExtendedCodeSymbol(Element ele) throws CLExceptions.SymbolConfigurationException {
		ExtendedCodeSymbol newSymbol = new ExtendedCodeSymbol();
		newSymbol.readXML(ele);
		
		return newSymbol;
	}
	
	
	/**
	 * Sized by arrayLength, so this must run after the base class has set it; "?" marks values not
	 * yet read.
	 */
	private void initArrays() {
		puValueString = new String[arrayLength];
		valueString = new String[arrayLength];		
		scaledValue = new double[arrayLength];
		puValue = new double[arrayLength];
		for (int i=0; i<arrayLength; i++) {
			puValueString[i] = "?";
			valueString[i] = "?";		
			scaledValue[i] = 0.0;
			puValue[i] = 0.0;
		}
	}
	
	private ExtendedCodeSymbol() {
		
		initArrays();

		valid = false;
	}
	
	private ExtendedCodeSymbol(String symbol, String typ) {
		super(symbol, typ);
		StringTokenizer st = new StringTokenizer(symbol);
		// The alias defaults to the first whitespace-separated token of the description.
		alias = st.nextToken();
		fixedPoint = 0;
		refValue = 1.0;
		
		initArrays();
		
		valid = true;
	}

	
	public void readXML(Element ele) 
	throws CLExceptions.SymbolConfigurationException {
		super.readXML(ele);
		
		StringTokenizer st = new StringTokenizer(name);
		alias = st.nextToken();
		fixedPoint = 0;
		refValue = 1.0;
		
		initArrays();

		valid = true;
	}
	
	public Element toXML() {
		ApplicationOutput.println("toXML " + this.name);
		Element ele = super.toXML();
		
		Element alias = new Element("alias");
		alias.setText(this.alias);
		ele.addContent(alias);
		Element fp = new Element("fixed-point");
		ele.addContent(fp);
		Element ref = new Element("reference");
		ele.addContent(ref);
		
		// Enum symbols write n/a for all four numeric fields; other symbols write min and max only
		// when limits exist.
		if (this.isEnum()) {
			fp.setText(naText);
			ref.setText(naText);
			
			Element min = new Element("min");
			ele.addContent(min);
			Element max = new Element("max");
			ele.addContent(max);

			min.setText(naText);
			max.setText(naText);
		} else {
			if (isFixedPointType())
				fp.setText(Integer.toString(fixedPoint));
			else
				fp.setText(naText);
			ref.setText(Double.toString(refValue));
			
			if (this.limits != null) {
				Element min = new Element("min");
				min.setText(Double.toString(this.limits[0]));
				ele.addContent(min);
				Element max = new Element("max");
				max.setText(Double.toString(this.limits[1]));
				ele.addContent(max);
			}
		}
		
		return ele;
	}
	
	public void extendSymbol(Element ele, Map<String, ExtendedCodeSymbolReader.Reference> references, Map<String, ExtendedCodeSymbolReader.Limit> limits, Map<String, String> tagsIn) {
		if (tagsIn == null) // the build names no tags for the enum type
			tagsIn = new HashMap<String, String>();
		this.tagsMap = tagsIn;
		this.invTagsMap = new HashMap<String, String>();
		// Builds the reverse map; when two raw values share a tag name, the one iterated last
		// wins.
		for (Iterator<String> i = tagsIn.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			String value = tagsIn.get(key);
			invTagsMap.put(value, key);
		}
		this.extendSymbol(ele, references, limits);
	}
	
	/**
	 * Store the information of the xml element in this Symbol (like min,max limits)
	 * @param ele
	 */
	public void extendSymbol(Element ele, Map<String, ExtendedCodeSymbolReader.Reference> references, Map<String, ExtendedCodeSymbolReader.Limit> limits) {
		// Set first and cleared by any failure below; a missing child element throws
		// NullPointerException, which is caught here.
		valid = true;
		try {
			this.name = ele.getChild("name").getText();
			this.alias = ele.getChild("alias").getText();

			String fpStr = ele.getChild("fixed-point").getText();
			if (fpStr.equals(naText))
				this.fixedPoint = 0;
			else
				this.fixedPoint = Integer.parseInt(fpStr);

			String refStr = ele.getChild("reference").getText();
			if (refStr.equals(naText))
				this.refValue = 1.0;
			else {
				// A reference that is not a number is looked up by name; an unknown name marks the
				// symbol invalid.
				try {
					this.refValue = Double.parseDouble(refStr);
				}
				catch (NumberFormatException nfExc) {
					this.ref = references.get(refStr);
					if (this.ref == null) {
						valid = false;
					} else {
						this.refValue = this.ref.value;
					}
				}
			}

			// Limits are looked up by the symbol name just read from the element.
			ExtendedCodeSymbolReader.Limit lim = limits.get(this.name);
			if (lim != null) {
				this.limits = new double[2];
				this.limits[0] = lim.min;
				this.limits[1] = lim.max;
			}
			
			initArrays();
			
		} catch (NullPointerException e) {
			ApplicationOutput.println("Null pointer Error");
			valid = false;
		} catch (NumberFormatException nfe) {
			ApplicationOutput.println("Format Error");
			valid = false;
		}
	}

	/**
	 * Return true if the base symbol is configured and the extended
	 * information was applied successfully
	 */
	public boolean isFullyConfigured() {
		return super.isFullyConfigured() && valid;
	}
	
	/**
	 * Return the scaling factor (aka "reference")
	 */
	public double getRef() {
		// A named reference takes precedence over the numeric refValue.
		if (this.ref != null) {
			return this.ref.value;
		} else {
			return this.refValue;
		}
	}
	
	public String getRefString() {
		if (this.ref != null) {
			return this.ref.name;
		} else {
			return Double.toString(this.refValue);
		}
	}
	
	public String getUnit() {
		if (this.ref != null) {
			return this.ref.unit;
		} else if (this.refValue != 1.0) {
			return "?";
		} else {
			if (this.fixedPoint != 0) {
				return "Q".concat(Integer.toString(this.fixedPoint));
			} else {
				return "-";
			}
		}
	}
	
	/**
	 * Return the alias of the symbol
	 */
	public String getAlias() {
		return this.alias;
	}
	
	public double[] getLimits() {
		return this.limits;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getQLocation() {
		return this.fixedPoint;
	}
	
	public long getAddress() {
		return this.value;
	}
	
	/**
	 * Return the type the edit of the symbol is based on (always 0)
	 */
	public int getEditType() {
		return 0;
	}
	
	/**
	 * Return the length of the arrays in this symbol
	 */
	public int getLength() {
		return this.length;
	}
	
	public int getSymbolLength() {
		return this.basicLength;
	}
	
	/**
	 * Return the list of edit choices that one can enter as a value into this symbol (particularly for symbols based on enum)
	 */
	public String[] getEditChoices() {
		// Returns the tag names sorted alphabetically, or an empty array when the symbol has no
		// tags.
		String[] choices = new String[0];
		if (this.tagsMap != null) {
			choices = new String[this.tagsMap.size()];
			int ctr = 0;
			for (Iterator<String> i = this.tagsMap.keySet().iterator(); i.hasNext();) {
				choices[ctr] = this.tagsMap.get(i.next());
				ctr++;
			}
		}
		Arrays.sort(choices);
		return choices;
	}
	
	public String getTypeDef() {
		return this.typedef;
	}
	
	public boolean isChar() {
		return super.isChar();
	}

	public void setInterlockType(int typ) {
		this.interlockType = typ;
	}

	public int getInterlockType() {
		return this.interlockType;
	}

	public void dataIn(int val) {
		// A word that arrives after a complete reply starts a new one: the counter wraps to 0 and
		// a new buffer is allocated.
		if (this.dataInCtr >= length) {
			this.dataInCtr = 0;
		}
		if (this.dataInCtr == 0) {
			this.inValue = new int[this.length];
		}
		this.inValue[this.dataInCtr] = val;
		this.dataInCtr++;
		// For length 3 the third word sets the counter to 3, which marks the data as complete and
		// ready.
		if (this.dataInCtr == length) {
			newDataReady = true;
		}
	}
	
	public int[] dataOut() {
		return this.outValue;
	}

	public int getDataInCtr() {
		return this.dataInCtr;
	}

	public boolean dataIsComplete() {
		return this.dataInCtr == length;
	}

	public void incrementErrorCtr() {
		this.errorCtr++;
	}

	public int getErrorCtr() {
		return this.errorCtr;
	}

	public void resetErrorCtr() {
		this.errorCtr = 0;
	}

	public void resetDataInCtr() {
		this.dataInCtr = 0;
	}

	/**
	 * Clears both the error counter and the data counter, which readVariable and writeVariable
	 * rely on before each request.
	 */
	public void reset() {
		this.resetErrorCtr();
		this.resetDataInCtr();
	}

	private void setRawValue(double[] values) {
		this.outValue = this.convertToRaw(values);
	}
	
	public void setValue(String[] values) 
	throws NumberFormatException, CLExceptions.LimitsViolationException {
		
		// Fewer values than arrayLength are allowed, and the rest are padded with zeros below;
		// more values are rejected.
		int num = values.length;
		if (num > arrayLength) {
			throw new NumberFormatException();
		}
		double[] scaledVals = new double[arrayLength];
		for (int i=0; i<num; i++) {
			String tempValue = values[i];
			
			// is this an enum tag?
			if (this.invTagsMap != null) {
				// An enum tag name is replaced by its raw value string before parsing, so tags and
				// plain numbers are both accepted.
				String alias = this.invTagsMap.get(tempValue);
				if (alias != null)
					tempValue = alias;
			}
			
			double value = Double.parseDouble(tempValue);

			// check the limits
			if ((this.limits != null) 
					&& ((value < this.limits[0]) || (value > this.limits[1])))
				throw (new CLExceptions()).new LimitsViolationException();
			
			// Fixed-point values are converted with the factor refValue / 2^fixedPoint; other
			// values are divided by refValue, e.g. 5 with reference 10 gives 0.5.
			if (isFixedPointType()) {
				scaledVals[i] = NumberFormatting.scaleFloatToInteger(value, this.refValue/Math.pow(2.0,fixedPoint));
			} else {
				scaledVals[i] = value/refValue;
			}
		}
		
		for (int i=num; i<arrayLength; i++) {
			scaledVals[i] = 0.0;
		}

		// other limits (8bit, 16bit etc)?
		if (!valueInRange(scaledVals)) {
			throw (new CLExceptions()).new LimitsViolationException();
		}

		// Stores the raw words that CodeClient.remoteWrite reads back through dataOut.
		this.setRawValue(scaledVals);
	}
	 
	/**
	 * Converts each completed reply only once; later calls return false and leave the arrays
	 * unchanged.
	 */
	boolean updateReadValues() {
		
		if (this.newDataReady) {
			this.newDataReady = false;
			// A buffer whose size no longer matches length marks every entry "Undefined".
			if (inValue.length != this.length) {
				for (int i=0; i<arrayLength; i++) {
					puValueString[i] = "Undefined";
					valueString[i] = "Undefined";		
					scaledValue[i] = 0.0;
					puValue[i] = 0.0;
				}
			} else {			
				for (int i=0; i<arrayLength; i++) {
					double tempRead = convertFromRaw(inValue)[i];
					String rawStr = Long.toString((long)tempRead);
					// Fixed-point values use the factor refValue / 2^fixedPoint for scaled results
					// and 1 / 2^fixedPoint for per-unit results.
					if (this.isFixedPointType()) {
						double divFactor = Math.pow(2,fixedPoint);
						scaledValue[i] = NumberFormatting.scaleIntegerToFloatOrig((long)tempRead, this.refValue/divFactor);
						puValue[i] = NumberFormatting.scaleIntegerToFloatOrig((long)tempRead, 1.0/divFactor);
						puValueString[i] = NumberFormatting.integerToFormattedString((long)tempRead, 1.0/divFactor);
						valueString[i] = NumberFormatting.integerToFormattedString((long)tempRead, this.refValue/divFactor);
					} else if (this.isEnum()) {
						scaledValue[i] = tempRead;
						puValue[i] = tempRead;
						puValueString[i] = Integer.toString((int)puValue[i]);
						// The tag is looked up by the raw value's integer text; when there is no
						// tag map, valueString keeps its earlier text.
						if (this.tagsMap != null) {
							String tag = this.tagsMap.get(rawStr);
							if (tag != null)
								valueString[i] = tag;
							else
								valueString[i] = puValueString[i];
						}
					} else {
						// Other types multiply by the reference: raw 3 with reference 2.5 gives
						// 7.5 scaled and 3 per-unit.
						scaledValue[i] = tempRead*this.refValue;
						puValue[i] = tempRead;
						puValueString[i] = Float.toString((float)puValue[i]);
						valueString[i] = Float.toString((float)scaledValue[i]);
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Every value getter first converts any pending reply and then returns the internal array
	 * itself, which later updates change in place.
	 */
	public double[] getNumValue() {
		this.updateReadValues();
		return this.scaledValue;
	}

	public double[] getNumPUValue() {
		this.updateReadValues();
		return this.puValue;
	}

	public double[] getOrigNumValue() {
		this.updateReadValues();
		return this.scaledValue;
	}

	public double[] getOrigNumPUValue() {
		this.updateReadValues();
		return this.puValue;
	}

	public String[] getPUValue() {
		this.updateReadValues();
		return puValueString;
	}

	public String[] getValue() {
		this.updateReadValues();
		return valueString;
	}

}
