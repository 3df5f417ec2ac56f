/*
 * Holds five flags, one per channel, set either from a mode string or through the setters; every
 * flag starts false.
 */
package com.mellavio.login.auth.entity;

import java.io.Serializable;

/**
 * The one-time-password channels open to a user.
 */
public class OTPModeOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean email;
	private boolean gsm;
	private boolean emailGsm;
	private boolean otp;
	private boolean otpRsa;

	public OTPModeOption() {
	}

	/** Takes a mode, or a comma list of modes as in the user's "token" attribute. */
	public OTPModeOption(String mode) {
		// A null mode leaves every flag false.
		if (mode == null) return;
		// Each comma-separated part is trimmed and matched exactly, with case counting, and
		// unknown parts are ignored. So "email, OTP" sets only email, and "otp,otp" sets otp once.
		for (String m : mode.split(",")) {
			m = m.trim();
			if ("email".equals(m)) email = true;
			else if ("gsm".equals(m)) gsm = true;
			else if ("emailgsm".equals(m)) emailGsm = true;
			else if ("otp".equals(m)) otp = true;
			else if ("otprsa".equals(m)) otpRsa = true;
		}
	}

	public boolean isEmail() { return email; }
	public void setEmail(boolean email) { this.email = email; }
	public boolean isGsm() { return gsm; }
	public void setGsm(boolean gsm) { this.gsm = gsm; }
	public boolean isEmailGsm() { return emailGsm; }
	public void setEmailGsm(boolean emailGsm) { this.emailGsm = emailGsm; }
	public boolean isOtp() { return otp; }
	public void setOtp(boolean otp) { this.otp = otp; }
	public boolean isOtpRsa() { return otpRsa; }
	public void setOtpRsa(boolean otpRsa) { this.otpRsa = otpRsa; }
}
