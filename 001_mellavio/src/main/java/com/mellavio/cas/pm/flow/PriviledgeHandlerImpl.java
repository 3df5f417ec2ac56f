/*
 * Keeps per-user privilege grants and pending challenge gates in memcached, under fl and pg keys.
 * checkFlag returns validAuth while a grant still covers the level. Otherwise it picks a delivery
 * mode from the flow or the user's OTP setting, stores a gate holding a fresh secret, has the
 * token service create the matching user token, and returns needAuth. handleChallenge checks the
 * user's answer through isMatchChallenge, or through the OTP service in otprsa mode. A match in
 * isMatchChallenge turns the gate into a grant and deletes the gate.
 */
package com.mellavio.cas.pm.flow;

import com.mellavio.cas.token.PriviledgeFlag;
import com.mellavio.cas.token.PriviledgeGate;
import com.mellavio.hub.service.PriviledgeHandler;
import com.mellavio.login.auth.entity.OTPModeOption;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.mail.service.MailUtils;
import com.mellavio.mail.service.QRUtils;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutionException;

import net.spy.memcached.MemcachedClientIF;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.webflow.execution.RequestContext;

@Component
public class PriviledgeHandlerImpl implements PriviledgeHandler {
	private final Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Passed as the life of each grant that isMatchChallenge creates; defaults to 10.
	 */
	@Value("${cas.priviledge.usage.max:10}")
	private Integer privMaxUsage;
	
	/**
	 * Has no default value, so the property must be set for the bean to start; it serves as the
	 * grant's memcached expiry.
	 */
	@Value("${cas.priviledge.usage.duration}")
	private Integer privMaxDuration;
	
	@Value("${cas.priviledge.challenge.expired}")		
	private Integer challengeExpired;
	
	private @Value("${cas.token.challenge.length:6}") int CAS_TOKEN_LEN;
	
	@Autowired
	@Qualifier("casMemcachedClient")
	private MemcachedClientIF client;

	@Autowired
	@Qualifier("securityTokenHandlerAction")
	private SecurityTokenService securityTokenService;

	/**
	 * Example: uid 42 with context fl gives fl_cas_sys_42; fl keys hold grants and pg keys hold
	 * pending gates.
	 */
	private String getKey(String _uid, String _context) {
		return String.format("%s_cas_sys_%s", _context, _uid);
	}

