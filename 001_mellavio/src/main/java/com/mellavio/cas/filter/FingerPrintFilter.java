/*
 * Guards login submits with failed-attempt counters kept in memcached under "sec.f-" plus the
 * fingerprint and "sec.u-" plus the user id. doFilter refuses a submit with 403 once either
 * counter reaches three. Otherwise it runs the chain and then records the response status through
 * getAllowStatus: a failure adds one and a success resets the counter to zero. For one user id it
 * also waits for a login confirmation over a JMS queue, which needs the connection that
 * initSession opens.
 */
package com.mellavio.cas.filter;

import com.mellavio.cas.notification.NotificationService;
import com.mellavio.http.service.QueueMonitor;
import com.mellavio.hub.service.QueueService;
import com.mellavio.login.auth.entity.StompMapObject;
import com.mellavio.login.auth.object.SecFilterObject;
import com.mellavio.mail.service.MailUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import net.spy.memcached.MemcachedClientIF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jms.core.JmsTemplate;

public class FingerPrintFilter implements Filter, FingerFilterService, QueueService {
	public static final int CONTINUE_LOGIN =1;
	public static final int STOP_LOGIN =2;
	private static final Logger logger = LoggerFactory.getLogger(FingerPrintFilter.class);
	private Gson mGson = new GsonBuilder().create();
	private Connection connection;
	private Session session;
	private MessageConsumer consumer;
	private MessageProducer replyProducer;
	/**
	 * Set true by initSession only after the connection and session are open; markReady can change
	 * it from outside.
	 */
	private boolean isReady = false;
	@Autowired @Qualifier("jmsTemplate")
	private JmsTemplate template;
	@Autowired @Qualifier("queueMonitor")
	private QueueMonitor queueMonitor;
	@Autowired @Qualifier("casMemcachedClient")
	MemcachedClientIF client;
	@Autowired @Qualifier("casQueueLogin")
	private Destination casQueueLogin;
	@Autowired @Qualifier("myExecutor")
	private TaskExecutor taskExecutor;	
	@Autowired @Qualifier ("notificationService")
	NotificationService notificationService;

	@Override
	public void destroy() {
	}
	
	/**
	 * Runs after injection, so queueMonitor is already set when this object is handed to it.
	 */
	@PostConstruct
	public void registerMe () {
		queueMonitor.addMonitor(this);
	}
	
	@Override
	public boolean isReady() {
		return this.isReady;
	}
	
	@Override
	public void initSession() throws JMSException {
		logger.info("init cas listener mq");
		try {
			// Cleared first, so a failure partway leaves the queue marked not ready; the
			// JMSException is logged, not thrown.
			isReady= false;
			ConnectionFactory factory = template.getConnectionFactory();
			connection = factory.createConnection();
			connection.start();

			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			isReady = true;
		} catch (JMSException ex) {
			logger.error(ex.getMessage());
		}
	}
	
