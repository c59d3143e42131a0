/*
 * Collects what the message service needs for one CPA agreement: identifiers, party ids and
 * domains, roles and delivery channels, plus packaging and simple-part objects kept in insertion
 * order. The constructor and the setters fill the object. addDeliveryChannel picks one current
 * channel, and most getters, grouped by the section markers, simply delegate to it. At least one
 * channel must be added before any delegating getter is called. setParties must supply non-empty
 * arrays before the single-value party getters or toString run.
 */
package com.renmeno.ebxml.cpa;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

public class MsProperty implements Serializable {

  /**
   * Holds the CPA version given to the constructor; getCpaVersion returns it.
   */
  private String _cpaId = null;
  private String _docVersion = null;

  private String _service = null;
  private String _action = null;

  private String _status = null;
  private String[] _partyRefs = null;

  private String _brpType = null;
  private String _brpVersion = null;

  /**
   * Parallel arrays: index i of an id array pairs with index i of the matching domain array, and
   * the single-value getters read only index 0.
   */
  private String[] _remotePartyIds = null;
  private String[] _remotePartyIdDomains = null;

  private String[] _localPartyIds = null;
  private String[] _localPartyIdDomains = null;

  private String _remoteRoleName = null;
  private String _remoteRoleURI = null;

  private String _localRoleName = null;
  private String _localRoleURI = null;

  /**
   * Every added channel, in insertion order; _msChannel holds the one that the delegating getters
   * use.
   */
  private Vector _channels = new Vector();

  private Channel _msChannel = null;

  private Vector _simpleParts = new Vector();
  private Vector _packagings = new Vector();

  /**
   * Set only through setRNProps; it stays 0 until that call.
   */
  private int _encryptionType;
  private String _partyBindingId;

  public MsProperty(
    String cpaId,
    String cpaVersion,
    String brpType,
    String brpVersion) {
    _cpaId = cpaId;
    _docVersion = cpaVersion;
    _brpType = brpType;
    _brpVersion = brpVersion;
  }

  /**
   * Stores the arrays as given, without copying, so later changes made by the caller show through
   * the getters.
   */
  public void setParties(
    String[] remotePartyIds,
    String[] remotePartyIdDomains,
    String[] localPartyIds,
    String[] localPartyIdDomains) {
    _remotePartyIds = remotePartyIds;
    _remotePartyIdDomains = remotePartyIdDomains;
    _localPartyIds = localPartyIds;
    _localPartyIdDomains = localPartyIdDomains;
  }

  /**
   * Single-party form: wraps each value in a one-element array, so the plural getters return
   * arrays of length 1.
   */
  public void setParties(
    String remotePartyId,
    String remotePartyIdDomain,
    String localPartyId,
    String localPartyIdDomain) {
    _remotePartyIds = new String[] { remotePartyId };
    _remotePartyIdDomains = new String[] { remotePartyIdDomain };
    _localPartyIds = new String[] { localPartyId };
    _localPartyIdDomains = new String[] { localPartyIdDomain };
  }

  public void setRoles(
    String remoteRoleName,
    String remoteRoleURI,
    String localRoleName,
    String localRoleURI) {
    _remoteRoleName = remoteRoleName;
    _remoteRoleURI = remoteRoleURI;
    _localRoleName = localRoleName;
    _localRoleURI = localRoleURI;
  }

  public void addSimplePart(Object simplePart) {
    _simpleParts.add(simplePart);
  }

  public void addPackaging(Object packaging) {
    _packagings.add(packaging);
  }

  /**
   * The first channel becomes current. A later one replaces it only when the current transport is
   * exactly SMTP and the new one exactly HTTP. Example: SMTP then HTTP selects HTTP, HTTP then
   * SMTP keeps HTTP, and SMTP then SMTP keeps the first. Names are compared case-sensitively.
   */
  public void addDeliveryChannel(Channel channel) {
    _channels.add(channel);
    if (_msChannel == null) {
      _msChannel = channel;
    } else {
      // prefer the HTTP channel when both SMTP and HTTP are specified
      if (_msChannel
        .getTransportProtocolName()
        .equals("SMTP")
        && channel
          .getTransportProtocolName()
          .equals("HTTP")) {
        _msChannel = channel;
      }
    }
  }

  // -- MshInfo begin -------------------------------

  public String getService() {
    // Service and action are read from the current channel, so they follow whichever channel
    // addDeliveryChannel last selected.
    return _msChannel.getService();
  }

  public String getAction() {
    return _msChannel.getAction();
  }

  public String getRemotePartyId() {
    // Reads index 0 only; fails if setParties was never called (null array) or was given an empty
    // array.
    return _remotePartyIds[0];
  }

