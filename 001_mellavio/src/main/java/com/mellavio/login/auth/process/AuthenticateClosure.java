/*
 * Lets the trace-log aspect run the manager's authentication body: run reads the manager,
 * credentials and join point from the state array, in the order
 * CustomPolicyBasedAuthenticationManager.authenticate fills it.
 */
package com.mellavio.login.auth.process;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.jasig.cas.authentication.Credential;

public class AuthenticateClosure
	extends AroundClosure
{
	public AuthenticateClosure(Object[] args)
	{
		super(args);
	}

   @Override
	public Object run(Object[] args) throws Throwable
	{
		Object[] state = super.state;
		return CustomPolicyBasedAuthenticationManager.authenticateBody((CustomPolicyBasedAuthenticationManager)state[0], (Credential[])state[1], (JoinPoint)state[2]);
	}
}
