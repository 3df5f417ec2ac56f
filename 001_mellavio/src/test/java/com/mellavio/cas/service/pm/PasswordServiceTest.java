/*
 * Exercises the password service bean from the wired server context on a throwaway login: the
 * result each account flag gives at login, the refusal of a reused password, and two hand-run
 * harness contexts whose JMX MBeans must register and answer. wire() must run first, since every
 * test uses the static context, service and JdbcTemplate it sets. close() removes the test user
 * before closing the context. policy() is the usual entry point: it adds the user, optionally
 * changes one column, and returns the login's event id.
 */
package com.mellavio.cas.service.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mellavio.TestContext;
import com.mellavio.login.auth.entity.PwdException;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** The JPA password service as the server wires it, and the two hand-run harness contexts. */
public class PasswordServiceTest {

	/**
	 * Login id of the throwaway user; close() removes it so the next run can add it again.
	 */
	private static final int ID = 990011;
	private static GenericXmlApplicationContext ctx;
	private static PasswordService ps;
	private static JdbcTemplate db;

	@BeforeClass
	public static void wire() {
		ctx = TestContext.server();
		ps = ctx.getBean("pwdService", PasswordService.class);
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
	}

	@AfterClass
	public static void close() {
		TestContext.removeUser(db, ID);
		ctx.close();
	}

	/**
	 * Adds the user with the known good password, then, when update is non-null, puts it as the
	 * SET list of an update that joins xemployee and xlogin on npp, so a fragment may set columns
	 * of either table through the xe and xl aliases.
	 */
	private String policy(String password, String update) {
		TestContext.addUser(db, ID, "G00d#Pass1");
		if (update != null) {
			db.update("update xemployee xe inner join xlogin xl on xl.npp = xe.npp set " + update + " where xl.loginid=?", ID);
		}
		return login(password);
	}

	/**
	 * Turns the checked PwdException into an AssertionError, so a thrown exception fails the test
	 * instead of reading as a result; the value returned is the id of the event the service gives
	 * back.
	 */
	private String login(String password) {
		try {
			return ps.login(ID, password).getId();
		} catch (PwdException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads the failed-login counter from xlogin, the table the xl alias in policy() stands for.
	 */
	private int failed() {
		return db.queryForObject("select failed from xlogin where loginid=?", Integer.class, ID);
	}

	@Test
	public void eachRuleOfThePolicy() {
		// A wrong password gives error and sets the counter to 1; with failed at 3 the right
		// password still gives error, while at 2 it gives success and the counter returns to 0.
		assertEquals("error", policy("wrong", null));
		assertEquals(1, failed());
		assertEquals("error", policy("G00d#Pass1", "xl.failed=3"));
		assertEquals("error", policy("G00d#Pass1", "xl.active=0"));
		assertEquals("error", policy("G00d#Pass1", "xe.enabled=0"));
		assertEquals("actionRequired", policy("G00d#Pass1", "xe.cpwd=1"));
		assertEquals("actionRequired", policy("G00d#Pass1", "xe.passwordExpired=now() - interval 1 day"));
		assertEquals("actionRequired", policy("G00d#Pass1", "xl.expired=now() - interval 1 day"));
		// Writes the password column directly, so the login below runs against a stored value the
		// password rules would refuse.
		db.update("update xemployee set password='weakpass' where npp=?", String.valueOf(ID));
		assertEquals("actionRequired", login("weakpass"));
		assertEquals("success", policy("G00d#Pass1", "xl.failed=2"));
		assertEquals(0, failed());
		// Once the user row is gone, login still returns error rather than throwing.
		TestContext.removeUser(db, ID);
		assertEquals("error", login("G00d#Pass1"));
	}

	@Test
	public void aReusedPasswordIsRefused() throws Exception {
		TestContext.addUser(db, ID, "G00d#Pass1");
		// The clear value is what lands in xemployee.password, which the next line checks; npp
		// holds the id as a string.
		ps.setPasswordClear(ID, "N3w#Pass1");
		assertEquals("N3w#Pass1", db.queryForObject("select password from xemployee where npp=?", String.class, String.valueOf(ID)));
		try {
			// Setting the same value a second time must throw PwdException carrying at least one
			// message.
			ps.setPasswordClear(ID, "N3w#Pass1");
			fail("reused password accepted");
		} catch (PwdException e) {
			assertTrue(e.getLmsg().size() > 0);
		}
	}

	@Test
	public void harnessContextsLoadWithTheirMBeans() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Each harness context lives only inside its try block and is closed before the next one
		// is opened.
		try (ClassPathXmlApplicationContext jsession = new ClassPathXmlApplicationContext("com/mellavio/cas/test/JSession/config/min-test-context.xml")) {
			assertTrue(mbs.isRegistered(new ObjectName("mbeans:name=xtestService")));
			// The signature array must name the operation's parameter types for the platform
			// server to find checkSession.
			mbs.invoke(new ObjectName("mbeans:name=xtestService"), "checkSession", new Object[] {"10001", "127.0.0.1"},
					new String[] {"java.lang.String", "java.lang.String"});
		}
		try (ClassPathXmlApplicationContext mail = new ClassPathXmlApplicationContext("com/mellavio/cas/local/config/min-mail-context.xml")) {
			assertTrue(mbs.isRegistered(new ObjectName("mbeans.mail:name=testService")));
			assertTrue(mbs.isRegistered(new ObjectName("mbeans.abcd:name=pwdService")));
			assertTrue(mbs.isRegistered(new ObjectName("mbeans:name=xtestService")));
			// The harness's login operation takes only a password, so user 11341 is added with
			// that password before the call and removed after it.
			TestContext.addUser(db, 11341, "G00d#Pass1");
			assertEquals(Boolean.TRUE, mbs.invoke(new ObjectName("mbeans:name=xtestService"), "login", new Object[] {"G00d#Pass1"},
					new String[] {"java.lang.String"}));
			TestContext.removeUser(db, 11341);
		}
	}
}
