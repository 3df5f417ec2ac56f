/*
 * Serializable bean that JTokenDAOImpl writes to and reads from JSON text, so its property names
 * are the JSON keys. The map starts empty. className and update are carried along with no logic
 * here.
 */
package com.mellavio.login.auth.token;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Passwords of target applications kept for a user: each value is "userid;authType;secret".
 */
public class TokenStore implements Serializable {
	private static final long serialVersionUID = 1L;

	private String className;
	private Map<String, String> map = new HashMap<String, String>();
	private boolean update;

	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public Map<String, String> getMap() { return map; }
	public void setMap(Map<String, String> map) { this.map = map; }
	public boolean isUpdate() { return update; }
	public void setUpdate(boolean update) { this.update = update; }
}
