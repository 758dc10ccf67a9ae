package meldatro.tools;

import meldatro.link.CLExceptions;
import meldatro.link.CLExceptions.SymbolConfigurationException;

import org.jdom.Element;

/**
 * Beschreibt ein Symbol im Code.
 * Ein Symbol besteht aus Name, Typ, Startspeicheradresse und Länge.
 */
 
public class CodeSymbol{
	
	//---------------------------------------------------------------------
	// ATTRIBUTE
	//---------------------------------------------------------------------

	/** Symbolname, e.g. "article_number" */
	public String name;
	/** Symboltyp, e.g. "T_INT" */
	public String type;
	/** Speicheradresse */
	public long value;
	/** Optionale Typdefinition, e.g. "T_CHAR_ARRAY[5]" */
	public String typedef;
	/** Länge des Arrays */
	public int arrayLength;
	/** Länge in Worten, entsprechen dem Typ */
	public int basicLength;
	/** Gesamtlänge in Worten */
	public int length;
	
	
	//---------------------------------------------------------------------
	// KLASSENMETHODEN
	//---------------------------------------------------------------------
	
	/** 
	 * Erzeugt ein neues CodeSymbol.
	 * 
	 * @param pName Der Name des neuen Symbols
	 * @param pType Der Typ des neuen Symbols
	 * @return Das neue CodeSymbol-Objekt
	 * @throws SymbolConfigurationException
	 */
	public static CodeSymbol createNewCodeSymbol(String pName, String pType) throws SymbolConfigurationException{
		return new CodeSymbol(pName, pType);
	}
	
	/** 
	 * Erzeugt ein leeres neues CodeSymbol.
	 * 
	 * @return Das neue CodeSymbol-Objekt
	 * @throws SymbolConfigurationException
	 */
	public static CodeSymbol createNewCodeSymbol() throws SymbolConfigurationException{
		return new CodeSymbol();
	}
	
	/** 
	 * Erzeugt ein neues CodeSymbol mit der Arraylänge 1.
	 * 
	 * @param pName Der Name des neuen Symbols
	 * @param pValue Der Wert des neuen Symbols
	 * @param pType Der Typ des neuen Symbols
	 * @param pTypedef Die Typdefinition des neuen Symbols
	 * @return Das neue CodeSymbol-Objekt
	 * @throws SymbolConfigurationException
	 */
	public static CodeSymbol createNewCodeSymbol(String pName, long pValue, String pType, String pTypedef) throws SymbolConfigurationException{
		return new CodeSymbol(pName, pValue, pType, pTypedef);
	}
	
	/** 
	 * Erzeugt ein neues CodeSymbol.
	 * 
	 * @param pName Der Name des neuen Symbols
	 * @param pValue Der Wert des neuen Symbols
	 * @param pType Der Typ des neuen Symbols
	 * @param pTypedef Die Typdefinition des neuen Symbols
	 * @param pArrayLength Die Länge des Arrays des neuen Symbols
	 * @return Das neue CodeSymbol-Objekt
	 * @throws SymbolConfigurationException
	 */
	public static CodeSymbol createNewCodeSymbol(String pName, long pValue, String pType, String pTypedef, int pArrayLength) throws SymbolConfigurationException{
		return new CodeSymbol(pName, pValue, pType, pTypedef, pArrayLength);
	}
	
	/** 
	 * Erzeugt ein CodeSymbol aus dem übergebenen XML-Element (symbol).
	 * 
	 * @param pSym Das gegebene XML-Element
	 * @return Das neu erzeugte CodeSymbol-Objekt
	 * @throws SymbolConfigurationException
	 */
	public static CodeSymbol createNewCodeSymbol(Element pSym) throws SymbolConfigurationException{
		CodeSymbol sym = new CodeSymbol();
		sym.readXML(pSym);
		return sym;
	}
	
	/**
	 * Prüft, ob der übergebene Typ vom Programm unterstützt wird.
	 * Unterstützt werden die Ganzzahltypen, T_ENUM und T_FLOAT, nicht aber T_DOUBLE.
	 * 
	 * @param pType Der Typ String, der geprüft werden soll
	 * @return true: Der übergebene Typ wird unterstüzt. false: Der Typ ist nicht unterstüzt.
	 */
	public static boolean isSupported(String pType){
		
	    if (	pType.equals("T_CHAR")
	    		|| pType.equals("T_UCHAR")
				|| pType.equals("T_INT")
				|| pType.equals("T_UINT") 
				|| pType.equals("T_ENUM"))	return true;	
	    if (	pType.equals("T_ULONG")
	    		|| pType.equals("T_LONG")) return true;	
	    if (pType.equals("T_FLOAT")) return true;
	    // A null pType throws a NullPointerException at the first equals.
	    if (pType.equals("T_DOUBLE")) return false;
	    
	    return false;
	}
	
