/*
 * Holds the ebXML TimeToLive element's expiry as a Date, parsed from and written to the element
 * text in UTC. Parsing tries a whole-second pattern first and a millisecond pattern second. It
 * throws a client fault when the text is empty or matches neither pattern. Output uses only the
 * whole-second pattern, so milliseconds are dropped. buildErrorList adds an error once the expiry
 * lies in the past.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TimeToLive
    extends EBXMLElement
{
    private static Logger _log = Logger.getTrpLogger(TimeToLive.class);

    // Constants defined.
    public	static final String	EBXML_NODE_NAME	= "TimeToLive";

    private Date _date;

    /**
     * Both formats are static and shared across threads, and SimpleDateFormat is not thread-safe,
     * so every use below locks on the format object.
     */
    private static SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static SimpleDateFormat _sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'");

    /**
     * Sets the zone to GMT once, at class load, so the literal Z in both patterns lines up with
     * times read and written in UTC.
     */
    static
    {
    	_sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    	_sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Leaves no date, so verify throws and getNodeValue returns null until a setter is called.
     */
    public TimeToLive() {
        super();
    }

    public TimeToLive(String nodeValue) throws TRPSOAPException {
        super();
        setNodeValue(nodeValue);
    }

    public TimeToLive(Date theDate) throws TRPSOAPException {
        super();
        setNodeValue(theDate);
    }

    public static TimeToLive getTimeToLive(Node parentNode)
        throws TRPSOAPException
    {
        Node timeToLiveNode =
            Utils.findNode((Element)parentNode, "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", EBXML_NODE_NAME);

        if (timeToLiveNode != null) {
            String nodeValue = Utils.getTextValueOfNode(timeToLiveNode);

            return new TimeToLive(nodeValue);
        }
        return null;
    }

    public String getNodeName()
    {
        return EBXML_NODE_NAME;
    }

    public String getCharacterData() {
        return getNodeValue();
    }

    public void verify() throws TRPSOAPException
    {
        if (_date == null) {
            throw new TRPSOAPException(
                TRPConstants.FAULT_CODE_CLIENT, "TimeToLive: content was empty.");
        }
    }

    /**
     * Example: an expiry one second before the current time adds an error with codes 1 and 5; a
     * null or future date adds nothing here.
     */
    public void buildErrorList(ErrorList errList) throws TRPSOAPException {
        Date currtime = new Date();

        if(_date != null && _date.before(currtime))
        {
            if(_log.isDebug()) _log.debug("trp.ebxml.log.0020", getNodeValue(), EBXML_NODE_NAME);
            if(_log.isDebug()) _log.debug("trp.ebxml.ex.0022");
            System.out.println("[" + EBXML_NODE_NAME + "] current time = " + currtime.getTime() + ", timetolive = " + _date.getTime());
            errList.addErrorElement(new ErrorElement(TRPResources.getResourceProperty("trp.ebxml.ex.0022"),
                                                        TRPResources.getXmlLang(),
                                                        1,
                                                        5));
        }
        super.buildErrorList(errList);
    }

    public Date getDate()
    {
        return _date;
    }

    public String getFormattedValue()
    {
        return getNodeValue();
    }

    public String getNodeValue()
    {
        if (_date == null) {
            return null;
        }
        synchronized (_sdf) {
            // Milliseconds are not written: text read as 08.812Z comes back out as 08Z.
            return _sdf.format(_date);
        }
    }

    public void setNodeValue(Date theDate)
        throws TRPSOAPException
    {
        if (theDate == null) {
            throw new TRPSOAPException(
                TRPConstants.FAULT_CODE_CLIENT, "TimeToLive: content was empty.");
        }

        _date = theDate;
    }

    public void setNodeValue(String nodeValue)
        throws TRPSOAPException
    {
    	SimpleDateFormat df = null;

        if (nodeValue == null || nodeValue.length() == 0) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, "TimeToLive: content was empty.");
        }

        // Let's try to match the strict date format.
        _date = parse(_sdf, nodeValue);

        // Text with milliseconds fails the strict pattern at the dot and falls through to the
        // millisecond pattern. Because DateFormat.parse(String) needs only a matching prefix, any
        // text after a valid value is ignored.
        if (_date == null) {
        	_date = parse(_sdf2, nodeValue);
        }

		// When both patterns fail, _date has already been set to null, so any earlier value is
		// gone even though an exception is thrown.
		if (_date == null) {
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
				"TimeToLive: String(" + nodeValue + ")" + " represents no valid " +
				"Date for TimeToLive; " + "try " + _sdf.toPattern() + ".");
		}
    }

    /**
     * Every exception, not only ParseException, is caught and turned into null so the caller can
     * try the next pattern.
     */
    private Date parse(SimpleDateFormat sdf, String nodeValue) {
    	try {
    	    synchronized (sdf) {
    	        return sdf.parse(nodeValue);
    	    }
    	} catch (Exception e) {
    		// ignore.
    	}
    	return null;
    }
}
