/*
 * Stand-in for the token credential of a CAS token-authentication extension that no registry
 * serves: a user, the token the phone app sent, and the service asked for.
 */
package edu.usf.cims.cas.support.token.authentication.principal;

import java.io.Serializable;

import org.jasig.cas.authentication.Credential;

public class TokenCredentials implements Credential, Serializable {
	private static final long serialVersionUID = 1L;

	private final String username;
	private final String token;
	private final String service;

	public TokenCredentials(String username, String token, String service) {
		this.username = username;
		this.token = token;
		this.service = service;
	}

	@Override
	public String getId() {
		return username;
	}

	public String getToken() {
		return token;
	}

	public String getService() {
		return service;
	}
}
