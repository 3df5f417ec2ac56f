/*
 * Lets the trace-log aspect run the policy check: run takes the policy, authentication and join
 * point from the state array that CasRequiredHandlerAuthPolicy.isSatisfiedBy fills, and boxes the
 * boolean result.
 */
package com.mellavio.login.auth.process;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.jasig.cas.authentication.Authentication;

public class IsSatisfiedByClosure extends AroundClosure {
  public IsSatisfiedByClosure(Object[] args) {
    super (args);
  }
  @Override
  public Object run(Object[] args) {
    Object[] state = super.state;
    return Conversions.booleanObject(CasRequiredHandlerAuthPolicy.isSatisfiedByBody((CasRequiredHandlerAuthPolicy)state[0], (Authentication)state[1], (JoinPoint)state[2])); 
  }
}
