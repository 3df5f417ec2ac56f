/*
 * Sends JSON notifications to the fcmQueueOut JMS destination and waits for login confirmation
 * replies on casQueueLogin. notify, waitForResponse and confirmLogin all go through
 * sendNotification. sendNotification looks up the login's seed and device id, encrypts the payload
 * with the first 16 characters of the seed unless told not to, wraps it in an fcmout object and
 * sends it through the shared session and producer. initSession must run before any send, since it
 * creates the connection, session and producer. confirmLogin also opens its own sessions on that
 * connection, and matches the reply by a generated msgid.
 */
package com.mellavio.cas.notification;

import com.mellavio.http.service.QueueMonitor;
import com.mellavio.hub.service.QueueService;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.login.auth.entity.StompMapObject;
import com.mellavio.mail.service.MailUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.clayton.cas.support.token.util.Crypto;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Named;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Controller;

@Named("notificationService")
@Controller
@ManagedResource(objectName="mbeans.sms:name=notificationService", description="SMS Invoker.")
public class NotificationServiceImpl  implements NotificationService, QueueService {

	private final Logger logger = LoggerFactory.getLogger(NotificationServiceImpl.class);
	/**
	 * Connection, session and producer are created together in initSession; sendNotification uses
	 * the shared session, while confirmLogin opens its own sessions on the same connection.
	 */
	private Connection connection;
	private Session session;
	private MessageProducer replyProducer;
	private String myId = "notifService";
	/**
	 * Cleared when initSession starts and set again only once the producer exists, so a failed
	 * setup leaves it false; markReady can also set it.
	 */
	private boolean isReady=false;
	
	private Gson mGson = new GsonBuilder().create();
	
	@Autowired
	private JLoginDAO jlogindao;
	@Autowired
	@Qualifier("securityTokenHandlerAction")
	private SecurityTokenService securityToken;
	
	

	@Autowired
	@Qualifier("fcmQueueOut")
	private Destination fcmQueueOut;
	@Autowired
	@Qualifier("casQueueLogin")
	private Destination casQueueLogin;
	@Autowired
	@Qualifier("jmsTemplate")
	private JmsTemplate template;
	@Autowired
	@Qualifier("queueMonitor")
	private QueueMonitor queueMonitor;


	public void notify(String title, String desc, StompMapObject smo) {
		
		logger.debug(smo.toString());
		
		// seedConfirmation and seedReject go out as plain JSON; every other type is encrypted with
		// the recipient's seed.
		boolean isEncrypt = (!"seedConfirmation".equals(smo.getType()) && (!"seedReject".equals(smo.getType()) ));
		// Matching is by substring of the listed text, so loginNotification, seedConfirmation and
		// seedReject pass; loginid and fcmid come from the object's own map.
		if ("loginNotification,seedConfirmation, seedReject".contains(smo.getType())) {
			sendNotification(smo.getMap().get("loginid"), smo.getMap().get("fcmid"), title, desc, mGson.toJson(smo), isEncrypt);
		}
	}
	
	public void waitForResponse(String loginid, String title, String desc, StompMapObject smo) {
		// The recipient is the loginid in smo's map; a null fcmid makes sendNotification look the
		// device id up, and the payload is always encrypted.
		sendNotification(smo.getMap().get("loginid"), null, title, desc, mGson.toJson(smo), true);
	}
	
	@ManagedOperation
	public void testForResponse() {
		StompMapObject smo = new StompMapObject();
		Map<String, String> omap = new HashMap<String, String>(); 
        omap.put("OK", "Yes-allow");
        omap.put("NO", "Reject");

        smo.setType("waitForConfirmation");
		smo.getMap().put("option", mGson.toJson(omap));
		smo.getMap().put("loginid", "21303");
		smo.getMap().put("msgid", MailUtils.getRandom(10));

		waitForResponse("21303", "Response", "Login Confirmation", smo);
	}
	
	
	@PostConstruct
	public void registerMe() {		
		// Registers this bean with the queue monitor once injection has set queueMonitor.
		queueMonitor.addMonitor(this);
	}

	
	
	public void initSession() throws JMSException {
		logger.info("init notification");
		
		try {


			isReady = false;
			ConnectionFactory factory = template.getConnectionFactory();
			connection = factory.createConnection();
			// The connection must be started before the consumers in confirmLogin can receive
			// anything.
			connection.start();
			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			// create replyProducer as an anonymous producer and specify the destination
			// when sending
			replyProducer = session.createProducer(null);
			replyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

			
			isReady = true;

		} catch (JMSException ex) {
			// The exception is logged, not rethrown, so callers see the failure only through
			// isReady staying false.
			logger.error(ex.getMessage());

		} 

	}
		

