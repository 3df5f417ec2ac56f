/*
 * Keeps a registry of SMS port devices that connect over STOMP and sends outgoing SMS either to a
 * JMS queue or straight to a ready port's session. Ports report register, unregister, ready and
 * busy on /smsport/status, and sent and delivered acks on /smsport/msg. These reports move ports
 * in and out of the ready and used queues and feed SmsReporter. A background thread started in
 * init pairs messages queued by _sendSms with ready ports, taking turns between them, and pushes
 * each message to its port's /queue/reply. sendSms instead writes the message as JSON to
 * smsQueueOut over a JMS session that initQueueHub opens and reopens after onException marks it
 * broken.
 */
package com.mellavio.cas.wsock.controller;

import com.mellavio.cas.wsock.object.SmsPortObject;
import com.mellavio.http.service.SmsObject;
import com.mellavio.http.service.SmsService;
import com.mellavio.login.auth.entity.StompMapObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.spy.memcached.MemcachedClientIF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;

@Controller("smsPortController")
public class SmsPortController implements SmsPortHandler, SmsPortService, SmsService, ExceptionListener {

    private static final Logger logger = LoggerFactory.getLogger(SmsPortController.class);
    @Autowired
    @Qualifier("casMemcachedClient")
    private MemcachedClientIF client;
    @Autowired
    private SmsReporter smsReporter;

    @Autowired
    @Qualifier("smsQueueOut")
    private Destination smsQueueOut;

    @Autowired
    @Qualifier("jmsTemplate")
    private JmsTemplate template;

    /**
     * Set through the constructor; sends to a single session's /queue/reply destination.
     */
    private SimpMessagingTemplate messagingTemplate;

    @Inject
    public SmsPortController(SimpMessagingTemplate template) {
        this.messagingTemplate = template;
    }

    /**
     * Keyed by the smsport_id a port registers with; each value holds the port's current STOMP
     * session id, SIM slot, status and counters.
     */
    Map<String, SmsPortObject> smsports = new HashMap<String, SmsPortObject>();

    /**
     * Messages waiting for a port; filled by _sendSms and drained only by the send thread.
     */
    Queue<StompMapObject> sendQueue = new ConcurrentLinkedQueue<StompMapObject>();
    /**
     * Ports the send thread may hand a message to; the ready and delivered handlers add a port
     * only when it is absent.
     */
    Queue<SmsPortObject> readyPort = new ConcurrentLinkedQueue<SmsPortObject>();

    /**
     * Ports that were handed a message and have not yet acked it with sent or delivered.
     */
    Queue<SmsPortObject> usedPort = new ConcurrentLinkedQueue<SmsPortObject>();

    Thread sendThread = null;

    private Connection connection;

    private Session session;

    private MessageProducer replyProducer;

    private MessageConsumer consumer;

    private Gson mGson = new GsonBuilder().create();

    /**
     * True only after initQueueHub has finished without error; onException clears it so the next
     * sendSms rebuilds the connection.
     */
    private boolean isReady = false;

    @PostConstruct
    public void init() {
        // The dispatcher starts before JMS is set up, so ports can get messages even if the broker
        // is down.
        sendThread = new Thread(new Runnable() {
            public void run() {
                runSendMsg();
            }
        });
        sendThread.start();
        initQueueHub();
    }

    private void initQueueHub() {
        try {
            // Cleared first so a failure at any step below leaves it false and sendSms retries.
            isReady = false;
            // a broken connection is closed before its successor opens
            if (connection != null) try { connection.close(); } catch (JMSException e) { }
            ConnectionFactory factory = template.getConnectionFactory();
            connection = factory.createConnection();
            connection.start();
            session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            // A producer with no fixed destination, so each send names its target, here
            // smsQueueOut.
            replyProducer = session.createProducer(null);
            // Messages are not persisted by the broker, so ones still queued when it restarts are
            // lost.
            replyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            // Routes connection failures to onException, which forces a reconnect on the next
            // send.
            connection.setExceptionListener(this);
            isReady = true;
        } catch (JMSException ex) {
            logger.error(ex.getMessage());
        }
    }

    @Override
    public List<String> getSendQueue() {
        List<String> ret = new ArrayList<String>();
        for (StompMapObject smo : sendQueue) {
            ret.add(smo.toString());
        }
        return ret;
    }

    @Override
    public List<String> getAllPort() {
        List<String> ret = new ArrayList<String>();
        for (SmsPortObject smo : smsports.values()) {
            ret.add(smo.toString());
        }
        return ret;
    }

    @Override
    public List<String> getReadyPort() {
        List<String> ret = new ArrayList<String>();
        for (SmsPortObject smo : readyPort) {
            ret.add(smo.toString());
        }
        return ret;
    }

    @Override
    public Map<String, SmsPortObject> getSmsports() {
        // Hands out the live map rather than a copy, so changes made by callers change the
        // registry.
        return smsports;
    }

