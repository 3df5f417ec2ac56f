/*
 * Exposes a single JMX operation that builds a fixed plain-text message and sends it through the
 * injected Spring JavaMailSender, turning any failure into an IllegalStateException.
 */
package com.mellavio.cas.test.mail;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

@Named("mailTestService")
@ManagedResource(objectName = "mbeans.mail:name=testService", description="Mail Test Service.")
public class MailTestImpl {
	
	@Inject
	private JavaMailSender mailSender;
	
	@ManagedOperation
	public void testMail(){
		SimpleMailMessage message;
		try {
			message = new SimpleMailMessage();
			  message.setFrom("tester@mail.example");
			  message.setTo("tester@mail.example");
			  message.setSubject("test msg");
			  message.setText("test only");
			  // A failure is printed here and passed on, so the JMX caller sees the error.
			  mailSender.send(message);
		} catch (Exception e) {
			e.printStackTrace();
			// Only the cause's message text travels in the new exception; its stack trace reaches
			// stderr through the line above.
			throw new IllegalStateException("test mail not sent: " + e.getMessage());
		}
	
		
	}
	

}
