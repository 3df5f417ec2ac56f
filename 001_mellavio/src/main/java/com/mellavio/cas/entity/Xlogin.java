/*
 * JPA entity for a row of the xlogin table. It holds a login's expiry, enabled and active flags,
 * failed count and last login, and links to one Xemployee through the npp column.
 */
package com.mellavio.cas.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.springframework.format.annotation.DateTimeFormat;

@Entity
@Table(name="xlogin")
public class Xlogin implements Serializable {
	/**
	 * The id has no generation strategy, so loginid must be set before persisting.
	 */
	@Id
	private Integer loginid;

	/**
	 * The pattern only governs Spring's text binding of the date; persistence ignores it.
	 */
	@DateTimeFormat(pattern="dd/MM/yyyy")
	private Date expired;

	/**
	 * Loaded eagerly with the login, and merged or persisted along with it.
	 */
	@ManyToOne(fetch=FetchType.EAGER, cascade={CascadeType.MERGE, CascadeType.PERSIST})
	@JoinColumn(name="npp")
	private Xemployee xemployee;

	/**
	 * A new instance starts disabled, inactive and with zero failures before any value is set.
	 */
	@Column(name="enabled")
	private boolean enabled = false;

	@Column(name="active")
	private boolean active = false;

	@Column(name="failed")
	private int failed = 0;

	@DateTimeFormat(pattern="dd/MM/yyyy")
	private Date lastLogin;

	public Integer getLoginid() {
		return loginid;
	}
	public void setLoginid(Integer loginid) {
		this.loginid = loginid;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public Date getExpired() {
		return expired;
	}
	public void setExpired(Date expired) {
		this.expired = expired;
	}
	public Xemployee getXemployee() {
		return xemployee;
	}
	public void setXemployee(Xemployee xemployee) {
		this.xemployee = xemployee;
	}
	public int getFailed() {
		return failed;
	}
	public void setFailed(int failed) {
		this.failed = failed;
	}
	public Date getLastLogin() {
		return lastLogin;
	}
	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
}