    @Override
    public void cleanPorts() {
        // Pending messages in sendQueue are dropped along with the ports.
        smsports.clear();
        sendQueue.clear();
        readyPort.clear();
        usedPort.clear();
    }

    @Override
    public void removeSession(String sessionid) {
        // usedPort and sendQueue keep their entries; only the registry and the ready list forget
        // the session.
        readyPort.removeIf(p -> sessionid.equals(p.getId()));
        smsports.values().removeIf(p -> sessionid.equals(p.getId()));
    }

    private void runSendMsg() {
        StompMapObject cmsg = null;
        SmsPortObject cport = null;
        while (true) {
            if (sendQueue.isEmpty() || readyPort.isEmpty()) {
                try {
                    // The 10 s sleep is a fallback; _sendSms and a delivered ack interrupt it so
                    // work starts at once, and the swallowed interrupt just ends the wait.
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                }
                continue;
            }
            // a port may turn busy or leave meanwhile: the message waits for the next ready one
            while (!sendQueue.isEmpty() && (cport = readyPort.poll()) != null) {
                // Example: with ready ports A, B and messages m1, m2, m3, A gets m1 and goes to
                // the tail, B gets m2, then A gets m3.
                cmsg = sendQueue.poll();
                if (cmsg != null) sendSmsToPort(cport, cmsg);
                // The port returns to the tail of the ready queue, so the next message goes to the
                // next port in turn.
                readyPort.add(cport);
            }
        }

    }

    /**
     * Handles port status messages of type register, unregister, ready, busy or report,
     * e.g. {"type":"register","smsport_id":"007133","slot":"0","sim":"cmcc"}
     */
    @MessageMapping("/smsport/status")
    @SendToUser(value = "/queue/reply")
    public StompMapObject statusRequest(StompMapObject request, SimpMessageHeaderAccessor headerAccessor) throws Exception {
        // The session id identifies the WebSocket connection; it becomes the port's id and is
        // where dispatched SMS are addressed.
        String sessionid = (String) headerAccessor.getHeader("simpSessionId");
        SmsPortObject spo = null;
        String type = request.getType();
        Map<String, String> rmap = request.getMap();
        String portNumber = rmap.get("smsport_id");
        String slot = rmap.get("slot");
        if ("register".equals(type)) {
            // A re-registering port keeps its counters and just takes the new session and slot; a
            // new one starts at zero. Registering does not make a port ready.
            spo = getSmsports().get(portNumber);
            if (spo == null) {
                spo = new SmsPortObject();
                spo.setFail(0);
                spo.setSuccess(0);
                getSmsports().put(portNumber, spo);
            }
            spo.setId(sessionid);
            spo.setNumber(portNumber);
            spo.setSlot(slot);
        } else if ("unregister".equals(type)) {
            spo = getSmsports().remove(portNumber);
            readyPort.remove(spo);
        } else if ("ready".equals(type)) {
            spo = getSmsports().get(portNumber);
            // Ready reports from unregistered ports are ignored, and the contains check keeps a
            // port from entering the queue twice.
            if (spo != null && !readyPort.contains(spo)) {
                spo.setStatus("READY");
                spo.setLastUpdate(System.currentTimeMillis());
                readyPort.add(spo);
            }
        } else if ("busy".equals(type)) {
            spo = getSmsports().get(portNumber);
            if (spo != null) {
                spo.setStatus("BUSY");
                spo.setLastUpdate(System.currentTimeMillis());
                // Takes the port out of rotation until its next ready report.
                readyPort.remove(spo);
            }
        } else if ("report".equals(type)) {
            Collection<SmsPortObject> set = getSmsports().values();
            for (SmsPortObject sp : set) {
                logger.info(sp.toString());
            }
        }
        // The reply echoes the request type and the sender's session id to the sender's
        // /queue/reply.
        StompMapObject resp = new StompMapObject();
        resp.setType("smsresp");
        Map<String, String> map = resp.getMap();
        map.put("approvalid", sessionid);
        map.put("type", type);
        return resp;

    }

