package com.mellavio.cas.pm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.mellavio.TestContext;
import com.mellavio.captcha.util.PwdEncoderUtil;
import com.mellavio.cas.mail.service.SeedManager;
import com.mellavio.cas.pm.flow.PriviledgeHandlerImpl;
import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.tools.util.HashTool;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/** Seed enrollment, privilege step-up and target passwords, through the beans as the server wires them. */
public class SeedAndTargetTest {

	private static final int ID = 990008;
	private static final String USER = String.valueOf(ID);
	private static GenericXmlApplicationContext ctx;
	private static TargetManagerImpl manager;
	private static SecurityTokenService sth;
	private static JdbcTemplate db;
	private static JmsTemplate jms;
	private MockHttpServletRequest req;

	@BeforeClass
	public static void wire() {
		ctx = TestContext.server();
		// PriviledgeHandlerImpl is built with the context's autowiring and registered as a
		// singleton, so later lookups by that name return this instance.
		ctx.getBeanFactory().registerSingleton("priviledgeHandlerImpl",
				ctx.getAutowireCapableBeanFactory().createBean(PriviledgeHandlerImpl.class));
		manager = ctx.getBean("targetManagerImpl", TargetManagerImpl.class);
		// This is the same handler bean the flow tests use, seen through its SecurityTokenService
		// interface.
		sth = ctx.getBean("securityTokenHandlerAction", SecurityTokenService.class);
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
		jms = new JmsTemplate(ctx.getBean("jmsTemplate", JmsTemplate.class).getConnectionFactory());
	}

	@AfterClass
	public static void close() {
		TestContext.removeUser(db, ID);
		// The jtoken rows are removed as well, because the tests leave tokens for this user there.
		db.update("delete from jtoken where npp=?", USER);
		ctx.close();
	}

	@Before
	public void user() {
		TestContext.addUser(db, ID, "Seed0ne#12");
		// A 100 ms timeout ends each drain loop once its queue is empty. The 5-second timeout set
		// afterwards gives the real receives time to arrive.
		jms.setReceiveTimeout(100);
		for (String q : new String[] {"fcmQueueOut", "hubQueueOut", "smsQueueOut"}) {
			while (jms.receive(q) != null) {
				// drop what earlier runs left
			}
		}
		jms.setReceiveTimeout(5000);
	}

	private MockRequestContext flow() {
		req = new MockHttpServletRequest();
		req.setRemoteAddr("10.3.3.3");
		MockRequestContext rc = new MockRequestContext();
		rc.setExternalContext(new ServletExternalContext(new MockServletContext(), req, new MockHttpServletResponse()));
		return rc;
	}

	/** The cover the captcha servlet drew from the session, as the user reads it. */
	private String cover(MockRequestContext rc) {
		// Storing the cover encoded with the client address under CAPTCHA lets the later captcha
		// check accept it.
		String cover = (String) req.getSession().getAttribute("SCAPTCHACODE");
		req.getSession().setAttribute("CAPTCHA", PwdEncoderUtil.encode(cover, "10.3.3.3"));
		return cover;
	}

	@Test
	public void enrollmentStoresTheSeedOnceTheCoverIsTyped() throws Exception {
		MockRequestContext rc = flow();
		// createSeed leaves the seed and a seed64 form of it in flash scope. The seed is stored
		// only once validateSeed receives the cover.
		assertEquals("success", manager.createSeed(rc, USER));
		String seed = (String) rc.getFlashScope().get("seed");
		assertNotNull(rc.getFlashScope().get("seed64"));
		String cover = cover(rc);
		// The wrong answer is chosen so that it can never equal the cover.
		assertEquals("fail", manager.validateSeed(rc, USER, "000000".equals(cover) ? "111111" : "000000"));
		assertEquals("success", manager.validateSeed(rc, USER, cover));
		assertEquals(seed, sth.getSeed(USER));
		long step = System.currentTimeMillis() / 3000;
		// The stored seed then yields valid codes, computed from the MD5 of the step, the seed and
		// "111111".
		assertTrue(sth.isOtpValid(USER, Math.abs(HashTool.md5(step + seed + "111111").hashCode() % 1000000)));
	}

