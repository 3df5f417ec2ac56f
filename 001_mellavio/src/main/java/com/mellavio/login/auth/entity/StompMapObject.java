package com.mellavio.login.auth.entity;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * A typed message with string values: {"type":..,"map":{..}}. Other top-level keys of an
 * incoming message go into the map.
 */
public class StompMapObject {
	private String type;
	private Map<String, String> map = new HashMap<String, String>();

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public Map<String, String> getMap() { return map; }
	public void setMap(Map<String, String> map) { this.map = map; }

	@JsonAnySetter
	public void put(String key, String value) {
		map.put(key, value);
	}

	@Override
	public String toString() {
		return "StompMapObject[type=" + type + ", map=" + map + "]";
	}
}
