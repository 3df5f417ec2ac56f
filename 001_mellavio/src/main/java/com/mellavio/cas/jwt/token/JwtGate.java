/*
 * Holds one QR login: the client address and session that asked for it, two keys, the user and
 * service once they are known, a numeric stage and a timeout. It is a plain Serializable bean and
 * does not check which stage values are set.
 */
package com.mellavio.cas.jwt.token;

import java.io.Serializable;

/**
 * A QR login in progress: stage 1 QR shown, 2 validated by the phone, 3 ready for the token login.
 */
public class JwtGate implements Serializable {
	private static final long serialVersionUID = 1L;

	private String clientip;
	private String sessionid;
	private String key1;
	private String key2;
	private String username;
	private String service;
	private int stage;
	private int timeout;

	public JwtGate() {
	}

	/**
	 * Sets only what is known when the gate is created. key2, username and service stay null and
	 * stage stays 0 until later steps set them.
	 */
	public JwtGate(String clientip, String sessionid, String key1, int timeout) {
		this.clientip = clientip;
		this.sessionid = sessionid;
		this.key1 = key1;
		this.timeout = timeout;
	}

	public String getClientip() { return clientip; }
	public void setClientip(String clientip) { this.clientip = clientip; }
	public String getSessionid() { return sessionid; }
	public void setSessionid(String sessionid) { this.sessionid = sessionid; }
	public String getKey1() { return key1; }
	public void setKey1(String key1) { this.key1 = key1; }
	public String getKey2() { return key2; }
	public void setKey2(String key2) { this.key2 = key2; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getService() { return service; }
	public void setService(String service) { this.service = service; }
	public int getStage() { return stage; }
	public void setStage(int stage) { this.stage = stage; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
}
