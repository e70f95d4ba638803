package com.rallero.video.utils;

import java.security.MessageDigest;

/**
 * The stored form of a password: the lower-case hex MD5 of its UTF-8 bytes (one-way).
 */
public final class PasswordUtils {

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
