/*
 * Data access contract for tokens. It covers lookups by e-mail hash, by npp with optional target,
 * flag and hashes, and by e-mail hash with an address, as well as enriching and saving tokens, the
 * transit password for a target and attribute values.
 */
package com.mellavio.login.auth.entity;

public interface JTokenDAO {

	JToken findByEmailHash(String ehash);

	JToken findByNpp(String npp);

	JToken findByNpp(String npp, String target);

	JToken findByNpp(String npp, String target, Integer flag);

	JToken findByNppAppsFhash(String npp, String target, String ehash, String mhash, int flag);

	JToken findForFlag(String ehash, String ipaddress);

	/** Fills tokenStore from tokenStoreStr. */
	void enrichToken(JToken jt);

	void satitize(JToken jt);

	/** Saves the token, its tokenStore written as tokenStoreStr. */
	void save(JToken jt);

	void setTransitRepo(String npp, String target, String encPass);

	void updateAttrsValue(String npp, String name, String value);
}
