/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls. See CommonCache.
 */
package anylink.common.object;

public class BatchApplication {

	private String _splitSvc;

	BatchApplication(String splitSvc) {
		_splitSvc = splitSvc;
	}

	/** The class called back when a batch file has arrived. */
	public String getSplit_svc() {
		return _splitSvc;
	}
}
