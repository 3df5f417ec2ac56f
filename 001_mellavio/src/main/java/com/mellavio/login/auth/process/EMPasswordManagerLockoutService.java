/*
 * Enforces login throttling by handing each call to the login DAO, with the username parsed as an
 * integer login id. A failed attempt is recorded with the configured delay. A permission check
 * asks the DAO whether the id is inside a delay window, and a success is recorded to clear it.
 * allowAttempt passes a UserIdException through unchanged. Any other error from either of the
 * first two methods, including a non-numeric username, reaches the caller as
 * UserLockedOutException.
 */
package com.mellavio.login.auth.process;

import com.mellavio.cas.pm.UserLockedOutException;
import com.mellavio.cas.pm.exception.UserIdException;
import com.mellavio.cas.pm.service.PasswordManagerLockoutService;
import com.mellavio.login.auth.entity.JLoginDAO;

import org.jasig.inspektr.audit.annotation.Audit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Lockout service that records failed and successful attempts in the login table.
 */
public class EMPasswordManagerLockoutService implements PasswordManagerLockoutService {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	@Qualifier("jloginDao")
	JLoginDAO  jloginDao;
	
	/**
	 * Delay passed to every markFail call; it defaults to 5 unless setDelayAttempt replaces it.
	 */
	private int delayAttempt=5;

	@Override
	@Audit(action = "PLS_ALLOW_ATTEMPT",
	actionResolverName = "PLS_ALLOW_ATTEMPT_RESOLVER",
	resourceResolverName ="PLS_ALLOW_ATTEMPT_RESOURCE_RESOLVER")
	public void registerIncorrectAttempt(String username) throws UserLockedOutException {
		try{
			jloginDao.markFail(Integer.parseInt(username), this.delayAttempt);
			logger.warn("registerFailAttempt [{}]",username);
		}catch(Exception e){
			// Wraps every failure, including NumberFormatException from parsing, keeping only the
			// message.
			throw new UserLockedOutException(e.getMessage());
		}
		
		
	}

	@Override
	@Audit(action = "PLS_ALLOW_ATTEMPT",
	actionResolverName = "PLS_ALLOW_ATTEMPT_RESOLVER",
	resourceResolverName ="PLS_ALLOW_ATTEMPT_RESOURCE_RESOLVER")
	public void allowAttempt(String username) throws UserLockedOutException,UserIdException {
		try{
			boolean isDelay = jloginDao.delayAttempt(Integer.parseInt(username));
			if(isDelay){
				logger.warn("delayAccess [{}]",username);
				// Thrown inside the try so the generic catch below turns it into a
				// UserLockedOutException with this message.
				throw new Exception("delayed access for a moment");
			}
		}catch(UserIdException e1){ throw e1; }
		catch(Exception e){
			throw new UserLockedOutException(e.getMessage());
		}
	}

	@Override
	@Audit(action = "PLS_CLEAR_ATTEMPT",
	actionResolverName = "PLS_ALLOW_ATTEMPT_RESOLVER",
	resourceResolverName ="PLS_ALLOW_ATTEMPT_RESOURCE_RESOLVER")
	public void clearIncorrectAttempts(String username) {
		
		try{
			jloginDao.markSuccess(Integer.parseInt(username));
			logger.warn("markSuccessLogin [{}]",username);
		}catch(Exception e){
			// Errors here are printed and swallowed, so a failed reset never reaches the caller.
			e.printStackTrace();
		}

	}
	
	public void setDelayAttempt(int delayAttempt){
		this.delayAttempt =delayAttempt;
	}

}
