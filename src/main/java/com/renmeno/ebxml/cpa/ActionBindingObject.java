/*
 * Holds the binding of one action under a service between a local and a remote binding id, with
 * the channel ids it may use, plus the business transaction characteristics read from a dom4j
 * element. The constructor fixes the identity fields. setBusinessTransactionCharacteristics then
 * fills the security and timing fields, and each field keeps its default when its attribute is
 * absent. Level attributes become integers 0 to 3, and the time-to-perform duration becomes a
 * count of seconds.
 */
package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.utils.ConvertXDT;
import com.renmeno.ebxml.utils.DurationXDT;

import java.io.Serializable;

import org.dom4j.Element;

class ActionBindingObject implements Serializable, CpaXPathConstants
{
    /**
     * The logger is bound to this class through a Class object that is cached in cachedClass and
     * filled on first use by classForName.
     */
    private static Logger _log = Logger.getCpaLogger(
                            (ActionBindingObject.cachedClass == null) ?
                            (ActionBindingObject.cachedClass =
                            classForName("com.renmeno.ebxml.cpa.ActionBindingObject"))
                             : ActionBindingObject.cachedClass);
    String thisBindingId = null;
    String remoteBindingId = null;
    String serviceURI = null;
    String action = null;
    /**
     * Stored as given; getChannelId reads only the first entry.
     */
    String[] channelIds;
        
    private boolean _nonRepudiationOfOrigin = false;
    private boolean _nonRepudiationOfReceipt = false;
    private int _confidential = 0; 
    private int _authenticated = 0;
    private boolean _authorized = false;
    private int _timeToPerform = 0;

    private static final String NONREPUDIATION_OF_ORIGIN ="isNonRepudiationRequired";
    private static final String NONREPUDIATION_OF_RECEIPT ="isNonRepudiationReceiptRequired";
    private static final String IS_CONFIDENTIAL ="isConfidential";
    private static final String IS_AUTHENTICATED ="isAuthenticated";
    private static final String IS_AUTHORIZED ="isAuthorizationRequired";
    private static final String TIME_TO_PERFORM ="timeToPerform";

	ActionBindingObject(String service, String thisId, String remoteId, String actionName, String [] channelId) { 

		thisBindingId = thisId;
		remoteBindingId = remoteId;
		serviceURI = service;
		action = actionName;
		channelIds = channelId;
	}

    /**
     * Each attribute is applied only if present. Calling this twice with different elements
     * therefore overwrites just the attributes that the second element carries.
     */
    public void  setBusinessTransactionCharacteristics (Element busTranChars)
    {
        String nonRepudiationOfOrigin_Str = null; 
        String nonRepudiationOfReceipt_Str = null;
        String confidential_Str = null;
        String authenticated_Str = null;
        String authorized_Str = null;
        String timeToPerform_Str = null;
    
        nonRepudiationOfOrigin_Str = busTranChars.attributeValue(NONREPUDIATION_OF_ORIGIN);
        if (nonRepudiationOfOrigin_Str != null)  
	    {
            // Boolean parsing gives true only for the text true in any letter case; any other
            // text, such as yes or 1, gives false.
            _nonRepudiationOfOrigin = new Boolean(nonRepudiationOfOrigin_Str).booleanValue();
	    }

        nonRepudiationOfReceipt_Str = busTranChars.attributeValue(NONREPUDIATION_OF_RECEIPT);
        if (nonRepudiationOfReceipt_Str != null) 
	    {
            _nonRepudiationOfReceipt = new Boolean(nonRepudiationOfReceipt_Str).booleanValue(); 
	    }

        confidential_Str = busTranChars.attributeValue(IS_CONFIDENTIAL);
        if (confidential_Str != null) 
	    {
            _confidential = getConfidential(confidential_Str);
	    }

        authenticated_Str = busTranChars.attributeValue(IS_AUTHENTICATED);
        if (authenticated_Str != null) 
	    {
            _authenticated = getAuthenticated(authenticated_Str);
	    }

        authorized_Str = busTranChars.attributeValue(IS_AUTHORIZED);
        if (authorized_Str != null) 
	    {
            _authorized = new Boolean(authorized_Str).booleanValue();
	    }

        timeToPerform_Str = busTranChars.attributeValue(TIME_TO_PERFORM);
        if (timeToPerform_Str != null) 
	    {
            _timeToPerform = convertTimeToPerform(timeToPerform_Str);
	    }
    }

    private int getConfidential(String confidentialStr)
    {
        return getPersistentLevel(confidentialStr);
    }

    private int getAuthenticated(String authenticatedStr)
    {
        return getPersistentLevel(authenticatedStr);
    }

    // none = 0, transient = 1, persistent = 2, transient-and-persistent = 3
    private int getPersistentLevel(String persistentLevelStr)
    {
        int type = 0;
        // Unrecognised text falls through to 0, the same result as none, and the comparisons are
        // case-sensitive.
        if (persistentLevelStr.equals("none")) type = 0;
        else if (persistentLevelStr.equals("transient")) type = 1;
        else if (persistentLevelStr.equals("persistent")) type = 2;
        else if (persistentLevelStr.equals("transient-and-persistent")) type = 3;
        return type;
    }

    private int convertTimeToPerform(String timeToPerformStr)
    {
        // Years count as 365 days and months as 30. For example, P1M2DT3H gives 30*86400 + 2*86400
        // + 3*3600 = 2775600 seconds.
        int timeInSecs = 0;
        DurationXDT duration = ConvertXDT.getDuration(timeToPerformStr);
        timeInSecs += duration.years * 365 * 24 * 60 * 60;
        timeInSecs += duration.months * 30 * 24 * 60 * 60;
        timeInSecs += duration.days * 24 * 60 * 60;
        timeInSecs += duration.hours * 60 * 60;
        timeInSecs += duration.minutes * 60;
        timeInSecs += duration.seconds ;

        return timeInSecs;
    }

	/**
	 * Returns the first channel id and throws if the array is null or empty.
	 */
	String getChannelId() {
		return channelIds[0];
	}

    public boolean isNonRepudiationOfOrigin()
    {  
        return _nonRepudiationOfOrigin;
    }

    public boolean isNonRepudiationOfReceipt()
    {
        return _nonRepudiationOfReceipt;
    }

    public int getConfidential() {
        return _confidential;
    }

    public int getAuthenticated()
    {
        return _authenticated;
    }

    public boolean isAuthorizationRequired()
    {
        return _authorized;
    }

    public int getTimeToPerform()
    {
        return _timeToPerform;
    }
    static Class cachedClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, which lets the static
     * initializer of _log call it without a try block.
     */
    static  Class  classForName(String className)  {
        try  {
            return(Class.forName(className));
        }  catch (ClassNotFoundException e) {
            throw  new  NoClassDefFoundError(e.getMessage());
        }
    }

}
