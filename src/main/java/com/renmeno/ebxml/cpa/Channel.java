/*
 * Holds the settings of one service and action under a collaboration agreement, filled in groups
 * by setters and read back by getters. Messaging options are kept as the strings given, while the
 * sync reply mode is also turned into a numeric code when it is set. The confidentiality and
 * authentication levels are plain integers that toString maps through Cpa.PERSISTENT_LEVELS.
 * Endpoint URLs live in two fixed five-slot arrays indexed by endpoint type. Several setters write
 * the same fields, so the last call wins, and setTransportSecurity can only switch secure
 * transport on.
 */
package com.renmeno.ebxml.cpa;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The Channel object reprsents business characteristics, anonymous party
 * information, channel unique information, and way of the binding
 */
public class Channel
    implements Serializable
{
    private String _serviceURI;
    private String _serviceType = "anyURI";
    private String _action;
    private String _role;
    private boolean _nonRepudiationOfOrigin = false;
    private boolean _nonRepudiationOfReceipt = false;
    private boolean _secureTransport = false;
    /**
     * Level code; toString shows it through getPersistentLevel, which accepts 0 to 3 and prints
     * "Unkown" for anything else.
     */
    private int _authenticated = 0;
    private boolean _authorized = false;
    private long _timeToPerform;
    /**
     * Same level scale as _authenticated; isEncrypted treats 0 and 1 as unencrypted and every
     * other value as encrypted.
     */
    private int _confidential = 0;
    /**
     * Numeric form of the sync reply mode from getSyncType: 0 none, 1 signalsOnly, 2 responseOnly,
     * 3 signalsAndResponse, 4 unrecognised.
     */
    private int _syncReplyMode = 0;
    /**
     * The string as given is kept alongside the code so toString prints the caller's spelling
     * rather than the number.
     */
    private String _syncReplyModeStr = "none";
    /**
     * This field and the next two are matched case-sensitively against "always", "never" and
     * "perMessage" by the package-private is* checks, so any other spelling makes all three checks
     * false.
     */
    private String _ackRequested = "never";
    private String _ackSignatureRequested = "never";
    private String _duplicateElimination = "never";
    private String _actor = "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH"; // default
    private boolean _compressed = false;
    private String _secTransportProtocolName = null;
    private String _secTransportProtocolVersion;
    private Properties _sslProps;
    private String[] _secTransportAnchors;
    private Object _secTransportPolicy;
    private String _secTransportTokenPassword;
    private String _secTransportTokenUserName;
    private String _transportProtocolName = "HTTP";
    private String _transportProtocolVersion = "1.1";
    /**
     * Slot per endpoint type as assigned by addEndpoint: 1 login, 2 request, 3 response, 4 error,
     * and 0 for any other type string.
     */
    private String[] _endpoints = new String[5];
    private String[] _otherEndpoints = new String[5];
    private String _persistDuration;
    /**
     * Becomes true only through setReliableMessaging; nothing shown resets it.
     */
    private boolean _isReliableMessaging = false;
    private boolean _orderedMessage = false;
    private int _retries;
    private int _retryInterval;
    private String _nrProtocol;
    private String _nrProtocolVersion;
    private String _nrHashFunction;
    private String _nrSignAlgorithm;
    private String _nrSigningCert;
    private String _nrTokenPassword;
    private String _nrTokenUserName;
    private String _deProtocol;
    private String _deProtocolVersion;
    private String _deAlgorithm;
    private String _deCert;
    private String _deTokenPassword;
    private String _deTokenUserName;

    private static final String STARS_STR = "*************************************************************************************************************************************************************";

    /**
     * Only the identifying values are set here; everything else keeps its field default until a
     * setter runs, for example HTTP 1.1 transport and "never" for acks and duplicate elimination.
     */
    public Channel(String serviceURI, String serviceType, String action,
                   String role)
    {
        _serviceURI = serviceURI;
        _serviceType = serviceType;
        _action = action;
        _role = role;
    }

    /**
     * Overwrites _secureTransport, so calling this after setTransportSecurity can undo the true
     * that setTransportSecurity set.
     */
    public void setBusinessCharacteristics(
        boolean nonRepudiationOfOrigin, boolean nonRepudiationOfReceipt,
        boolean secureTransport, int confidential, int authenticated,
        boolean authorized, long timeToPerform)
    {
        _nonRepudiationOfOrigin = nonRepudiationOfOrigin;
        _nonRepudiationOfReceipt = nonRepudiationOfReceipt;
        _secureTransport = secureTransport;
        _confidential = confidential;
        _authenticated = authenticated;
        _authorized = authorized;
        _timeToPerform = timeToPerform;
    }

    public void setMessagingCharacteristics(
        String syncReplyMode, String ackRequested,
        String ackSignatureRequested,
        String duplicateElimination, String actor)
    {
        // set _syncReplyMode to be used in other functions
        _syncReplyMode = getSyncType(syncReplyMode);
        _syncReplyModeStr = syncReplyMode;
        _ackRequested = ackRequested;
        _ackSignatureRequested = ackSignatureRequested;
        _duplicateElimination = duplicateElimination;
        _actor = actor;
    }

    public void setCompressed(boolean doCompress)
    {
        _compressed = doCompress;
    }

    public void setTransportProtocol(String protocolName,
                                     String protocolVersion)
    {
        _transportProtocolName = protocolName;
        _transportProtocolVersion = protocolVersion;
    }
    
    /**
     * A non-null protocol name switches secure transport on, but a null name does not switch it
     * off; it only clears the stored protocol details.
     */
    public void setTransportSecurity(String protocolName,
                                     String protocolVersion,
                                     Properties sslProps,
                                     String[] anchors,
                                     Object securityPolicy)
    {
        if (protocolName != null) {
            _secureTransport = true;
        }
        _secTransportProtocolName = protocolName;
        _secTransportProtocolVersion = protocolVersion;
        _sslProps = sslProps;
        _secTransportAnchors = anchors;
        _secTransportPolicy = securityPolicy;
    }

    /**
     * Unknown type strings all land in slot 0, so a later call with another unknown type
     * overwrites the earlier URL. A null type or null URL throws NullPointerException.
     */
    public void addEndpoint(String endpointURL, String type)
    {
        int i = 0;
        if (type.equals("login")) {
            i = 1;
        }
        else if (type.equals("request")) {
            i = 2;
        }
        else if (type.equals("response")) {
            i = 3;
        }
        else if (type.equals("error")) {
            i = 4;
        }
        // Replaces whatever URL was already in that slot; each type holds one URL.
        _endpoints[i] = new String(endpointURL);
    }

    /**
     * Same slot mapping as addEndpoint, applied to the second endpoint array.
     */
    public void addOtherEndpoint(String endpointURL, String type)
    {
        int i = 0;
        if (type.equals("login")) {
            i = 1;
        }
        else if (type.equals("request")) {
            i = 2;
        }
        else if (type.equals("response")) {
            i = 3;
        }
        else if (type.equals("error")) {
            i = 4;
        }
        _otherEndpoints[i] = new String(endpointURL);
    }

    public void setPersistDuration(String duration)
    {
        _persistDuration = duration;
    }

    public void setMshNonRepudiationOfOrigin(boolean nonRepudiationOfOrigin)
    {
        _nonRepudiationOfOrigin = nonRepudiationOfOrigin;
    }

    public void setMshNonRepudiationOfReceipt(boolean nonRepudiationOfReceipt)
    {
        _nonRepudiationOfReceipt = nonRepudiationOfReceipt;
    }

    /**
     * Direct override that, unlike setTransportSecurity, can also turn secure transport off.
     */
    public void setMshSecureTransport(boolean secureTransport)
    {
        _secureTransport = secureTransport;
    }

    public void setMshConfidential(int confidential)
    {
        _confidential = confidential;
    }

    /**
     * Calling this is what marks the channel as reliable; the retry values are stored unchecked,
     * so zero or negative counts pass through.
     */
    public void setReliableMessaging(int retries, int retryInterval,
                                     boolean messageOrderGuaranteed)
    {
        _retries = retries;
        _retryInterval = retryInterval;
        _orderedMessage = messageOrderGuaranteed;
        _isReliableMessaging = true;
    }

    public void setNonrepudiation(String protocol, String version,
                                  String hashFunction,
                                  String signatureAlgorithm,
                                  String certificateLabel)
    {
        _nrProtocol = protocol;
        _nrProtocolVersion = version;
        _nrHashFunction = hashFunction;
        _nrSignAlgorithm = signatureAlgorithm;
        _nrSigningCert = certificateLabel;
    }

    public void setDigitalEnvelope(String protocol, String protocolVersion,
                                   String encryptionAlgorithm,
                                   String certificateLabel)
    {
        _deProtocol = protocol;
        _deProtocolVersion = protocolVersion;
        _deAlgorithm = encryptionAlgorithm;
        _deCert = certificateLabel;
    }

    public void setNrToken(String password, String username)
    {
        _nrTokenPassword = password;
        _nrTokenUserName = username;
    }

    public void setDeToken(String password, String username)
    {
        _deTokenPassword = password;
        _deTokenUserName = username;
    }
    
    public void setSecureTransportToken(String password, String username)
    {
        _secTransportTokenPassword = password;
        _secTransportTokenUserName = username;
    }

    public String getServiceType()
    {
        return _serviceType;
    }

    public String getService()
    {
        return _serviceURI;
    }

    public String getAction()
    {
        return _action;
    }

    public int getConfidential()
    {
        return _confidential;
    }

    /**
     * With the levels 0 to 3, only 2 and 3 report encryption; any value outside that range, even a
     * negative one, also returns true.
     */
    public boolean isEncrypted()
    {
        if (_confidential == 0 || _confidential == 1) {
            return false;
        }
        else {
            return true;
        }
    }

    public boolean isCompressed()
    {
        return _compressed;
    }

    public boolean isNonRepudiationOfOrigin()
    {
        return _nonRepudiationOfOrigin;
    }

    public boolean isNonRepudiationOfReceipt()
    {
        return _nonRepudiationOfReceipt;
    }

    public boolean isAuthorized()
    {
        return _authorized;
    }

    public int getAuthenticated()
    {
        return _authenticated;
    }

    public long getTimeToPerform()
    {
        return _timeToPerform;
    }

    public boolean isSecureTransport()
    {
        return _secureTransport;
    }

    /**
     * Maps a mode code back to its name through Cpa.SYNC_MODES; it ignores this channel's own
     * mode, and the index is not range-checked here.
     */
    public String getSyncReplyMode(int mode)
    {
        return Cpa.SYNC_MODES[mode];
    }

    public int getSyncReplyMode()
    {
        return _syncReplyMode;
    }

    boolean isAckRequestedAlways()
    {
        // Throws NullPointerException if setMessagingCharacteristics stored a null ackRequested;
        // the same holds for the other string checks below.
        return (_ackRequested.equals("always"));
    }

    boolean isAckRequestedNever()
    {
        return (_ackRequested.equals("never"));
    }

    boolean isAckRequestedPerMessage()
    {
        return (_ackRequested.equals("perMessage"));
    }

    boolean isAckSignatureRequestedAlways()
    {
        return (_ackSignatureRequested.equals("always"));
    }

    boolean isAckSignatureRequestedNever()
    {
        return (_ackSignatureRequested.equals("never"));
    }

    boolean isAckSignatureRequestedPerMessage()
    {
        return (_ackSignatureRequested.equals("perMessage"));
    }

    boolean isDuplicateEliminatedAlways()
    {
        return (_duplicateElimination.equals("always"));
    }

    boolean isDuplicateEliminatedNever()
    {
        return (_duplicateElimination.equals("never"));
    }

    boolean isDuplicateEliminatedPerMessage()
    {
        return (_duplicateElimination.equals("perMessage"));
    }

    public String getActor()
    {
        return _actor;
    }

    public String getTransportProtocolName()
    {
        return _transportProtocolName;
    }

    public String getTransportProtocolVersion()
    {
        return _transportProtocolVersion;
    }
    
    public String getTransportSecurityProtocolName()
    {
        return _secTransportProtocolName;
    }
    
    public String getTransportSecurityProtocolVersion()
    {
        return _secTransportProtocolVersion;
    }
    
    public String[] getTransportTrustedAnchors()
    {
        return _secTransportAnchors;
    }
    
    public Object getTransportSecurityPolicy()
    {
        return _secTransportPolicy;
    }
    
    /**
     * type is used directly as an array index, so it must be 0 to 4 using the slot numbers from
     * addEndpoint; a slot never filled returns null.
     */
    public String getEndpointURL(int type)
    {
        return _endpoints[type];
    }

    public String getEndpointURL()
    {
        // Scans in slot order and returns the first non-empty URL, so with login (1) and request
        // (2) both set, the login URL is returned.
        for (int i = 0; i < _endpoints.length; i++) {
            if (_endpoints[i] != null && !_endpoints[i].equals("")) {
                return _endpoints[i];
            }
        }
        // Reached when no slot holds a non-empty URL, including on a fresh channel.
        return null;
    }

    public String getOtherEndpointURL(int type)
    {
        return _otherEndpoints[type];
    }

    public String getOtherEndpointURL()
    {
        // Same first-non-empty scan as getEndpointURL, over the second endpoint array.
        for (int i = 0; i < _otherEndpoints.length; i++) {
            if (_otherEndpoints[i] != null && !_otherEndpoints[i].equals("")) {
                return _otherEndpoints[i];
            }
        }
        return null;
    }

    public boolean isReliableMessaging()
    {
        return _isReliableMessaging;
    }

    public int getRetries()
    {
        return _retries;
    }

    public String getPersistDuration()
    {
        return _persistDuration;
    }

    public int getRetryInterval()
    {
        return _retryInterval;
    }

    public boolean isMessageOrderGuaranteed()
    {
        return _orderedMessage;
    }

    public String getNRProtocolName()
    {
        return _nrProtocol;
    }

    public String getNRProtocolVersion()
    {
        return _nrProtocolVersion;
    }

    public String getNRHashFunction()
    {
        return _nrHashFunction;
    }

    public String getNRSignatureAlgorithm()
    {
        return _nrSignAlgorithm;
    }

    public String getNRCertificateLabel()
    {
        return _nrSigningCert;
    }

    public String getNRTokenPassword()
    {
        return _nrTokenPassword;
    }

    public String getNRTokenUserName()
    {
        return _nrTokenUserName;
    }

    public String getDEProtocolName()
    {
        return _deProtocol;
    }

    public String getDEProtocolVersion()
    {
        return _deProtocolVersion;
    }

    public String getDEAlgorithm()
    {
        return _deAlgorithm;
    }

    public String getDECertificateLabel()
    {
        return _deCert;
    }

    public String getDECertTokenPassword()
    {
        return _deTokenPassword;
    }

    public String getDECertTokenUserName()
    {
        return _deTokenUserName;
    }

    public Properties getSSLProperties()
    {
        return _sslProps;
    }
    
    public String getSSLCertTokenPassword()
    {
        return _secTransportTokenPassword;
    }

    public String getSSLCertTokenUserName()
    {
        return _secTransportTokenUserName;
    }


    /**
     * Builds one line per setting with the platform line separator; null optional values print as
     * "none". The role and the three token username and password pairs are not part of the output.
     */
    public String toString()
    {
        String newline = System.getProperty("line.separator");

        String result = new String(
            "serviceURI = " + _serviceURI + newline +
            "serviceType = " + _serviceType + newline +
            "action = " + _action + newline +
            "nrOfOrigin = " + _nonRepudiationOfOrigin + newline +
            "nrOfReceipt = " + _nonRepudiationOfReceipt + newline +
            "secureTransport = " + _secureTransport + newline +
            "authenticated = " +
                getPersistentLevel(_authenticated) + newline +
            "authorized = " + _authorized + newline +
            "compressed = " + _compressed + newline +
            "timeToPerform = " + _timeToPerform + newline +
            "confidential = " +
                getPersistentLevel(_confidential) + newline +
            "syncReplyMode = " + _syncReplyModeStr + newline +
            "ackRequested = " + _ackRequested + newline +
            "ackSignatureRequested = " + _ackSignatureRequested + newline +
            "duplicateElimination = " + _duplicateElimination + newline +
            "actor = " + _actor + newline +
            "secTransportProtocol = " +
               (_secTransportProtocolName == null ? "none" : _secTransportProtocolName) + newline +
            "secTransportProtocolVer = " +
               (_secTransportProtocolVersion == null ? "none" : _secTransportProtocolVersion) + newline +
            "sslProperties = " + sslPropsToString() + newline +
            "transportProtocol = " + _transportProtocolName + newline +
            "transportProtocolVer = " + _transportProtocolVersion + newline +
            "endpoints = " + endpointsToString() + newline +
            "otherEndpoints = " + otherEndpointsToString() + newline +
            "persistDuration = " + (_persistDuration == null ? "none" : _persistDuration) + newline +
            "isReliableMessaging = " + _isReliableMessaging + newline +
            "orderedDelivery = " + _orderedMessage + newline +
            "retries = " + _retries + newline +
            "retryInterval = " + _retryInterval + newline +
            "signProtocol = " + (_nrProtocol == null ? "none" : _nrProtocol) + newline +
            "signProtocolVer = " +
                (_nrProtocolVersion == null ? "none" : _nrProtocolVersion) + newline +
            "signHashFunction = " +
                (_nrHashFunction == null ? "none" : _nrHashFunction) + newline +
            "signAlgorithm = " +
                (_nrSignAlgorithm == null ? "none" : _nrSignAlgorithm) + newline +
            "nrSigningCert = " +
                (_nrSigningCert == null ? "none" : _nrSigningCert) + newline +
            "deProtocol = " + (_deProtocol == null ? "none" : _deProtocol) + newline +
            "deProtocolVer = " +
                (_deProtocolVersion == null ? "none" : _deProtocolVersion) + newline +
            "deAlgorithm = " + (_deAlgorithm == null ? "none" : _deAlgorithm) + newline +
            "deCert = " + (_deCert == null ? "none" : _deCert) + newline
        );
        return result;
    }

    // private methods
    private String getPersistentLevel(int level)
    {
        // The range check keeps an out-of-range level from indexing past the level-name array; the
        // fallback text is returned as spelled.
        if (0 <= level && level <= 3) {
            return Cpa.PERSISTENT_LEVELS[level];
        }
        else {
            return "Unkown";
        }
    }

    // convert synchReplyMode String into value
    private int getSyncType(String syncMode)
    {
        int type;
        // Matching ignores case, so "SignalsOnly" gives 1, while a typo such as "signalOnly" falls
        // through to the error code 4.
        if (syncMode.equalsIgnoreCase("none")) {
            type = 0;
        }
        else if (syncMode.equalsIgnoreCase("signalsOnly")) {
            type = 1;
        }
        else if (syncMode.equalsIgnoreCase("responseOnly")) {
            type = 2;
        }
        else if (syncMode.equalsIgnoreCase("signalsAndResponse")) {
            type = 3;
        }
        else { // error
            type = 4;
        }
        return type;
    }

    private String endpointsToString()
    {
        // Each filled slot adds " Endpoint[i]: url, ", so a request URL alone gives " Endpoint[2]:
        // url, " with a trailing comma; no filled slots give an empty string.
        String pts = new String();
        for (int i = 0; i < _endpoints.length; i++) {
            if (_endpoints[i] != null && !_endpoints[i].equals("")) {
                pts = pts.concat(" Endpoint[" + i + "]: " + _endpoints[i] + ", ");
            }
        }
        return pts;
    }

    private String otherEndpointsToString()
    {
        String pts = new String();
        for (int i = 0; i < _otherEndpoints.length; i++) {
            if (_otherEndpoints[i] != null &&
                !_otherEndpoints[i].equals("")) {
                pts = pts.concat(" Other Endpoint[" + i + "]: " +
                                 _otherEndpoints[i] + ", ");
            }
        }
        return pts;
    }
    
    private String sslPropsToString()
    {
        // Without SSL properties the field prints as "none" rather than empty braces.
        if (_sslProps == null) {
            return "none";
        }
        
        final StringBuffer sb = new StringBuffer("{ ");
        
        // The flag puts a separator before every entry except the first, giving "{ a=1, b=2 }".
        boolean bFirst = true;
        // propertyNames also lists keys from the Properties defaults, and getProperty looks those
        // up too, so defaulted entries appear in the output.
        for( final Enumeration names = _sslProps.propertyNames(); names.hasMoreElements(); ) {
            final String name = (String) names.nextElement();
            final String value = _sslProps.getProperty(name);
            
            if( bFirst ) {
                bFirst = false;
            }
            else {
                sb.append(", ");
            }
            
            sb.append(name + '=');
            
            // The value of a property named exactly "pin" is replaced by one asterisk per
            // character, so a six-character value prints as six asterisks and only its length
            // shows.
            if( name.equals("pin") && value != null ) {
                for( int i = 0; i < value.length(); i++ ) {
                    sb.append('*');
                }
            }
            else {
                sb.append(value);
            }
        }
        
        sb.append(" }");
        
        return sb.toString();
    }
}
