/*
 * Decides whether an authentication meets a rule set keyed by handler name. A key is met when that
 * handler succeeded and every handler named in its list also succeeded, and one met key is enough.
 * isSatisfiedBy hands the check to the trace-log aspect through IsSatisfiedByClosure, which calls
 * isSatisfiedByBody with the policy, authentication and join point stored in a three-slot state
 * array.
 */
package com.mellavio.login.auth.process;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.AuthenticationPolicy;
import org.jasig.inspektr.aspect.TraceLogAspect;

public class CasRequiredHandlerAuthPolicy implements AuthenticationPolicy {
	@NotNull
	private final Map<String, List<String>> validateMap;
	private boolean tryAll;
	private static JoinPoint.StaticPart isSatisfiedByJoinPoint;

	static {
		initJoinPoints();
	}

	public CasRequiredHandlerAuthPolicy(final Map<String, List<String>> key) {
		validateMap = key;
	}
	
	// Runs the check through the trace-log aspect.
	@Override
	public boolean isSatisfiedBy (final Authentication authn) {
		JoinPoint point = Factory.makeJP(isSatisfiedByJoinPoint, this, this, authn);
		TraceLogAspect aspect = TraceLogAspect.aspectOf();
		// Slot order this, authentication, join point must match what IsSatisfiedByClosure.run
		// reads.
		Object[] state = new Object[3];
		state[0] = this;
		state[1] = authn;
		state[2] = point;
		try {
			return Conversions.booleanValue(aspect.traceMethod(new IsSatisfiedByClosure(state).linkClosureAndJoinPoint(69648)));
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new UndeclaredThrowableException(t);
		}
	}

	/**
	 * Example: validateMap {A: [B]} with successes {A, B} returns true, but with only {A} it
	 * returns false. An empty map, or one whose keys all lack a success, returns false; a key with
	 * an empty list needs only its own success.
	 */
	static final boolean isSatisfiedByBody(CasRequiredHandlerAuthPolicy policy, final Authentication authn, JoinPoint point) {
		boolean result = false;
		Set<String> cMethods = authn.getSuccesses().keySet();
		for (Map.Entry<String, List<String>> en : policy.validateMap.entrySet()) {
			if (cMethods.contains(en.getKey())) {
				boolean check = true;
				for (String reqs : en.getValue()) {
					if (!cMethods.contains(reqs)) {
						check = false;
						break;
					}
				}
				if (check) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Builds once, at class load, the static description of isSatisfiedBy that isSatisfiedBy
	 * combines with the instance and argument on each call.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("CasRequiredHandlerAuthPolicy.java", CasRequiredHandlerAuthPolicy.class);
		isSatisfiedByJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isSatisfiedBy",
				"com.mellavio.login.auth.process.CasRequiredHandlerAuthPolicy",
				"org.jasig.cas.authentication.Authentication", "authn", "", "boolean"), 25);
	}
}