	/**
	 * Bestimmt anhand des Typs des Symbols die Länge dieses Typs in Worten.
	 * D.h. z.B. ein CHAR belegt ein Wort im Speicher (16Bit), ein LONG zwei.
	 * 
	 * @return Länge in Worten des Typs
	 */
		public int getBasicLength(){
			
		    if (	type.equals("T_CHAR")
		    		|| type.equals("T_UCHAR")
		    		|| type.equals("T_INT")
					|| type.equals("T_UINT")
					|| type.equals("T_ENUM")) return 1;	
		    if (	type.equals("T_ULONG")
		    		|| type.equals("T_LONG")
		    		|| type.equals("T_FLOAT")
		    		|| type.equals("T_DOUBLE")) return 2;	
		    
		    // Unknown types give 0 words. T_DOUBLE counts as 2 words even though isSupported
		    // rejects it.
		    return 0;
		}
		
		/**
		 * Prüft, ob es sich bei dem Symbol um einen Festkommatyp handelt.
		 * 
		 * @return true, falls es sich um einen Festkommatyp handelt, false sonst
		 */
		public boolean isFixedPointType(){
			return type.equals("T_CHAR") || type.equals("T_UCHAR") || type.equals("T_INT") ||
				type.equals("T_UINT") || type.equals("T_ULONG") || type.equals("T_LONG");	
		}
		
		/**
		 * Prüft, ob es sich bei dem Symbol um einen Enumeration-Typ handelt.
		 * 
		 * @return true, falls es sich um einen Enumeration-Typ handelt, false sonst
		 */
		public boolean isEnum(){
			return type.equals("T_ENUM");	
		}
		
		/**
		 * Erkennt, ob es sich bei dem Symbol um einen char-Typ handelt.
		 * 
		 * @return true: char-Typ, false sonst
		 */
		public boolean isChar(){
			return type.equals("T_CHAR") || type.equals("T_UCHAR");	
		}
		
		/**
		 * Prüft, ob alle übergebenen Werte in den Wertebereich des Symboltyps passen.
		 * 
		 * @param vals Double-Array mit den Werten, die gespeichert werden sollen
		 * @return true: alle Werte liegen im Wertebereich, false sonst oder bei unbekanntem Typ
		 */
		public boolean valueInRange(double[] vals){
			// Ranges match the word layout used by convertToRaw: 16 bits for one-word types and 32
			// bits for T_LONG/T_ULONG. An empty array passes for any known type.
			if(type.equals("T_INT") || type.equals("T_CHAR") || type.equals("T_ENUM")){
				for(int i = 0; i < vals.length; i++)
					if(vals[i] < -32768 || vals[i] > 32767)
						return false;
			}
			else if(type.equals("T_UINT")|| type.equals("T_UCHAR")){
				for(int i = 0; i < vals.length; i++)
					if(vals[i] < 0 || vals[i] > 65535)
						return false;
			}
			else if(type.equals("T_LONG")){
				for(int i = 0; i < vals.length; i++){
					if(vals[i] < -2147483648.0 || vals[i] > 2147483647.0)
						return false;
				}
			}
			else if(type.equals("T_ULONG")){
				for(int i = 0; i < vals.length; i++){

					if(vals[i] < 0 || vals[i] > 4294967295.0){
						System.out.println(vals[i]);
						return false;
					}
				}
			}
			else if(type.equals("T_FLOAT")){
				for(int i = 0; i < vals.length; i++){
					// The limit is the largest finite float, so any larger value would become
					// infinity in convertToRaw.
					if(vals[i] < -3.4028234663852886E38 || vals[i] > 3.4028234663852886E38){
						return false;
					}
				}
			}
			else{
				System.out.println("Unkown type!!!");
				return false;
			}
			return true;
		}
	
