/*
 * Stand-in for the hub, an outside server that sets passwords on target applications and is not
 * part of this program. It keeps what it is handed in memory: the last password per target and
 * user, and the delivery mode configured per target ("online" when none is set).
 */
package com.mellavio.http.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class LocalHubService implements HubService {

	private Map<String, String> deliveryModes = new HashMap<String, String>();
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

	public void setDeliveryModes(Map<String, String> deliveryModes) {
		this.deliveryModes = deliveryModes;
	}

	@Override
	public boolean setTargetPassword(Properties p) {
		String target = p.getProperty("target"), user = p.getProperty("username"), pass = p.getProperty("password");
		if (target == null || user == null || pass == null) return false;
		passwords.put(target + "/" + user, pass);
		return true;
	}

	@Override
	public void setTargetPassword(String target, String npp, String pass) {
		passwords.put(target + "/" + npp, pass);
	}

	@Override
	public String getDeliveryMode(String target) {
		String mode = deliveryModes.get(target);
		return mode != null ? mode : "online";
	}

	/** The password last set for the user on the target. */
	public String getPassword(String target, String user) {
		return passwords.get(target + "/" + user);
	}
}
