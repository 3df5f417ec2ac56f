/*
 * A single daemon thread runs check at a fixed delay of periodSec seconds, starting one period
 * after construction. check reopens each registered service that reports not ready. addMonitor
 * opens a service right away, so an open that fails is marked not ready and tried again on a later
 * check.
 */
package com.mellavio.http.service;

import com.mellavio.hub.service.QueueService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens the session of each registered queue service, and reopens it whenever the service is
 * not ready (after a broker failure marked it so).
 */
public class QueueMonitorImpl implements QueueMonitor {
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * The copy-on-write list lets addMonitor add a service while the timer thread is iterating
	 * over the list in check.
	 */
	private final List<QueueService> services = new CopyOnWriteArrayList<QueueService>();
	/**
	 * Because the thread is a daemon, the timer does not keep the JVM alive; destroy stops it.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "queueMonitor");
		t.setDaemon(true);
		return t;
	});

	/**
	 * A periodSec of zero or less makes scheduleWithFixedDelay throw, so construction fails.
	 */
	public QueueMonitorImpl(int periodSec) {
		timer.scheduleWithFixedDelay(this::check, periodSec, periodSec, TimeUnit.SECONDS);
	}

	@Override
	public void addMonitor(QueueService qs) {
		services.add(qs);
		reopen(qs);
	}

	void check() {
		for (QueueService qs : services) {
			if (!qs.isReady()) reopen(qs);
		}
	}

	/**
	 * A failure only marks the service not ready and logs a warning; the exception is not
	 * rethrown.
	 */
	private void reopen(QueueService qs) {
		try {
			qs.initSession();
		} catch (Exception e) {
			qs.markReady(false);
			logger.warn("Queue session of " + qs.getId() + " not open: " + e.getMessage());
		}
	}

	public void destroy() {
		timer.shutdownNow();
	}
}
