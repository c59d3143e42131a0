/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls.
 */
package anylink.common.exception;

public class AnyLinkException extends Exception {

	public AnyLinkException(int code, Throwable cause) {
		super("AnyLink error " + code, cause);
	}

	public AnyLinkException(Throwable cause) {
		super(cause);
	}
}
