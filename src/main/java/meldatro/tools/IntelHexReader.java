/*
 * Reads Intel HEX text whose data records hold 16-bit words and turns it into address-keyed maps,
 * contiguous memory images, boot arrays and a three-word CRC block, and can also encode words back
 * into HEX records. Each line-reading path creates one HexData per line, seeded with the base from
 * the last extended-address record, so lines must be decoded in file order for addresses to come
 * out right. The map from getLinesMap feeds getContiguousArray, which createCRC and addCRC build
 * on, and MemData carries the resulting start address and word array. getBoot280Array instead
 * reads a bare stream of hex-digit pairs, and the static methods are printing test drivers.
 */
package meldatro.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

public class IntelHexReader
{
    /**
     * Converts the content of the hex file into XML:
     * a "hex" element with one "line" element per text line.
     */
    @SuppressWarnings("unchecked")
	public Element toXML(File hexFile) throws IOException
    {
    	// The root keeps the raw text of every line in order, including blank or non-record lines,
    	// so getLinesMap(Element) can decode them later.
    	Element xml = new Element("hex");
        FileReader frdr = new FileReader(hexFile);
        LineNumberReader lnr = new LineNumberReader(frdr);
        String text = lnr.readLine();
        while(text != null)
        {
            Element line = new Element("line");
            xml.addContent(line);
            line.setText(text);
            text = lnr.readLine();
        }
        lnr.close();
        return xml;
	}
    /*
     * Get data as a Map, keyed by absolute address
     */
    public Map<String, int[]> getLinesMap(Element Xmlhex)
    {
    	// Every child of the root is read as a line of text, as toXML produces them.
    	@SuppressWarnings("unchecked")
		List<Element> lines = Xmlhex.getChildren();
        Map<String, int[]> linesMap = new HashMap<String, int[]>();
        // base carries the upper address from the last type-4 record to the following lines and
        // stays zero until one is seen.
        long base = 0;
        for(int i=0; i< lines.size();i++)
        {
        	Element elline = lines.get(i);
            String strline = elline.getText();
            HexData hd = new HexData(base);
            // Lines that fail to decode, such as a wrong first character, a bad checksum or an
            // unsupported type, are skipped and leave base unchanged.
            boolean d = hd.decodeHexLine(strline.getBytes());
            if(d)
            {
            	base = hd.base;
                // Type-4 records decode with an empty array, so only data records reach the map;
                // the key is the decimal string of the word address, for example "4096" for
                // 0x1000, and a later record at the same address replaces an earlier one.
                if ( hd.data.length > 0)
                    linesMap.put(Long.toString(hd.address), hd.data);
            }
        }
        return linesMap;
	}
    /**
     * The reader is closed in finally, so it is released even when decoding throws.
     */
    public Map<String, int[]> getLinesMap(String filename) throws IOException
    {
        FileReader frdr = new FileReader(filename);
        LineNumberReader lnr = new LineNumberReader(frdr);
        try {
            return getLinesMap(lnr);
        } finally {
            lnr.close();
        }
    }
    public Map<String, int[]> getLinesMap(URL url) throws IOException
    {
        InputStream is = url.openStream();
        InputStreamReader frdr = new InputStreamReader(is);
        LineNumberReader lnr = new LineNumberReader(frdr);
        Map<String, int[]> m = getLinesMap(lnr);
        is.close();
    	return m;
    }
    /**
     * Same loop as the Element version, but it reads straight from the reader, which the caller
     * owns and closes.
     */
    public Map<String, int[]> getLinesMap(LineNumberReader lnr) throws IOException
    {
    	
        long base = 0;
        Map<String, int[]> linesMap = new HashMap<String, int[]>();

        String s = lnr.readLine();
        while(s != null)
        {
            HexData hd = new HexData(base);
            boolean d = hd.decodeHexLine(s.getBytes());
            if(d)
            {
            	base = hd.base;
                if ( hd.data.length > 0)
                    linesMap.put(Long.toString(hd.address), hd.data);
            }
            s = lnr.readLine();
        }
        return linesMap;
    }

