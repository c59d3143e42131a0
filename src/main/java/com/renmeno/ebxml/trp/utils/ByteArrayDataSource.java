package com.renmeno.ebxml.trp.utils;

import com.renmeno.ebxml.trp.SOAPConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;
import javax.activation.FileTypeMap;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * An optional byte array data source implementation that streams the input to
 * disk once the amount of bytes exceeds the number specified in the
 * constructor.
 */
public class ByteArrayDataSource implements DataSource, Serializable {

  /**
   * Readers prefer _data over _file when both are set. toByteArray() fills _data from the file,
   * and after that reads come from memory until the file is opened for appending.
   */
  private byte[] _data; // data contained in this DataSource
  private File _file;
  private String _type; // content-type of the data
  /**
   * Only the stream constructor sets this, and only when it spills to disk. Otherwise it stays 0.
   */
  private byte _fileFirstByte; // Remember the first byte of the file, so we
                               // don't have to reopen the file if calling
                               // code checks this.
  private boolean _bCreatedTmpFile; // If this data source creates
                                    // the temp file,
                                    // delete it when the data source is
                                    // destroyed.
  private transient InputStream _lastFileInputStream; // Remember the last input stream
                                            // returned by getInputStream() so
                                            // the destroy() method is able to
                                            // close the stream.

  private String _soapAction;
  /**
   * headerWriteTo() writes _encoding as Content-Transfer-Encoding. The flags below are only stored
   * and returned.
   */
  private String _encoding;
  private boolean _bEncryptedData;
  private boolean _bSignedData;
  private boolean _bSSLData;
  private boolean _bEncapsulatedMsg;

  /**
   * Create a ByteArrayDataSource with content type.
   * 
   * @param type
   *          Content Type
   */
  public ByteArrayDataSource(String type) {
    _type = type;
  }

  /**
   * Create a ByteArrayDataSource with File ojbect.
   * 
   * @param ff
   *          File object
   * @param type
   *          Content Type
   */
  public ByteArrayDataSource(File ff, String type) throws IOException {
    // A null, missing or non-regular file, such as a directory, is rejected before any field is
    // set.
    if (ff == null || (ff != null && !(ff.exists() && ff.isFile()))) {
      throw new IOException("File Not Found: " + ff);
    }
    _file = ff;
    _type = type;
    // A null type is guessed from the file name through the default FileTypeMap.
    if (_type == null) {
      _type = FileTypeMap.getDefaultFileTypeMap().getContentType(ff);
    }
  }

  /**
   * Create a ByteArrayDataSource with an InputStream and specify the maximum
   * length of bytes to keep in memory before streaming to disk as a temporary
   * file.
   * 
   * Setting streamToTmpDiskSize to 0 or less disables disk streaming
   * completely.
   * 
   * @param is
   *          InputStream object
   * @param type
   *          Content Type
   * @param streamToTmpDiskSize
   *          Maximum length of bytes to keep in memory before streaming to
   *          disk as a temporary file.
   */
  public ByteArrayDataSource(InputStream is, String type,
      int streamToTmpDiskSize) throws IOException {

    // Initialize declaration.
    ByteArrayOutputStream bos = null;
    FileOutputStream out = null;
    boolean bStreamToDisk = false;
    int count = 0;
    byte[] tmp = null;

    _type = type;
    bos = new ByteArrayOutputStream();

    try {
      // count starts at the threshold and drops by each chunk read. The data spills to disk once
      // count goes below zero. With a threshold of 10000 and full 4096-byte reads, the third read
      // leaves count at -2288, and all 12288 bytes move to the file.
      bStreamToDisk = (streamToTmpDiskSize > 0);
      count = streamToTmpDiskSize;

      /*----------------------------------------------
       * Copy the stream data into a byte array.
       * If total bytes is larger than the 'streamToTmpDiskSize'
       * we write the data in a temporary file.
      *----------------------------------------------*/

      byte[] buf = new byte[4096];
      int len = 0;
      while (true) {
        len = is.read(buf);
        if (len < 0) break;
        // After the spill, out is non-null, so later chunks go straight to the file and bypass
        // bos.
        if (out == null) {
          count -= len;
          bos.write(buf, 0, len);

          // If past max bytes for bytes data, store as file.
          if (bStreamToDisk && count < 0) {
             _bCreatedTmpFile = true;
             _file = File.createTempFile("ebxml-", null, null);
             out = new FileOutputStream(_file);
             tmp = bos.toByteArray();
             // tmp holds at least one byte here. count can only go negative after a positive
             // threshold has been exceeded by bytes actually read.
             _fileFirstByte = tmp[0];
             out.write(tmp);
          }
        } else {
          out.write(buf, 0, len);
        }
      }

      // Close the file.
      if (out != null) {
        // After a spill, _data stays null and the content lives only in the file. Otherwise all
        // bytes stay in _data and no file is created.
        out.flush();
        out.close();
        // Cleared so that the finally block does not close the stream a second time.
        out = null;
      }
      else _data = bos.toByteArray();
    } finally {
      // Close the stream and the ByteArrayOutputStream.
      if (out != null) {
        // Reached only if an exception interrupted the copy.
        try {
          out.close();
        } finally {
          _file.delete();
        }
      }
      // The caller's input stream is left open, because the caller owns it.
      bos.close();
    }
  }

