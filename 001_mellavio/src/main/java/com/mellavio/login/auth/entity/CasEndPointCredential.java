package com.mellavio.login.auth.entity;

import org.jasig.cas.authentication.UsernamePasswordCredential;

/**
 * A login with the device it comes from: browser fingerprint, client address and the user's
 * device settings (devmode bits, deviceid).
 */
public class CasEndPointCredential extends UsernamePasswordCredential {
	private static final long serialVersionUID = 1L;

	private String fingerprint;
	private String remoteAddr;
	private int devmode;
	private String deviceid;

	public String getFingerprint() { return fingerprint; }
	public void setFingerprint(String fingerprint) { this.fingerprint = fingerprint; }
	public String getRemoteAddr() { return remoteAddr; }
	public void setRemoteAddr(String remoteAddr) { this.remoteAddr = remoteAddr; }
	public int getDevmode() { return devmode; }
	public void setDevmode(int devmode) { this.devmode = devmode; }
	public String getDeviceid() { return deviceid; }
	public void setDeviceid(String deviceid) { this.deviceid = deviceid; }
}
