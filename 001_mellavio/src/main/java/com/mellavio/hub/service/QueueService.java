package com.mellavio.hub.service;

import javax.jms.JMSException;

/**
 * A service holding its own JMS session, reopened by the queue monitor when it is not ready.
 */
public interface QueueService {

	boolean isReady();

	void initSession() throws JMSException;

	String getId();

	void markReady(boolean ready);
}
