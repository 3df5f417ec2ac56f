/*
 * Contract for running a reqtype request against a named target within a webflow.
 */
package com.mellavio.cas.pm.service;

import org.springframework.webflow.execution.RequestContext;

public interface TargetManager{

	public String doRequest( RequestContext context, String reqtype , String target , String loginId,String token ) throws Exception;

	
}
