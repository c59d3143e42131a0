/*
 * Builds a lookup index for one collaboration role from a CPA ServiceBinding element, then answers
 * delivery-channel queries against that index. setServiceInfo and setServiceBindingInfo must run
 * first. Each CanSend or CanReceive becomes an ActionBindingObject stored in actionBindings, and
 * its id is filed in an async or sync send/receive table keyed by service and action. Nested pairs
 * also go into syncMappings. The getDeliveryChannel overloads pick a binding by direction and
 * action, check its channel ids against the parent PartyInfoObject's deliveryChannels and
 * transports, and return a Properties bag that the getChannelId-style getters read back. Parsing
 * also writes role entries into the parent's roleMappings table, so it changes state outside this
 * object.
 */
package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.dom4j.Element;

/**
 *
 *  This class define a partner's collaboration role by a CPA object.
 *
 *  This class will hold PartyInfoObject which this class belong to
 *  to access information like DeliveryChannel and Transport, the
 *  PartyInfoObject is the one who holds channel information.
 */

class CollaborationRoleObject implements Serializable,
  CpaXPathConstants {
  private static Logger _log = Logger.getCpaLogger(
    CollaborationRoleObject.class);

  String roleId = null;
  String roleName = null;
  String roleURI = null;
  String roleType = null;

  String serviceURI = null;
  String serviceType = null;

  /**
   * Each of these four tables maps a getKey(service, action) key to a Vector of this-party binding
   * ids. The async tables take a CanSend or CanReceive that has no nested element of the opposite
   * kind; the sync tables take one that has such an element.
   */
  Hashtable asyncSends = new Hashtable();
  Hashtable asyncReceives = new Hashtable();

  Hashtable syncSends = new Hashtable();
  Hashtable syncReceives = new Hashtable();

  // key : outer action + ":" + nested action, value : nested binding's ActionBindingObject
  Hashtable syncMappings = new Hashtable();

  // key : this action binding ID, value : ActionBindingObject
  Hashtable actionBindings = new Hashtable();

  // key : this action binding ID, value : other party's action binding ID
  Properties bindingIds = new Properties();

  /**
   * The parent supplies key building, the default channel and the deliveryChannels and transports
   * tables used to test channels; parsing writes roleMappings entries into it.
   */
  private PartyInfoObject _pinfo = null;

  /**
   * These are the property names in the bag returned by getDeliveryChannel, and the matching
   * getters read the same names back, so both sides must change together.
   */
  private static final String CHANNELID = "ChannelId";
  private static final String THISBINDINGID = "ThisPartyBindingId";
  private static final String REMOTEBINDINGID = "RemotePartyBindingId";
  private static final String BISTXCHARACTERISTICS =
    "BusinessTransactionCharacteristics";

  /**
   * Service fields start null. setServiceInfo must be called before setServiceBindingInfo, because
   * processCanSendOrReceive copies serviceURI into each binding it builds.
   */
  CollaborationRoleObject(PartyInfoObject parent, String id, String name,
    String uri, String type) {
    this._pinfo = parent;
    this.roleId = id;
    this.roleName = name;
    this.roleURI = uri;
    this.roleType = type;
  }

  public void setServiceInfo(String service, String type) {
    this.serviceURI = service;
    this.serviceType = type;
  }

  /**
   * The XPath selects only direct CanSend and CanReceive children; their nested children are
   * handled inside the loop. A repeated top-level ThisPartyActionBinding id throws CpaException
   * only when the cpa.validating.parser server property is true, which is its default here.
   * Otherwise the first binding object stays registered under that id.
   */
  public void setServiceBindingInfo(Element sbElem) throws CpaException {
    // XPath query
    List sendOrReceiveList = sbElem.selectNodes(
      "./tp:CanSend|./tp:CanReceive");

    ActionBindingObject aObj = null;
    String key = null;

    for (java.util.Iterator iter = sendOrReceiveList.iterator();
      iter.hasNext();) {

      Element sendOrReceive = (Element)iter.next();
      boolean canSend = false;
      // Any selected child that is not tp:CanSend is treated as a CanReceive.
      if (sendOrReceive.getQualifiedName().equals("tp:CanSend")) {
        canSend = true;
      } else {
        canSend = false;
      }
      // The action used from here on may come from an ActionContext rather than the binding's
      // action attribute.
      aObj = this.processCanSendOrReceive(sendOrReceive);

      _pinfo.roleMappings.put(this._pinfo.getKey(this.serviceURI, aObj.action),
        this.roleURI);

      // Check duplication of 'id' attribute of ThisPartyActionBinding
      if (actionBindings.get(aObj.thisBindingId) == null) {
        actionBindings.put(aObj.thisBindingId, aObj);
      } else {
        boolean isValidating = PropertyUtils.isServerProperty(
          "cpa.validating.parser", true);
        if (isValidating) {
          throw new CpaException("tp:" +
            "ThisPartActionBinding's id attribute MUST NOT be duplicate. " +
            "Check your CPA. id attribute's value is '" + aObj.thisBindingId + "'");
        }
      }

      // Only a binding with an OtherPartyActionBinding gets a bindingIds entry, which maps this id
      // to the remote id.
      if (aObj.remoteBindingId != null) {
        key = this._pinfo.getKey(this.serviceURI, aObj.action) + "_" +
          aObj.thisBindingId;
        this.bindingIds.setProperty(aObj.thisBindingId, aObj.remoteBindingId);
      }

      // A CanSend with nested CanReceive elements is a synchronous exchange. The outer id goes
      // into syncSends. Each nested binding goes into actionBindings and into syncMappings under
      // getKey(sendAction, nestedAction); for example, outer action Order with nested action Ack
      // is stored under getKey("Order", "Ack").
      if (canSend == true) {
        List sendReceiveList = sendOrReceive.selectNodes(
          "./tp:CanReceive");
        if (sendReceiveList == null || sendReceiveList.size() == 0) {
          this.saveSendOrReceive(aObj, this.asyncSends);

          _pinfo.roleMappings.put(this._pinfo.getKey(aObj.serviceURI, aObj.action),
            this.roleURI);
        } else {

          this.saveSendOrReceive(aObj, this.syncSends);

          String sendAction = aObj.action;

          for (Iterator iter1 = sendReceiveList.iterator();
            iter1.hasNext();) {

            Element sendReceive = (Element)iter1.next();

            aObj = this.processCanSendOrReceive(sendReceive);

            // key = canSend's action + ":" + nested canReceive's action
            this.actionBindings.put(aObj.thisBindingId, aObj);
            // This key pairs two actions with no service in it; the MsProperty overload of
            // getDeliveryChannel builds its lookup key the same way.
            this.syncMappings.put(this._pinfo.getKey(sendAction, aObj.action),
              aObj);

            _pinfo.roleMappings.put(this._pinfo.getKey(aObj.serviceURI, aObj.action),
              this.roleURI);
          }
        }
      } else {
        // This mirrors the send branch: a CanReceive with nested CanSend elements goes into
        // syncReceives, and each nested reply is keyed by getKey(receiveAction, nestedAction).
        List receiveSendList = sendOrReceive.selectNodes(
          "./tp:CanSend");

        if (receiveSendList == null || receiveSendList.size() == 0) {
          this.saveSendOrReceive(aObj, this.asyncReceives);

          _pinfo.roleMappings.put(this._pinfo.getKey(aObj.serviceURI, aObj.action),
            this.roleURI);
        } else {
          this.saveSendOrReceive(aObj, this.syncReceives);

          String receiveAction = aObj.action;

          for (Iterator iter1 = receiveSendList.iterator();
            iter1.hasNext();) {

            Element receiveSend = (Element)iter1.next();

            aObj = this.processCanSendOrReceive(receiveSend);

            // key = canReceive's action + ":" + nested canSend's action
            this.actionBindings.put(aObj.thisBindingId, aObj);
            this.syncMappings.put(this._pinfo.getKey(receiveAction, aObj.action),
              aObj);

            _pinfo.roleMappings.put(this._pinfo.getKey(aObj.serviceURI, aObj.action),
              this.roleURI);
          }
        }
      }
    }
  }

  /**
   * Appends the binding id to the Vector for its service/action key, creating the Vector on first
   * use. One action can therefore list several bindings in processing order, and
   * getDeliveryChannel tries them in that order.
   */
  private void saveSendOrReceive(ActionBindingObject aObj,
    Hashtable sendOrReceiveTable) {

    String key = this._pinfo.getKey(aObj.serviceURI, aObj.action);
    Vector ids = new Vector();

    if (sendOrReceiveTable.containsKey(key)) {
      ids = (Vector)sendOrReceiveTable.get(key);
      ids.addElement(aObj.thisBindingId);
    } else {
      ids.addElement(aObj.thisBindingId);
    }
    sendOrReceiveTable.put(this._pinfo.getKey(aObj.serviceURI, aObj.action),
      ids);
  }

  /**
   * The ThisPartyActionBinding child is read without a null check, so every CanSend or CanReceive
   * passed in must contain one.
   */
  private ActionBindingObject processCanSendOrReceive(Element sendOrReceive) {
    // XPath query
    Element thisActionBinding =
      (Element)sendOrReceive.selectSingleNode(
        "./tp:ThisPartyActionBinding");

    String action = thisActionBinding.attributeValue("action");
    String thisBindingId = thisActionBinding.attributeValue("id");

    String remoteBindingId = null;

    Element remoteActionBinding =
      (Element)sendOrReceive.selectSingleNode(
        "./tp:OtherPartyActionBinding");
    // The remote id is the element's text, or null when no OtherPartyActionBinding is present.
    if (remoteActionBinding != null) {
      remoteBindingId = remoteActionBinding.getText();
    }

    Element actionContext =
      (Element)thisActionBinding.selectSingleNode(
        "./tp:ActionContext");

    // When an ActionContext is present, its requestOrResponseAction replaces the action attribute,
    // so every table is keyed by that action instead.
    if (actionContext != null) {
      action = actionContext.attributeValue("requestOrResponseAction");
    }

    List channels = thisActionBinding.selectNodes(
      "./tp:ChannelId");

    // Channel ids keep document order. getDeliveryChannel(String) returns index 0, and the
    // endpoint and protocol searches try the ids in this order.
    String[] channelIds = new String[channels.size()];
    int i = 0;
    for (java.util.Iterator iterCh = channels.iterator();
      iterCh.hasNext();) {

      Element channel = (Element)iterCh.next();
      channelIds[i] = channel.getText();
      i++;
    }

    ActionBindingObject aObj = new ActionBindingObject(this.serviceURI,
      thisBindingId, remoteBindingId, action,
      channelIds);

    Element busTranChars =
      (Element)thisActionBinding.selectSingleNode(
        "./tp:BusinessTransactionCharacteristics");
    // Characteristics are attached only when the element exists.
    if (busTranChars != null) {
      aObj.setBusinessTransactionCharacteristics(busTranChars);
    }

    return aObj;
  }

  /**
   * Checks the async table before the sync table, and binding ids in stored order. It stops at the
   * first binding whose channel list matches endPointURI; when endPointURI is null, any channel
   * matches. A null role skips the tables and returns only the parent's default channel, with no
   * binding ids or binding object. The result is null when nothing matches.
   */
  public Properties getDeliveryChannel(boolean send,
    String role, String service, String action, String endPointURI) {

    if (_log.isTrace()) {
      _log.trace(
        "cpa.CollaborationRoleObject.getDeliveryChannel",
        String.valueOf(send), (role != null && !role.equals("")
        ) ? role : "none",
        service + ":" + action,
        endPointURI);
    }

    Properties dcProp = null;

    String channelId = null;
    Vector ids = new Vector();
    String[] channels;
    ActionBindingObject aObj = null;

    if (role == null) {
      channelId = _pinfo.getDefaultChannel(service, action);
      if (channelId != null) {
        dcProp = new Properties();
        dcProp.setProperty(this.CHANNELID, channelId);
      }
      return dcProp;
    }

    if (send == true) {

      // query CollaborationRoleObject
      ids = (Vector)this.asyncSends.get(
        this._pinfo.getKey(service, action));
      if (ids != null) {
        for (int i = 0; i < ids.size(); i++) {
          String id = (String)ids.elementAt(i);
          aObj = (ActionBindingObject)this.actionBindings.get(id);
          channels = aObj.channelIds;
          channelId = this.getTheChannelId(channels, endPointURI);
          if (channelId != null) {
            break;
          }
        }
      }

      if (channelId == null) {
        ids = (Vector)this.syncSends.get(
          this._pinfo.getKey(service, action));
        if (ids != null) {
          for (int i = 0; i < ids.size(); i++) {
            String id = (String)ids.elementAt(i);
            aObj = (ActionBindingObject)this.actionBindings.get(id);
            channels = aObj.channelIds;
            channelId = this.getTheChannelId(channels, endPointURI);
            if (channelId != null) {
              break;
            }
          }
        }
      }
    } else {
      // send==false
      ids = (Vector)this.asyncReceives.get(
        this._pinfo.getKey(service, action));

      if (ids != null) {
        for (int i = 0; i < ids.size(); i++) {
          String id = (String)ids.elementAt(i);
          aObj = (ActionBindingObject)this.actionBindings.get(id);
          channels = aObj.channelIds;
          channelId = this.getTheChannelId(channels, endPointURI);
          if (channelId != null) {
            break;
          }
        }
      }

      if (channelId == null) {
        ids = (Vector)this.syncReceives.get(
          this._pinfo.getKey(service, action));
        if (ids != null) {
          for (int i = 0; i < ids.size(); i++) {
            String id = (String)ids.elementAt(i);
            aObj = (ActionBindingObject)this.actionBindings.get(id);
            channels = aObj.channelIds;
            channelId = this.getTheChannelId(channels, endPointURI);
            channelId = this.getTheChannelId(channels, endPointURI);
            if (channelId != null) {
              break;
            }
          }
        }
      }
    }

    // aObj is the binding whose channel matched. The bag also holds that object itself, under the
    // characteristics name, for getActionContext to cast back.
    if (channelId != null) {
      dcProp = new Properties();
      dcProp.setProperty(this.CHANNELID, channelId);
      dcProp.setProperty(this.THISBINDINGID, aObj.thisBindingId);
      if (aObj.remoteBindingId != null) {
        dcProp.setProperty(this.REMOTEBINDINGID, aObj.remoteBindingId);
      }
      dcProp.put(this.BISTXCHARACTERISTICS, aObj);
    }
    return dcProp;
  }

  /**
   * Runs the same search as the endpoint overload but matches channels by transport protocol
   * index. An index outside TRANSPORT_PROTOCOL_TYPES matches any channel, so -1 returns
   * channelIds[0] of the first listed binding that has a channel.
   */
  public Properties getDeliveryChannel(boolean send,
    String role, String service, String action, int transportProtocolType) {

    if (_log.isTrace()) {
      _log.trace(
        "cpa.CollaborationRoleObject.getDeliveryChannel.2",
        String.valueOf(send),
        (role != null && !role.equals("") ) ? role : "none",
        service + ":" + action,
        (transportProtocolType >= 0 && transportProtocolType < Cpa.TRANSPORT_PROTOCOL_TYPES.length)
          ? Cpa.TRANSPORT_PROTOCOL_TYPES[transportProtocolType] : "Not valid transportType");
    }

    Properties dcProp = null;

    String channelId = null;
    Vector ids = new Vector();
    String[] channels;
    ActionBindingObject aObj = null;

    if (role == null) {
      channelId = _pinfo.getDefaultChannel(service, action);
      if (channelId != null) {
        dcProp = new Properties();
        dcProp.setProperty(this.CHANNELID, channelId);
      }
      return dcProp;
    }

    if (send == true) {

      // query CollaborationRoleObject
      ids = (Vector)this.asyncSends.get(
        this._pinfo.getKey(service, action));
      if (ids != null) {
        for (int i = 0; i < ids.size(); i++) {
          String id = (String)ids.elementAt(i);
          aObj = (ActionBindingObject)this.actionBindings.get(id);
          channels = aObj.channelIds;
          channelId = this.getTheChannelId(channels, transportProtocolType);
          if (channelId != null) {
            break;
          }
        }
      }

      if (channelId == null) {
        ids = (Vector)this.syncSends.get(
          this._pinfo.getKey(service, action));
        if (ids != null) {
          for (int i = 0; i < ids.size(); i++) {
            String id = (String)ids.elementAt(i);
            aObj = (ActionBindingObject)this.actionBindings.get(id);
            channels = aObj.channelIds;
            channelId = this.getTheChannelId(channels, transportProtocolType);
            if (channelId != null) {
              break;
            }
          }
        }
      }
    } else {
      // send==false
      ids = (Vector)this.asyncReceives.get(
        this._pinfo.getKey(service, action));

      if (ids != null) {
        for (int i = 0; i < ids.size(); i++) {
          String id = (String)ids.elementAt(i);
          aObj = (ActionBindingObject)this.actionBindings.get(id);
          channels = aObj.channelIds;
          channelId = this.getTheChannelId(channels, transportProtocolType);
          if (channelId != null) {
            break;
          }
        }
      }

      if (channelId == null) {
        ids = (Vector)this.syncReceives.get(
          this._pinfo.getKey(service, action));
        if (ids != null) {
          for (int i = 0; i < ids.size(); i++) {
            String id = (String)ids.elementAt(i);
            aObj = (ActionBindingObject)this.actionBindings.get(id);
            channels = aObj.channelIds;
            channelId = this.getTheChannelId(channels, transportProtocolType);
            channelId = this.getTheChannelId(channels, transportProtocolType);
            if (channelId != null) {
              break;
            }
          }
        }
      }
    }

    if (channelId != null) {
      dcProp = new Properties();
      dcProp.setProperty(this.CHANNELID, channelId);
      dcProp.setProperty(this.THISBINDINGID, aObj.thisBindingId);
      if (aObj.remoteBindingId != null) {
        dcProp.setProperty(this.REMOTEBINDINGID, aObj.remoteBindingId);
      }
      dcProp.put(this.BISTXCHARACTERISTICS, aObj);
    }
    return dcProp;
  }

  /**
   * Looks a binding up directly by its own id and takes its first channel, so the binding must
   * have at least one ChannelId. The result is null for an unknown id.
   */
  public Properties getDeliveryChannel(String bindingId) {
    Properties dcProp = null;

    ActionBindingObject aObj =
      (ActionBindingObject)this.actionBindings.get(bindingId);

    if (aObj != null) {
      dcProp = new Properties();
      dcProp.setProperty(this.CHANNELID, aObj.channelIds[0]);
      dcProp.setProperty(this.THISBINDINGID, aObj.thisBindingId);
      if (aObj.remoteBindingId != null) {
        dcProp.setProperty(this.REMOTEBINDINGID,
          aObj.remoteBindingId);
      }
      dcProp.put(this.BISTXCHARACTERISTICS,
        aObj);
    }

    return dcProp;
  }

  /**
   * These getters read the bag built by getDeliveryChannel and return null for an absent key.
   * Examples are the remote id of a binding without OtherPartyActionBinding, or either binding id
   * in a default-channel result.
   */
  public String getChannelId(Properties prop) {
    return prop.getProperty(this.CHANNELID);
  }

  public String getRemoteBindingId(Properties prop) {
    return prop.getProperty(this.REMOTEBINDINGID);
  }

  public String getThisBindingId(Properties prop) {
    return prop.getProperty(this.THISBINDINGID);
  }

  public ActionBindingObject getActionContext(Properties prop) {
    return (ActionBindingObject)prop.get(this.BISTXCHARACTERISTICS);
  }

  /**
   * These delegate straight to the given binding. A null argument, such as getActionContext
   * returns for a default-channel result, throws NullPointerException.
   */
  public boolean isNonRepudiationOfOrigin(ActionBindingObject aObj) {
    return aObj.isNonRepudiationOfOrigin();
  }

  public boolean isNonRepudiationOfReceipt(ActionBindingObject aObj) {
    return aObj.isNonRepudiationOfReceipt();
  }

  public int getConfidential(ActionBindingObject aObj) {
    return aObj.getConfidential();
  }

  public int getAuthenticated(ActionBindingObject aObj) {
    return aObj.getAuthenticated();
  }

  public boolean isAuthorizationRequired(ActionBindingObject aObj) {
    return aObj.isAuthorizationRequired();
  }

  public int getTimeToPerform(ActionBindingObject aObj) {
    return aObj.getTimeToPerform();
  }

  /**
   * Returns the first channel whose transport has endPointURI, or the first channel when
   * endPointURI is null. It returns null for an empty array or when no channel matches.
   */
  private String getTheChannelId(String[] channels, String endPointURI) {

    String channelId = null;

    int j;
    for (j = 0; j < channels.length; j++) {
      channelId = null;

      for (j = 0; j < channels.length; j++) {
        if (endPointURI == null) {
          channelId = channels[j];
          break;
        } else {
          if (isValidDeliveryChannel(channels[j], endPointURI)) {
            channelId = channels[j];
            break;
          }
        }
      }

      return channelId;
    }
    return channelId;
  }

  /**
   * Returns the first channel whose transport receiver's protocol name equals
   * TRANSPORT_PROTOCOL_TYPES[type]; for example, 1 matches "HTTP". An out-of-range type returns
   * channels[0] without any check, and an empty array gives null.
   */
  private String getTheChannelId(String[] channels, int transportProtocolType) {

    String channelId = null;

    int j;
    for (j = 0; j < channels.length; j++) {
      channelId = null;
      if (transportProtocolType < 0 ||
        transportProtocolType >= Cpa.TRANSPORT_PROTOCOL_TYPES.length) {
        channelId = channels[j];
        break;
      } else {
        if (isValidDeliveryChannel(channels[j], transportProtocolType)) {
          channelId = channels[j];
          break;
        }
      }
    }
    return channelId;
  }

  /**
   * A channel id missing from the parent's deliveryChannels, or a transportId missing from its
   * transports, is logged as an error and counts as no match rather than an exception.
   */
  private boolean isValidDeliveryChannel(String channelId, String endPointURI) {
    DeliveryChannelObject dcObj = (DeliveryChannelObject)this._pinfo.deliveryChannels.get(channelId);

    if (dcObj == null) {
      _log.error("cpa.channelNotFound", channelId);
      return false;
    }

    TransportObject trObj = (TransportObject)this._pinfo.transports.get(dcObj.transportId);

    if (trObj == null) {
      _log.error("cpa.transportNotFound", dcObj.transportId);
      return false;
    }

    if (trObj.hasEndPointURI(endPointURI)) {
      return true;
    }

    return false;
  }

  /**
   * This relies on getTheChannelId having already range-checked transportProtocolType. Only the
   * receiver side is compared, so a transport with no receiver never matches.
   */
  private boolean isValidDeliveryChannel(String channelId, int transportProtocolType) {
    DeliveryChannelObject dcObj = (DeliveryChannelObject)this._pinfo.deliveryChannels.get(channelId);

    if (dcObj == null) {
      _log.error("cpa.channelNotFound", channelId);
      return false;
    }

    TransportObject trObj = (TransportObject)this._pinfo.transports.get(dcObj.transportId);

    if (trObj == null) {
      _log.error("cpa.transportNotFound", dcObj.transportId);
      return false;
    }

    if (trObj.receiver != null) {
      String protocolName = trObj.getProtocolName(trObj.receiver);
      if (protocolName != null && protocolName.equals(Cpa.TRANSPORT_PROTOCOL_TYPES[transportProtocolType])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks up the nested half of a synchronous exchange. The action of the earlier message in
   * msProp and the requested action form the same syncMappings key that parsing stored. send and
   * service matter only on the null-role default path, and the result is null when no pair
   * matches.
   */
  public Properties getDeliveryChannel(boolean send, String role,
    String service, String action, MsProperty msProp) {

    Properties dcProp = null;

    String channelId = null;

    if (role == null) {
      channelId = _pinfo.getDefaultChannel(service, action);
      if (channelId != null) {
        dcProp = new Properties();
        dcProp.setProperty(this.CHANNELID, channelId);
      }
      return dcProp;
    }

    String oldAction = msProp.getAction();
    ActionBindingObject aObj = (ActionBindingObject)this.syncMappings.get(this._pinfo.getKey(oldAction, action));

    if (aObj != null) {
      dcProp = new Properties();
      dcProp.setProperty(this.CHANNELID, aObj.getChannelId());
      dcProp.setProperty(this.THISBINDINGID, aObj.thisBindingId);
      if (aObj.remoteBindingId != null) {
        dcProp.setProperty(this.REMOTEBINDINGID, aObj.remoteBindingId);
      }
      dcProp.put(this.BISTXCHARACTERISTICS, aObj);
    }
    return dcProp;
  }
}
