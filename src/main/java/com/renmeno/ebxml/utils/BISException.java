package com.renmeno.ebxml.utils;

/**
 * System level exceptions for BIS. These are meant for system level errors
 * and not for any specific functional and/or interface area.
 */
public class BISException extends Exception {

    /**
     * Public fields defaulting to 0 and "". The no-argument constructor therefore reports "" as
     * its message.
     */
    public int errorCode = 0;
    public String reason = "";

    public BISException() {

        super();
    }

    public BISException(String reason) {

	this.reason = reason;
    }

    public BISException(int errorCode, String reason) {

	this.errorCode = errorCode;
	this.reason = reason;
    }

    /**
     * Always reports reason. No constructor passes text to Throwable, so the inherited detail
     * message stays unset.
     */
    public String getMessage(){
	
	return reason;
    }

    public String toString() {

	return "com.renmeno.ebxml.system.BISException: " + getMessage();
    }

}
