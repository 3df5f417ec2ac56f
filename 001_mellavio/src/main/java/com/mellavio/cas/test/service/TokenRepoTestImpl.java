/*
 * Exposes JMX operations that exercise token storage, token lookup and batch reading against fixed
 * inputs. testToken61017 looks up a JToken by a fixed email hash and, if the record has no stored
 * token string yet, attaches a TokenStore with two target entries and saves it. readToken61017
 * reads that record back once a stored string exists. readBatchRequest loads request auth data
 * from a spreadsheet, and readToken asks the SecurityTokenService for a pass. The operations share
 * only the injected services and the static ObjectMapper.
 */
package com.mellavio.cas.test.service;

import com.mellavio.cas.batch.xls.object.ReqAuth;
import com.mellavio.cas.batch.xls.tools.XlsBatchService;
import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.login.auth.token.TokenStore;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Controller;

@Named("tokenRepoInvoker")
@Controller
@ManagedResource(objectName = "mbeans.sms:name=tokenRepoInvoker", description = "SMS Invoker.")
public class TokenRepoTestImpl {
	private static final Logger logger = LoggerFactory.getLogger(TokenRepoTestImpl.class);
	/**
	 * Static, so every instance and call shares it; only readToken uses it, to turn map keys into
	 * JSON.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	
	@Autowired
	private JTokenDAO jtokenDao;
	@Autowired
	private XlsBatchService xlsBatchService;
	/**
	 * Picks the SecurityTokenService bean named securityTokenHandlerAction.
	 */
	@Autowired
	@Qualifier("securityTokenHandlerAction")
	private SecurityTokenService securityToken;
	
	@ManagedOperation
	public void testToken61017() {
		JToken jt = jtokenDao.findByEmailHash("se1hcqt8gfpetlkxeolwd5454lai84lg1eqb4wpq");
		// Writes only when no token string is stored, so an existing store on the record is left
		// in place.
		if (jt != null && jt.getTokenStoreStr() == null) {
			TokenStore ts = new TokenStore();
			ts.setClassName("AnyClass");

			Map<String, String> map = new HashMap<String, String>();
			// key is Target, value is a string saparated userid, auth type and secrete string. e.g.: abc;p;000000 || abc;e64;adcsfdfsf
			map.put("apps1", "userid1;p;abcdefgh");
			map.put("apps2", "userid;e64;YSMhJiMlQCI7");
			ts.setMap(map);

			ts.setUpdate(true);
			jt.setTokenStore(ts);
			jtokenDao.save(jt);
		}
	}
	
	@ManagedOperation
	public void readToken61017() {
		JToken jt = jtokenDao.findByEmailHash("se1hcqt8gfpetlkxeolwd5454lai84lg1eqb4wpq");
		if (jt != null && jt.getTokenStoreStr() != null) {
			// enrichToken runs before getTokenStore() is read; the map that gets logged is
			// whatever the DAO leaves on the token.
			jtokenDao.enrichToken(jt);
			logger.debug(jt.getTokenStore().getMap().toString());
		}
	}
	
	/**
	 * Decodes each value from Base64 and builds a String with the platform default charset,
	 * keeping keys as they are; for example "YQ==" becomes "a". A value that is not valid Base64
	 * throws IllegalArgumentException.
	 */
	private Map<String, String> decBase64(Map<String, String> src) {
		Map<String, String> ret = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : src.entrySet()) {
			ret.put(entry.getKey(), new String(Base64.getDecoder().decode(entry.getValue())));
		}
		return ret;
	}
	
	/**
	 * Does the reverse of decBase64, encoding each value's default-charset bytes; for example "a"
	 * becomes "YQ==".
	 */
	private Map<String, String> enBase64(Map<String, String> src) {
		Map<String, String> ret = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : src.entrySet()) {
			ret.put(entry.getKey(), Base64.getEncoder().encodeToString(entry.getValue().getBytes()));
		}
		return ret;
	}
	
	@ManagedOperation
	public void readBatchRequest() {
		try {
			// Any failure, including a missing file, is caught below and printed to standard error
			// rather than to the logger.
			Map<String, ReqAuth> lra = xlsBatchService.getRequestAuth("f://tmp/tmp1/BatchPass.xlsx");
			logger.debug(lra.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@ManagedOperation
	public void readToken() {
		// All four keys are present, but target is mapped to null, which HashMap allows.
		Map<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("npp", "61017");
		reqMap.put("target", null);
		reqMap.put("ehash", "se1hcqt8gfpetlkxeolwd5454lai84lg1eqb4wpq");
		reqMap.put("mhash", "686134");
		try {
			// The result may be null, a String, a TokenStore or any other object, and each case is
			// handled below.
			Object passToken = securityToken.getPass(reqMap);
			if (passToken != null) {
				// A String result also reaches the else branch below, since it is not a
				// TokenStore.
				// The stored secrets are not written to the log, only what was read.
				if (passToken instanceof String) {
					logger.info("password read");
				}
				if (passToken instanceof TokenStore) {
					// Only the map's keys are written as JSON; its values and the other TokenStore
					// fields are not logged.
					String jsonpass = mapper.writeValueAsString(((TokenStore)passToken).getMap().keySet());
					logger.info(jsonpass);
				} else {
					logger.info(passToken.getClass().getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
