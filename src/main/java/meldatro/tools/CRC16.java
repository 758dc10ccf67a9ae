package meldatro.tools;

public class CRC16 {
	
	/** Lookup table for CRC calculation. This calculates 16-bit CRCs with
 *	polynomial (0x1 0001) 00001 0000 0010 0001
 *                      ...X...X.....XX.....X = (CRC-CCITT)/4129
 *  to avoid a clumsy double table this implementation does it
 *  one nibble at the time (divide conquer).
 */
	static final int[] CRCLookup = {0x0000,0x1021,0x2042,0x3063,0x4084,0x50a5,0x60c6,0x70e7,
									0x8108,0x9129,0xa14a,0xb16b,0xc18c,0xd1ad,0xe1ce,0xf1ef  };

	/** Update 16-bit CRC by 4 bits. Can be used for cyclic redundancy checks etc.
  	  For 8 bits this requires two calls to this method. 
	 @param data nibble (value in range 0 to 15)
	 @param crc current crc
	 @return new crc (16th bit truncated to 0)
	*/
	public static int updateNibble(int data,int crc){ 
		// Shifts out the top nibble, keeping 16 bits, and XORs in the table entry indexed by that
		// nibble XOR the data. For example, crc 0xFFFF with data 0x4 gives 0xFFF0 ^ 0xb16b =
		// 0x4e9b.
		return((crc<<4)&0x0000FFFF) ^ CRCLookup[(((crc>>12)&0x0F)^(data&0x0F))];
	}

	/** Update 16-bit CRC by 8 bits. Can be used for cyclic redundancy checks etc.
 	 *	For 16/32 bits this requires two/four calls to this method. 
 	 *	@param data byte (value in range 0 to 255)
	 *	@param crc current crc
	 *	@return new crc (17th bit truncated to 0)
	*/
	public static int updateByte(int data,int crc){
		// The high nibble goes first, so bits are processed most significant first.
		return updateNibble(data&0x0F,updateNibble(data>>4,crc));
	}  
	
	/** Calculate 16-bit CRC for the given dataset. Initial crc is 16 bit set to all ones.
	 * @param data bytes stored as ints
	 * @return CRC-CCITT
	 */
	public static int calcCRC(int[] data) {
		// Empty data returns 0xFFFF unchanged.
		int crc = 0x0000FFFF;
		for(int i=0; i < data.length; i++) {
			crc = updateByte(data[i], crc);
		}
		return crc;
	}

	/** Implementation example */
	public static void main(String[] args) {
		
        // Test CRC
		byte[] beforeData0 = "C/0001/451E".getBytes();
        int[] beforeData = new int[beforeData0.length]; 
        int[] afterData = new int[beforeData0.length+2]; 
        
        for (int i=0; i< beforeData0.length; i++) {
        	beforeData[i] = beforeData0[i];
        	afterData[i] = beforeData0[i];
        }
		int crc = calcCRC(beforeData);
		ApplicationOutput.println(Integer.toHexString(crc));
		
		// The CRC is appended high byte first, so the CRC over the extended data comes out as 0.
		afterData[beforeData0.length + 0] = (crc >> 8) & 0xFF;
		afterData[beforeData0.length + 1] = crc & 0xFF;
		int crc2 = calcCRC(afterData);
		
		ApplicationOutput.println(Integer.toHexString(crc2));
	}
}
