package com.renmeno.ebxml.trp.utils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * TRPException is the base exception class in the TRP module.
 * 
 * This class maintains traditional nested/cause exception functionality in
 * addition to providing a method for appending a "next" exception to the
 * chain.
 */
public class TRPException extends Exception implements Serializable {

  /* Nested Exception */
  protected Throwable _next;

  /**
   * Creates a TRPException with a message.
   *
   */
  public TRPException(String msg) {
    super(msg);
  }

  /**
   * Creates a TRPException with a nested exception.
   *
   */
  public TRPException(Throwable ee) {
    // The message is copied from the argument, so a null argument throws NullPointerException
    // here.
    super(ee.getMessage());
    // _next is not registered as the standard cause, so getCause() stays null.
    _next = ee;
  }

  /**
   * Creates a TRPException with a message and a nested exception.
   *
   */
  public TRPException(String msg, Throwable ee) {
    super(msg);
    _next = ee;
  }

  /**
   * Gets the next exception.
   *
   * @return the next exception, or null if none exists
   */
  public Throwable getNextException() {
    return _next;
  }

  /**
   * Adds a "next" exception to the end of the chain.
   *
   * @return false if the chain ends in an exception that is not a
   *         TRPException
   */
  public synchronized boolean setNextException(Throwable ee) {
    // Parse the chain until the end, and insert the next exception manually
    Throwable theEnd = this;

    // Follows _next only through TRPException links. If the last link is another kind of
    // Throwable, ee is not attached and false is returned. Only this object's lock is held, not
    // the locks of later links.
    while ((theEnd instanceof TRPException)
        && (((TRPException) theEnd)._next != null)) {
      theEnd = ((TRPException) theEnd)._next;
    }

    if (theEnd instanceof TRPException) {
      ((TRPException) theEnd)._next = ee;
      return true;
    }
    else return false;
  }

  /**
   * Gets the exception message.
   *
   * @return the exception message as a String
   */
  public String getMessage() {
    if (_next == null) return super.getMessage();
    // The nested part is the full stack trace of _next, followed by this class's name.
    return super.getMessage() + "\n\t[Nested] exception is: "
        + buildDetailsFromRoot(_next) + getClass().getName();
  }

  /**
   * A utility that builds a String containing the entire stack trace of the
   * given throwable.
   */
  public String buildDetailsFromRoot(Throwable tt) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.println("stack trace");
    tt.printStackTrace(pw);
    pw.close();
    return sw.toString();
  }
}