	private Map<?, ?> notification() throws Exception {
		Message m = jms.receive("fcmQueueOut");
		// The fcm message's map holds msg, which is itself JSON, so it is parsed a second time.
		Map<?, ?> map = (Map<?, ?>) new Gson().fromJson(((TextMessage) m).getText(), Map.class).get("map");
		return new Gson().fromJson((String) map.get("msg"), Map.class);
	}

	@Test
	public void thePhoneRegistersItsSeedOnceAndOtherDevicesAreRejected() throws Exception {
		SeedManager seeds = manager;
		MockRequestContext rc = flow();
		manager.createSeed(rc, USER);
		Map<String, String> dev = new HashMap<String, String>();
		dev.put("userid", USER);
		dev.put("deviceid", "dev-A");
		// A bad cover is refused. The right one registers dev-A, sends a seedConfirmation and sets
		// devmode to "13".
		assertFalse(seeds.updateSeed("bad-cover", dev, "fcm-A"));
		assertTrue(seeds.updateSeed(cover(rc), dev, "fcm-A"));
		assertEquals("seedConfirmation", notification().get("type"));
		JLoginDAO dao = ctx.getBean("jloginDao", JLoginDAO.class);
		assertEquals("13", dao.getAttr(false, USER, "devmode"));

		// A new seed confirmed from dev-B is accepted by updateSeed but answered with seedReject,
		// and the registered device stays dev-A.
		manager.createSeed(rc, USER);
		dev.put("deviceid", "dev-B");
		assertTrue(seeds.updateSeed(cover(rc), dev, "fcm-B"));
		assertEquals("seedReject", notification().get("type"));
		assertEquals("dev-A", dao.getAttr(false, USER, "deviceid"));
	}

	@Test
	public void privilegeFlagsAndGates() throws Exception {
		PriviledgeHandlerImpl priv = ctx.getBean("priviledgeHandlerImpl", PriviledgeHandlerImpl.class);
		// A grant made with 1 fails a check for 2, passes once for 1, and is then used up. A grant
		// created with 1 in place of 60 no longer passes after the 2.1-second wait.
		priv.createPriviledge(USER, 60, 1, 2, "test");
		assertFalse(priv.isValidPriviledge(USER, 2));
		assertTrue(priv.isValidPriviledge(USER, 1));
		assertFalse(priv.isValidPriviledge(USER, 1));
		priv.createPriviledge(USER, 1, 1, 5, "test");
		Thread.sleep(2100);
		assertFalse(priv.isValidPriviledge(USER, 1));

		// A challenge matches only its own hash and only once. The match grants a privilege, which
		// then passes.
		priv.createChallenge(USER, 1, 1, 60, "h1", null);
		assertFalse(priv.isMatchChallenge(USER, "other", null));
		assertTrue(priv.isMatchChallenge(USER, "h1", null));
		assertFalse(priv.isMatchChallenge(USER, "h1", null));
		assertTrue(priv.isValidPriviledge(USER, 1));

		// A gsm challenge is sent by SMS to the user's mobile number.
		assertNotNull(priv.createGsmChallenge(USER, "client-key"));
		Map<?, ?> sms = new Gson().fromJson(((TextMessage) jms.receive("smsQueueOut")).getText(), Map.class);
		assertEquals("0811111111", ((Map<?, ?>) sms.get("map")).get("dst"));
	}

