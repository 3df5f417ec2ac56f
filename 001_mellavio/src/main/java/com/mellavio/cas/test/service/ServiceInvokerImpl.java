/*
 * JMX facade over the SMS port handler: three attributes pass through its send queue and port
 * lists, and most operations build a StompMapObject whose type names a command (outgoingsms,
 * showsms, sendsmsById, validateQuota) and hand it to sendSms. The rest read or clear the
 * handler's sessions, or log its port map. Outgoing message ids are the current time in
 * milliseconds.
 */
package com.mellavio.cas.test.service;

import com.mellavio.cas.wsock.controller.SmsPortHandler;
import com.mellavio.cas.wsock.controller.SmsPortService;
import com.mellavio.cas.wsock.object.SmsPortObject;
import com.mellavio.http.service.HubService;
import com.mellavio.http.service.SmsService;
import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.login.auth.entity.StompMapObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.ticket.registry.support.kryo.KryoTranscoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Controller;

@Named("serviceInvoker")
@Controller
@ManagedResource(objectName = "mbeans.sms:name=serviceInvoker", description = "SMS Invoker.")
public class ServiceInvokerImpl {
	
	private final static Logger logger = LoggerFactory.getLogger(ServiceInvokerImpl.class);
	
	@Autowired
	@Qualifier("smsPortController")
	SmsService smsService;

	@Autowired
	@Qualifier("hubService")
	HubService hubService;

	/**
	 * Same bean as smsService above, injected a second time under the SmsPortHandler type used
	 * throughout this class.
	 */
	@Autowired
	@Qualifier("smsPortController")
	SmsPortHandler smsPortController;
	
	@Autowired
	@Qualifier("kryoTranscoder")
	KryoTranscoder kryoTranscoder;
	
	@Autowired
	@Qualifier("securityTokenHandlerAction")
	SecurityTokenService securityToken;
	
	@Autowired
	@Qualifier("secretRepo")
	private SecretRepoService secretRepo;
	
	@Autowired
    @Qualifier("centralAuthenticationService")
    private CentralAuthenticationService centralAuthenticationService;

	@ManagedAttribute
	public List<String> getSendQueue(){
		return smsPortController.getSendQueue();
	}
	
	@ManagedAttribute
	public List<String> getReadyPort(){
		return smsPortController.getReadyPort();
	}
	
	@ManagedAttribute
	public List<String> getAllPort(){
		return smsPortController.getAllPort();
	}
	
	@ManagedOperation
	public void sendStompSms(String dst) {
		StompMapObject smo = new StompMapObject();

		// The msgid is repeated in the text, so msgid 12345 gives the text "msg for id=12345".
		String msgid = String.valueOf(System.currentTimeMillis());
		smo.setType("outgoingsms");
		smo.getMap().put("msgid", msgid);
		smo.getMap().put("msg", "msg for id=" + msgid);
		smo.getMap().put("dst", dst);

		smsPortController.sendSms(smo);
	}

	@ManagedOperation
	public void showSms() {
		StompMapObject smo = new StompMapObject();
		smo.setType("showsms");
		// showsms carries no map entries; the type alone is the command.
		smsPortController.sendSms(smo);
	}
	
	@ManagedOperation
	public void sendSmsById(long msgid) {
		StompMapObject smo = new StompMapObject();
		smo.setType("sendsmsById");
		// The long id travels as its decimal string under msgid.
		smo.getMap().put("msgid", String.valueOf(msgid));
		smsPortController.sendSms(smo);		
	}
	
	@ManagedOperation
	public void sendRapidSms(String dst, int total){
		if(total>10){
			// refuse bursts larger than 10 rounds
			return;
		}
		// Each round sends two messages, for portid 0 and 1, so total 10 gives 20 sends and total
		// 0 or less gives none; portid is not put in the message.
		for (int i = 0; i < total; i++) {
			for (int portid = 0; portid <= 1; portid++) {
				
				StompMapObject smo = new StompMapObject();

				String msgid = String.valueOf(System.currentTimeMillis());
				smo.setType("outgoingsms");
				smo.getMap().put("msgid", msgid);
				smo.getMap().put("msg", "msg for id=" + msgid);
				smo.getMap().put("dst", dst);

				smsPortController.sendSms(smo);
				try {
					// Sends are spaced by a 10 ms sleep; an interruption is ignored and the loop
					// goes on.
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
		
	}

	/**
	 * Returns the current SMS port sessions.
	 */	
	@ManagedOperation
	public Collection<SmsPortObject> showSmsSession(){
		return smsPortController.getSession();
	}	
	
	@ManagedOperation
	public void flushPorts(){
		smsPortController.clearSession();
	}

	@ManagedOperation
	public void displayPort(){
		// The cast needs the smsPortController bean to also implement SmsPortService; otherwise a
		// ClassCastException reaches the JMX caller.
		SmsPortService sps=(SmsPortService)smsPortController;
		Map<String, SmsPortObject> map = sps.getSmsports();
		for (String c : map.keySet()) {
			// Written at debug level, so nothing appears unless debug is enabled for this logger.
			logger.debug("sess {} obj {} ", c, map.get(c));
		}
	}
    
	private void validateSmsQuota(int idx) {
		StompMapObject smo = new StompMapObject();
		smo.setType("validateQuota");
		// idx goes out as the simidx string; validateQuota1 passes 0 and validateQuota2 passes 1.
		smo.getMap().put("simidx", String.valueOf(idx));
		smsPortController.sendSms(smo);
	}
	
	@ManagedOperation
	public void validateQuota1(){
		validateSmsQuota(0);
	}

	@ManagedOperation
	public void validateQuota2(){
		validateSmsQuota(1);
	}
	
}
