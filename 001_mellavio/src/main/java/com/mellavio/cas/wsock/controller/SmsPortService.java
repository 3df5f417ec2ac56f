package com.mellavio.cas.wsock.controller;

import com.mellavio.cas.wsock.object.SmsPortObject;

import java.util.Map;

public interface SmsPortService {

    public Map<String, SmsPortObject> getSmsports();

    public void cleanPorts();

    /** Drops the ports registered by that STOMP session from the registry and the ready list. */
    public void removeSession(String sessionid);

}
