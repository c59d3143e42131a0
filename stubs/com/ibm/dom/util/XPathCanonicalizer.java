/*
 * Stand-in for the XPathCanonicalizer of an XML security library that no registry serves:
 * only the member the project calls, doing the work through the served xmlsec.
 */
package com.ibm.dom.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;

public class XPathCanonicalizer {

	/** Writes the whole document in canonical XML (C14N 20010315), with or without its comments. */
	public static void serializeAll(Document doc, boolean withComments, Writer writer) throws IOException {
		try {
			Init.init();
			Canonicalizer c14n = Canonicalizer.getInstance(withComments
					? Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS : Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			c14n.canonicalizeSubtree(doc, out);
			writer.write(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
