/*
 * Opens its own JMS connection at startup from the JmsTemplate's connection factory, with one
 * session and one destination-less producer shared by both operations. sendDummy serialises a
 * timestamped StompMapObject to JSON, and sendDummyStr encrypts it with a key from a fixed user's
 * token seed and posts it in an fcmout envelope to fcmQueueOut. sendOTP posts a userid/otp JSON
 * map to toOtpQueue with a correlation id and reply-to casQueueLogin, then waits for the matching
 * reply.
 */
package com.mellavio.cas.test.service;

import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.login.auth.entity.StompMapObject;
import com.mellavio.mail.service.MailUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.clayton.cas.support.token.util.Crypto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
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

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Controller;

@Named("fcmInvoker")
@Controller
@ManagedResource(objectName = "mbeans.sms:name=fcmInvoker", description = "Fcm Invoker.")
public class FcmInvokerImpl {
	private final static Logger logger = LoggerFactory
			.getLogger(FcmInvokerImpl.class);

	private static ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * hh is the 12-hour field and the pattern has no AM/PM marker, so 13:05:00 is written as
	 * 01:05:00.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
	
	private Gson mGson = new GsonBuilder().create();
	
	/**
	 * Set up once by initQueueHub; if a step there fails, that field and the ones after it stay
	 * null and the error is only logged.
	 */
	private Connection connection;

	private Session session;

	private MessageProducer replyProducer;

	
	@Autowired
	private JTokenDAO jtokenDao;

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
	@Qualifier("toOtpQueue")
	private Destination toOtpQueue;

	
	@PostConstruct
	public void init(){
		initQueueHub();
	}

	/** Closes the connection, with its session and producer, when the bean is destroyed. */
	@PreDestroy
	public void destroy() {
		try {
			if (connection != null) connection.close();
		} catch (JMSException ex) {
			logger.error(ex.getMessage());
		}
	}

	private void initQueueHub() {
        try {
        	ConnectionFactory factory = template.getConnectionFactory();
			connection = factory.createConnection();
			connection.start();
            // Non-transacted with CLIENT_ACKNOWLEDGE: a received message counts as consumed only
            // after acknowledge() is called, which sendOTP does for an accepted reply.
            session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            replyProducer = session.createProducer(null);
            replyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        } catch (JMSException ex) {
        	logger.error(ex.getMessage());

        }		
	}


	@ManagedOperation
	public void sendDummy(){
		String dstr=String.format("MsgSend (%s)", sdf.format(Calendar.getInstance().getTime()));		
		StompMapObject smo = new StompMapObject();
		smo.setType("type1");
		smo.getMap().put("msg", dstr);
		smo.getMap().put("msg1", "anything");
		
		String sstr = mGson.toJson(smo);
		
		sendDummyStr(sstr);
	}
	
	@ManagedOperation
	public boolean sendOTP(String otp) {
		boolean ret=false;
		Map<String, String> imap = new HashMap<String, String>();

		String userid="21303";
		imap.put("userid", userid);
		imap.put("otp", otp);

		String smsg = mGson.toJson(imap);
		MessageConsumer repConsumer=null;
		try {
			TextMessage tm = session.createTextMessage(smsg);
			String msgid=userid + "-" + MailUtils.getRandom(10);
			tm.setJMSCorrelationID(msgid);
			tm.setJMSReplyTo(casQueueLogin); // tell OTP where to send the reply
			
			replyProducer.send(toOtpQueue, tm); 

			// The selector limits the consumer to the reply carrying this request's
			// JMSCorrelationID; other messages on casQueueLogin are left for other consumers.
			String selector = String.format("JMSCorrelationID='%s'", msgid);
			try {		
		        repConsumer = session.createConsumer(casQueueLogin, selector);
		        // Blocks for up to 45000 ms; on timeout receive returns null and the method
		        // returns false.
		        Message msg = repConsumer.receive(45000);
		        if ((msg == null) || !(msg instanceof TextMessage)){
					return ret;
		        }
		        
		        msg.acknowledge();
		        String tmsg = ((TextMessage) msg).getText();		            
		        Map<String, String> res = mGson.fromJson(tmsg, Map.class);
		        // The body's msgid must echo the correlation id; result goes through
		        // Boolean.parseBoolean, so only "true" in any letter case gives true, and a
		        // missing key gives false.
		        if(!msgid.equals(res.get("msgid")))
		        	return ret;
		        
		        ret = Boolean.parseBoolean(res.get("result"));
			}catch(Exception  e){
				return ret;
			}finally{
				// A fresh consumer is made per request because its selector is per msgid; closing
				// it here covers the early returns too.
				if (repConsumer != null) repConsumer.close();
			}
			
		} catch (JMSException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
		
	private void sendDummyStr(String msg){
		// Both look-ups use a fixed user id; the seed's first 16 characters become the key, and a
		// null or shorter seed throws inside the try, ending the send.
		String seed=securityToken.getSeed("21303");
		String edstr=null;
		String fcmSubsId=(String)jlogindao.getAttr(false, "21303", "fcmid");
		try {
			edstr = Crypto.encryptWithKey(msg, seed.substring(0, 16));
		} catch (Exception e) {
			// no key to encrypt with: nothing readable can be sent
			e.printStackTrace();
			return;
		}
		
		StompMapObject smo= new StompMapObject();
		String msgid = String.valueOf(System.currentTimeMillis());
		smo.setType("fcmout");
		smo.getMap().put("msgid", msgid);
		smo.getMap().put("fcmid", fcmSubsId);
		smo.getMap().put("msg", edstr);
		
		
		String smsg = mGson.toJson(smo);
		
		try {
			TextMessage tm = session.createTextMessage(smsg);
			// Sent with no reply-to or correlation id; nothing here waits for an answer.
			replyProducer.send(fcmQueueOut, tm);
		} catch (JMSException e) {
			e.printStackTrace();
		}
		
	}
	

}
