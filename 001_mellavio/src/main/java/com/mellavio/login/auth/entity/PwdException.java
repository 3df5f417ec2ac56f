package com.mellavio.login.auth.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A refused password operation, with the messages that tell why.
 */
public class PwdException extends Exception {
	private static final long serialVersionUID = 1L;

	private final List<LoginMessage> lmsg = new ArrayList<LoginMessage>();

	public PwdException(String message) {
		super(message);
	}

	public void addMessage(LoginMessage lm) {
		lmsg.add(lm);
	}

	public List<LoginMessage> getLmsg() {
		return lmsg;
	}
}
