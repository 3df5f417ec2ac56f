/*
 * Holds a network id and an e-mail as entered; the setters do not validate or normalise either
 * value.
 */
package com.mellavio.cas.pm.flow.model;

import java.io.Serializable;

/** The network id form. */
public class NetIdBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String netId;
	private String email;

	public String getNetId() { return netId; }
	public void setNetId(String netId) { this.netId = netId; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
}
