package eb.interop.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

/**
 * File helpers of the interop code.
 */
public class FileUtil {

	/** The whole file; IOException when it cannot be read. */
	public static byte[] readFileFully(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	/** Copies the stream and returns the number of bytes copied (-1 past 2 GB). */
	public static int copyLarge(InputStream in, OutputStream out) throws IOException {
		return IOUtils.copy(in, out);
	}
}
