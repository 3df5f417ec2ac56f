/*
 * Declares the one-time-password and token operations the login code calls. The three isOtpValid
 * overloads take a response as text, as a number with a challenge, or as a number alone. The
 * createTokenExternal overloads add, step by step, the target application, a password and a
 * CAS-context flag.
 */
package com.mellavio.login.auth.entity;

import java.util.Map;

import org.springframework.webflow.execution.RequestContext;

public interface SecurityTokenService {

	boolean isOtpValid(String username, String respText);

	boolean isOtpValid(String username, String challenge, int respNumber);

	boolean isOtpValid(String username, int respNumber);

	Object createTokenExternal(String mode, String npp) throws Exception;

	Object createTokenExternal(String mode, String npp, String apps, String password) throws Exception;

	Object createTokenExternal(String mode, String npp, String apps, String password, boolean isCasContext) throws Exception;

	Object createUserToken(String mode, String npp, String token) throws Exception;

	/**
	 * The Spring Web Flow request context is passed along with the login id. getPass and setPass
	 * exchange string maps and may throw.
	 */
	OTPModeOption getOTPMode(String loginid, RequestContext req);

	Object getPass(Map<String, String> m) throws Exception;

	void setPass(Map<String, String> m) throws Exception;

	String getSeed(String userid);
}
