/*
 * Returns the register's applications that declare at least one attribute found among the given
 * map's keys.
 */
package com.mellavio.apps.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientFilter {

	ClientRegister clientRegister;

	public List<ClientApps> filterApplicationList(Map attrs){
		List<ClientApps> ret = new ArrayList<ClientApps>();
		Set clientKeys = attrs.keySet();
		for(ClientApps ca : clientRegister.getApps()){
			for(String appAttr : ca.getAttrs()){
				if(clientKeys.contains(appAttr)){
					ret.add(ca);
					// Stops at the first matching attribute so an application is added only once;
					// order follows the register.
					break;
				}
			}
		}
		return ret;
	}

	public ClientRegister getClientRegister() {
		return clientRegister;
	}

	public void setClientRegister(ClientRegister clientRegister) {
		this.clientRegister = clientRegister;
	}

}
