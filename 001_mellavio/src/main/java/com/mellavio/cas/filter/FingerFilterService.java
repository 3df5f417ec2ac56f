package com.mellavio.cas.filter;

public interface FingerFilterService {
	/**
	 * Checks the failed login counts for the given fingerprint and user id.
	 * @param fingerprint
	 * @param ipAddress
	 * @param userid
	 * @param status
	 * @throws SecFilterException
	 * @throws Exception
	 */
	public int getAllowStatus (String fingerprint, String ipAddress, String userid, int status) throws SecFilterException, Exception;
}
