/*
 * JMX-managed bean exposing three operations that drive the login DAO directly against the fixed
 * login id 11341. One looks up the record and logs it. One runs the delay check and returns its
 * result. One looks up the record and then marks a failure with a delay of 5, which changes the
 * same stored state that real logins use.
 */
package com.mellavio.login.auth.process;

import com.mellavio.cas.pm.exception.UserIdException;
import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@Named("jdbcTemplateController")
@ManagedResource(objectName="mbeans.jtemp:name=jdbcTemplateController", description="Pwd Service.")
public class JLoginTest {
	
    private static final Logger log = Logger.getLogger(JLoginTest.class);

    @Inject @Named("jloginDao")
    JLoginDAO jLoginDao;

    @ManagedOperation
    public void testSelect() {
    int loginid = 11341;
    JLogin jl = jLoginDao.findById(loginid);
        log.debug( jl );
    }

    @ManagedOperation
    public boolean allowAttempt() throws UserIdException {
    	int loginid = 11341;
    	boolean ret = jLoginDao.delayAttempt(loginid);
        log.debug( ret );
        return ret;
    }
    
    @ManagedOperation
    public void testFailMark() {
    	int loginid = 11341;
    	jLoginDao.findById(loginid);
            // Uses the same delay of 5 as the lockout service default.
            jLoginDao.markFail(loginid,5);
    }
}
