/*
 * Sends mail by merging a Velocity template with a model into an HTML body and handing it to the
 * JavaMailSender. The three public methods only choose the recipient and the optional PNG, then go
 * through send. send catches every exception and only logs it, so callers never see a failed
 * delivery. sendMapEmail can look the address up through JLoginDAO, and sendQr first draws the QR
 * code with QRUtils. The mail sender, Velocity engine and from address must be set before use. The
 * login DAO is needed only for that lookup.
 */
package com.mellavio.mail.service;

import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.MailService;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.ui.velocity.VelocityEngineUtils;

/**
 * Mails Velocity templates (under the engine's resource path) as HTML. The subject is the model's
 * "subject", else the configured default.
 */
public class MailServiceImpl implements MailService {
	private final Log logger = LogFactory.getLog(getClass());

	private JavaMailSender mailSender;
	private VelocityEngine velocityEngine;
	private JLoginDAO jloginDao;
	private String from;
	private String subject = "CAS";

	public void setMailSender(JavaMailSender mailSender) { this.mailSender = mailSender; }
	public void setVelocityEngine(VelocityEngine velocityEngine) { this.velocityEngine = velocityEngine; }
	public void setJloginDao(JLoginDAO jloginDao) { this.jloginDao = jloginDao; }
	public void setFrom(String from) { this.from = from; }
	public void setSubject(String subject) { this.subject = subject; }

	private void send(String to, Map model, String template, byte[] png) {
		try {
			String body = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine, template, "UTF-8", model);
			MimeMessage mm = mailSender.createMimeMessage();
			// Multipart mode is needed only for an attachment, so it is on exactly when a PNG is
			// given.
			MimeMessageHelper h = new MimeMessageHelper(mm, png != null, "UTF-8");
			h.setFrom(from);
			h.setTo(to);
			// Any non-null "subject" value is used through toString, which lets one model override
			// the default subject for that mail.
			h.setSubject(model.get("subject") != null ? model.get("subject").toString() : subject);
			h.setText(body, true);
			if (png != null) h.addAttachment("qr.png", new ByteArrayResource(png), "image/png");
			mailSender.send(mm);
		} catch (Exception e) {
			logger.error("Mail " + template + " to " + to + " not sent: " + e.getMessage());
		}
	}

	@Override
	public void sendEmail(JLogin to, Map model, String template) {
		send(to.getEmail(), model, template, null);
	}

	/** To the model's "email", else to the e-mail of the model's "loginid". */
	@Override
	public void sendMapEmail(Map model, String template) {
		Object to = model.get("email");
		if (to == null && model.get("loginid") != null) {
			// loginid must parse as an int. A non-numeric value throws NumberFormatException out
			// of this method, because this step is outside send's catch. An unknown id leaves no
			// recipient.
			JLogin jl = jloginDao.findById(Integer.parseInt(model.get("loginid").toString()));
			to = jl != null ? jl.getEmail() : null;
		}
		if (to == null) {
			logger.error("Mail " + template + " has no recipient");
			return;
		}
		send(to.toString(), model, template, null);
	}

	/** To the model's "email", with a QR code of its "token" attached. */
	@Override
	public void sendQr(Map model, String template) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			// A missing token becomes the text "null", which is still encoded. A drawing failure
			// returns before any mail is built.
			QRUtils.createQr(String.valueOf(model.get("token")), png);
		} catch (Exception e) {
			logger.error("QR not drawn: " + e.getMessage());
			return;
		}
		// No loginid lookup here, unlike sendMapEmail. The recipient is the text form of the
		// model's "email" value.
		send(String.valueOf(model.get("email")), model, template, png.toByteArray());
	}
}
