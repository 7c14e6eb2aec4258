/*
 * Computes the MD5 digest of a string's bytes in the given charset and returns it as hex.
 */
package com.cyvolio.payproxy.util;

import java.security.MessageDigest;

/**
 * MD5签名
 *
 */
public class Md5Encrypt {
	
	/**
	 * @param text 待签名的字符串
	 * @param charset 字符串的编码
	 * @return 32位小写十六进制的MD5值
	 */
	public static String md5(String text, String charset) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes sign-extending, so each byte gives
				// exactly two digits; -1 becomes ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// An unknown charset also ends up here as IllegalStateException.
			throw new IllegalStateException("md5 with charset " + charset + " failed", e);
		}
	}
}
