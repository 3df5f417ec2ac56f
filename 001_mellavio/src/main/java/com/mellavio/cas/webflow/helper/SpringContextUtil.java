/*
 * Spring calls setApplicationContext when it creates this component, and the context is kept in a
 * static field. Code that Spring does not manage can then read it from there.
 */
package com.mellavio.cas.webflow.helper;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the application context for classes that Spring does not create.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	/**
	 * Returns null until Spring has created this bean.
	 */
	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
