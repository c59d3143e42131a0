/*
 * Resolves the transport's pluggable handlers and listeners by passing a configuration key and an
 * expected interface name to BisLoader.getInstance, then casting the result to that interface. The
 * factory holds no state, so any instance serves every getter. Each getter turns a BISException
 * into a TRPException that carries only its message. Only the receiver, sender, one-way and
 * request-response getters reject a null result; the other five hand null back to the caller.
 */
package com.renmeno.ebxml.trp.utils;

import com.renmeno.ebxml.trp.msh.NrHandler;
import com.renmeno.ebxml.trp.msh.ReceiverHandler;
import com.renmeno.ebxml.trp.msh.RmHandler;
import com.renmeno.ebxml.trp.msh.SenderHandler;
import com.renmeno.ebxml.trp.security.KeyStoreHandler;
import com.renmeno.ebxml.trp.security.SMIMEHandler;
import com.renmeno.ebxml.trp.security.SSLHandler;
import com.renmeno.ebxml.utils.BISException;
import com.renmeno.ebxml.utils.BisLoader;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;

/**
 * A class to assist in the loading of modules programatically. Also allows
 * for the implementation of components to easily be changed in a single
 * location.
 */
public class TRPFactory {

  // Key to specify the ReceiverHandler
  public static final String RECEIVER_HANDLER_KEY = "TRP.ReceiverHandler";
  /**
   * The interface names are plain strings, so renaming or moving a handler type will not update
   * them; each must stay equal to the fully qualified name of the type its getter casts to.
   */
  public static final String RECEIVER_HANDLER_INTERFACE = "com.renmeno.ebxml.trp.msh.ReceiverHandler";

  // Key to specify the SenderHandler
  public static final String SENDER_HANDLER_KEY = "TRP.SenderHandler";
  public static final String SENDER_HANDLER_INTERFACE = "com.renmeno.ebxml.trp.msh.SenderHandler";

  // Key to specify the server thread
  public static final String SERVER_THREAD_KEY = "TRP.ServerThread";
  /**
   * The server thread is requested only as java.lang.Runnable, so any runnable class bound to this
   * key passes the cast.
   */
  public static final String SERVER_THREAD_INTERFACE = "java.lang.Runnable";

  // Key to specify the NR handler
  public static final String NR_KEY = "NR";
  public static final String NR_INTERFACE = "com.renmeno.ebxml.trp.msh.NrHandler";

  // Key to specify the RM handler
  public static final String RM_KEY = "RM";
  public static final String RM_INTERFACE = "com.renmeno.ebxml.trp.msh.RmHandler";

  // Key to specify the SSL handler
  public static final String SSL_KEY = "TRP.SSL";
  public static final String SSL_INTERFACE = "com.renmeno.ebxml.trp.security.SSLHandler";

  // Key to specify the SMIME handler
  public static final String SMIME_KEY = "TRP.SMIME";
  public static final String SMIME_INTERFACE = "com.renmeno.ebxml.trp.security.SMIMEHandler";

  // Key to specify the KeyStore Handler
  public static final String KEYSTORE_KEY = "TRP.KEYSTORE";
  public static final String KEYSTORE_INTERFACE = "com.renmeno.ebxml.trp.security.KeyStoreHandler";

  // Key to specify the OneWayListener
  public static final String ONEWAYLISTENER_KEY = "TRP.ONEWAYLISTENER";
  public static final String ONEWAYLISTENER_INTERFACE = "javax.xml.messaging.OnewayListener";

  // Key to specify the ReqRespListener
  public static final String REQRESPLISTENER_KEY = "TRP.REQRESPLISTENER";
  public static final String REQRESPLISTENER_INTERFACE = "javax.xml.messaging.ReqRespListener";

  /**
   * Creates a TRPFactory.
   *
   */
  protected TRPFactory() {
  }

  /**
   * Creates a new TRPFactory
   *
   */
  public static TRPFactory newInstance() throws TRPException {
    // The constructor is protected, so a subclass can override getters to swap implementations,
    // but this method always builds the base class.
    return new TRPFactory();
  }

