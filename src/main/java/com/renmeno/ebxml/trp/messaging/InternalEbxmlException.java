package com.renmeno.ebxml.trp.messaging;

import java.io.Serializable;

/**
 * InternalEbxmlException class represents internal messaging runtime errors.
 * <p>
 * Internal Ebxml exceptions are exceptions resulting from internal errors. We
 * don't send SOAP error messages for them.
 * <p>
 */
public class InternalEbxmlException extends java.lang.Exception implements Serializable {
	public InternalEbxmlException() {
		super();
	} // InternalEbxmlException

	public InternalEbxmlException(String msg) {
		super(msg);
	} // InternalEbxmlException

	/**
	 * The cause is kept in a private field and not passed to super, so getCause() returns null and
	 * standard stack traces omit it. Use getTargetException() to read it.
	 */
	public InternalEbxmlException(String msg, Throwable targetException) {
		super(msg);
		_targetException = targetException;
	} // InternalEbxmlException

	public InternalEbxmlException(Throwable inException) {
		super();
		_targetException = inException;
	}

	public void setTargetException(Throwable e) {
		_targetException = e;
	} // setTargetException

	public Throwable getTargetException() {
		return (_targetException); // getTargetException
	}

	public Throwable getRootException() {
		// This unwraps only one level and does not follow the target's own cause.
		return (_targetException != null ? _targetException : (Throwable) this);
	} // getRootException

	/**
	 * Provide a nice concrete message: First the message in the super exception,
	 * or if blank the message in the target exception, or if blank the toString
	 * of the target exception or of this exception
	 */
	public String getMessage() {
		String msg;
		String superMsg = super.getMessage();
		String targetMsg = (_targetException != null ? _targetException.getMessage() : null);

		// The first non-empty value wins: this exception's message, then the target's message,
		// then the target's toString(), then this exception's toString(). Example: super message
		// null and target message "x" gives "x".
		if ((superMsg != null) && !superMsg.equals("")) {
			msg = superMsg;
		} else if ((targetMsg == null) || (targetMsg.equals(""))) {
			msg = superMsg;
		} else {
			msg = targetMsg;
		}
		if ((msg == null) || (msg.equals(""))) {
			msg = ((_targetException != null) ? _targetException.toString() : this.toString());
		}
		return (msg); // getMessage
	}

	public String toString() {
		// This uses super.getMessage() rather than getMessage(), which avoids endless recursion
		// through the getMessage() fallback.
		return ("[InternalEbxmlException: msg=" + super.getMessage() + ((_targetException == null) ? ""
				: ("; targetException=" + _targetException)) + "]");
	}

	private Throwable _targetException;
} // class InternalEbxmlException
