/*
 * Aspect closure that ignores run's arguments and unpacks its state, which must be ordered
 * encoder, password, join point, to call encodeBody.
 */
package com.mellavio.login.auth.object;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PlainPasswordEncoderClosure extends AroundClosure {

	public PlainPasswordEncoderClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = super.state;
		return PlainPasswordEncoder.encodeBody((PlainPasswordEncoder)state[0],(String)state[1],(JoinPoint)state[2]);
	}

}
