/*
 * Starts a Spring context from a test XML file before the test, then sleeps in an endless loop so
 * the context's beans stay up while the test runs. tearDown registers a shutdown hook and closes
 * the context.
 */
package com.mellavio.cas.test.JSession;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class JSessionTest {
	private static Logger log = Logger.getLogger(JSessionTest.class);
    AbstractApplicationContext context = null;
    @Before
    public void setUp() {
    	context = new ClassPathXmlApplicationContext("com/mellavio/cas/test/JSession/config/min-test-context.xml");
    }
    @Test
    public void loop() {
        // An interruption is printed and the loop keeps sleeping, so the loop never ends on its
        // own.
        while(true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    @After
    public void tearDown() {
        context.registerShutdownHook();
        context.close();
    }
}
