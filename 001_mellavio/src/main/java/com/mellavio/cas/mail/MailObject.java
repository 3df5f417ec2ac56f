/*
 * Plain holder pairing a login id with any payload; scanMail reads its login id.
 */
package com.mellavio.cas.mail;

public class MailObject {
	private String loginid;
	private Object obj;
	public MailObject() {}
	
	public String getLoginid() {
		return loginid;
	}
	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}
	public Object getObj() {
		return obj;
	}
	public void setObj(Object obj) {
		this.obj = obj;
	}
}
