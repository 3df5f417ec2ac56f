/*
 * Exposes a JMX operation that looks up session records by user id and by client address through
 * JSessionDAO and logs which conflict, if any, it finds.
 */
package com.mellavio.cas.test.JSession;

import com.mellavio.login.auth.object.JSession;
import com.mellavio.login.auth.object.JSessionDAO;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@Named("testService")
@ManagedResource(objectName = "mbeans:name=xtestService", description = "Pwd Service.")

public class ServiceTest {
	private static final Logger log = Logger.getLogger(ServiceTest.class);
	@Inject
	@Named("jsession")
	JSessionDAO js;
	
	public ServiceTest() {
		
	}
	
	@ManagedOperation
	public void checkSession(String userid, String ipAddress) {
		Map<String, JSession> mjs = js.getSessionInfo(userid, ipAddress);
		JSession jsUser = mjs.get("BY_USERID");
		JSession jsClientIP = mjs.get("BY_CLIENTIP");
		// An open session has no destroy time. The first branch fires when the user has an open
		// session from another address. The second fires when this address has an open session for
		// another user. Otherwise empty is logged.
		if( jsUser!=null && jsUser.getDestTime()==null && !jsUser.getClientIP().equals(ipAddress) ) {
			log.info("userid_from_other_ip");
		} else if ( jsClientIP!=null && jsClientIP.getDestTime()==null && !jsClientIP.getUserid().equals(userid) ) {
			log.info("ip_used_for_other_userid");
		} else {
			log.info("empty");
		}
	}
	@ManagedOperation
	public void checkSession() {
		// Runs the same check with a fixed user id and address, so it can be invoked from JMX with
		// no arguments.
		checkSession("12345", "172.18.2.80");
	}
	
	
	
}
