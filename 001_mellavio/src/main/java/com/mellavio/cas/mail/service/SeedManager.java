/*
 * Contract for creating and validating a user's seed within a Web Flow request, and for updating a
 * seed from a cover string and a map.
 */
package com.mellavio.cas.mail.service;

import java.util.Map;

import org.springframework.webflow.execution.RequestContext;

public interface SeedManager {

	String createSeed(RequestContext context, String username) throws Exception;

	String validateSeed(RequestContext context, String username, String otpCover) throws Exception;

	boolean updateSeed(String cover, Map<String, String> emap, String fcmid);
}
