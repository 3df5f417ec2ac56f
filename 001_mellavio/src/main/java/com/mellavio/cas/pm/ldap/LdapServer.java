/*
 * Declares the directory operations that password management relies on: modifying entries, setting
 * and checking user passwords, and reading or storing security challenges, either per user or as a
 * default.
 */
package com.mellavio.cas.pm.ldap;

import com.mellavio.cas.pm.flow.SecurityChallenge;

import javax.naming.directory.ModificationItem;

public interface LdapServer {

	 void ldapModify(String dn, ModificationItem[] mod);
	 
	 void setPassword(String username, String password);
	 
	 boolean verifyPassword(String username, String password);
	 
	 SecurityChallenge getUserSecurityChallenge(String username, String salt);
	 
	 void setUserSecurityChallenge(String username, SecurityChallenge sc);
	 
	 SecurityChallenge getDefaultSecurityChallenge(String salt);
	 
	 public String getDescription();
}