    /*
     * CRC gestió
     */
    public MemData getContiguousArray(Map<String, int[]> lm)
    {
        // With both bounds at -1 the test addr < -1 || addr > -1 holds for every non-negative
        // address, so nothing is excluded.
        return getContiguousArray(lm, -1, -1);
    }
    /**
     * Walks the map twice: first to find the lowest and highest address outside [nolower,
     * noupper], then to copy words into an array spanning that range. Example: one four-word block
     * at 0x10 with the exclusion 0x12..0x13 gives first 0x10, last 0x11 and a two-word image.
     */
    public MemData getContiguousArray(Map<String, int[]> lm, long nolower, long noupper)
    {
        long last = 0;
        long first = Long.MAX_VALUE;
        Iterator<String> it = lm.keySet().iterator();
        String add;
        while(it.hasNext()){
        	add = it.next();
            int iarr[] = lm.get(add);

            long laddress = Long.parseLong(add);

            for (int i=0; i<iarr.length;i++)
            {
            	long addr = laddress+i;
                if(addr<nolower || addr> noupper)
                {
                	if(last<addr) last = addr;
                	if(first>addr) first = addr;
                }
            }
        }
        ApplicationOutput.println("Address Lo: " + Long.toHexString(first));
        ApplicationOutput.println("Address Hi: " + Long.toHexString(last));
        MemData md= new MemData();
        md.address=first;
        // Length counts both ends, so first 0x10 and last 0x11 give two words.
        md.data = new int[(int)(last-first+1)];
        // Addresses no record covers read as 0xFFFF.
        for (int a=0;a<md.data.length; a++) md.data[a] = 0xFFFF;
        it = lm.keySet().iterator();
        while(it.hasNext()){
        	add = it.next();
			int iarr[] = lm.get(add);
            long laddress = Long.parseLong(add);
            for (int i=0; i<iarr.length;i++)
            {
            	// Words outside [first, last] are dropped; an excluded range lying between first
            	// and last is still copied.
            	if (laddress+i>=first && laddress+i <= last)
            		md.data[(int)((laddress-md.address)+i)] = iarr[i];
            }
        }
        return md;
    }

	/**
	 * Stores the CRC block only when none of its three addresses falls inside [crclow, crchigh];
	 * on success it is added to the same map under its decimal address key, so a later
	 * getContiguousArray includes it.
	 */
	public boolean addCRC(Map<String, int[]> lm, long crclow, long crchigh) {
        MemData md= createCRC(lm, crclow,crchigh);
        for (int i=0; i<md.data.length;i++)
        {
        	long addr = md.address+i; 
            if(addr>=crclow && addr<=crchigh)
            {
            	// CRC would fall inside the excluded region
    		return false;
        }
        }
        lm.put(Long.toString(md.address), md.data);
		return true;
	}

