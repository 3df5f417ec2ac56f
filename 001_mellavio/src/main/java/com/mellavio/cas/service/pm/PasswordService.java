/*
 * Contract for password operations keyed by numeric login id, covering set, change, login,
 * activation and policy checks; three of them signal failure through PwdException.
 */
package com.mellavio.cas.service.pm;

import com.mellavio.login.auth.entity.PwdException;

import org.springframework.webflow.execution.Event;

public interface PasswordService {
	 public void setPasswordClear(int loginid, String password)  throws PwdException;
	 public Event login(int loginId,final String password) throws PwdException ;	
	 public void changePasswordClear(int loginid, String oldPassword, String newPassword) throws PwdException ;
     public void activateUser(int loginid) throws Exception;
     
     public Event enfocePolicy(int loginid,final String password);
}
