/*
 * JUnit test that starts a Spring context from the minimal mail XML on the classpath before the
 * test and closes it afterwards.
 */
package com.mellavio.cas.test.main;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class EntityTest {
	
	private static Logger log = Logger.getLogger(EntityTest.class);
	
	AbstractApplicationContext context=null;
	
	
	@Before
	public void setUp(){
		context = new ClassPathXmlApplicationContext("com/mellavio/cas/local/config/min-mail-context.xml");
	}


   @Test
   public void loop (){
     // Sleeps in five-second steps with no exit; an interrupt is printed and the loop goes on, so
     // the context from setUp keeps running until the JVM stops.
     while (true){
        try {
        	  Thread.sleep(5000L);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }   	  
     }
   }   
   
   @After
   public void tearDown(){
	  context.registerShutdownHook();
	  context.close();
		  
   }
	
	

}
