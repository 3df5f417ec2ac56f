package com.mellavio.http.service;

import com.mellavio.hub.service.QueueService;

public interface QueueMonitor {

	/** Watches the service and reopens its session whenever it is not ready. */
	void addMonitor(QueueService qs);
}
