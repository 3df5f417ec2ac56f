/*
 * Holds one question with its expected response and checks a given answer against that response.
 */
package com.mellavio.cas.pm.flow;

import java.io.Serializable;

public class SecurityQuestion implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String questionText;
	private final String responseText;

	public SecurityQuestion(String questionText, String responseText) {
		this.questionText = questionText;
		this.responseText = responseText;
	}

	public String getQuestionText() { return questionText; }
	public String getResponseText() { return responseText; }

	/** True when the response is the expected one, ignoring case and surrounding blanks. */
	public boolean validateResponse(String response) {
		// A null on either side fails. Otherwise both values are trimmed before the
		// case-insensitive compare, so " Blue " matches "blue".
		return response != null && responseText != null
				&& responseText.trim().equalsIgnoreCase(response.trim());
	}
}
