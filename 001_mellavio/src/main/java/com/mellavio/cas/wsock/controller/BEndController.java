/*
 * Handles a back-end login over plain HTTP. When reqtype is "login", it builds a CAS credential
 * from the login id and password and asks the central authentication service for a ticket-granting
 * ticket. It then returns the principal's attributes as JSON through the casJsonView view. The
 * password arrives either already hashed in hpassword or as plain ppassword, which encryptMD5
 * turns into that hashed form.
 */
package com.mellavio.cas.wsock.controller;

import com.mellavio.login.auth.entity.CasEndPointCredential;
import com.mellavio.tools.util.HashTool;
import com.mellavio.tools.util.JsonTools;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

@Controller(value="backend")
public class BEndController extends AbstractController
{
  private final Log logger = LogFactory.getLog(getClass());
  
	@Autowired
	@Qualifier("centralAuthenticationService")
	private CentralAuthenticationService centralAuthenticationService;
	
	public BEndController()
	{
		super();
	}
	
	@PostConstruct
	public void init( )
	{
		  logger.debug("init bend" );
	}
	
	
  @Override
  protected ModelAndView handleRequestInternal(final HttpServletRequest request, final HttpServletResponse response) throws Exception
  {
    
   	String reqtype = request.getParameter("reqtype");
   	logger.info(reqtype);
   	// Stays empty for any other reqtype, or when ticket creation throws, so the response then
   	// carries the JSON of an empty map.
   	Map ret = new HashMap();
   	TicketGrantingTicket tgt =null;
  	
   	if ("login".equals(reqtype))
  	{
	  
	  try {  		
	  		String    loginid = request.getParameter("loginid");
	  		String    password = request.getParameter("hpassword");
	  		
	  		// hpassword takes precedence, and ppassword is hashed only when hpassword is absent.
	  		if (password==null) password = encryptMD5(loginid, request.getParameter("ppassword"));
	  		
	      final CasEndPointCredential cep = new CasEndPointCredential();
	      cep.setUsername(loginid);
	      cep.setPassword(password);
	      cep.setFingerprint("BackEndSystem");
	      
	      tgt = centralAuthenticationService.createTicketGrantingTicket(cep);
	      ret.put("result","ok");	
	      ret.put("role",tgt.getAuthentication().getPrincipal().getAttributes());
	 
	      logger.info(tgt);
	      	  
	  	} catch (Exception e)
		{
		    e.printStackTrace();
		}
  	  }
  	
  	 ModelAndView success = new ModelAndView("casJsonView");
     success.addObject("json", JsonTools.getJSONString(ret));
  			
  	return success;
  }
      
	/**
	 * Pads the password with spaces to at least 10 characters and the login id to at least 5. It
	 * returns the padded id, a colon and the MD5 of id plus password, so id "bob" and password
	 * "pw" give "bob  :" followed by the MD5 of "bob  pw        ". Any exception, such as a null
	 * argument, yields null.
	 */
	private  String encryptMD5(String loginid,String pass)
	{	   	
	   String ret = null;
	   
	   try {
		  
		   while (pass.length()<10) pass += " ";
		   while (loginid.length()<5) loginid += " ";				   		   
		
		   String ptext = loginid+pass;
		   ret = loginid + ":" +HashTool.md5(ptext);
	    
	   } catch (Exception e){}
	   	   
	   return ret;			 
	}
}
