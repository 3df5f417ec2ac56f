/*
 * Contract for checking a QR token credential and for answering the web client of a gate.
 */
package com.mellavio.cas.jwt.token;

import edu.usf.cims.cas.support.token.authentication.principal.TokenCredentials;

public interface QrLoginService {

	boolean verifyQrToken(TokenCredentials tc) throws Exception;

	void sendWebResponse(JwtGate gate);
}
