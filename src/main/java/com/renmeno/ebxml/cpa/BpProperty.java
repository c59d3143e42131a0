/*
 * Holds the parsed contents of one collaboration-protocol agreement for a business process: its
 * id, version, status and validity window, local and remote party ids with their domains, role
 * names and URIs, process specification details, timing and retry settings, and the collected
 * parts and packagings. The constructor fixes identity, status and the start and end times, and
 * the setters fill in the rest. Most fields start null or zero, so the matching setter must run
 * before a getter gives a useful value. Arrays are stored and returned by reference. isExpired
 * compares the parsed end time with the current clock.
 */
package com.renmeno.ebxml.cpa;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class represents the business process element of a CPA.
 */
public class  BpProperty  implements Serializable 
{
    /** Sets a company name. */
    public void setCompanyName(String companyName) {
		_companyName = companyName;
    }

    /** Gets a company name. */
    public String getCompanyName() {
        return _companyName;
    }

	/**
	 * The external TPA name and the party binding id are stored as plain strings with no checks.
	 */
	public void setExternalTpaName(String externalTpaName) {
		_externalTpaName = externalTpaName;
	}

	public String getExternalTpaName() {
		return _externalTpaName;
	}

	public void setPartyBindingId(String partyBindingId) {
		_partyBindingId = partyBindingId;
	}

	public String getPartyBindingId() {
		return _partyBindingId;
	}

    /** Sets the business release process name and its version. */
    public void setBrp(String type, String version) {
        _brpType = type;
        _brpVersion = version;
    }

    /** Creates BpProperty with specified parameters. */
    public  BpProperty (String cpaId, String version, String status,
                                 String startUTC, String endUTC)
    {
        _cpaId = cpaId;
        _docVersion = version;
        // Status agreed maps to 1 and signed maps to 2. Any other text leaves 0, and a null status
        // throws NullPointerException.
        if (status.equals("agreed")) _docStatus = 1;
        else if (status.equals("signed")) _docStatus = 2;
        // Start and end are parsed by setTime. Unparseable text leaves the field null, null text
        // throws, and a null end means isExpired never reports true.
        _start = setTime(startUTC);
        _end = setTime(endUTC);
    }

    /**
     * Sets the CPA validity.
     * @param invocationLimit The number of messages that can be sent.
     * @param concurrentConversations The number of conversations that can be started.
     */
    public void setConversationConstraints(int invocationLimit, 
					   int concurrentConversations)
    {
        // Both limits are stored without range checks.
        _invocationLimit = invocationLimit;
        _concurrentConversations = concurrentConversations;
    }

    /** Sets remote/local party Ids. */
    public void setParties(String[] remotePartyIds, String[] remotePartyIdDomains,
                           String[] localPartyIds, String[] localPartyIdDomains)
    {
        // The arrays are kept by reference. The index-0 getters below require each array to hold
        // at least one element.
        _remotePartyIds = remotePartyIds;
        _remotePartyIdDomains = remotePartyIdDomains;

        _localPartyIds = localPartyIds;
        _localPartyIdDomains = localPartyIdDomains;
    }

    /** Sets remote/local role names and URIs. */
    public void setRoles(String remoteRoleName, String remoteRoleURI,
                         String localRoleName, String localRoleURI)
    {
        _remoteRoleName = remoteRoleName;
        _remoteRoleURI = remoteRoleURI;

        _localRoleName = localRoleName;
        _localRoleURI = localRoleURI;
    }

	public void addSimplePart(Object simplePart) {
		// Parts and packagings accumulate in the order they are added, duplicates included, and
		// are read back as arrays.
		_simpleParts.add(simplePart);
	}

	public void addPackaging(Object packaging) {
		_packagings.add(packaging);
	}

    /** Sets the process spec information. */
    public void setProcessSpec(String name, String version,
                               String xlinkHref, String uuid)
    {
        _procSpecName = name;
        _procSpecVersion = version;
        _procSpecURL = xlinkHref;
        _procSpecUUID = uuid;
    }

    /** Sets the process spec property information. */
    public void setProcessSpecProperties(
                               boolean isTamperProof,
		               boolean isIntelligibleCheckRequired,
                               long  timeToAcknowledgeReceipt,
                               long  timeToAcknowledgeAcceptance,
			       long  timeToPerform,
                               int   retryCount)
    {
        // The time values are stored as given, so their unit is whatever the caller passes.
        _isTamperProof = isTamperProof;
        _isIntelligibleCheck = isIntelligibleCheckRequired;
        _timeToAcknowledgeReceipt = timeToAcknowledgeReceipt;
        _timeToAcknowledgeAcceptance = timeToAcknowledgeAcceptance;
	    _timeToPerform = timeToPerform;
        _retryCount = retryCount;
    }

