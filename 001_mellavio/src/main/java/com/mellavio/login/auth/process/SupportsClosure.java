/*
 * Lets the trace-log aspect run DeviceAuthenticationHandler's support check: run reads the
 * handler, credential and join point from the state array in that order and boxes the boolean
 * result.
 */
package com.mellavio.login.auth.process;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.jasig.cas.authentication.Credential;

public class SupportsClosure 
	extends AroundClosure
{
	public SupportsClosure(Object[] args)
	{
		super(args);
	}
   
   @Override
	public Object run(Object[] args)
	{
		Object[] state = this.state;
		return Conversions.booleanObject(DeviceAuthenticationHandler.supportsBody((DeviceAuthenticationHandler)state[0], (Credential)state[1], (JoinPoint)state[2]));
	}
}
