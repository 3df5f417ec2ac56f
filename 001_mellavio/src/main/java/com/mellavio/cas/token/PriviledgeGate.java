/*
 * Holds a serializable challenge that compares hashes supplied by a caller against the stored ones
 * until an expiry time. The gate type decides which stored hashes must match.
 */
package com.mellavio.cas.token;

import java.io.Serializable;

public class PriviledgeGate implements Serializable {
	private static final long serialVersionUID = -3372674841953325314L;
	private Long expired;
	
	/**
	 * Type codes for gateType; match compares hashes only for EMAIL, GSM and EMAILGSM, and returns
	 * false for OTP, OTPRSA and any other value.
	 */
	public static final int EMAIL=1;
	public static final int GSM=2;
	public static final int EMAILGSM=3;
	public static final int OTP=4;
	public static final int OTPRSA=5;

	public Integer getGateType() {
		return gateType;
	}
	private Integer gateType;
	private Integer level;
	private String hash1;
	private String hash2;
	
	public PriviledgeGate() {
	}

	public PriviledgeGate(int _type, int _level, int _expired, String _h1, String _h2) {
		gateType = _type;
		hash1 = _h1;
		hash2 = _h2;
		level = _level;
		// Turns seconds into an absolute deadline: a value of 300 gives the current time plus
		// 300000 ms.
		expired = System.currentTimeMillis() + (_expired*1000);
	}
	
	/**
	 * Throws "expired" before any comparison is made; for the handled types a null _h1 throws
	 * NullPointerException.
	 */
	public boolean match(String _h1, String _h2) throws Exception {
		boolean ret = false;
		if (System.currentTimeMillis() > expired) {
			throw new Exception("expired");
		}
		
		switch (gateType) {
		case EMAIL:
		case GSM:
			ret = _h1.equals(hash1);
			break;
		case EMAILGSM:
			// Both hashes must match, and && skips the _h2 comparison when the first one fails.
			ret = _h1.equals(hash1) && _h2.equals(hash2);
			break;
		default:
			break;
		}
		return ret;
	}

	public int getLevel() {
		return level;
	}

	public String getHash1() {
		return hash1;
	}


	public void setHash1(String hash1) {
		this.hash1 = hash1;
	}


	public String getHash2() {
		return hash2;
	}


	public void setHash2(String hash2) {
		this.hash2 = hash2;
	}
}
