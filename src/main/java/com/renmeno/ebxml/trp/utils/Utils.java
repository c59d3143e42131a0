package com.renmeno.ebxml.trp.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM and stream helpers of the TRP classes.
 */
public class Utils {

  /** The first child element of parent with the namespace URI and local name, or null. */
  public static Node findNode(Element parent, String nsURI, String localName) {
    for (Element child = getFirstChildElement(parent); child != null; child = getNextSiblingElement(child)) {
      if (localName.equals(child.getLocalName())
          && (nsURI == null ? child.getNamespaceURI() == null : nsURI.equals(child.getNamespaceURI()))) {
        return child;
      }
    }
    return null;
  }

  /** The trimmed text of the node; null for a null node or one without text. */
  public static String getTextValueOfNode(Node node) {
    if (node == null) {
      return null;
    }
    String text = node.getTextContent();
    return (text == null || text.trim().length() == 0) ? null : text.trim();
  }

  public static String getTextValueOfChildNode(Element parent, String nsURI, String localName) {
    return getTextValueOfNode(findNode(parent, nsURI, localName));
  }

  public static Element getFirstChildElement(Element parent) {
    return nextElement(parent.getFirstChild());
  }

  public static Element getNextSiblingElement(Element elem) {
    return nextElement(elem.getNextSibling());
  }

  private static Element nextElement(Node node) {
    while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
      node = node.getNextSibling();
    }
    return (Element) node;
  }

  /** Escapes the XML special characters of character data. */
  public static String normalize(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(s.length());
    for (int ii = 0; ii < s.length(); ii++) {
      char c = s.charAt(ii);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&apos;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /** The whole stream. */
  public static byte[] getStreamValue(InputStream in) throws IOException {
    return IOUtils.toByteArray(in);
  }

  /** The file at path, which must lie inside the folder the server was started in. */
  public static File fileInWorkingDir(String path) throws IOException {
    File file = new File(path).getCanonicalFile();
    if (!file.toPath().startsWith(new File("").getCanonicalFile().toPath())) {
      throw new IOException("File " + path + " is outside of the working directory");
    }
    return file;
  }
}
