/*
 * Turns any string into a fixed-length MD5 hex digest.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes, always 32 characters. Null is hashed as "".
	 */
	public static String hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns each signed byte into 0 to 255, so a byte of -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
	}
}
