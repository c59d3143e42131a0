/*
 * Parses one document-exchange element of a CPA party into two Properties tables, one for the
 * sender binding and one for the receiver binding, and reads settings back from whichever table
 * the caller passes. setDocExchangeInfo is the only method that fills the tables. It hands the
 * reliable-messaging, non-repudiation and digital-envelope child elements to private helpers,
 * which store their text and attributes under the fixed string keys declared below. The getters
 * take the table as an argument instead of choosing one, so the caller decides between sender and
 * receiver. Certificate and anchor lookups go through the certificates and securityDetails maps of
 * the owning PartyInfoObject.
 */
package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.utils.ConvertXDT;
import com.renmeno.ebxml.utils.DurationXDT;

import java.io.Serializable;
import java.util.Properties;

import org.dom4j.Element;

class DocExchangeObject implements Serializable, CpaXPathConstants {
  /**
   * The logger is resolved once, at class initialisation, from the Class object cached in
   * docExchangeObjectClass, which is loaded through findClass while it is still null.
   */
  private static Logger _log =
    Logger.getCpaLogger(
      (DocExchangeObject.docExchangeObjectClass
        == null
        ? (DocExchangeObject.docExchangeObjectClass =
          DocExchangeObject.findClass("com.renmeno.ebxml.cpa.DocExchangeObject"))
        : DocExchangeObject.docExchangeObjectClass));
  /**
   * Identifier given by the parent; it is used only as a context value in trace messages.
   */
  String docExchangeId = null;
  /**
   * Created on the first setDocExchangeInfo call for its side and null until then, so it must not
   * be handed to a getter before that call.
   */
  Properties sender = null;
  Properties receiver = null;
  /**
   * Set by setRMInfo for either binding, so it turns true if either side declares reliable
   * messaging; nothing resets it to false.
   */
  boolean isReliableMessaging = false;
  boolean isSenderConfidential = false;
  boolean isReceiverConfidential = false;
  boolean isSenderNonRepudiation = false;
  boolean isReceiverNonRepudiation = false;
  /**
   * The RM_, NR_ and DE_ prefixes group the keys written by setRMInfo, setNRInfo and setDEInfo;
   * the getters read back the same keys.
   */
  private static final String RM_RETRIES = "RM_retries";
  private static final String RM_RETRYINTERVAL = "RM_retryInterval";
  private static final String RM_MSGORDER = "RM_msgOrderSemantics";
  private static final String PERSIST_DURATION = "PersistDuration";
  private static final String NR_PROTOCOLNAME = "NR_protocolName";
  private static final String NR_PROTOCOLVERSION = "NR_protocolVersion";
  private static final String NR_HASHFUNCTION = "NR_hashFunction";
  private static final String NR_SIGNATURE_ALGO = "NR_signatureAlgorithm";
  private static final String NR_SIGNING_CERTID = "NR_signingCertId";
  private static final String NR_SIGNING_SECID = "NR_signingSecId";
  private static final String DE_PROTOCOLNAME = "DE_protocolName";
  private static final String DE_PROTOCOLVERSION = "DE_protocolVersion";
  private static final String DE_ENCRYPTION_ALGO = "DE_encryptionAlgorithm";
  private static final String DE_ENCRYPTION_SECID = "DE_encryptionSecId";
  private static final String DE_ENCRYPTION_CERTID = "DE_encryptionCertId";

  /**
   * Owning party; its certificates and securityDetails maps back the certificate and anchor
   * lookups below.
   */
  private PartyInfoObject _pinfo = null;
  static Class docExchangeObjectClass;

  DocExchangeObject(PartyInfoObject parent, String docExId) {
    _pinfo = parent;
    docExchangeId = docExId;
  }

