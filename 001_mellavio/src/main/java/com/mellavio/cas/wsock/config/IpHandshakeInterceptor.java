/*
 * Before a WebSocket handshake, stores the caller's IP in the session attributes under "clientip".
 * It prefers the x-client-ip header, then x-forwarded-for, then the socket's remote address. Every
 * handshake is allowed to proceed.
 */
package com.mellavio.cas.wsock.config;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

public class IpHandshakeInterceptor implements HandshakeInterceptor {
	
	private static final Logger logger = LoggerFactory.getLogger(IpHandshakeInterceptor.class);

	@Override
	public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
			Map<String, Object> attributes) throws Exception {


	    String clientip = null;
        HttpHeaders headers = request.getHeaders();
        
        // The assignments inside the condition stop at the first header that is present. The
        // remote address is read only when both headers are missing.
        if ( (clientip = headers.getFirst("x-client-ip")) == null && (clientip = headers.getFirst("x-forwarded-for")) == null ) {
            clientip = request.getRemoteAddress().getHostString();
        }
        if(clientip != null) {
	         int coms = clientip.indexOf(",");
	         if(coms!=-1) {
	            clientip = clientip.split(",")[0];
	         }
	         attributes.put("clientip", clientip);
     	}
        logger.debug(clientip);
		return true;
	}

	@Override
	public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
			Exception exception) {

	}
}
