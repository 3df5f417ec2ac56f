/*
 * Serializable counter record. Fingerprint, address and user id are fixed at construction. Only
 * failCount changes: it starts at 0 and the caller sets each new value.
 */
package com.mellavio.login.auth.object;

import java.io.Serializable;

/**
 * Failed login submits counted for one fingerprint or one user id.
 */
public class SecFilterObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fingerprint;
	private String ipAddress;
	private String userid;
	private int failCount;

	public SecFilterObject(String fingerprint, String ipAddress, String userid) {
		this.fingerprint = fingerprint;
		this.ipAddress = ipAddress;
		this.userid = userid;
	}

	public String getFingerprint() { return fingerprint; }
	public String getIpAddress() { return ipAddress; }
	public String getUserid() { return userid; }
	public int getFailCount() { return failCount; }
	public void setFailCount(int failCount) { this.failCount = failCount; }
}
