/*
 * Holds the ebXML Timestamp element's value as a Date, read from and written to its text in UTC.
 * setNodeValue tries three patterns in turn: whole seconds with Z, milliseconds with Z, then
 * milliseconds with no zone, which is still read as GMT. Output uses the whole-second pattern.
 * Empty text, or text that matches none of the patterns, throws a client fault.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Timestamp
    extends EBXMLElement
{
    // Constants defined.
    public	static	final	String	EBXML_NODE_NAME		= "Timestamp";

    private Date _date;

    private static SimpleDateFormat _sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static SimpleDateFormat _sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'");
    /**
     * Has no zone suffix, but the GMT setting below makes such text be read as UTC, not local
     * time.
     */
    private static SimpleDateFormat _sdf3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS");

    static {
    	_sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
    	_sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
    	_sdf3.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Leaves no date, so verify throws and getNodeValue returns null until a setter is used.
     */
    public Timestamp() {
        super();
    }

    public Timestamp(String nodeValue) throws TRPSOAPException {
        super();
        setNodeValue(nodeValue);
    }

    public Timestamp(Date theDate) throws TRPSOAPException {
        super();
        setNodeValue(theDate);
    }

    public static Timestamp getTimestamp(Node parentNode)
        throws TRPSOAPException
    {
        Node timestampNode =
            Utils.findNode((Element)parentNode, "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", EBXML_NODE_NAME);

        if (timestampNode != null) {
            String nodeValue = Utils.getTextValueOfNode(timestampNode);

            return new Timestamp(nodeValue);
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
                TRPConstants.FAULT_CODE_CLIENT, "Timestamp: content was empty.");
        }
    }

    public Date getDate()
    {
        return _date;
    }

    public String getNodeValue()
    {
        if (_date == null) {
        	return null;
        }

        return getUTCTime(_date);
    }

    /**
     * Formats any date passed in, not only this object's, as whole seconds with a trailing Z.
     */
    public String getUTCTime(Date date) {
    	synchronized (_sdf1) {
    	    return _sdf1.format(date);
    	}
    }

    public void setNodeValue(Date theDate)
        throws TRPSOAPException
    {
        if (theDate == null) {
            throw new TRPSOAPException(
                TRPConstants.FAULT_CODE_CLIENT, "Timestamp: content was empty.");
        }

        _date = theDate;
    }

    public void setNodeValue(String nodeValue)
        throws TRPSOAPException
    {
        if (nodeValue == null || nodeValue.length() == 0) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, "Timestamp: content was empty.");
        }

        // Let's try to match the strict date format.
        _date = parse(_sdf1, nodeValue);

        // Text with milliseconds and a Z is taken by the second pattern; only text without the Z
        // reaches the third.
        if (_date == null) {
        	_date = parse(_sdf2, nodeValue);

        	if (_date == null) _date = parse(_sdf3, nodeValue);
        }

		// The fault message suggests the zone-less millisecond pattern, although all three
		// patterns are accepted.
		if (_date == null) {
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
				"Timestamp: String(" + nodeValue + ")" + " represents no valid " +
				"Date for Timestamp; " + "try " + _sdf3.toPattern() + ".");
		}
    }

    private Date parse(SimpleDateFormat sdf, String nodeValue) {
    	try {
    	    synchronized (sdf) { // the formats are shared by all threads
    	        return sdf.parse(nodeValue);
    	    }
    	} catch (Exception e) {
    		// ignore.
    	}
    	return null;
    }

    public static void main(String[] args) throws Exception {
        // Sample text with milliseconds: the first pattern fails at the dot and the second pattern
        // matches.
        String nodeValue = "2007-12-11T15:51:08.812Z";

        Timestamp timestamp = new Timestamp();
        timestamp.setNodeValue(nodeValue);
    }
}
