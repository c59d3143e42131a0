/*
 * Callback contract through which an asynchronous context object is handed to a listener.
 */
package com.renmeno.ebxml.trp.messaging;

public interface AsyncContextListener {

    public void setContext(Object asyncContext);
}
