/*
 * Stand-in for the token authentication handler of a CAS token-authentication extension that no
 * registry serves. A token is Crypto.encryptWithKey of its claims in properties form
 * (username, key, sessionid, md5, expires = epoch milliseconds), made with the 16-character key of
 * the service the credential names. It is valid when it decrypts with that key, names the
 * credential's user and has not expired. A TokenKeyCredential, whose token id the server has
 * already resolved to its user, is accepted for that user.
 */
package edu.usf.cims.cas.support.token.authentication.handler.support;

import edu.clayton.cas.support.token.util.Crypto;
import edu.usf.cims.cas.support.token.authentication.principal.TokenCredentials;
import edu.usf.cims.cas.support.token.authentication.principal.TokenKeyCredential;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

import org.jasig.cas.DefaultMessageDescriptor;
import org.jasig.cas.MessageDescriptor;
import org.jasig.cas.authentication.AuthenticationHandler;
import org.jasig.cas.authentication.BasicCredentialMetaData;
import org.jasig.cas.authentication.Credential;
import org.jasig.cas.authentication.DefaultHandlerResult;
import org.jasig.cas.authentication.HandlerResult;
import org.jasig.cas.authentication.principal.DefaultPrincipalFactory;

public class TokenAuthHandler implements TokenVerifierService, AuthenticationHandler {

	private static final String[] CLAIMS = {"key", "sessionid", "md5", "username"};

	private Map<String, String> keys;

	public void setKeys(Map<String, String> keys) {
		this.keys = keys;
	}

	@Override
	public HandlerResult verifiyTokenData(TokenCredentials credential) throws Exception {
		Properties claims = new Properties();
		try {
			claims.load(new StringReader(Crypto.decryptWithKey(credential.getToken(), keys.get(credential.getService()))));
		} catch (Exception e) {
			return null;
		}
		String expires = claims.getProperty("expires");
		if (!credential.getId().equals(claims.getProperty("username")) || expires == null
				|| Long.parseLong(expires) < System.currentTimeMillis()) {
			return null;
		}
		List<MessageDescriptor> warnings = new ArrayList<MessageDescriptor>();
		for (String c : CLAIMS) {
			if (claims.getProperty(c) != null) {
				warnings.add(new DefaultMessageDescriptor(c, claims.getProperty(c), new Serializable[0]));
			}
		}
		return new DefaultHandlerResult(this, new BasicCredentialMetaData(credential),
				new DefaultPrincipalFactory().createPrincipal(credential.getId()), warnings);
	}

	@Override
	public HandlerResult authenticate(Credential credential) throws java.security.GeneralSecurityException {
		HandlerResult hr = null;
		if (credential instanceof TokenKeyCredential) {
			if (credential.getId() != null) {
				hr = new DefaultHandlerResult(this, new BasicCredentialMetaData(credential),
						new DefaultPrincipalFactory().createPrincipal(credential.getId()));
			}
		} else {
			try {
				hr = verifiyTokenData((TokenCredentials) credential);
			} catch (Exception e) {
				hr = null;
			}
		}
		if (hr == null) {
			throw new FailedLoginException("invalid token");
		}
		return hr;
	}

	@Override
	public boolean supports(Credential credential) {
		return credential instanceof TokenCredentials || credential instanceof TokenKeyCredential;
	}

	@Override
	public String getName() {
		return "tokenAuthHandler";
	}
}
