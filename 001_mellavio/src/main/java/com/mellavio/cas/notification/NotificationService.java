/*
 * Declares the notification contract: a one-way notify, a send that expects a reply, and
 * confirmLogin, which returns one of the USER_ bit values.
 */
package com.mellavio.cas.notification;

import com.mellavio.login.auth.entity.StompMapObject;

public interface NotificationService {
	public static final int USER_ACCEPT = 0x01; 
	public static final int USER_REJECT = 0x02;
	public static final int USER_NORESPONSE = 0x04;
	public static final String WIPE_WARNING="WIPE_WARNING";
	public void notify(String title, String desc, StompMapObject smo);
	public void waitForResponse(String loginid, String title, String desc, StompMapObject smo);
	public int confirmLogin(String userid, int mstimeout);
}
