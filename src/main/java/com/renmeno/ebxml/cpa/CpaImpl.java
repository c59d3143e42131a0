/*
 * Parses an ebXML CPA document and turns it into messaging settings for one exchange. unmarshal
 * reads the bytes through parseDocument, a Xerces-backed dom4j SAXReader that can validate against
 * a schema and uses a fresh instance as its SAX error handler, and returns a new instance holding
 * the parsed CollaborationProtocolAgreement. The three getMsProperty overloads share one flow.
 * They split the party infos into local and remote, store them in shared fields and pick a local
 * and a remote delivery channel id through role mappings, collaboration roles or default channels.
 * setChannelInfo then reads those shared fields to fill one Channel with transport, reliability,
 * security and business settings, and the calling overload returns it inside an MsProperty.
 * marshal and getBpProperty always throw a not-implemented CpaException.
 */
package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.utils.BisEntityResolver;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CpaImpl extends DefaultHandler implements Cpa, CpaParser, CpaXPathConstants
{
    /**
     * Cached Class object for this type; the logger initializer below fills it on first use
     * through classForName, so a failed lookup surfaces as NoClassDefFoundError while the class
     * initializes.
     */
    static Class cpaImplClass;

    /**
     * One logger shared by every instance, including the error-handler instances that
     * parseDocument creates.
     */
    private static Logger _log = Logger.getCpaLogger(cpaImplClass == null ? (cpaImplClass =
                    classForName("com.renmeno.ebxml.cpa.CpaImpl")) :
                            cpaImplClass);
  private static final String CPA_DEFAULT_VERSION = "2.0";
  /**
   * Parsed agreement. Only unmarshal assigns it, and only on the new instance it returns, so
   * getMsProperty and its overloads must be called on that returned object, since each of them
   * reads the CPA id, version and party infos from here.
   */
  private CollaborationProtocolAgreement _theCpaDoc;
  private String _cpaId;
  private String _cpaVersion;
  /**
   * _brpType and _brpVersion are overwritten with ebXML and 2.0 at the start of every
   * getMsProperty call and passed straight into the new MsProperty.
   */
  private String _brpType;
  private String _brpVersion;
  /**
   * getMsProperty writes localPinfo and remotePinfo and setChannelInfo reads them, so they must be
   * assigned before setChannelInfo runs. Each lookup clears them before searching the party infos.
   */
  private PartyInfoObject localPinfo = null;
  private PartyInfoObject remotePinfo = null;
  /**
   * Token password and user name are read each time setChannelInfo runs and handed to the
   * secure-transport, non-repudiation and digital-envelope token setters of the channel, so set
   * them before asking for properties.
   */
  private String _tokenPassword;
  private String _tokenUserName = null;


  /**
   *  Constants
   */
  private static final String NS_URI_CPA_2_0 = "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd";

  private static final String XERCES_PARSER = "org.apache.xerces.parsers.SAXParser";

  /**
   * Xerces property whose value is a space-separated list of namespace and schema-location pairs;
   * parseDocument maps the CPA 2.0 namespace to the configured schema location through it.
   */
  private static final String EXTERNAL_SCHEMA_LOCATION_PROPERTY =
      "http://apache.org/xml/properties/schema/external-schemaLocation";




  /*
   * properties
   *
   */
  public static final String CPA_VALIDATING_PARSER_PROP = "cpa.validating.parser";

  public static final String CPA_SCHEMA_USELOCAL_VERSION_PROP =
      "cpa.schema.useLocalVersion";

  public static final String CPA_LOCAL_SCHEMA_LOCATION_PROP =
      "cpa.localSchemaLocation";


   /**
    * Constructor
    */
  public CpaImpl()
  {

  }




   /**
    * constructor
    * @param cpaId Cpa Id
    */
  public CpaImpl(String cpaId) throws Exception
  {
    if (_log.isDebug())
      _log.debug("cpa.debug.find", cpaId);

    // Only records the id; no document is loaded here, so this instance has no agreement to answer
    // getMsProperty from.
    _cpaId = cpaId;
  }




  /**
   * Set Token password
   *
   */
  public void setTokenPassword(String tokenPassword)
  {
    _tokenPassword=tokenPassword;
  }

  /**
   * Set Token user
   *
   */
  public void setTokenUser(String tokenUserName)
  {
    _tokenUserName=tokenUserName;
  }


  /**
   * Get Token password
   *
   */
  public String getTokenPassword()
  {
    return _tokenPassword;
  }

  /**
   * get Token user
   *
   */
  public String getTokenUser()
  {
    return _tokenUserName;
  }

  /**
   *  Get a kind of Message service properties of a messaging peer.
   * @return a Messaging service properties of a messaging peer.
   * @throws CpaException
   */
  public synchronized MsProperty getMsProperty(boolean send, String localPartyId,
                                  String serviceURI,
                                  String action,
                                  String localRole,
                                  MsProperty oldMsProp) throws CpaException
  {
    if (_log.isTrace())
      _log.trace("cpa.enter.getMsProperty",new StringBuffer()
                         .append("send=").append(String.valueOf(send)).append("\n")
                         .append("localPartyId=").append(localPartyId).append("\n")
                         .append("serviceURI=").append(serviceURI).append("\n")
                         .append("action=").append(action).append("\n")
                         .append("localRole=").append(localRole).append("\n")
                         .append("oldMsProp=").append(oldMsProp)
                         .toString());

    CollaborationRoleObject localCrole=null;
    CollaborationRoleObject remoteCrole=null;

    // oldMsProp is required in this overload because the local collaboration role uses it to
    // choose a delivery channel binding; localRole may be null and is then derived from the role
    // mappings below.
    if(oldMsProp==null || localPartyId==null || serviceURI==null || action==null)
    {
      _log.error("cpa.getMsProperty.badParam");
      throw new CpaException(CpaResources.getResourceProperty("cpa.getMsProperty.badParam"));
    }
    _brpType = "ebXML"; // default
    _brpVersion = "2.0";

    // Id and version come from the parsed agreement, so unmarshal must have produced this
    // instance.
    MsProperty msProp = new MsProperty(_theCpaDoc.getCpaId(),
                                       _theCpaDoc.getCpaVersion(),
                                       _brpType,
                                       _brpVersion);

    // partyinfo element could be more than two.
    Vector pInfoVector = _theCpaDoc.getPartyInfos(); //partyInfo elements
    Enumeration e = pInfoVector.elements();

    // Clearing both fields first keeps party infos from an earlier call from leaking into this
    // one. Each party info whose ids include localPartyId becomes local and each other one becomes
    // remote, with later matches overwriting earlier ones: with three party infos A (local), B and
    // C, localPinfo ends as A and remotePinfo as C.
    localPinfo = null;
    remotePinfo = null;
    while (e.hasMoreElements()) {
        PartyInfoObject p = (PartyInfoObject) e.nextElement();
        if (p.hasPartyId(localPartyId)) {
            // this is my party info element
            localPinfo = p;
        } else {
            remotePinfo = p;
        }
    }

    // Both sides are needed because setChannelInfo dereferences both fields; an agreement with no
    // party info naming localPartyId, or with only that one, stops here with a CpaException.
    if (localPinfo == null) {
      _log.error("cpa.error.getMsProperty.noLocalPartyInfo",localPartyId);
      throw new CpaException(CpaResources.formatString("cpa.error.getMsProperty.noLocalPartyInfo",localPartyId));
    }


    if (remotePinfo == null) {
      _log.error("cpa.error.getMsProperty.noRemotePartyInfo");
      throw new CpaException(CpaResources.getResourceProperty("cpa.error.getMsProperty.noRemotePartyInfo"));
    }


    /* Select channel proper to the service action, and direction */

    // get local channel info
    String localChannelId=null;
    String remoteChannelId=null;
    String remoteBindingId = null;
    ActionBindingObject localActionContext=null;

    String key, crKey,localRole2;

    // Without an explicit role, the local role is looked up by service and action: for service
    // urn:svc and action Order the mapping key is urn:svc_Order.
    if(localRole==null) localRole2=(String)localPinfo.roleMappings.get(getKey(serviceURI,action));
    else localRole2=localRole;

    // No role at all leaves the party info's default channel for the service and action as the
    // only choice, and localCrole stays null.
    if(localRole2==null)
    {
      if ((localChannelId = localPinfo.getDefaultChannel(serviceURI, action)) == null) {
        _log.error("cpa.noChannel",serviceURI, action);
        throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
      }

    }
    else
    {
      // Collaboration roles are keyed role first and service second, the reverse of role mappings:
      // role Buyer with service urn:svc gives Buyer_urn:svc.
      crKey=getKey(localRole2,serviceURI);

      localCrole = (CollaborationRoleObject)localPinfo.collaborationRoles.get(crKey);

      // An unknown collaboration role falls back to the default channel; localCrole stays null, so
      // no roles or business characteristics are set later.
      if (localCrole == null) {
        //search default
        if ((localChannelId = localPinfo.getDefaultChannel(serviceURI, action)) == null) {
          _log.error("cpa.noChannel",serviceURI, action);
          throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
        }

      }
      else
      {
        // The role picks a binding by direction, role, service, action and the previous message
        // properties; a match also yields the binding id the remote side should use and the action
        // context later used for business characteristics.
        Properties dProps = localCrole.getDeliveryChannel(send,localRole2,serviceURI,action,oldMsProp);
        if (dProps == null)
        {
          // No matching binding falls back to the default channel; remoteBindingId and
          // localActionContext then stay null.
          localChannelId = localPinfo.getDefaultChannel(serviceURI, action);
        }
        else
        {
          localChannelId = localCrole.getChannelId(dProps);
          remoteBindingId = localCrole.getRemoteBindingId(dProps);
          localActionContext = localCrole.getActionContext(dProps);
        }

        // Both the binding path and the default path reach this check, so null here means neither
        // gave a channel, reported with the previous properties in the message.
        if(localChannelId==null)
        {
          _log.error("cpa.noChannel2",localRole2,serviceURI,action,oldMsProp.toString());
          throw new CpaException(CpaResources.formatString("cpa.noChannel2",localRole2,serviceURI,action,oldMsProp.toString()));
        }
      }
    }


    /* get remote channel info */
    key = getKey(serviceURI, action);
    // The remote role always comes from the remote party's own mappings for the service and
    // action; the caller's localRole plays no part on this side.
    String remoteRole = (String) remotePinfo.roleMappings.get(key);
    if (remoteRole == null) {
      if ((remoteChannelId = remotePinfo.getDefaultChannel(serviceURI, action)) == null) {
        _log.error("cpa.noChannel",serviceURI, action);
        throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
      }
    }
    else
    {
      crKey = getKey(remoteRole, serviceURI);
      remoteCrole = (CollaborationRoleObject)remotePinfo.collaborationRoles.get(crKey);
      // Unlike the local side, a mapped remote role without a matching collaboration role is an
      // error rather than a fall-back to the default channel.
      if (remoteCrole == null) {
        _log.error("cpa.noCRole",remoteRole, serviceURI);
        throw new CpaException(CpaResources.formatString("cpa.noCRole",remoteRole, serviceURI));
      }

      Properties dProps = new Properties();
      // When the local binding named a remote binding, that binding is used directly so both
      // channels belong to the same pairing; otherwise the remote role selects by the same
      // criteria the local side used.
      if(remoteBindingId != null)
      {
          dProps = remoteCrole.getDeliveryChannel(remoteBindingId);
      }
      else
      {
          dProps = remoteCrole.getDeliveryChannel(send,remoteRole,serviceURI,action,oldMsProp);
      }

      if (dProps == null) {
        _log.error("cpa.noChannel3",remoteRole, serviceURI, action);
        throw new CpaException(CpaResources.formatString("cpa.noChannel3",remoteRole, serviceURI, action));
      }
      remoteChannelId = remoteCrole.getChannelId(dProps);
    }

    String serviceType;

    // setting serviceType information from cpa.xml

    if(localCrole!=null)
    {
        // Service type follows where the channel came from: the collaboration role's when one was
        // found, otherwise the local party info's default.
        serviceType = localCrole.serviceType;
    }
    else
    {
        serviceType = localPinfo.defaultServiceType;

    }

    // construct Channel object
    Channel chnl = new Channel(serviceURI, serviceType, action,localRole2);
    // setChannelInfo reads localPinfo and remotePinfo set above; because these methods are
    // synchronized, another call on the same instance cannot replace them in between.
    setChannelInfo(chnl, send, localPinfo.isMshMessage(serviceURI), localChannelId,
                   remoteChannelId, localCrole, localActionContext);

    // Parties are passed remote first, then local, each as ids with their matching types.
    msProp.setParties(remotePinfo.getPartyIds(), remotePinfo.getPartyIdTypes(),
                        localPinfo.getPartyIds(), localPinfo.getPartyIdTypes());
    // Roles are set only when both collaboration roles resolved; any default-channel path leaves
    // the MsProperty without roles.
    if(localCrole!=null&&remoteCrole!=null)
      msProp.setRoles(remoteCrole.roleName, remoteCrole.roleURI,localCrole.roleName, localCrole.roleURI);

    // add channel to messaging service properties
    msProp.addDeliveryChannel(chnl);

    if (_log.isTrace())
      _log.trace("cpa.log.0001",new StringBuffer().append("DEBUG: msProp string: ").append(msProp.toString()).toString());

    return msProp;
  }

  /**
   *return messaging service property of a given endpoint uri
   */
  public synchronized MsProperty getMsProperty(boolean send, String localPartyId,
                                  String serviceURI,
                                  String action,
                                  String localRole,
                                  String endPointURI) throws CpaException
  {
    if (_log.isTrace())
      _log.trace("cpa.enter.getMsProperty",new StringBuffer()
                         .append("send=").append(String.valueOf(send)).append("\n")
                         .append("localPartyId=").append(localPartyId).append("\n")
                         .append("serviceURI=").append(serviceURI).append("\n")
                         .append("action=").append(action).append("\n")
                         .append("localRole=").append(localRole).append("\n")
                         .append("endPointURI=").append(endPointURI)
                         .toString());

    // No previous MsProperty is needed in this overload; endPointURI takes its place when the
    // local collaboration role chooses a binding, and nothing here requires it to be non-null.
    if( localPartyId==null || serviceURI==null || action==null)
    {
      _log.error("cpa.getMsProperty.badParam");
      throw new CpaException(CpaResources.getResourceProperty("cpa.getMsProperty.badParam"));
    }

    _brpType = "ebXML"; // default
    _brpVersion = "2.0";


    MsProperty msProp = new MsProperty(_theCpaDoc.getCpaId(),
                                       _theCpaDoc.getCpaVersion(),
                                       _brpType,
                                       _brpVersion);

    // partyinfo element could be more than two.
    Vector pInfoVector = _theCpaDoc.getPartyInfos(); //partyInfo elements
    Enumeration e = pInfoVector.elements();

    // Same local/remote split as the first overload: a later matching or non-matching party info
    // replaces an earlier one.
    localPinfo = null;
    remotePinfo = null;
    while (e.hasMoreElements()) {
        PartyInfoObject p = (PartyInfoObject) e.nextElement();
        if (p.hasPartyId(localPartyId)) {
            // this is my party info element
            localPinfo = p;
        } else {
            remotePinfo = p;
        }
    }

    if (localPinfo == null) {
      _log.error("cpa.error.getMsProperty.noLocalPartyInfo",localPartyId);
      throw new CpaException(CpaResources.formatString("cpa.error.getMsProperty.noLocalPartyInfo",localPartyId));
    }


    if (remotePinfo == null) {
      _log.error("cpa.error.getMsProperty.noRemotePartyInfo");
      throw new CpaException(CpaResources.getResourceProperty("cpa.error.getMsProperty.noRemotePartyInfo"));
    }


    CollaborationRoleObject localCrole=null;
    CollaborationRoleObject remoteCrole=null;

     /* get local channel info */
     String localChannelId = null;
     String remoteChannelId = null;
     String remoteBindingId = null;
     ActionBindingObject localActionContext = null;
     String localRole2;
     String key, crKey;

    if (localRole == null) {
      localRole2 = (String)localPinfo.roleMappings.get(getKey(serviceURI, action));
    }else localRole2=localRole;

    if (localRole2 == null) {
      localChannelId = localPinfo.getDefaultChannel(serviceURI, action);
      if (localChannelId == null) {
        _log.error("cpa.noChannel",serviceURI, action);
        throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
      }
    }
    else
    {
      crKey = getKey(localRole2, serviceURI);
      localCrole = (CollaborationRoleObject)localPinfo.collaborationRoles.get(crKey);
      if (localCrole == null) {
      //search default

       localChannelId = localPinfo.getDefaultChannel(serviceURI, action);

       if (localChannelId == null) {
         _log.error("cpa.noChannel",serviceURI, action);
         throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
       }
      }
      else
      {
        // Binding is chosen by endpoint URI instead of previous message properties; the other
        // criteria are the same.
        Properties dProps = localCrole.getDeliveryChannel(send, localRole2, serviceURI, action, endPointURI);

        if (dProps == null) {

          // The default channel is logged at debug level so it is visible which source supplied
          // the local channel.
          localChannelId = localPinfo.getDefaultChannel(serviceURI, action);

          _log.debug("cpa.defaultAsLocalChannel",localChannelId);
        }
        else
        {
          localChannelId = localCrole.getChannelId(dProps);
          remoteBindingId = localCrole.getRemoteBindingId(dProps);
          localActionContext = localCrole.getActionContext(dProps);

          _log.debug("cpa.localChannelFromCollaboration",localChannelId);
        }

        if(localChannelId==null)
        {
          _log.error("cpa.noChannel4",localRole2,serviceURI,action, endPointURI);
          throw new CpaException(CpaResources.formatString("cpa.noChannel4",localRole2,serviceURI,action, endPointURI));
        }
      }
    }

    // get remote channel info
    key = getKey(serviceURI, action);
    String remoteRole = (String) remotePinfo.roleMappings.get(key);


    // A remote party with no mapped role uses its default channel for the service and action, and
    // fails if it has none.
    if (remoteRole == null) {
      remoteChannelId = remotePinfo.getDefaultChannel(serviceURI,action);
        if (remoteChannelId == null) {
          _log.error("cpa.noChannel",serviceURI, action);
        throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
    }
    }
    else { //remoteRole!=null
      crKey = getKey(remoteRole, serviceURI);
      remoteCrole = (CollaborationRoleObject)remotePinfo.collaborationRoles.get(crKey);
      if (remoteCrole == null) {
        _log.error("cpa.noCRole",remoteRole, serviceURI);
        throw new CpaException(CpaResources.formatString("cpa.noCRole",remoteRole, serviceURI));
      }

      // The remote channel here comes only from the binding the local selection named. If
      // remoteBindingId is null, remoteChannelId stays null and setChannelInfo works from the
      // local channel alone, applying no remote transport, endpoints or document-exchange
      // settings.
      if(remoteBindingId != null)
      {
        Properties dProps = remoteCrole.getDeliveryChannel(remoteBindingId);

        if (dProps == null) {
          _log.error("cpa.noChannel3",remoteRole, serviceURI, action);
          throw new CpaException(CpaResources.formatString("cpa.noChannel3",remoteRole, serviceURI, action));
        }
        remoteChannelId = remoteCrole.getChannelId(dProps);
      }
    }


    String serviceType;

    // setting serviceType information from cpa.xml
    if(localCrole!=null)
    {
        serviceType = localCrole.serviceType;
    }
    else
    {
        serviceType = localPinfo.defaultServiceType;
    }


    // construct Channel object
    Channel chnl = new Channel(serviceURI, serviceType, action,localRole2);
    // Same hand-off as the first overload: the shared party-info fields set above are read inside
    // setChannelInfo.
    setChannelInfo(chnl, send, localPinfo.isMshMessage(serviceURI), localChannelId,
                   remoteChannelId, localCrole, localActionContext);

    msProp.setParties(remotePinfo.getPartyIds(), remotePinfo.getPartyIdTypes(),
                      localPinfo.getPartyIds(), localPinfo.getPartyIdTypes());
    if(localCrole!=null&&remoteCrole!=null)
      msProp.setRoles(remoteCrole.roleName, remoteCrole.roleURI,
                      localCrole.roleName, localCrole.roleURI);

    // add channel to messaging service properties
    msProp.addDeliveryChannel(chnl);

    if (_log.isTrace())
      _log.trace("cpa.log.0001",new StringBuffer().append("DEBUG0: msProp string: ").append(msProp.toString()).toString());

    return msProp;
      }

      /**
       * return messaging service property of a given transportProtocolType
       */
      public synchronized MsProperty getMsProperty(boolean send, String localPartyId,
                                      String serviceURI,
                                      String action,
                                      String localRole,
                                      int transportProtocolType) throws CpaException
      {
        if (_log.isTrace())
          _log.trace("cpa.enter.getMsProperty",new StringBuffer()
                             .append("send=").append(String.valueOf(send)).append("\n")
                             .append("localPartyId=").append(localPartyId).append("\n")
                             .append("serviceURI=").append(serviceURI).append("\n")
                             .append("action=").append(action).append("\n")
                             .append("localRole=").append(localRole).append("\n")
                             .append("transportProtocolType=").append(String.valueOf(transportProtocolType))
                             .toString());

        // Same checks as the endpoint overload; transportProtocolType is an int the local
        // collaboration role uses to pick a binding, logged and reported as text.
        if( localPartyId==null || serviceURI==null || action==null)
        {
          _log.error("cpa.getMsProperty.badParam");
          throw new CpaException(CpaResources.getResourceProperty("cpa.getMsProperty.badParam"));
        }


        _brpType = "ebXML"; // default
        _brpVersion = "2.0";

        MsProperty msProp = new MsProperty(_theCpaDoc.getCpaId(),
                                           _theCpaDoc.getCpaVersion(),
                                           _brpType,
                                           _brpVersion);

        // partyinfo element could be more than two.
        Vector pInfoVector = _theCpaDoc.getPartyInfos(); //partyInfo elements
        Enumeration e = pInfoVector.elements();

        localPinfo = null;
        remotePinfo = null;
        while (e.hasMoreElements()) {
            PartyInfoObject p = (PartyInfoObject) e.nextElement();
            if (p.hasPartyId(localPartyId)) {
                // this is my party info element
                localPinfo = p;
            } else {
                remotePinfo = p;
            }
        }

        if (localPinfo == null) {
          _log.error("cpa.error.getMsProperty.noLocalPartyInfo",localPartyId);
      throw new CpaException(CpaResources.formatString("cpa.error.getMsProperty.noLocalPartyInfo",localPartyId));
    }


        if (remotePinfo == null) {
          _log.error("cpa.error.getMsProperty.noRemotePartyInfo");
      throw new CpaException(CpaResources.getResourceProperty("cpa.error.getMsProperty.noRemotePartyInfo"));
    }


        CollaborationRoleObject localCrole, remoteCrole;
        localCrole = null;
        remoteCrole = null;

         /* get local channel info */
         String localChannelId = null;
         String remoteChannelId = null;
         String remoteBindingId = null;
         ActionBindingObject localActionContext = null;

         String localRole2;
         String key,crKey;

        if (localRole == null) {
          localRole2 = (String)localPinfo.roleMappings.get(getKey(serviceURI, action));
        }else localRole2=localRole;

        if (localRole2 == null) {
      localChannelId = localPinfo.getDefaultChannel(serviceURI, action);
        if (localChannelId == null) {
          _log.error("cpa.noChannel",serviceURI, action);
          throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
        }
    }
        else
        {
            crKey = getKey(localRole2, serviceURI);

          localCrole = (CollaborationRoleObject)localPinfo.collaborationRoles.get(crKey);
      if (localCrole == null) {
        //search default

                  localChannelId = localPinfo.getDefaultChannel(serviceURI, action);

        if (localChannelId == null) {
          _log.error("cpa.noChannel",serviceURI, action);
          throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
        }
      }
      else
      {
        // Binding is chosen by transport protocol type in place of previous properties or endpoint
        // URI.
        Properties dProps = localCrole.getDeliveryChannel(send,
                                                          localRole2,
                                                          serviceURI,
                                                          action,
                                                          transportProtocolType);
        if (dProps == null) {

          localChannelId = localPinfo.getDefaultChannel(serviceURI, action);
        }
        else
        {
          localChannelId = localCrole.getChannelId(dProps);
          remoteBindingId = localCrole.getRemoteBindingId(dProps);
          localActionContext = localCrole.getActionContext(dProps);
        }

        // The error text carries the protocol type converted to a string alongside role, service
        // and action.
        if(localChannelId==null)
        {
          _log.error("cpa.noChannel6",localRole2,serviceURI,action, String.valueOf(transportProtocolType));
          throw new CpaException(CpaResources.formatString("cpa.noChannel6",localRole2,serviceURI,action, String.valueOf(transportProtocolType)));
        }
      }
    }

    // get remote channel info
          key = getKey(serviceURI, action);
          String remoteRole = (String) remotePinfo.roleMappings.get(key);

    if (remoteRole == null) {
            remoteChannelId = remotePinfo.getDefaultChannel(serviceURI, action);
              if (remoteChannelId == null) {
                _log.error("cpa.noChannel",serviceURI, action);
          throw new CpaException(CpaResources.formatString("cpa.noChannel",serviceURI, action));
      }
    }
    else {
            crKey = getKey(remoteRole, serviceURI);
            remoteCrole = (CollaborationRoleObject)remotePinfo.collaborationRoles.get(crKey);
      if (remoteCrole == null) {
        _log.error("cpa.noCRole",remoteRole, serviceURI);
        throw new CpaException(CpaResources.formatString("cpa.noCRole",remoteRole, serviceURI));
      }

            // On every path with a mapped remote role, the remote binding is looked up by the id
            // taken from the local selection, with no matching by direction and action as the
            // first overload does.
            Properties dProps = remoteCrole.getDeliveryChannel(remoteBindingId);
      if (dProps == null) {
        _log.error("cpa.noChannel3",remoteRole, serviceURI, action);
        throw new CpaException(CpaResources.formatString("cpa.noChannel3",remoteRole, serviceURI, action));
      }
            remoteChannelId = remoteCrole.getChannelId(dProps);
    }


    String serviceType;

        // setting serviceType information from cpa.xml

    if(localCrole!=null)
    {
        serviceType = localCrole.serviceType;
    }
    else
    {
        serviceType = localPinfo.defaultServiceType;

    }

    // construct Channel object
          Channel chnl = new Channel(serviceURI, serviceType, action,localRole2);
    setChannelInfo(chnl, send, localPinfo.isMshMessage(serviceURI), localChannelId,
                   remoteChannelId, localCrole, localActionContext);


    msProp.setParties(remotePinfo.getPartyIds(), remotePinfo.getPartyIdTypes(),
                      localPinfo.getPartyIds(), localPinfo.getPartyIdTypes());
    if(localCrole!=null&&remoteCrole!=null)
          msProp.setRoles(remoteCrole.roleName, remoteCrole.roleURI,
                      localCrole.roleName, localCrole.roleURI);

    // add channel to messaging service properties
          msProp.addDeliveryChannel(chnl);

          if (_log.isTrace())
            _log.trace("cpa.log.0001",new StringBuffer().append("DEBUG0: msProp string: ").append(msProp.toString()).toString());

          return msProp;
}








  /**
   *  Set Channel Information
   * @throws CpaException
   */
private void setChannelInfo(Channel chnl, boolean send,
                              boolean isMshMessage,
                              String localChannelId,
                              String remoteChannelId,
                              CollaborationRoleObject cRole,
                              ActionBindingObject localActionContext) throws CpaException{
  // localChannelId is channel identifer of local party info.
  // remoteChannelId is channel identifier of remote party info.

  // information to send a message
  // is mainly from local party info element. Some data,
  // e.g. end-point, could be from remote data

  String key;

  // Channels are resolved against the fields set by the calling getMsProperty: the local id
  // against localPinfo, the remote id against remotePinfo; a null remoteChannelId leaves remoteCh
  // null.
  DeliveryChannelObject localCh=null;
  DeliveryChannelObject remoteCh=null;

  localCh = (DeliveryChannelObject)localPinfo.deliveryChannels.get(localChannelId);

  if(remoteChannelId!=null)
  remoteCh = (DeliveryChannelObject)remotePinfo.deliveryChannels.get(remoteChannelId);

  // Only the local channel is mandatory; the remote-derived settings below are skipped when
  // remoteCh, its transport or its document exchange is missing.
  if (localCh == null) {
    _log.error("cpa.noChannel5",localChannelId);
    throw new CpaException(CpaResources.formatString("cpa.noChannel5",localChannelId));
  }

  // Messaging characteristics (sync reply, acknowledgements, duplicate elimination, actor) always
  // come from the local channel, whatever the direction.
  chnl.setMessagingCharacteristics(localCh.syncReplyMode,
                                   localCh.ackRequested,
                                   localCh.ackSignatureRequested,
                                   localCh.duplicateElimination,
                                   localCh.actor);

  TransportObject localTransport = (TransportObject)localPinfo.transports.get(localCh.transportId);
  TransportObject remoteTransport=null;

  if(remoteCh!=null)
  remoteTransport = (TransportObject)remotePinfo.transports.get(remoteCh.transportId);

  // The local transport is mandatory in both directions: receiving uses it directly, sending uses
  // its endpoints as the other endpoints.
  if (localTransport == null) {
    _log.error("cpa.noTransport",localCh.transportId);
    throw new CpaException(CpaResources.formatString("cpa.noTransport",localCh.transportId));
  }

  // Sending uses the remote transport's receiver, since the message goes to the remote party: its
  // protocol, security and endpoints become the channel's, and the local endpoints are kept as the
  // other endpoints. Without a remote transport or receiver, no transport settings at all are
  // applied on send.
  if(send)
  {
    if(remoteTransport!=null)
    {
      Properties remoteTransportReceiver = remoteTransport.receiver;
      if (remoteTransportReceiver != null) {
        chnl.setTransportProtocol(remoteTransport.getProtocolName(remoteTransportReceiver),
                                  remoteTransport.getProtocolVersion(remoteTransportReceiver));

        // MSH secure transport is flagged only for MSH messages whose remote transport is marked
        // server-secure.
        if (isMshMessage && remoteTransport.isServerSecureTransport)
          chnl.setMshSecureTransport(true);

        chnl.setTransportSecurity(remoteTransport.getSecurityProtocolName(remoteTransportReceiver),
                                  remoteTransport.getSecurityProtocolVersion(remoteTransportReceiver),
                                  remoteTransport.getSSLProperties(remoteTransportReceiver),
                                  remoteTransport.getAnchors(remoteTransportReceiver),
                                  remoteTransport.getSecurityPolicy(remoteTransportReceiver));

        // Set the token
        chnl.setSecureTransportToken(_tokenPassword,_tokenUserName);
        // The same password and user pair is given to all three token kinds, and the receive
        // branch below does the same.
        chnl.setNrToken(_tokenPassword,_tokenUserName);
        chnl.setDeToken(_tokenPassword,_tokenUserName);

        Properties endPoints = remoteTransport.endpoints;

        // Each endpoint is added with its property name as the second argument; Properties
        // enumeration follows hash order, so endpoints are not added in document order.
        Enumeration e = endPoints.propertyNames();
        while (e.hasMoreElements()) {
          key = (String) e.nextElement();
          String endPointURL = endPoints.getProperty(key);
          chnl.addEndpoint(endPointURL, key);
        }

        Properties otherEndPoints = localTransport.endpoints;

        Enumeration e1 = otherEndPoints.propertyNames();
        while (e1.hasMoreElements()) {
          key = (String) e1.nextElement();
          String endPointURL = otherEndPoints.getProperty(key);
          chnl.addOtherEndpoint(endPointURL, key);
        }
      }
    }
  }
  else
  {
    // Receiving mirrors sending: the local transport's receiver describes how messages arrive
    // here, local endpoints become the channel's and remote endpoints, when known, the other
    // endpoints.
    Properties localTransportReceiver = localTransport.receiver;
    if (localTransportReceiver != null) {
      chnl.setTransportProtocol(localTransport.getProtocolName(
          localTransportReceiver), localTransport.getProtocolVersion(
          localTransportReceiver));

      // The receive side passes this empty SSL property set instead of properties read from the
      // transport.
      Properties _sslProps = new Properties();
      // In this direction the MSH secure-transport flag still depends on the remote transport's
      // server-secure setting, and needs a remote transport to be set at all.
      if (isMshMessage && remoteTransport != null && remoteTransport.isServerSecureTransport)
      chnl.setMshSecureTransport(true);

      chnl.setTransportSecurity(localTransport.getSecurityProtocolName(
          localTransportReceiver),
                                localTransport.getSecurityProtocolVersion(
          localTransportReceiver),
                                _sslProps,
                                localTransport.getAnchors(
          localTransportReceiver),
                                localTransport.getSecurityPolicy(
          localTransportReceiver));

      // Set the token
      chnl.setSecureTransportToken(_tokenPassword,_tokenUserName);
      chnl.setNrToken(_tokenPassword,_tokenUserName);
      chnl.setDeToken(_tokenPassword,_tokenUserName);

      Properties endPoints = localTransport.endpoints;
      Enumeration e = endPoints.propertyNames();

      while (e.hasMoreElements()) {
        key = (String) e.nextElement();
        String endPointURL = endPoints.getProperty(key);
        chnl.addEndpoint(endPointURL, key);
}

      if(remoteTransport!=null)
      {
        Properties otherEndPoints = remoteTransport.endpoints;

        Enumeration e1 = otherEndPoints.propertyNames();
        while (e1.hasMoreElements()) {
          key = (String) e1.nextElement();
          String endPointURL = otherEndPoints.getProperty(key);
          chnl.addOtherEndpoint(endPointURL, key);
        }
      }
    }
  }

  // Document-exchange settings are found through each delivery channel's docExchangeId; the local
  // one is mandatory like the local transport.
  DocExchangeObject localDocEx = (DocExchangeObject)localPinfo.docExchanges.get(localCh.docExchangeId);
  DocExchangeObject remoteDocEx=null;

  if(remoteCh!=null)
  remoteDocEx = (DocExchangeObject)remotePinfo.docExchanges.get(remoteCh.docExchangeId);

    if (localDocEx == null) {
      _log.error("cpa.noDocExchange",localCh.docExchangeId);
      throw new CpaException(CpaResources.formatString("cpa.noDocExchange",localCh.docExchangeId));
  }

  if(send)
  {
    // On send, reliable messaging is set from the local sender settings, and only when the local
    // exchange enables it.
    if(localDocEx.isReliableMessaging)
  {
    Properties localDocExSender = localDocEx.sender;
    if (localDocExSender != null)
    {
      chnl.setReliableMessaging(localDocEx.getRMRetries(localDocExSender),
                                localDocEx.getRMRetryInterval(localDocExSender),
                                localDocEx.getRMMsgOrderSemantics(localDocExSender));

      chnl.setPersistDuration(localDocEx.getPersistDuration(localDocExSender));
    }
  }
  }
  else
  {
    // On receive, the remote exchange's reliable-messaging flag decides, but retries, retry
    // interval, ordering and persist duration are read from the local receiver settings.
    if((remoteDocEx!=null)&&(remoteDocEx.isReliableMessaging))
  {
    Properties localDocExReceiver = localDocEx.receiver;
      if (localDocExReceiver != null)
    {
    chnl.setReliableMessaging(localDocEx.getRMRetries(localDocExReceiver),
                              localDocEx.getRMRetryInterval(localDocExReceiver),
                              localDocEx.getRMMsgOrderSemantics(localDocExReceiver));

      chnl.setPersistDuration(localDocEx.getPersistDuration(localDocExReceiver));
    }
  }
  }

  // Non-repudiation follows the signer: on send the local sender's protocol, hash, algorithm and
  // certificate, on receive the remote sender's, since that party signed the incoming message.
  if(send)
  {
      Properties localDocExSender = localDocEx.sender;
      if (localDocExSender != null)
    {
      if (isMshMessage && localDocEx.isSenderNonRepudiation)
      chnl.setMshNonRepudiationOfOrigin(true);

      chnl.setNonrepudiation(localDocEx.getNRProtocolName(localDocExSender),
                             localDocEx.getNRProtocolVersion(localDocExSender),
                             localDocEx.getNRHashFunction(localDocExSender),
                             localDocEx.getNRSignatureAlgorithm(localDocExSender),
                             localDocEx.getNRCertificate(localDocExSender));
    }
  }
  else
  {
    if (remoteDocEx != null)
    {
      Properties remoteDocExSender = remoteDocEx.sender;
      if (remoteDocExSender != null)
      {
        if (isMshMessage && remoteDocEx.isSenderNonRepudiation)
          chnl.setMshNonRepudiationOfOrigin(true);

        chnl.setNonrepudiation(remoteDocEx.getNRProtocolName(remoteDocExSender),
                               remoteDocEx.getNRProtocolVersion(remoteDocExSender),
                               remoteDocEx.getNRHashFunction(remoteDocExSender),
                               remoteDocEx.getNRSignatureAlgorithm(remoteDocExSender),

                               remoteDocEx.getNRCertificate(remoteDocExSender));
      }
    }
  }

  // Digital envelope follows the encryption target: on send the remote receiver's protocol,
  // algorithm and certificate, on receive the local receiver's.
  if(send)
  {
    if(remoteDocEx!=null)
  {
    Properties remoteDocExReceiver = remoteDocEx.receiver;
      if (remoteDocExReceiver != null)
    {
      if (isMshMessage && remoteDocEx.isReceiverConfidential)
      chnl.setMshConfidential(1);

    chnl.setDigitalEnvelope(remoteDocEx.getDEProtocolName(remoteDocExReceiver),
                            remoteDocEx.getDEProtocolVersion(remoteDocExReceiver),
                            remoteDocEx.getDEEncryptionAlgorithm(remoteDocExReceiver),
                            remoteDocEx.getDECertificate(remoteDocExReceiver));
    }
  }
  }
  else
  {
      Properties localDocExReceiver = localDocEx.receiver;
      if (localDocExReceiver != null)
    {
      // The MSH confidential flag on receive depends on the remote exchange's receiver setting,
      // not the local one.
      if (isMshMessage && remoteDocEx != null && remoteDocEx.isReceiverConfidential)
        chnl.setMshConfidential(1);
      chnl.setDigitalEnvelope(localDocEx.getDEProtocolName(localDocExReceiver),
                              localDocEx.getDEProtocolVersion(localDocExReceiver),
                              localDocEx.getDEEncryptionAlgorithm(localDocExReceiver),
                              localDocEx.getDECertificate(localDocExReceiver));
    }
  }

  // MSH messages stop here; business characteristics only apply to business-process messages.
  if (isMshMessage)
  return; // below is for the business process

  // Needs the collaboration role and action context from a matched local binding, so
  // default-channel paths skip this. isSecureTransport is read after setTransportSecurity above,
  // so it reflects what that call set.
  if(cRole!=null &&localActionContext!=null)
    chnl.setBusinessCharacteristics(cRole.isNonRepudiationOfOrigin(localActionContext),
                                    cRole.isNonRepudiationOfReceipt(localActionContext),
                                    chnl.isSecureTransport(),
                                    cRole.getConfidential(localActionContext),
                                    cRole.getAuthenticated(localActionContext),
                                    cRole.isAuthorizationRequired(localActionContext),
                                    cRole.getTimeToPerform(localActionContext));
}


  /**
   * Traces the call and then always throws a not-implemented CpaException; no business-process
   * properties are computed.
   */
  public BpProperty getBpProperty(boolean send,
                                  String localPartyId,
                                  String serviceURI,
                                  String action,
                                  String localRole,
                                  String endPointURI)
  throws CpaException {
    /**@todo Implement this com.renmeno.ebxml.cpa.Cpa method*/
    if (_log.isTrace())
      _log.trace("cpa.enter.getBpProperty",localPartyId,serviceURI,action);
    throw new CpaException(CpaResources.formatString("cpa.notImplemented","getBpProperty()"));
  }


  /**
   * Parses the bytes and wraps the resulting document in a CollaborationProtocolAgreement on a new
   * instance; the state of the object unmarshal is called on is left as it was.
   */
  public Cpa unmarshal(byte[] content)
  throws CpaException
  {
    if (_log.isTrace())
      _log.trace("cpa.enter.unmarshal");

    Document cpaDocument = null;
    try
    {
        cpaDocument = parseDocument(content);
    } catch (Exception de)
    {
        // Any parse failure, including a validation problem raised by the SAX handlers below,
        // becomes a CpaException whose message is the resource text, a colon and the cause's
        // message.
        _log.error("cpa.exception.parse",de);
        throw new CpaException(new StringBuffer().append(CpaResources.getResourceProperty("cpa.exception.parse")).append(": ").append(de.getMessage()).toString());
    }
      // The new instance has no cpaId and no token values, so callers set tokens on the returned
      // object before asking it for properties.
      CpaImpl cpaInstance = new CpaImpl();
      cpaInstance._theCpaDoc = new CollaborationProtocolAgreement(cpaDocument);

      return (Cpa)cpaInstance;
  }

  /**
   * Traces the call and always throws a not-implemented CpaException; no serialization back to
   * bytes exists.
   */
  public byte[] marshal(Cpa cpa)
  throws CpaException
  {
    if (_log.isTrace())
      _log.trace("cpa.enter.marshal");

    throw new CpaException(CpaResources.formatString("cpa.notImplemented","marshal(Cpa)"));
  }




  /**
   * Builds a dom4j SAXReader around the Xerces parser, configures it from server properties and
   * reads the whole byte array into a Document in one call.
   */
  public Document parseDocument(byte[] cpaXmlDoc) throws Exception
  {
    SAXReader reader = null;

    ByteArrayInputStream bs = new ByteArrayInputStream(cpaXmlDoc);
    InputSource inSrc = new InputSource(bs);

    // parser to use
    String parser = "org.apache.xerces.parsers.SAXParser";

    // check if we want validating parser
    boolean isValidating = PropertyUtils.isServerProperty(CPA_VALIDATING_PARSER_PROP, true);

    reader = new SAXReader(parser, isValidating);

    // do not resolve external entities declared in the document
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    if (isValidating)
    {
      // get the cpa schema mapping
      String schemaMap = PropertyUtils.getServerProperty("cpa.schemaMapping",
          NS_URI_CPA_2_0);
      // dump the schema mapping
      _log.info("cpa.xmlParser.schemaLocation",NS_URI_CPA_2_0, schemaMap);

      // The value pairs the namespace and the location separated by one space, the format the
      // Xerces property expects.
      reader.setProperty(EXTERNAL_SCHEMA_LOCATION_PROPERTY,
                         NS_URI_CPA_2_0 + " " + schemaMap);
      // Both SAX validation and Xerces schema validation are switched on so the document is
      // checked against the schema mapped above.
      String feature = "http://xml.org/sax/features/validation";
      reader.setFeature(feature, true);
      feature = "http://apache.org/xml/features/validation/schema";
      reader.setFeature(feature, true);

      // With local schema resolution on, a BisEntityResolver is built from the configured
      // location, or with no argument when that property is absent, which is logged as classpath.
      if (PropertyUtils.isServerProperty(CPA_SCHEMA_USELOCAL_VERSION_PROP, false))
      {
        String schemaLocation = PropertyUtils.getServerProperty(
            CPA_LOCAL_SCHEMA_LOCATION_PROP);

        if (schemaLocation != null)
        {
          _log.info("cpa.xmlParser.schemaLocation.local",schemaLocation);
          reader.setEntityResolver(new BisEntityResolver(schemaLocation));
        }
        else
        {
          _log.info("cpa.xmlParser.schemaLocation.local","classpath");
          reader.setEntityResolver(new BisEntityResolver());
        }
      }
    }

    // A fresh instance serves as error handler so that the warning, error and fatalError methods
    // below decide which parser problems abort the read; it holds no document.
    CpaImpl errorHandler = new CpaImpl();
    reader.setErrorHandler(errorHandler);



    // A SAXException thrown by the handler propagates out of read, and unmarshal wraps it as a
    // CpaException.
    return reader.read(inSrc);


  }


 /**
  * Joins two parts with an underscore, e.g. Buyer and urn:svc give Buyer_urn:svc; StringBuffer
  * appends a null argument as the text null rather than failing.
  */
 private String getKey(String str1,String str2)
{
  return new StringBuffer().append(str1).append("_").append(str2).toString();
}


/**
 * Warnings are logged and then thrown, so with this handler any parser warning ends the read the
 * same way an error does.
 */
public void warning(SAXParseException exception)
throws SAXException {
        _log.warn("cpa.xmlParser.warning",String.valueOf(exception.getLineNumber()),
                  exception.getSystemId(),
                  exception.getMessage());
        throw new SAXException(CpaResources.formatString("cpa.xmlParser.warning",
                String.valueOf(exception.getLineNumber()),
                exception.getSystemId(),
                exception.getMessage()));
}

public void error(SAXParseException exception)
throws SAXException {

        // Two exact schema-constraint messages are tolerated: an error whose text equals either
        // one is neither logged nor thrown and parsing continues. Matching uses full string
        // equality, so a parser reporting the same problem in different words ends the read.
        String exception_msg = exception.getMessage();

        String exception_form_msg =
          "Error: constraint 3.x.3: Attribute 'form' cannot appear in element 'attribute'.";
        String exception_attr_msg =
          "Error: constraint 3.x.3: Invalid attribute value for 'namespace' in element 'any': the value 'not ##targetNamespace not ##ds' must match ((##any | ##other) | List of (anyURI | (##targetNamespace | ##local)) ).";
        if(!exception_msg.equals(exception_form_msg) && !exception_msg.equals(exception_attr_msg)){

         _log.error("cpa.xmlParser.error",
                    String.valueOf(exception.getLineNumber()),
                                           exception.getSystemId(),
                                           exception.getMessage());

           throw new SAXException(CpaResources.formatString("cpa.xmlParser.error",
                String.valueOf(exception.getLineNumber()),
                exception.getSystemId(),
                exception.getMessage()));
        }
        }


public void fatalError(SAXParseException exception)
throws SAXException {
        // Fatal errors are always logged with line and system id and then thrown.
        _log.error("cpa.xmlParser.fatal",String.valueOf(exception.getLineNumber()),
                                      exception.getSystemId(),
                                      exception.getMessage());

        throw new SAXException(CpaResources.formatString("cpa.xmlParser.fatal",
                String.valueOf(exception.getLineNumber()),
                exception.getSystemId(),
                exception.getMessage()));
 }

    /**
     * get the class for name
     * @param className The class name to lookup
     * @return Class The class
     */
    static Class classForName(String className){
        try {
            // The checked ClassNotFoundException becomes NoClassDefFoundError so the lookup can
            // run inside the static logger initializer.
            return  Class.forName(className);
        } catch (java.lang.ClassNotFoundException notFound) {
            throw new NoClassDefFoundError( notFound.getMessage() );
        }
    }




}