	@Test
	public void anOtprsaStepUpShowsItsChallengeAsAQrAndTakesThePhonesCode() throws Exception {
		String seed = "OTPSEED0123456789abc";
		db.update("insert into attrs (npp, name, value) values (?, 'token', 'otprsa'), (?, 'otpseed', ?)", USER, USER,
				ctx.getBean("secretRepo", SecretRepoService.class).encrypt(seed));
		PriviledgeHandlerImpl priv = ctx.getBean("priviledgeHandlerImpl", PriviledgeHandlerImpl.class);
		priv.removePriviledge(USER);
		MockRequestContext rc = flow();
		// With no privilege in place, checkFlag asks for authentication, sets otpMode to otprsa,
		// and puts the challenge in flash scope as a base64 PNG QR code.
		assertEquals("needAuth", priv.checkFlag(rc, USER, 1));
		assertEquals("otprsa", rc.getFlowScope().get("otpMode"));
		byte[] png = Base64.decodeBase64((String) rc.getFlashScope().get("otpRsaEncryptedQr"));
		// ZXing reads the PNG as a pure barcode, without searching for one inside a larger
		// picture.
		String qr = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png))))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		// The test takes the text between the first 60 and the last 40 characters as the
		// challenge. The phone's code uses it where plain codes use "111111".
		String challenge = qr.substring(60, qr.length() - 40);
		int code = Math.abs(HashTool.md5(System.currentTimeMillis() / 3000 + seed + challenge).hashCode() % 1000000);
		// A code one higher is refused, and the computed code is accepted.
		assertEquals("authFail", priv.handleChallenge(rc, USER, String.valueOf((code + 1) % 1000000), null));
		assertEquals("authSuccess", priv.handleChallenge(rc, USER, String.valueOf(code), null));
	}

	@Test
	public void targetPasswordsReachTheHubOrTheTransitRepo() throws Exception {
		MockRequestContext rc = flow();
		// setPassword for hr answers success with delivery mode transit, and publishes the
		// password, target and user name on hubQueueOut.
		assertEquals("success", manager.doRequest(rc, "setPassword", "hr", USER, "HrPass#01"));
		assertEquals("transit", rc.getFlashScope().get("deliveryMode"));
		Map<?, ?> hub = (Map<?, ?>) new Gson().fromJson(((TextMessage) jms.receive("hubQueueOut")).getText(), Map.class).get("map");
		assertEquals("HrPass#01", hub.get("password"));
		assertEquals("hr", hub.get("target"));
		assertEquals(USER, hub.get("username"));

		Map<String, String> m = new HashMap<String, String>();
		m.put("npp", USER);
		m.put("target", "mail");
		m.put("pass", "MailPass#1");
		// With an email token for the mail target in place, setPass publishes the given password
		// to the hub.
		sth.createTokenExternal("email", USER, "mail", null);
		sth.setPass(m);
		assertEquals("MailPass#1", ((Map<?, ?>) new Gson().fromJson(((TextMessage) jms.receive("hubQueueOut")).getText(), Map.class)
				.get("map")).get("password"));

		sth.createTokenExternal("gsm", USER, "hr", null);
		String mhash = db.queryForObject("select mobileHash from jtoken where npp=? and apps='hr' order by id desc limit 1", String.class, USER);
		m.put("target", "hr");
		m.put("mode", "gsm");
		// The wrong hash is chosen so that it can never equal the real one, and setPass then fails
		// with setPassFailed.
		m.put("mhash", "999999".equals(mhash) ? "000000" : "999999");
		try {
			sth.setPass(m);
			fail("wrong hash accepted");
		} catch (Exception e) {
			assertEquals("setPassFailed", e.getMessage());
		}
		m.put("mhash", mhash);
		// With the right mobile hash, the password is kept encrypted in the newest hr token row,
		// and getPass with the same map returns it.
		sth.setPass(m);
		String stored = db.queryForObject("select passHash from jtoken where npp=? and apps='hr' order by id desc limit 1", String.class, USER);
		assertEquals("MailPass#1", ctx.getBean("secretRepo", SecretRepoService.class).decrypt(stored));
		assertEquals("MailPass#1", sth.getPass(m));

		((com.mellavio.cas.pm.flow.SecurityTokenHandlerAction) sth).getPass(USER, "hr", mhash);
		assertNull(sth.getPass(m));

		// a token kept with no target is found by a request with no target
		db.update("insert into jtoken (npp, mobileHash, passHash, flag, created) values (?,'686134',?,1,now())", USER,
				ctx.getBean("secretRepo", SecretRepoService.class).encrypt("NoTarget#1"));
		m.put("target", null);
		m.put("mhash", "686134");
		assertEquals("NoTarget#1", sth.getPass(m));
	}
}
