/*
 * Keeps sessions in memcached as two entries per login, one keyed by user id and one by client IP.
 * Both hold the same JSession and expire after the configured timeout.
 */
package com.mellavio.login.auth.object;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import net.spy.memcached.MemcachedClientIF;

public class MemcachedSessionDaoImpl implements JSessionDAO {

	@NotNull
	private final MemcachedClientIF client;
	private int timeout;

	public MemcachedSessionDaoImpl(final MemcachedClientIF client, final int timeout) {
		this.client = client;
		this.timeout = timeout;
	}

	
	/**
	 * For user 42 and context ju the key is jsess_42_ju; ju marks user entries and ji marks IP
	 * entries.
	 */
	private String getKey(String userid, String ctx){
		return String.format("jsess_%s_%s",userid, ctx);
	}
	
	@Override
	public Map<String, JSession> getSessionInfo(String userId, String ipAddress) {
		Map<String, JSession> ret = new HashMap<String, JSession>();
		JSession jsUser = (JSession) this.client.get(getKey(userId,"ju"));
		JSession jsIp = (JSession) this.client.get(getKey(ipAddress,"ji"));		
		// Both keys are always put, holding null when nothing is cached, unlike the database
		// version, which leaves them out.
		ret.put("BY_USERID", jsUser);
		ret.put("BY_CLIENTIP", jsIp);
		
		return ret;
	}

	@Override
	public void storeSession(String userId, String ipAddress) {
		JSession js = new JSession();
		js.setClientIP(ipAddress);
		js.setUserid(userId);
		js.setTime(new Timestamp(System.currentTimeMillis()));
		this.client.set(getKey(userId,"ju"), this.timeout, js);
		this.client.set(getKey(ipAddress,"ji"), this.timeout, js);
		
	}

	@Override
	public void releaseSession(String userId, String ipAddress) {
		this.client.delete(getKey(userId,"ju"));
		this.client.delete(getKey(ipAddress,"ji"));
		
	} 
	
	@Override
	public void releaseSession(String userId) {
		
	    try{ 
	    		// Uses the IP stored in the user's entry to find and delete the matching IP entry;
	    		// without a cached user entry nothing is removed.
	    		JSession jsUser = (JSession)this.client.get(getKey(userId,"ju"));	    	
	    	    if(jsUser!=null){
	    		  this.client.delete(getKey(jsUser.getClientIP(),"ji"));
	    		  this.client.delete(getKey(userId,"ju"));
	    	    }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		
	}

	@Override
	public Set<String> getActiveSession(){
	        return null;
	}

}
