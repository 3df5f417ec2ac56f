/*
 * Logs in through the server's authentication manager with the login form's credential, while the
 * device handler reads the user's attrs rows and epfinger fingerprint rows. For a risky login it
 * sends a request encrypted with the user's seed to fcmQueueOut and blocks until a reply on
 * casQueueLogin decides it. phoneAnswers() plays that reply on its own thread, because login()
 * blocks the test thread. user() runs before each test: it adds the user with seed, device and
 * push ids and drains both queues, so each test sees only its own messages.
 */
package com.mellavio.login.auth.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.mellavio.TestContext;
import com.mellavio.cas.filter.CasLoginInterceptor;
import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.CasEndPointCredential;

import edu.clayton.cas.support.token.util.Crypto;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.AuthenticationException;
import org.jasig.cas.authentication.AuthenticationManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The login form's credential through the server's authentication manager, with the broker: the
 * phone's side (fcmQueueOut in, casQueueLogin back) is played by the test.
 */
public class DeviceLoginTest {

	private static final int ID = 990002;
	/**
	 * Stored encrypted through secretRepo; the phone side decrypts with its first 16 characters,
	 * so it must be at least that long.
	 */
	private static final String SEED = "SEED0123456789abcdefXYZ";
	private static GenericXmlApplicationContext ctx;
	private static AuthenticationManager manager;
	private static JdbcTemplate db;
	private static JmsTemplate jms;

	@BeforeClass
	public static void wire() {
		ctx = TestContext.server();
		manager = ctx.getBean("authenticationManager", AuthenticationManager.class);
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
		// A private template on the broker's factory, so the receive timeouts set here leave the
		// server's bean alone.
		jms = new JmsTemplate(ctx.getBean("jmsTemplate", JmsTemplate.class).getConnectionFactory());
		jms.setReceiveTimeout(200);
	}

	@AfterClass
	public static void close() {
		TestContext.removeUser(db, ID);
		ctx.close();
	}

	@Before
	public void user() {
		TestContext.addUser(db, ID, "Secret12345");
		String encSeed = ctx.getBean("secretRepo", SecretRepoService.class).encrypt(SEED);
		db.update("insert into attrs (npp, name, value) values (?, 'otpseed', ?), (?, 'deviceid', 'dev-1'), (?, 'fcmid', 'fcm-1')",
				String.valueOf(ID), encSeed, String.valueOf(ID), String.valueOf(ID));
		jms.setReceiveTimeout(200);
		// With ||, casQueueLogin is read only when fcmQueueOut returns null, so the loop ends only
		// on a pass where both queues stay empty for 200 ms.
		while (jms.receive("fcmQueueOut") != null || jms.receive("casQueueLogin") != null) {
			// drop what earlier runs left
		}
	}

	/**
	 * With no devmode row the login carries no risk and sends nothing, as the last test shows.
	 */
	private void devmode(int mode) {
		db.update("insert into attrs (npp, name, value) values (?, 'devmode', ?)", String.valueOf(ID), String.valueOf(mode));
	}

	private Authentication login() throws AuthenticationException {
		return login(String.valueOf(ID));
	}

	private Authentication login(String username) throws AuthenticationException {
		CasEndPointCredential c = new CasEndPointCredential();
		c.setUsername(username);
		c.setPassword("Secret12345");
		c.setFingerprint("fp-test");
		// The fingerprint and address here match the epfinger row the tests insert and check.
		c.setRemoteAddr("127.0.0.9");
		return manager.authenticate(c);
	}

