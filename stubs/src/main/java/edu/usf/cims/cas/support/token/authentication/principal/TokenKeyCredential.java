/*
 * Stand-in for the token-key credential of a CAS token-authentication extension that no registry
 * serves: a token id that the server resolved to a user.
 */
package edu.usf.cims.cas.support.token.authentication.principal;

import java.io.Serializable;

import org.jasig.cas.authentication.Credential;

public class TokenKeyCredential implements Credential, Serializable {
	private static final long serialVersionUID = 1L;

	private final String tokenid;
	private String id;

	public TokenKeyCredential(String tokenid) {
		this.tokenid = tokenid;
	}

	public String getTokenid() {
		return tokenid;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
