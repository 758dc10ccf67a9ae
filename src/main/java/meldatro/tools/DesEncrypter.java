/*
 * Derives a DES key from a password with PBEWithMD5AndDES, using a fixed salt and iteration count,
 * then sets up one cipher to encrypt and one to decrypt with that key. A failure of the security
 * provider during setup is rethrown as an unchecked IllegalStateException.
 */
package meldatro.tools;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based DES cipher pair (PBEWithMD5AndDES) used by FileEncoder.
 */
public class DesEncrypter {

	/**
	 * Fixed and shared by every instance, so the same password always yields the same key, and
	 * data encrypted by one instance decrypts with another.
	 */
	private static final byte[] salt = { (byte)0x4D, (byte)0x65, (byte)0x6C, (byte)0x64,
										 (byte)0x61, (byte)0x54, (byte)0x72, (byte)0x6F };

	private static final int iterationCount = 19;

	public Cipher ecipher;
	public Cipher dcipher;

	public DesEncrypter(String password) {
		try {
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount);
			SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
			PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
			ecipher = Cipher.getInstance(key.getAlgorithm());
			dcipher = Cipher.getInstance(key.getAlgorithm());
			ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