		/**
	     * Wandelt 16-Bit-Speicherworte in Zahlenwerte des Symboltyps um.
	     * Zweiwortige Typen liegen mit dem niederwertigen Wort zuerst vor.
	     *
	     * @param raw Speicherworte
	     * @return Umgewandelte Werte
	     */
	    public double[] convertFromRaw(int[] raw){
	    	double[] vals;
			if (type.equals("T_INT") || type.equals("T_CHAR") || type.equals("T_ENUM")){
				vals = new double[raw.length];
				for(int i = 0; i < vals.length; i++){
					vals[i] = raw[i];
					
					// Words above 32767 are read as signed 16-bit values, e.g. 65535 becomes -1.
					// T_CHAR is treated as one full signed word.
					if(vals[i] > 32767)
						vals[i] = raw[i]-65536;
				}
			}
			else if (type.equals("T_UINT") || type.equals("T_UCHAR")){
				vals = new double[raw.length];
				for(int i = 0; i < vals.length; i++){
					vals[i] = raw[i];
				}
			}
			else if (type.equals("T_LONG")){
				vals = new double[raw.length/2];
				for(int i = 0; i < vals.length; i++){
					// The high word comes second, e.g. {0x0001, 0x0002} gives 2*65536 + 1 =
					// 131073. With an odd raw length, the last word is dropped by the integer
					// division.
					vals[i] = ((double) raw[2*i+1])*65536 + ((double) raw[2*i]);
					// Values above 2^31-1 are the two's complement of negatives, e.g. {0xFFFF,
					// 0xFFFF} gives 4294967295, which becomes -1.
					if (vals[i] > 2147483647.0){
						vals[i] = vals[i] - 4294967296.0;
					}
				}
			}
			else if (type.equals("T_ULONG")){
				vals = new double[raw.length/2];
				for(int i = 0; i < vals.length; i++){
					vals[i] = ((double) raw[2*i+1])*65536 + ((double) raw[2*i]);
				}
			}
			else if (type.equals("T_FLOAT")){
				vals = new double[raw.length/2];
				for(int i = 0; i < vals.length; i++){
					// Sums the two words as a 32-bit int and relies on int overflow to reproduce
					// the IEEE bit pattern, e.g. {0x0000, 0xBF80} gives -1.0. This only holds when
					// each word is in 0..65535.
					vals[i] = Float.intBitsToFloat(65536*raw[2*i+1] + raw[2*i]); 
				}
			}
			else{
				vals = new double[0];
				System.out.println("Unkown type!!!");
			}
			
			return vals;
	    }
	    
	    /**
	     * Wandelt Zahlenwerte des Symboltyps in 16-Bit-Speicherworte um.
	     * Zweiwortige Typen werden mit dem niederwertigen Wort zuerst abgelegt.
	     * Negative Werte im übergebenen Array werden dabei in ihr Zweierkomplement umgerechnet.
	     *
	     * @param vals Werte, die umgewandelt werden sollen
	     * @return Speicherworte
	     */
	    public int[] convertToRaw(double[] vals){
	    	int[] raw;
			if (type.equals("T_INT") || type.equals("T_CHAR") || type.equals("T_UINT") || type.equals("T_UCHAR") || type.equals("T_ENUM")){
				raw = new int[vals.length];
				for(int i = 0; i < vals.length; i++){
					// This writes the shifted value back into the caller's array, so vals is
					// changed by this call. The (int) cast truncates fractions toward zero.
					if(vals[i] < 0){
						vals[i] = vals[i] + 65536;
					}
					raw[i] = (int)vals[i];
				}
			}
			else if (type.equals("T_LONG") || type.equals("T_ULONG")){
				raw = new int[2*vals.length];
				for(int i = 0; i < vals.length; i++){
					if(vals[i] < 0){
						// Maps negatives to their 32-bit two's complement, e.g. -1 becomes
						// 4294967295, which gives a high word of 0xFFFF and a low word of 0xFFFF.
						vals[i] = vals[i] + 4294967296.0;
					}
					raw[2*i+1] = (int) ((long) vals[i] >> 16);
					raw[2*i] = (int) ((long) vals[i] & 0xFFFFL);
				}
			}
			else if (type.equals("T_FLOAT")){
				raw = new int[2*vals.length];
				for(int i = 0; i < vals.length; i++){
					int temp = Float.floatToIntBits((float) vals[i]);
					// The arithmetic shift sign-extends negative floats, and adding 65536 restores
					// the unsigned high word. For -1.0f, the bits 0xBF800000 shift to -16512,
					// which becomes 49024 (0xBF80).
					int temp_2 = temp >> 16;
					if(temp_2 < 0)
						temp_2 = temp_2 + 65536;
					raw[2*i+1] = temp_2;
					raw[2*i] = temp & 0xffff;
				}
			}
			else{
				raw = new int[0];
				System.out.println("Unkown type!!!");
			}
			
			return raw;
	    }
		    
	//---------------------------------------------------------------------
	// INSTANZMETHODEN
	//---------------------------------------------------------------------

    protected CodeSymbol(){}
    
