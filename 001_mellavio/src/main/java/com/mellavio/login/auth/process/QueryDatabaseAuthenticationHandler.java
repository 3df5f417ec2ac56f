/*
 * Authenticates a username and password by treating the username as a numeric login id and loading
 * that record through the login DAO. It then checks, in order, the lock flag, the failure delay
 * window, the password, the two expiry dates and the two enabled flags. A password mismatch
 * records a failure with the configured delay before throwing. Passing every check records a
 * success and returns a principal named by the username. Data access errors are mapped to
 * account-not-found, failed-login or prevented exceptions.
 */
package com.mellavio.login.auth.process;

import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;

import java.security.GeneralSecurityException;
import java.util.Calendar;

import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.validation.constraints.NotNull;

import org.jasig.cas.adaptors.jdbc.AbstractJdbcUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.AccountDisabledException;
import org.jasig.cas.authentication.Credential;
import org.jasig.cas.authentication.HandlerResult;
import org.jasig.cas.authentication.PreventedException;
import org.jasig.cas.authentication.UsernamePasswordCredential;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Component;

/**
 * Authentication handler that authenticates the supplied username and password pair 
 * against the login record of that id.  The supplied password is encoded with the
 * configured password encoder and compared to the stored password of the record.
 */
@Component
public class QueryDatabaseAuthenticationHandler extends AbstractJdbcUsernamePasswordAuthenticationHandler {
    
    @NotNull
    private String sql;
    
	@Autowired
	@Qualifier("jloginDao")
	JLoginDAO  jloginDao;
	
	/**
	 * Injected from configuration and handed to markFail on every password mismatch.
	 */
	@Value("${pm.enforcement.password.delayAttemptInMin}")
	private int delayAttempt;

	@Override
    protected final HandlerResult authenticateUsernamePasswordInternal(final UsernamePasswordCredential credential)
    throws GeneralSecurityException, PreventedException {

        final String username = credential.getUsername();
        // A non-numeric username names no login id.
        int loginid;
        try {
            loginid = Integer.parseInt(username);
        } catch (final NumberFormatException e) {
            throw new AccountNotFoundException(username + " is not a login id");
        }
         
        JLogin jl = jloginDao.findById(loginid);
        if (jl == null) {
            throw new AccountNotFoundException(username + " not found");
        }
        
        if(jl.isLocked()){
        	throw new AccountLockedException("User is locked, contact admin : "+username);	
        }
        
        java.util.Date now = Calendar.getInstance().getTime();
        
        // The window only applies from the second failure on. For example, failCount 1 with a
        // future nextAllowedAttempt still goes on to the password check, while failCount 2 with
        // the same date throws LoginDelayException.
        if(jl.getFailCount() > 1){
            if(jl.getNextAllowedAttempt()!=null && 
            		jl.getNextAllowedAttempt().after(now)){
            	// id is still in a 'delay attempt window'
            	throw new LoginDelayException("Login Delayed ...");            	
            }
        }

            // The submitted password is encoded first, so the stored password must be in the same
            // encoded form for the plain string comparison below to match.
            final String encryptedPassword = this.getPasswordEncoder().encode(credential.getPassword());

            try {
                    String dbPassword = jl.getPassword();

                    if (dbPassword.equals(encryptedPassword)) {                    	                   
                    	
                    	// check expiration.
                    	if(jl.getUserExpired().before(now)){
                    		// Expiry is checked only after the password matches, so a wrong
                    		// password on an expired id counts as a failure. When both dates are
                    		// past, the user expiry is reported first.
                    		throw new CasExpiredException(CasExpiredException.TYPE_ID,jl.getUserExpired(),"User Expired");
                    	}else if(jl.getLoginExpired().before(now)){
                    		throw new CasExpiredException(CasExpiredException.TYPE_LOGIN, jl.getLoginExpired(),"Login Expired");                    		
                    	}
                    	
                    	// Both flags must be true; markSuccess is reached only after every check
                    	// above has passed.
                    	if(!jl.isEnabled()  || !jl.isUserEnabled())
                            throw new AccountDisabledException("Account Expired : "+username);
                    	
                    	jloginDao.markSuccess(jl);
                    	
                    } else{ // failed. 
                    	// The failure is stored before throwing, so the next attempt's delay check
                    	// sees it.
                    	jloginDao.markFail(jl, this.delayAttempt);
                        throw new FailedLoginException("Password does not match value on record.");
                    }
            } catch (final IncorrectResultSizeDataAccessException e) {
                    // An empty result means no such record; any other size means the query matched
                    // more than one.
                    if (e.getActualSize() == 0) {
                            throw new AccountNotFoundException(username + " not found with SQL query");
                    } else {
                            throw new FailedLoginException("Multiple records found for " + username);
                    }
            } catch (final DataAccessException e) {
                    throw new PreventedException("SQL exception while executing query for " + username, e);
            }
             
            // The principal carries the username string exactly as submitted, not the parsed id.
            return createHandlerResult(credential, this.principalFactory.createPrincipal(username), null);
        }

        /**
         * @param sql The sql to set.
         */
        public void setSql(final String sql) {
                this.sql = sql;
        }

        @Override
        public boolean supports(final Credential credential) {
                // Accepts UsernamePasswordCredential and any subclass of it; null is rejected.
                return credential != null && UsernamePasswordCredential.class.isAssignableFrom(credential.getClass());
        }
}
