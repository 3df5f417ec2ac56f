/*
 * Session states, each carrying a distinct power-of-two int returned by getValue.
 */
package com.mellavio.login.auth.object;

public enum SessionType {
	id_ACTIVE(1), id_INACTIVE(2), id_SAME_CLIENT(4), id_OTHER_CLIENT(8), id_OUTRANGE_IP(16), ip_OTHER_id(64), ip_OUTRANGE(128);

	private final int value;

	private SessionType(int newValue) {
		value = newValue;
	}

	public int getValue() {
		return value;
	}

}
