/*
 * Holds one user's npp and that user's AppsAuth entries, kept in a HashMap keyed by app id.
 */
package com.mellavio.cas.batch.xls.object;

import java.util.HashMap;
import java.util.Map;

public class UserAuth {
	public String npp;
	Map<String,AppsAuth> appsAuth = new HashMap<String,AppsAuth>();
	
	public UserAuth(String _npp) {
		this.npp = _npp; 
	}
	
	public String getNpp() {
		return npp;
	}
	public void setNpp(String npp) {
		this.npp = npp;
	}
	public Map<String,AppsAuth> getAppsAuth() {
		return appsAuth;
	}
	public void setAppsAuth(Map<String,AppsAuth> appsAuth) {
		this.appsAuth = appsAuth;
	}

	/**
	 * Returns null for an appsid with no entry yet.
	 */
	public AppsAuth getAppsAuth(String appsid) {
		return appsAuth.get(appsid);
	}
	
	
}
