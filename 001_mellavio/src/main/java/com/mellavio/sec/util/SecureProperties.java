package com.mellavio.sec.util;

import java.util.Properties;

/**
 * Secrets kept out of the bean definitions, such as the database password.
 */
public class SecureProperties {

	private Properties properties = new Properties();

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getProperties(String key) {
		return properties.getProperty(key);
	}
}
