/*
 * Implements ServerProperties with a constructor that ignores its context and getters that always
 * return null for any request.
 */
package com.renmeno.ebxml.utils;

import com.renmeno.ebxml.msh.config.MshConfigDocument;

public class ServerPropertiesImpl implements ServerProperties
{
    public ServerPropertiesImpl(Object context)
    {
    }

    public String getServerProperty(String name)
    {
        return null;
    }

    public MshConfigDocument getMshConfig()
    {
        return null;
    }
}