	@Override
	public int confirmLogin(String userid, int mstimeout) {
		
		int ret = USER_NORESPONSE;
		
		StompMapObject smo = new StompMapObject();
		smo.setType("waitForConfirmation");
		smo.getMap().put("loginid", userid);
		
		// Example: userid 42 gives a msgid of "42-" followed by MailUtils.getRandom(10); the reply
		// is matched on this value both as JMSCorrelationID and as data.msgid.
		String msgid = userid + "-" + MailUtils.getRandom(10);
		smo.getMap().put("msgid", msgid);

		waitForResponse(userid, "Login Confirmation", "Login Confirmation", smo);
		
		MessageConsumer repConsumer = null;
		// Each wait has its own session: a JMS session serves one thread only.
		Session repSession = null;
		try {

            // Selects only the reply whose JMSCorrelationID equals msgid, so replies meant for
            // other pending confirmations stay on casQueueLogin.
            String selector =  String.format("JMSCorrelationID='%s'",  msgid);
            repSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            repConsumer = repSession.createConsumer(casQueueLogin, selector);
            
            // Receive message
            Message msg = repConsumer.receive(mstimeout);
            if (msg != null)
            {
                // the session acknowledges by hand: a reply taken is acknowledged, not redelivered
                msg.acknowledge();
                String resp = ((TextMessage)msg).getText();
                Map fbMap = mGson.fromJson(resp, Map.class);
            	Map <String, String> resMap = (Map<String, String>) fbMap.get("data");
            	// A reply with another msgid in its data leaves USER_NORESPONSE; result NO gives
            	// USER_REJECT, and any other result, even a missing one, gives USER_ACCEPT.
            	if (msgid.equals(resMap.get("msgid")))
            	{
                    if ("NO".equals(resMap.get("result")))
                    {
                    	ret = USER_REJECT;
                    }
                    else
                    {
                    	ret = USER_ACCEPT;
                    }
            	}

            }

            
			
		} catch (JMSException e) {
		} finally {
			// Closed even after a timeout, so consumers and sessions do not pile up on the connection.
			try {
				// The empty catches also absorb the NullPointerException raised when createSession
				// or createConsumer failed before these were set.
				repConsumer.close();
			} catch (Exception e) {}
			try {
				repSession.close();
			} catch (Exception e) {}
		}
		
		
		return ret;
		
	}
	
	private void sendNotification(String loginid, String fcmid, String title, String desc, String msg, boolean isEncrypt) {
		
		// A null seed or one shorter than 16 characters makes the substring below throw, and the
		// catch turns that into an early return.
		String seed = securityToken.getSeed(loginid);
		String edstr = null;
		if (fcmid==null)
			fcmid = (String)jlogindao.getAttr(false, loginid, "fcmid");
		
		if (isEncrypt) {
			try {
				edstr = Crypto.encryptWithKey(msg, seed.substring(0,16));
			} catch (Exception e) {
				// no seed to encrypt with: nothing readable can be sent
				e.printStackTrace();
				return;
			}
		} else
			edstr = msg;
				
		
		StompMapObject smo = new StompMapObject();
		String msgid = (""+System.currentTimeMillis());
		smo.setType("fcmout");
		smo.getMap().put("msgid", msgid);
		smo.getMap().put("fcmid", fcmid);
		smo.getMap().put("msg", edstr);
		String smsg = mGson.toJson(smo);

		

		
		// The shared session and producer serve one sending thread at a time.
		synchronized (this) {
			try {
				// session and replyProducer come from initSession, which must have run first.
				TextMessage tm = session.createTextMessage(smsg);
				tm.setStringProperty("title", title);
				tm.setStringProperty("desc", desc);
				replyProducer.send(fcmQueueOut,tm);
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

	
	}
	
	private void sendNotification(String loginid, String msg) {
		// Sends msg encrypted under a fixed title and description, with the fcmid looked up from
		// the login record.
		sendNotification(loginid, null, "CAS System", "Any Desc", msg, true);

	}

	@Override
	public String getId() {
		return this.myId;
	}

	@Override
	public void markReady(boolean _isReady) {
		this.isReady =_isReady;
		
	}

	@Override
	public boolean isReady() {
		return this.isReady;
	}
	
	

}