  /**
   * Create a ByteArrayDataSource with byte array.
   * 
   * @param data
   *          Data Byte array
   * @param type
   *          Content Type
   */
  public ByteArrayDataSource(byte[] data, String type) {
    _type = type;
    _data = data;
  }

  /**
   * Create a ByteArrayDataSource with string.
   * 
   * @param data
   *          Text Data
   * @param type
   *          Content Type
   */
  public ByteArrayDataSource(String data, String type) {
    try {
      _type = type;
      // The charset comes from the type's charset parameter, or iso-8859-1 if there is none. An
      // unsupported charset leaves _data null, so getInputStream() then throws.
      _data = data.getBytes(getEncoding(_type, "iso-8859-1"));
    } catch (java.io.UnsupportedEncodingException uex) {
    }
  }

  /**
   * Closes only the stream last returned by getInputStream(). The file is deleted only when this
   * object created it, so a file passed to the constructor is kept.
   */
  public void destroy() {
    if (_file != null) {
      if (_lastFileInputStream != null) {
        try {
          _lastFileInputStream.close();
        } catch (Exception ee) {
        }
      }
      if (_bCreatedTmpFile) {
        _file.delete();
      }
    }
  }

  private byte[] readInputStreamIntoBytes(InputStream is, boolean bCloseStream)
      throws IOException {
    ByteArrayOutputStream bos;

    // Initialize declaration.
    bos = new ByteArrayOutputStream();

    try {
      byte[] buf = new byte[4096];
      int len = 0;
      while (true) {
        len = is.read(buf);
        if (len < 0) break;
        bos.write(buf, 0, len);
      }
      return bos.toByteArray();
    } finally {
      // toByteArray() passes true, so the file stream it opens is always closed.
      if (bCloseStream) {
        is.close();
      }
      bos.close();
    }
  }

  /**
   * Return an InputStream for the byte array data.
   */
  public InputStream getInputStream() throws IOException {

    // Each call over _data gets a fresh stream positioned at the start.
    if (_data != null) {
      return new ByteArrayInputStream(_data);
    }
    if (_file != null) {
      // Each call opens a new file stream and replaces the remembered one, so destroy() can close
      // only the latest.
      _lastFileInputStream = new FileInputStream(_file);
      return _lastFileInputStream;
    }

    throw new IOException("No data.");
  }

  public OutputStream getOutputStream() throws IOException {
    // With no file, the content goes to memory. With a file, writes are appended to it.
    return getOutputStream(_file == null);
  }

  /**
   * Return an OutputStream for storing the data.
   * 
   * @param bStoreAsBytesData
   *          true to store the output stream content as a byte array, false to
   *          store as a temporary file.
   */
  public OutputStream getOutputStream(boolean bStoreAsBytesData)
      throws IOException {
    // Initialize declaration.
    OutputStream out = null;

    // The new buffer is seeded with the current _data, so writes append to it. Nothing is stored
    // until doneWithOutputStream() is called. An existing file is opened in append mode.
    if (bStoreAsBytesData) {
      out = new ByteArrayOutputStream();
      if (_data != null) {
        out.write(_data);
      }
    }
    else if (_file == null) {
      _bCreatedTmpFile = true;
      _file = File.createTempFile("ebxml-", null, null);
      out = new FileOutputStream(_file);
    }
    else {
      _data = null;
      out = new FileOutputStream(_file.getCanonicalPath(), true);
    }

    return out;
  }

  public void doneWithOutputStream(OutputStream out) throws IOException {

    if (out != null) {
      out.flush();
      out.close();

      // Only byte-array streams update _data. A file stream is just flushed and closed, and the
      // file itself holds the new content.
      if (out instanceof ByteArrayOutputStream) {
        _data = ((ByteArrayOutputStream) out).toByteArray();
      }
    }
  }

  public String getContentType() {
    return _type;
  }

  public void setContentType(String type) {
    _type = type;
  }

  public String getSoapAction() {
    return _soapAction;
  }

  public void setSoapAction(String soapAction) {
    _soapAction = soapAction;
  }

  public String getEncoding() {
    return _encoding;
  }

  public void setEncoding(String encoding) {
    _encoding = encoding;
  }

  public boolean isEncryptedData() {
    return _bEncryptedData;
  }

  public void setEncryptedData(boolean bEncryptedData) {
    _bEncryptedData = bEncryptedData;
  }

  public boolean isEncapsulatedMsg() {
    return _bEncapsulatedMsg;
  }

