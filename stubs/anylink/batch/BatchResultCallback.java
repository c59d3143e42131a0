/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls.
 */
package anylink.batch;

/** Told by the engine that a batch file has arrived. */
public interface BatchResultCallback {

	void success(byte[] header, String dataFilePath, String[] fileCodes, boolean last);
}
