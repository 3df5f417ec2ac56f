/*
 * Signals that a login counter hit its limit, keeping the SecFilterObject that tripped it.
 */
package com.mellavio.cas.filter;

import com.mellavio.login.auth.object.SecFilterObject;

public class SecFilterException extends Exception {
	private static final long serialVersionUID = 8548807581384436975L;
	private SecFilterObject sfo = null;
	
	public SecFilterException(String msg, SecFilterObject sfo) {
		super (msg);
		this.sfo = sfo;
	}
}
