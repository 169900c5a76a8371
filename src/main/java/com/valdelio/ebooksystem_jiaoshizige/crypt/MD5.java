/*
 * Hashes strings to hex MD5 text.
 */
package com.valdelio.ebooksystem_jiaoshizige.crypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The lowercase hex MD5 digest of the string's UTF-8 bytes.
	 */
	public static String stringMD5(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0 to 255 and %02x pads it, so byte -1 gives
				// "ff" and 10 gives "0a"; 16 bytes make 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
