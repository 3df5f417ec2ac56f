package com.mellavio.login.auth.entity;

/** A browser's request for a login QR code. */
public class QrRequest {
	private String service;
	private String fingerprint;

	public String getService() { return service; }
	public void setService(String service) { this.service = service; }
	public String getFingerprint() { return fingerprint; }
	public void setFingerprint(String fingerprint) { this.fingerprint = fingerprint; }
}
