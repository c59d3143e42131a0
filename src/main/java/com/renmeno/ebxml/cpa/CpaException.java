package com.renmeno.ebxml.cpa;

/**
 *  CpaException is a CPA system topped Exception.
 *
 *  To use CPA system in program, make sure to do the
 *  CpaException handling.
 */

public final class CpaException extends Exception {

  private static final String CPA_EXCEPTION_TAG = "com.renmeno.ebxml.cpa.CpaException:";
  private String _message;

  public CpaException() {
    super();
  }

  /**
   * The message is kept in this class rather than passed to super, so getMessage must stay
   * overridden. The no-arg form leaves it null.
   */
  public CpaException(String message) {
    _message = message;
  }

  public String getMessage() {
    return _message;
  }

  public String toString() {
    return CPA_EXCEPTION_TAG + _message;
  }
}
