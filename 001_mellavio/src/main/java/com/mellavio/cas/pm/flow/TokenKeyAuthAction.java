package com.mellavio.cas.pm.flow;

import com.mellavio.cas.jwt.token.JwtGate;
import com.mellavio.hub.service.SecretRepoService;

import edu.usf.cims.cas.support.token.authentication.principal.TokenKeyCredential;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import net.spy.memcached.MemcachedClientIF;

import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.web.support.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Authenticates a request by its "tokid" parameter through two cache lookups. The token id maps to
 * an encrypted gate id, and the decrypted gate id is the key under which the JwtGate is cached.
 */
public final class TokenKeyAuthAction extends AbstractAction {
	
    private static final String TOKEN_PARAMETER = "tokid";
    private static final Logger logger = LoggerFactory.getLogger(TokenKeyAuthAction.class);

    private MemcachedClientIF client;
    private SecretRepoService secretRepo;

    @NotNull
    private CentralAuthenticationService centralAuthenticationService;

	/**
	 * Builds the credential without issuing a ticket. "qrservice" is written to flow scope only
	 * when the JwtGate names a service, so any value already there is left unchanged.
	 */
	public void setCredential(RequestContext context) throws Exception {
        HttpServletRequest request = WebUtils.getHttpServletRequest(context);
        String tokenid = request.getParameter(TOKEN_PARAMETER);
        
    	/* 
    	 * The tokenid is a lookup to an encrypted key id,
    	 * which we decrypt
    	 */
    	
    	String gateId = (String)client.get(tokenid);
    	
    	// A missing cache entry throws instead of returning an error event.
    	if (gateId==null) {
            throw new Exception("Invalid Token Key");    		
    	}

    	String keyId = secretRepo.decrypt(gateId);
    	
    	/*
    	 * Now get the JwtGate stored under the key id
    	 */
    	
    	JwtGate jwt=(JwtGate)client.get(keyId);
    	if (jwt==null) {
            throw new Exception("Invalid Token");
    	}
 
        final TokenKeyCredential credential = new TokenKeyCredential(tokenid);
        // The credential is built from the token id, but its id becomes the username from the
        // JwtGate.
        credential.setId(jwt.getUsername());

        // attach the TokenKeyCredential to the RequestContext
        context.getRequestScope().put("credential", credential);

        // if there is a provider-supplied service
        if (jwt.getService()!=null) {
            // attach the service to the FlowScoped context
            context.getFlowScope().put("qrservice", jwt.getService());        	
        }
	}

	
    /**
     * Repeats the lookups of setCredential, then creates a ticket-granting ticket; the gate's
     * service, if any, becomes the flow's "service", where the login ends. Only a
     * TicketException becomes error(). A missing token or gate still throws.
     */
    protected Event doExecute(RequestContext context) throws Exception {
        HttpServletRequest request = WebUtils.getHttpServletRequest(context);
        String tokenid = request.getParameter(TOKEN_PARAMETER);

    	/* 
    	 * The tokenid is a lookup to an encrypted key id,
    	 * which we decrypt
    	 */
    	
    	String gateId = (String)client.get(tokenid);
    	
    	if (gateId==null) {
            throw new Exception("Invalid Token Key");    		
    	}
    	
    	/*
    	 * Decrypt the key id, then lookup the
    	 * associated Jwt... 
    	 */

    	String keyId = secretRepo.decrypt(gateId);
    	
    	/*
    	 * Now get the JwtGate stored under the key id
    	 */
    	
    	JwtGate jwt=(JwtGate)client.get(keyId);
    	
    	if (jwt==null) {
            throw new Exception("Invalid Token");
    	}
    	
        final TokenKeyCredential credential = new TokenKeyCredential(tokenid);
        credential.setId(jwt.getUsername());
        
        try {
        	
            WebUtils.putTicketGrantingTicketInScopes(context,
                centralAuthenticationService.createTicketGrantingTicket(credential));
            // a QR login started for a service ends at that service
            if (jwt.getService()!=null) {
                context.getFlowScope().put("service", new SimpleWebApplicationServiceImpl(jwt.getService()));
            }
            return success();
            
        } catch (TicketException e) {
            return error();
        }
    	
    }
   
	public void setCentralAuthenticationService(
			CentralAuthenticationService centralAuthenticationService) {
		this.centralAuthenticationService = centralAuthenticationService;
	}
	
	public void setMemcachedClient(MemcachedClientIF client) {
		this.client = client;
	}
	
	public void setSecretRepo(SecretRepoService srs) {
		this.secretRepo = srs;
	}

}
