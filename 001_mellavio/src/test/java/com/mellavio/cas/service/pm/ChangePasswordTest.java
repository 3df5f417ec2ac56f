/*
 * Runs the change-password flow against a directory server and the database. Setup binds to the
 * directory on localhost:10389 and recreates entries for two ids with the same directory password.
 * ID is added to the database by its test, while NEW_ID is removed so that its first successful
 * change imports it. change() drives the pm flow through TestContext.Browser and returns the view
 * shown. signIn() confirms a password through the database authentication handler.
 */
package com.mellavio.cas.service.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellavio.TestContext;
import com.mellavio.captcha.util.PwdEncoderUtil;
import com.mellavio.cas.pm.flow.model.ChangePasswordBean;
import com.mellavio.cas.pm.flow.model.NetIdBean;
import com.mellavio.login.auth.entity.JLoginDAO;

import com.unboundid.ldap.sdk.LDAPConnection;

import javax.sql.DataSource;

import org.jasig.cas.authentication.AuthenticationHandler;
import org.jasig.cas.authentication.UsernamePasswordCredential;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/** The change-password steps against the directory that bin/services starts, and MariaDB. */
public class ChangePasswordTest {

	private static final int ID = 990004, NEW_ID = 990005;
	private static GenericXmlApplicationContext ctx;
	private static LDAPPasswordAction action;
	private static JLoginDAO dao;
	private static JdbcTemplate db;
	private static LDAPConnection ldap;

	@BeforeClass
	public static void wire() throws Exception {
		ctx = TestContext.server();
		action = ctx.getBean("LDAPPasswordAction", LDAPPasswordAction.class);
		dao = ctx.getBean("jloginDao", JLoginDAO.class);
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
		ldap = new LDAPConnection("localhost", 10389, "cn=Directory Manager", "secret");
		for (int id : new int[] {ID, NEW_ID}) {
			// Deleting an entry left from an earlier run keeps the add from failing on an existing
			// entry.
			if (ldap.getEntry("uid=" + id + ",ou=people,dc=example,dc=com") != null) ldap.delete("uid=" + id + ",ou=people,dc=example,dc=com");
			ldap.add("dn: uid=" + id + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + id,
					"cn: Person " + id, "sn: Person" + id, "mail: p" + id + "@localhost", "userPassword: Dir3ct#ory");
		}
	}

	@AfterClass
	public static void close() {
		TestContext.removeUser(db, ID);
		TestContext.removeUser(db, NEW_ID);
		ldap.close();
		ctx.close();
	}

	private MockRequestContext flow(String username, String oldPassword, String captcha) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setRemoteAddr("10.1.1.1");
		req.getSession().setAttribute("CAPTCHA", PwdEncoderUtil.encode("ABC123", "10.1.1.1"));
		req.setParameter("recaptcha_response", captcha);
		MockRequestContext rc = new MockRequestContext();
		rc.setExternalContext(new ServletExternalContext(new MockServletContext(), req, new MockHttpServletResponse()));
		ChangePasswordBean b = new ChangePasswordBean();
		b.setUsername(username);
		b.setOldPassword(oldPassword);
		rc.getFlowScope().put("chgpwdBean", b);
		return rc;
	}

	/** The /cas/pm flow: the id, its directory password and the captcha, then the new password. */
	private String change(int id, String oldPassword, String captcha, String newPassword) {
		TestContext.Browser b = new TestContext.Browser(ctx, "pm");
		b.send();
		b.session.setAttribute("CAPTCHA", PwdEncoderUtil.encode("ABC123", "10.3.3.3"));
		String shown = b.send("_eventId", "submit", "username", String.valueOf(id), "oldPassword", oldPassword, "recaptcha_response", captcha);
		// The new password is sent only when the account step reaches newPasswordView; otherwise
		// the refusal view is returned as it is.
		return shown.equals("newPasswordView") ? b.send("_eventId", "submit", "newPassword", newPassword) : shown;
	}

	private void signIn(int id, String password) throws Exception {
		assertEquals(String.valueOf(id), ctx.getBean("queryDatabaseAuthenticationHandler", AuthenticationHandler.class)
				.authenticate(new UsernamePasswordCredential(String.valueOf(id), password)).getPrincipal().getId());
	}

	@Test
	public void theDirectoryVouchesForEachChangeAndForAnImportedId() throws Exception {
		TestContext.addUser(db, ID, "Dir3ct#ory");
		assertEquals("casPmSuccessView", change(ID, "Dir3ct#ory", "ABC123", "N3wPass#01"));
		assertEquals("casPmSuccessView", change(ID, "Dir3ct#ory", "ABC123", "N3wPass#02"));
		// Each change is checked against the directory password, and reusing an earlier new
		// password is refused.
		assertEquals("newPasswordView pm.password.refused", change(ID, "Dir3ct#ory", "ABC123", "N3wPass#01"));
		signIn(ID, "N3wPass#02");

		TestContext.removeUser(db, NEW_ID);
		assertEquals("checkAccountView pm.account.invalid", change(NEW_ID, "wrong", "ABC123", null));
		assertEquals("checkAccountView pm.captcha.invalid", change(NEW_ID, "Dir3ct#ory", "WRONG1", null));
		// a solved captcha is used up, even when the password was wrong
		TestContext.Browser b = new TestContext.Browser(ctx, "pm");
		b.send();
		b.session.setAttribute("CAPTCHA", PwdEncoderUtil.encode("ABC123", "10.3.3.3"));
		assertEquals("checkAccountView pm.account.invalid", b.send("_eventId", "submit", "username", String.valueOf(NEW_ID),
				"oldPassword", "wrong", "recaptcha_response", "ABC123"));
		assertEquals("checkAccountView pm.captcha.invalid", b.send("_eventId", "submit", "username", String.valueOf(NEW_ID),
				"oldPassword", "Dir3ct#ory", "recaptcha_response", "ABC123"));
		assertEquals("casPmSuccessView", change(NEW_ID, "Dir3ct#ory", "ABC123", "N3wPass#03"));
		// The imported user takes its mail address from the directory entry.
		assertEquals("p" + NEW_ID + "@localhost", dao.findByNpp(String.valueOf(NEW_ID)).getEmail());
		signIn(NEW_ID, "N3wPass#03");
	}

	@Test
	public void netIdIsCheckedAgainstTheDirectory() throws Exception {
		MockRequestContext rc = flow(null, null, null);
		NetIdBean n = new NetIdBean();
		n.setNetId(String.valueOf(ID));
		// Here the email field carries the directory password, and the action answers success or
		// error according to it.
		n.setEmail("Dir3ct#ory");
		rc.getRequestScope().put("netIdBean", n);
		assertEquals("success", action.execute(rc).getId());
		n.setEmail("wrong");
		assertEquals("error", action.execute(rc).getId());
	}
}
