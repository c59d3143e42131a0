package com.renmeno.ebxml.utils;

import com.renmeno.ebxml.msh.config.MshConfigDocument;

public interface ServerProperties
{
    /** Example property which hold the user's keystore password */
    String DEFAULT_KEYSTORE_PASSWORD_PROP = "javax.net.ssl.keyStorePassword";

    /** Example property which holds the remote logging port */
    String DEFAULT_REMOTE_LOGGING_PORT_PROP = "default.remote.logging.port";

    /**
     * Gets the string property.
     *
     * @param name The Name of the string property to retrieve.
     * @return  The string value.
     */
    String getServerProperty(String name);

    /**
     * Gets the MshConfigDocument
     *
     * @return  The MshConfigDocument
     */
    MshConfigDocument getMshConfig();
}