  public String[] getRemotePartyIds() {
    return _remotePartyIds;
  }

  public String getRemotePartyIdDomain() {
    return _remotePartyIdDomains[0];
  }

  public String[] getRemotePartyIdDomains() {
    return _remotePartyIdDomains;
  }

  public String getLocalPartyId() {
    return _localPartyIds[0];
  }

  public String[] getLocalPartyIds() {
    return _localPartyIds;
  }

  public String getLocalPartyIdDomain() {
    return _localPartyIdDomains[0];
  }

  public String[] getLocalPartyIdDomains() {
    return _localPartyIdDomains;
  }

  public String getLocalRoleName() {
    return _localRoleName;
  }

  public String getLocalRoleURI() {
    return _localRoleURI;
  }

  public String getRemoteRoleName() {
    return _remoteRoleName;
  }

  public String getRemoteRoleURI() {
    return _remoteRoleURI;
  }

  public String getServiceType() {
    return _msChannel.getServiceType();
  }

  public String getBrpType() {
    return _brpType;
  }

  public String getBrpVersion() {
    return _brpVersion;
  }

  // -- MshInfo end -------------------------------

  // -- ChannelInfo begin -------------------------------

  public int getConfidential() {
    // Every value in the channel and transport groups is read from the current channel, so a
    // result can change when a later addDeliveryChannel call switches from SMTP to HTTP.
    return _msChannel.getConfidential();
  }

  public boolean isEncrypted() {
    return _msChannel.isEncrypted();
  }

  public boolean isCompressed() {
    return _msChannel.isCompressed();
  }

  public boolean isNonRepudiationOfOrigin() {
    return _msChannel.isNonRepudiationOfOrigin();
  }

  public boolean isNonRepudiationOfReceipt() {
    return _msChannel.isNonRepudiationOfReceipt();
  }

  public boolean isAuthorized() {
    return _msChannel.isAuthorized();
  }

  public int getAuthenticated() {
    return _msChannel.getAuthenticated();
  }

  public boolean isSecureTransport() {
    return _msChannel.isSecureTransport();
  }

  public int getSyncReplyMode() {
    return _msChannel.getSyncReplyMode();
  }

  public boolean isAckRequestedAlways() {
    return _msChannel.isAckRequestedAlways();
  }

  public boolean isAckRequestedNever() {
    return _msChannel.isAckRequestedNever();
  }

  public boolean isAckRequestedPerMessage() {
    return _msChannel.isAckRequestedPerMessage();
  }

  public boolean isAckSignatureRequestedAlways() {
    return _msChannel.isAckSignatureRequestedAlways();
  }

  public boolean isAckSignatureRequestedNever() {
    return _msChannel.isAckSignatureRequestedNever();
  }

  public boolean isAckSignatureRequestedPerMessage() {
    return _msChannel.isAckSignatureRequestedPerMessage();
  }

  public boolean isDuplicateEliminatedAlways() {
    return _msChannel.isDuplicateEliminatedAlways();
  }

  public boolean isDuplicateEliminatedNever() {
    return _msChannel.isDuplicateEliminatedNever();
  }

  public boolean isDuplicateEliminatedPerMessage() {
    return _msChannel.isDuplicateEliminatedPerMessage();
  }

  // -- ChannelInfo end -------------------------------

  // -- TransportInfo begin -------------------------------

  public String getActor() {
    return _msChannel.getActor();
  }

  public String getTransportProtocolName() {
    return _msChannel.getTransportProtocolName();
  }

  public String getTransportProtocolVersion() {
    return _msChannel.getTransportProtocolVersion();
  }

  public String getTransportSecurityProtocolName() {
    return _msChannel.getTransportSecurityProtocolName();
  }

  public String getTransportSecurityProtocolVersion() {
    return _msChannel.getTransportSecurityProtocolVersion();
  }

  public String[] getTransportTrustedAnchors() {
    return _msChannel.getTransportTrustedAnchors();
  }

  public Object getTransportSecurityPolicy() {
    return _msChannel.getTransportSecurityPolicy();
  }

  public String getEndpointURL(int useType) {
    return _msChannel.getEndpointURL(useType);
  }

  public String getEndpointURL() {
    return _msChannel.getEndpointURL();
  }

  public String getOtherEndpointURL(int useType) {
    return _msChannel.getOtherEndpointURL(useType);
  }

  public String getOtherEndpointURL() {
    return _msChannel.getOtherEndpointURL();
  }

  // -- TransportInfo end -------------------------------

  // -- DocExchangeInfo begin -------------------------------

  public boolean isReliableMessaging() {
    // Retry, persistence, non-repudiation and envelope settings are also taken from the current
    // channel; this class does not store them itself.
    return _msChannel.isReliableMessaging();
  }