  /**
   * Fills the sender table when ebXMLSenderBinding is true and the receiver table otherwise. The
   * table is created lazily and reused, so a second call for the same side overwrites matching
   * keys and keeps the rest. Each child element is optional and is skipped when absent.
   */
  public void setDocExchangeInfo(
    boolean ebXMLSenderBinding,
    Element docExchangeElem) {
    if (ebXMLSenderBinding) {
      if (sender == null)
        sender = new Properties();

      Element rm =
        (Element) docExchangeElem.selectSingleNode("./tp:ReliableMessaging");
      if (rm != null)
        setRMInfo(rm, sender);

      Element persistDurationElem =
        (Element) docExchangeElem.selectSingleNode("./tp:PersistDuration");
      if (persistDurationElem != null) {
        String persistDuration = persistDurationElem.getText();
        // Stored as raw text; unlike RetryInterval, it is never converted to seconds.
        sender.setProperty(PERSIST_DURATION, persistDuration);
      }

      Element nr =
        (Element) docExchangeElem.selectSingleNode("./tp:SenderNonRepudiation");
      if (nr != null) {
        // The flag is set before setNRInfo runs, so it stays true even if parsing the element then
        // throws.
        isSenderNonRepudiation = true;
        setNRInfo(nr, sender, true);

      }
      Element de =
        (Element) docExchangeElem.selectSingleNode(
          "./tp:SenderDigitalEnvelope");
      if (de != null) {
        isSenderConfidential = true;
        setDEInfo(de, sender, true);
      }
    } else {
      if (receiver == null)
        receiver = new Properties();

      Element rm =
        (Element) docExchangeElem.selectSingleNode("./tp:ReliableMessaging");
      if (rm != null)
        setRMInfo(rm, receiver);

      Element persistDurationElem =
        (Element) docExchangeElem.selectSingleNode("./tp:PersistDuration");
      if (persistDurationElem != null) {
        String persistDuration = persistDurationElem.getText();
        receiver.setProperty(PERSIST_DURATION, persistDuration);
      }

      // The receiver side reads the Receiver variants of the non-repudiation and envelope
      // elements, while ReliableMessaging and PersistDuration use the same names on both sides.
      Element nr =
        (Element) docExchangeElem.selectSingleNode(
          "./tp:ReceiverNonRepudiation");
      if (nr != null) {
        isReceiverNonRepudiation = true;
        setNRInfo(nr, receiver, false);

      }
      Element de =
        (Element) docExchangeElem.selectSingleNode(
          "./tp:ReceiverDigitalEnvelope");
      if (de != null) {
        isReceiverConfidential = true;
        setDEInfo(de, receiver, false);
      }

    }
  }

  /**
   * Retries, RetryInterval and MessageOrderSemantics are all required: a missing child makes
   * selectSingleNode return null and getText throw NullPointerException. Values are stored as text
   * and converted only by the getters.
   */
  private void setRMInfo(Element rmElem, Properties rmProp) {
    isReliableMessaging = true;
    Element rm_retries = (Element) rmElem.selectSingleNode("./tp:Retries");
    String retries = rm_retries.getText();
    rmProp.setProperty(RM_RETRIES, retries);

    Element rm_retryInterval =
      (Element) rmElem.selectSingleNode("./tp:RetryInterval");
    String retryInterval = rm_retryInterval.getText();
    rmProp.setProperty(RM_RETRYINTERVAL, retryInterval);

    Element rm_msgOrder =
      (Element) rmElem.selectSingleNode("./tp:MessageOrderSemantics");
    String msgOrder = rm_msgOrder.getText();
    rmProp.setProperty(RM_MSGORDER, msgOrder);
  }

  /**
   * Protocol name, hash function and signature algorithm are required elements; the version
   * attribute is optional and its key stays unset when it is absent. The sender side records the
   * certId of SigningCertificateRef, the receiver side the securityId of
   * SigningSecurityDetailsRef. Properties rejects null values, so the chosen attribute must be
   * present.
   */
  private void setNRInfo(Element nrElem, Properties nrProp, boolean sender) {
    Element nrProtocolElem =
      (Element) nrElem.selectSingleNode("./tp:NonRepudiationProtocol");
    String nr_ProtocolName = nrProtocolElem.getText();
    nrProp.setProperty(NR_PROTOCOLNAME, nr_ProtocolName);

    String nr_ProtocolVersion = nrProtocolElem.attributeValue("version");
    if(nr_ProtocolVersion != null) {
      nrProp.setProperty(NR_PROTOCOLVERSION, nr_ProtocolVersion);
    }

    Element nrHashFunctionElem =
      (Element) nrElem.selectSingleNode("./tp:HashFunction");
    String nr_hashFunction = nrHashFunctionElem.getText();
    nrProp.setProperty(NR_HASHFUNCTION, nr_hashFunction);

    Element nrSignatureAlgoElem =
      (Element) nrElem.selectSingleNode("./tp:SignatureAlgorithm");
    String nr_signatureAlgo = nrSignatureAlgoElem.getText();
    nrProp.setProperty(NR_SIGNATURE_ALGO, nr_signatureAlgo);

    if (sender == true) {
      Element nrSigningCertRef =
        (Element) nrElem.selectSingleNode("./tp:SigningCertificateRef");
      String nr_signingCertId = nrSigningCertRef.attributeValue("certId");
      nrProp.setProperty(NR_SIGNING_CERTID, nr_signingCertId);
    } else {
      Element nrSigningSecRef =
        (Element) nrElem.selectSingleNode("./tp:SigningSecurityDetailsRef");
      String nr_signingSecId = nrSigningSecRef.attributeValue("securityId");
      nrProp.setProperty(NR_SIGNING_SECID, nr_signingSecId);
    }
  }