	public MemData createCRC(Map<String, int[]> lm, long crclow, long crchigh) {
        // The excluded range does not count toward the image bounds, so the CRC covers the words
        // from the lowest to the highest address outside it.
        MemData mdi = getContiguousArray(lm, crclow, crchigh);
        int nidata[] = new int[mdi.data.length];
        for (int i=0; i<mdi.data.length;i++)
        {
        	// The image is reversed word by word before calcRevCRC is called on it.
        	nidata[mdi.data.length-1-i]=mdi.data[i];
        }
        long rcrc = CRC32.calcRevCRC(nidata, 0);
        ApplicationOutput.println("Reverse CRC: "+Long.toHexString(rcrc));
        // The check array puts the 32-bit result ahead of the reversed data as high word then low
        // word; the CRC over it is only printed.
        int nadata[] = new int[nidata.length+2];
        nadata[0]=(int)((rcrc>>16)&0xFFFF);
        nadata[1]=(int)(rcrc&0xFFFF);
        for (int i=0; i<nidata.length; i++)
        {
        	nadata[i+2]=nidata[i];
        }
        long run_crc= CRC32.calcCRC(nadata);
        ApplicationOutput.println("Checksum Verified: "+Long.toHexString(run_crc));
        MemData md= new MemData();
        md.data= new int[3];
        // The block starts one address past the image and holds the low word, the high word and a
        // zero word, the opposite word order from the check array.
        md.address=mdi.address+mdi.data.length;
        md.data[0]=(int)((rcrc>>0)&0xFFFF);
        md.data[1]=(int)((rcrc>>16)&0xFFFF);
        md.data[2]=0x0000;
        return md;
	}
	/*
	 * Boot array: start address, length minus one, then the data words
	 */
    public int[] getBoot240Array(String filename) throws IOException
    {
        FileReader frdr = new FileReader(filename);
        LineNumberReader lnr = new LineNumberReader(frdr);
        try {
            return getBoot240Array(lnr);
        } finally {
            lnr.close();
        }
    }
    public int[] getBoot240Array(URL url) throws IOException
    {
        InputStream is = url.openStream();
        InputStreamReader frdr = new InputStreamReader(is);
        LineNumberReader lnr = new LineNumberReader(frdr);
        int[] b240a = getBoot240Array(lnr);
        is.close();
        return b240a;
    }
    /**
     * Builds [first address, word count minus one, words...]. Example: three words at 0x100 and
     * two at 0x104 give low 0x100 and an exclusive high end of 0x106, so the array is 0x100, 5,
     * then six words in which 0x103 stays 0xFFFF.
     */
    public int[] getBoot240Array(LineNumberReader lnr) throws IOException
    {
    	long base = 0;
    	// lowaddress starts above any 16-bit address so the first record always lowers it;
    	// hiaddress is one past the last word.
    	int lowaddress = 0x10000;
    	int hiaddress = 0;
        Vector<HexData> lines = new Vector<HexData>();
        String s = lnr.readLine();
        while(s != null)
        {
            HexData hd = new HexData(base);
            boolean d = hd.decodeHexLine(s.getBytes());
            if(d)
            {
            	base = hd.base;
                if ( hd.data.length > 0)
                {
                	lines.add(hd);
                    // A record above 0xffff, including one pushed there by a type-4 base, ends the
                    // method with null.
                    if (hd.address>0xffff)
                    {
                		ApplicationOutput.println("Address can only be 16 bit, but I read: " + Long.toHexString(hd.address));
                        return null;
                    }
                    int tadd = (int) hd.address;
                    if (tadd < lowaddress)
                    {
                    	lowaddress = tadd;
                    }
                    if (tadd + hd.data.length > hiaddress)
                    {
                    	hiaddress = tadd + hd.data.length;
                    }
                }
            }
            s = lnr.readLine();
        }
        // Prepare array
        int [] b240a;
        // Without data records hiaddress stays 0 and lowaddress 0x10000, so null is returned.
        if (hiaddress >lowaddress)
        {
        	b240a = new int[hiaddress - lowaddress + 2];
        	b240a[0]=lowaddress;
        	b240a[1]=hiaddress-lowaddress-1;
        	for (int i=2; i<b240a.length; i++)
        	{
        		b240a[i] = 0xFFFF;
        	}
        	for (int j=0; j<lines.size();j++)
        	{
        		HexData hd = lines.get(j);
        		// The offset of 2 steps over the two header words.
        		int a = ((int)hd.address) - lowaddress + 2;
        		for (int i=0; i<hd.data.length; i++)
        		{
        			b240a[a+i] = hd.data[i];
        		}
        	}
        }
        else 
        	return null;
        return b240a;
    }

	/**
	 * Maps one ASCII hex digit in either case to 0..15 and anything else to -1.
	 */
	int byteToInt(int b) {
		if (b >= '0' && b<='9') return (b-'0');
        if ( b >= 'A' && b <= 'F') return (b-'A'+10);
        if ( b >= 'a' && b <= 'f') return (b-'a'+10);
        return -1;
	}
	/**
	 * Skips non-hex characters before the first digit, then needs the very next character to be a
	 * digit; it returns -1 at end of stream or when that second character is not a digit. Example:
	 * " 1A" gives 0x1A, that is 26.
	 */
	public int readByte(InputStream is) throws IOException {
		int b1 = -1;
		while(b1<0) {
			b1=is.read();
			if(b1==-1) return -1;
			b1=byteToInt(b1);
		}
		int b2=is.read();
		if(b2==-1) return -1;
		b2=byteToInt(b2);
		if(b2<0) return -1;
		return (b1<<4)+b2;
	}
    public int[] getBoot280Array(String filename) throws IOException
    {
        return getBoot280Array(new FileInputStream(filename));
    }

