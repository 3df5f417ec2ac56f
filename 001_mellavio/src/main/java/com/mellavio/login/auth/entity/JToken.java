/*
 * A mutable, Serializable bean for one issued token. It holds the npp and e-mail, hashes for
 * mobile, e-mail and IP, a mode, an apps value, a password hash, and the token store in two forms.
 */
package com.mellavio.login.auth.entity;

import com.mellavio.login.auth.token.TokenStore;

import java.io.Serializable;

/**
 * A token handed to a user (by mail, SMS or OTP) to prove who they are, with the target
 * application's password kept in transit.
 */
public class JToken implements Serializable {
	private static final long serialVersionUID = 1L;

	private String npp;
	private String email;
	private String mobileHash;
	private String emailhash;
	private String iphash;
	private String mode;
	private String apps;
	private String passHash;
	/**
	 * tokenStoreStr and tokenStore are not kept in step here. JTokenDAO.enrichToken fills the
	 * object from the string and save writes the object back as the string, so changing one leaves
	 * the other stale until one of those calls runs.
	 */
	private String tokenStoreStr;
	private TokenStore tokenStore;

	public String getNpp() { return npp; }
	public void setNpp(String npp) { this.npp = npp; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getMobileHash() { return mobileHash; }
	public void setMobileHash(String mobileHash) { this.mobileHash = mobileHash; }
	public String getEmailhash() { return emailhash; }
	public void setEmailhash(String emailhash) { this.emailhash = emailhash; }
	public String getIphash() { return iphash; }
	public void setIphash(String iphash) { this.iphash = iphash; }
	public String getMode() { return mode; }
	public void setMode(String mode) { this.mode = mode; }
	public String getApps() { return apps; }
	public void setApps(String apps) { this.apps = apps; }
	public String getPassHash() { return passHash; }
	public void setPassHash(String passHash) { this.passHash = passHash; }
	public String getTokenStoreStr() { return tokenStoreStr; }
	public void setTokenStoreStr(String tokenStoreStr) { this.tokenStoreStr = tokenStoreStr; }
	public TokenStore getTokenStore() { return tokenStore; }
	public void setTokenStore(TokenStore tokenStore) { this.tokenStore = tokenStore; }
}
