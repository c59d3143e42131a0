/*
 * Contract for S/MIME: encrypt turns a multipart payload into one encrypted body part, and decrypt
 * turns such a part back into a multipart, each using the exchange's SecurityTokens.
 */
package com.renmeno.ebxml.trp.security;

import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * SMIME encryption/decryption handler
 */
public interface SMIMEHandler
{
	void destroy();

	String getProvider();

	MimeBodyPart encrypt(MimeMultipart payload, ContentType contentType, SecurityTokens tokens)
		throws TRPException, TRPSOAPException;

	MimeMultipart decrypt(MimeBodyPart encryptedBodyPart, SecurityTokens tokens)
		throws TRPException, TRPSOAPException;
}
