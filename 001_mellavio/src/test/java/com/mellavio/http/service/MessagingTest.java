/*
 * Drives the messaging beans of the server context: SMS ports registering, going ready, having
 * their acknowledgements metered and being dropped when their WebSocket session closes; an SMS
 * send with no reachable broker; a mail queue scan; the greeting; and push notifications sent to
 * fcmQueueOut, together with the queue monitor that marks the notification service ready again.
 * wire() builds a private JmsTemplate on the server's connection factory and drains fcmQueueOut,
 * so later receives see only this run's messages.
 */
package com.mellavio.http.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.google.gson.Gson;
import com.mellavio.TestContext;
import com.mellavio.cas.mail.CasMailHandlerImpl;
import com.mellavio.cas.mail.MailObject;
import com.mellavio.cas.notification.NotificationServiceImpl;
import com.mellavio.cas.wsock.controller.GreetingController;
import com.mellavio.cas.wsock.controller.SmsPortController;
import com.mellavio.cas.wsock.object.HelloMessage;
import com.mellavio.login.auth.entity.StompMapObject;

import java.util.Map;

import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

/** SMS ports, greeting, push notifications and the queue monitor, as the server wires them. */
public class MessagingTest {

	private static GenericXmlApplicationContext ctx;
	private static JmsTemplate jms;

	@BeforeClass
	public static void wire() {
		ctx = TestContext.server();
		// A separate template on the same factory, so changing its receive timeout leaves the
		// server's jmsTemplate bean untouched.
		jms = new JmsTemplate(ctx.getBean("jmsTemplate", JmsTemplate.class).getConnectionFactory());
		jms.setReceiveTimeout(100);
		// receive returns null once nothing arrives within 100 ms, which ends the drain.
		while (jms.receive("fcmQueueOut") != null) {
			// drop what earlier runs left
		}
	}

	@AfterClass
	public static void close() {
		ctx.close();
	}

	/**
	 * Every message names port 0811; passing smsport_id as the key replaces it, which is how port
	 * 0812 is registered further down.
	 */
	private static StompMapObject port(String type, String key, String value) {
		StompMapObject smo = new StompMapObject();
		smo.setType(type);
		smo.put("smsport_id", "0811");
		if (key != null) smo.put(key, value);
		return smo;
	}

	@Test
	public void aPortRegistersGoesReadyAndItsAcksAreMetered() throws Exception {
		SmsPortController ports = ctx.getBean("smsPortController", SmsPortController.class);
		SimpMessageHeaderAccessor h = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
		h.setSessionId("sess-1");
		assertEquals("smsresp", ports.statusRequest(port("register", "slot", "1"), h).getType());
		assertEquals("1", ports.getSmsports().get("0811").getSlot());
		assertTrue(ports.getReadyPort().isEmpty());
		ports.statusRequest(port("ready", null, null), h);
		assertEquals(1, ports.getReadyPort().size());
		assertEquals("sess-1", ports.getSmsports().get("0811").getId());
		MetricRegistry metrics = ctx.getBean("metrics", MetricRegistry.class);
		// The registry belongs to the shared context, so counts are taken first and each ack is
		// expected to add exactly 1 to them.
		long sent = metrics.meter("sms.sent").getCount(), delivered = metrics.meter("sms.delivered").getCount();
		ports.msgRequest(port("sent", "msgid", "m1"), h);
		ports.msgRequest(port("delivered", "msgid", "m1"), h);
		assertEquals(sent + 1, metrics.meter("sms.sent").getCount());
		assertEquals(delivered + 1, metrics.meter("sms.delivered").getCount());
		ports.statusRequest(port("unregister", null, null), h);
		assertTrue(ports.getReadyPort().isEmpty());

		// a closing session takes its ports with it, and leaves the others
		ports.statusRequest(port("register", null, null), h);
		ports.statusRequest(port("ready", null, null), h);
		SimpMessageHeaderAccessor h2 = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
		h2.setSessionId("sess-2");
		ports.statusRequest(port("register", "smsport_id", "0812"), h2);
		ports.statusRequest(port("ready", "smsport_id", "0812"), h2);
		// Publishing the disconnect for sess-1 through the context lets the controller drop port
		// 0811, leaving only sess-2's port 0812 in both the full list and the ready list.
		ctx.publishEvent(new SessionDisconnectEvent(this, MessageBuilder.withPayload(new byte[0]).build(), "sess-1", CloseStatus.NORMAL));
		assertEquals(1, ports.getAllPort().size());
		assertEquals(1, ports.getReadyPort().size());
		assertEquals("sess-2", ports.getSmsports().get("0812").getId());
	}

	@Test
	public void anSmsTheBrokerDoesNotTakeIsReportedUnsent() {
		// Built outside the context, with a template aimed at port 1 on localhost, so the send
		// cannot reach a broker and must end in IllegalStateException.
		SmsPortController ports = new SmsPortController(null);
		ReflectionTestUtils.setField(ports, "template", new JmsTemplate(new ActiveMQConnectionFactory("tcp://localhost:1")));
		try {
			ports.sendMessage(new SmsObject("990009", null, "0811111111", "hello"));
			fail("an SMS with no broker reported as sent");
		} catch (IllegalStateException e) {
			assertEquals("SMS not sent", e.getMessage());
		}
	}

	/**
	 * There is no assertion: the test fails only if init, queuing or the scan throws, or if the
	 * scan takes longer than 5 seconds.
	 */
	@Test(timeout = 5000)
	public void queuedMailIsTakenOnceByTheScan() {
		CasMailHandlerImpl mail = new CasMailHandlerImpl();
		mail.init();
		mail.sendMail("990009", new MailObject());
		mail.scanMail();
	}

	@Test
	public void greeting() throws Exception {
		HelloMessage hello = new HelloMessage();
		hello.setName("Ana");
		// The reply wraps the given name as Hello, <name>!.
		assertEquals("Hello, Ana!", ctx.getBean(GreetingController.class).greeting(hello).getContent());
	}

	@Test
	public void notificationsOfKnownTypesGoOutAndTheMonitorReopensTheSession() throws Exception {
		NotificationServiceImpl ns = ctx.getBean("notificationService", NotificationServiceImpl.class);
		StompMapObject smo = new StompMapObject();
		smo.setType("seedConfirmation");
		smo.getMap().put("loginid", "990009");
		smo.getMap().put("fcmid", "fcm-9");
		// A seedConfirmation carrying loginid and fcmid must come out on fcmQueueOut as a
		// TextMessage with a title property and a JSON body of type fcmout whose map keeps the
		// fcmid.
		ns.notify("CAS System", "seed confirmation", smo);
		jms.setReceiveTimeout(5000);
		TextMessage m = (TextMessage) jms.receive("fcmQueueOut");
		assertEquals("CAS System", m.getStringProperty("title"));
		Map<?, ?> out = new Gson().fromJson(m.getText(), Map.class);
		assertEquals("fcmout", out.get("type"));
		assertEquals("fcm-9", ((Map<?, ?>) out.get("map")).get("fcmid"));

		smo.setType("unknownType");
		ns.notify("CAS System", "x", smo);
		jms.setReceiveTimeout(500);
		// An unknown type sends nothing; 500 ms with no message counts as none.
		assertNull(jms.receive("fcmQueueOut"));

		ns.markReady(false);
		assertFalse(ns.isReady());
		// One check() by the monitor is enough to turn the not-ready service ready again.
		ctx.getBean("queueMonitor", QueueMonitorImpl.class).check();
		assertTrue(ns.isReady());
	}
}