	/** Answers the next confirmation request on the phone's behalf; returns its decrypted content. */
	private Future<Map<?, ?>> phoneAnswers(final String result) {
		// A new single-thread executor waits up to 10 s for the request while login() blocks the
		// caller; any failed assertion comes back from the Future's get as an ExecutionException.
		return Executors.newSingleThreadExecutor().submit(() -> {
			jms.setReceiveTimeout(10000);
			Message m = jms.receive("fcmQueueOut");
			assertNotNull("no fcmout message", m);
			Map<?, ?> outer = new Gson().fromJson(((TextMessage) m).getText(), Map.class);
			assertEquals("fcmout", outer.get("type"));
			Map<?, ?> map = (Map<?, ?>) outer.get("map");
			assertEquals("fcm-1", map.get("fcmid"));
			// The msg field is decrypted with the first 16 characters of the plain seed, matching
			// how the server encrypted it.
			Map<?, ?> inner = new Gson().fromJson(Crypto.decryptWithKey((String) map.get("msg"), SEED.substring(0, 16)), Map.class);
			final String msgid = (String) ((Map<?, ?>) inner.get("map")).get("msgid");
			// The reply comes from device dev-1 and carries the request's msgid both in its body
			// and as the JMS correlation id.
			jms.send(ctx.getBean("casQueueLogin", Destination.class), s -> {
				TextMessage tm = s.createTextMessage("{\"from\":\"dev-1\",\"data\":{\"msgid\":\"" + msgid + "\",\"result\":\"" + result + "\"}}");
				tm.setJMSCorrelationID(msgid);
				return tm;
			});
			return inner;
		});
	}

	@Test
	public void blockedFingerprintIsRefused() throws Exception {
		devmode(9);
		// the login interceptor hands the user's device attributes on with the request
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setParameter("username", String.valueOf(ID));
		// preHandle must let the request through and copy the user's devmode onto it as the string
		// 9.
		assertTrue(ctx.getAutowireCapableBeanFactory().createBean(CasLoginInterceptor.class).preHandle(req, new MockHttpServletResponse(), null));
		assertEquals("9", req.getAttribute("devmode"));
		// A fingerprint row marked valid=0 for this fingerprint and address blocks the login in
		// DeviceAuthenticationHandler.
		db.update("insert into epfinger (userid, fprint, date, valid, ipaddr) values (?, 'fp-test', now(), 0, '127.0.0.9')", ID);
		try {
			login();
			fail("blocked fingerprint accepted");
		} catch (AuthenticationException e) {
			assertTrue(e.getHandlerErrors().containsKey("DeviceAuthenticationHandler"));
		}
		// a login name with letters is refused as a failed login
		try {
			login("user" + ID);
			fail("a login name with letters accepted");
		} catch (AuthenticationException e) {
			// Letters in the name fail in the database handler, before any device check.
			assertTrue(e.getHandlerErrors().containsKey("QueryDatabaseAuthenticationHandler"));
		}
	}

	@Test
	public void riskyLoginWaitsForThePhone() throws Exception {
		devmode(13);
		Future<Map<?, ?>> phone = phoneAnswers("NO");
		try {
			// The NO reply turns the waiting login into LoginConfirmationException, and the
			// request the phone saw was of type waitForConfirmation.
			login();
			fail("rejected login accepted");
		} catch (LoginConfirmationException e) {
			assertEquals("waitForConfirmation", phone.get().get("type"));
		}
		// A refused confirmation leaves no fingerprint row behind.
		assertEquals(0, (int) db.queryForObject("select count(*) from epfinger where userid=?", Integer.class, ID));

		phone = phoneAnswers("OK");
		Authentication a = login();
		// Waits for the phone thread, so any assertion it failed shows up here.
		phone.get();
		// An approved risky login succeeds with a WIPE_WARNING attribute naming the device
		// handler, and its fingerprint is stored as valid=1.
		assertEquals("DeviceAuthenticationHandler", a.getAttributes().get("WIPE_WARNING"));
		assertEquals(1, (int) db.queryForObject("select valid from epfinger where userid=? and fprint='fp-test'", Integer.class, ID));
		// both replies were taken for good: none is left on the queue
		jms.setReceiveTimeout(500);
		assertNull(jms.receive("casQueueLogin"));
	}

	@Test
	public void loginWithoutRiskSendsNothing() throws Exception {
		Authentication a = login();
		assertEquals(String.valueOf(ID), a.getPrincipal().getId());
		// Without devmode the login is clean: the principal is the numeric id, there is no
		// WIPE_WARNING, and nothing goes to the phone.
		assertNull(a.getAttributes().get("WIPE_WARNING"));
		jms.setReceiveTimeout(500);
		assertNull(jms.receive("fcmQueueOut"));
	}
}
