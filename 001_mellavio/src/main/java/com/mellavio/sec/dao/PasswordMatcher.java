package com.mellavio.sec.dao;

import org.jasig.cas.authentication.handler.PasswordEncoder;

/**
 * Encodes a new password the way logins check it: with the configured password encoder.
 */
public class PasswordMatcher {

	private PasswordEncoder passwordEncoder;

	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}

	public String encodeNewSalt(String plain) {
		return passwordEncoder.encode(plain);
	}
}
