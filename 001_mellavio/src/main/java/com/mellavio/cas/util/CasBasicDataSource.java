/*
 * Extends the DBCP BasicDataSource so that the connection password comes from SecureProperties,
 * looked up under a configurable key. The lookup happens when the pool is created.
 */
package com.mellavio.cas.util;

import com.mellavio.sec.util.SecureProperties;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CasBasicDataSource extends BasicDataSource {
	@Autowired
	@Qualifier("secureProp")
	SecureProperties secureProp;
	
	/**
	 * Defaults to "password"; it must be changed with setPasskey before the pool is created to
	 * take effect.
	 */
	String passkey = "password";

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Returns null instead of a java.util.logging parent logger.
		return null;
	}

	// resolve the password from the secure properties before the pool is created
	@Override
	protected synchronized DataSource createDataSource() throws SQLException {
		// Sets the password just before the superclass builds the pool, so the new connections use
		// it.
		super.setPassword(secureProp.getProperties(passkey));
		return super.createDataSource();
	}

	public void setPasskey(String passkey) {
		this.passkey = passkey;
	}
}
