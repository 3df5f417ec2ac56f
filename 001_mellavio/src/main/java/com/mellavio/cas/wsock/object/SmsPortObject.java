/*
 * A mutable, Serializable record of one gateway port. It holds an id, a number, a slot, a status,
 * the time of the last update, and success and fail counters.
 */
package com.mellavio.cas.wsock.object;

import java.io.Serializable;

/** An SMS gateway port connected over STOMP. */
public class SmsPortObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String number;
	private String slot;
	private String status;
	private long lastUpdate;
	/**
	 * Both counters start at zero. Nothing in this class increments them; callers set them.
	 */
	private int fail;
	private int success;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public String getSlot() { return slot; }
	public void setSlot(String slot) { this.slot = slot; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public long getLastUpdate() { return lastUpdate; }
	public void setLastUpdate(long lastUpdate) { this.lastUpdate = lastUpdate; }
	public int getFail() { return fail; }
	public void setFail(int fail) { this.fail = fail; }
	public int getSuccess() { return success; }
	public void setSuccess(int success) { this.success = success; }

	/**
	 * Leaves slot out and prints the counters after lastUpdate, success first.
	 */
	@Override
	public String toString() {
		return "SmsPortObject[id=" + id + ", number=" + number + ", status=" + status + ", lastUpdate=" + lastUpdate
				+ ", success=" + success + ", fail=" + fail + "]";
	}
}
