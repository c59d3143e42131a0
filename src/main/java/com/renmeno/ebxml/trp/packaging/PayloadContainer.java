/*
 * Holds one message payload: its Content-ID, base content type, charset and data in a
 * ByteArrayDataSource. The two factory methods read a MimeBodyPart or a SOAP AttachmentPart, take
 * the Content-ID or fall back to Content-Location, percent-decode it, strip angle brackets, split
 * the content type into base type and charset, copy the stream into memory and then verify.
 * getMimeBodyPart reverses this by rejoining the charset and writing an encoded, bracketed
 * Content-ID. destroy releases the data source, so the data-reading methods need a fresh
 * setPayload afterwards.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.xml.soap.AttachmentPart;

/**
 * A container for one message payload: its Content-ID, Content-Type,
 * charset and data.
 */
public class PayloadContainer {
    private static Logger _log = Logger.getTrpLogger(PayloadContainer.class);
    private String _contentID;
    private String _contentType;
    private String _charset;
    private ByteArrayDataSource _bas;
    private String localFileName;

    public PayloadContainer() {
    }

    /**
     * Normal use of this class is upon buiding a payload container
     * to hold a stream of data.
     * Of course the ContentType is MIME format, not cooked.
     */
    public PayloadContainer(ByteArrayDataSource bas) throws IOException {
        // A MessagingException from parsing the content type is rethrown as an IOException
        // carrying only its message.
        try {
            javax.mail.internet.ContentType ct =
                    new javax.mail.internet.ContentType(bas.getContentType());
            // For "text/plain; charset=UTF-8" this stores "text/plain", and the next line stores
            // "UTF-8".
            setContentType(ct.getBaseType());
            setCharset(ct.getParameter("charset"));
            // The payload is set last. While _bas is still null, setContentType cannot overwrite
            // the data source's full content type with the bare base type.
            setPayload(bas);
            if (_log.isDebug()) {
                _log.debug("trp.ebxml.log.0060",
                          ct.getBaseType(), bas.getSize() + "");
            }
        } catch (javax.mail.MessagingException ee) {
            throw new IOException(ee.getMessage());
        }
    }

    /**
     * Discard this container.
     * Every attribute in this payload container is nulled.
     */
    public void destroy() {
        _contentID = null;
        _contentType = null;
        _charset = null;
        // The null check lets destroy be called twice without failing.
        if (_bas != null) {
            _bas.destroy();
            _bas = null;
        }
    }

