/*
 * Logs each SMS event with its id and destination, and through @Metered marks a meter named
 * sms.send, sms.sent or sms.delivered, where absolute keeps the class name out of the meter name.
 * Each method returns 0.
 */
package com.mellavio.cas.wsock.controller;

import com.codahale.metrics.annotation.Metered;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("smsReporter")
public class SmsReporterImpl implements SmsReporter {

    private static final Logger logger = LoggerFactory.getLogger(SmsReporterImpl.class);

    @Override
    @Metered(name = "sms.sent", absolute = true)
    public int reportSent(String msgid, String dst) {
        logger.info("ack send for id {} dst {} ", msgid, dst);
        return 0;
    }

    @Override
    @Metered(name = "sms.delivered", absolute = true)
    public int reportDelivered(String msgid, String dst) {
        logger.info("ack delivered for id {} dst {} ", msgid, dst);
        return 0;
    }

    @Override
    @Metered(name = "sms.send", absolute = true)
    public int reportSend(String msgid, String dst) {
        logger.info("send for id {} dst {} ", msgid, dst);
        return 0;
    }

}
