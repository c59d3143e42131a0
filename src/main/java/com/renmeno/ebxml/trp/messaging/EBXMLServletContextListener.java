/*
 * Initializes server properties and the reliable-messaging handler once when the web application
 * starts. Any failure is printed to standard error and written to the context log but not
 * rethrown, so the application still deploys. EBXMLServlet.init later repeats both calls.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.trp.rm.RmHandlerImpl;
import com.renmeno.ebxml.utils.PropertyUtils;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Serlvet들의 공통 Initialization 클래스.
 */
public class EBXMLServletContextListener implements ServletContextListener {
    public void contextInitialized(ServletContextEvent sce) {
      ServletContext sc = sce.getServletContext();

      try {
        PropertyUtils.initServerProperties(sc);
        RmHandlerImpl.initRmHandler();
      } catch(Throwable t) {
        System.err.println("[EbXmlServletContextListener] [ERROR] initialization failed: " + t);
        t.printStackTrace();
        sc.log("[EbXmlServletContextListener] [ERROR] initialization failed.", t);
      }
    }

    public void contextDestroyed(ServletContextEvent sce) {
      // Nothing to do
    }
}
