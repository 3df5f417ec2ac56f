/*
 * Configures STOMP messaging over WebSocket: the URLs clients connect on, the handshake
 * interceptor each URL runs, and how destinations are split between application handlers and
 * brokers. It also defines a one-thread scheduler bean. Relay settings are injected from
 * cas.activemq properties, and the SMS port interceptor comes from another bean.
 */
package com.mellavio.cas.wsock.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.config.annotation.AbstractWebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.server.HandshakeInterceptor;

@Configuration
@EnableWebSocketMessageBroker
public class WsBrokerConfig extends AbstractWebSocketMessageBrokerConfigurer{
	
	@Value("${cas.activemq.host}")
	private String activemqHost;
	
	@Value("${cas.activemq.port.stomp}")
	private Integer stompPort;
	
	/**
	 * The client login is used for relay connections opened on behalf of clients. The system login
	 * is used for the relay's own shared connection.
	 */
	@Value("${cas.activemq.stomp.client.login}")
	private String clientLogin;
	
	@Value("${cas.activemq.stomp.client.passcode}")
	private String clientPasscode;
	
	@Value("${cas.activemq.stomp.system.login}")
	private String systemLogin;
	
	@Value("${cas.activemq.stomp.system.passcode}")
	private String systemPasscode;
	
	/**
	 * Injected by bean name and attached only to the /smsport endpoint.
	 */
	@Autowired
	@Qualifier("smsPortInterceptor")
	HandshakeInterceptor smsportInterceptor;
	
	/**
	 * Registered under the name "taskScheduler". With a pool size of 1, every scheduled task runs
	 * on one thread, and shutdown waits for running tasks to finish.
	 */
	@Bean(name="taskScheduler")
	public ThreadPoolTaskScheduler hbtaskScheduler(){
		
		final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
		taskScheduler.setPoolSize(1);
		taskScheduler.setWaitForTasksToCompleteOnShutdown(true);
		return taskScheduler;
	}

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry) {
		// /qrsockjs offers SockJS fallback and /qrccd accepts plain WebSocket only. Each gets its
		// own IpHandshakeInterceptor, so their sessions carry "clientip".
		registry.addEndpoint("/qrsockjs").addInterceptors(new IpHandshakeInterceptor()).withSockJS();
		registry.addEndpoint("/qrccd")
		.addInterceptors(new IpHandshakeInterceptor());
		
		// /smsport runs only the injected interceptor, not the IP interceptor.
		registry.addEndpoint("/smsport").addInterceptors(smsportInterceptor);
	}

	@Override
	public void configureMessageBroker(MessageBrokerRegistry registry) {

		// "/topic" and "/queue" are served by the in-memory broker; only "/mq" is relayed to the
		// STOMP broker at cas.activemq.host and cas.activemq.port.stomp, with the logins of
		// cas.activemq.stomp.*.
		registry.enableSimpleBroker("/topic","/queue");
		 registry.enableStompBrokerRelay("/mq") 
     	.setRelayHost(activemqHost)
        .setRelayPort(stompPort) 
        .setClientLogin(clientLogin)
        .setClientPasscode(clientPasscode)
        .setSystemLogin(systemLogin)
        .setSystemPasscode(systemPasscode);
		 
		// Frames sent to /app/... are routed to the application's message handlers rather than to
		// a broker.
		registry.setApplicationDestinationPrefixes("/app");
		// Destinations under /user are resolved to the sessions of a specific user.
		registry.setUserDestinationPrefix("/user");
	
	}

	/**
	 * Left empty, so the default transport limits and timeouts apply.
	 */
	@Override
	public void configureWebSocketTransport(WebSocketTransportRegistration registration) {

	}
}
