/*
 * Web flow action that allows one session per user id and one per client address. submit asks the
 * session DAO for sessions held by the credential id and by the request address. If the id already
 * has a session from another address, or the address has one for another id, the conflicting
 * session goes into flash scope and an authenticationFailure event carrying a matching exception
 * is returned. Otherwise the pairing is stored and success is returned. doExecute does no work,
 * and getDeviceCredential gathers the id, fingerprint parameter and address.
 */
package com.mellavio.login.auth.process;

import com.mellavio.login.auth.entity.CasEndPointCredential;
import com.mellavio.login.auth.object.JSession;
import com.mellavio.login.auth.object.JSessionDAO;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.authentication.Credential;
import org.jasig.cas.web.support.WebUtils;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.core.collection.LocalAttributeMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class SessionControlAction extends AbstractAction {
    
    private final Log logger = LogFactory.getLog(getClass());	
    
    public static final String AUTHENTICATION_FAILURE = "authenticationFailure";
        
    /**
     * Must be set through the setter before submit runs; otherwise the lookup fails and submit
     * returns authenticationFailure.
     */
    JSessionDAO jsessionDAO = null;

    public void setJsessionDAO(JSessionDAO jsessionDAO) {
        this.jsessionDAO = jsessionDAO;
    }
    
    @Override
    protected Event doExecute(RequestContext requestContext) throws Exception {
        return new Event(this, "NOTHING");
    }
    
    private Event newEvent(String id, Exception error) {
        // The exception travels in the event attributes under the key "error".
        return new Event(this, id, new LocalAttributeMap("error", error));
    }
    
    private void setJSession(RequestContext context,JSession js) {
        // Flash scope keeps the conflicting session available to the next view under
        // "jsessionControl".
        context.getFlashScope().put("jsessionControl", js); 
    }

    /**
     * Returns the client address of the current request.
     */
    public final String getRemoteAddr(RequestContext context) {
        return WebUtils.getHttpServletRequest(context).getRemoteAddr();
    }    
    
    public final Event submit(final RequestContext context, final MessageContext messageContext) {
	String result = "success";
	
    Credential cd = WebUtils.getCredential(context);
    String ipAddress = WebUtils.getHttpServletRequest(context).getRemoteAddr();
    
    try {
    	Map<String,JSession> mjs = jsessionDAO.getSessionInfo(cd.getId(),ipAddress);
    	// sessions already held by this user id and by this client address
    	JSession jsUser = mjs.get("BY_USERID");    	
    	JSession jsClientIP = mjs.get("BY_CLIENTIP");
    	
    	// The id check runs first, so when the id conflicts on one address and the address
    	// conflicts on another id, IdLoginOtherTermException wins.
    	if(jsUser!= null && !jsUser.getClientIP().equals(ipAddress)){
    		setJSession(context,jsUser);
    		return newEvent(AUTHENTICATION_FAILURE,new IdLoginOtherTermException());
    	}else if(jsClientIP != null && !jsClientIP.getUserid().equals(cd.getId())){
	    	setJSession(context,jsClientIP);
	    	return newEvent(AUTHENTICATION_FAILURE,new TermUsedByOtherIdException());
	    } else{
	    	// Reached only when neither existing session conflicts, including when the same id
	    	// already holds a session from the same address.
	    	jsessionDAO.storeSession(cd.getId(),ipAddress);
	    }
    
    } catch (Exception ex1) {
    	// Any lookup or storage error is logged by message only and reported through the same
    	// failure event.
    	logger.error(ex1.getMessage());
    	return newEvent(AUTHENTICATION_FAILURE, ex1);
    }
    
    return new Event(this, result);
    }
    
    public CasEndPointCredential getDeviceCredential(RequestContext context) {
        CasEndPointCredential ret = new CasEndPointCredential(); 
        ret.setUsername(WebUtils.getCredential(context).getId());
        // Null when the request has no fingerprint parameter.
        ret.setFingerprint(context.getRequestParameters().get("fingerprint"));
        ret.setRemoteAddr(WebUtils.getHttpServletRequest(context).getRemoteAddr());
        return ret;
    }    

}
