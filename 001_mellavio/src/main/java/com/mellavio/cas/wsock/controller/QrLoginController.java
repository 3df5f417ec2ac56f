/*
 * Runs a QR-code login over STOMP: a browser asks for a QR code, a scanning device presents a
 * verified token, and the browser is then pushed a success URL. qrresult stores a stage-1 JwtGate
 * in memcached under the browser's STOMP session id and puts that id, a random key and an MD5 of
 * the client IP into the QR. validateqr and verifyQrToken read these back from the token and match
 * them through compareJwtGate. On a match the gate moves to stage 2, the browser is notified, and
 * stage 3 is stored with a new token id.
 */
package com.mellavio.cas.wsock.controller;

import com.mellavio.cas.jwt.token.JwtGate;
import com.mellavio.cas.jwt.token.QrLoginService;
import com.mellavio.cas.token.TokenGate;
import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.QrRequest;
import com.mellavio.login.auth.entity.QrResponse;
import com.mellavio.login.auth.entity.QrValidate;
import com.mellavio.mail.service.MailUtils;
import com.mellavio.mail.service.QRUtils;
import com.mellavio.tools.util.HashTool;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.usf.cims.cas.support.token.authentication.handler.support.TokenVerifierService;
import edu.usf.cims.cas.support.token.authentication.principal.TokenCredentials;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.spy.memcached.MemcachedClientIF;

import org.apache.commons.codec.binary.Base64;
import org.jasig.cas.MessageDescriptor;
import org.jasig.cas.authentication.HandlerResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

@Controller("qrloginController")
@Order(value=-2)
public class QrLoginController extends AbstractController implements QrLoginService 
{
	private static final Logger logger=LoggerFactory.getLogger(QrLoginController.class);

	/**
	 * Holds each JwtGate under "<sessionId>_qrjwt" and each issued token id mapped to the
	 * encrypted gate key.
	 */
	@Autowired
	@Qualifier("casMemcachedClient")
	private MemcachedClientIF client;
	
	@Autowired
	@Qualifier("tokenAuthHandler")
	private TokenVerifierService tokenAuthHandler;

	@Value("#{casProperties['cas.token.qrlogin.testdata']}")
	private String testdata;

	@Value("#{casProperties['cas.token.qrlogin.ws.url']}")
	private String ws_endpoint_url;
	
	/**
	 * Prefix of the URL pushed to the browser; the issued token id is appended to it.
	 */
	@Value("${cas.token.qrlogin.success.url}")
	private String successUrl;
	
	@Autowired
	@Qualifier("secretRepo")
	SecretRepoService secretRepo;
	
	private SimpMessagingTemplate messagingTemplate;
	
	private Gson mGson = new GsonBuilder().create();
	
	@Inject
	public QrLoginController(SimpMessagingTemplate template) 
	{
		this.messagingTemplate = template;
	}
	
	@MessageMapping("/showqr")
	@SendToUser("/queue/web/reply")
	public QrResponse qrresult(QrRequest request, SimpMessageHeaderAccessor headerAccessor) throws Exception 
	{
		// The client IP comes from the WebSocket session attributes; only its MD5 goes into the QR
		// payload, while the plain IP stays in the stored gate.
		String  clientip = (String) headerAccessor.getSessionAttributes().get("clientip");
		
		logger.debug("qrresult req ip: {} {}", clientip, headerAccessor.getHeader("simpSessionId"));
	
		QrResponse resp = new QrResponse();	

		String clientmd5 = HashTool.md5(clientip);
		String random = MailUtils.RandomStr(20);
		String sessionId = (String) headerAccessor.getHeader("simpSessionId");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// The gate records this session, its random key and 30 * 1000 as its timeout, which
		// storeSession uses as the memcached expiry.
		JwtGate jg = new JwtGate(clientip, sessionId, random, 30 * 1000);
		
		if (request.getService()!=null) jg.setService(request.getService());
		jg.setStage(1);
		
		// Stored before the QR is returned so that a device scanning it finds the stage-1 entry
		// keyed by this session id.
		storeSession(jg);
		
		Map<String,String> qrmap = new HashMap<String,String>();
		qrmap.put("cmd5", clientmd5);
		qrmap.put("sessionid", sessionId);
		qrmap.put("randkey", random);
		qrmap.put("endpoint", ws_endpoint_url);
		qrmap.put("fingerprint", request.getFingerprint() );
		
		String finalQr = mGson.toJson(qrmap);
		
		QRUtils.createQr(finalQr, baos);
		byte[] bs = baos.toByteArray();
		
		// The reply carries both the raw JSON payload ("org") and the Base64 QR image ("key").
		String qr64 = Base64.encodeBase64String(bs);
		Map map = resp.getMap();
		map.put("org", finalQr);		
		map.put("key", qr64);
		resp.setName("qrshow");

		return resp;
	}
	