  /**
   * Gets the ReceiverHandler
   *
   */
  public ReceiverHandler getReceiverHandler() throws TRPException {

    try {
      // If the loaded object does not implement ReceiverHandler, the cast throws
      // ClassCastException, which the catch below does not handle because it only takes
      // BISException.
      ReceiverHandler rh = (ReceiverHandler) BisLoader.getInstance(
          RECEIVER_HANDLER_KEY, RECEIVER_HANDLER_INTERFACE);

      // A null result becomes a TRPException naming the key; thrown inside the try, it is not a
      // BISException, so it leaves the method unchanged rather than being re-wrapped.
      if (rh == null)
        throw new TRPException("Unable to load configuration: "
            + RECEIVER_HANDLER_KEY);
      return rh;
    } catch (BISException be) {
      // Only the message survives, since the string constructor sets no nested exception, so
      // getNextException on the thrown TRPException returns null and the loader's stack is lost.
      throw new TRPException(be.getMessage());
    }
  }

  /**
   * Gets the SenderHandler
   *
   */
  public SenderHandler getSenderHandler() throws TRPException {

    try {
      SenderHandler sh = (SenderHandler) BisLoader.getInstance(
          SENDER_HANDLER_KEY, SENDER_HANDLER_INTERFACE);

      if (sh == null)
        throw new TRPException("Unable to load configuration: "
            + SENDER_HANDLER_KEY);
      return sh;
    } catch (BISException be) {
      // Unlike most getters here, the sender and RM getters also print the loader failure's stack
      // trace before wrapping it.
      be.printStackTrace();
      throw new TRPException(be.getMessage());
    }
  }

  public Runnable getThreadRunnable() throws TRPException {

    try {
      Runnable run = (Runnable) BisLoader.getInstance(SERVER_THREAD_KEY,
          SERVER_THREAD_INTERFACE);
      // There is no null check, so a null from getInstance reaches the caller as null.
      return run;
    } catch (BISException be) {
      throw new TRPException(be.getMessage());
    }
  }

  public NrHandler getNrHandler() throws TRPException {

    try {
      NrHandler nrh = (NrHandler) BisLoader.getInstance(NR_KEY, NR_INTERFACE);
      // The NR, RM, SSL, S/MIME and keystore getters likewise return null unchecked, so callers
      // must test the result themselves.
      return nrh;
    } catch (BISException be) {
      throw new TRPException(be.getMessage());
    }
  }

  public RmHandler getRmHandler() throws TRPException {

    try {
      RmHandler rmh = (RmHandler) BisLoader.getInstance(RM_KEY, RM_INTERFACE);
      return rmh;
    } catch (BISException be) {
      be.printStackTrace();
      throw new TRPException(be.getMessage());
    }
  }

  public SSLHandler getSSLHandler() throws TRPException {

    try {
      SSLHandler sslh = (SSLHandler) BisLoader.getInstance(SSL_KEY,
          SSL_INTERFACE);
      return sslh;
    } catch (BISException be) {
      throw new TRPException(be.getMessage());
    }
  }

  public SMIMEHandler getSMIMEHandler() throws TRPException {

    try {
      SMIMEHandler smh = (SMIMEHandler) BisLoader.getInstance(SMIME_KEY,
          SMIME_INTERFACE);
      return smh;
    } catch (BISException be) {
      throw new TRPException(be.getMessage());
    }
  }

  public KeyStoreHandler getKeyStoreHandler() throws TRPException {

    try {
      KeyStoreHandler ksh = (KeyStoreHandler) BisLoader.getInstance(
          KEYSTORE_KEY, KEYSTORE_INTERFACE);
      return ksh;
    } catch (BISException be) {
      throw new TRPException(be.getMessage());
    }
  }

  /**
   * Gets the OnewayListener
   */
  public OnewayListener getOneWayListener() throws TRPException {

    try {
      OnewayListener owl = (OnewayListener) BisLoader.getInstance(
          ONEWAYLISTENER_KEY, ONEWAYLISTENER_INTERFACE);

      // The listener getters keep the same rule as the receiver and sender: null is reported as a
      // missing configuration for the key.
      if (owl == null)
        throw new TRPException("Unable to load configuration: "
            + ONEWAYLISTENER_KEY);
      return owl;
    } catch (BISException be) {
      throw new TRPException(be.getMessage());
    }
  }

  /**
   * Gets the ReqRespListener
   */
  public ReqRespListener getReqRespListener() throws TRPException {

    try {
      ReqRespListener rrl = (ReqRespListener) BisLoader.getInstance(
          REQRESPLISTENER_KEY, REQRESPLISTENER_INTERFACE);

      if (rrl == null)
        throw new TRPException("Unable to load configuration: "
            + REQRESPLISTENER_KEY);
      return rrl;
    } catch (BISException be) {
      throw new TRPException(be.getMessage());
    }
  }
}
