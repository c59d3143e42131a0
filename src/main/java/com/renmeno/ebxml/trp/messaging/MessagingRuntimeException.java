package com.renmeno.ebxml.trp.messaging;

import java.io.Serializable;

/**
 * MessagingRuntimeException class represents any internal error which prevents ebXML handling. 
 * <p> <p>
 */

public class MessagingRuntimeException extends java.lang.RuntimeException implements Serializable  {

  public MessagingRuntimeException() {
    super();
  }



  public MessagingRuntimeException(String msg) {
    super(msg);
  }



  /**
   * This is an unchecked exception. The cause lives in a private field, not in super, so
   * getCause() returns null. Use getTargetException() to read it.
   */
  public MessagingRuntimeException(String msg, Throwable targetException) {
    super(msg);
    _targetException = targetException;
  }



  public MessagingRuntimeException(Throwable inException) {
    super();
    _targetException = inException;
  }



  public void setTargetException(Throwable e) {
    _targetException = e;
  }



  public Throwable getTargetException() {
    return(_targetException);
  }



  public Throwable getRootException() {
    // This unwraps only one level and returns this exception when no target is set.
    return (_targetException!= null ? _targetException : (Throwable) this);
  }



  /**
   * Provide a nice concrete message: First the message in the super exception,
   * or if blank the message in the target exception, or if blank the toString
   * of the target exception or of this exception
   */
  public String getMessage() {
    String msg;
    String superMsg = super.getMessage();
    String targetMsg = (_targetException != null ? _targetException.getMessage() : null);

    // Fallback order: own message, then the target's message, then the target's toString(), then
    // this exception's toString(). Example: empty own message and target message "io" gives "io".
    if ((superMsg != null) && !superMsg.equals("")) {
      msg = superMsg;
    }

    else if ((targetMsg == null) || (targetMsg.equals(""))) {
      msg = superMsg;
    }

    else {
      msg = targetMsg;
    }

    if ((msg == null) || (msg.equals(""))) {
      msg = ((_targetException != null) ? _targetException.toString() : this.toString());
    }
    return (msg);
  }



  public String toString() {
    // super.getMessage() is used here because calling getMessage() would recurse through its
    // toString() fallback.
    return ("[MessagingRuntimeException: msg=" + super.getMessage() +
      ((_targetException == null) ? "" : ("; targetException=" + _targetException)) + "]");
  } // toString



  private Throwable _targetException;
} // class MessagingRuntimeException
