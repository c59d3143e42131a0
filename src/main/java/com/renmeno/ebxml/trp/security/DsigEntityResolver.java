/*
 * Resolves entity references met during XML parsing by treating the second argument as a content
 * id of one of the message's payloads, returning that payload's stream, or an empty source when no
 * payload matches or the lookup throws.
 */
package com.renmeno.ebxml.trp.security;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DsigEntityResolver implements EntityResolver {
  private static Logger _log = Logger.getTrpLogger(DsigEntityResolver.class);
  private EBXMLMessage _msg;
  public DsigEntityResolver(EBXMLMessage msg){_msg = msg;}
  public InputSource resolveEntity(String doc,String id){
    if (_log.isTrace()) _log.trace("trp.ebxml.log.0001"
       , "ResolveEntity  on CID="+id+" for messageId=" + _msg.getMessageId());
    try{
      PayloadContainer pCont=_msg.getPayloadContainer(id);
      if (pCont!=null) {
          return new InputSource(pCont.getPayload().getInputStream());
        }else{
          _log.error("trp.ebxml.log.0088",id, _msg.getMessageId());
          // An empty source, unlike returning null, stops the parser from falling back to fetching
          // the id itself.
          return new InputSource(new StringReader(""));
        }
    }catch(Exception ee){
      _log.error("trp.ebxml.log.0001","resolveEntity error failed on cid="+id,ee);
      return new InputSource(new StringReader(""));
    }
  } 
}
