/*
 * Checks a freshly entered password against the user's local record: a must-change flag, hours
 * left until expiry, and a configured pattern. enforcePolicy gathers MsgType codes in a map and
 * picks the event from the lowest code. doExecute then turns the expiry and must-change codes into
 * flash-scope flags and may turn the result into an authentication failure.
 */
package com.mellavio.cas.service.pm;

import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.PwdException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.login.CredentialExpiredException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.authentication.UsernamePasswordCredential;
import org.jasig.cas.authentication.handler.PasswordEncoder;
import org.jasig.cas.authentication.Credential;
import org.jasig.cas.authentication.principal.Principal;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.core.collection.LocalAttributeMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

@Component
public class PasswordPolicyEnforcementAction extends AbstractAction {

    private final Log logger = LogFactory.getLog(getClass());
    
    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired  @Qualifier("jloginDao")
    JLoginDAO jloginDao;
    
    private String passwordPattern;
    
    @Override
    protected Event doExecute(RequestContext context) throws Exception {

    	// The flash copy carries only the username, so the password never reaches flash scope.
    	UsernamePasswordCredential cred = (UsernamePasswordCredential) context.getFlowScope().get( "credential" );
        
        UsernamePasswordCredential creds = new UsernamePasswordCredential();
        creds.setUsername(cred.getUsername());
        context.getFlashScope().put("credentials", creds);
        
        // The username must parse as an int or this throws.
        Event enforceEvent = enforcePolicy( Integer.parseInt(cred.getUsername() ), cred.getPassword() );
        // Clears any expireHours left from an earlier step before the loop sets it again.
        context.getFlashScope().remove("expireHours");
        // the attribute keys are the MsgType values put by enforcePolicy
        for (Object key : enforceEvent.getAttributes().asMap().keySet()) {
        	Integer i = (Integer) key;
            if( MsgType.EXPIRED_PASSWORD.getValue() == i
            	|| MsgType.WARN_PASSWORD_EXPIRED.getValue() == i){
            	// enforcePolicy stores the hours as a String, so they are parsed back here.
            	int ep  = Integer.parseInt( (String)enforceEvent.getAttributes().asMap().get(i) ); 
            	context.getFlashScope().put("expireHours", ep);
            	// Only an EXPIRED entry can be below 12, because warnings are raised only for 12
            	// to 119 hours; this replaces the policy event with authenticationFailure carrying
            	// a CredentialExpiredException.
            	if( ep < 12){
            		context.getFlashScope().put("pmTask", "forceChangePassword");
            		return new Event(this,"authenticationFailure", new LocalAttributeMap("error",new CredentialExpiredException()) );
            	}
            }else if( MsgType.MUSTCHANGE_PASSWORD.getValue() == i ){
        		context.getFlashScope().put("pmTask", "forceChangePassword");
        		break;
            }
        }
        
        return enforceEvent;
    }    
    
    public String getPasswordPolicyUrl() {
        return "pm";
    }
    
    /**
     * The whole password must match the pattern, and the pattern must be set before the first
     * call.
     */
    public boolean isPasswordPattenSafe(String pwd) {
        return pwd.matches(this.passwordPattern);
    }
    
    private Event enforcePolicy(int loginid,String pwd) {
        Map<Integer, Object> attrs = new HashMap<Integer, Object>();
        Event ret = null;       
        JLogin jl = null;
        Calendar c = Calendar.getInstance();
        try {
            jl  = jloginDao.findById(loginid);
                passwordEncoder.encode( pwd );

                 // Must-change exits at once, so expiry and pattern are not checked for such
                 // users.
                 if (jl.isCpwd()) {
                     attrs.put(MsgType.MUSTCHANGE_PASSWORD.getValue(), "Change Pwd Pls");
                     throw new PwdException("Change Pwd Pls");
                 }                 
          
                 DateTime dtNow = new DateTime(c.getTime());

                // hours left until the password expires
                int passwordExpired = (int) ( (jl.getPasswordExpired().getTime() - dtNow.getMillis()) / 3600000 );
                if( passwordExpired < 12 ){
                	attrs.put(MsgType.EXPIRED_PASSWORD.getValue(), String.valueOf(passwordExpired));
                }else if( passwordExpired < 120 ){
             	   attrs.put(MsgType.WARN_PASSWORD_EXPIRED.getValue(), String.valueOf(passwordExpired) );
                }

                if (!isPasswordPattenSafe(pwd))
           	       attrs.put(MsgType.WEAK_PASSWORD.getValue(), "weak_password");        
                // The empty exception only jumps to the ranking below; with no entries the method
                // returns "success".
                if( attrs.size() > 0  ) throw new PwdException("");
   
        } catch (PwdException pe) {
    		// The lowest code wins, e.g. {11, 18} gives 11 and "actionRequired", {18, 21} gives 18
    		// and "actionRequired", and {21} alone gives "showWarning".
    		int retStatus = MsgType.SUCCESS.getValue();
            for (Iterator<Integer> i = attrs.keySet().iterator(); i.hasNext();) {
            	Integer il = i.next();
            	if( il < retStatus )
            		retStatus = il;
            }

            if( ret == null){
                if (retStatus < 10) {
    				ret = new Event(this, "error", new LocalAttributeMap(attrs));                	
                }else if( retStatus < 20){
                	ret = new Event(this, "actionRequired", new LocalAttributeMap(attrs));
                }else if( retStatus < 30){
                	ret = new Event(this, "showWarning", new LocalAttributeMap(attrs));
                }
            }
                
        }

        // Only PwdException is caught, so other failures, such as a missing login record,
        // propagate to the caller.
        if( ret == null )
            ret = new Event(this, "success");
        
        return ret;
    }

    public void setPasswordPattern(String passwordPattern) {
        this.passwordPattern = passwordPattern;
    }
    
    /**
     * Builds a credential from the principal's id alone, with no password.
     */
    public Credential getCredentials(final Principal principal) {
        final UsernamePasswordCredential credentials = new UsernamePasswordCredential();
        credentials.setUsername(principal.getId());
        return credentials;
    }
}
