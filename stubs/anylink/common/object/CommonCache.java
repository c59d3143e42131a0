/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls.
 * The engine's caches are read from the properties file ${anylink.elc.home}/env/cache.properties:
 * plain keys (CommonCache.getProperty), group.<inst>.<appl>.bat_file_path,
 * batch.application.<appl>.split_svc and batch.file.<inst>.<appl>.<fileCode>.file_name.
 */
package anylink.common.object;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CommonCache {

	/** The cache file, read on every call so that a changed file takes effect. */
	static Properties load() {
		Properties props = new Properties();
		File file = new File(System.getProperty("anylink.elc.home"), "env" + File.separator + "cache.properties");
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			System.err.println("CommonCache: cannot read " + file + ": " + e);
		}
		return props;
	}

	public static String getProperty(String key, String theDefault) {
		return load().getProperty(key, theDefault);
	}

	public static Group getGroup(String inst, String appl) {
		String path = load().getProperty("group." + inst + "." + appl + ".bat_file_path");
		return (path == null) ? null : new Group(path);
	}
}
