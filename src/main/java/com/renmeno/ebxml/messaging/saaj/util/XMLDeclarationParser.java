/*
 * Reads an optional XML declaration from the front of a character stream, keeping its version, its
 * encoding and any other pseudo-attributes, and can write an equivalent declaration back out. Call
 * parse before getEncoding or writeTo. It consumes the declaration through "?>", or it pushes the
 * first characters back when the stream does not start with "<?xml", so the caller goes on reading
 * the document from the same reader.
 */
package com.renmeno.ebxml.messaging.saaj.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.TransformerException;

/**
 * This class parses XML Declartion to get an Encoding Type from it.
 * Pushback Reader is used for reading the declartion :show only declartion but not
 * what is in it after it.
 */
public class XMLDeclarationParser {
	private String m_version;
	private String m_encoding;
	/**
	 * The reader must have a pushback buffer of at least five characters, since parse may unread
	 * five at once; with a smaller buffer, unread throws IOException.
	 */
	private PushbackReader m_pushbackReader;
	/**
	 * Holds attributes other than version and encoding. It is created when the first such
	 * attribute appears and stays null when there are none.
	 */
	private HashMap m_map;
	private boolean m_hasHeader;
	
	/**
	 * Constructor for XMLDeclarationParser.
	 */
	public XMLDeclarationParser(PushbackReader pr) {
		super();
		m_pushbackReader = pr;
		// These defaults stay in place when there is no declaration or when the declaration omits
		// these attributes.
		m_version = "1.0";
		m_encoding = "UTF-8";
		m_hasHeader = false;
		m_map = null;
	}

	public String getEncoding() {
		return m_encoding;
	}

	private String skipWhiteSpaceAndGetEqualSign() throws TransformerException, IOException {
		int c;
		
		while((c = m_pushbackReader.read()) != -1 && Character.isWhitespace((char)c));
		if(c == -1) throw new TransformerException("Unexpected end of file after <?xml read");
		if(c != '=') throw new TransformerException("Unexpected character whil looking for '='");
		return "=";
	}
	
	/**
	 * Either quote character opens the value, and the next quote of either kind closes it; the
	 * closing quote is consumed.
	 */
	private String skipWhiteSpaceAndGetNextQuotedIdentifier() throws TransformerException, IOException {
		int c;
		
		while((c = m_pushbackReader.read()) != -1 && Character.isWhitespace((char)c));
		if(c == -1) throw new TransformerException("Unexpected end of file whil looking for quote");
		if(c != '"' && c != '\'') throw new TransformerException("Unexpected character while looking for quote");
		StringBuffer buf = new StringBuffer();
		while((c = m_pushbackReader.read()) != -1 && c != '"' && c != '\'') {
			buf.append((char)c);
		}
		if(c == -1) throw new TransformerException("Unexpected end of file whil looking for closing quote");
		return buf.toString();
	}
	
	/**
	 * Returns null at "?>", which ends the attribute loop in parse. A "?" not followed by ">" is
	 * pushed back along with the character after it, so it is read as part of a name.
	 */
	private String skipWhiteSpaceAndGetNextIdentifier() throws TransformerException, IOException {
		int c;
		
		while((c = m_pushbackReader.read()) != -1 && Character.isWhitespace((char)c));
		if(c == -1) throw new TransformerException("Unexpected end of file whil looking for quote");
		if(c == '?') {
			c = m_pushbackReader.read();
			if(c == '>') {
				return null;
			}
			else {
				m_pushbackReader.unread(c);
				c = '?';
			}
		}
		m_pushbackReader.unread(c);
		StringBuffer buf = new StringBuffer();
		// Stops at whitespace or "=" and pushes that character back so the equal-sign step sees
		// it; for version="1.0" this yields version.
		while((c = m_pushbackReader.read()) != -1 && !Character.isWhitespace((char)c) && c != '=') {buf.append((char)c);}
		if(c != -1) m_pushbackReader.unread(c);
		if(c == -1) throw new TransformerException("Unexpected end of file whil looking for closing quote");
		return buf.toString();
	}
	
	private String[] skipWhiteSpaceAndGetNextAttribute() throws TransformerException, IOException {
		String[] pair = new String[2];
		pair[0] = skipWhiteSpaceAndGetNextIdentifier();
		if(pair[0] == null)
			return null;
		skipWhiteSpaceAndGetEqualSign();
		pair[1] = skipWhiteSpaceAndGetNextQuotedIdentifier();
		return pair;
	}
	
	/**
	 * For example, <?xml version="1.0" encoding='ISO-8859-1'?> sets version 1.0 and encoding
	 * ISO-8859-1 and records that a header was seen; any other attribute goes into the map.
	 */
	public void parse() throws TransformerException, IOException{
		char[] chars = new char[5];
		int len = m_pushbackReader.read(chars, 0, 5);
		// An empty stream keeps the defaults and records no header.
		if(len == -1) return;
		if(!new String(chars, 0, len).equals("<?xml")) {
			m_pushbackReader.unread(chars, 0, len);
			return;
		}
		String[] attr;
		for(attr = skipWhiteSpaceAndGetNextAttribute(); attr != null; attr = skipWhiteSpaceAndGetNextAttribute()) {
			if(attr[0].equals("encoding")) {
				m_encoding = attr[1];
			}
			else if(attr[0].equals("version")) {
				m_version = attr[1];
			}
			else {
				if(m_map == null) {
					m_map = new HashMap();
				}
				m_map.put(attr[0], attr[1]);
			}
		}
		m_hasHeader = true;
	}
	
	public void writeTo(Writer wr) throws IOException {
		if(!m_hasHeader) return;
		wr.write("<?xml version='");
		wr.write(m_version);
		wr.write("' encoding='");
		wr.write(m_encoding);
		wr.write("'");
		if(m_map != null) {
			// Extra attributes come out in HashMap iteration order, not input order, and always
			// single-quoted.
			Iterator iter = m_map.keySet().iterator();
			String key;
			while(iter.hasNext()) {
				key = (String)iter.next();
				wr.write(" ");
				wr.write(key);
				wr.write("='");
				wr.write((String)m_map.get(key));
				wr.write("'");
			}
		}
		wr.write(" ?>");
		wr.write("\r\n");
	}
}
