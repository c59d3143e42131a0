package com.renmeno.ebxml.trp.messaging;

import java.io.Serializable;

/**
 * What is kept of an asynchronous send until its reply arrives: the caller's
 * context and the listener class that gets the reply (see AsyncInfoUtil).
 */
public class AsyncInfo implements Serializable {

    private Object _context;

    private String _listenerClassFqcn;

    public Object getContext() {
        return _context;
    }

    public void setContext(Object context) {
        _context = context;
    }

    public String getListenerClassFqcn() {
        return _listenerClassFqcn;
    }

    public void setListenerClassFqcn(String listenerClassFqcn) {
        _listenerClassFqcn = listenerClassFqcn;
    }
}
