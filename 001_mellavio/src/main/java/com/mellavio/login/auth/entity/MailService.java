package com.mellavio.login.auth.entity;

import java.util.Map;

public interface MailService {

	/** Mails the template, filled with the model, to the login's e-mail. */
	void sendEmail(JLogin to, Map model, String template);

	/** Mails the template to the model's "email" (or "to") address. */
	void sendMapEmail(Map model, String template);

	/** Mails the template with the model's QR image attached. */
	void sendQr(Map model, String template);
}
