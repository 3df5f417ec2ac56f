/*
 * Maps one row of the xemployee table as a JPA entity keyed by npp. It holds account flags, two
 * expiry dates, a flag that forces a password change and a password history. The history list is
 * stored in one column: the nested converter writes it with ListUtils.getString and reads it back
 * with ListUtils.getList, so the column format is whatever those two helpers agree on.
 */
package com.mellavio.cas.entity;

import com.mellavio.tools.util.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Converter;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="xemployee")
public class Xemployee implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The key has no generated value, so npp must be set before the entity is persisted.
	 */
	@Id
	private String npp;

	private String password;

	/**
	 * active, enabled and cpwdNextLogin all start false, so a new entity is inactive and disabled
	 * until its setters say otherwise.
	 */
	@Column(name="active")
	private boolean active = false;

	@Column(name="enabled")
	private boolean enabled = false;

	private Date expired;

	private Date passwordExpired;

	/**
	 * The column is named cpwd, not after the field.
	 */
	@Column(name="cpwd")
	private boolean cpwdNextLogin = false;

	/**
	 * Starts as an empty list rather than null, and the converter stores the whole list as one
	 * column value.
	 */
	@Convert(converter=CommaListConverter.class)
	private List<String> passwordHistory = new ArrayList<String>();

	public String getNpp() { return npp; }
	public void setNpp(String npp) { this.npp = npp; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public Date getExpired() { return expired; }
	public void setExpired(Date expired) { this.expired = expired; }
	public Date getPasswordExpired() { return passwordExpired; }
	public void setPasswordExpired(Date passwordExpired) { this.passwordExpired = passwordExpired; }
	public boolean isCpwdNextLogin() { return cpwdNextLogin; }
	public void setCpwdNextLogin(boolean cpwdNextLogin) { this.cpwdNextLogin = cpwdNextLogin; }
	public List<String> getPasswordHistory() { return passwordHistory; }
	public void setPasswordHistory(List<String> passwordHistory) { this.passwordHistory = passwordHistory; }

	/** The password history is a comma list in its column (a raw List: Hibernate 4.3 takes no generic type here). */
	@Converter
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static class CommaListConverter implements AttributeConverter<List, String> {
		@Override
		public String convertToDatabaseColumn(List list) {
			return ListUtils.getString(list);
		}

		// Reads the column back through the same helper class that wrote it, so both directions
		// must change together.
		@Override
		public List convertToEntityAttribute(String column) {
			return ListUtils.getList(column);
		}
	}
}