	//** To browser
	@MessageMapping("/validateqr")
	@SendToUser(value="/queue/web/reply", broadcast = false)
	public QrResponse validateqr(QrValidate request, SimpMessageHeaderAccessor headerAccessor) throws Exception 
	{
		boolean valid = false;

		String  clientip = (String) headerAccessor.getSessionAttributes().get("clientip");
		logger.debug("qrvalidate req ip: {} {}", clientip, headerAccessor.getHeader("simpSessionId"));
	
		// valid reflects only the login id match; advancing the gate below depends solely on
		// compareJwtGate.
		TokenCredentials credential = new TokenCredentials(request.getLoginid(), request.getToken(), request.getService());

		HandlerResult hr = tokenAuthHandler.verifiyTokenData(credential);
		JwtGate jg = null;
		if (hr!=null) 
		{
			valid = request.getLoginid().equals(hr.getCredentialMetaData().getId());
			List<MessageDescriptor> desc = hr.getWarnings();
			jg = new JwtGate();
			// The verifier passes the QR fields back as warnings keyed by code, and the "md5"
			// value lands in the clientip field, which compareJwtGate relies on.
			for (MessageDescriptor md : desc)
			{
				if ("key".equals(md.getCode())) 
				{
					jg.setKey1( md.getDefaultMessage());
				} else if ("sessionid".equals(md.getCode())) {				
					jg.setSessionid( md.getDefaultMessage() );
				} else if ("md5".equals(md.getCode())) {			
					jg.setClientip(md.getDefaultMessage());
				} else if ("username".equals(md.getCode())) {			
					jg.setUsername(md.getDefaultMessage());
				}
			}
		}

		TokenGate tg = null;
		if (jg!=null)
		{
			tg = compareJwtGate(jg);
		}
		if (tg!=null)
		{
			jg.setKey2(tg.getTokenid());
			jg.setStage(2);
			String gateId = getQrJwtKey(jg.getSessionid() );			
			// Each write waits on its future, so the stage-2 entry is in memcached before the
			// browser is told to continue; entries expire after 3000 seconds.
			client.set(gateId , 3000, jg).get();
						
			sendWebResponse(jg);
			
			// The service is copied from the stored gate, since the gate rebuilt from the token
			// has none set here.
			jg.setStage(3);
			jg.setService(tg.getJwtGate().getService());
			client.set(gateId , 3000, jg).get();
			
			// Stores the encrypted gate key under the token id that the browser receives in its
			// success URL.
			client.set(tg.getTokenid() , 3000, secretRepo.encrypt(gateId)).get();
		}
		
		QrResponse resp = new QrResponse();
		resp.setName("loginkey");
		Map<String,String> map = new HashMap<String,String>();
		map.put("approvalid", valid ? "myApprovalId" : "Invalid" );
		resp.setMap(map);

		return resp;
	}
	
	
	/**
	 * Same checks and gate updates as validateqr, but takes the credential directly and returns
	 * the login id match as a boolean.
	 */
	public boolean  verifyQrToken(TokenCredentials credential) throws Exception
	{
		boolean valid = false;
		HandlerResult hr = tokenAuthHandler.verifiyTokenData(credential);
		JwtGate jg = null;
		if (hr!=null) 
		{
			valid = credential.getId().equals(hr.getCredentialMetaData().getId());
			List<MessageDescriptor> desc = hr.getWarnings();
			jg = new JwtGate();
			for (MessageDescriptor md : desc)
			{
				if ("key".equals(md.getCode())) {					  
					jg.setKey1( md.getDefaultMessage());
				} else if ("sessionid".equals(md.getCode())) {				
					jg.setSessionid( md.getDefaultMessage() );
				} else if ("md5".equals(md.getCode())) {			
					jg.setClientip(md.getDefaultMessage());
				} else if ("username".equals(md.getCode())) {			
					jg.setUsername(md.getDefaultMessage());
				}
			}
		}
		
		TokenGate tg = null;
		if (jg!=null)
		{
			tg = compareJwtGate(jg);
		}
		if (tg!=null)
		{
			jg.setKey2(tg.getTokenid());
			jg.setStage(2);
			String gateId = getQrJwtKey(jg.getSessionid() );			
			client.set(gateId , 3000, jg).get();
			
			sendWebResponse(jg);
			
			jg.setStage(3);
			jg.setService(tg.getJwtGate().getService() );
			client.set(gateId , 3000, jg).get();
			client.set(tg.getTokenid() , 3000, secretRepo.encrypt(gateId) ).get();
		}

		return valid;
	}
	
	
	public void  sendWebResponse(JwtGate jg)
	{
			QrResponse browserResp = new QrResponse();
			browserResp.setName("grantedlogin");
			Map<String,String> bmap = browserResp.getMap();
			bmap.put("url", successUrl+jg.getKey2());
			
			SimpMessageHeaderAccessor hdrAccessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE );
			// The STOMP session id serves as both user name and header session id, so only the
			// browser session that requested the QR receives this; mutable headers let the
			// template add its own.
			hdrAccessor.setSessionId(jg.getSessionid());
			hdrAccessor.setLeaveMutable(true);
			
