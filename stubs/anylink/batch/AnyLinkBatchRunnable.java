/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls.
 * The batch-file log rows go to ${anylink.elc.home}/log/batchfile.log, one line each.
 */
package anylink.batch;

import anylink.common.exception.AnyLinkException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class AnyLinkBatchRunnable {

	public static final String BATCH_FAIL_CODE_SUCCESS = "0000";
	public static final String BATCH_FAIL_CODE_FAIL = "9999";

	public void InsertBatchFileLog(String inst, String appl, String startDate, String startTime, String fileCode,
			String status, int count) throws AnyLinkException {
		log("INSERT", inst, appl, startDate, startTime, fileCode, status, String.valueOf(count));
	}

	public void UpdateBatchFileLog(String inst, String appl, String endDate, String endTime, String status,
			String failCode, String dataFilePath, String startDate, String startTime) throws AnyLinkException {
		log("UPDATE", inst, appl, startDate, startTime, status, failCode, dataFilePath, endDate, endTime);
	}

	private static synchronized void log(String... fields) throws AnyLinkException {
		File file = new File(System.getProperty("anylink.elc.home"), "log" + File.separator + "batchfile.log");
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file, true)) {
			out.write(String.join("|", fields) + System.lineSeparator());
		} catch (IOException e) {
			throw new AnyLinkException(300, e);
		}
	}
}
