/*
 * Contract for sending one SmsObject, with no result and no checked exception.
 */
package com.mellavio.http.service;

public interface SmsService {

	void sendMessage(SmsObject so);
}