    /**
     * Erzeugt ein neues CodeSymbol-Objekt und setzt dabei Name und Typ. 
     * Die übrigen Attribute werden mit Standardwerten belegt.
     * 
     * @param pName Name des Symbols
     * @param pType Typ des Symbols
     */
    protected CodeSymbol(String pName, String pType){
    	
    	name = pName;
    	type = pType;
    	// Lengths stay 0 here and are not derived from the type.
    	arrayLength = 0;
    	basicLength = 0;
    	length = 0;
    	value = 0;
    	typedef = "";
    }
    
	/** 
	 * Erzeugt ein neues CodeSymbol mit der Arraylänge 1.
	 * 
	 * @param pName Der Name des neuen Symbols
	 * @param pValue Der Wert des neuen Symbols
	 * @param pType Der Typ des neuen Symbols
	 * @param pTypedef Die Typdefinition des neuen Symbols
	 */
    private CodeSymbol(String pName, long pValue, String pType, String pTypedef){
    	this(pName, pValue, pType, pTypedef, 1);
	}
	
	/** 
	 * Erzeugt ein neues CodeSymbol.
	 * 
	 * @param pName Der Name des neuen Symbols
	 * @param pValue Der Wert des neuen Symbols
	 * @param pType Der Typ des neuen Symbols
	 * @param pTypedef Die Typdefinition des neuen Symbols
	 * @param pArrayLength Die Länge des Arrays des neuen Symbols
	 */
    private CodeSymbol(String pName, long pValue, String pType, String pTypedef, int pArrayLength){
    	name = pName;
    	value = pValue;
    	type = pType;
    	typedef = pTypedef;
    	arrayLength = pArrayLength;
    	// type must already be assigned, because length depends on basicLength. An unknown type
    	// gives a length of 0.
    	basicLength = getBasicLength();
    	length = arrayLength * basicLength;
    }
	
   /**
	* Liest aus dem übergebenen XML-Element die Eigenschaften des Symbols.
	*
	* @param pSym symbol-Element
	* @throws SymbolConfigurationException
	*/
	public void readXML(Element pSym) throws SymbolConfigurationException{
	  	
		Element sym = null;
		// Fields assigned before a failure stay changed. A missing name, type or hex_value child
		// causes a NullPointerException here, which is rethrown as SymbolConfigurationException.
		arrayLength = 0;
		
		try{
			sym = pSym.getChild("name");
		  	name = sym.getText();
			sym = pSym.getChild("type");
			type = sym.getText();
			sym = pSym.getChild("hex_value");
			// hex_value is read in base 16 without a prefix, matching the output of
			// Long.toHexString in toXML.
			value = Long.parseLong(sym.getText(), 16);
			sym = pSym.getChild("typedef");
			if(sym != null)
				typedef = sym.getText();
			else
				typedef = null;
			// A missing length element means a single element, not zero.
			sym = pSym.getChild("length");
			if(sym != null)
				arrayLength = Integer.parseInt(sym.getText());
			else
				arrayLength = 1;
			// This must run after type is set, because getBasicLength reads it.
			basicLength = getBasicLength();
			length = arrayLength * basicLength;
		} catch(NullPointerException e){
			e.printStackTrace();
			throw(new CLExceptions().new SymbolConfigurationException());
		} catch(NumberFormatException e){
			e.printStackTrace();
			throw(new CLExceptions().new SymbolConfigurationException());
		}
	}
	
   /**
	* Prüft, ob das Symbol nun vollständig konfiguriert wurde.
	*
	* @return true, wenn konfiguriert, false sonst
	*/
	public boolean isFullyConfigured(){
		// This always reports the symbol as configured.
		return true;
	}

   /**
    * Erzeugt ein Symbol-Objekt in XML.
    *
	* @return symbol-Element
    */
    public Element toXML(){
    	
		Element xml = new Element("symbol");
		Element data = new Element("name");
		data.setText(name);
		Element data1 = new Element("type");
		data1.setText(type);
		Element data2 = new Element("hex_value");
		data2.setText(Long.toHexString(value));
		Element data3 = new Element("length");
		// arrayLength is written even when it came from the default of 1.
		data3.setText(Long.toString(arrayLength));
		Element data4;
		// typedef is written before name, so the child order differs from the order readXML reads,
		// which looks children up by name.
		if(typedef != null){
			data4 = new Element("typedef");
			data4.setText(typedef);
			xml.addContent(data4);
		}
		xml.addContent(data);
		xml.addContent(data1);
		xml.addContent(data2);
		xml.addContent(data3);
		
		return xml;
    }
}
