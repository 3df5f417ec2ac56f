/*
 * Issues, delivers and checks one-time security codes for login and password-reset flows, acting
 * both as a Spring Web Flow action and as a SecurityTokenService. The prepare* methods build a
 * SecurityChallenge whose questions carry the expected codes, store it in flow or session scope,
 * and send the code by SMS, mail or QR image. doExecute later compares the submitted response
 * fields with that challenge, with a time-based OTP derived from the user's decrypted seed, or
 * with that OTP mixed with a per-session challenge. saveTokenChallenge and createTokenExternal
 * persist JToken records, which isValid, getPass and setPass look up afterwards. Mode selection
 * combines the system-wide allowedOTPMode list, the user's contact data and the stored "token"
 * preference attribute. tokenFormat and allowedOTPMode come from setters and are read by most send
 * and mode methods, so they need to be set first.
 */
package com.mellavio.cas.pm.flow;

import com.mellavio.cas.pm.exception.TokenException;
import com.mellavio.http.service.HubService;
import com.mellavio.http.service.SmsObject;
import com.mellavio.http.service.SmsService;
import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.entity.MailService;
import com.mellavio.login.auth.entity.OTPModeOption;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.mail.service.MailUtils;
import com.mellavio.mail.service.QRUtils;
import com.mellavio.sec.util.MD5Hash;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * A single Spring component serves both roles, so its injected services and setter-configured
 * fields are shared by the flow action and the service calls.
 */
