/*
 * Sends password settings for target applications to a JMS queue. Both setTargetPassword forms
 * build a string map, and send wraps that map in a StompMapObject of type setTargetPassword, turns
 * it into JSON with Gson and posts it as a text message. getDeliveryMode looks up a target in the
 * injected appsList. jmsTemplate, hubQueue and appsList come only from their setters and must be
 * set before any call.
 */
package com.mellavio.http.service;

import com.google.gson.Gson;
import com.mellavio.login.auth.entity.StompMapObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

/**
 * Hands target-application passwords to the hub as JSON messages ({"type":"setTargetPassword",
 * "map":{..}}) on its queue; the delivery mode of a target comes from appsList.
 */
public class JmsHubService implements HubService {

	private final Gson gson = new Gson();
	private JmsTemplate jmsTemplate;
	private Destination hubQueue;
	private Map<String, Map<String, String>> appsList;

	public void setJmsTemplate(JmsTemplate jmsTemplate) { this.jmsTemplate = jmsTemplate; }
	public void setHubQueue(Destination hubQueue) { this.hubQueue = hubQueue; }
	public void setAppsList(Map<String, Map<String, String>> appsList) { this.appsList = appsList; }

	private void send(Map<String, String> values) {
		StompMapObject smo = new StompMapObject();
		smo.setType("setTargetPassword");
		smo.getMap().putAll(values);
		final String json = gson.toJson(smo);
		// The JSON string is captured by the lambda, which builds the text message from whatever
		// session the template supplies.
		jmsTemplate.send(hubQueue, s -> s.createTextMessage(json));
	}

	/** True once the request is on the hub's queue. */
	@Override
	public boolean setTargetPassword(Properties p) {
		Map<String, String> m = new HashMap<String, String>();
		// Copies only string keys and values, defaults included, because stringPropertyNames skips
		// any pair that is not made of strings.
		for (String k : p.stringPropertyNames()) m.put(k, p.getProperty(k));
		send(m);
		return true;
	}

	@Override
	public void setTargetPassword(String target, String npp, String pass) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("target", target);
		m.put("username", npp);
		m.put("password", pass);
		send(m);
	}

	@Override
	public String getDeliveryMode(String target) {
		// Returns the delivery value of the first entry whose target matches. An unknown target
		// gives null, and a null target throws a NullPointerException.
		for (Map<String, String> apps : appsList.values()) {
			if (target.equals(apps.get("target"))) return apps.get("delivery");
		}
		return null;
	}
}
