/*
 * Two STOMP handlers echo a greeting built from the message's name after a one-second pause:
 * /hello broadcasts it to every subscriber of /topic/greetings, while /huser answers on the
 * sender's /queue/reply.
 */
package com.mellavio.cas.wsock.controller;

import com.mellavio.cas.wsock.object.EchoModel;
import com.mellavio.cas.wsock.object.HelloMessage;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;

@Controller
public class GreetingController {

	  @MessageMapping("/hello")
	  @SendTo("/topic/greetings")
	  public EchoModel greeting(HelloMessage message) throws Exception {
		  System.out.println("Sending Greeting");
	    // The sleep holds the message-handling thread for one second before each reply.
	    Thread.sleep(1000);
	    return new EchoModel("Hello, " + message.getName() + "!");
	  }
	  
	  /*
	   * Replies only to the sending user
	   */
	  @MessageMapping("/huser")
	  @SendToUser("/queue/reply")
	  public EchoModel huser(HelloMessage message) throws Exception {
		  System.out.println("Sending huser");
	    Thread.sleep(1000);
	    return new EchoModel("Hello, " + message.getName() + "!");
	  }
}
