/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls. See CommonCache.
 */
package anylink.common.object;

public class Group {

	private String _batFilePath;

	Group(String batFilePath) {
		_batFilePath = batFilePath;
	}

	public String getBat_file_path() {
		return _batFilePath;
	}
}
