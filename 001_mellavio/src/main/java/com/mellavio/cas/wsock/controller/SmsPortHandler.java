/*
 * Operations the SMS port controller offers to other components: sending a test message or an SMS,
 * clearing the ports, and listing queued messages and ports as strings.
 */
package com.mellavio.cas.wsock.controller;

import com.mellavio.cas.wsock.object.SmsPortObject;
import com.mellavio.login.auth.entity.StompMapObject;

import java.util.Collection;
import java.util.List;

public interface SmsPortHandler {

    public void sendMsg(String target, String msg);

    public void sendSms(StompMapObject smo);

    public Collection<SmsPortObject> getSession();

    public void clearSession();

    public List<String> getSendQueue();

    public List<String> getAllPort();

    public List<String> getReadyPort();

}
