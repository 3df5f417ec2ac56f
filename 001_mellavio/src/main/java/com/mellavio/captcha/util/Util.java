package com.mellavio.captcha.util;

import com.mellavio.mail.service.QRUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Draws captcha and QR images. The answer of a captcha is kept in the session attribute "CAPTCHA",
 * encoded with the client address as EMCaptchaValidationAction checks it.
 */
public final class Util {

	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private Util() {
	}

	public static String generateCaptchaTextMethod2(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(CAPTCHA_CHARS.charAt(RANDOM.nextInt(CAPTCHA_CHARS.length())));
		}
		return sb.toString();
	}

	/** Draws a new captcha text. */
	public static void createCaptcha(HttpSession session, String remoteAddr, OutputStream out) throws IOException {
		createCaptcha(session, generateCaptchaTextMethod2(6), remoteAddr, out);
	}

	/** Draws the given code, or a new text when the code is null. */
	public static void createCaptcha(HttpSession session, String code, String remoteAddr, OutputStream out)
			throws IOException {
		String text = code != null ? code : generateCaptchaTextMethod2(6);
		session.setAttribute("CAPTCHA", PwdEncoderUtil.encode(text, remoteAddr));
		int w = 30 + 24 * text.length(), h = 50;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i < 8; i++) {
			g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < text.length(); i++) {
			g.drawString(String.valueOf(text.charAt(i)), 15 + 24 * i, 35 + RANDOM.nextInt(8) - 4);
		}
		g.dispose();
		ImageIO.write(img, "png", out);
	}

	/**
	 * Draws a QR code of the code, encrypted with the RSA public key (Base64 X.509) when one is given.
	 */
	public static void createQRImage(String pubKeyStr, String code, OutputStream out) throws Exception {
		String text = code;
		if (pubKeyStr != null && !pubKeyStr.trim().isEmpty()) {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pubKeyStr.trim())));
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			text = Base64.getEncoder().encodeToString(c.doFinal(code.getBytes("UTF-8")));
		}
		QRUtils.createQr(text, out);
	}

	/** Draws a QR code of the requested address. */
	public static void createQRImage(HttpServletRequest request, OutputStream out) throws Exception {
		StringBuffer url = request.getRequestURL();
		if (request.getQueryString() != null) {
			url.append('?').append(request.getQueryString());
		}
		QRUtils.createQr(url.toString(), out);
	}
}
