/*
 * Signals a login failure caused by expiry, with an expiry type (one of the TYPE_ constants), the
 * expiry date and a reason message; being a LoginException, the manager records it as a handler
 * failure.
 */
package com.mellavio.login.auth.process;

import java.util.Date;

import javax.security.auth.login.LoginException;

public class CasExpiredException extends LoginException{
	final private static long serialVersionUID = 7487835035108753209L;
	public static final int TYPE_ID = 1;
	public static final int TYPE_PASSWORD = 2;
	public static final int TYPE_LOGIN = 3;
	private int expiredType;
	private Date expired;
	
	/**
	 * Leaves the type at 0, which matches no TYPE_ constant, and the date null.
	 */
	public CasExpiredException() {}
	public CasExpiredException(int type, Date expire, String reason) {
		super(reason);
		expiredType = type;
		expired = expire;
	}
	public int getExpiredType() { return expiredType; }
	public Date getExpired() { return expired; }
	
}
