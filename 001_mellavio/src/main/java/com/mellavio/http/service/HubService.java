package com.mellavio.http.service;

import java.util.Properties;

/**
 * The hub that sets passwords on target applications.
 */
public interface HubService {

	/** Properties target, username, password, ipaddress, datetime; true when accepted. */
	boolean setTargetPassword(Properties p) throws Exception;

	void setTargetPassword(String target, String npp, String pass) throws Exception;

	String getDeliveryMode(String target) throws Exception;
}
