/*
 * Holds three plain string fields with getters and setters. Nothing here checks them or ties them
 * to an earlier QR request.
 */
package com.mellavio.login.auth.entity;

/** A phone's approval of a scanned login QR code. */
public class QrValidate {
	private String loginid;
	private String token;
	private String service;

	public String getLoginid() { return loginid; }
	public void setLoginid(String loginid) { this.loginid = loginid; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getService() { return service; }
	public void setService(String service) { this.service = service; }
}
