/*
 * Writes login results as "loginid:status:desc" lines to a log4j logger.
 */
package com.mellavio.cas.service.pm;

import com.mellavio.login.auth.entity.LoginMessage;

import org.apache.log4j.Logger;

public class CasLogger {

			private final static Logger log = org.apache.log4j.Logger.getLogger(CasLogger.class);
	
		      public static void log(LoginMessage lm) {
		        }
		      /**
		       * E.g. (1234, 100, "ok") logs "1234:100:ok".
		       */
		      public static void log(int loginid,int status,String desc) {
		    	 log.info(String.format("%d:%d:%s", loginid,status,desc));
		      }
}
