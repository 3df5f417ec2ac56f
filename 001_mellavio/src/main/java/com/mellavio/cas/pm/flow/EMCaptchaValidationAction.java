/*
 * Issues and checks captcha-style challenges for web flow steps, using the HTTP session.
 * validateCaptcha encodes the user's answer together with the client's remote address through
 * PwdEncoderUtil, compares the result with the CAPTCHA session attribute, and removes that
 * attribute on success. generateQr stores an address-bound encoding of fresh six-character text
 * under QRCODE. prepareQr stores the plain text under QRCAPTCHACODE and offers it to the flow as a
 * one-question SecurityChallenge.
 */
package com.mellavio.cas.pm.flow;

import com.mellavio.captcha.util.PwdEncoderUtil;
import com.mellavio.captcha.util.Util;
import com.mellavio.login.auth.entity.CaptchaService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.RequestContext;

public class EMCaptchaValidationAction implements CaptchaService {

	private final Log logger = LogFactory.getLog(this.getClass());

	public boolean validateCaptcha(RequestContext context) {
		ServletExternalContext externalContext = (ServletExternalContext) context.getExternalContext();
		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
		String uresponse = request.getParameter("recaptcha_response");
		return validateCaptcha(context, uresponse);
	}

	public boolean validateCaptcha(RequestContext context, String uresponse) {
		ServletExternalContext externalContext = (ServletExternalContext) context.getExternalContext();
		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
		String remoteAddr = request.getRemoteAddr();

		// getSession(true) creates a session if none exists; with no CAPTCHA attribute, secret is
		// null and the comparison below is false.
		String secret =	(String)  request.getSession(true).getAttribute("CAPTCHA");
		
		// Passes only if the stored value equals this encoding of the answer combined with the
		// current remote address.
		String hashResp = PwdEncoderUtil.encode(uresponse, remoteAddr);
		boolean result = hashResp.equals(secret);
		// A solved captcha is used up: the same answer does not pass twice.
		if (result) request.getSession().removeAttribute("CAPTCHA");
		
		logger.debug("reCaptcha response validity: " + result);
		return result;
	}
	
	public boolean generateQr(RequestContext context) {
		ServletExternalContext externalContext = (ServletExternalContext) context.getExternalContext();
		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
		String remoteAddr = request.getRemoteAddr();

		// The plain text is neither kept nor returned here; only its address-bound encoding
		// reaches the session, and the method always returns true.
		String captchaStr = Util.generateCaptchaTextMethod2(6);
		String encodeQr = PwdEncoderUtil.encode(captchaStr, remoteAddr );

		//Put the encoded captcha to the Session 
		request.getSession().setAttribute("QRCODE", encodeQr);	
		return true;
	}
	
	public boolean prepareQr(RequestContext context) {
		ServletExternalContext externalContext = (ServletExternalContext) context.getExternalContext();
		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();

		//Generate captcha text
		String captchaStr = Util.generateCaptchaTextMethod2(6);

		//Put the captcha text to the Session 
		request.getSession().setAttribute("QRCAPTCHACODE", captchaStr);	

		SecurityQuestion sq = new SecurityQuestion("QR Capture", captchaStr);
		List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>(); 
		lsq.add(sq);
		// getRequiredString fails when username is missing from flow scope, so an earlier flow
		// step must have set it.
		SecurityChallenge sch = new SecurityChallenge(context.getFlowScope().getRequiredString("username"), lsq);
		context.getFlowScope().put("tokenChallenge", sch);
		return true;
	}

}
