/*
 * Drives the forgotten-password steps through the beans as the server wires them. It covers
 * security questions, tokens sent by SMS over JMS or by mail to a local GreenMail SMTP server,
 * one-time codes computed from a stored seed, and the lockout service. The context, the
 * SecurityTokenHandlerAction bean and a JdbcTemplate on its data source are shared by every test.
 * Most tests add the user 990006, which is removed once after all tests. Direct calls use flow()
 * to fake a web-flow request and check() to run the action on a challenge; whole-flow tests use
 * TestContext.Browser on the fp flow instead.
 */
package com.mellavio.cas.pm.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.mellavio.TestContext;
import com.mellavio.captcha.util.PwdEncoderUtil;
import com.mellavio.cas.pm.UserLockedOutException;
import com.mellavio.cas.pm.exception.TokenException;
import com.mellavio.cas.pm.exception.UserIdException;
import com.mellavio.cas.pm.ldap.LdapServer;
import com.mellavio.cas.pm.service.PasswordManagerLockoutService;
import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.PwdException;
import com.mellavio.login.auth.object.JLoginDAOImpl;
import com.mellavio.tools.util.HashTool;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.TextMessage;
import javax.sql.DataSource;

import org.jasig.cas.authentication.AuthenticationHandler;
import org.jasig.cas.authentication.UsernamePasswordCredential;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.test.MockFlowExecutionContext;
import org.springframework.webflow.test.MockFlowExecutionKey;
import org.springframework.webflow.test.MockRequestContext;

/** The forgotten-password steps of /cas/fp through the beans as the server wires them. */
public class ForgottenPasswordTest {

	private static final int ID = 990006;
	private static final String USER = String.valueOf(ID), SEED = "OTPSEED0123456789abc";
	private static GenericXmlApplicationContext ctx;
	private static SecurityTokenHandlerAction sth;
	private static JdbcTemplate db;
	private static GreenMail smtp;

	@BeforeClass
	public static void wire() {
		// The SMTP server starts before the context, and the mail sender is pointed at port 3025,
		// so each mail the flow sends lands where the tests can read it.
		smtp = new GreenMail(new ServerSetup(3025, "localhost", "smtp"));
		smtp.start();
		ctx = TestContext.server();
		ctx.getBean("mailSender", JavaMailSenderImpl.class).setPort(3025);
		sth = ctx.getBean("securityTokenHandlerAction", SecurityTokenHandlerAction.class);
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
	}

	@AfterClass
	public static void close() {
		// The user is removed before the context closes, because db runs on the context's data
		// source.
		TestContext.removeUser(db, ID);
		ctx.close();
		smtp.stop();
	}