	public void setActionContext(String binaryCollaboration,
								  String businessTransactionActivity,
					  			  String localAction,
								  String remoteAction) {
			_binaryCollaboration = binaryCollaboration;
	        _businessActivity = businessTransactionActivity;		
			_localAction = localAction;
			_remoteAction = remoteAction;
	}

    /** Sets the nof name and schema version. */
    public void setNOF(String nofName, String nofVersion)
    {
        _nofName = nofName;
        _nofVersion = nofVersion;
    }

    public String getNOFVersion()
    {
        return _nofVersion;
    }
 
    /** Sets comment elements. May be null. */
    public void setComments(String[] comments)
    {
        _comments = comments;
    }

	public String getCpaId() { return _cpaId; }
	
	public String getCpaDocVersion() { return _docVersion; }
	
	public String getBrpType() { return _brpType; }
	
	public String getBrpVersion() { return _brpVersion; }

	/**
	 * Only an end time strictly before now counts as expired. With no end time, or one not yet
	 * passed, this returns false. The start time is not consulted.
	 */
	public boolean isExpired()
    {
        Date now = new Date();
	    if (_end != null)
	    {
            if(now.after(_end))
            {
                return true;
            } else
            {
                return false;
            }
	    }
	    return false;
    }

    /** Gets the CPA document status. */
    public int getCpaDocStatus() {
        return _docStatus;
    }

    /** Gets the CPA document status.  An alias for getCpaDocStatus(). */
    public int getStatus() {
        return _docStatus;
    }

    /** Gets the invocation limit. */
    public int getInvocationLimit() {
        return _invocationLimit;
    }

    /** Gets the concurrent conversation limit. */
    public int getConcurrentConversations() {
        return _concurrentConversations;
    }

    /** Gets local party Ids. */
    public String[] getLocalPartyIds() {
        return _localPartyIds;
    }

    /** Checks whether the given Id is one of the local party Ids. */
    public boolean isValidLocalPartyId(String partyId)
    {
	// Exact, case-sensitive match against each local id. Throws NullPointerException if setParties
	// has not supplied the array, or if partyId is null and the array is not empty.
	int n;
        for (n = 0; n<_localPartyIds.length; n++) {
	    if (partyId.equals(_localPartyIds[n])) {
		return true;
	    }
	}
        return false;
    }

    /**
     * The same linear search over the remote ids, with the same null rules.
     */
    public boolean isValidRemotePartyId(String partyId)
    {
	int n;
        for (n = 0; n<_remotePartyIds.length; n++) {
	    if (partyId.equals(_remotePartyIds[n])) {
		return true;
	    }
	}
        return false;
    }

    /** Gets remote party Id. */
    public String getRemotePartyId() {
        // Returns only the first remote id; an empty array throws ArrayIndexOutOfBoundsException.
        return _remotePartyIds[0];
    }

    /** Gets remote party Ids. */
    public String[] getRemotePartyIds() {
        return _remotePartyIds;
    }

    public String getRemotePartyRefURI() {
        return _remotePartyRefURI;
    }

    /** Gets remote party Id Domain. */
    public String getRemotePartyIdDomain() {
        return _remotePartyIdDomains[0];
    }

    /** Gets remote party Id Domains. */
    public String[] getRemotePartyIdDomains() {
        return _remotePartyIdDomains;
    }

    public String getLocalPartyRefURI() {
        return _localPartyRefURI;
    }

    /** Gets local party Id Domain. */
    public String getLocalPartyIdDomain() {
        return _localPartyIdDomains[0];
    }

    /** Gets local party Id Domains. */
    public String[] getLocalPartyIdDomains() {
        return _localPartyIdDomains;
    }

    public String getProcessSpecName() {
        return _procSpecName;
    }

    /**
     * Alias for the process spec name.
     */
    public String getBpssName() {
        return _procSpecName;
    }

    public String getProcessSpecVersion() {
        return _procSpecVersion;
    }

    public String getProcessSpecURL() {
        return _procSpecURL;
    }

    public String getProcessSpecUUID() {
        return _procSpecUUID;
    }

    public boolean isIntelligibleCheck() {
		return _isIntelligibleCheck;
	}

    public boolean isTamperProof()
    {
        return  _isTamperProof;
    }

