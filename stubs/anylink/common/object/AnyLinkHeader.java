/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls.
 */
package anylink.common.object;

public class AnyLinkHeader {

	private String _instCode;
	private String _applCode;

	public AnyLinkHeader(String instCode, String applCode) {
		_instCode = instCode;
		_applCode = applCode;
	}

	public String getInst_code() {
		return _instCode;
	}

	public String getAppl_code() {
		return _applCode;
	}
}
