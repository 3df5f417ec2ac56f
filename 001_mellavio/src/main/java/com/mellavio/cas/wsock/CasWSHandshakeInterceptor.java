/*
 * Subclasses Spring's DefaultHandshakeHandler without changing any handshake behavior.
 */
package com.mellavio.cas.wsock;

import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

public class CasWSHandshakeInterceptor  extends DefaultHandshakeHandler {
}
