/*
 * Exception that carries a SOAP fault code and an optional nested exception, stored as the target.
 * Callers read the fault code to build a fault, and use the target or getRootException to reach
 * the underlying cause. getMessage prefers the exception's own text, falls back to the target's
 * text, and otherwise returns a toString rendering.
 */
package com.renmeno.ebxml.trp.utils;

import com.renmeno.ebxml.trp.SOAPConstants;

import java.io.Serializable;

/**
 * SOAP Exception for Transport.
 */
public class TRPSOAPException extends Exception implements Serializable
{
    private String _faultCode;
    // 에러 생성시, 에러 발생 내재적 원인등에 대한 호출관계 로깅을 위해 지원함
    private Throwable _targetException;

    public TRPSOAPException(String msg) {

        super(msg);
        // With no explicit code, the fault code defaults to SOAPConstants.FAULT_CODE_SERVER.
        _faultCode = SOAPConstants.FAULT_CODE_SERVER;
    }

    public TRPSOAPException(String faultCode, String msg) {

        super(msg);
        _faultCode = faultCode;
    }

    public TRPSOAPException(String faultCode, String msg, Throwable targetException) {

        super(msg);
        _faultCode = faultCode;
        _targetException = targetException;
    }

    public void setFaultCode(String faultCode) {
        _faultCode = faultCode;
    }
    public String getFaultCode() {

        return _faultCode;
    }

    public void setTargetException(Throwable targetException) {

        _targetException = targetException;
    }

    public Throwable getTargetException() {
        return _targetException;
    }

    public Throwable getRootException() {

        // Goes one level only: the target's own cause is not followed, and with no target the
        // exception itself is returned.
        return _targetException != null ? _targetException : this;
    }

    public String getMessage() {
        
        String superMsg = super.getMessage();
        String targetMsg = _targetException != null ? _targetException.getMessage() : null;
        // The own message wins unless it is null or empty and the target has non-empty text; for
        // example, own "" with target message "timeout" gives "timeout".
        String msg = ((superMsg != null && !superMsg.equals("")) || ((targetMsg == null) || targetMsg.equals(""))) 
                     ? superMsg
                     : targetMsg;

        if (msg == null || msg.equals("")) {
            // toString reads super.getMessage rather than this method, so this fallback cannot
            // recurse.
            msg = _targetException != null ? _targetException.toString() : toString();
        }
        return msg;
    }

    public String toString() {

        return "[SOAPException: faultCode=" + _faultCode + "; msg="
                    + super.getMessage() + 
                    ((_targetException != null) ? "\n\tNested exception: " + _targetException : "") +
                 "]";
    }
}
