/*
 * Holds an XML namespace as a prefix and URI pair, made through getNamespace. Equality and
 * hashCode use only the URI, so instances with different prefixes but the same URI are equal.
 * toString also gives just the URI.
 */
package com.renmeno.ebxml.trp.packaging;

import java.io.Serializable;

/**
 * An XML namespace: a prefix and its URI. Two namespaces are equal when their URIs are.
 */
public class Namespace implements Serializable {

    private String _prefix;
    private String _uri;

    protected Namespace(String prefix, String uri) {
        _prefix = prefix;
        _uri = uri;
    }

    public static Namespace getNamespace(String prefix, String uri) {
        return new Namespace(prefix, uri);
    }

    public String getPrefix() {
        return _prefix;
    }

    public String getURI() {
        return _uri;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Namespace)) {
            return false;
        }
        String uri = ((Namespace) obj).getURI();
        // Two null URIs count as equal, and hashCode gives both of them 0 to match.
        return (_uri == null) ? uri == null : _uri.equals(uri);
    }

    public int hashCode() {
        return (_uri == null) ? 0 : _uri.hashCode();
    }

    public String toString() {
        return _uri;
    }
}
