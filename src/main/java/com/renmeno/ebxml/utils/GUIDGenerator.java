package com.renmeno.ebxml.utils;

import java.net.InetAddress;
import java.util.UUID;

/**
 * Makes the globally unique ids of messages (RFC 2822 msg-id form, unique@host)
 * and conversations.
 */
public class GUIDGenerator
{
    private static String _host;

    public static String getGUID()
    {
        return UUID.randomUUID().toString() + "@" + getHost();
    }

    /**
     * A new conversation id between the two parties.
     */
    public static String getConversationID(String fromPartyId, String toPartyId)
    {
        return UUID.randomUUID().toString();
    }

    private static synchronized String getHost()
    {
        if (_host == null)
        {
            try
            {
                _host = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception ee)
            {
                _host = "localhost";
            }
        }
        return _host;
    }
}