    /**
     * Handles sent / delivered acknowledgements from a port,
     * e.g. {"type":"sent","smsport_id":"008011","msgid":"aaxxd","dst":"..."}
     */
    @MessageMapping("/smsport/msg")
    @SendToUser(value = "/queue/reply")
    public StompMapObject msgRequest(StompMapObject request, SimpMessageHeaderAccessor headerAccessor) throws Exception {
        String sessionid = (String) headerAccessor.getHeader("simpSessionId");
        SmsPortObject spo = null;
        String type = request.getType();
        Map<String, String> rmap = request.getMap();
        String msgid = rmap.get("msgid");
        String portNumber = rmap.get("smsport_id");
        if ("sent".equals(type)) {
            spo = getSmsports().get(portNumber);
            logger.debug("get ack for id {} port {} ", msgid, portNumber);
            // A sent ack marks the port READY but leaves the ready queue as it is; only a
            // delivered ack adds the port back.
            if (spo != null && !readyPort.contains(spo)) {
                spo.setStatus("READY");
            }
            if (usedPort.contains(spo)) {
                usedPort.remove(spo);
            }
            logger.debug("sent " + msgid);
            smsReporter.reportSent(msgid, rmap.get("dst"));
        } else if ("delivered".equals(type)) {
            spo = getSmsports().get(portNumber);
            logger.debug("get ack for id {} port {} ", msgid, portNumber);
            if (spo != null && !readyPort.contains(spo)) {
                spo.setStatus("READY");
                // Re-adding the port and waking the send thread lets pending messages go out
                // without waiting up to 10 s.
                readyPort.add(spo);
                sendThread.interrupt();
            }
            if (usedPort.contains(spo)) {
                usedPort.remove(spo);
            }
            logger.debug("delivered " + msgid);
            smsReporter.reportDelivered(msgid, rmap.get("dst"));
        } else if ("nack".equals(type)) {

        }
        StompMapObject resp = new StompMapObject();
        resp.setType("smsresp");
        Map<String, String> respMap = resp.getMap();
        respMap.put("approvalid", sessionid);
        respMap.put("type", type);
        return resp;

    }

    @Override
    public void sendMsg(String target, String msg) {
        StompMapObject resp = new StompMapObject();
        resp.setType("testmsg");
        Map<String, String> bmap = resp.getMap();
        bmap.put("approvalid", msg);
        // The session id header lets convertAndSendToUser reach that one session; leaving the
        // headers mutable lets the template add its own.
        SimpMessageHeaderAccessor hdrAccessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        hdrAccessor.setSessionId(target);
        hdrAccessor.setLeaveMutable(true);
        messagingTemplate.convertAndSendToUser(target, "/queue/reply", resp, hdrAccessor.getMessageHeaders());
    }

    private void sendSmsToPort(SmsPortObject sp, StompMapObject smo) {
        logger.debug("send use for id {} port {} slot {}", smo.getMap().get("msgid"), sp.getNumber(), sp.getSlot());
        sp.setStatus("BUSY");
        sp.setLastUpdate(System.currentTimeMillis());
        // Tells the device which SIM slot and port number to send from; the slot is turned into a
        // string.
        smo.getMap().put("simidx", "" + sp.getSlot());
        smo.getMap().put("portnum", sp.getNumber());
        // Recorded as awaiting an ack until msgRequest receives sent or delivered for this port.
        if (!usedPort.contains(sp)) {
            usedPort.add(sp);
        }
        SimpMessageHeaderAccessor hdrAccessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        hdrAccessor.setSessionId(sp.getId());
        hdrAccessor.setLeaveMutable(true);
        // Counted with an empty msgid, since only the destination number is known at this point.
        smsReporter.reportSend("", smo.getMap().get("dst"));
        messagingTemplate.convertAndSendToUser(sp.getId(), "/queue/reply", smo, hdrAccessor.getMessageHeaders());
    }

    public void _sendSms(StompMapObject smo) {
        sendQueue.add(smo);
        // If the thread is not asleep, the interrupt flag stays set and its next sleep returns at
        // once.
        sendThread.interrupt();
    }

    /**
     * send sms msg by jms queue.
     *
     * @param smo some map message
     */
    @Override
    public void sendSms(StompMapObject smo) {
        if (!isReady) {
            // Lazy reconnect: if this fails, session is null or stale and the send below throws.
            initQueueHub();
        }
        try {
            // The whole StompMapObject goes out as one JSON text message.
            TextMessage tm = session.createTextMessage(mGson.toJson(smo));
            replyProducer.send(smsQueueOut, tm);
        } catch (Exception e) {
            // no session, or the broker refused it: the SMS is not sent, and the caller is told
            throw new IllegalStateException("SMS not sent", e);
        }
    }

    @Override
    public Collection<SmsPortObject> getSession() {
        return null;
    }

    @Override
    public void clearSession() {
        cleanPorts();
    }

    @Override
    public void sendMessage(SmsObject so) {
        StompMapObject smo = new StompMapObject();
        // The message id is the current time in milliseconds as a string.
        String msgid = "" + System.currentTimeMillis();
        smo.setType("outgoingsms");
        smo.getMap().put("msgid", msgid);
        smo.getMap().put("msg", so.getMsg());
        smo.getMap().put("dst", so.getPhone());
        // Goes out through the JMS queue, not through the in-memory port queue.
        sendSms(smo);
    }

    public void dispatchMsg(SmsObject so) {

    }

    @Override
    public void onException(JMSException exception) {
        // Only marks the connection broken; sendSms reconnects and initQueueHub closes the old
        // connection first.
        isReady = false;
    }
}
