/*
 * Turns text into the lower-case hex form of its SHA-1 digest, which is 40 characters for the 20
 * digest bytes.
 */
package com.selridex.mydating;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	/**
	 * Lower-case hex SHA-1 of the text's UTF-8 bytes.
	 */
	public static String getSHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(text.getBytes("utf-8"));
		StringBuilder sb = new StringBuilder();
		// Masking with 0xff prints byte -1 as ff rather than a sign-extended ffffffff.
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
