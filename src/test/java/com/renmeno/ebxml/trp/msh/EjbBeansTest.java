package com.renmeno.ebxml.trp.msh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renmeno.ebxml.MshTestServer;
import com.renmeno.ebxml.RecordingListener;
import com.renmeno.ebxml.trp.messaging.SendMessaging;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

/**
 * The session beans in an embedded EJB container (META-INF/ejb-jar.xml): a thread queued for
 * ServerThreadBean sends a message through trp.msh.SenderHandlerImpl and hands one to the consumer
 * through trp.msh.ReceiverHandlerImpl, both looking up the local beans in the bean's environment.
 */
public class EjbBeansTest {

	@Test
	public void queuedThreadSendsAndReceivesThroughTheBeans() throws Exception {
		MshTestServer.start();
		// java: names resolve in the EJB container's naming (this test runs in its own JVM, see pom.xml)
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.openejb.core.ivm.naming");
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		// the MSH classes are loaded once, by the application class loader (their loggers are shared)
		env.put("openejb.classloader.forced-skip", "com.renmeno.");
		ServerThreadHome home = (ServerThreadHome) new InitialContext(env).lookup("ServerThreadRemoteHome");

		EBXMLMessage sent = MshTestServer.message("cpa-reliable", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>ejb</order>");
		EBXMLMessage received = MshTestServer.message("cpa-reliable", MshTestServer.A, MshTestServer.B, "OneWay", null, "<order>in</order>");
		String sentId = sent.getMessageId(), receivedId = received.getMessageId();
		Throwable[] failure = new Throwable[1];
		Thread work = new Thread(() -> {
			try {
				new SendMessaging() {{ _msh = new SenderHandlerImpl(); }}.sendMessage(sent, null, null);
				new ReceiverHandlerImpl().submitMessageToConsumer(received, false);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		// no TRP.ServerThread runnable is registered, so the thread is queued here
		Field queue = ThreadQueue.class.getDeclaredField("_threadQ");
		queue.setAccessible(true);
		((Vector) queue.get(null)).add(work);
		home.create().run();

		assertNull(failure[0]);
		assertEquals(1, RecordingListener.about(receivedId, false).size());
		MshTestServer.await(() -> !RecordingListener.about(sentId, false).isEmpty());
		assertEquals(1, RecordingListener.about(sentId, false).size());
	}
}