			messagingTemplate.convertAndSendToUser(jg.getSessionid(), "/queue/web/reply", browserResp , hdrAccessor.getMessageHeaders());			
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ModelAndView success = new ModelAndView("qrlogin_view");
		return success;
	}
	
	private String getQrJwtKey(String _sessionid)
	{		
		// For example session id "a1b2" gives the key "a1b2_qrjwt".
		return String.format("%s_qrjwt", _sessionid);
	}

	private void storeSession(JwtGate jg)
	{
		String keyId = getQrJwtKey(jg.getSessionid() );
		
		try {
			client.set(keyId , jg.getTimeout(), jg).get();		
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	private TokenGate compareJwtGate(JwtGate vjg)
	{
		// Returns a TokenGate with a fresh 20-character token id only when the stored gate exists,
		// is at stage 1 and the MD5 of its client IP equals the token's md5 value; otherwise null.
		TokenGate ret = null;
		String keyId = getQrJwtKey(vjg.getSessionid() );
		
		JwtGate memJg = null; 
		try {
			memJg = (JwtGate) client.get(keyId);			
		} catch (Exception e) {}
		
		{
			// An empty first read is retried once; any read exception just leaves the gate null.
			if (memJg==null) 
			try {
				memJg = (JwtGate) client.get(keyId);			
			} catch (Exception e) {}
		}
		
		// Requiring stage 1 means a gate already advanced by an earlier validation cannot match
		// again.
		if (memJg!=null && memJg.getStage()==1)
		{
			String hashmd5 = HashTool.md5(memJg.getClientip());
			
			boolean isvalid = hashmd5.equals(vjg.getClientip());			
			
			if (isvalid) 
			{
				ret = new TokenGate();
				ret.setTokenid( MailUtils.RandomStr(20));
				ret.setJwtGate(memJg);
			}
			
		}
		
		return ret;		
	}

}
