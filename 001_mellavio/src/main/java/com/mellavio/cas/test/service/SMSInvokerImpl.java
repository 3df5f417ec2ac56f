/*
 * JMX operations for exercising token, SMS, hub, Kryo and CAS services; most forward their
 * arguments, sometimes with fixed ones added, to one injected bean. The token, target and ticket
 * operations print a caught exception instead of passing it on, so the JMX caller sees a normal
 * return.
 */
package com.mellavio.cas.test.service;

import com.mellavio.cas.wsock.controller.SmsPortHandler;
import com.mellavio.http.service.HubService;
import com.mellavio.http.service.SmsObject;
import com.mellavio.http.service.SmsService;
import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.esotericsoftware.kryo.Kryo;

import edu.usf.cims.cas.support.token.authentication.principal.TokenCredentials;

import javax.inject.Named;

import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.AuthenticationException;
import org.jasig.cas.authentication.Credential;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.ticket.registry.support.kryo.KryoTranscoder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Controller;

@Named("smsInvoker")
@Controller
@ManagedResource(objectName = "mbeans.sms:name=smsInvoker", description = "Service Invoker.")
public class SMSInvokerImpl {

	/**
	 * Same smsPortController bean that is also injected below as SmsPortHandler, here seen as
	 * SmsService.
	 */
	@Autowired
	@Qualifier("smsPortController")
	SmsService smsService;

	@Autowired
	@Qualifier("hubService")
	HubService hubService;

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

	
	@ManagedOperation
	public boolean validateOtpToken(String userid, String otp) {
		return securityToken.isOtpValid(userid, otp);
	}

	/**
	 * Overload of the String version; JMX distinguishes the two by the type of otp, and both
	 * delegate to isOtpValid.
	 */
	@ManagedOperation
	public boolean validateOtpToken(String userid, int otp) {
		return securityToken.isOtpValid(userid, otp);
	}
	
	@ManagedOperation
	public void sendSMS(String dest, String msg) {
		// Only phone and message text are set on the SmsObject before it goes to the SMS service.
		SmsObject so = new SmsObject();
		so.setPhone(dest);
		so.setMsg(msg);
		smsService.sendMessage(so);
	}
	
	@ManagedOperation
	public void sendTokenGsm(String loginid) {
		try {
			// Differs from sendTokenMail and sendTokenMailGsm only in the first argument, gsm
			// here.
			securityToken.createTokenExternal("gsm", loginid);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}	
	
	@ManagedOperation
	public void setTarget(String password){
		try {
			// All arguments but the password are fixed in the code.
			hubService.setTargetPassword("banc", "51981", password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@ManagedOperation
	public void sendTokenMail_hde(String password){
		try {
			// The password goes on only in the form returned by secretRepo.encrypt, with the other
			// arguments fixed; an exception in either call is printed.
			String hpass=secretRepo.encrypt(password);
			securityToken.createTokenExternal("email","51981","banc",hpass,false);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	

	@ManagedOperation
	public void sendTokenMail(String loginid) {
		try {
			securityToken.createTokenExternal("email", loginid);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}	
	
	@ManagedOperation
	public void sendTokenMailGsm(String loginid) {
		try {
			securityToken.createTokenExternal("emailgsm", loginid);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	@ManagedOperation
	public void sendTokenGsm(String loginid, String apps, String passwd) {
		try {
			// Four-argument overload of sendTokenGsm; apps and passwd are passed through
			// unchanged.
			securityToken.createTokenExternal("gsm", loginid, apps, passwd);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}	
	
	@ManagedOperation
	public void initTranscoder(){
		Kryo kryo = kryoTranscoder.getKryo();
		// Clears the class resolver before the Kryo instance itself, both on the instance obtained
		// from the transcoder.
		kryo.getClassResolver().reset();
		kryo.reset(); // clear also reference
        
	}
	
	@ManagedOperation
	public void testQrToken(String loginid, String token){
		
		// The user id and token are given by the caller. CAS receives the credentials as a
		// one-element array.
		TokenCredentials tc = new TokenCredentials(loginid,token,"www.token.com");
		
        try {
        	// On successful authentication only "ok" reaches stdout; the returned ticket is not
        	// kept.
        	centralAuthenticationService.createTicketGrantingTicket(new Credential[]{tc});
        	System.out.println("ok");
        } catch (final TicketException e) {
           e.printStackTrace();
        }
        catch (AuthenticationException e) {
			e.printStackTrace();
		}
        
	}
	
	
}
