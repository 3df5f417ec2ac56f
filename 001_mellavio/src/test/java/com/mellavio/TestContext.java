package com.mellavio;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The server's own bean files, loaded with its WEB-INF/cas.properties, against the services that
 * bin/services starts (MariaDB, memcached, ActiveMQ).
 */
public final class TestContext {

	private static final String WEB_INF = "src/main/webapp/WEB-INF/";

	private TestContext() {
	}

	/** Files under WEB-INF, or "classpath:" test files. */
	public static GenericXmlApplicationContext load(String... files) {
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		PropertySourcesPlaceholderConfigurer props = new PropertySourcesPlaceholderConfigurer();
		props.setLocation(new FileSystemResource(WEB_INF + "cas.properties"));
		ctx.addBeanFactoryPostProcessor(props);
		for (String f : files) {
			ctx.load(f.startsWith("classpath:") ? new ClassPathResource(f.substring(10)) : new FileSystemResource(WEB_INF + f));
		}
		ctx.refresh();
		return ctx;
	}

	/** The project's server bean files, with what CAS and the component scan give them. */
	public static GenericXmlApplicationContext server() {
		return load("spring-configuration/securityLoginContext.xml", "spring-configuration/securityServices.xml",
				"classpath:cas-host-test.xml");
	}

	/** A login and its employee, both valid for a year, password valid for 30 days. */
	public static void addUser(JdbcTemplate db, int loginid, String password) {
		removeUser(db, loginid);
		db.update("insert into xemployee (npp, name, password, email, mobileNumber, expired, passwordExpired)"
				+ " values (?, 'Test User', ?, 'user@localhost', '0811111111', now() + interval 1 year, now() + interval 30 day)",
				String.valueOf(loginid), password);
		db.update("insert into xlogin (loginid, npp, expired) values (?, ?, now() + interval 1 year)", loginid, String.valueOf(loginid));
	}

	public static void removeUser(JdbcTemplate db, int loginid) {
		String id = String.valueOf(loginid);
		db.update("delete from xlogin where loginid=?", loginid);
		db.update("delete from attrs where npp=?", id);
		db.update("delete from epfinger where userid=?", loginid);
		db.update("delete from xemployee where npp=?", id);
	}
}