	private MockRequestContext flow(String... responses) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setRemoteAddr("10.2.2.2");
		for (int i = 0; i < responses.length; i++) req.setParameter("response" + i, responses[i]);
		MockRequestContext rc = new MockRequestContext();
		rc.setExternalContext(new ServletExternalContext(new MockServletContext(), req, new MockHttpServletResponse()));
		rc.getFlowScope().put("username", USER);
		((MockFlowExecutionContext) rc.getFlowExecutionContext()).setKey(new MockFlowExecutionKey("e1s1"));
		return rc;
	}

	/**
	 * Puts the challenge and mode into flow scope, runs the action, and returns the id of the
	 * event it yields, such as "success" or "error".
	 */
	private String check(MockRequestContext rc, Object challenge, String otpMode) throws Exception {
		rc.getFlowScope().put("tokenChallenge", challenge);
		rc.getFlowScope().put("otpMode", otpMode);
		return sth.execute(rc).getId();
	}

	@Test
	public void answersAndATokenBySmsOrMailLeadToANewPassword() throws Exception {
		TestContext.addUser(db, ID, "Old0ne#123");
		SecurityChallenge questions = ctx.getBean("ldapServer", LdapServer.class).getUserSecurityChallenge(USER, null);
		// The questions are answered in order, an address first and then a mobile number. A wrong
		// number fails the step, while the registered 0811111111 passes it.
		assertEquals("error", check(flow("user@localhost", "0899"), questions, "questions"));
		MockRequestContext rc = flow("user@localhost", "0811111111");
		assertEquals("success", check(rc, questions, "questions"));

		// by SMS: an outgoingsms message on smsQueueOut carries the token
		JmsTemplate jms = new JmsTemplate(ctx.getBean("jmsTemplate", JmsTemplate.class).getConnectionFactory());
		jms.setReceiveTimeout(100);
		// With a 100 ms timeout the loop ends as soon as the queue is empty, so the receive below
		// sees only this test's message.
		while (jms.receive("smsQueueOut") != null) {
			// drop what earlier runs left
		}
		rc.getFlowScope().put("securityChallenge", questions);
		// The gsm challenge is stored in flow scope as tokenChallenge. Its expected response goes
		// out as an outgoingsms message whose map holds the destination number and the text.
		SecurityChallenge token = sth.prepareSessionTokenChallenge("gsm", USER, rc);
		assertTrue(token == rc.getFlowScope().get("tokenChallenge"));
		jms.setReceiveTimeout(5000);
		// The message text is JSON, which Gson reads into nested maps.
		Map<?, ?> sms = new Gson().fromJson(((TextMessage) jms.receive("smsQueueOut")).getText(), Map.class);
		assertEquals("outgoingsms", sms.get("type"));
		Map<?, ?> map = (Map<?, ?>) sms.get("map");
		assertEquals("0811111111", map.get("dst"));
		String code = token.getQuestions().get(0).getResponseText();
		assertTrue((String) map.get("msg"), ((String) map.get("msg")).contains(code));
		// That token then decides the gsm check: a wrong code gives error, and the code that was
		// sent gives success.
		assertEquals("error", check(flow("000000"), token, "gsm"));
		assertEquals("success", check(flow(code), token, "gsm"));

		// with mail off, the 'token' channel sends its token by SMS to the mobile question's number
		sth.setSendByEmail(false);
		// The challenge holds a single lbl.mobile question, and its answer is the number the SMS
		// is sent to.
		rc.getFlowScope().put("securityChallenge", new SecurityChallenge(USER, Collections.singletonList(new SecurityQuestion("lbl.mobile", "0811111111"))));
		try {
			String sent = sth.prepareTokenChallenge(USER, rc).getQuestions().get(0).getResponseText();
			map = (Map<?, ?>) new Gson().fromJson(((TextMessage) jms.receive("smsQueueOut")).getText(), Map.class).get("map");
			assertTrue((String) map.get("msg"), ((String) map.get("msg")).contains(sent));
		} finally {
			sth.setSendByEmail(true);
		}

		// by mail
		rc = flow();
		token = sth.prepareSessionTokenChallenge("email", USER, rc);
		rc.getFlowScope().put("tokenChallenge", token);
		sth.sendTokenChallenge(USER, rc);
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		// The newest received mail is read, because earlier tests may have left other mails in
		// GreenMail.
		String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[smtp.getReceivedMessages().length - 1]);
		assertTrue(body, body.contains(token.getQuestions().get(0).getResponseText()));

		// a mailed token that carries a mobile code is valid only with that code
		sth.createTokenExternal("email", USER);
		Map<String, Object> jt = db.queryForMap("select emailhash, mobileHash from jtoken where npp=? order by id desc limit 1", USER);
		assertFalse(sth.isValid(USER, (String) jt.get("emailhash"), "x"));
		assertTrue(sth.isValid(USER, (String) jt.get("emailhash"), (String) jt.get("mobileHash")));

		JLoginDAO dao = ctx.getBean("jloginDao", JLoginDAO.class);
		// findById reads back the clear password. Setting the current password again throws
		// PwdException and leaves it unchanged, while the seven-character Sh0rt#1 is accepted.
		dao.setPasswordClear(USER, "N3wOne#123");
		assertEquals("N3wOne#123", dao.findById(ID).getPassword());
		try {
			dao.setPasswordClear(USER, "N3wOne#123");
			fail("recent password accepted");
		} catch (PwdException e) {
			assertEquals("N3wOne#123", dao.findById(ID).getPassword());
		}
		dao.setPasswordClear(USER, "Sh0rt#1");
		assertEquals("Sh0rt#1", dao.findById(ID).getPassword());

		// a user with no mobile number: the channels that need one are refused with their reason
		db.update("update xemployee set mobileNumber=null where npp=?", USER);
		try {
			sth.getRepoChallenge("email", USER, flow());
			fail("a mobile question with no mobile number");
		} catch (TokenException e) {
			assertEquals("Sorry, no registered mobile number", e.getMessage());
		}
		try {
			sth.createTokenExternal("gsm", USER);
			fail("an SMS token with no mobile number");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("can't find verified register gsm no"));
		}
	}

	@Test
	public void aDelayCheckThatCannotBeMadeHoldsTheAttemptBack() throws Exception {
		JLoginDAOImpl broken = new JLoginDAOImpl();
		broken.setDataSource(new DriverManagerDataSource("jdbc:none:"));
		// When the delay lookup cannot reach a database, delayAttempt returns true, so the attempt
		// is held back instead of being let through.
		assertTrue(broken.delayAttempt(ID));
	}

	/**
	 * Computes the code the server expects from HashTool.md5 over the step, the seed and "111111".
	 * That value's hashCode is reduced modulo 1000000 and made non-negative, giving 0 to 999999. A
	 * step is one 3-second window of the clock.
	 */
	private static int otp(long step) {
		return Math.abs(HashTool.md5(step + SEED + "111111").hashCode() % 1000000);
	}

	@Test
	public void otpCodesFromTheSeedWithDrift() {
		TestContext.addUser(db, ID, "Old0ne#123");
		db.update("insert into attrs (npp, name, value) values (?, 'otpseed', ?)", USER,
				ctx.getBean("secretRepo", SecretRepoService.class).encrypt(SEED));
		// The current step's code passes, and a code one higher is refused.
		assertTrue(sth.isOtpValid(USER, otp(System.currentTimeMillis() / 3000)));
		assertFalse(sth.isOtpValid(USER, (otp(System.currentTimeMillis() / 3000) + 1) % 1000000));
		// A code five steps ahead (15 seconds at 3 seconds a step) is accepted. The server records
		// the drift as otpoffset 5, after which the same code still passes.
		assertTrue(sth.isOtpValid(USER, otp(System.currentTimeMillis() / 3000 + 5)));
		assertEquals("5", db.queryForObject("select value from attrs where npp=? and name='otpoffset'", String.class, USER));
		assertTrue(sth.isOtpValid(USER, otp(System.currentTimeMillis() / 3000 + 5)));
	}

	private int count(String column) {
		return db.queryForObject("select " + column + " from xemployee where npp=?", Integer.class, USER);
	}

	@Test
	public void theFlowCountsUnreadableTokensAndHoldsTheLockout() throws Exception {
		TestContext.addUser(db, ID, "Old0ne#123");
		db.update("insert into attrs (npp, name, value) values (?, 'otpseed', ?)", USER,
				ctx.getBean("secretRepo", SecretRepoService.class).encrypt(SEED));
		// Browser walks the fp flow. Each send returns the view shown, followed by a message key
		// when one is set.
		TestContext.Browser b = new TestContext.Browser(ctx, "fp");
		assertEquals("identifyView", b.send());
		b.session.setAttribute("CAPTCHA", PwdEncoderUtil.encode("ABC123", "10.3.3.3"));
		assertEquals("questionsView", b.send("_eventId", "submit", "username", USER, "recaptcha_response", "ABC123"));
		// tokenMode otp asks for a code from the seed. An empty code and a wrong code each count
		// as one failure.
		assertEquals("tokenView", b.send("_eventId", "submit", "response0", "user@localhost", "response1", "0811111111", "tokenMode", "otp"));
		assertEquals("tokenView fp.token.wrong", b.send("_eventId", "submit", "response0", ""));
		assertEquals("tokenView fp.token.wrong", b.send("_eventId", "submit", "response0", "abcdef"));
		assertEquals(2, count("failCount"));
		// delayed now: the right code is refused, and neither counted nor clearing the count
		String right = String.valueOf(otp(System.currentTimeMillis() / 3000));
		// After two failures the attempt is delayed: the right code is refused with
		// identity.refused, and failCount stays at 2.
		assertEquals("tokenView fp.identity.refused", b.send("_eventId", "submit", "response0", right));
		assertEquals(2, count("failCount"));
		// With the failures cleared but locked set, the right code is still refused and the lock
		// stays in place.
		db.update("update xemployee set failCount=0, locked=1 where npp=?", USER);
		assertEquals("tokenView fp.identity.refused", b.send("_eventId", "submit", "response0", right));
		assertEquals(1, count("locked"));
	}

	@Test
	public void theTokenChannelMailsOneTokenAndRefusesTheAnswers() throws Exception {
		TestContext.addUser(db, ID, "Old0ne#123");
		int mails = smtp.getReceivedMessages().length;
		TestContext.Browser b = new TestContext.Browser(ctx, "fp");
		b.send();
		b.session.setAttribute("CAPTCHA", PwdEncoderUtil.encode("ABC123", "10.3.3.3"));
		b.send("_eventId", "submit", "username", USER, "recaptcha_response", "ABC123");
		// The token mode mails a six-digit code in bold, which the pattern captures.
		assertEquals("tokenView", b.send("_eventId", "submit", "response0", "user@localhost", "response1", "0811111111", "tokenMode", "token"));
		assertTrue(smtp.waitForIncomingEmail(5000, mails + 1));
		String body = (String) smtp.getReceivedMessages()[mails].getContent();
		Matcher m = Pattern.compile("<b>(\\d{6})</b>").matcher(body);
		assertTrue(body, m.find());
		// the answers typed again at the token step are a wrong token
		assertEquals("tokenView fp.token.wrong", b.send("_eventId", "submit", "response0", "user@localhost", "response1", "0811111111"));
		// Only the mailed code moves the flow on to newPasswordView.
		assertEquals("newPasswordView", b.send("_eventId", "submit", "response0", m.group(1)));
	}

	@Test
	public void anOtprsaUserIsOfferedTheQrChannel() {
		TestContext.addUser(db, ID, "Old0ne#123");
		db.update("insert into attrs (npp, name, value) values (?, 'token', 'otprsa'), (?, 'otpseed', ?)", USER, USER,
				ctx.getBean("secretRepo", SecretRepoService.class).encrypt(SEED));
		MockRequestContext rc = flow();
		sth.getOTPMode(USER, rc);
		// A user whose token attribute is otprsa is offered only that mode, which appears in flash
		// scope as tokenModeMap.
		assertEquals(Collections.singletonList("otprsa"), rc.getFlashScope().get("tokenModeMap"));
		assertEquals("otprsa", sth.getUserOTPMode(USER, rc));
	}

	@Test
	public void theResetMailLeadsToANewPasswordAndLeavesTheChannels() throws Exception {
		TestContext.addUser(db, ID, "Old0ne#123");
		db.update("insert into attrs (npp, name, value) values (?, 'token', 'gsm')", USER);
		int mails = smtp.getReceivedMessages().length;
		sth.createTokenExternal("email", USER);
		assertTrue(smtp.waitForIncomingEmail(5000, mails + 1));
		String body = (String) smtp.getReceivedMessages()[mails].getContent();
		// The mail carries a /cas/fp link with a tfa parameter and the bold code; DOTALL lets .*
		// span the lines between them. For this gsm user the mail does not mention SMS.
		Matcher m = Pattern.compile("/cas/fp\\?tfa=(\\w+).*<b>(\\d+)</b>", Pattern.DOTALL).matcher(body);
		assertTrue(body, m.find());
		assertFalse(body, body.contains("SMS"));
		TestContext.Browser b = new TestContext.Browser(ctx, "fp");
		// Opening the link goes straight to the token step. The right code with remember on leads
		// to the new password, and the token attribute stays gsm.
		assertEquals("tokenView", b.send("tfa", m.group(1)));
		assertEquals("newPasswordView", b.send("_eventId", "submit", "response0", m.group(2), "remember", "on"));
		assertEquals("gsm", db.queryForObject("select value from attrs where npp=? and name='token'", String.class, USER));
		// The new password then signs in through the database authentication handler.
		assertEquals("casFpSuccessView", b.send("_eventId", "submit", "newPassword", "N3wTfa#123"));
		assertEquals(USER, ctx.getBean("queryDatabaseAuthenticationHandler", AuthenticationHandler.class)
				.authenticate(new UsernamePasswordCredential(USER, "N3wTfa#123")).getPrincipal().getId());
	}

	@Test
	public void lockoutDelaysAfterFailuresAndKnowsNoStranger() throws Exception {
		TestContext.addUser(db, ID, "Old0ne#123");
		PasswordManagerLockoutService lockout = ctx.getBean("passwordManagerLockoutService", PasswordManagerLockoutService.class);
		// Two incorrect attempts make the third allowAttempt throw UserLockedOutException, and
		// clearing them allows attempts again. An id with no account throws UserIdException, whose
		// message starts with user.not.exist.
		lockout.allowAttempt(USER);
		lockout.registerIncorrectAttempt(USER);
		lockout.allowAttempt(USER);
		lockout.registerIncorrectAttempt(USER);
		try {
			lockout.allowAttempt(USER);
			fail("no delay after two failures");
		} catch (UserLockedOutException e) {
			assertNotNull(e.getMessage());
		}
		lockout.clearIncorrectAttempts(USER);
		lockout.allowAttempt(USER);
		try {
			lockout.allowAttempt("999999999");
			fail("unknown id allowed");
		} catch (UserIdException e) {
			assertTrue(e.getMessage().startsWith("user.not.exist"));
		}
	}
}
