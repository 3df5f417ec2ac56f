/*
 * A Serializable message to one phone, holding the user, a token, the phone number and the text.
 * The fields are filled through the four-argument constructor or through the setters.
 */
package com.mellavio.http.service;

import java.io.Serializable;

/** A short message to a phone. */
public class SmsObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String user;
	private String token;
	private String phone;
	private String msg;

	/**
	 * Every field stays null until the setters fill it.
	 */
	public SmsObject() {
	}

	public SmsObject(String user, String token, String phone, String msg) {
		this.user = user;
		this.token = token;
		this.phone = phone;
		this.msg = msg;
	}

	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getMsg() { return msg; }
	public void setMsg(String msg) { this.msg = msg; }
}
