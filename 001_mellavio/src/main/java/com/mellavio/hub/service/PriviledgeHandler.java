/*
 * Contract for a user's privilege levels and challenges. It covers creating and checking a
 * privilege by level, issuing and matching challenges with h1 and h2 and a timeout, and checking a
 * flag within a Web Flow request.
 */
package com.mellavio.hub.service;

import org.springframework.webflow.execution.RequestContext;

public interface PriviledgeHandler {

	boolean isValidPriviledge(String userid, int level) throws Exception;

	void createPriviledge(String userid, int expiredSec, int level, int life, String desc);

	String createChallenge(String userid, int type, int level, int timeoutSec, String h1, String h2);

	boolean isMatchChallenge(String userid, String h1, String h2) throws Exception;

	String checkFlag(RequestContext req, String uid, int level);

	String createGsmChallenge(String userid, String clientkey);
}
