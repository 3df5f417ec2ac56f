/*
 * Receives WebSocket text frames and prints each TextMessage to standard output, sending nothing
 * back to the session.
 */
package com.mellavio.cas.wsock;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class QrLoginHandler extends TextWebSocketHandler {
	 
	@Override
	public void handleTextMessage(WebSocketSession session, TextMessage message) {

		  System.out.println(message);
	}
}
