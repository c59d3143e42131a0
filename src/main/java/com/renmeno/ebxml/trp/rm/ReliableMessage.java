/*
 * Serializable record of one ebXML message held for reliable messaging: its property set, for sent
 * messages its payload, and its retry and retention state. The sending constructor records the
 * retry count and interval and sets the first retry time to now. The receiving constructor marks
 * the message as received and leaves the retry fields at zero. Both store an absolute
 * persist-until time derived from the given duration and stamp a text creation instant. equals and
 * hashCode use the message id from the properties plus the received flag, and destroy clears the
 * properties, after which the id reads as null.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.utils.ConvertXDT;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Reliable Message Object.
 * Hold message's information.
 */
public class ReliableMessage implements Serializable
{
    /**
     * Values for _type, tested by isRmType and isBeType.
     */
    public static final int RM_TYPE = 1;
    public static final int BE_TYPE = 2;
    /**
     * Property key where a received message stores the id of its response.
     */
    public static final String MSG_PROPS_RESPONSE_MESSAGE_ID = "rmsample.msg.response.id";

    /**
     * One formatter shared by all instances; every use here synchronises on it, and the JDBM purge
     * parses text in this same pattern.
     */
    private static SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private boolean _bReceived;
    /**
     * Source of the message id, ref id and response id; null after destroy.
     */
    private Properties _messageProps;
    private int _type;

    /**
     * An absolute epoch-millisecond time, not a length; compared with the clock by
     * isPersistDurationPassed and used by PersistThread's ordering.
     */
    private long _persistDuration;
    private String _createdTimeInstant;

    // Use bas only Sending
    private ByteArrayDataSource _bas;

    // MessageOrder attributes
    private boolean _bMessageOrder;

    // Retry attributes
    private int _currentRetries;
    /**
     * Configured total; _currentRetries starts equal to it and counts down.
     */
    private int _retries;
    /**
     * In milliseconds, converted from the constructor's seconds.
     */
    private long _retryInterval;
    /**
     * Epoch milliseconds of the earliest next retry.
     */
    private long _nextRetry;

    private boolean isAcked;
    private boolean isDiscarded;
    private boolean isSyncReplyToOriginal;
    /**
     * ReliableMessage Constructor for Sending
     * @param messageProps
     * @param bas
     * @param type
     * @param bMessageOrder
     * @param retries
     * @param retryInterval (second)
     * @param persistDuration ( PnYnMnDTnHnMnS format )
     */
    public ReliableMessage (Properties messageProps, ByteArrayDataSource bas, int type,
                            boolean bMessageOrder, int retries,
                            int retryInterval, String persistDuration)
    {
        this._messageProps = messageProps;
        this._bas = bas;
        this._type = type;

        this._bMessageOrder = bMessageOrder;

        this._retries = retries;
        // Only the current count is decremented, so with 3 retries isAllRetriesDone turns true
        // after three decrementRetry calls.
        this._currentRetries = retries;
        // Seconds to milliseconds: 60 becomes 60000.
        this._retryInterval = retryInterval * 1000L;

        // The duration text is turned into an absolute time counted from now, which is what
        // isPersistDurationPassed compares with the current clock.
        this._persistDuration =
            ConvertXDT.appendDuration2Now (ConvertXDT.getDuration (persistDuration));
        // Set to now, so a new sent message is due for its first retry immediately.
        this._nextRetry = System.currentTimeMillis();

        // The shared formatter is used under its own lock.
        synchronized (_sdf)
        {
            this._createdTimeInstant = _sdf.format (new Date());
        }
        this._bReceived = false;
    }

    /**
     * ReliableMessage Constructor for Receiving
     * @param messageProps
     * @param type
     * @param persistDuration ( PnYnMnDTnHnMnS format )
     */
    public ReliableMessage (Properties messageProps, int type, String persistDuration)
    {
        this._messageProps = messageProps;
        this._type = type;

        this._persistDuration =
            ConvertXDT.appendDuration2Now (ConvertXDT.getDuration (persistDuration));
        synchronized (_sdf)
        {
            this._createdTimeInstant = _sdf.format (new Date());
        }
        // Received messages keep zero retries and isSent is false for them, so retry queuing skips
        // them.
        this._bReceived = true;
    }

    /**
     * After this, getMessageId returns null, which changes equals and hashCode and is what
     * PersistThread uses to spot destroyed entries.
     */
    public void destroy()
    {
        if (_bas != null)
        {
            this._bas.destroy();
            this._bas = null;
        }
        this._messageProps = null;
    }

    /**
     * Get MessageProperties need for sending.
     * @return Properties
     */
    public Properties getMessageProps()
    {
        return _messageProps;
    }

    /**
     * When compile ebXML message, use this dataSource.
     * @return ByteArrayDataSource
     */
    public ByteArrayDataSource getByteArrayDataSource()
    {
        return _bas;
    }

    /**
     * RM_TYPE or BE_TYPE
     */
    public int getType()
    {
        return _type;
    }

    public boolean isRmType()
    {
        return (_type == RM_TYPE);
    }

    public boolean isBeType()
    {
        return (_type == BE_TYPE);
    }

