package com.renmeno.ebxml.trp.utils;

/**
 * A simple identifying interface that indicates that the object in fact is part
 * of the TRP.
 */
public interface TRPMessage {

  /**
   * Gets the message id
   *
   * @return the message id of this message
   */
  public String getMessageId();

  /**
   * Gets the conversation id
   *
   * @return the conversation id of this message
   */
  public String getConversationId();

  /**
   * Gets the unique id
   *
   * @return the unique id of this message
   */
  public String getUniqueId();

  /**
   * Gets the type of this message.
   *
   * @return the message type
   */
  public String getType();

}
