/*
 * Contract for looking up, recording and releasing login sessions by user id and client IP
 * address.
 */
package com.mellavio.login.auth.object;

import java.util.Map;
import java.util.Set;

public interface JSessionDAO {
    public Map<String,JSession> getSessionInfo(String userId, String ipAddress);

    public void storeSession(String userId, String ipAddress);

    public void releaseSession(String userId, String ipAddress);

    public void releaseSession(String userId);
    
    public Set<String> getActiveSession();     
}
