/*
 * Encrypts and decrypts text for request and response bodies with AES in CBC mode under the class
 * key. encrypt draws a fresh IV from the shared SecureRandom, prepends it to the ciphertext and
 * Base64-encodes the whole. decrypt reverses those steps and first rejects any input whose length
 * cannot be a valid message. randomKey uses the same random source to build short lowercase
 * strings.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Body cipher of the API protocol: AES/CBC/PKCS5Padding with a fixed 128-bit key. Each message is
 * a random 16-byte IV followed by the ciphertext, Base64 encoded without line breaks. The API
 * server uses this same class, so both ends agree.
 */
public class CryptoUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final byte[] KEY = "q7Lm2Xv9Rt4Kc8Wz".getBytes(StandardCharsets.US_ASCII);
	/**
	 * 16 bytes is the AES block size, so the IV and every ciphertext block have this length.
	 */
	private static final int IV_LENGTH = 16;

	/**
	 * One generator is shared by all calls, both for IVs and for randomKey.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Returns null for a null input or when the cipher fails. The same text encrypts differently
	 * each time, because the IV is random.
	 */
	public static String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new IV on every call is what makes repeated encryptions of one text differ.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			// PKCS5 padding rounds up to a whole block: 5 bytes of text give 16 bytes of
			// ciphertext, 32 bytes with the IV, and 44 Base64 characters.
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

			// The IV goes first because decrypt reads it from the first IV_LENGTH bytes.
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inverse of encrypt. Null, text that is not Base64, a body shorter than IV plus one block, or
	 * a wrong padding all give null; nothing is thrown.
	 */
	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(text, Base64.NO_WRAP);
			// The shortest valid body is 32 bytes, an IV plus one block, and every valid body is a
			// multiple of 16.
			if (data.length < IV_LENGTH * 2 || data.length % IV_LENGTH != 0) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
				new IvParameterSpec(data, 0, IV_LENGTH));
			// Only the bytes after the IV are decrypted. A wrong key or corrupted data usually
			// fails the padding check and ends up in the catch below.
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 6 to 12 random lowercase letters, used as the decoy key and value in request bodies.
	 */
	public static String randomKey() {
		// nextInt(7) yields 0 to 6, so the length ranges from 6 to 12.
		int length = 6 + random.nextInt(7);
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(26) picks an offset from 'a', so only the letters a to z appear.
			sb.append((char) ('a' + random.nextInt(26)));
		}
		return sb.toString();
	}
}
