/*
 * Accepts a login id and any object to be mailed.
 */
package com.mellavio.cas.mail;

public interface CasMailHandler{
public void sendMail(String loginid, Object o);
}
