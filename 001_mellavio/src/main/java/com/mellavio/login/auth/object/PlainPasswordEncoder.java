/*
 * Encodes passwords as themselves while routing each encode call through the trace log aspect.
 * encode packs the encoder, the password and a join point into a closure, and the aspect runs that
 * closure. The closure then calls encodeBody, which returns the password unchanged.
 */
package com.mellavio.login.auth.object;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.jasig.cas.authentication.handler.PasswordEncoder;
import org.jasig.inspektr.aspect.TraceLogAspect;

/**
* Password encoder that leaves the password unchanged.
*/
public class PlainPasswordEncoder implements
      PasswordEncoder {
	/**
	 * Describes the encode method for the join point; it is set once when the class loads.
	 */
	private static JoinPoint.StaticPart encodeStaticPart;

	static {
		initStaticPart();
	}

   /**
    * Returns the password as given; the call is traced by the trace log aspect.
    *
    * @param password the clear text password.
    * @return the same password.
    */
   @Override
   public String encode(final String password) {
       JoinPoint point = Factory.makeJP(encodeStaticPart, this, this, password);
       Object[] state = new Object[] { this, password, point };
       try {
           return (String) TraceLogAspect.aspectOf().traceMethod(
                   new PlainPasswordEncoderClosure(state).linkClosureAndJoinPoint(69648));
       } catch (RuntimeException e) {
           throw e;
       } catch (Error e) {
           throw e;
       } catch (Throwable e) {
           // Checked throwables from the aspect are wrapped, since encode declares none.
           throw new IllegalStateException(e);
       }
   }

   /**
    * Called by the closure with the packed state, and returns its password argument as is.
    */
   static final String encodeBody(PlainPasswordEncoder encoder, String password, JoinPoint point) {
       return password;
   }

   private static void initStaticPart() {
       Factory factory = new Factory("PlainPasswordEncoder.java", PlainPasswordEncoder.class);
       encodeStaticPart = factory.makeSJP("method-execution",
               factory.makeMethodSig("1", "encode", "com.mellavio.login.auth.object.PlainPasswordEncoder",
               "java.lang.String", "password", "", "java.lang.String"), 9);
   }
 
}