    public int[] getBoot280Array(URL url) throws IOException
    {
        InputStream is = url.openStream();
        int[] b280a = getBoot280Array(is);
        is.close();
        return b280a;
    }
    /**
     * Collects values until readByte returns -1, so a non-digit right after a first digit ends the
     * array early; the stream is closed here, also for the String overload.
     */
    public int[] getBoot280Array(InputStream is) throws IOException
    {
    	Vector<Integer> lines = new Vector<Integer>();
        int b;
        b = readByte(is);
        while (b >=0){
        	lines.add(b);
            b = readByte(is);
        }
        is.close();
        int[] b280a = new int[lines.size()];
        for (int i=0; i< lines.size();i++)
        {
        	b280a[i] = lines.get(i);
        }
        return b280a;
    }

    /**
     * Holds one record; ba and index are the text buffer and read cursor that decodeHexLine shares
     * with readHex, and encodeHexLine leaves its output in ba.
     */
    public class HexData{
        public long address;
        public long base;
        public int data[];
        private int index;
        private byte ba[];

        public HexData()
        {
        	this(0L);
        }

        public HexData(long base)
        {
        	this.base = base;
        }

        @Override
		public String toString()
        {
            String s="Address: ".concat(Long.toHexString(address)).concat(" Data: ");
            for (int i=0; i<data.length; i++)
            {
                s=s.concat(Integer.toHexString(data[i])).concat(" ");
            }
            return s;
            
        }

        /**
         * Reads n characters at index, most significant digit first; a non-hex character still
         * advances index but adds no digit. Example: "1F" gives 0x1F.
         */
        int readHex(int n)
        {

            int value=0;
            // Convert hex string to long
            for (int i=0; i<n; i++)
            {

                byte byt=ba[index];
                if(byt>='0' && byt<='9') 
                {
                    value=(value<<4)+(byt-'0');
                }
                if(byt>='A' && byt<='F') 
                {
                    value=(value<<4)+(byt-'A'+10);
                }
                if(byt>='a' && byt<='f') 
                {
                    value=(value<<4)+(byt-'a'+10);
                }
                index++;
            }
            return value;
        }

