package meldatro.tools;

/**
 * 32-bit CRC over 16-bit words (polynomial 0x04C11DB7, initial value 0xFFFFFFFF,
 * high byte of each word first).
 */
public class CRC32 {

	static final long POLY = 0x04C11DB7L;
	static final long INIT = 0xFFFFFFFFL;

	/** Update the CRC by one byte */
	static long updateByte(int data, long crc) {
		crc ^= ((long)(data & 0xFF)) << 24;
		for (int i = 0; i < 8; i++) {
			if ((crc & 0x80000000L) != 0)
				crc = ((crc << 1) ^ POLY) & 0xFFFFFFFFL;
			else
				crc = (crc << 1) & 0xFFFFFFFFL;
		}
		return crc;
	}

	/** Undo updateByte: the CRC before the byte was processed */
	static long reverseByte(int data, long crc) {
		for (int i = 0; i < 8; i++) {
			if ((crc & 1) != 0)
				crc = ((crc ^ POLY) >>> 1) | 0x80000000L;
			else
				crc = crc >>> 1;
		}
		return crc ^ (((long)(data & 0xFF)) << 24);
	}

	/** CRC of the words */
	public static long calcCRC(int[] words) {
		long crc = INIT;
		for (int i = 0; i < words.length; i++) {
			crc = updateByte(words[i] >> 8, crc);
			crc = updateByte(words[i], crc);
		}
		return crc;
	}

	/**
	 * The 32-bit value whose two words (high word first), put before the words,
	 * make calcCRC equal crc.
	 */
	public static long calcRevCRC(int[] words, long crc) {
		for (int i = words.length - 1; i >= 0; i--) {
			crc = reverseByte(words[i], crc);
			crc = reverseByte(words[i] >> 8, crc);
		}
		for (int i = 0; i < 4; i++)
			crc = reverseByte(0, crc);
		return crc ^ INIT;
	}
}
