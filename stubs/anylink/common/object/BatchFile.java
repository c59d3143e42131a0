/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls. See CommonCache.
 */
package anylink.common.object;

public class BatchFile {

	private String _fileName;

	BatchFile(String fileName) {
		_fileName = fileName;
	}

	public String getFile_name() {
		return _fileName;
	}
}
