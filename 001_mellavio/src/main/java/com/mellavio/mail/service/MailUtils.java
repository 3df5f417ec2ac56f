/*
 * Builds random strings of length n from fixed alphabets, using one shared SecureRandom. Each
 * character is drawn independently and uniformly from its alphabet. n of 0 gives an empty string,
 * and a negative n throws from the StringBuilder capacity.
 */
package com.mellavio.mail.service;

import java.security.SecureRandom;

public final class MailUtils {

	private static final String ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final String MIXED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private MailUtils() {
	}

	private static String random(String chars, int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** n lower-case letters and digits. */
	public static String getRandom(int n) {
		return random(ALNUM, n);
	}

	/** n digits. */
	public static String getRandomNum(int n) {
		return random("0123456789", n);
	}

	/** n letters of both cases and digits. */
	public static String RandomStr(int n) {
		return random(MIXED, n);
	}
}
