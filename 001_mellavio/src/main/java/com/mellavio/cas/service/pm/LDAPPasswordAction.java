/*
 * Web-flow actions that check a user against LDAP. checkLdapAccount is the main path: it checks
 * the captcha, binds with the user's old password, and fetches the person entry. If the bind
 * succeeds but no local login record exists, it copies that entry into the local store.
 * ldapTemplate must be injected through its setter before either action runs.
 */
package com.mellavio.cas.service.pm;

import com.mellavio.cas.pm.flow.model.ChangePasswordBean;
import com.mellavio.cas.pm.flow.model.NetIdBean;
import com.mellavio.login.auth.entity.CaptchaService;
import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;

import java.util.List;

import javax.inject.Inject;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.authentication.Credential;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.stereotype.Component;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

@Component
public class LDAPPasswordAction extends AbstractAction {

    private final Log logger = LogFactory.getLog(getClass());

    private LdapTemplate ldapTemplate;
	 @Inject
	 private JLoginDAO jlogindao;
	 @Inject
	 CaptchaService recaptchaValidationAction;
	 /**
	  * When true, the captcha is checked before any LDAP call.
	  */
	 private boolean useCaptcha = true;
	 
    private Credential credentials;    
    /**
     * Position code given to imported users whose LDAP record yields 0.
     */
    private long defaultPositionCode = 0;
	
    /**
     * Turns the result of an LDAP bind for the bean's netId into a "success" or "error" event.
     */
    @Override
    protected Event doExecute(RequestContext context) throws Exception {

        Event ret = null; 
        NetIdBean netIdBean = (NetIdBean) context.getRequestScope().get("netIdBean");

        logger.info("Try check LDAP:" + netIdBean.getNetId());
        
        boolean authRes = ldapTemplate.authenticate("", new EqualsFilter("uid", netIdBean.getNetId()).encode(), netIdBean.getEmail()); 
        
        if(authRes){
            ret = new Event(this, "success");
        }else{
            ret = new Event(this, "error");
        }

        return ret;       
    }

    
    public Event checkLdapAccount(RequestContext context) throws Exception {

        Event ret =null;

        ChangePasswordBean chgpwdBean = (ChangePasswordBean) context.getFlowScope().get("chgpwdBean");

        logger.info("Try check LDAP:" + chgpwdBean.getUsername());
        boolean authRes = false;   
        JLogin jl_ldap = null;
        // A failed captcha throws instead of returning "error", so the flow sees an exception and
        // LDAP is never contacted.
        if(this.useCaptcha ){
   			 boolean captchaRes = recaptchaValidationAction.validateCaptcha(context);
   			 if(!captchaRes){
   				throw new Exception("captcha invalid");
   			 }
   		}
        // Any exception from the bind or the search is printed and swallowed, leaving authRes
        // false or jl_ldap null.
        try{
            AndFilter filter = new AndFilter();
            filter.and(new EqualsFilter("uid",chgpwdBean.getUsername()));
            authRes = ldapTemplate.authenticate(DistinguishedName.EMPTY_PATH,filter.toString(),chgpwdBean.getOldPassword());            
       
            List ls =  ldapTemplate.search("", filter.toString(), new PersonAttributesMapper());
   	 		// Only the first matching entry is used.
   	 		if( ls != null  && ls.size() > 0  ){
   	 			jl_ldap = (JLogin) ls.get(0);
   	 		}
   		}catch(Exception e){
            e.printStackTrace();
        }
        
        if(authRes){
       	// The username must be numeric; a non-numeric one throws NumberFormatException out of this
       	// method.
       	int userid = Integer.parseInt(chgpwdBean.getUsername());
      		  JLogin jl = jlogindao.findById(userid);
      		  // An import happens only when no local record exists and the LDAP search found the
      		  // person; when a local record already exists, the bind result alone decides.
      		  if( jl == null && jl_ldap != null ){
      			   try{
      				   if( jl_ldap.getPositionCode() == 0 ){
      					   jl_ldap.setPositionCode(this.defaultPositionCode);
      				   }
	      			   jlogindao.saveLogin(jl_ldap);
	      			   jlogindao.initLogin(userid);
	      		   }catch(Exception e){
	                    e.printStackTrace();
	                    authRes = false; // no local record: the step fails
	                 }      			   
      		  }      
        
            ret = new Event(this, authRes ? "success" : "error");
            
        }else{
            ret = new Event(this, "error");
        }
        
        
        return ret;
    }
    
    public LdapTemplate getLdapTemplate(){
        return ldapTemplate;
    }
    
    public void setLdapTemplate(LdapTemplate ldapTemplate){
        this.ldapTemplate = ldapTemplate;
    }

    /**
     * Maps uid, sn and mail onto a JLogin and uses uid as the numeric loginid; a non-numeric uid
     * or a missing attribute throws inside the search, which the caller's catch absorbs.
     */
    private class PersonAttributesMapper implements AttributesMapper {
        public Object mapFromAttributes(Attributes attrs) throws NamingException {
            JLogin jl = new JLogin();
            jl.setNpp((String)attrs.get("uid").get());
            jl.setName((String)attrs.get("sn").get());
            jl.setEmail((String)attrs.get("mail").get());
            jl.setLoginid(new Integer(jl.getNpp()));
            return jl;
        }
    }

    public void setUseCaptcha(boolean useCaptcha) {
    	this.useCaptcha = useCaptcha;
    }


	/**
	 * Takes the value as text; a non-numeric value throws NumberFormatException when it is set.
	 */
	public void setDefaultPositionCode(String defaultPositionCode) {
		this.defaultPositionCode = Long.parseLong(defaultPositionCode);
	}    
}
