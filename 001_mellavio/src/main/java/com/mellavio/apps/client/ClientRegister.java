/*
 * Holds the list of client applications that the filter walks through.
 */
package com.mellavio.apps.client;

import java.util.List;

public class ClientRegister {

	private List<ClientApps> apps;

	public List<ClientApps> getApps() {
		return apps;
	}

	public void setApps(List<ClientApps> apps) {
		this.apps = apps;
	}
}