    public boolean isReceived()
    {
        return _bReceived;
    }

    public boolean isSent()
    {
        return !_bReceived;
    }

    public boolean isMessageOrder()
    {
        return _bMessageOrder;
    }

    public String getMessageId()
    {
        if (_messageProps != null)
            return _messageProps.getProperty ("msg.id");
        else
            return null;
    }

    public String getRefToMessageId()
    {
        if (_messageProps != null)
            return _messageProps.getProperty ("msg.ref.id");
        else
            return null;
    }

    public String getResponseMessageId()
    {
        if (_messageProps == null)
            return null;
        else
            return _messageProps.getProperty (MSG_PROPS_RESPONSE_MESSAGE_ID);
    }

    /**
     * Set messageProps MSG_PROPS_RESPONSE_MESSAGE_ID property.<br>
     * Only applies to received messages.
     */
    public void setResponseMessageId (String responseMessageId)
    {
        // Ignored for sent messages and after destroy.
        if (_bReceived && _messageProps != null)
            _messageProps.setProperty (MSG_PROPS_RESPONSE_MESSAGE_ID, responseMessageId);
    }

    public void decrementRetry()
    {
        this._currentRetries--;
    }

    public int getCurrentRetries()
    {
        return this._currentRetries;
    }

    public boolean isAllRetriesDone()
    {
        // Zero or below counts as done, so extra decrements still read as done.
        return (this._currentRetries <= 0);
    }

    /**
     * Add retry_interval to NextRetry time
     */
    public void setNextRetry()
    {
        // Counted from now, not from the previous retry time.
        this._nextRetry = System.currentTimeMillis() + _retryInterval;
    }

    public long getNextRetry()
    {
        return this._nextRetry;
    }

    public boolean isNextRetryPassed()
    {
        // True only once the retry time is strictly in the past.
        return (this._nextRetry < System.currentTimeMillis());
    }

    public long getPersistDuration()
    {
        return _persistDuration;
    }

    public boolean isPersistDurationPassed()
    {
        return (this._persistDuration < System.currentTimeMillis());
    }

    public String getCreatedTimeInstant()
    {
        return _createdTimeInstant;
    }

    public int hashCode()
    {
        // equals treats all messages without id as equal
        if (getMessageId() == null)
            return 0;
        // Adding 1 for received gives a sent and a received message with the same id different
        // hashes, matching equals, which also compares the flag.
        return getMessageId().hashCode() + (isReceived() ? 1 : 0);
    }

    public boolean equals(Object o)
    {
        if (o instanceof ReliableMessage) {
            // Two id-less messages are equal whatever their received flag, which matches the
            // constant hash of 0.
            if (getMessageId() == null)
                return ((ReliableMessage)o).getMessageId() == null;
            else
                return (getMessageId().equals (((ReliableMessage)o).getMessageId())
                    && isReceived() == ((ReliableMessage)o).isReceived());
        }
        else
            return false;
    }

    public String toString()
    {
        // _persistDuration is printed as a Date because it holds an absolute time.
        return "ReliableMessage: \n"
        + "\t _type = " + this._type + "\n"
        + "\t _bReceived = " + this._bReceived + "\n"
        + "\t _bMessageOrder = " + this._bMessageOrder + "\n"
        + "\t _currentRetries = " + this._currentRetries + "\n"
        + "\t _retries = " + this._retries + "\n"
        + "\t _retryInterval = " + this._retryInterval + "\n"
        + "\t _persistDuration = " + new Date(this._persistDuration) + "\n"
        + "\t _nextRetry = " + this._nextRetry + "\n"
        + "\t _createdTimeInstant = " + this._createdTimeInstant + "\n"
        + "\t _messageProps = " + this._messageProps;
    }

	/**
	 * Returns the isAcked.
	 * @return boolean
	 */
	public boolean isAcked()
	{
		return isAcked;
	}

	/**
	 * Sets the isAcked.
	 * @param isAcked The isAcked to set
	 */
	public void setAcked(boolean isAcked)
	{
		this.isAcked = isAcked;
	}

	/**
	 * Returns the isDiscarded.
	 * @return boolean
	 */
	public boolean isDiscarded()
	{
		return isDiscarded;
	}

	/**
	 * Sets the isDiscarded.
	 * @param isDiscarded The isDiscarded to set
	 */
	public void setDiscarded(boolean isDiscarded)
	{
		this.isDiscarded = isDiscarded;
	}

	/**
	 * When true, the stores' init leaves the message off the retry queue.
	 */
	public boolean isSyncReplyToOriginal() {
		return isSyncReplyToOriginal;
	}

	public void setSyncReplyToOriginal(boolean isSyncReplyToOriginal) {
		this.isSyncReplyToOriginal = isSyncReplyToOriginal;
	}

	public int getRetries() {
		return _retries;
	}
	public void setRetries(int _retries) {
		this._retries = _retries;
	}
    public long getRetryInterval() {
		return _retryInterval;
	}
	/**
	 * Takes milliseconds directly, unlike the sending constructor, which takes seconds.
	 */
	public void setRetryInterval(long _retryInterval) {
		this._retryInterval = _retryInterval;
	}
    
}
