/*
 * Plain bean for a named reply of string pairs. The map starts empty, so callers can put entries
 * straight away, and setMap replaces it whole.
 */
package com.mellavio.login.auth.entity;

import java.util.HashMap;
import java.util.Map;

public class QrResponse {
	private String name;
	private Map<String, String> map = new HashMap<String, String>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Map<String, String> getMap() { return map; }
	public void setMap(Map<String, String> map) { this.map = map; }
}
