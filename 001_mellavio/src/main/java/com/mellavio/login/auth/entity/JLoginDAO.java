/*
 * Data access contract for logins. It covers lookups by id or npp, recording failed and successful
 * attempts on either an object or an id, attempt delays, password change and set, attribute reads
 * and writes chosen by isBin, saving and initialising logins, app privileges, device risk and
 * fingerprint records.
 */
package com.mellavio.login.auth.entity;

import com.mellavio.cas.pm.exception.UserIdException;

import java.util.List;
import java.util.Map;

public interface JLoginDAO {

	JLogin findById(int loginid);

	JLogin findByNpp(String npp);

	void markFail(JLogin jl, int nextMin);

	void markFail(int loginid, int nextMin);

	void markSuccess(JLogin jl);

	void markSuccess(int loginid);

	boolean delayAttempt(int loginid) throws UserIdException;

	void changePasswordClear(int loginid, String oldPassword, String newPassword) throws PwdException;

	void setPasswordClear(String npp, String newPassword) throws PwdException;

	Map<String, Object> getAttrsMap(boolean isBin, String npp, List<String> names);

	Object getAttr(boolean isBin, String npp, String name);

	void updateAttrs(boolean isBin, String npp, String name, Object value);

	void saveLogin(JLogin jl);

	void initLogin(Integer loginid);

	void setCpwd(String npp, boolean cpwd);

	List<Map<String, String>> getAppsPriv(int loginid);

	int getDeviceRiskRating(CasEndPointCredential epc);

	void updateFinger(int userid, String finger, String remoteAddr, boolean valid);
}
