/*
 * Holds a token id paired with a JwtGate in a serializable object, with plain getters and setters
 * for each.
 */
package com.mellavio.cas.token;

import com.mellavio.cas.jwt.token.JwtGate;

import java.io.Serializable;

public class TokenGate implements Serializable {
	private static final long serialVersionUID = 6581933804721013690L;
	
	private String tokenid;
	private JwtGate jwtGate;
	
	public String getTokenid() {
		return tokenid;
	}
	public void setTokenid(String tokenid) {
		this.tokenid = tokenid;
	}
	public JwtGate getJwtGate() {
		return jwtGate;
	}
	public void setJwtGate(JwtGate jwtGate) {
		this.jwtGate = jwtGate;
	}
}
