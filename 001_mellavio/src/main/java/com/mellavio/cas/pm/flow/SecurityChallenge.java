/*
 * Pairs a username with its security questions and cannot be changed after construction. The list
 * reference is kept as given, so later changes to the caller's list show through.
 */
package com.mellavio.cas.pm.flow;

import java.io.Serializable;
import java.util.List;

public class SecurityChallenge implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String username;
	private final List<SecurityQuestion> questions;

	public SecurityChallenge(String username, List<SecurityQuestion> questions) {
		this.username = username;
		this.questions = questions;
	}

	public String getUsername() { return username; }
	public List<SecurityQuestion> getQuestions() { return questions; }
}
