/*
 * Static string helpers: hex digests, digit grouping, apostrophe escaping and Base64 decoding.
 */
package com.app.jbop.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OpenString {

	public static String sha256(String base) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// getBytes takes the platform default charset, so the digest covers the string's bytes
			// in that charset.
			digest.update(base.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops a negative byte from sign-extending, and the loop pads
				// to two digits, so a byte of 10 gives "0a" and the 32-byte digest gives 64
				// characters, uppercased at the end.
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			return hexString.toString().toUpperCase();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// An empty string is returned when the platform lacks the algorithm.
			return "";
		}
	}

	public static String md5(String base) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(base.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			// Unlike sha256, the 32-character MD5 hex is returned lowercase.
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	// Inserts the separator every npemecah characters, counted from the right
	public static String convertCurrency(String jumlah, int npemecah, char insert) {
		// With "1234567", 3 and '.', separators go before indexes 1 and 4, giving "1.234.567";
		// with "123456" one also lands before index 0, and the substring below drops it to give
		// "123.456". npemecah must be nonzero and jumlah non-empty.
		char[] data = jumlah.toCharArray();
		String result = "";
		for (int i = 0; i < data.length; i++) {
			if ((data.length - i) % npemecah == 0) {
				result = result + insert;
			}
			result = result + data[i];
		}
		if (data.length % npemecah == 0) {
			result = result.substring(1, result.length());
		}
		return result;

	}

	public static String insertBeforeCharacter(String data) {
		char[] chars = data.toCharArray();
		String temp = "";
		for (int i = 0; i < data.length(); i++) {
			// Each apostrophe becomes backslash-apostrophe, so it's becomes it\'s; the result is
			// also printed to standard output.
			if (chars[i] == 39) {
				temp += "\\" + "'";
			} else {
				temp += chars[i];
			}
		}
		System.out.println("Insert : " + temp);
		return temp;
	}

	public static String decodeBase64(String base64) throws Exception {
		// Base64.decode throws IllegalArgumentException on malformed input; the decoded bytes are
		// then read as UTF-8.
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		return new String(data, "UTF-8");
	}
}
