/*
 * Stand-in for the JNDI initial-context factory of the J2EE server the code was written for (a
 * host program, not rebuilt): it hands out the naming context of the container that hosts the
 * code (Jetty's JNDI in the web application and in the tests), so that look-ups by name run as
 * written.
 */
package jeus.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class JEUSContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable environment) throws NamingException {
		Hashtable env = (Hashtable) environment.clone();
		env.remove(Context.INITIAL_CONTEXT_FACTORY);
		return new InitialContext(env);
	}
}
