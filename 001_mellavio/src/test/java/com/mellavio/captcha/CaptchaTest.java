/*
 * Exercises the captcha servlet and the webflow captcha check together over one mock session. The
 * servlet is set up once with the init parameters web.xml gives it, and the check bean comes from
 * the server's Spring context; both live for the whole class. draw() runs the servlet in a given
 * mode and keeps the first bytes of the reply. check() validates an answer from a chosen client
 * address over the same session. JUnit builds a new instance for each test, so each test starts
 * with an empty session.
 */
package com.mellavio.captcha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellavio.TestContext;
import com.mellavio.captcha.service.CaptchaGenServlet;
import com.mellavio.login.auth.entity.CaptchaService;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/** The captcha servlet as web.xml declares it, and the flows' captcha check as the server wires it. */
public class CaptchaTest {

	/**
	 * These are the first four bytes of the PNG file signature; draw() returns exactly four bytes
	 * so that each reply can be compared with them.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
	private static GenericXmlApplicationContext ctx;
	private static CaptchaGenServlet servlet;
	private final MockHttpSession session = new MockHttpSession();

	@BeforeClass
	public static void wire() throws Exception {
		ctx = TestContext.server();
		MockServletConfig config = new MockServletConfig("captcha");
		config.addInitParameter("encodingAlgorithm", "MD5");
		config.addInitParameter("charEncoding", "UTF-8");
		config.addInitParameter("pubKeyStr", "");
		servlet = new CaptchaGenServlet();
		servlet.init(config);
	}

	@AfterClass
	public static void close() {
		ctx.close();
	}

	private byte[] draw(String mode) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/captcha");
		req.setSession(session);
		req.setRemoteAddr("10.0.0.1");
		req.setParameter("mode", mode);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		// Arrays.copyOf pads with zero bytes, so an empty or short reply still yields four bytes,
		// and those never match PNG.
		return Arrays.copyOf(resp.getContentAsByteArray(), 4);
	}

	private boolean check(String answer, String address) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setSession(session);
		req.setRemoteAddr(address);
		// A null answer leaves the parameter out altogether, and the check has to refuse that
		// case.
		if (answer != null) req.setParameter("recaptcha_response", answer);
		MockRequestContext rc = new MockRequestContext();
		rc.setExternalContext(new ServletExternalContext(new MockServletContext(), req, new MockHttpServletResponse()));
		return ctx.getBean("recaptchaValidationAction", CaptchaService.class).validateCaptcha(rc);
	}

	@Test
	public void theCodeTheFlowLeftIsDrawnAndChecked() throws Exception {
		session.setAttribute("SCAPTCHACODE", "K7P2QX");
		// Drawing in scaptcha mode removes the code the flow left in the session. The check below
		// still accepts that code from the drawing address, and refuses a changed code, another
		// address or no answer.
		assertArrayEquals(PNG, draw("scaptcha"));
		assertNull(session.getAttribute("SCAPTCHACODE"));
		assertTrue(check("K7P2QX", "10.0.0.1"));
		assertFalse(check("K7P2QY", "10.0.0.1"));
		assertFalse(check("K7P2QX", "10.0.0.2"));
		assertFalse(check(null, "10.0.0.1"));
	}

	@Test
	public void aNewCaptchaAndAQrAreDrawnAsPng() throws Exception {
		assertArrayEquals(PNG, draw("captcha"));
		// captcha mode leaves a CAPTCHA attribute, while qr mode removes QRCAPTCHACODE in the same
		// way scaptcha mode removes its code.
		assertNotNull(session.getAttribute("CAPTCHA"));
		session.setAttribute("QRCAPTCHACODE", "123456");
		assertArrayEquals(PNG, draw("qr"));
		assertNull(session.getAttribute("QRCAPTCHACODE"));
	}
}
