/*
 * A mutable, Serializable bean. It holds a login id and npp, the name, password and e-mail,
 * account and lock flags, a fail count with the next allowed attempt, three expiry dates, the
 * password history, mobile numbers and a position code.
 */
package com.mellavio.login.auth.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A login (xlogin) joined to its employee (xemployee), as the row mappers read it.
 */
public class JLogin implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * loginid is the value that the id-based JLoginDAO methods take; npp is the value for
	 * findByNpp.
	 */
	private int loginid;
	private String npp;
	private String name;
	private String password;
	private String email;
	private boolean active;
	private boolean enabled;
	/**
	 * locked, failCount and nextAllowedAttempt together hold lockout state; nothing in this class
	 * updates them.
	 */
	private boolean locked;
	/**
	 * Kept apart from enabled; this bean never combines the two flags.
	 */
	private boolean userEnabled;
	private boolean cpwd;
	private int failCount;
	private Date nextAllowedAttempt;
	private Date loginExpired;
	private Date userExpired;
	private Date passwordExpired;
	/**
	 * Held here as one string, whereas Xemployee keeps its history as a list through a converter.
	 */
	private String passwordHistory;
	/**
	 * May be null, because the bean sets no default list.
	 */
	private List<String> mobileNumber;
	private long positionCode;

	public int getLoginid() { return loginid; }
	public void setLoginid(int loginid) { this.loginid = loginid; }
	public String getNpp() { return npp; }
	public void setNpp(String npp) { this.npp = npp; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public boolean isLocked() { return locked; }
	public void setLocked(boolean locked) { this.locked = locked; }
	public boolean isUserEnabled() { return userEnabled; }
	public void setUserEnabled(boolean userEnabled) { this.userEnabled = userEnabled; }
	public boolean isCpwd() { return cpwd; }
	public void setCpwd(boolean cpwd) { this.cpwd = cpwd; }
	public int getFailCount() { return failCount; }
	public void setFailCount(int failCount) { this.failCount = failCount; }
	public Date getNextAllowedAttempt() { return nextAllowedAttempt; }
	public void setNextAllowedAttempt(Date nextAllowedAttempt) { this.nextAllowedAttempt = nextAllowedAttempt; }
	public Date getLoginExpired() { return loginExpired; }
	public void setLoginExpired(Date loginExpired) { this.loginExpired = loginExpired; }
	public Date getUserExpired() { return userExpired; }
	public void setUserExpired(Date userExpired) { this.userExpired = userExpired; }
	public Date getPasswordExpired() { return passwordExpired; }
	public void setPasswordExpired(Date passwordExpired) { this.passwordExpired = passwordExpired; }
	public String getPasswordHistory() { return passwordHistory; }
	public void setPasswordHistory(String passwordHistory) { this.passwordHistory = passwordHistory; }
	public List<String> getMobileNumber() { return mobileNumber; }
	public void setMobileNumber(List<String> mobileNumber) { this.mobileNumber = mobileNumber; }
	public long getPositionCode() { return positionCode; }
	public void setPositionCode(long positionCode) { this.positionCode = positionCode; }

	/**
	 * Prints only the id, npp, name, lock flag, fail count and cpwd, leaving out the password,
	 * e-mail, mobile numbers and dates.
	 */
	@Override
	public String toString() {
		return "JLogin[loginid=" + loginid + ", npp=" + npp + ", name=" + name + ", locked=" + locked
				+ ", failCount=" + failCount + ", cpwd=" + cpwd + "]";
	}
}
