package com.mellavio.hub.service;

/**
 * Reversible encryption of the secrets the server keeps (OTP seeds, transit passwords, gate ids).
 */
public interface SecretRepoService {

	String encrypt(String plain);

	/** Gives null for null. */
	String decrypt(String secret);
}
