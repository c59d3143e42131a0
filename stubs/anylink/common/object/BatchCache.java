/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls. See CommonCache.
 */
package anylink.common.object;

public class BatchCache {

	public static BatchApplication getBatchApplication(String appl) {
		java.util.Properties props = CommonCache.load();
		return props.containsKey("batch.application." + appl + ".split_svc")
			? new BatchApplication(props.getProperty("batch.application." + appl + ".split_svc")) : null;
	}

	public static BatchFile getBatchFile(String inst, String appl, String fileCode) {
		String name = CommonCache.load().getProperty("batch.file." + inst + "." + appl + "." + fileCode + ".file_name");
		return (name == null) ? null : new BatchFile(name);
	}
}