  public int getRetries() {
    return _msChannel.getRetries();
  }

  public String getPersistDuration() {
    return _msChannel.getPersistDuration();
  }

  public int getRetryInterval() {
    return _msChannel.getRetryInterval();
  }

  public boolean isMessageOrderGuaranteed() {
    return _msChannel.isMessageOrderGuaranteed();
  }

  public String getNRProtocolName() {
    return _msChannel.getNRProtocolName();
  }

  public String getNRProtocolVersion() {
    return _msChannel.getNRProtocolVersion();
  }

  public String getNRHashFunction() {
    return _msChannel.getNRHashFunction();
  }

  public String getNRSignatureAlgorithm() {
    return _msChannel.getNRSignatureAlgorithm();
  }

  public String getNRCertificateLabel() {
    return _msChannel.getNRCertificateLabel();
  }

  public String getNRTokenPassword() {
    return _msChannel.getNRTokenPassword();
  }

  public String getNRTokenUserName() {
    return _msChannel.getNRTokenUserName();
  }

  public String getDEProtocolName() {
    return _msChannel.getDEProtocolName();
  }

  public String getDEProtocolVersion() {
    return _msChannel.getDEProtocolVersion();
  }

  public String getDEAlgorithm() {
    return _msChannel.getDEAlgorithm();
  }

  public String getDECertificateLabel() {
    return _msChannel.getDECertificateLabel();
  }

  public String getDECertTokenPassword() {
    return _msChannel.getDECertTokenPassword();
  }

  public String getDECertTokenUserName() {
    return _msChannel.getDECertTokenUserName();
  }

  // -- DocExchangeInfo end -------------------------------

  public Properties getSSLProperties() {
    // SSL settings and token credentials come from the current channel as well.
    return _msChannel.getSSLProperties();
  }

  public String getSSLCertTokenPassword() {
    return _msChannel.getSSLCertTokenPassword();
  }

  public String getSSLCertTokenUserName() {
    return _msChannel.getSSLCertTokenUserName();
  }
  
  /**
   * Copies the vector into a new array sized to its current length, so callers can change the
   * array without touching this object's list; the elements themselves are shared.
   */
  public Object[] getPackagings() {
    Object[] pkgs = new Object[_packagings.size()];
    _packagings.toArray(pkgs);
    return pkgs;
  }  

  /**
   * Same copy as getPackagings, for simple parts, in the order they were added.
   */
  public Object[] getSimpleParts() {
    Object[] parts = new Object[_simpleParts.size()];
    _simpleParts.toArray(parts);
    return parts;
  }

  public String getCpaId() {
    return _cpaId;
  }

  public String getCpaVersion() {
    return _docVersion;
  }

  /**
   * Reads index 0 of the remote and local party-id arrays, so setParties must have run with
   * non-empty arrays; a null current channel is printed as null.
   */
  public String toString() {
    String str =
            new String(
              "<cpaId = "
                + _cpaId
                + ">"
                + "<cpaVersion = "
                + _docVersion
                + ">"
                + "<remotePartyId = "
                + _remotePartyIds[0]
                + ">"
                + "<localPartyId = "
                + _localPartyIds[0]
                + ">"
                + "<remoteRole = "
                + _remoteRoleName
                + ">"
                + "<localRole = "
                + _localRoleName
                + ">"
                + "<_msChannel = "
                + _msChannel
                + ">");
    return str;
  }
  
  /**
   * Returns the value stored by setRNProps, or 0 when it was never called.
   */
  public int getRnEncryptType() {
    return _encryptionType;
  }

  /**
   * Gives the same value as isNonRepudiationOfOrigin, and isNrOfReceipt the same as
   * isNonRepudiationOfReceipt; all of them read the current channel.
   */
  public boolean isNrOfOrigin() {
    return _msChannel.isNonRepudiationOfOrigin();
  }

  public boolean isNrOfReceipt() {
    return _msChannel.isNonRepudiationOfReceipt();
  }

  /**
   * Stores the encryption type and the party binding id together; getThirdPartyBindingId returns
   * the id, which is null until this call.
   */
  public void setRNProps(int encryptionType, String partyBindingId) {
    _encryptionType = encryptionType;
    _partyBindingId = partyBindingId;
  }

  public String getThirdPartyBindingId() {
    return _partyBindingId;
  }
  
  public void setStatus(String status) {
    _status = status;
  }
  
  public String getStatus() {
    return _status;
  }  

  /**
   * Keeps the caller's array reference without copying it.
   */
  public void setPartyRefs(String[] partyRefs) {
    _partyRefs = partyRefs;
  }
  
  public String[] getPartyRefs() {
    return _partyRefs;
  }  
}