  /**
   * Follows setNRInfo, but with the reference kinds the other way round: the sender side records
   * an EncryptionSecurityDetailsRef securityId and the receiver side an EncryptionCertificateRef
   * certId.
   */
  private void setDEInfo(Element deElem, Properties deProp, boolean sender) {
    Element deProtocol =
      (Element) deElem.selectSingleNode("./tp:DigitalEnvelopeProtocol");
    String de_protocolName = deProtocol.getText();
    String de_protocolVersion = deProtocol.attributeValue("version");
    deProp.setProperty(DE_PROTOCOLNAME, de_protocolName);
    if(de_protocolVersion != null) {
      deProp.setProperty(DE_PROTOCOLVERSION, de_protocolVersion);
    }

    Element deEncryption =
      (Element) deElem.selectSingleNode("./tp:EncryptionAlgorithm");
    String de_encryptionAlgo = deEncryption.getText();
    deProp.setProperty(DE_ENCRYPTION_ALGO, de_encryptionAlgo);

    if (sender == true) {
      Element deEncryptionSecRef =
        (Element) deElem.selectSingleNode("./tp:EncryptionSecurityDetailsRef");
      String de_encryptionSecId = deEncryptionSecRef.attributeValue("securityId");
      deProp.setProperty(DE_ENCRYPTION_SECID, de_encryptionSecId);
    } else {
      Element deEncryptionCertRef =
        (Element) deElem.selectSingleNode("./tp:EncryptionCertificateRef");
      String de_encryptionCertId = deEncryptionCertRef.attributeValue("certId");
      deProp.setProperty(DE_ENCRYPTION_CERTID, de_encryptionCertId);
    }
  }

  /**
   * Returns 0 when no retry count was stored; a stored value that is not a decimal integer makes
   * Integer.parseInt throw NumberFormatException.
   */
  public int getRMRetries(Properties prop) {
    int retry = 0;
    String retryStr = prop.getProperty(RM_RETRIES);
    if (retryStr != null) {
      if (_log.isTrace())
        _log.trace("cpa.DocExchangeObject.retries", docExchangeId, retryStr);
      retry = Integer.parseInt(retryStr);
    }
    return retry;
  }

  /**
   * Returns the stored RetryInterval duration converted to whole seconds by getRetryInterval, or 0
   * when none was stored.
   */
  public int getRMRetryInterval(Properties prop) {
    int retryInterval = 0;
    String retryIntervalStr = prop.getProperty(RM_RETRYINTERVAL);
    if (retryIntervalStr != null) {
      if (_log.isTrace())
        _log.trace(
          "cpa.DocExchangeObject.retryInterval",
          docExchangeId,
          retryIntervalStr);
      retryInterval = getRetryInterval(retryIntervalStr);
    }
    return retryInterval;
  }

  /**
   * True only for the exact, case-sensitive text Guaranteed; any other value, or a missing one,
   * gives false.
   */
  public boolean getRMMsgOrderSemantics(Properties prop) {
    boolean msgOrder = false;
    String msgOrderStr = prop.getProperty(RM_MSGORDER);
    if (msgOrderStr != null) {
      if (_log.isTrace())
        _log.trace(
          "cpa.DocExchangeObject.messageOrder",
          docExchangeId,
          msgOrderStr);
      msgOrder = msgOrderStr.equals("Guaranteed");
    }
    return msgOrder;
  }