	@Override
	public boolean isValidPriviledge(String _userid, int _level) throws Exception {
			boolean ret = false;
		try {

			PriviledgeFlag fl = (PriviledgeFlag) client.get(getKey(_userid, "fl"));
			if (fl != null) {
				ret = fl.isValid(_level);
				// The flag is written back after every lookup, valid or not, with getReqTimeout()
				// as its new expiry; any error is logged and yields false.
				client.set(getKey(_userid, "fl"), fl.getReqTimeout(), fl);
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return ret;
	}
	
    public void removePriviledge(String username) {
    	client.delete(getKey(username, "fl"));
    }
    
	@Override
	public void createPriviledge(String _userid, int _expired, int _level, int _life, String desc) {
		PriviledgeFlag fl = new PriviledgeFlag(_expired, _level, _life, desc); 
		String keyId = getKey(_userid, "fl");
		try {
			// set is asynchronous; get() blocks until memcached answers, and a failure is logged
			// rather than thrown.
			if (!client.set(keyId, _expired, fl).get())
				logger.error("Failed to add " + keyId);
		} catch (InterruptedException e) {
			logger.warn(
					"Interrupted while waiting for response to async add operation for ticket key " + keyId);
		} catch (ExecutionException e) {
			logger.error("Failed to add " + keyId + " " + e.getMessage());
		}
	}
	
	@Override
	public String createChallenge(String _userid, int _type, int _level, int _timeout, String _h1, String _h2) {
		// Replaces any gate the user already has, since the key depends only on the user id.
		PriviledgeGate pg = new PriviledgeGate(_type, _level, _timeout, _h1, _h2); 
		String keyId = getKey(_userid, "pg");
		try {
			if (!client.set(keyId, _timeout, pg).get())
				logger.error("Failed to add " + keyId);
		} catch (InterruptedException e) {
			logger.warn(
					"Interrupted while waiting for response to async add operation for ticket key " + keyId);
		} catch (ExecutionException e) {
			logger.error("Failed to add " + keyId + " " + e.getMessage());
		}
		// The returned random string is not stored with the gate, and it is returned even when the
		// store failed.
		return MailUtils.RandomStr(20);
	}
	
	

	@Override
	public boolean isMatchChallenge(String _userid, String _h1, String _h2) throws Exception {
		boolean ret = false;
		PriviledgeGate pg = (PriviledgeGate) client.get(getKey(_userid, "pg"));
		if (pg != null) {
			switch (pg.getGateType())
			{
				// OTP gate
				case PriviledgeGate.OTP:
					// For OTP gates _h1 must be numeric; a parse error propagates to the caller.
					ret = securityTokenService.isOtpValid(_userid, Integer.parseInt(_h1));
					break;
				default:
					ret = pg.match(_h1, _h2);
					break;
			}
		}

		if (ret)
		{
			// A match turns the gate into a grant at the gate's level and deletes the gate, so the
			// same answer cannot pass twice.
			createPriviledge(_userid, privMaxDuration, pg.getLevel(),privMaxUsage, "Any desc");
			client.delete(getKey(_userid, "pg"));
		}
		return ret;
	}

	@Override
	public String checkFlag(RequestContext req, String _uid, int _level) {
		String ret = "needAuth";
		
		try {
			if (!isValidPriviledge(_uid, _level)) {
				String secretKey = MailUtils.getRandomNum(CAS_TOKEN_LEN);
				String otpMode = null;
				
				OTPModeOption otpm = null;
        		String useOtpMode  = (String) req.getFlowScope().get("useOtpMode");

        		// A mode chosen earlier in the flow overrides the user's stored OTP mode.
        		if (useOtpMode !=null)
        			otpm = new OTPModeOption(useOtpMode);
        		else
        			otpm = securityTokenService.getOTPMode(_uid, null);
				
				
				// Modes are tried in the order email, otp, otpRsa, with gsm as the fallback; each
				// stores a gate whose first hash is secretKey.
				if (otpm.isEmail()) {
					// Create Email TOTP
					createChallenge(_uid, PriviledgeGate.EMAIL, _level, challengeExpired, secretKey, null);
					otpMode = "email";
				} else if (otpm.isOtp()) {
					// Create GOOGLE OTP
					createChallenge(_uid, PriviledgeGate.OTP, _level, challengeExpired, secretKey, null);
					otpMode = "otp";
				} else if (otpm.isOtpRsa()) {
					// Create QR-based OTP challenge
					String qrStr = String.format("%s%s%s", MailUtils.getRandomNum(60), secretKey, MailUtils.getRandomNum(40));
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
	

					QRUtils.createQr(qrStr, baos);
					byte[] bs = baos.toByteArray();
					String qr64 = Base64.encodeBase64String(bs);
					req.getFlashScope().put("otpRsaEncryptedQr", qr64);
			
					createChallenge(_uid, PriviledgeGate.OTPRSA, _level, challengeExpired, secretKey, null);
					otpMode = "otprsa";
				} else {
					
					// Create SMS TOTP
					createChallenge(_uid, PriviledgeGate.GSM, _level, challengeExpired, secretKey, null);
					otpMode = "gsm";
				}
				// handleChallenge reads otpMode back from flow scope to decide how to check the
				// answer.
				req.getFlowScope().put("otpMode", otpMode);

				securityTokenService.createUserToken(otpMode, _uid, secretKey);
			} else {
				// Flag is valid
				ret = "validAuth";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Stays needAuth after any exception, so a failure to issue a challenge still asks for
		// authentication.
		return ret;
	}

	@Override
	public String createGsmChallenge(String _userid, String clientkey) {
	   String ret = null;

	   try {
        	// With a client key, the gate is EMAILGSM and keeps the key as its second hash; the
        	// level is fixed at 1, and the token is always created in gsm mode.
        	int pgType = (clientkey==null) ? PriviledgeGate.GSM : PriviledgeGate.EMAILGSM;
			
		   String secretKey = MailUtils.getRandomNum(CAS_TOKEN_LEN);
		   ret = createChallenge(_userid, pgType, 1, challengeExpired, secretKey, clientkey);
		   securityTokenService.createUserToken("gsm", _userid, secretKey);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return ret;
	}


	public String handleChallenge(RequestContext req, String _userid, String _h1, String _h2) {
		String ret = "authFail";

		try {
			boolean isMatch = false;
			String otpMode = (String) req.getFlowScope().get("otpMode");
			// otprsa answers are checked by the token service against the secret stored as the
			// gate's first hash; unlike isMatchChallenge, this path creates no grant and keeps the
			// gate.
			if ("otprsa".equals(otpMode)) {
				PriviledgeGate pg = (PriviledgeGate) client.get(getKey(_userid, "pg"));
				if (pg != null) {

					final String challenge = pg.getHash1();
					isMatch = securityTokenService.isOtpValid(_userid, challenge, Integer.parseInt(_h1));

				}
				
			} else {
				isMatch = isMatchChallenge(_userid, _h1, _h2);
			}
			
			if (isMatch) {
				ret = "authSuccess";
			}
			
			
			
		} catch (Exception e) {
			// Exceptions, such as a non-numeric answer, end in authFail.
			e.printStackTrace();
		}
		
		return ret;
	}
}
