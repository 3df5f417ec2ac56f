/*
 * Callbacks for counting SMS handed to a port, sent, and delivered.
 */
package com.mellavio.cas.wsock.controller;

public interface SmsReporter {

    public int reportSent(String msgid, String dst);

    public int reportSend(String msgid, String dst);

    public int reportDelivered(String msgid, String dst);

}
