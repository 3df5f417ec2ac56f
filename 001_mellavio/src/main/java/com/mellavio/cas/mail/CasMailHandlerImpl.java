/*
 * Buffers objects in a concurrent queue and drains it in scanMail, printing each MailObject's
 * login id and dropping anything else.
 */
package com.mellavio.cas.mail;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CasMailHandlerImpl implements CasMailHandler{
	private Queue mQueue;
	
	/**
	 * Must run before sendMail, which needs the queue.
	 */
	public void init() {
		mQueue = new ConcurrentLinkedQueue();
	}
	
	public void sendMail(String loginid, Object o) {
		mQueue.add(o);
	}
	
	public void scanMail() {
		while (mQueue.size() > 0) {
			Object o = mQueue.poll();
			if (o instanceof MailObject) {
				MailObject mo = (MailObject) o;
				System.out.println(String.format("MailObject(%s)", mo.getLoginid()));
			}
		}
	}
	
}
