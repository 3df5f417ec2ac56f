/*
 * Integration tests that load the server's bean files through TestContext and drive three guards
 * directly. The fingerprint filter runs with a fake chain whose status the test chooses. The
 * session-control action runs with mocked flow contexts. The password-policy action runs against
 * xemployee rows written just before. Fingerprints and user ids carry a per-run suffix, so
 * counters and sessions left by earlier runs do not collide. The fixed login ID is removed after
 * the class. The database and the other services the context connects to must be running.
 */
package com.mellavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellavio.login.auth.entity.CasEndPointCredential;
import com.mellavio.login.auth.object.JSession;
import com.mellavio.login.auth.process.IdLoginOtherTermException;
import com.mellavio.login.auth.process.SessionControlAction;
import com.mellavio.login.auth.process.TermUsedByOtherIdException;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.test.MockRequestContext;

/** The login guards as the server wires them: fingerprint filter, session control, password policy. */
public class LoginGuardsTest {

	private static final int ID = 990003;
	private static GenericXmlApplicationContext ctx;
	private static JdbcTemplate db;
	/**
	 * nanoTime in base 36 gives a short suffix that differs between runs.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	@BeforeClass
	public static void wire() {
		ctx = TestContext.server();
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
	}

	@AfterClass
	public static void close() {
		TestContext.removeUser(db, ID);
		ctx.close();
	}

	/**
	 * The chain lambda stands in for the login and sets the status given as answer. The filter
	 * thus sees a failure (401) or a success (200 or 302). A refusal shows as 403, a status the
	 * chain would not have set.
	 */
	private int submit(String fingerprint, String userid, int answer) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/login");
		req.setParameter("_eventId", "submit");
		if (fingerprint != null) req.setParameter("fingerprint", fingerprint);
		req.setParameter("username", userid);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		ctx.getBean("fingerPrintFilter", Filter.class).doFilter(req, resp, (rq, rs) -> ((MockHttpServletResponse) rs).setStatus(answer));
		return resp.getStatus();
	}

	@Test
	public void fingerprintFilterRefusesAfterThreeFailuresAndASuccessResets() throws Exception {
		String fp = "fp-" + RUN, user = "u1" + RUN;
		assertEquals(401, submit(fp, user, 401));
		assertEquals(401, submit(fp, user, 401));
		// Two failures, then a success. Three more failures are needed before the refusal below,
		// so the success must have reset the count.
		assertEquals(302, submit(fp, user, 302));
		assertEquals(401, submit(fp, user, 401));
		assertEquals(401, submit(fp, user, 401));
		assertEquals(401, submit(fp, user, 401));
		// The fourth submit after three failures gets 403, although the chain would answer 200.
		assertEquals(403, submit(fp, user, 200));
		// the user id is refused from another browser once it reaches three failures
		String user2 = "u2" + RUN;
		// Three failures for user2, each from a different fingerprint, so the count follows the
		// user id. A fourth browser is then refused.
		for (int i = 0; i < 2; i++) assertEquals(401, submit("fpa" + i + RUN, user2, 401));
		assertEquals(401, submit("fpc" + RUN, user2, 401));
		assertEquals(403, submit("fpd" + RUN, user2, 200));
		// browsers without a fingerprint share no counter, nor does a fingerprint that equals a user id
		for (int i = 0; i < 3; i++) assertEquals(401, submit(null, "v" + i + RUN, 401));
		assertEquals(200, submit(null, "u3" + RUN, 200));
		// Three failures under fingerprint u4RUN still leave user id u4RUN allowed with 200.
		// Fingerprint counts and user-id counts are kept apart.
		for (int i = 0; i < 3; i++) assertEquals(401, submit("u4" + RUN, "w" + i + RUN, 401));
		assertEquals(200, submit("fpe" + RUN, "u4" + RUN, 200));
	}

	/**
	 * Puts the remote address on the servlet request and the credential in flow scope under
	 * "credential", where the actions read them.
	 */
	private MockRequestContext flow(String userid, String password, String address) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setRemoteAddr(address);
		MockRequestContext rc = new MockRequestContext();
		rc.setExternalContext(new ServletExternalContext(new MockServletContext(), req, new MockHttpServletResponse()));
		CasEndPointCredential c = new CasEndPointCredential();
		c.setUsername(userid);
		c.setPassword(password);
		rc.getFlowScope().put("credential", c);
		return rc;
	}

	@Test
	public void oneSessionPerUserIdAndPerAddress() {
		SessionControlAction sc = ctx.getBean("sessionControlAction", SessionControlAction.class);
		String a = "10." + (System.nanoTime() % 250) + ".0.1", b = a.replace(".0.1", ".0.2");
		String id = "s" + RUN;
		MockRequestContext rc = flow(id, "x", a);
		assertEquals("success", sc.submit(rc, rc.getMessageContext()).getId());
		rc = flow(id, "x", a);
		// Logging in again with the same id from the same address is accepted.
		assertEquals("success", sc.submit(rc, rc.getMessageContext()).getId());

		rc = flow(id, "x", b);
		// The same id from the other address fails. The flash scope holds the existing session,
		// still at address a.
		Event e = sc.submit(rc, rc.getMessageContext());
		assertEquals("authenticationFailure", e.getId());
		assertTrue(e.getAttributes().get("error") instanceof IdLoginOtherTermException);
		assertEquals(a, ((JSession) rc.getFlashScope().get("jsessionControl")).getClientIP());

		rc = flow("t" + RUN, "x", a);
		// A different id from address a is refused, because that address already has a session for
		// id.
		e = sc.submit(rc, rc.getMessageContext());
		assertTrue(e.getAttributes().get("error") instanceof TermUsedByOtherIdException);
		assertEquals(id, ((JSession) rc.getFlashScope().get("jsessionControl")).getUserid());
	}

	/**
	 * Recreates the user with this password, then applies one SET fragment such as "cpwd=1" to its
	 * xemployee row. lastFlash keeps the context so the test can read the flash scope afterwards.
	 */
	private Event policy(String password, String update) throws Exception {
		TestContext.addUser(db, ID, password);
		db.update("update xemployee set " + update + " where npp=?", String.valueOf(ID));
		MockRequestContext rc = flow(String.valueOf(ID), password, "127.0.0.1");
		Event e = ctx.getBean("passwordPolicyEnforcementAction", AbstractAction.class).execute(rc);
		lastFlash = rc;
		return e;
	}

	private MockRequestContext lastFlash;

	@Test
	public void passwordPolicyAfterAGoodLogin() throws Exception {
		// cpwd=0 and a password valid for 30 days: nothing to do.
		assertEquals("success", policy("Secr3t#123", "cpwd=0").getId());

		// cpwd=1 demands a password change before the login completes.
		assertEquals("actionRequired", policy("Secr3t#123", "cpwd=1").getId());
		assertEquals("forceChangePassword", lastFlash.getFlashScope().get("pmTask"));

		// Six hours left fails the login and still asks for a change.
		assertEquals("authenticationFailure", policy("Secr3t#123", "passwordExpired=now() + interval 6 hour").getId());
		assertEquals("forceChangePassword", lastFlash.getFlashScope().get("pmTask"));

		// 48 hours and 5 minutes left gives a warning of 48 whole hours. The extra 5 minutes keep
		// the count from dropping to 47 while the test runs.
		assertEquals("showWarning", policy("Secr3t#123", "passwordExpired=now() + interval 48 hour + interval 5 minute").getId());
		assertEquals(48, lastFlash.getFlashScope().get("expireHours"));

		// A password that fails the policy still needs action, but sets no pmTask.
		assertEquals("actionRequired", policy("weakpassword", "cpwd=0").getId());
		assertNull(lastFlash.getFlashScope().get("pmTask"));
	}
}