    public long getTimeToAcknowledgeReceipt() {
        return _timeToAcknowledgeReceipt;
    }

    public long getTimeToAcknowledgeAcceptance() {
        return _timeToAcknowledgeAcceptance;
    }

    public long getTimeToPerform() {
        return _timeToPerform;
    }

    public int getRetryCount() {
        return _retryCount;
    }

    /** Gets the name of the role being played by the local party. */
    public String getLocalRoleName() {
        return _localRoleName;
    }

    public String getLocalRoleURI() {
		return _localRoleURI;
	}

    /** Gets the name of the role being played by the remote party. */
    public String getRemoteRoleName() {
        return _remoteRoleName;
    }

    public String getRemoteRoleURI() {
		return _remoteRoleURI;
	}

	public String getBinaryCollaboration() {
		return _binaryCollaboration;
	}
	
	public String getActivity() {
		return _businessActivity;
	}

	public String getLocalAction() {
		return _localAction;
	}
	
	public String getRemoteAction() {
		return _remoteAction;
	}

    /** Gets Application certificates referenced. */
    public String[] getApplCertificate() {
        return _applCerts;
    }

    /** Gets Application root CA certificates referenced. */
    public String[] getApplTrustedAnchors() {
        return _applRootCerts;
    }

	public Object [] getPackagings() {
		// Copies the current packagings into a fresh array, so callers can change the result
		// without touching the vector. The elements themselves are shared.
		Object [] pkgs = new Object [_packagings.size()];
		_packagings.toArray(pkgs);
    	return pkgs;
	}

	public Object [] getSimplePart() {
		Object [] parts = new Object [_simpleParts.size()];
		_simpleParts.toArray(parts);
    	return parts;
	}

    /** Gets comment elements. May be null. */
    public String[] getComment() {
        return _comments;
    }

    /**
     * Stays 0 unless the constructor recognises agreed (1) or signed (2).
     */
    private int _docStatus = 0;

    private int  _invocationLimit;
    private int  _concurrentConversations;
    private String _cpaId;
    private String _docVersion;
    private String _companyName;
    private String _externalTpaName;

    private String _partyBindingId;

    private Date         _start;
    private Date         _end;
    private String       _brpType;
    private String       _brpVersion;

    private String[] _remotePartyIds;
    private String[] _remotePartyIdDomains;
    private String _remotePartyRefURI;

    private String[] _localPartyIds;
    private String[] _localPartyIdDomains;
    private String _localPartyRefURI;

    private String _remoteRoleName;
    private String _remoteRoleURI;
    private String _localRoleName;
    private String _localRoleURI;

    /**
     * Created empty so that addSimplePart and addPackaging work without setup.
     */
    private Vector _simpleParts = new Vector();
    private Vector _packagings = new Vector();

    private String _procSpecName;
    private String _procSpecVersion;
    private String _procSpecURL;
    private String _procSpecUUID;
    private String _nofName;
    private String _nofVersion;
    private boolean _isTamperProof = false;
    private boolean _isIntelligibleCheck = false;
    private long _timeToAcknowledgeReceipt;
    private long _timeToAcknowledgeAcceptance;
    private long _timeToPerform;
    private int _retryCount;
	private String _remoteAction;
	private String _localAction;
	private String _binaryCollaboration;
	private String _businessActivity;

    private String [] _applCerts;
    private String [] _applRootCerts;
 
    private String [] _comments;

    /**
     * The same layout as the shared RM_DATE_FORMAT constant, with every separator quoted. The
     * trailing Z is a literal letter, not a zone.
     */
    private static final String DATE_FORMAT ="yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'";
    private Date setTime(String utcString) {
        // A new formatter is built on each call, because SimpleDateFormat keeps mutable state. It
        // is lenient by default, so out-of-range fields such as month 13 roll over instead of
        // failing.
        SimpleDateFormat dateFormatter = 
        new SimpleDateFormat(DATE_FORMAT);

		 if (dateFormatter == null) return null;

		 // Because the Z is literal, the zone must be set here for the digits to be read as UTC.
		 dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		 // Adds the letter when it is absent so the text still matches the pattern. Text that
		 // already ends in Z is left alone.
		 if (!utcString.endsWith("Z")) utcString = utcString + "Z";

		 // With a ParsePosition this parse does not throw: text that fails to match returns null,
		 // and any text after the matched part is ignored.
		 Date d = dateFormatter.parse(utcString,new ParsePosition(0)); 
		return d;
    }


	public String toString() {
		return "To be implemented";
    }
}