@Component
public class SecurityTokenHandlerAction 
extends AbstractAction implements SecurityTokenService 
{
	

	private static final Logger logger = LoggerFactory.getLogger(SecurityTokenHandlerAction.class);
	
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Built in init from the injected messageSource with Locale.ROOT, after injection has
	 * completed.
	 */
	private MessageSourceAccessor accessor;
	
	/**
	 * Response fields are read as "response0", "response1" and so on, with the index matching the
	 * challenge's question list.
	 */
	private static final String RESPONSE_PARAMETER_PREFIX = "response";
	
	/**
	 * SimpleDateFormat keeps mutable state, so getTimeTag synchronizes on this instance before
	 * formatting.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	
	private char[] randomSource;

	@Autowired
	@Qualifier("smsPortController")
	SmsService smsService;
	
	/**
	 * SecureRandom source for the six-digit code in prepareTokenChallenge.
	 */
	Random randomGenerator = new SecureRandom();
	
	@Autowired
	private MailService mailService;
	
	@Autowired
	private JLoginDAO jlogindao;
	
	@Autowired
	@Qualifier("secretRepo")
	private SecretRepoService secretRepo;
	
	@Autowired
	private JTokenDAO jtokenDao;
	
	@Value("${cas.token.retrieve.url}")
	private String tokenRetriveURL;
	
	/**
	 * Preference used when a user has no stored "token" attribute; it is "email" when the property
	 * is absent.
	 */
	@Value("${cas.default.otp:email}")
	private String casDefaultOtp;
	
	/**
	 * Length of the numeric codes generated for session challenges and saved gsm tokens.
	 */
	@Value("${cas.token.challenge.length:6}")
	private int CAS_TOKEN_LEN;

	/**
	 * When true, getPass hands a looked-up token to jtokenDao.satitize after use.
	 */
	@Value("${cas.token.sanitize.done.token:true}")
	private boolean isSanitizeDoneToken;
	
	/**
	 * Comma-separated modes from setAllowedOTP, kept in the given order, which getUserOTPMode uses
	 * as the fallback ranking.
	 */
	private List<String> allowedOTPMode;
	
	@PostConstruct
	public void init() {
		System.out.println(appsDeliveryMode);
		accessor = new MessageSourceAccessor(messageSource, Locale.ROOT);
	}
	
	/**
	 * This method is used for general token retrieve scenario
	 */
	protected Event doExecute(RequestContext req) 
	throws Exception
	{
		// Starts true and is cleared by the first failing check; a missing challenge yields
		// error().
		boolean rslt = true;
		SecurityChallenge challenge = (SecurityChallenge) req.getFlowScope().get("tokenChallenge");
		if(challenge!=null)
		{
			List<SecurityQuestion> questions = challenge.getQuestions();
			// The flow-scope otpMode picks the check: seed OTP, seed OTP mixed with the session
			// challenge, or plain comparison with each question.
			String otpMode = req.getFlowScope().getString("otpMode");
			
			if("otp".equals(otpMode))
			{
				String username = req.getFlowScope().getString("username");
				for(int i = 0; i < questions.size(); i++){
					String responseText = req.getRequestParameters().get(RESPONSE_PARAMETER_PREFIX + i);
					// Integer.parseInt throws NumberFormatException on a missing or non-numeric
					// field, which leaves doExecute as an exception rather than an error event.
					if (!isOtpValid(username, Integer.parseInt(responseText))) {
						rslt = false;
						break;
					}
					
				}
				
			}else if("otprsa".equals(otpMode)) {
				
				
				String username = req.getFlowScope().getString("username");
				ServletExternalContext externalContext = (ServletExternalContext) req.getExternalContext();
				HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
				HttpSession session = request.getSession();
				// The code that prepareSessionTokenChallenge put in the session for "otprsa" mode;
				// it becomes the pin mixed into each OTP hash.
				String toksalt = (String)session.getAttribute("OTPRSA_CHALLENGE");
				
				for(int i = 0; i < questions.size(); i++){
					String responseText = req.getRequestParameters().get(RESPONSE_PARAMETER_PREFIX + i);
					if (!isOtpValid(username, toksalt, Integer.parseInt(responseText))) {
						rslt = false;
						break;
					}
					
				}
			
				
			}else {
				
			
			
				for(int i = 0; i < questions.size(); i++){
					String responseText = req.getRequestParameters().get(RESPONSE_PARAMETER_PREFIX + i);
					// Each question validates its own expected answer against the field with the
					// same index.
					if (!questions.get(i).validateResponse(responseText)){
						rslt = false;
						break;
					} 
				}
			
			}
				
			// When a forgot-password link hash is in flow scope, the matching JToken must belong
			// to the same username, or the flow fails even though the codes matched.
			String emailhash = req.getFlowScope().getString("mtoken");
			if(rslt && emailhash!=null)
			{
				String username = req.getFlowScope().getString("username");
				JToken jt = jtokenDao.findByEmailHash(emailhash);
				if(jt!=null && jt.getNpp().equals(username)) {
					rslt = true;
				} else {
					logger.error(String.format("Forget password mismatch user(%s) mtoken(%s)",username,emailhash));
					rslt = false;
				}
			}
			
		}else
		{
			rslt=false;
		}
	
		return (rslt) ? success() : error();
		
	}
	
	
	/**
	 * Recomputes the code for a window of time steps around the current one and accepts the first
	 * match. isNumber selects a six-digit numeric code, compared as an int, or the first six hex
	 * characters of the digest, compared as text. A missing seed returns false.
	 */
	private boolean _isOtpValid(String username, String pinChallenge, Object response, boolean isNumber) {
		
		String[] arr_att = {"otpoffset", "otpseed"};
		List<String> lst_att = Arrays.asList(arr_att);
	
		String strResponse=null;
		// With no challenge, a fixed default pin is appended, so plain OTP codes always hash with
		// the same suffix.
		String pin = (pinChallenge==null)?"111111":pinChallenge;
		
		int numResponse=0;
		if(isNumber) {
			numResponse = (int)response;
		}else {
			strResponse = (String)response;
		}
		
		boolean valid = false;
		Map<String, Object> atts = jlogindao.getAttrsMap(false, username, lst_att);
		String e_otpseed = (String)atts.get("otpseed");
		
		// A seed that decrypts to null skips the search, and the method returns false.
		String otpseed = secretRepo.decrypt(e_otpseed);
		if(otpseed!=null) {
			String otpoffset = "0";
			int offset =0;
			// The stored offset shifts the counter to follow the token's clock drift; with no
			// stored offset it stays 0.
			otpoffset = (String)atts.get("otpoffset");
			if(otpoffset!=null) {
				offset = Integer.parseInt(otpoffset);
			}
			// The counter advances once every 3000 ms, for example 9000 ms gives 3.
			long sec_ten = System.currentTimeMillis()/3000;
			long start_off = sec_ten + offset;
			
			// search order: 0, +1, -1, +2, -2, ...
			int maxOffset = 30;
			// idx becomes [0, 1, -1, 2, -2, ..., 30, -30], 61 entries, so a code is accepted up to
			// 30 steps (90 seconds) either side of the corrected counter.
			int[] idx = new int[(2*maxOffset)+1];
			idx[0] = 0;
			for(int i = 1; i<=maxOffset; i++) {
				idx[2*i-1]=i;
				idx[2*i]=-1*i;
			}
			
			boolean cvalid = false;
			int chash = 0;
			
			for(int i = 0; i< idx.length; i++) {
				long coff = start_off+idx[i];
				
				// Hash input is counter digits, then seed, then pin, for example counter 3, seed
				// "ab", pin "42" gives "3ab42".
				String splain = coff + otpseed + pin;
				try {
					String md5 = md5(splain);
					if(isNumber) {
						// String.hashCode of the hex digest, reduced mod 1,000,000 and made
						// positive, lies in 0..999,999; the response was parsed to int, so a typed
						// leading zero does not matter.
						chash = Math.abs(md5.hashCode()%1000000);
						cvalid =  (chash == numResponse);
					}else {
						// Text mode matches only the first six lowercase hex characters of the
						// digest, case-sensitively.
						cvalid = strResponse.equals(md5.substring(0,6));
					}
					
					if(cvalid)
					{
						valid = true;
						int finalOffset = offset+idx[i];
						// A match away from the centre stores the corrected offset, so later
						// checks centre there; for example, stored 2 and a match at idx -1 save 1.
						if(idx[i]!=0) {
							updateOffset(username, finalOffset);
						}
						break;
					}
						
				} catch (Exception e) {
					// A failure while hashing one step is printed, and the search goes on with the
					// next step.
					e.printStackTrace();
				}
				
			}
		
		}
		return valid;
	}

	@Override
	public boolean isOtpValid(String username, String respText) {
		return _isOtpValid(username, null,respText, false);
	}

	@Override
	public boolean isOtpValid(String username, String challenge, int respNumber) {
		return _isOtpValid(username, challenge, respNumber, true);
	}

	@Override
	public boolean isOtpValid(String username, int respNumber) {
		return _isOtpValid(username, null, respNumber, true);
	}

	/**
	 * The new offset is written as a decimal string under the "otpoffset" attribute read by
	 * _isOtpValid.
	 */
	private void updateOffset(String username, long off) {
		jtokenDao.updateAttrsValue(username, "otpoffset", String.valueOf(off));
	}
	
	private String md5(String plain) throws Exception{
		MessageDigest md = MessageDigest.getInstance("MD5");
		
        md.update(plain.getBytes("UTF-8"));
 
        byte byteData[] = md.digest();
        
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
         // OR-ing 0x100 forces three hex digits so that substring(1,3) keeps a leading zero: byte
         // 0x0A gives "10a", then "0a".
         sb.append(Integer.toHexString((byteData[i] &  0xFF)| 0X100).substring(1,3));
        }
        
        return sb.toString();
		
	}
	
	/**
	 * The current time plus min minutes; callers pass it as the expiry argument of tokenFormat.
	 */
	private Date getExpiration(int min)
	{
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.MINUTE, min);
		return cl.getTime();
	}
	
	private String getVerifiedGsmNo(String username, RequestContext req)
	{
		String verifiedGsmNo = null;
		// Expects a "securityChallenge" in flow scope and returns the answer of its first
		// "lbl.mobile" question, or null when there is none.
		SecurityChallenge prevChallenge = (SecurityChallenge)req.getFlowScope().get("securityChallenge");
		for(SecurityQuestion sc : prevChallenge.getQuestions()) {
			
			if(sc.getQuestionText().equals("lbl.mobile"))
			{
				verifiedGsmNo = sc.getResponseText();
				break;
			}
		}
		return verifiedGsmNo;
	}
		
	/**
	 * Throws TokenException when the user or its JToken is missing. Modes containing "gsm",
	 * "emailgsm" included since that test runs first, expect the stored mobile code. Modes
	 * containing only "email" expect the first registered mobile number. Any other mode returns
	 * null.
	 */
	public SecurityChallenge getRepoChallenge(String mode, String username, RequestContext req) 
	throws Exception
	{
		SecurityChallenge ret = null;
		JLogin jl = jlogindao.findByNpp(username);
		if(jl==null)
		{
			throw new TokenException("Sorry, Invalid User is not Exist");
		}
		
		JToken jtoken = jtokenDao.findByNpp(username);
		if(jtoken==null)
		{
			throw new TokenException("Sorry, Akses Sistem belum siap digunakan (token ---)");
		}
		
		if(mode.contains("gsm"))
		{
			
			List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>();
			lsq.add(new SecurityQuestion("Security token from " + mode, jtoken.getMobileHash()));
			ret = new SecurityChallenge(username, lsq);
		
		}else if (mode.contains("email")) {
			if(jl.getMobileNumber().isEmpty())
			{
				throw new TokenException("Sorry, no registered mobile number");
			}
			List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>();
			lsq.add(new SecurityQuestion("lbl.mobile", jl.getMobileNumber().get(0)));
			ret = new SecurityChallenge(username, lsq);
		}
		return ret;
	}
	
	public SecurityChallenge prepareSessionTokenChallenge(String mode, String username, RequestContext req) 
	throws Exception
	{
		SecurityChallenge prevChallenge = null;
		String verifiedGsmNo = null;
		// Any mode containing "gsm" requires a verified number and throws without one, but only
		// the exact mode "gsm" sends an SMS.
		if(mode.contains("gsm")) 
		{
			verifiedGsmNo = getVerifiedGsmNo(username, req);
			if(verifiedGsmNo==null)
			{
				String msg = username + ":can't find verified register gsm no";
				logger.error(msg);
				throw new Exception(msg);
			}
		}
		
		List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>();
		String tokenStr = MailUtils.getRandomNum(CAS_TOKEN_LEN);
		
		// The HH:mm:ss tag goes into both the question text and the SMS, so the user can tell
		// which code is current.
		String tokenSession = getTimeTag();
		
		logger.info(String.format("Generate %s",username));
		
		SecurityQuestion newTokenSq = new SecurityQuestion(String.format("Session Token Dari %s - ver %s",mode,tokenSession), tokenStr);
		lsq.add(newTokenSq);
		
		prevChallenge = new SecurityChallenge(username, lsq);
		// Stored under the key that doExecute reads; later calls replace it.
		req.getFlowScope().put("tokenChallenge",prevChallenge);
		if("gsm".equals(mode))
		{
			// tokenFormat receives {0} the code, {1} the time tag and {2} an expiry five minutes
			// ahead.
			SmsObject so = new SmsObject(username, tokenStr, verifiedGsmNo, MessageFormat.format(tokenFormat, tokenStr, tokenSession, getExpiration(5)));
			smsService.sendMessage(so);
		
		}else if ("rsa".equals(mode)) {
			
			ServletExternalContext externalContext = (ServletExternalContext) req.getExternalContext();
			HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
			HttpSession session = request.getSession();
			session.setAttribute("QRCAPTCHACODE", tokenStr);
			
		}else if("emailrsa".equals(mode)) {
			Map map = new HashMap();
			map.put("username", username);
			map.put("token", tokenStr);
			map.put("email", username + "@voip.example");
			
			mailService.sendQr(map,"user_sendqr.vm");
			
		}else if ("otprsa".equals(mode)) {
			
			ServletExternalContext externalContext = (ServletExternalContext) req.getExternalContext();
			HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
			HttpSession session = request.getSession();
			// Read back by the "otprsa" branch of doExecute as the pin for the OTP hash.
			session.setAttribute("OTPRSA_CHALLENGE", tokenStr);
			
			String qrStr = String.format("Please input this number %s into token CAS system", tokenStr);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			QRUtils.createQr(qrStr, baos);
            
            byte[] bs = baos.toByteArray();
            
            String qr64 = Base64.encodeBase64String(bs);
            
            // The QR image bytes are Base64-encoded into flash scope, so they are available only
            // to the next render.
            req.getFlashScope().put("otpRsaEncryptedQr",qr64);
			
		}
		
		return prevChallenge;
	}
	
	
	public SecurityChallenge prepareTokenChallenge(String username, RequestContext req)
	{
		// A "reqsrc_" value of "email" means the challenge to extend is "tokenChallenge";
		// otherwise it is "securityChallenge", and that entry must be present.
		String reqSrc = req.getRequestParameters().get("reqsrc_");
		logger.info(String.format("Token Gen Flow  %s",reqSrc));
		
		boolean isFromMail = "email".equals(reqSrc);
		String tokenAttribute = isFromMail?"tokenChallenge":"securityChallenge";
		SecurityChallenge prevChallenge = (SecurityChallenge)req.getFlowScope().get(tokenAttribute);
		SecurityChallenge ret = prevChallenge;
		List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>();
		
		
		SecurityQuestion mobileSq = null;
		SecurityQuestion emailSq = null;
		for(SecurityQuestion sc : prevChallenge.getQuestions()) 
		{
			if(sc.getQuestionText().equals("lbl.mobile"))
			{
				mobileSq = sc;
			}
			if(sc.getQuestionText().equals("lbl.email"))
			{
				emailSq = sc;
			}
		}
		
		// nextInt(899999) gives 0..899998, so the code lies in 100000..999998 and always has six
		// digits.
		int token = randomGenerator.nextInt(899999) + 100000;
		
		logger.info(String.format("Generate %s",username));
		
		// In email mode the new challenge is only stored in flow scope, where sendTokenChallenge
		// later mails its first answer.
		if(this.sendByEmail)
		{
			if(emailSq!=null)
			{
				SecurityQuestion newMobileSq = new SecurityQuestion("Security Token From Email", String.valueOf(token));
				lsq.add(newMobileSq);
				ret = new SecurityChallenge(username, lsq);
				req.getFlowScope().put("tokenChallenge",ret);

			}
		}else
		{
			// In SMS mode the new challenge is returned and the code is sent to the number the
			// user answered earlier; it is not put into flow scope here. If the needed question is
			// absent, the previous challenge comes back unchanged.
			if(mobileSq!=null)
			{
				SecurityQuestion newMobileSq = new SecurityQuestion("Security Token", String.valueOf(token));
				lsq.add(newMobileSq);
				ret = new SecurityChallenge(username, lsq);
				
				SmsObject so = new SmsObject(username,  String.valueOf(token), mobileSq.getResponseText(), MessageFormat.format(tokenFormat, String.valueOf(token), "", getExpiration(5)));
				
				smsService.sendMessage(so);
				
			}
		}
		
		return ret;
	}

	

	public SecurityChallenge prepareUrlTokenChallenge(String emailhash, RequestContext req)
	{
		SecurityChallenge ret = null;
		ServletExternalContext externalContext = (ServletExternalContext) req.getExternalContext();
		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();

		String ipaddress = request.getRemoteAddr();
		
		// The record must match the hash and remote address, and its stored iphash must equal the
		// MD5 of that address, as written by saveTokenChallenge.
		JToken jt = jtokenDao.findForFlag(emailhash,ipaddress);
		if(jt!=null && jt.getIphash().equals(MD5Hash.md5hash(ipaddress)))
		{ 
			List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>();
			SecurityQuestion nppSq = new SecurityQuestion("NPP", jt.getNpp());
			lsq.add(nppSq);
			// For "emailgsm", a second question expects the mobile code, so both the link and the
			// SMS code are needed.
			if("emailgsm".equals(jt.getMode()))
			{
				SecurityQuestion newMobileSq = new SecurityQuestion("Security Token From GSM", String.valueOf(jt.getMobileHash()));
				lsq.add(newMobileSq);
			}
			ret = new SecurityChallenge(jt.getNpp(), lsq);
			req.getFlowScope().put("username", jt.getNpp());
			
		} else {
			// On failure the result is null and a field error is queued for "responseText".
			MessageContext mc = req.getMessageContext();
			mc.addMessage(new MessageBuilder()
						  .error()
						  .source("responseText")
						  .code("pm.token.unavailable")
				          .defaultText("Sorry, Unknown token 1")
				          .build()
				          );
			
		}
		
		return ret;
	}
	
	public SecurityChallenge prepareTFATokenChallenge(String emailhash, RequestContext req)
	{
		SecurityChallenge ret = null;
		// Looked up by email hash alone, with no address check, unlike prepareUrlTokenChallenge.
		JToken jt = jtokenDao.findByEmailHash(emailhash);
		
		if(jt!=null) {
			SecurityQuestion newMobileSq = new SecurityQuestion("Security Token From Mobile", String.valueOf(jt.getMobileHash()));
			List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>();
			lsq.add(newMobileSq);
			ret = new SecurityChallenge(jt.getNpp(), lsq);
			req.getFlowScope().put("username", jt.getNpp());
		} else {
			
			MessageContext mc = req.getMessageContext();
			mc.addMessage(new MessageBuilder()
						  .error()
						  .source("responseText")
						  .code("pm.form.security-response.error.empty")
				          .defaultText("Sorry, Unknown token 2")
				          .build()
				          );
			
		}
		return ret;
		
	}
	
	/**
	 * MD5 of the remote address, or null when the container reports none.
	 */
	private String getRemoteAddressHash(RequestContext req) {
		
		String ret = null;
		String remoteAddr = ((HttpServletRequest)(req.getExternalContext().getNativeRequest())).getRemoteAddr();
		if(remoteAddr!=null)
		{
			ret = MD5Hash.md5hash(remoteAddr);
		}
		
		return ret;
	}
	

	
	public void saveTokenChallenge(String mode, String username, RequestContext req) 
	throws Exception 
	{
		
		// username is parsed as the numeric login id, not an npp.
		JLogin jl = jlogindao.findById(Integer.parseInt(username));
		JToken jt = new JToken();
		jt.setNpp(jl.getNpp());
		jt.setEmail(jl.getEmail());
		if(mode.contains("gsm")) {
			jt.setMobileHash(MailUtils.getRandomNum(CAS_TOKEN_LEN));
		}

		// The 40-character random hash identifies this record in links and later lookups.
		jt.setEmailhash(MailUtils.getRandom(40));
		jt.setMode(mode);
		
		jt.setIphash(getRemoteAddressHash(req));
		// The record is saved before delivery, so a missing verified number throws after it
		// already exists.
		jtokenDao.save(jt);
		
		Map inputMap = new HashMap();
		
		inputMap.put("jtoken", jt);
		

		if(mode.contains("gsm"))
		{
			String tokenStr = jt.getMobileHash();
			String verifiedGsmNo = getVerifiedGsmNo(username, req);
			
			if(verifiedGsmNo==null)
			{
				String msg = username + ":can't find verified register gsm no";
				logger.error(msg);
				throw new Exception(msg);
			}
			
			SmsObject so = new SmsObject(username, null, verifiedGsmNo, MessageFormat.format(tokenFormat, tokenStr, "", getExpiration(5)));
			
			smsService.sendMessage(so);
		
		}
		// Checked separately from "gsm", so "emailgsm" sends both the SMS and the mail.
		if(mode.contains("email")) 
		{
			mailService.sendEmail(jl, inputMap, "resetTokenTFA.vm");
		}
		
	}
	
	
	@Override
	public Object createTokenExternal(String mode, String npp)
	throws Exception
	{
		// The CAS variant sends no app or password and uses the CAS mail template.
		return createTokenExternal(mode, npp, null, null, true);
	}
	
	/**
	 * Sends a caller-supplied code by SMS and/or mail without saving a JToken, and returns an
	 * empty map. A null mode is resolved by getOTPMode, which parses npp as a numeric login id.
	 */
	@Override
	public Object createUserToken(String mode, String npp, String token)
	throws Exception
	{
		
		Map mres = new HashMap();
		JLogin jl = jlogindao.findByNpp(npp);
		
		if(mode==null)
		{
			mode = getOTPMode(npp);
		}
		
		
		Map inputMap = new HashMap();
		
		inputMap.put("npp", jl.getNpp());
		inputMap.put("name", jl.getName());
		
		if(mode.contains("gsm"))
		{
			String verifiedGsmNo = jl.getMobileNumber().isEmpty() ? null : jl.getMobileNumber().get(0);
			
			if(verifiedGsmNo==null)
			{
				String msg = npp + ":can't find verified register gsm no";
				logger.error(msg);
				throw new Exception(msg);
			}
			
			SmsObject so = new SmsObject(npp, null, verifiedGsmNo, MessageFormat.format(tokenFormat, token, "", getExpiration(5)));
			
			smsService.sendMessage(so);
		
		}
		if(mode.contains("email")) 
		{
			
			inputMap.put("email", jl.getEmail());
			inputMap.put("mobilehash",token);
			
			String mailTemplate = "uid/uidMail.vm";
			
			mailService.sendEmail(jl, inputMap, mailTemplate);
		}
		
		return mres;
	}

	@Override
	public Object createTokenExternal(String mode, String npp, String apps, String password)
	throws Exception
	{
		return createTokenExternal(mode, npp, apps, password, false);
	}
	
	@Override
	public Object createTokenExternal(String mode, String npp, String apps, String password, boolean isCasContext)
	throws Exception
	{
		
		Map mres = new HashMap();
		JLogin jl = jlogindao.findByNpp(npp);
		
		JToken jt = new JToken();
		jt.setNpp(jl.getNpp());
		jt.setEmail(jl.getEmail());
		
		if(mode==null)
		{
			// The filtered mode prefers gsm over email; if neither is enabled, mode stays null and
			// TokenException is thrown.
			OTPModeOption otpMode = getOTPMode(npp,null);
			if(otpMode!=null && otpMode.isGsm())
			{
				mode = "gsm";
			}else if(otpMode!=null && otpMode.isEmail())
			{
				mode = "email";
			}
		}
		if(mode==null)
		{
			throw new TokenException("Sorry, no token channel for " + npp);
		}
		
		// "gsm", "emailgsm" and exact "email" get a six-digit code; for "email" it serves as the
		// mail seal, and any mode containing "email" also gets a link hash.
		if(mode.contains("gsm") || mode.equals("email"))
			jt.setMobileHash(MailUtils.getRandomNum(6));
		if(mode.contains("email")) 
			jt.setEmailhash(MailUtils.getRandom(40));
		
		jt.setMode(mode);
		jt.setApps(apps);
		if(password!=null)
		{
			// Stored as given; getPass later runs secretRepo.decrypt on this value.
			jt.setPassHash(password);
		}
		
		jtokenDao.save(jt);
		
		
		// Password data is cleared on the JLogin object placed in the result map.
		jl.setPassword(null);
		jl.setPasswordHistory(null);
		
		mres.put("jlogin",jl);
	
		Map inputMap = new HashMap();
		
		inputMap.put("jtoken", jt);
		
		if(mode.contains("gsm"))
		{
			String tokenStr = jt.getMobileHash();
			String verifiedGsmNo = jl.getMobileNumber().isEmpty() ? null : jl.getMobileNumber().get(0);
			if(verifiedGsmNo==null)
			{
				String msg = npp + ":can't find verified register gsm no";
				logger.error(msg);
				throw new Exception(msg);
			}
			SmsObject so = new SmsObject(npp, null, verifiedGsmNo, MessageFormat.format(tokenFormat, tokenStr, "", getExpiration(5)));
			smsService.sendMessage(so);
			
		}
		if(mode.contains("email")) 
		{
			String mailTemplate = "resetTokenTFA.vm";
			// Outside CAS the mail carries a retrieval link,
			// tokenRetriveURL?mode=email&ehash=<hash>, plus the seal code for exact "email" mode.
			if(!isCasContext)
			{
				mailTemplate = "mailToken.vm"; 
					
				if(mode.equals("email"))
					inputMap.put("mailTokenSeal", jt.getMobileHash());
				inputMap.put("url_link", String.format("%s?mode=email&ehash=%s", tokenRetriveURL,jt.getEmailhash()));
			}
			mailService.sendEmail(jl, inputMap, mailTemplate);
		}
		
		//update password to flag password is changed
		
		if(apps==null)
			jlogindao.setCpwd(jl.getNpp(), true);
			
		// Before returning, a null apps means the token came from the password flow, so setCpwd
		// flags the login; the map holds only "jlogin".
		return mres;
	}
	
	/**
	 * True only when the hash exists, belongs to npp, and either has no mobile code or matches
	 * mobilehash; a null npp throws.
	 */
	public boolean isValid(String npp, String emailhash, String mobilehash)
	{
		boolean ret = false;
		
		JToken jt = jtokenDao.findByEmailHash(emailhash);
		// a token that carries a mobile code is valid only with that code too
		if(jt!=null && npp.equals(jt.getNpp()) && (jt.getMobileHash()==null || jt.getMobileHash().equals(mobilehash))) {
			ret = true;
		}
		return ret;
	}
	
	public void sendTokenChallenge(String username, RequestContext req)
	{
		String reqSrc = req.getRequestParameters().get("reqsrc_");
		logger.info(String.format("Token Gen Flow  %s",reqSrc));
		
		boolean isFromMail = "email".equals(reqSrc);
		
		SecurityChallenge prevChallenge = (SecurityChallenge)req.getFlowScope().get("tokenChallenge");
		
		
		// Skipped when the request came from a mail link or no challenge exists; otherwise the
		// first answer is mailed with the flow execution key and URL so the mail can resume this
		// flow.
		if (!isFromMail && prevChallenge!=null) 
		{
			
			if(prevChallenge.getQuestions().size()>0)
			{
				SecurityQuestion sq = prevChallenge.getQuestions().get(0);
				// kept as text: a token may start with 0
				String token = sq.getResponseText();
				JLogin jl = jlogindao.findById(Integer.parseInt(username));
				Map inputMap = new HashMap();
				inputMap.put("token", String.valueOf(token));
				inputMap.put("tokenText", MessageFormat.format(tokenFormat, token, "", getExpiration(5)));
				inputMap.put("executionKey", req.getFlowExecutionContext().getKey().toString());
				inputMap.put("executionUrl", req.getFlowExecutionUrl());
				mailService.sendEmail(jl, inputMap, "resetToken.vm");
			}
		}
		
	}
	/**
	 * While false, the default, prepareTokenChallenge delivers by SMS.
	 */
	public void setSendByEmail(boolean sendByEmail) {
		this.sendByEmail = sendByEmail;
	}
	private boolean sendByEmail=false;
	private String defaultAccount="account@host.example";
	
	public void setDefaultAccount(String defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	/**
	 * MessageFormat pattern filled with {0} code, {1} time tag (empty outside session challenges)
	 * and {2} expiry date.
	 */
	private String tokenFormat = null;
	
	public void setTokenFormat(String tokenFormat) {
		this.tokenFormat = tokenFormat;
	}



	public void processException(RequestContext req,
			Exception e) {
		
	}
	
	
	@Autowired
	@Qualifier("hubService")
	HubService hubService;
	
	/**
	 * Maps each app entry to attributes, of which "target" and "delivery" are read by
	 * getDeliveryMode.
	 */
	@Resource(name="appsList")
	Map<String, Map<String,String>> appsDeliveryMode;
	
	
	/**
	 * Computes the modes the system allows and the user's contact data supports, ignoring
	 * preference. One stored seed enables both "otp" and "otprsa". Any lookup failure is logged,
	 * and null is returned.
	 */
	private OTPModeOption getAllowedMode(String loginid)
	{
		OTPModeOption ret = null;
		try {
			JLogin jl=null;
			try {
				jl = jlogindao.findById(Integer.valueOf(loginid));
			}catch(Exception e) {
				logger.error(e.getMessage());
			}
			if(jl!=null) 
			{
				ret = new OTPModeOption();
				ret.setEmail(allowedOTPMode.contains("email") && jl.getEmail()!=null);
				ret.setGsm(allowedOTPMode.contains("gsm") && jl.getMobileNumber().size()>0);
				ret.setEmailGsm(
						allowedOTPMode.contains("emailgsm") && 
						jl.getEmail()!=null && 
						jl.getMobileNumber().size()>0);
				
				if(allowedOTPMode.contains("otp")) 
				{
					String[] arr_att = {"token", "otpseed"};
					List<String> lst_att = Arrays.asList(arr_att);
					
					Map<String, Object> atts = jlogindao.getAttrsMap(false, loginid, lst_att);
					if(atts!=null)
					{
						String seed = (String)atts.get("otpseed");
						if(seed!=null) {
							ret.setOtp(true);
							ret.setOtpRsa(true);
						}
					}
				}
			}
		}catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		return ret;
	}
	
	
	@Override
	public OTPModeOption getOTPMode(String loginid, RequestContext req) {
		return getAllowedOTPMode(loginid, true, req);
	}
	
	public OTPModeOption getAvailableOTPMode(String loginid, RequestContext req) {
		return getAllowedOTPMode(loginid, false, req);
	}
	
	public void updateOTPMode(String loginid, String otpMode) {
		
		jlogindao.updateAttrs(false, loginid,"token", otpMode);
	}
	
	/**
	 * With isFilter, intersects the allowed modes with the user's comma-separated "token"
	 * preference, or casDefaultOtp when it is absent. "otp" wins over "otprsa" when both are
	 * listed. For example, preference "gsm,otp" with a mobile number and a seed enables gsm and
	 * otp only.
	 */
	private OTPModeOption getAllowedOTPMode(String loginid, boolean isFilter, RequestContext req)
	{
		OTPModeOption ret = null;
		
		try {
			OTPModeOption retAll = getAllowedMode(loginid);
			if(!isFilter)
			{
				ret = retAll;
			}else
			{
				if(retAll!=null)
				{
					
					List<String> lst_att = Arrays.asList(new String[] {"token", "otpseed"});
					Map<String, Object> atts = jlogindao.getAttrsMap(false, loginid, lst_att);
					
					String ptoken = casDefaultOtp;
					if(atts!=null && atts.containsKey("token"))
					{
						ptoken = (String)atts.get("token");
					}
					ret = new OTPModeOption();
					
					List<String> ptokens = Arrays.asList(ptoken.split(","));
					ret.setEmail(retAll.isEmail() && ptokens.contains("email"));
					ret.setGsm(retAll.isGsm() && ptokens.contains("gsm"));
					ret.setEmailGsm(retAll.isEmailGsm() && ptokens.contains("emailgsm"));
					String seed = (String)atts.get("otpseed");
					if(retAll.isOtp() && ptokens.contains("otp"))
					{
						if(seed!=null) {
							ret.setOtp(true);
						}
					}else if(retAll.isOtpRsa() && ptokens.contains("otprsa")){
						if(seed!=null) {
							ret.setOtpRsa(true);
						}
					}
					
				}
			}
			
			// Publishes the enabled mode names in a fixed order for the next view. If no login was
			// found, ret is null, and the resulting exception is logged and null returned.
			if(req!=null)	
			{
				List<String> retDisp = new ArrayList<>();
				
				if(ret.isEmail())
				{
					retDisp.add("email");
				}
				if(ret.isGsm())
				{
					retDisp.add("gsm");
				}
				if(ret.isEmailGsm())
				{
					retDisp.add("emailgsm");
				}
				if(ret.isOtp())
				{
					retDisp.add("otp");
				}
				if(ret.isOtpRsa())
				{
					retDisp.add("otprsa");
				}
				
				req.getFlashScope().put("tokenModeMap", retDisp);
			}
			
		}catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		return ret;
	}
	
	
	
	/**
	 * Checks only contact data: "email" needs a non-blank address, "gsm" a mobile number and
	 * "emailgsm" both; any other mode, including otp, is false.
	 */
	private boolean isValidToken(String mode, String email, List<String> mobileNumber)
	{
		boolean ret = false;
		if("email".equals(mode))
		{
			if(!StringUtils.isBlank(email)) {
				ret = true;
			}
		}else if("gsm".equals(mode))
		{
			if(mobileNumber!=null && mobileNumber.size()>0)
			{
				ret = true;
			}
		}else if("emailgsm".equals(mode))
		{
			if(!StringUtils.isBlank(email)
					&& mobileNumber!=null && mobileNumber.size()>0 ) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Resolution order: "otp" or "otprsa" when allowed, preferred and seeded; then the first
	 * preferred mode the contact data supports; then the first allowed mode it supports; otherwise
	 * null. It also puts the npp into flow scope.
	 */
	public String getUserOTPMode(String loginid, RequestContext req){
		
		String ret = null;
		try {
			JLogin jl=null;
			try {
				jl = jlogindao.findById(Integer.valueOf(loginid));
				if(req!=null)
				{
					req.getFlowScope().put("npp", jl.getNpp());
				}
			}catch(Exception e) {
				logger.error(e.getMessage());
			}
			if(jl!=null) 
			{
				String[] arr_att = {"token", "otpseed"};
				List<String> lst_att = Arrays.asList(arr_att);
				
				Map<String, Object> atts = jlogindao.getAttrsMap(false, loginid, lst_att);
				String pref_token = (String)atts.get("token");
				if(pref_token==null)
				{
					pref_token = casDefaultOtp;
				}
				List<String> ptokens = pref_token!=null?Arrays.asList(pref_token.split(",")):Arrays.asList("email,gsm".split(","));
				
				if(allowedOTPMode.contains("otp") && ptokens.contains("otp"))
				{
					String seed = (String)atts.get("otpseed");
					if(seed!=null) {
						ret = "otp";
					}
				} else if(allowedOTPMode.contains("otprsa") && ptokens.contains("otprsa"))
				{
					String seed = (String)atts.get("otpseed");
					if(seed!=null) {
						ret = "otprsa";
					}
				} 
				
				if(ret==null)
				{
					for(String s : ptokens)
					{
						/**
						 * First check whether the mode listed in the preference exist
						 */
						if(isValidToken(s, jl.getEmail(), jl.getMobileNumber()))
						{
							ret = s;
							break;
						}
					}
				}
				
				if(ret==null)
				{
					for(String s : allowedOTPMode) 
					{
						/**
						 * Last get token mode based on system mode rank
						 */
						if(isValidToken(s, jl.getEmail(), jl.getMobileNumber()))
						{
							ret = s;
							break;
						}
					}
				}
			}
		}catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		return ret;
	}
	
	private String getTimeTag()
	{
		synchronized (timeFormat) { return  timeFormat.format(Calendar.getInstance().getTime()); }
	}
	
	/**
	 * Returns the first preferred mode that is system-allowed, without checking contact data or
	 * seed, and throws when none matches. With no attribute map, casDefaultOtp is used; with a map
	 * but no "token" entry, "email,gsm" is used.
	 */
	public String getOTPMode(String loginid)
	throws Exception
	{
		String ret = null;
		try {
			JLogin jl=null;
			try {
				jl = jlogindao.findById(Integer.valueOf(loginid));
			}catch(Exception e) {
				logger.error(e.getMessage());
			}
			if(jl!=null) 
			{
			
				String[] arr_att = {"token", "otpseed"};
				List<String> lst_att = Arrays.asList(arr_att);
				
				Map<String, Object> atts = jlogindao.getAttrsMap(false, loginid, lst_att);
				String pref_token = atts!=null?(String)atts.get("token"):casDefaultOtp;
				List<String> ptokens = pref_token!=null?Arrays.asList(pref_token.split(",")):Arrays.asList("email,gsm".split(","));
				
				for(String ctoken: ptokens)
				{
					if(allowedOTPMode.contains(ctoken))
					{
						ret = ctoken;
						break;
					}
				}
			}
			
			if(ret==null)
			{
				throw new Exception(String.format("No Token available for user %s", loginid));
			}
			
		}catch(Exception e)
		{
			logger.error(e.getMessage());
			throw e;
		}
		return ret;
	}
	
	
	
	public String getSelectedTokenMode(String name, RequestContext req)
	{
		String ret = null;
		
		// The raw request parameter, null when absent.
		ret = req.getRequestParameters().get(name);
		return ret;
	}

	public void setAllowedOTP(String _s) {
		// Split on commas without trimming, so "email, gsm" stores " gsm", which no mode check
		// matches.
		allowedOTPMode = new ArrayList<>(Arrays.asList(_s.split(",")));
	}


	public void setRandomSource(String randomSource) {
		this.randomSource = randomSource.toCharArray();
	}
	
	
	
	/**
	 * Returns the decrypted password only when token equals the stored mobile code, otherwise
	 * null. The record is passed to sanitizeToken in both cases; an unknown token throws.
	 */
	public String getPass(String npp, String target, String token) 
	throws Exception
	{
		String ret=null;
		JToken jt = jtokenDao.findByNpp(npp, target);
		if(jt==null)
		{
			throw new Exception("Invalid Token");
		}
		if(token.equals(jt.getMobileHash()))
		{
			ret = secretRepo.decrypt(jt.getPassHash());
		}
		sanitizeToken(jt);
		return ret;
		
		
	}
	
	@Override
	public Object getPass(Map<String,String> m)
	throws Exception
	{
		Object ret=null;
		/**
		 * token can be mhash, ehash
		 */
		JToken jt = jtokenDao.findByNppAppsFhash(
				m.get("npp"), 
				m.get("target"), 
				m.get("ehash"),
				m.get("mhash"),
				1
				);
		if(jt==null)
		{
			throw new Exception("Invalid Token");
		}
		
		
		// A record holding a token store returns the enriched store instead of a password.
		if(jt.getTokenStoreStr()!=null)
		{
			jtokenDao.enrichToken(jt);
			return jt.getTokenStore();
		}
		
		if(jt.getPassHash()!=null)
		{
			ret = secretRepo.decrypt(jt.getPassHash());
		}
		
		return ret;
		
	}
	
	private void sanitizeToken(JToken _jt)
	{
		if(isSanitizeDoneToken) {
			jtokenDao.satitize(_jt);
		}
	}
	
	/**
	 * Linear search for the first app whose "target" equals target; it returns its "delivery"
	 * value, or null.
	 */
	private String getDeliveryMode(String target)
	{
		String ret = null;
		for(String c : appsDeliveryMode.keySet())
		{
			Map<String,String> capps = appsDeliveryMode.get(c);
			if(target.equals(capps.get("target")))
			{
				ret = capps.get("delivery");
				break;
			}
		}
		
		return ret;

		
	}
	
	@Override
	public void setPass(Map<String,String> m)
	throws Exception
	{
		/**
		 * no need token its only based on user npp & target
		 */
		JToken jt = jtokenDao.findByNpp(
				m.get("npp"), 
				m.get("target"),
				Integer.valueOf(0)
				);
		
		String mode = m.get("mode");
		String target = m.get("target");
		
		if(jt!=null)
		{
			String delMode = getDeliveryMode(target);	
			// "online" apps get the password set through the hub without any code check; the
			// others need the matching mobile code ("gsm") or email hash ("email"), and any other
			// mode fails.
			if("online".equals(delMode))
			{
				hubService.setTargetPassword(target, m.get("npp"), m.get("pass"));
			}else
			{
				boolean valid = false;
				if("gsm".equals(mode))
				{
					valid = jt.getMobileHash().equals(m.get("mhash"));
				}else if("email".equals(mode))
				{
					valid = jt.getEmailhash().equals(m.get("ehash"));
				}
				

				if(!valid)
				{
					throw new Exception("setPassFailed");
				}
				
				// The password is encrypted with secretRepo before it is stored as the transit
				// value.
				String hashPass = secretRepo.encrypt(m.get("pass"));
				jtokenDao.setTransitRepo(m.get("npp"), target, hashPass);
				
			}
				
		}
	}


	public List<Map<String,String>> getAppsPriv(String _loginid)
	{
		return jlogindao.getAppsPriv(Integer.valueOf(_loginid));
    }

	
	@Override
	public String getSeed(String userid) {
		
		String eseed = (String)jlogindao.getAttr(false, userid, "otpseed");
		// Returns the decrypted "otpseed" attribute, the same seed _isOtpValid hashes.
		String otpseed = secretRepo.decrypt(eseed);
		return otpseed;
		
	}
	
	
		
}
