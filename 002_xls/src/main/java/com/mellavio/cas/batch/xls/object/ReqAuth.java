/*
 * Holds one request's id and description together with its UserAuth entries, kept in a HashMap
 * keyed by empid.
 */
package com.mellavio.cas.batch.xls.object;

import java.util.HashMap;
import java.util.Map;

public class ReqAuth {
	private String reqId;
	private String reqDesc;
	private Map<String,UserAuth> userAuth = new HashMap<String,UserAuth>();
	
	public ReqAuth(String _reqId,String _reqDesc) {
		this.reqId = _reqId;
		this.reqDesc = _reqDesc;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public String getReqDesc() {
		return reqDesc;
	}

	public void setReqDesc(String reqDesc) {
		this.reqDesc = reqDesc;
	}

	public Map<String,UserAuth> getUserAuth() {
		return userAuth;
	}

	public void setUserAuth(Map<String,UserAuth> userAuth) {
		this.userAuth = userAuth;
	}

	/**
	 * Returns null for an empid not yet added; new entries go in through the map from
	 * getUserAuth().
	 */
	public UserAuth getUserAuth(String empid) {
		return userAuth.get(empid);
	}
	
	
}