    public void setLocalFileName(String _localFileName) {
        this.localFileName = _localFileName;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public static PayloadContainer getPayloadContainer(MimeBodyPart mbp)
            throws IOException, TRPSOAPException {
        try {
            PayloadContainer payload = new PayloadContainer();

            String contentId = null;
            contentId = mbp.getContentID();

            // If neither Content-ID nor Content-Location is present, contentId stays null and
            // setContentID throws NullPointerException before verify is reached.
            if (null == contentId || 0 == contentId.length()) {
                contentId = mbp.getHeader("Content-Location", null);
            }

            // percent-encoding
            if (null != contentId) {
                // This reverses the MshUtils.encodeURL applied in getMimeBodyPart, so a round trip
                // keeps the same ID.
                contentId = MshUtils.decodeURL(contentId);
            }

            payload.setContentID(contentId);
            // setContentType also sets the charset from the header's charset parameter.
            payload.setContentType(mbp.getContentType());

            InputStream in = mbp.getInputStream();
            ByteArrayDataSource bas;
            try {
                // The stream is copied into the data source with
                // TRPConstants.MAX_INPUT_DATA_IN_MEM as its limit. The finally block closes the
                // stream even when the copy throws.
                bas = new ByteArrayDataSource(in,
                        mbp.getContentType(), TRPConstants.MAX_INPUT_DATA_IN_MEM);
                payload.setPayload(bas);
            } finally {
                in.close();
            }
            if (_log.isDebug()) {
                _log.debug("trp.ebxml.log.0061",
                          contentId, mbp.getContentType(), bas.getSize() + "");
            }
            payload.verify();
            return payload;
        } catch (javax.mail.MessagingException ee) {
            throw new IOException(ee.getMessage());
        }
    }

    public static PayloadContainer getPayloadContainer(AttachmentPart ap)
            throws IOException, javax.xml.soap.SOAPException, TRPSOAPException {
        PayloadContainer payload = new PayloadContainer();

        String contentId = ap.getContentId();

        if (null == contentId || 0 == contentId.length()) {
            // A header may carry several values, and only the first one is used.
            String values[] = ap.getMimeHeader("Content-Location");
            if (values != null && values.length > 0) {
                contentId = values[0];
            }
        }

        // percent-encoding
        if (null != contentId) {
            contentId = MshUtils.decodeURL(contentId);
        }

        payload.setContentID(contentId);
        payload.setContentType(ap.getContentType());

        // The content type is read again so the data source keeps the full header value, charset
        // included.
        InputStream in = ap.getDataHandler().getInputStream();
        String contentType = ap.getContentType();
        ByteArrayDataSource bas;
        try {
            bas = new ByteArrayDataSource(in, contentType,
                    TRPConstants.MAX_INPUT_DATA_IN_MEM);
            payload.setPayload(bas);
        } finally {
            in.close();
        }
        if (_log.isDebug()) {
            _log.debug("trp.ebxml.log.0061",
                      contentId, contentType, bas.getSize() + "");
        }
        payload.verify();
        return payload;
    }

    /**
     * Verify this payload container.
     */
    public void verify() throws TRPSOAPException {
        // Checks run in the order ID, type, data. Later messages include the Content-ID so the
        // failing part can be identified.
        if (_contentID == null) {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_CLIENT,
                    "Message payload contained no 'Content-ID'.");
        }
        if (_contentType == null) {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_CLIENT,
                    "Message payload contained no 'Content-Type'. Content-ID="
                    + _contentID);
        }
        if (_bas == null) {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_CLIENT,
                    "Message payload contained no 'data'. Content-ID="
                    + _contentID);
        }
    }

    public String getContentID() {
        return _contentID;
    }

    public void setContentID(String contentID) {
        // A null ID is rejected at once, and verify's null check only applies when this setter was
        // never called.
        if (contentID == null) {
            throw new NullPointerException("ContentID was null");
        }
        // Brackets are removed only when present at both ends: "<a@b>" becomes "a@b", while "<a@b"
        // is kept as it is.
        if (contentID.startsWith("<") && contentID.endsWith(">")) {
            contentID = contentID.substring(1, contentID.length() - 1);
        }
        this._contentID = contentID;
    }

    public String getContentType() {
        return _contentType;
    }

    public void setContentType(String contentType) throws IOException {
        // When the value is non-null, the charset is always replaced, with null if the charset
        // parameter is absent. When the value is null, the charset is left unchanged.
        if (contentType != null) {
            try {
                javax.mail.internet.ContentType ct =
                        new javax.mail.internet.ContentType(contentType);
                this._contentType = ct.getBaseType();
                setCharset(ct.getParameter("charset"));
            } catch (javax.mail.MessagingException ee) {
                throw new IOException(ee.getMessage());
            }
        } else {
            this._contentType = contentType;
        }
        if (this._bas != null) {
            // The data source gets the unparsed string, parameters included, and not the stored
            // base type.
            this._bas.setContentType(contentType);
        }
    }

    public String getCharset() {
        return _charset;
    }

    public void setCharset(String charset) {
        this._charset = charset;
    }

    public ByteArrayDataSource getPayload() {
        return _bas;
    }

    public void setPayload(ByteArrayDataSource bas) {
        this._bas = bas;
    }

    public int getApproxSize() {
        // A negative size from the data source counts as 0.
        int length = _bas.getSize();
        if (length < 0) {
            length = 0;
        } else if (_contentType.startsWith("text") ||
                _contentType.equalsIgnoreCase("application/xml")) {
            // No need to count Base64 encoding overhead
        } else {
            // Other types are assumed to travel Base64-encoded, which adds a third. For example,
            // 300 bytes gives 400, and 10 bytes gives 40/3 = 13 because integer division
            // truncates.
            length = length * 4;
            length = length / 3;
        }
        return length;
    }

    public byte[] getPayloadBytes() throws IOException {
        return _bas.toByteArray();
    }

    public String getPayloadAsString() throws IOException {
        return _bas.getText();
    }

    /**
     * This builds a MIME body part of this object.
     */
    public MimeBodyPart getMimeBodyPart() throws IOException, TRPException {
        try {
            if (_contentType == null) {
                throw new TRPException("PayloadContainer: ContentType was null");
            }
            if (_contentID == null) {
                throw new TRPException("PayloadContainer: ContentID was null");
            }

            // With charset "UTF-8" and type "text/xml", the data source gets "text/xml;
            // charset=UTF-8". Each call rewrites it from the stored fields.
            String cSet = "";
            if (_charset != null) {
                cSet = "; charset=" + _charset;
            }
            _bas.setContentType(_contentType + cSet);
            MimeBodyPart mbp = new MimeBodyPart();
            mbp.setDataHandler(new DataHandler(_bas));
            // The ID is percent-encoded and wrapped in angle brackets, matching the decode and
            // strip done when reading.
            mbp.addHeader("Content-ID",
                    '<' + MshUtils.encodeURL(_contentID) + '>');
            return mbp;
        } catch (javax.mail.MessagingException ee) {
            throw new IOException(ee.getMessage());
        }
    }

    /**
     * dump all vars of this class.
     */
    public void dump(java.io.StringWriter sink, Integer indent) {
        Class theClass = this.getClass();
        int curIndent = indent.intValue();
        // The three string fields are written one indent level inside the class start and end
        // markers.
        EBXMLElement.dumpStartClass(sink, theClass, curIndent);
        curIndent++;
        String titleNames[] = {"_contentID", "_contentType", "_charset",};
        String titleValues[] = {_contentID, _contentType, _charset,};
        for (int ii = 0; ii < titleValues.length; ii++) {
            EBXMLElement.dumpMsgLine(sink, titleNames[ii], titleValues[ii], curIndent);
        }
        // Only the data size is shown, as "0" when there is no data source.
        EBXMLElement.dumpMsgLine(sink, "_bas",
                (_bas == null) ? "0" : _bas.getSize() + " bytes", curIndent);
        curIndent--;
        EBXMLElement.dumpEndClass(sink, theClass, curIndent);
    }

    /**
     * Convert to a string for debugging.
     */
    @Override
    public String toString() {
        java.io.StringWriter sink = new java.io.StringWriter();
        // Starts at indent level 0, so the output is the same dump as calling dump directly at
        // that level.
        this.dump(sink, new Integer(0));
        return sink.toString();
    }
}
