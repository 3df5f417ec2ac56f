/*
 * JMX operations that drive the pwdService bean for one fixed user id: set or change a clear-text
 * password, log in, and activate the user. Each PwdException is turned into log lines, its message
 * first and then one "type:text" line per LoginMessage, and is not passed on to the JMX caller.
 */
package com.mellavio.cas.test.main;

import com.mellavio.cas.service.pm.PasswordService;
import com.mellavio.login.auth.entity.LoginMessage;
import com.mellavio.login.auth.entity.PwdException;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@Named("testService")
@ManagedResource(objectName = "mbeans:name=xtestService", description="Pwd Service.")
public class ServiceTest {
	

	private final static Logger log = Logger.getLogger(ServiceTest.class);

	@Inject
	@Named("pwdService")
	PasswordService ps;

	
	@ManagedOperation
	public void setPasswordClear(String pwd) {
		try {
			ps.setPasswordClear(11341, pwd);
		} catch (PwdException t) {
			log.error(t.getMessage());
			for (LoginMessage lm : t.getLmsg()) {
				log.error(String.format("%d:%s", lm.getMsgType(), lm.getMsg()));
			}
		}
	}

	@ManagedOperation
	public void changePasswordClear(String oldPwd, String newPwd) {
		try {
			ps.changePasswordClear(11341, oldPwd, newPwd);
		} catch (PwdException t) {
			log.error(t.getMessage());
			for (LoginMessage lm : t.getLmsg()) {
				log.error(String.format("%d:%s", lm.getMsgType(), lm.getMsg()));
			}
		}
	}

	@ManagedOperation
	public boolean login(String pwd) {
		boolean ret=false;
		try {
			// Login counts as successful only when the returned id equals "success"; any other id,
			// null included, or a PwdException leaves false.
			ret = "success".equals(ps.login(11341, pwd).getId());
		} catch (PwdException t) {
			log.error(t.getMessage());
			for (LoginMessage lm : t.getLmsg()) {
				log.error(String.format("%d:%s", lm.getMsgType(), lm.getMsg()));
			}
		}	
		return ret;
	}

	@ManagedOperation
	public void activateUser() {
		try {
			ps.activateUser(11341);
		} catch (Exception e) {
			// Any exception here is only printed to stderr, not written through the log4j logger.
			e.printStackTrace();
		}

	}
	

}
