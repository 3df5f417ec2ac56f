package com.mellavio.cas.wsock.config;

import com.mellavio.cas.wsock.controller.SmsPortService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

/**
 * On each STOMP session disconnect, drops the SMS ports that session registered.
 */
@Component	
public class WsockDiscListener  implements ApplicationListener<SessionDisconnectEvent>{
	
	private static final Logger logger = LoggerFactory.getLogger(WsockDiscListener.class);
	
	@Autowired
	@Qualifier("smsPortController")
	private SmsPortService smsportService;
	
	@PostConstruct
	public void init(){
		logger.debug("listener init");
	}
	

	@Override
	public void onApplicationEvent(SessionDisconnectEvent sde) {
		String sessionid = sde.getSessionId();
		logger.debug("remove session {}",sessionid);
		// The registry is keyed by port id; each port holds the STOMP session id it registered on.
		smsportService.removeSession(sessionid);
	}
}
