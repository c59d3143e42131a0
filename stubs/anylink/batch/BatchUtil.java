/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls.
 */
package anylink.batch;

public class BatchUtil {

	public static BatchResultCallback loadBatchResultCallback(String fqcn) throws Exception {
		return (BatchResultCallback) Class.forName(fqcn, true, Thread.currentThread().getContextClassLoader())
			.getDeclaredConstructor().newInstance();
	}

	public static void callSuccessCallback(BatchResultCallback callback, byte[] header, String dataFilePath,
			String[] fileCodes, boolean last) {
		callback.success(header, dataFilePath, fileCodes, last);
	}
}
