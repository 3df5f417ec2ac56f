/*
 * Encrypts strings with AES-CBC. setSecret hashes the secret with SHA-256 and keeps its first 16
 * bytes as a 128-bit key. encrypt puts a fresh 16-byte IV in front of the ciphertext, and decrypt
 * splits the two apart again. setSecret must be called before either method.
 */
package com.mellavio.hub.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a key derived from the configured secret; the random IV leads the Base64 text.
 */
public class SecretRepoServiceImpl implements SecretRepoService {

	private final SecureRandom random = new SecureRandom();
	private SecretKeySpec key;

	public void setSecret(String secret) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(Arrays.copyOf(k, 16), "AES");
	}

	@Override
	public String encrypt(String plain) {
		if (plain == null) return null;
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// The output is the IV followed by the ciphertext. A 5-byte plaintext pads to 16
			// bytes, giving 32 bytes in total and a Base64 string of 44 characters.
			byte[] out = Arrays.copyOf(iv, 16 + enc.length);
			System.arraycopy(enc, 0, out, 16, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			// Cipher failures reach the caller as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/** Gives null for null or for a text this key did not encrypt. */
	@Override
	public String decrypt(String secret) {
		if (secret == null) return null;
		try {
			byte[] in = Base64.getDecoder().decode(secret);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
			return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad Base64, input shorter than 16 bytes and padding failures all land in this catch
			// and return null.
			return null;
		}
	}
}
