/*
 * Stores AsyncInfo objects, keyed by message id, as Java-serialized files in a per-host temporary
 * directory so they can be read back later. The directory is created on the first save or load and
 * its path is cached in the static tmpDir shared by both. A load deletes the file once it has been
 * read, so each saved entry is meant to be consumed once.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;

public class AsyncInfoUtil {

	/**
	 * Absolute path of the temp directory; null until the first save or load calls createTempDir.
	 */
	private static String tmpDir = null;
	/**
	 * At this point asyncInfoUtilClass still holds its default null, so loadClass runs and caches
	 * the Class before the logger is obtained.
	 */
	private static Logger logger = 
			Logger.getTrpLogger((AsyncInfoUtil.asyncInfoUtilClass == null) ?
					(asyncInfoUtilClass = loadClass("com.renmeno.ebxml.trp.messaging.AsyncInfoUtil"))
					: AsyncInfoUtil.asyncInfoUtilClass);

	/**
	 * Creates and deletes a throwaway file to find the system temp location and the current user,
	 * then creates or reuses a subdirectory there named after the local host's IP address in hex.
	 */
	private static String createTempDir() throws IOException {
    	String dirName = "tmax-msh";
		File outputFile = File.createTempFile(dirName, "");
		File tempDir = outputFile.getParentFile();
		// The owner of a file this process just created identifies the current user for the
		// ownership check below.
		UserPrincipal self = Files.getOwner(outputFile.toPath());
		outputFile.delete();
		InetAddress ia = InetAddress.getLocalHost();
		byte[] ip = ia.getAddress();
		String ipS = convertBinaryToString(ip, 0, ip.length);
		File out = new File(tempDir, dirName + "-" + ipS);
		// An existing entry is reused; if it is absent and mkdir fails, an IOException is thrown.
		if (out.exists() || out.mkdir())
			;
		else {
			throw new IOException("failed to mkdir " + out);
		}
		Path outPath = out.toPath();
		// NOFOLLOW_LINKS makes a symbolic link count as a link rather than as its target, so a
		// link, a non-directory or a directory owned by someone else is rejected.
		if (!Files.isDirectory(outPath, LinkOption.NOFOLLOW_LINKS)
				|| !self.equals(Files.getOwner(outPath, LinkOption.NOFOLLOW_LINKS))) {
			throw new IOException("temp directory not owned by current user: " + out);
		}
		// Access is narrowed to owner-only only on file stores that support POSIX attributes;
		// elsewhere the directory keeps its default permissions.
		if (Files.getFileStore(outPath).supportsFileAttributeView(PosixFileAttributeView.class)) {
			Files.setPosixFilePermissions(outPath, PosixFilePermissions.fromString("rwx------"));
		}
		logger.info("trp.ebxml.log.0001", "tempdir = " + out.getAbsolutePath());
		return out.getAbsolutePath();
	}

	/**
	 * Writes length bytes from offset as lowercase hex, two characters per byte, high nibble
	 * first.
	 */
	public static String convertBinaryToString(
		byte[] octets,
		int offset,
		int length) {
		char[] string = new char[length * 2];
		int i, j, k;
		i = j = 0;
		k = 0;
		while (j < length) {
			// Adding 256 and masking with 0xFF maps the signed byte to 0..255; for example, byte
			// -1 gives 255, which prints as ff.
			i = 0xFF & (octets[offset + j] + 256);
			string[k] = Character.forDigit(i >> 4, 16);
			string[k + 1] = Character.forDigit(i & 15, 16);
			j = j + 1;
			k += 2;
		}
		return new String(string);
	}

    /**
     * Writes msgId.async into the temp directory and replaces any earlier file for the same id.
     * asyncInfo must be serializable, or writeObject throws.
     */
    public static void saveAsyncContextInfo(String msgId, AsyncInfo asyncInfo) 
    throws IOException {
        if (tmpDir == null) {
        	tmpDir = createTempDir();
        }
        //Save asyncInfo to filesystem
        String asyncInfoFileName = msgId + ".async";
        File asyncInfoFile = new File(tmpDir + File.separator + asyncInfoFileName);
		logger.info("trp.ebxml.log.0001", 
				"asyncInfoFileName = " + tmpDir + File.separator + asyncInfoFileName);
        FileOutputStream fos = null;
        try {
			fos = new FileOutputStream(asyncInfoFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(asyncInfo);
			// Closing oos pushes its buffered bytes into fos; the finally block closes fos even
			// when writing fails.
			oos.close();
			fos.flush();
        } finally {
			if (fos != null) {
				fos.close();
			}
        }
		logger.info("trp.ebxml.log.0001", 
				"asyncInfoFileName = " + asyncInfoFile.getAbsolutePath());
    }

    /**
     * Returns null when no file exists for msgId. Otherwise it deserializes the file and then
     * deletes it.
     */
    public static AsyncInfo loadAsyncInfo(String msgId) 
    throws IOException, ClassNotFoundException {
        if (tmpDir == null) {
        	tmpDir = createTempDir();
        }
        //Load asyncInfo from filesystem and delete the file afterwards
        String asyncInfoFileName = msgId + ".async";
        AsyncInfo asyncinfo = null;
        File asyncInfoFile = new File(tmpDir + File.separator + asyncInfoFileName);

		logger.debug("trp.ebxml.log.0001", 
				"asyncInfoFileName = " + tmpDir + File.separator + asyncInfoFileName);
		logger.info("trp.ebxml.log.0001", 
			"AsyncInfoUtil#loadAsyncInfo : asyncInfoFileName = " + asyncInfoFile.getAbsolutePath());

		if(!asyncInfoFile.exists()){
			logger.info("trp.ebxml.log.0001", 
				"asyncInfoFile not exist : return null;");
			return null;
		}

        FileInputStream fis = null;
        try {
			fis = new FileInputStream(asyncInfoFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			asyncinfo = (AsyncInfo)ois.readObject();
			ois.close();
        } finally {
			if (fis != null) {
				fis.close();
			}
        }
        // Reached only after a successful read; a failed read throws first and leaves the file in
        // place.
        asyncInfoFile.delete();
		return asyncinfo;
    }

    /**
     * Wrapper around Class.forName() that turns a ClassNotFoundException
     * into a NoClassDefFoundError.
     * @param className 
     */
    static Class loadClass(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage());
        }
    } 
    
	/**
	 * Declared without an initializer, so the value stored during logger setup above is kept.
	 */
	static Class asyncInfoUtilClass;
}
