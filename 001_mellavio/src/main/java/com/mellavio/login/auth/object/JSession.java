/*
 * Serializable record of one session: numeric id, user id, client address, resource, action and
 * two timestamps, with plain accessors and no checks.
 */
package com.mellavio.login.auth.object;

import java.io.Serializable;
import java.util.Date;

/**
 * A live login: who, from which address, with which ticket-granting ticket.
 */
public class JSession implements Serializable {
	/**
	 * Fixed at 1, so serialized sessions stay readable while the field changes remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String userid;
	private String clientIP;
	private String resource;
	private String action;
	private Date time;
	private Date destTime;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getUserid() { return userid; }
	public void setUserid(String userid) { this.userid = userid; }
	public String getClientIP() { return clientIP; }
	public void setClientIP(String clientIP) { this.clientIP = clientIP; }
	public String getResource() { return resource; }
	public void setResource(String resource) { this.resource = resource; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public Date getTime() { return time; }
	public void setTime(Date time) { this.time = time; }
	public Date getDestTime() { return destTime; }
	public void setDestTime(Date destTime) { this.destTime = destTime; }

	/**
	 * Shows only userid, clientIP and time. id, resource, action and destTime are left out of log
	 * lines.
	 */
	@Override
	public String toString() {
		return "JSession[userid=" + userid + ", clientIP=" + clientIP + ", time=" + time + "]";
	}
}
