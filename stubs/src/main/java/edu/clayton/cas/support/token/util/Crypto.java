/*
 * Stand-in for the Crypto helper of a CAS token-authentication extension that no registry serves.
 * Written from this project's callers: AES with a 16-character key, Base64 text out.
 */
package edu.clayton.cas.support.token.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

	private Crypto() {
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return c;
	}

	/** AES-128 with the 16-character key; Base64 of the cipher text. */
	public static String encryptWithKey(String plain, String key) throws Exception {
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(enc);
	}

	public static String decryptWithKey(String secret, String key) throws Exception {
		byte[] dec = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(secret));
		return new String(dec, StandardCharsets.UTF_8);
	}
}
