/*
 * Supplies ebXML provider connections. The constructor initializes server properties and the RM
 * handler for each factory instance and reports any Throwable as JAXMException with only its
 * message. Each createConnection builds a new connection that holds no reference to the factory.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.trp.rm.RmHandlerImpl;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.Serializable;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderConnectionFactory;

public class EBXMLProviderConnectionFactoryImpl extends ProviderConnectionFactory implements Serializable {
    
    
    public EBXMLProviderConnectionFactoryImpl() throws JAXMException {
        try {
            PropertyUtils.initServerProperties(null);
            
            // Initialize the RM handler
            RmHandlerImpl.initRmHandler();    
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new JAXMException("Unable to create ProviderConnectionFactory: " + ex.getMessage());
        }
    }
    
    
    
    public ProviderConnection createConnection() throws JAXMException {
        return new EBXMLProviderConnectionImpl();
    }
    
}
