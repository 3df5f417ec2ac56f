/*
 * Holds one content string that is fixed at construction and never changes.
 */
package com.mellavio.cas.wsock.object;

public class EchoModel {
	private final String content;

	public EchoModel(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