  public void setEncapsulatedMsg(boolean bEncapsulatedMsg) {
    _bEncapsulatedMsg = bEncapsulatedMsg;
  }

  public boolean isSignedData() {
    return _bSignedData;
  }

  public void setSignedData(boolean bSignedData) {
    _bSignedData = bSignedData;
  }

  public boolean isSSLData() {
    return _bSSLData;
  }

  public void setSSLData(boolean bSSL) {
    _bSSLData = bSSL;
  }

  public String getName() {
    if (_file != null) {
      return _file.getName();
    }
    return "";
  }

  public void writeTo(OutputStream os) throws IOException {
    // Initialize declaration.
    InputStream is = null;

    if (_data != null) {
      os.write(_data);
    }
    else if (_file != null) {
      is = new FileInputStream(_file);

      try {
        byte[] buf = new byte[4096];
        int len = 0;
        while (true) {
          len = is.read(buf);
          if (len < 0) break;
          os.write(buf, 0, len);
        }
      } finally {
        is.close();
      }
    }
  }

  /**
   * Save header information only to the specified OutputStream.
   * 
   * @param os
   *          OutputStream.
   */
  public void headerWriteTo(OutputStream os) throws IOException {

    if (_type != null) {
      // Each header is written as the name, two separator bytes, the value and SOAPConstants.CR,
      // using the platform default charset. A null field writes no header.
      os.write("Content-Type".getBytes());
      os.write(58);
      os.write(32);
      os.write(_type.getBytes());
      os.write(SOAPConstants.CR.getBytes());
    }
    if (_encoding != null) {
      os.write("Content-Transfer-Encoding".getBytes());
      os.write(58);
      os.write(32);
      os.write(_encoding.getBytes());
      os.write(SOAPConstants.CR.getBytes());
    }
    if (_soapAction != null) {
      os.write("SOAPAction".getBytes());
      os.write(58);
      os.write(32);
      os.write(_soapAction.getBytes());
      os.write(SOAPConstants.CR.getBytes());
    }
  }

  /**
   * Return the data contents as a byte array.
   */
  public byte[] toByteArray() throws IOException {

    // The file is read once and cached in _data, and later calls and getInputStream() use that
    // copy. Returns null when there is neither data nor file.
    if (_data == null && _file != null) {
      InputStream is;

      // Initialize declaration.
      is = new FileInputStream(_file);
      _data = readInputStreamIntoBytes(is, true);
    }
    return _data;
  }

  public byte[] toByteArrayTrim() throws IOException {
    try {
      // Decodes with the type's charset, trims, then re-encodes in the same charset. If that
      // charset is unsupported, the untrimmed _data is returned.
      String content = getText();
      if (content != null) {
        return content.trim().getBytes(getEncoding(_type, "iso-8859-1"));
      }
    } catch (java.io.UnsupportedEncodingException uex) {
    }
    return _data;
  }

  public boolean isFirstByteLF() {
    // Either a line feed or a carriage return counts. An empty array falls through to
    // _fileFirstByte, which is 0 unless the stream constructor spilled to disk.
    if (_data != null && _data.length > 0) {
      return _data[0] == (byte) 0x0a || _data[0] == (byte) 0x0d;
    }
    else if (_fileFirstByte == (byte) 0x0a || _fileFirstByte == (byte) 0x0d) {
      return true;
    }

    return false;
  }

  /**
   * Return the length of the data.
   */
  public int getSize() {
    if (_data != null) {
      return _data.length;
    }
    if (_file != null) {
      // The file length is cast to int. A return of -1 means there is neither data nor file.
      return (int) _file.length();
    }
    return -1;
  }

  /**
   * Return the data contents as a String.
   */
  public String getText() throws IOException {
    // A file is loaded into _data first, so the whole content stays in memory afterwards.
    if (_data == null) toByteArray();

    if (_data == null) {
      return null;
    }

    // An unsupported charset falls back to iso-8859-1 instead of failing.
    try {
      return (new String(_data, getEncoding(_type, "iso-8859-1")));
    } catch (java.io.UnsupportedEncodingException uex) {
      try {
        return new String(_data, "iso-8859-1");
      } catch (java.io.UnsupportedEncodingException uex1) {
      }
    }
    return null;
  }

  public static String getEncoding(String type, String defaultEncoding) {
    // Initialize declaration.
    ContentType ct = null;
    String encoding = null;

    try {
      // A null, empty or unparseable type, or one without a charset parameter, yields
      // defaultEncoding unchanged. A charset that is found is mapped to its Java name by
      // MimeUtility.
      if (type != null && !type.equals("")) {
        ct = new ContentType(type);
        encoding = ct.getParameter("charset");
      }
    } catch (javax.mail.internet.ParseException pe) {
    }

    if (encoding == null) {
      encoding = defaultEncoding;
    }
    else {
      encoding = MimeUtility.javaCharset(encoding);
    }

    return encoding;
  }
}