	/**
	 * Returns false only when JMS fails, or when a reply within mstimeout milliseconds carries
	 * result "NO" with this request's msgid. A timeout or any other reply counts as confirmed.
	 */
	public boolean confirmLogin (String userid, int mstimeout) {
		boolean ret = true;
		StompMapObject smo =  new StompMapObject();
		smo.setType("waitForConfirmation");
		smo.getMap().put("loginid", userid);
		// The msgid ties the reply to this request: it goes out in the notification and comes back
		// as the JMSCorrelationID the selector matches.
		String msgid = userid + "-" + MailUtils.getRandom(10);
		smo.getMap().put("msgid", msgid);
		notificationService.waitForResponse(userid, "Login Confirmation","Login Confirmation", smo);
		try {
			String selector = String.format("JMSCorrelationID='%s'", msgid);
			// each wait has its own session: a JMS session serves one thread only
			Session repSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			MessageConsumer repConsumer = repSession.createConsumer(casQueueLogin, selector);
			Message msg;
			try {
				// receive returns null after mstimeout ms with no matching message, e.g. 15000
				// from doFilter; CLIENT_ACKNOWLEDGE mode needs the explicit acknowledge before the
				// session closes.
				msg = repConsumer.receive(mstimeout);
				if (msg != null) msg.acknowledge();
			} finally {
				repSession.close();
			}
			if (msg != null) {
				String resp = ((TextMessage) msg).getText();
				// The reply body is JSON whose data object holds result and msgid.
				Map fbMap = mGson.fromJson(resp, Map.class);
				Map<String, String> resMap = (Map<String, String>) fbMap.get("data");
				if ("NO".equals (resMap.get("result")) && msgid.equals(resMap.get("msgid"))) {
					ret = false;
				}
			}
		} catch (JMSException e) {
			// no answer could be asked for: not confirmed
			ret = false;
		}
		return ret;
	}
	
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		String reqType = servletRequest.getParameter("_eventId");
		String fingerprint = servletRequest.getParameter("fingerprint");
		String userid = servletRequest.getParameter("username");
		String remoteip = servletRequest.getRemoteAddr();
		// Only form submits (_eventId=submit) are checked; a locked fingerprint or user id gets
		// 403 and the chain is never called.
		if ("submit".equals(reqType) && isLocked(fingerprint, userid)) {
			((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		filterChain.doFilter(servletRequest, servletResponse);

		// The status is read after the chain, so the counters record the outcome of this submit.
		if ("submit".equals(reqType)) {
			int status = ((HttpServletResponse) servletResponse).getStatus();
			
			try {
				// A SecFilterException here is only logged, so the lock takes effect on the next
				// submit through isLocked. Example: a third failure within 90 s stores 3 and
				// throws, and the next submit is refused.
				getAllowStatus(fingerprint, remoteip, userid, status);
				// For this one user id the submit also waits up to 15 seconds for a confirmation
				// reply; this is skipped when getAllowStatus throws.
				if ("21303".equals(userid)) {
					confirmLogin (userid, 15*1000);
				}
			} catch (Exception e) {
				logger.error (e.getMessage());
			}
		}
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * The threshold of 3 matches getAllowStatus. A memcached runtime error is logged and the
	 * submit is let through.
	 */
	private boolean isLocked(String fingerprint, String userid) {
		try {
			// A submit without a fingerprint has no fingerprint counter; user ids count apart.
			SecFilterObject sfoFinger = hasFingerprint(fingerprint) ? (SecFilterObject) client.get("sec.f-" + fingerprint) : null;
			if (sfoFinger != null && sfoFinger.getFailCount() >= 3) {
				return true;
			}
			SecFilterObject sfoUser = (SecFilterObject) client.get("sec.u-" + userid);
			return sfoUser != null && sfoUser.getFailCount() >= 3;
		} catch (RuntimeException e) {
			logger.error(e.getMessage());
			return false;
		}
	}

	private static boolean hasFingerprint(String fingerprint) {
		return fingerprint != null && !fingerprint.isEmpty();
	}

	private Runnable getConfirmationTask() {
		return ()-> {
			try {
				try {
					Thread.sleep(10*1000);
					logger.debug("confirmation done");
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		};		
	}
	
	/**
	 * Check if accounting indicate high security risk
	 * Throws SecFilterException after too many failed logins, otherwise returns CONTINUE_LOGIN.
	 */
	@Override
	public int getAllowStatus(String fingerprint, String ipAddress, String userid, int status) throws SecFilterException, Exception {
		// A null userid builds the key "sec.u-null".
		String fId = "sec.f-" + fingerprint;
		String uId = "sec.u-" + userid;
		// The login view answers a refused submit with 401; a success is 200, or 302 to a service.
		boolean isFail = status >= 400;
		int finalResult =0;
		int failCount = 0;

		try {
			if (hasFingerprint(fingerprint)) {
				SecFilterObject sfoFinger = (SecFilterObject) client.get(fId);
				if (sfoFinger == null) {
					sfoFinger = new SecFilterObject (fingerprint, ipAddress, userid);
				}
				// Counted before the branch but stored only on failure. E.g. a stored 2 plus this
				// failure gives 3 and throws; a success stores 0 instead.
				failCount = sfoFinger.getFailCount() +1;
				if (isFail) {
					sfoFinger.setFailCount(failCount);
					// 90 is the expiry in seconds; get() waits for the write to finish before
					// going on.
					client.set(fId, 90, sfoFinger).get();
					if (failCount >= 3) {
						// Thrown before the user counter is touched, so that counter stays
						// unchanged for this submit.
						throw new SecFilterException("fingerprint exceed error", sfoFinger);
					}
				} else {
					sfoFinger.setFailCount(0);
					client.set(fId, 90, sfoFinger).get();
				}
			}
			SecFilterObject sfoUser = (SecFilterObject)client.get(uId);
			if (sfoUser == null) {
				sfoUser = new SecFilterObject (fingerprint, ipAddress, userid);
			}
			failCount = sfoUser.getFailCount() +1;
			if (isFail) {
				sfoUser.setFailCount(failCount);
				client.set(uId, 90, sfoUser).get();
				if (failCount >= 3) {
					throw new SecFilterException("userid exceed error", sfoUser);
				}
			} else {
				sfoUser.setFailCount(0);
				client.set(uId, 90, sfoUser).get();
			}
		} catch (Exception e) {
			throw e;
		}
		
		// Reached only when neither counter hit the limit.
		finalResult |=CONTINUE_LOGIN;
		return finalResult;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void markReady(boolean _isReady) {
		this.isReady = _isReady;
	}
}