  public String getPersistDuration(Properties prop) {
    return prop.getProperty(PERSIST_DURATION);
  }

  /**
   * These plain getters return the stored text unchanged, or null when the key was never set for
   * the table passed in.
   */
  public String getNRProtocolName(Properties prop) {
    return prop.getProperty(NR_PROTOCOLNAME);
  }

  public String getNRProtocolVersion(Properties prop) {
    return prop.getProperty(NR_PROTOCOLVERSION);
  }

  public String getNRHashFunction(Properties prop) {
    return prop.getProperty(NR_HASHFUNCTION);
  }

  public String getNRSignatureAlgorithm(Properties prop) {
    return prop.getProperty(NR_SIGNATURE_ALGO);
  }

  /**
   * Only a sender table carries this key; a receiver table holds the signing security id instead.
   */
  public String getNRSigningCertId(Properties prop) {
    return prop.getProperty(NR_SIGNING_CERTID);
  }

  public String getNRSigningSecurityId(Properties prop) {
    return prop.getProperty(NR_SIGNING_SECID);
  }

  public String getDEProtocolName(Properties prop) {
    return prop.getProperty(DE_PROTOCOLNAME);
  }

  public String getDEProtocolVersion(Properties prop) {
    return prop.getProperty(DE_PROTOCOLVERSION);
  }

  public String getDEEncryptionAlgorithm(Properties prop) {
    return prop.getProperty(DE_ENCRYPTION_ALGO);
  }

  /**
   * The encryption cert id exists only in a receiver table and the security id only in a sender
   * table, so these two lookups depend on which table is passed.
   */
  private String getDEEncryptionCertId(Properties prop) {
    return prop.getProperty(DE_ENCRYPTION_CERTID);
  }

  private String getDEEncryptionSecurityId(Properties prop) {
    return prop.getProperty(DE_ENCRYPTION_SECID);
  }

  /**
   * Resolves the receiver-side encryption certificate id through the parent's certificates map;
   * returns null when the table has no cert id.
   */
  public String getDECertificate(Properties prop) {
    String certificate = null;
    String certId = getDEEncryptionCertId(prop);
    if (certId != null)
      certificate = (String) _pinfo.certificates.get(certId);
    return certificate;
  }

  /**
   * Same lookup as getDECertificate, keyed by the sender-side signing certificate id.
   */
  public String getNRCertificate(Properties prop) {
    String certificate = null;
    String certId = getNRSigningCertId(prop);
    if (certId != null)
      certificate = (String) _pinfo.certificates.get(certId);
    return certificate;
  }

  /**
   * Resolves in two steps: the sender-side encryption security id selects an array of certificate
   * ids in the parent's securityDetails, and each id is replaced by its certificate from
   * certificates, keeping order. Returns null when the table has no security id; otherwise the id
   * must have an entry in securityDetails, because its array length is read without a check.
   */
  public String[] getAnchors(Properties prop) {
    String[] anchors = null;
    String secId = getDEEncryptionSecurityId(prop);
    if (secId != null) {
      String[] anchorStrs = (String[]) _pinfo.securityDetails.get(secId);
      anchors = new String[anchorStrs.length];
      for (int i = 0; i < anchorStrs.length; i++)
        anchors[i] = (String) _pinfo.certificates.get(anchorStrs[i]);
    }
    return anchors;
  }

  /**
   * Approximates calendar units as 365-day years and 30-day months. Example: a duration of 1 day
   * and 2 hours gives 86400 + 7200 = 93600 seconds, and 1 month alone gives 2592000.
   */
  private int getRetryInterval(String retryIntervalStr) {
    int timeInSecs = 0;
    DurationXDT duration = ConvertXDT.getDuration(retryIntervalStr);
    timeInSecs += (duration.years * 365 * 24 * 60 * 60);
    timeInSecs += (duration.months * 30 * 24 * 60 * 60);
    timeInSecs += (duration.days * 24 * 60 * 60);
    timeInSecs += (duration.hours * 60 * 60);
    timeInSecs += (duration.minutes * 60);
    timeInSecs += duration.seconds;
    return timeInSecs;
  }

  /**
   * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError so that the
   * static logger initializer can call it.
   */
  static Class findClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
