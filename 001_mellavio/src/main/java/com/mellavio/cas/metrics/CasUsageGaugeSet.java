/*
 * Exposes one metric, "user.active": the number of tickets the CAS ticket registry returns, read
 * afresh each time the gauge is polled.
 */
package com.mellavio.cas.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.ticket.registry.TicketRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CasUsageGaugeSet implements MetricSet {

	@Autowired
	private TicketRegistry ticketRegistry;

	@Override
	public Map<String, Metric> getMetrics() {
		final Map<String, Metric> gauges = new HashMap<String, Metric>();

		gauges.put("user.active", new Gauge<Long>() {
			@Override
			public Long getValue() {
				return (long) ticketRegistry.getTickets().size();
			}
		});

		// Each call builds a new read-only map, so callers cannot add metrics to it.
		return Collections.unmodifiableMap(gauges);
	}

}
