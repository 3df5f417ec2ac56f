/*
 * Authentication handler for CasEndPointCredential that turns a stored device risk rating into
 * warnings or blocks. supports is routed through the trace-log aspect via SupportsClosure into
 * supportsBody, which accepts only CasEndPointCredential and its subtypes. doAuthentication skips
 * the risk lookup for fingerprints listed in exceptFinger. Otherwise it reads the rating bits,
 * throws PreventedException for blocking bits and attaches RISK_ warnings that the authentication
 * manager later acts on.
 */
package com.mellavio.login.auth.process;

import com.mellavio.login.auth.entity.CasEndPointCredential;
import com.mellavio.login.auth.entity.JLoginDAO;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.jasig.cas.DefaultMessageDescriptor;
import org.jasig.cas.MessageDescriptor;
import org.jasig.cas.authentication.BasicCredentialMetaData;
import org.jasig.cas.authentication.Credential;
import org.jasig.cas.authentication.DefaultHandlerResult;
import org.jasig.cas.authentication.HandlerResult;
import org.jasig.cas.authentication.PreventedException;
import org.jasig.cas.authentication.handler.support.AbstractPreAndPostProcessingAuthenticationHandler;
import org.jasig.inspektr.aspect.TraceLogAspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DeviceAuthenticationHandler extends AbstractPreAndPostProcessingAuthenticationHandler {

	@Autowired @Qualifier("jloginDao")
	JLoginDAO jloginDao;

	/**
	 * Text list of fingerprints that bypass the risk lookup; null means none are excepted.
	 */
	private String exceptFinger = null;

	private static JoinPoint.StaticPart supportsJoinPoint;

	static {
		initJoinPoints();
	}

	public void setExceptFinger(String _exceptFinger) {
		exceptFinger = _exceptFinger;
	}

	// Runs the check through the trace-log aspect.
	@Override
	public boolean supports(final Credential credential) {
		JoinPoint point = Factory.makeJP(supportsJoinPoint, this, this, credential);
		TraceLogAspect aspect = TraceLogAspect.aspectOf();
		// Slot order this, credential, join point must match what SupportsClosure.run reads.
		Object[] state = new Object[3];
		state[0] = this;
		state[1] = credential;
		state[2] = point;
		try {
			return Conversions.booleanValue(aspect.traceMethod(new SupportsClosure(state).linkClosureAndJoinPoint(69648)));
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new UndeclaredThrowableException(t);
		}
	}

	static final boolean supportsBody(DeviceAuthenticationHandler handler, final Credential credential, JoinPoint point) {
		if (credential == null) {
			return false;
		}
		final Class<? extends Credential> clazz = credential.getClass();
		if (CasEndPointCredential.class.isAssignableFrom(clazz)) return true;
		return false;
	}

	@Override
	protected HandlerResult doAuthentication(Credential credential) throws GeneralSecurityException, PreventedException {
		// Stays null for any credential that is not a CasEndPointCredential.
		HandlerResult result = null;
		if (credential instanceof CasEndPointCredential) {
			CasEndPointCredential cepc = (CasEndPointCredential) credential;
			List<MessageDescriptor> message = new ArrayList();
			if (!isExceptedFinger(this.exceptFinger, cepc.getFingerprint())) {
				// Rating bits are tested in the order 8, 4, 2, 1. Example: rating 5 gives
				// RISK_FINGER and RISK_USER warnings and no block; rating 6 adds RISK_FINGER and
				// then throws BLOCK_USER; any rating with bit 8 throws BLOCK_FINGER before other
				// bits are read.
				int risk = this.jloginDao.getDeviceRiskRating(cepc);
				if ((risk & 8) != 0) { 
					message.add(new DefaultMessageDescriptor("BLOCK_FINGER", "finger block", new Serializable[0]));
					throw new PreventedException("BLOCK_FINGER", new Exception("finger block"));
				}
				if ((risk & 4) != 0) message.add(new DefaultMessageDescriptor("RISK_FINGER", "finger risk", new Serializable[0]));
				if ((risk & 2) != 0) { message.add(new DefaultMessageDescriptor("BLOCK_USER", "user block", new Serializable[0]));
				throw new PreventedException("BLOCK_USER", new Exception("user block"));
				}
				// Devmode bit 2 adds RISK_USER even when rating bit 1 is clear.
				if (((risk & 1) != 0) || ((cepc.getDevmode() & 2) != 0)) message.add(new DefaultMessageDescriptor("RISK_USER", "user risk", new Serializable[0]));
			}
			// An excepted fingerprint reaches here with an empty warning list.
			result = new DefaultHandlerResult(this, new BasicCredentialMetaData(cepc), message);
		}

		return result;
	}

	/**
	 * Matches finger only as a whole token in list: the characters just before and after it must
	 * be absent or not a letter or digit. Example: list "ab12,cd34" with finger "cd34" matches at
	 * index 5, which follows a comma and ends at the string end. Finger "d34" is found at index 6
	 * but follows the letter c, and no later hit exists, so the method returns false.
	 */
	private static boolean isExceptedFinger(String list, String finger) {
		if (list == null || finger == null || finger.isEmpty()) return false;
		int idx = list.indexOf(finger);
		while (idx >= 0) {
			int end = idx + finger.length();
			boolean startOk = idx == 0 || !Character.isLetterOrDigit(list.charAt(idx - 1));
			boolean endOk = end == list.length() || !Character.isLetterOrDigit(list.charAt(end));
			if (startOk && endOk) return true;
			// Resumes one past the last hit, so overlapping occurrences are still checked.
			idx = list.indexOf(finger, idx + 1);
		}
		return false;
	}

	/**
	 * Built once at class load; supports reuses it on each call.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("DeviceAuthenticationHandler.java", DeviceAuthenticationHandler.class);
		supportsJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "supports", "com.mellavio.login.auth.process.DeviceAuthenticationHandler",
				"org.jasig.cas.authentication.Credential", "credential", "", "boolean"), 37);
	}
}
