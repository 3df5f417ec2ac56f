/*
 * Walks a QR login end to end on the server context: the browser asks qrresult for a QR, the test
 * builds the phone's encrypted token from the QR's values and sends it to validateqr, and the
 * controller then sends a grantedlogin message to the browser through the broker template.
 * listen() subscribes before each test and gathers every payload the template sends. The tokid
 * taken from that message's url is then handed to tokenKeyAuthAction inside a mock webflow
 * request, which must sign in and restore the service. The user is added once in wire() and
 * removed in close().
 */
package com.mellavio.cas.wsock.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.mellavio.TestContext;
import com.mellavio.cas.pm.flow.TokenKeyAuthAction;
import com.mellavio.login.auth.entity.QrRequest;
import com.mellavio.login.auth.entity.QrResponse;
import com.mellavio.login.auth.entity.QrValidate;
import com.mellavio.tools.util.HashTool;

import edu.clayton.cas.support.token.util.Crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jasig.cas.web.support.WebUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.support.ExecutorSubscribableChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/** QR login through the controller, the token stand-in and the token-key login, as wired. */
public class QrLoginTest {

	private static final int ID = 990010;
	private static GenericXmlApplicationContext ctx;
	private static QrLoginController qr;
	private static JdbcTemplate db;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time; subscribers
	 * added in earlier tests keep writing to their own lists.
	 */
	private final List<Object> toBrowser = new ArrayList<Object>();

	@BeforeClass
	public static void wire() {
		ctx = TestContext.server();
		qr = ctx.getBean("qrloginController", QrLoginController.class);
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
		TestContext.addUser(db, ID, "Qr10gin#12");
	}

	@AfterClass
	public static void close() {
		TestContext.removeUser(db, ID);
		ctx.close();
	}

	@Before
	public void listen() {
		((ExecutorSubscribableChannel) ctx.getBean("brokerMessagingTemplate", SimpMessagingTemplate.class).getMessageChannel())
				.subscribe(m -> toBrowser.add(m.getPayload()));
	}

	/**
	 * Builds the headers the controller reads: the session id, and a clientip session attribute
	 * that becomes the md5 the QR carries.
	 */
	private static SimpMessageHeaderAccessor session(String id, String ip) {
		SimpMessageHeaderAccessor h = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
		h.setSessionId(id);
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("clientip", ip);
		h.setSessionAttributes(attrs);
		return h;
	}

	/** The phone's token: the QR's values encrypted with the service's key. */
	private static String token(Map<?, ?> shown, String md5) throws Exception {
		// Claims are newline-separated key=value pairs: randkey and sessionid copied from the QR,
		// the client md5 passed in, and an expiry one minute (60000 ms) ahead.
		String claims = "username=" + ID + "\nkey=" + shown.get("randkey") + "\nsessionid=" + shown.get("sessionid")
				+ "\nmd5=" + md5 + "\nexpires=" + (System.currentTimeMillis() + 60000);
		return Crypto.encryptWithKey(claims, "change-me-16char");
	}

	/**
	 * Each phone call comes from its own session id and address, separate from the browser's.
	 */
	private QrResponse phone(String token) throws Exception {
		QrValidate v = new QrValidate();
		v.setLoginid(String.valueOf(ID));
		v.setToken(token);
		v.setService("qrlogin");
		return qr.validateqr(v, session("phone", "10.9.9.9"));
	}

	/**
	 * Checks that a qrshow response with a key came back, then parses its org entry, a JSON object
	 * of the QR's values, into a Map.
	 */
	private Map<?, ?> showQr(String browser, String service) throws Exception {
		QrRequest asked = new QrRequest();
		asked.setService(service);
		QrResponse shown = qr.qrresult(asked, session(browser, "10.4.4.4"));
		assertEquals("qrshow", shown.getName());
		assertNotNull(shown.getMap().get("key"));
		return new Gson().fromJson(shown.getMap().get("org"), Map.class);
	}

	@Test
	public void thePhoneApprovesAndTheBrowserSignsInWithItsTokenId() throws Exception {
		Map<?, ?> shown = showQr("browser-1", "http://localhost:9999/app");
		assertEquals(HashTool.md5("10.4.4.4"), shown.get("cmd5"));
		assertEquals("myApprovalId", phone(token(shown, (String) shown.get("cmd5"))).getMap().get("approvalid"));
		assertEquals(1, toBrowser.size());
		QrResponse granted = (QrResponse) toBrowser.get(0);
		assertEquals("grantedlogin", granted.getName());
		String url = granted.getMap().get("url");
		// Takes everything after tokid= (6 characters) up to the end of the url, so the token id
		// has to be its last parameter.
		String tokid = url.substring(url.indexOf("tokid=") + 6);

		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setParameter("tokid", tokid);
		MockRequestContext rc = new MockRequestContext();
		// Places tokid as a request parameter in a servlet external context, which is where the
		// action looks for it.
		rc.setExternalContext(new ServletExternalContext(new MockServletContext(), req, new MockHttpServletResponse()));
		assertEquals("success", ctx.getBean("tokenKeyAuthAction", TokenKeyAuthAction.class).execute(rc).getId());
		assertNotNull(WebUtils.getTicketGrantingTicketId(rc));
		// The service restored is the one the browser named when it asked for the QR.
		assertEquals("http://localhost:9999/app", WebUtils.getService(rc).getId());

		// Reuses the same request context with only the token id changed; the action must throw
		// with this exact message.
		req.setParameter("tokid", "unknown-token-id");
		try {
			ctx.getBean("tokenKeyAuthAction", TokenKeyAuthAction.class).execute(rc);
			fail("unknown token id accepted");
		} catch (Exception e) {
			assertEquals("Invalid Token Key", e.getMessage());
		}
	}

	@Test
	public void badTokensAndOtherBrowsersGetNoGrant() throws Exception {
		// No service is named here, so this QR is only used to build the last token.
		Map<?, ?> shown = showQr("browser-2", null);
		assertEquals("Invalid", phone("not-a-token").getMap().get("approvalid"));
		// Encrypted with a different key of the same length, so it decrypts to nothing the
		// controller accepts.
		String wrongKey = Crypto.encryptWithKey("username=" + ID + "\nexpires=" + (System.currentTimeMillis() + 60000), "another-16-chars");
		assertEquals("Invalid", phone(wrongKey).getMap().get("approvalid"));
		phone(token(shown, HashTool.md5("10.5.5.5")));
		assertTrue(toBrowser.isEmpty());
	}
}
