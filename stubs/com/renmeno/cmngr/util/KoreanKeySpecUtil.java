/*
 * Stand-in for the private-key utility of a certificate manager that no registry serves:
 * only the members the project calls. Decrypts a PKCS#8 EncryptedPrivateKeyInfo file
 * (PBES1 or PBES2, ciphers of the JDK or of the served BouncyCastle provider).
 */
package com.renmeno.cmngr.util;

import java.io.InputStream;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KoreanKeySpecUtil {

	private byte[] _encrypted;

	/** Reads the encrypted private key file. */
	public void decryptInit(InputStream in) throws Exception {
		_encrypted = IOUtils.toByteArray(in);
	}

	/** The DER PKCS#8 PrivateKeyInfo of the key read, decrypted with the password. */
	public byte[] decryptFinal(char[] password) throws Exception {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(_encrypted);
		// for PBES2 the JDK names the cipher (e.g. PBEWithHmacSHA256AndAES_128) by its parameters
		String alg = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
		SecretKeyFactory factory = SecretKeyFactory.getInstance(alg);
		Cipher cipher = Cipher.getInstance(alg);
		cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
		return info.getKeySpec(cipher).getEncoded();
	}
}
