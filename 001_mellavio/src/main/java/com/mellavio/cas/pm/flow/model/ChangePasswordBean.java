/*
 * Holds the username and the old and new passwords exactly as entered. Nothing here checks them,
 * so callers must handle null or empty values themselves.
 */
package com.mellavio.cas.pm.flow.model;

import java.io.Serializable;

/** The change-password form. */
public class ChangePasswordBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String oldPassword;
	private String newPassword;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getOldPassword() { return oldPassword; }
	public void setOldPassword(String oldPassword) { this.oldPassword = oldPassword; }
	public String getNewPassword() { return newPassword; }
	public void setNewPassword(String newPassword) { this.newPassword = newPassword; }
}
