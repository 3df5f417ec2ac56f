/*
 * Holds an integer type and a text that cannot change. toString joins them with a colon, so type 2
 * with text "locked" prints "2:locked".
 */
package com.mellavio.login.auth.entity;

import java.io.Serializable;

public class LoginMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int msgType;
	private final String msg;

	public LoginMessage(int msgType, String msg) {
		this.msgType = msgType;
		this.msg = msg;
	}

	public int getMsgType() { return msgType; }
	public String getMsg() { return msg; }

	@Override
	public String toString() {
		return msgType + ":" + msg;
	}
}
