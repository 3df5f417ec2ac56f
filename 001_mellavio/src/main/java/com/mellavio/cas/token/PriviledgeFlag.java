/*
 * Holds a serializable grant that has an access level, a count of remaining uses and an absolute
 * expiry time. The full constructor stores the timeout in seconds and then calls adjustTimeout to
 * turn it into a deadline. isValid spends one use on each call that passes both the use and expiry
 * checks.
 */
package com.mellavio.cas.token;

import java.io.Serializable;

public class PriviledgeFlag implements Serializable{
	private static final long serialVersionUID = -5629466918916284320L;
	
	/**
	 * The deadline in milliseconds since the epoch, set by adjustTimeout or setExpired.
	 */
	private Long expired;

	public long getExpired() {
		return expired;
	}

	public void setExpired(long expired) {
		this.expired = expired;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLife() {
		return life;
	}

	public void setLife(int life) {
		this.life = life;
	}

	private Integer level;
	private Integer life;
	private int reqTimeout;
	
	public PriviledgeFlag() {
	}

	/**
	 * Restarts the deadline from now: for example, a reqTimeout of 30 gives the current time plus
	 * 30000 ms.
	 */
	public void adjustTimeout() {
		expired = System.currentTimeMillis() + (1000*this.reqTimeout);
	}
	
	public PriviledgeFlag(int _expired, int _level, int _life, String _desc) {
		this();
		reqTimeout = _expired;
		level = _level;
		life = _life;
		adjustTimeout();
	}
	
	/**
	 * Checks the remaining uses first and expiry second, so an expired call spends no use. A level
	 * mismatch still spends one: with life 1 and level 2, isValid(3) returns false and leaves life
	 * at 0, and the next call throws "maxusage".
	 */
	public boolean isValid(int _level) throws Exception {
		boolean ret = false;
		if (life < 1) {
			throw new Exception("maxusage");
		}
		if (System.currentTimeMillis() > expired) {
			throw new Exception("expired");
		}
		life -= 1;
		if (level >= _level) {
			ret = true;
		}
		return ret;
	}

	public int getReqTimeout() {
		return reqTimeout;
	}

	public void setReqTimeout(int reqTimeout) {
		this.reqTimeout = reqTimeout;
	}
}