        boolean decodeHexLine(byte[] sa)
        {
            ba= sa;
            // index starts at 1 to step over the leading colon.
            index = 1;

            if(sa.length==0 || sa[0]!=':') return false;
            
            int checkSum=0;               // Running sum of the record bytes

            int dataSize2=readHex(2);       //Read the Data size Byte
            checkSum=(checkSum+dataSize2)&0xff;
            // The count field is in bytes and two bytes make one word, so 0x20 bytes give 16
            // words.
            int dataSize=(dataSize2)>>1;

            int a1=readHex(2);
            checkSum=(checkSum+a1)&0xff;

            int a0=readHex(2);
            checkSum=(checkSum+a0)&0xff;

            // The record offset is added to base without scaling, so offset 0x0044 with base
            // 0x10000 gives 0x10044.
            address=(a1<<8)+a0+base;

            int cmd=readHex(2);
            checkSum=(checkSum+cmd)&0xff;

            if (cmd==0)
            {
            // Data. Read array of bytes.
                data=new int[dataSize];
                for (int i=0; i<dataSize; i++)
                {
                    int byte1=readHex(2);
                    checkSum=(checkSum+byte1)&0xff;

                    int byte0=readHex(2);
                    checkSum=(checkSum+byte0)&0xff;

                    // The first byte of each pair is the high byte, so "12" then "34" gives
                    // 0x1234.
                    data[i] = (byte1<<8)+byte0;
                }
                int checksum2=readHex(2);
                // The record is valid when all its bytes plus the checksum byte sum to zero modulo
                // 256.
                if (((checkSum+checksum2)&0xff)==0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else if (cmd==4)
            {
                // Base
                data=new int[0];
                int b3=readHex(2);
                checkSum=(checkSum+b3)&0xff;
                int b2=readHex(2);
                checkSum=(checkSum+b2)&0xff;
                // The two data bytes become bits 16 to 31 of base, so "0001" gives 0x10000; data
                // stays empty, so callers store nothing for this record.
                base=(((long)(b3<<8))+(long)b2)<<16;
                ApplicationOutput.println("New base: " + Long.toHexString(base));
                int checksum2=readHex(2);              //Read the CheckSum Byte

                if (((checkSum+checksum2)&0xff)==0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            // Record types other than 0 and 4 are rejected.
            return false;
        }
        /**
         * Writes l as upper-case hex digits into ba.
         */
        public byte[] int2hex(byte[] ba, int n, int l, int m)
        {
        	// n is the start offset in ba; m is the fixed number of digits, zero-padded on the left
            byte[] tba = Integer.toHexString(l).getBytes();
            // addo is the count of leading zeros that pad the digits to m places, and each written
            // digit is upper-cased. Example: l 0xA with m 4 writes "000A".
            int addo = m-tba.length;
            for (int i=0; i<m; i++)
            {
                if (i<addo)
                {
                    ba[i+n]='0';
                }
                else
                {
                    byte[] btba = new byte[1];
                    btba[0]=tba[i-addo];
                    ba[i+n]=(new String(btba)).toUpperCase().getBytes()[0];
                }
            }
            return ba;
        }

        public boolean encodeHexLine()
        {
            // Room for the colon, 2 count digits, 4 address digits, 2 type digits, 4 digits per
            // word and 2 checksum digits, that is 11 plus 4 per word.
            byte[] cadena = new byte[3+(data.length+2)*4];
            // Only the offset from base is written and the type is always 00, so no
            // extended-address record is produced.
            int addres = (int)(address-base);
            // The sum starts with the byte count, the high address byte and the address; the 8-bit
            // mask leaves only the low address byte in effect, and the type byte 0 adds nothing.
            int checkSum=(((2*data.length+((addres)>>8))& 0xff)+addres&0xff)&0xff;
            // 0
            cadena[0]=':';
            // 1
            int n=1;
            cadena = int2hex(cadena, n, 2*data.length, 2);
            n+=2;
            cadena = int2hex(cadena, n, addres, 4);
            n+=4; 
            cadena = int2hex(cadena, n, 0, 2);
            n+=2;
            for (int i=0; i<data.length; i++)
            {
                cadena = int2hex(cadena, n+4*i, data[i], 4);
                checkSum=(checkSum+((data[i]>>8)&0xff))&0xff;
                checkSum=(checkSum+(data[i]&0xff))&0xff;
            }
            // The checksum written is 256 minus the running sum, so the bytes of the record sum to
            // zero modulo 256.
            cadena = int2hex(cadena, (n+4*data.length), (256-checkSum), 2);
            // Move the data to internal array
            ba = cadena;
            return true;
        }
    }

    public class MemData{
        // Block of memory words starting at address
        public long address;
        public int[] data;

        public void print(){
            for (int i=0; i<data.length;i++){
                ApplicationOutput.println((address+i)+": " + (data[i]));
            }
        }

        public void printHex(){
            for (int i=0; i<data.length;i++){
                ApplicationOutput.println((Long.toHexString(address+i))+": " + (Integer.toHexString(data[i])));
            }
        }

        /**
         * Returns length words from lowAddress, with 0xFFFF where the block has none. Example: a
         * four-word block at 0x100 with dataRange(0xFE, 3) gives 0xFFFF, 0xFFFF, data[0].
         */
        public int [] dataRange(long lowAddress, int length)
        {
            int datarange [] = new int[length];
            for(int i = 0; i<datarange.length; i++)
            {
                int offset = (int) (lowAddress+i-address);
                if (offset>=0 && offset<data.length)
                    datarange[i] = data[offset];
                else 
                    datarange[i]=0xFFFF;
            }
            return datarange;
        }
    }

	/**
	 * Reads a fixed file, builds its image with addresses 20..25 (decimal) excluded and prints at
	 * most the first 100 words.
	 */
	static public void ExtractKeys() throws IOException
	{
        IntelHexReader ihr = new IntelHexReader();
        Map<String, int[]> lm = ihr.getLinesMap("D:\\eclipsews\\C2000_32\\2808_Example\\demo\\test.hex");
        ApplicationOutput.println("Map read:"+lm.size());
        MemData cad = ihr.getContiguousArray(lm, 20, 25);
        ApplicationOutput.println("Contiguous Array: Begin=" + Long.toHexString(cad.address)+" End="+Long.toHexString(cad.address+(cad.data.length-1)));
        ApplicationOutput.println("Contiguous Array:");
        for (int i=0; (i<cad.data.length)&&(i<100); i++)
        {
            ApplicationOutput.println((Long.toHexString(cad.address+i))+":"+(Integer.toHexString(cad.data[i])));
        }			
	}
	/**
	 * Goes through XML first, writing it beside the input, then decodes the map from that element
	 * rather than from the file.
	 */
	public static void XMLTest()
	{
		try {
			File f = new File("D:\\eclipsews\\C2000_32\\2808_Example\\demo\\test.hex");
            IntelHexReader ihr;
			ihr = new IntelHexReader();
			Document hex = new Document(ihr.toXML(f));
			CSUtils.writeXMLDoc(hex, "D:\\eclipsews\\C2000_32\\2808_Example\\demo\\test.hex" + ".xml");
            Map<String, int[]> lm = ihr.getLinesMap(hex.getRootElement());
            ApplicationOutput.println("Map read:"+lm.size());
            MemData cad = ihr.getContiguousArray(lm, 20, 25);
            ApplicationOutput.println("Contiguous Array: Begin=" + Long.toHexString(cad.address)+" End="+Long.toHexString(cad.address+(cad.data.length-1)));
            ApplicationOutput.println("Contiguous Array:");
            for (int i=0; (i<cad.data.length)&&(i<100); i++)
            {
                ApplicationOutput.println((Long.toHexString(cad.address+i))+":"+(Integer.toHexString(cad.data[i])));
            }
		} catch (IOException e2) {
			e2.printStackTrace();
		}			
	}
	/**
	 * Encodes one word 0xFFFF at address 0 and prints ":02000000FFFF00": the sum 02+FF+FF is
	 * 0x200, masked to 0, and 256 written in two digits keeps the last two, "00".
	 */
	public static void createMiniHex()
	{
		IntelHexReader ihr = new IntelHexReader();
		HexData hd = ihr.new HexData();
		hd.address = 0L;
		hd.base = 0L;		
		int[] data = new int[1];
		data[0] = 0xFFFF;
		hd.data = data;
		hd.encodeHexLine();
		ApplicationOutput.println((new String(hd.ba)));
	}
    public static void main(String args[])
    {
        try
        {
        	createMiniHex();
        	System.exit(0);
        	
            byte[] ba01 = ":200044008AA080A08180B00100EBBF0B7090AE80CF877802AE80FFFE7802AE80FFFFB9FF64".getBytes();
        	
            IntelHexReader ihr = new IntelHexReader();
            HexData hd = ihr.new HexData();
            hd.decodeHexLine(ba01);
            ApplicationOutput.println((new String(ba01)));
            ApplicationOutput.println(hd.toString());
            hd.encodeHexLine();
            ApplicationOutput.println(new String(hd.ba));
            
            HexData hd2 = ihr.new HexData();
            hd2.address=0x1000L;
            hd2.data= new int[2];
            hd2.data[0]=0x1234;
            hd2.data[1]=0x5678;
            hd2.encodeHexLine();
            ApplicationOutput.println(new String(hd2.ba));
            
            HexData hd3 = ihr.new HexData();
            hd3.decodeHexLine(hd2.ba);
            ApplicationOutput.println(hd3.toString());
            
            ApplicationOutput.println("Sample data");
            
            for(int j=0; j<5; j++)
            {
            	hd3.address=j*10;
            	hd3.data=new int[10];
                for (int i=0; i<10; i++)
                {
                	hd3.data[i]=j*10+i;
                }
                hd3.encodeHexLine();
                ApplicationOutput.println(new String(hd3.ba));
            }

            Map<String, int[]> lm = ihr.getLinesMap("test.hex");
            ApplicationOutput.println("Map read:"+lm.size());
            MemData cad = ihr.getContiguousArray(lm, 0x14,0x19);
            ApplicationOutput.println("Contiguous Array: Begin=" + Long.toHexString(cad.address)+" End="+Long.toHexString(cad.address+(cad.data.length-1)));
            ApplicationOutput.println("Contiguous Array:");
            for (int i=0; i<cad.data.length; i++)
            {
            	ApplicationOutput.println((Long.toString(cad.address+i))+":"+(Integer.toString(cad.data[i])));
            }
            cad=ihr.createCRC(lm,0x33,0x34);
            boolean crcok = ihr.addCRC(lm,0x33,0x34);
            if(crcok)
            	ApplicationOutput.println("CRC added");
            else
            	ApplicationOutput.println("No room for CRC");
            cad.printHex();

        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

}
