/*
 * Declares the shared CPA constants and the lookup methods that an agreement object offers.
 * Integer codes and their string forms run in parallel: TRANSPORT_PROTOCOL_TYPES,
 * PERSISTENT_LEVELS and SYNC_MODES are each indexed by their matching int constants, so
 * TRANSPORT_HTTP, which is 1, selects "HTTP". Code that indexes these arrays depends on this
 * order. The endpoint codes have string names but no array.
 */
package com.renmeno.ebxml.cpa;

import java.io.Serializable;

public interface Cpa extends Serializable {
  public static final String STATUS_STR_PROPOSED = "proposed";
  public static final String STATUS_STR_AGREED = "agreed";
  public static final String STATUS_STR_SIGNED = "signed";

  public static final int STATUS_PROPOSED = 0;
  public static final int STATUS_AGREED = 1;
  public static final int STATUS_SIGNED = 2;

  public static final String DEFAULT_SERVICE_TYPE = "anyURI";

  /**
   * These codes double as indexes into TRANSPORT_PROTOCOL_TYPES. CollaborationRoleObject compares
   * receiver protocol names with the entry at the index and treats any index outside 0 to 2 as
   * matching every channel, so reordering either list changes which channels match.
   */
  public static final int TRANSPORT_SMTP = 0;
  public static final int TRANSPORT_HTTP = 1;
  public static final int TRANSPORT_FTP = 2;

  public static final String TRANSPORT_STR_HTTP = "HTTP";

  public static final String TRANSPORT_STR_HTTP_DEFAULT_VERSION = "1.1";
  public static final String TRANSPORT_STR_SMTP = "SMTP";
  public static final String TRANSPORT_STR_FTP = "FTP";

  public static final String[] TRANSPORT_PROTOCOL_TYPES = {
    TRANSPORT_STR_SMTP, TRANSPORT_STR_HTTP, TRANSPORT_STR_FTP
  };

  public static final int PERSISTENT_LEVEL_NONE = 0;
  public static final int PERSISTENT_LEVEL_TRANSIENT = 1;
  public static final int PERSISTENT_LEVEL_PERSISTENT = 2;
  public static final int PERSISTENT_LEVEL_TRANSIENT_AND_PERSISTENT = 3;

  /**
   * MIN and MAX bound the valid persistent levels, 0 to 3 inclusive, which are also the valid
   * indexes into PERSISTENT_LEVELS.
   */
  public static final int PERSISTENT_LEVEL_MIN = PERSISTENT_LEVEL_NONE; 
  public static final int PERSISTENT_LEVEL_MAX = PERSISTENT_LEVEL_TRANSIENT_AND_PERSISTENT;

  public static final String PERSISTENT_LEVEL_STR_NONE = "none";
  public static final String PERSISTENT_LEVEL_STR_TRANSIENT = "transient";
  public static final String PERSISTENT_LEVEL_STR_PERSISTENT = "persistent";
  public static final String PERSISTENT_LEVEL_STR_TRANSIENT_AND_PERSISTENT =
    "transient-and-persistent";

  public static final String[] PERSISTENT_LEVELS = {
    PERSISTENT_LEVEL_STR_NONE,
    PERSISTENT_LEVEL_STR_TRANSIENT, PERSISTENT_LEVEL_STR_PERSISTENT,
    PERSISTENT_LEVEL_STR_TRANSIENT_AND_PERSISTENT
  };

  /**
   * Each sync mode code indexes SYNC_MODES; for example, 3 gives signalsAndResponse and 4 gives
   * mshSignalsOnly.
   */
  public static final int SYNC_MODE_NONE = 0;
  public static final int SYNC_MODE_SIGNALS_ONLY = 1;
  public static final int SYNC_MODE_RESPONSE_ONLY = 2;
  public static final int SYNC_MODE_SIGNALS_AND_RESPONSE = 3;
  public static final int SYNC_MODE_MSH_SIGNALS_ONLY = 4;

  public static final String SYNC_STR_NONE = "none";
  public static final String SYNC_STR_SIGNALS_ONLY = "signalsOnly";
  public static final String SYNC_STR_RESPONSE_ONLY = "responseOnly";
  public static final String SYNC_STR_SIGNALS_AND_RESPONSE = "signalsAndResponse";
  public static final String SYNC_STR_MSH_SIGNALS_ONLY = "mshSignalsOnly";

  public static final String[] SYNC_MODES = {
    SYNC_STR_NONE,
    SYNC_STR_SIGNALS_ONLY,
    SYNC_STR_RESPONSE_ONLY,
    SYNC_STR_SIGNALS_AND_RESPONSE,
    SYNC_STR_MSH_SIGNALS_ONLY
  };

  public static final String MS_CHAR_ATTR_NEVER = "never";
  public static final String MS_CHAR_ATTR_ALWAYS = "always";
  public static final String MS_CHAR_ATTR_PER_MESSAGE = "perMessage";

  public static final String MSG_ORDER_GUARANTEED = "Guaranteed";
  public static final String MSG_ORDER_NOT_GUARANTEED = "NotGuaranteed";

  public static final int ENDPOINT_ALL_PURPOSE = 0;
  public static final int ENDPOINT_LOGIN = 1;
  public static final int ENDPOINT_REQUEST = 2;
  public static final int ENDPOINT_RESPONSE = 3;
  public static final int ENDPOINT_ERROR = 4;

  /**
   * This is one past the highest endpoint code, matching the five codes 0 through 4.
   */
  public static final int ENDPOINT_TOTAL_TYPES = 5;

  public static final String ENDPOINT_STR_ALL_PURPOSE = "allPurpose";
  public static final String ENDPOINT_STR_LOGIN = "login";
  public static final String ENDPOINT_STR_REQUEST = "request";
  public static final String ENDPOINT_STR_RESPONSE = "response";
  public static final String ENDPOINT_STR_ERROR = "error";

  public static final String XML_DSIG = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * The three getMsProperty overloads share their first five parameters and differ only in the
   * sixth: a message identity string, a transport protocol index, or an earlier MsProperty. All of
   * them declare CpaException.
   */
  public MsProperty getMsProperty(boolean send,
    String signature,
    String role,
    String action,
    String transportDirection,
    String msgIdentity)
    throws CpaException;

  public MsProperty getMsProperty(boolean send,
    String signature,
    String role,
    String action,
    String transportDirection,
    int transportProtocol)
    throws CpaException;

  public MsProperty getMsProperty(boolean send,
    String signature,
    String role,
    String action,
    String transportDirection,
    MsProperty msProp)
    throws CpaException;

  public BpProperty getBpProperty(boolean send,
    String signature,
    String role,
    String action,
    String transportDirection,
    String msgIdentity)
    throws CpaException;

  // Token credentials
  void setTokenPassword(String password);
  void setTokenUser(String user);
  String getTokenPassword();
  String getTokenUser();

}
