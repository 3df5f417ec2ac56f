/*
 * Calls the database authentication handler bean directly with a username and password and watches
 * the xemployee and xlogin rows it reads and writes: the fail counter, the lock, the next allowed
 * attempt and the expiry dates. Each test adds the user, edits columns with plain SQL, and checks
 * which exception class the handler throws. close() removes the user before closing the shared
 * context.
 */
package com.mellavio.login.auth.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mellavio.TestContext;

import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.sql.DataSource;

import org.jasig.cas.authentication.AuthenticationHandler;
import org.jasig.cas.authentication.UsernamePasswordCredential;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class QueryDatabaseAuthenticationHandlerTest {

	private static final int ID = 990001;
	private static GenericXmlApplicationContext ctx;
	private static AuthenticationHandler handler;
	private static JdbcTemplate db;

	@BeforeClass
	public static void wire() {
		ctx = TestContext.server();
		handler = ctx.getBean("queryDatabaseAuthenticationHandler", AuthenticationHandler.class);
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
	}

	@AfterClass
	public static void close() {
		TestContext.removeUser(db, ID);
		ctx.close();
	}

	private void login(String password) throws Exception {
		handler.authenticate(new UsernamePasswordCredential(String.valueOf(ID), password));
	}

	private int failCount() {
		return db.queryForObject("select failCount from xemployee where npp=?", Integer.class, String.valueOf(ID));
	}

	/**
	 * fail() throws AssertionError, which is not an Exception, so an accepted login passes through
	 * the catch; otherwise the thrown class must match, and its name is the failure message.
	 */
	private void refused(String password, Class<?> expected) throws Exception {
		try {
			login(password);
			fail("login accepted");
		} catch (Exception e) {
			assertTrue(e.getClass().getName(), expected.isInstance(e));
		}
	}

	@Test
	public void passwordLoginCountsFailuresAndResetsThemOnSuccess() throws Exception {
		TestContext.addUser(db, ID, "Secret12345");
		refused("wrong", FailedLoginException.class);
		assertEquals(1, failCount());
		// a login name with letters, or an id with no login, is not found
		TestContext.removeUser(db, ID + 90);
		for (String name : new String[] {"user" + ID, String.valueOf(ID + 90)}) {
			try {
				handler.authenticate(new UsernamePasswordCredential(name, "Secret12345"));
				fail(name + " accepted");
			} catch (AccountNotFoundException e) {
				// A name that is not found leaves the user's counter at 1.
				assertEquals(1, failCount());
			}
		}
		assertEquals(String.valueOf(ID),
				handler.authenticate(new UsernamePasswordCredential(String.valueOf(ID), "Secret12345")).getPrincipal().getId());
		// A correct password returns the id as principal and resets the counter from 1 to 0.
		assertEquals(0, failCount());
	}

	@Test
	public void lockedDelayedAndExpiredLoginsAreRefused() throws Exception {
		TestContext.addUser(db, ID, "Secret12345");
		db.update("update xemployee set locked=1 where npp=?", String.valueOf(ID));
		refused("Secret12345", AccountLockedException.class);

		db.update("update xemployee set locked=0, failCount=2, nextAllowedAttempt=now() + interval 5 minute where npp=?", String.valueOf(ID));
		// With failCount 2 and the next allowed attempt 5 minutes away, even the right password
		// gets LoginDelayException, and the count stays at 2.
		refused("Secret12345", LoginDelayException.class);
		assertEquals(2, failCount());

		db.update("update xemployee set failCount=0, expired=now() - interval 1 day where npp=?", String.valueOf(ID));
		refused("Secret12345", CasExpiredException.class);

		db.update("update xemployee set expired=now() + interval 1 day where npp=?", String.valueOf(ID));
		// An expiry in the future on xemployee does not help: the past expiry on xlogin alone is
		// enough for CasExpiredException.
		db.update("update xlogin set expired=now() - interval 1 day where loginid=?", ID);
		refused("Secret12345", CasExpiredException.class);
	}

	@Test
	public void lockedOncePastTheFailureLimit() throws Exception {
		TestContext.addUser(db, ID, "Secret12345");
		// Starting from 5 failures, one more wrong password gives FailedLoginException and sets
		// locked to 1.
		db.update("update xemployee set failCount=5 where npp=?", String.valueOf(ID));
		refused("wrong", FailedLoginException.class);
		assertEquals(1, (int) db.queryForObject("select locked from xemployee where npp=?", Integer.class, String.valueOf(ID)));
	}
}
