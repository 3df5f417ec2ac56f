/*
 * Stand-in for the token verifier of a CAS token-authentication extension that no registry serves.
 */
package edu.usf.cims.cas.support.token.authentication.handler.support;

import edu.usf.cims.cas.support.token.authentication.principal.TokenCredentials;

import org.jasig.cas.authentication.HandlerResult;

public interface TokenVerifierService {

	/**
	 * The token's claims as warnings (code = claim name, default message = value), with the
	 * credential's user as metadata id; null when the token is not valid for that user.
	 */
	HandlerResult verifiyTokenData(TokenCredentials credential) throws Exception;
}
