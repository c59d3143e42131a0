package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class for the specific ebXML SOAP elements.
 * Each specific SOAP element should contain fields for each of its child
 * elements and attributes, and name them in {@link #getElementClassFields}
 * and {@link #getAttributeClassFields} so the reflection based methods of
 * this class can find them.  Attribute fields should be of type
 * {@link com.renmeno.ebxml.trp.packaging.Attribute}, and element fields should
 * be of type <tt>EBXMLElement</tt>.
 * <p>
 * If an element doesn't have children elements but contains character data, that
 * data should be returned by the {@link #getCharacterData} override.  If it has
 * both children and character data, only the children are written.
 * <p>
 * Each element needs to implement {@link #verify} to make sure it is correct
 * before writing.
 */
public abstract class EBXMLElement
   implements Serializable
{
   static Class ebxmlElementClass;
   /**
    * The logger is created while the class initializes, and ebxmlElementClass is filled as a side
    * effect.
    */
   private static Logger _log = Logger.getTrpLogger(ebxmlElementClass==null ? (ebxmlElementClass=loadClass("com.renmeno.ebxml.trp.packaging.EBXMLElement")) : ebxmlElementClass);
   static Class errorListClass;
   static Class writerClass;
   static Class integerClass;
   static Class stringWriterClass;

   /**
    * Creates an attribute in the ebXML namespace.
    * @param name the attribute name
    * @param value the attribute value
    * @return the attribute
    */
   public static Attribute getEBXMLAttr(String name, String value) {
      return Attribute.getAttribute(name, value, TRPConstants.NS_EBXML);
   }

   /**
    * Return the DOM node name of the element, used by the {@link #writeTo(Writer,Integer)}
    * and {@link #toSOAPMessage} methods.
    * @return the DOM node name
    */
   public abstract String getNodeName();

   /**
    * Implemented by elements with only character data within their tags.
    * It is only used when {@link #getElementClassFields} returns <tt>null</tt>.
    * @return the DOM character data
    */
   public String getCharacterData() {
      // Null means the element has no text, and it is written self-closing unless it has
      // attributes.
      return null;
   }

   /**
    * If the current element has subfields of the <tt>EBXMLElement</tt> class,
    * the name of each field should be returned by this method.  The elements
    * are written in the order of this list.
    * <p>
    * This method is also used by the {@link #verifyAll}, {@link #buildErrorList},
    * {@link #dump} and {@link #toSOAPMessage} methods to recursively call them
    * on lower-level elements of the class.
    * @return an array of element field names
    */
   public String[] getElementClassFields() {
      // Null, not an empty array, is what lets getCharacterData be used. An empty array makes
      // writeTo write no content and so a self-closing tag.
      return null;
   }

   /**
    * If the current element has subfields of the <tt>Attribute</tt> class,
    * the name of each field should be returned by this method.  The attributes
    * are written in the order of this list.
    * @return an array of attribute field names
    */
   public String[] getAttributeClassFields() {
      return null;
   }

   /**
    * Builds a list of errors for this element by calling <tt>buildErrorList</tt>
    * on every non-null child element named by {@link #getElementClassFields}.
    * @param errList the <tt>ErrorList</tt> to append error objects to
    * @throws TRPSOAPException if a child element could not be processed
    * @see com.renmeno.ebxml.trp.packaging.ErrorList
    */
   public void buildErrorList(ErrorList errList)
      throws TRPSOAPException
   {
      try {
         Class theClass = this.getClass();
         String[] elementClassFields = this.getElementClassFields();
         if (elementClassFields != null) {
            for (int ii=0; ii<elementClassFields.length; ii++) {
               // getDeclaredField sees only fields declared by the concrete class, not ones it
               // inherits. The field is read without setAccessible, so it must be reachable from
               // this class; a private field fails with IllegalAccessException and reaches the
               // caller as the TRPSOAPException below.
               Field theField = theClass.getDeclaredField(elementClassFields[ii]);
               Class fieldType = theField.getType();
               // The Class objects are looked up once and cached in static fields. A class that
               // cannot be loaded raises NoClassDefFoundError, which the Throwable clause below
               // turns into a TRPSOAPException.
               Class[] methodArg = new Class[] {(errorListClass==null ? (errorListClass=loadClass("com.renmeno.ebxml.trp.packaging.ErrorList")) : errorListClass)};
               // The method is looked up on the declared field type, but invoke dispatches on the
               // runtime object, so an override in a subclass of that type is the one that runs.
               Method errMethod = fieldType.getMethod("buildErrorList", methodArg);
               Object obj = theField.get(this);
               if (obj != null && errMethod != null) {
                  Object[] arg = new Object[] {errList};
                  errMethod.invoke(obj, arg);
               }
            }
         }
      }
      catch (InvocationTargetException ee) {
         Throwable tt = ee.getTargetException();
         if (_log.isDebug()) _log.debug("trp.ebxml.log.0018", this.getClass().getName(), tt);
         // The InvocationTargetException itself, not its target, is kept as the cause.
         throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER+".Exception:", "", ee);
      }
      catch (Throwable ee) {
         if (_log.isDebug()) _log.debug("trp.ebxml.log.0026", this.getClass().getName(), ee);
         throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER+".Exception:", "", ee);
      }
   }

   /**
    * Writes the current element to the specified <tt>Writer</tt> without
    * indentation, by calling {@link #writeTo(Writer,Integer)} with a
    * <tt>null</tt> indent.
    * @param sink the <tt>Writer</tt> to write to
    * @see #writeTo(Writer,Integer)
    * @see #writeTextNode
    */
   public void writeTo(Writer sink)
      throws TRPException, TRPSOAPException
   {
      writeTo(sink, null);
   }

   /**
    * Writes the current element to the specified <tt>Writer</tt> with the
    * specified indentation.
    * <p>
    * The element is verified first.  The child elements are written through
    * their own <tt>writeTo(Writer,Integer)</tt> methods with the indent
    * increased by one, the attributes through their <tt>writeTo(Writer)</tt>
    * methods, and the result is written out with {@link #writeTextNode}.
    * If the element has no child element fields, its character data is
    * written instead.
    * @param sink the <tt>Writer</tt> to write to
    * @param indent the indentation level to use, <tt>null</tt> for no indentation
    * @see #writeTo(Writer)
    * @see #writeTextNode
    */
   public void writeTo(Writer sink, Integer indent)
      throws TRPException, TRPSOAPException
   {
   try {
      this.verify();
      int curIndent = -1;
      // A null indent becomes -1, which writeIndent turns into no tabs for this element or any
      // child. Otherwise this element is written one level deeper than the indent passed in. For
      // example, writeTo(sink, 0) writes this tag after 1 tab, and children get 1, so their tags
      // get 2 tabs.
      if (indent != null) curIndent = indent.intValue()+1;
      StringWriter esw = null;  // The element contents writer
      StringWriter asw = null;  // The attributes writer
      String[] elementClassFields = this.getElementClassFields();
      String[] attributesClassFields = this.getAttributeClassFields();
      Class theClass = this.getClass();
      boolean bCharData = false;  // character data writer doesn't need indentation
      if (elementClassFields != null) {
         esw = new StringWriter();
         for (int ii=0; ii<elementClassFields.length; ii++) {
            Field theField = theClass.getDeclaredField(elementClassFields[ii]);
            Class fieldType = theField.getType();
            Class[] methodArg = new Class[] {(writerClass==null ? (writerClass=loadClass("java.io.Writer")) : writerClass), (integerClass==null ? (integerClass=loadClass("java.lang.Integer")) : integerClass)};
            Method writeToMethod = fieldType.getMethod("writeTo", methodArg);
            Object obj = theField.get(this);
            if (writeToMethod == null) {
               _log.fatal("trp.ebxml.log.0013", this.getClass().getName(), fieldType.getName(), elementClassFields[ii]);
               throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER, TRPResources.formatString("trp.ebxml.ex.0005",this.getClass().getName()));
            }
            else if (obj != null) {
               // A null indent is passed on unchanged so the children are also written without
               // indentation.
               Object[] arg = new Object[] {esw, indent!=null ? new Integer(curIndent) : null};
               writeToMethod.invoke(obj, arg);
               esw.write(TRPConstants.CR);
            }
         }
      }
      else if (getCharacterData() != null) {
         esw = new StringWriter();
         bCharData = true;
         // The text goes through Utils.normalize before writing, whereas toSOAPMessage adds
         // getCharacterData as returned.
         esw.write(Utils.normalize(getCharacterData()));
      }
      if (attributesClassFields != null) {
         asw = new StringWriter();
         for (int ii=0; ii<attributesClassFields.length; ii++) {
            Field theField = theClass.getDeclaredField(attributesClassFields[ii]);
            Class fieldType = theField.getType();
            Class[] classArg = new Class[] {(writerClass==null ? (writerClass=loadClass("java.io.Writer")) : writerClass)};
            Method writeToMethod = fieldType.getMethod("writeTo", classArg);
            Object obj = theField.get(this);
            if (writeToMethod == null) {
               _log.fatal("trp.ebxml.log.0013", this.getClass().getName(), fieldType.getName(), attributesClassFields[ii]);
               throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER, TRPResources.formatString("trp.ebxml.ex.0005",this.getClass().getName()));
            }
            else if (obj != null) {
               Object[] arg = new Object[] {asw};
               writeToMethod.invoke(obj, arg);
               // The space is written after each non-null attribute except the one at the last
               // index. If later attributes are null, the trailing space left behind is removed by
               // the trim when the string is built.
               if (ii+1 < attributesClassFields.length) asw.write(" ");
            }
         }
      }
      String axml = null;
      if (asw != null) {
         axml = asw.toString().trim();
         // If no attribute wrote anything, the tag is written without an attribute part.
         if (axml.length() == 0) axml = null;
      }
      String exml = null;
      if (esw != null) {
         exml = esw.toString();
         // Content that is only whitespace counts as absent, so the element is written as a
         // self-closing tag.
         if (exml.trim().length() == 0) exml = null;
         else {
            // strip off the last newline
            if (exml.endsWith(TRPConstants.CR)) exml = exml.substring(0,exml.length()-TRPConstants.CR.length());
         }
      }
      // With bCharData the text sits directly between the tags; child content goes on its own
      // lines with the closing tag indented to match.
      writeTextNode(curIndent, sink, getNodeName(), exml, axml, getNamespace(), bCharData);
   }
   catch (TRPSOAPException ee) {
      throw ee;
   }
   catch (InvocationTargetException ee) {
      Throwable tt = ee.getTargetException();
      if (_log.isDebug()) _log.debug("trp.ebxml.log.0018", this.getClass().getName(), tt);
      throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0001",this.getClass().getName()), tt);
   }
   catch (Throwable ee) {
      throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0001",this.getClass().getName()), ee);
   }
   }

   /**
    * Verifies that the current element is correct.  It is called by
    * {@link #verifyAll}, {@link #writeTo(Writer,Integer)} and {@link #toSOAPMessage}.
    * @throws TRPSOAPException if the element is not correct
    * @see #verifyAll
    */
   public abstract void verify()
      throws TRPSOAPException;

   /**
    * Calls {@link #verify} on this element and <tt>verifyAll</tt> on all
    * non-null child elements named by {@link #getElementClassFields}.
    * @throws TRPSOAPException if this element or a child element is not correct
    * @see #verify
    */
   public void verifyAll()
      throws TRPSOAPException
   {
   try {
      this.verify();
      String[] elementClassFields = this.getElementClassFields();
      if (elementClassFields != null) {
         for (int ii=0; ii<elementClassFields.length; ii++) {
            Field theField = this.getClass().getDeclaredField(elementClassFields[ii]);
            Class fieldType = theField.getType();
            // A null parameter list is treated as an empty one, so this finds the no-argument
            // verifyAll. A null argument list likewise invokes it without arguments.
            Method vMethod = fieldType.getMethod("verifyAll",null);
            Object obj = theField.get(this);
            if (vMethod == null) {
               _log.fatal("trp.ebxml.log.0013", this.getClass().getName(), fieldType.getName(), elementClassFields[ii]);
               throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER, TRPResources.formatString("trp.ebxml.ex.0005",this.getClass().getName()));
            }
            else if (obj != null) {
               // Verification recurses depth-first, so a parent's verify runs before its
               // children's.
               vMethod.invoke(obj,null);
            }
         }
      }
   }
   catch (TRPSOAPException ee) {
      throw ee;
   }
   catch (Throwable ee) {
      if (_log.isDebug()) _log.debug("trp.ebxml.log.0028", this.getClass().getName(), ee);
      throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER+".Exception:", "", ee);
   }
   }

   /**
    * Dumps the element, its attributes and its child elements into a
    * <tt>StringWriter</tt> in a readable debug format.  Errors are only
    * logged.
    * @param sink the StringWriter to add to
    * @param indent the indentation level to use
    * @see #dumpMsgLine(StringWriter,String,int)
    * @see #dumpMsgLine(StringWriter,String,Object,int)
    * @see #dumpStartClass
    * @see #dumpEndClass
    */
   public void dump(StringWriter sink, Integer indent)
   {
   try {
      Class theClass = this.getClass();
      // indent must not be null here; an exception is only logged and leaves the sink empty.
      int curIndent = indent.intValue();
      dumpStartClass(sink, theClass, curIndent);
      ++curIndent;
      String[] elementClassFields = this.getElementClassFields();
      String[] attributesClassFields = this.getAttributeClassFields();
      // Dumping lists attributes before child elements, whatever order writeTo uses.
      if (attributesClassFields != null) {
         for (int ii=0; ii<attributesClassFields.length; ii++) {
            Field theField = theClass.getDeclaredField(attributesClassFields[ii]);
            Class fieldType = theField.getType();
            Method toStringMethod = fieldType.getMethod("toString",null);
            Object obj = theField.get(this);
            if (obj != null && toStringMethod != null) {
               // The value is written as name=value, using the attribute's own toString.
               dumpMsgLine(sink,attributesClassFields[ii],toStringMethod.invoke(obj,null),curIndent);
            }
            else {
               dumpMsgLine(sink,"no '"+attributesClassFields[ii]+"' attribute",curIndent);
            }
         }
      }
      if (elementClassFields != null) {
         for (int ii=0; ii<elementClassFields.length; ii++) {
            Field theField = theClass.getDeclaredField(elementClassFields[ii]);
            Class fieldType = theField.getType();
            Class[] methodArg = new Class[] {(stringWriterClass==null ? (stringWriterClass=loadClass("java.io.StringWriter")) : stringWriterClass), (integerClass==null ? (integerClass=loadClass("java.lang.Integer")) : integerClass)};
            Method dumpMethod = fieldType.getMethod("dump", methodArg);
            Object obj = theField.get(this);
            if (obj != null && dumpMethod != null) {
               dumpMethod.invoke(obj, new Object[] {sink, indent!=null ? new Integer(curIndent) : null});
            }
            else {
               dumpMsgLine(sink,"no '"+elementClassFields[ii]+"' element",curIndent);
            }
         }
      }
      else if (getCharacterData() != null) {
         dumpMsgLine(sink,this.getCharacterData(),curIndent);
      }
      --curIndent;
      dumpEndClass(sink, theClass, curIndent);
   }
   catch (Throwable ee) {
      // Errors are only logged, so the sink can hold a partial dump without its closing tag.
      if (_log.isDebug()) _log.debug("trp.ebxml.log.0025", this.getClass().getName(), ee);
   }
   }

   /**
    * Returns the namespace of the element, the ebXML namespace by default.
    * Intended to be overridden by elements of other namespaces.
    * @return the element namespace
    */
   public Namespace getNamespace() {
      return TRPConstants.NS_EBXML;
   }

   /**
    * Writes an element with its preformatted contents and attributes to the
    * specified <tt>Writer</tt>.  The possible forms are:
    * <pre>
    * &lt;elem/&gt;
    * &lt;elem attrs=&quot;...&quot;/&gt;
    * &lt;elem&gt;contents&lt;/elem&gt;
    * &lt;elem attrs=&quot;...&quot;&gt;contents&lt;/elem&gt;
    * </pre>
    * Unless the contents are character data, they are written on their own
    * lines between the tags.
    * @param indent the indentation level to use
    * @param sink the <tt>Writer</tt> to write to
    * @param name the current element node name
    * @param value the preformatted content string, may be <tt>null</tt>
    * @param attrs the preformatted attributes string, may be <tt>null</tt>
    * @param ns the namespace
    * @param bCharData set to <tt>true</tt> if the contents hold character data,
    * <tt>false</tt> if they hold child elements
    * @throws IOException if there was an error writing to the <tt>Writer</tt>
    * @see #writeTo(Writer,Integer)
    * @see #writeIndent
    */
   public static void writeTextNode(int indent, Writer sink, String name,
      String value, String attrs, Namespace ns, boolean bCharData)
       throws IOException
   {
      String nsString = "";
      // With no namespace, tags are written without a prefix.
      if (ns != null) nsString = ns.getPrefix()+":";

      // Empty strings count as absent, the same as null.
      if (attrs != null && value != null && attrs.length()>0 && value.length()>0) {
         writeIndent(sink, indent);
         sink.write("<"+nsString+name+" ");
         sink.write(attrs);
         sink.write(">");
         if (bCharData) {
            sink.write(value);
         }
         else {
            sink.write(TRPConstants.CR);
            sink.write(value);
            sink.write(TRPConstants.CR);
            writeIndent(sink, indent);
         }
         sink.write("</"+nsString+name+">");
      }
      else if (attrs != null && attrs.length()>0) {
         writeIndent(sink, indent);
         sink.write("<"+nsString+name+" ");
         sink.write(attrs);
         sink.write("/>");
      }
      else if (value != null && value.length()>0) {
         writeIndent(sink, indent);
         sink.write("<"+nsString+name+">");
         if (bCharData) {
            sink.write(value);
         }
         else {
            sink.write(TRPConstants.CR);
            sink.write(value);
            sink.write(TRPConstants.CR);
            writeIndent(sink, indent);
         }
         sink.write("</"+nsString+name+">");
      }
      else {
         writeIndent(sink, indent);
         sink.write("<"+nsString+name+"/>");
      }
   }

   /**
    * Writes <tt>indent</tt> amount of tab characters to the specified writer.
    * @param sink the <tt>Writer</tt> to write to
    * @param indent the indentation level to use
    * @throws IOException if there was an error writing to the <tt>Writer</tt>
    * @see #writeTextNode
    */
   public static void writeIndent(Writer sink, int indent)
       throws IOException
   {
      // Negative levels, including the -1 used for no indentation, write nothing.
      if (indent <= 0) return;
      for (int ii=0; ii<indent; ii++) sink.write("\t");
   }

   /**
    * Dumps the specified message <tt>String</tt> into the specified stream
    * at the specified indent level, followed by a newline.
    * @param sink the StringWriter to add to
    * @param msg the <tt>String</tt> message
    * @param indent the indentation level to use
    */
   public static void dumpMsgLine(StringWriter sink, String msg, int indent)
   {
      dumpIndent(sink, indent);
      sink.write(msg);
      sink.write(TRPConstants.CR);
   }

   /**
    * Dumps a <tt>name=value</tt> line to the specified <tt>StringWriter</tt>
    * at the specified indent level.
    * @param sink the StringWriter to add to
    * @param name the name of the value
    * @param value the <tt>Object</tt> value
    * @param indent the indentation level to use
    */
   public static void dumpMsgLine(StringWriter sink, String name, Object value, int indent)
   {
      dumpIndent(sink, indent);
      sink.write(name);
      sink.write("=");
      // Concatenation turns a null value into the text "null".
      sink.write(""+value);
      sink.write(TRPConstants.CR);
   }

   /**
    * Dumps the message <tt>String</tt> into the specified stream, without a
    * newline at the end.
    * @param sink the StringWriter to add to
    * @param msg the <tt>String</tt> message
    * @param indent the indentation level to use
    */
   public static void dumpMsg(StringWriter sink, String msg, int indent)
   {
      dumpIndent(sink, indent);
      sink.write(msg);
   }

   /**
    * Dumps a tab for the specified number of times to the specified stream.
    * @param sink the StringWriter to add to
    * @param indent the indentation level to use
    */
   public static void dumpIndent(StringWriter sink, int indent)
   {
      for (int ii=0; ii<indent; ii++) {
         sink.write("\t");
      }
   }

   /**
    * Dumps the name of the class, without its package, into the specified
    * stream in the format:
    * <pre>
    * [tag1]
    * </pre>
    * @param sink the StringWriter to add to
    * @param className the class to dump
    * @param indent the indentation level to use
    * @see #dumpStartTag
    * @see #dumpEndClass
    */
   public static void dumpStartClass(StringWriter sink, Class className, int indent)
   {
      String tag = className.getName();
      int index = tag.lastIndexOf('.');
      // Without a dot the whole name is used. Nested class names keep their $ part.
      if (index != -1) tag = tag.substring(index+1);
      dumpStartTag(sink, tag, indent);
   }

   /**
    * Dumps the name of the class, without its package, into the specified
    * stream in the format:
    * <pre>
    * [/tag1]
    * </pre>
    * @param sink the StringWriter to add to
    * @param className the class to dump
    * @param indent the indentation level to use
    * @see #dumpStartClass
    * @see #dumpEndTag
    */
   public static void dumpEndClass(StringWriter sink, Class className, int indent)
   {
      String tag = className.getName();
      int index = tag.lastIndexOf('.');
      if (index != -1) tag = tag.substring(index+1);
      dumpEndTag(sink, tag, indent);
   }

   /**
    * Dumps the name of the tag into the specified stream, written into the format:
    * <pre>
    * [tag]
    * </pre>
    * @param sink the StringWriter to add to
    * @param tag the tag to dump
    * @param indent the indentation level to use
    * @see #dumpEndTag
    * @see #dumpStartClass
    * @see #dumpEndClass
    */
   public static void dumpStartTag(StringWriter sink, String tag, int indent)
   {
      dumpMsgLine(sink, "["+tag+"]", indent);
   }

   /**
    * Dumps the name of the tag into the specified stream, written into the format:
    * <pre>
    * [/tag]
    * </pre>
    * @param sink the StringWriter to add to
    * @param tag the tag to dump
    * @param indent the indentation level to use
    * @see #dumpStartTag
    * @see #dumpStartClass
    * @see #dumpEndClass
    */
   public static void dumpEndTag(StringWriter sink, String tag, int indent)
   {
      dumpMsgLine(sink, "[/"+tag+"]", indent);
   }

   /**
    * Checks the child elements of <tt>elem</tt> for a SOAP envelope
    * <tt>mustUnderstand</tt> attribute with the value "1" or "true".  Such
    * elements must be named in <tt>acceptableNodes</tt> (with or without
    * their prefix), otherwise a SOAP exception is thrown naming the tag that
    * was not understood.
    * @param elem a <tt>org.w3c.dom.Element</tt> object to check
    * @param acceptableNodes node names of the understood elements
    * @exception TRPSOAPException if a child element with mustUnderstand
    * set is not understood
    */
   public static void checkMustUnderstands(Element elem, String[] acceptableNodes)
      throws TRPSOAPException
   {
      // walk through the items in the current element, finding mustUnderstand attrs
      Node nn = elem.getFirstChild();
      while (nn != null) {
         if (nn.getNodeType() == Node.ELEMENT_NODE) {
            // Only the SOAP 1.1 envelope namespace attribute counts. Any value other than "1" or
            // "true" in any case leaves the child unchecked.
            String val = ((Element)nn).getAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand");
            if ("1".equals(val) || "true".equalsIgnoreCase(val)) {
               boolean bSoapError = true;
               String tag = ((Element)nn).getTagName();
               // When the child has no prefix, only the unprefixed comparison below can match.
               String prefix = nn.getPrefix();
               // acceptableNodes must not be null. Its names are given without a prefix, and each
               // is matched both bare and with the child's own prefix.
               for (int ii=0; ii<acceptableNodes.length; ii++) {
                  if (tag.equals(prefix+':'+acceptableNodes[ii]) || tag.equals(acceptableNodes[ii])) {
                     bSoapError = false;
                     break;
                  }
               }
               if (bSoapError) {
                  throw new TRPSOAPException(
                     TRPConstants.FAULT_CODE_MUST_UNDERSTAND,
                     "Didn't understand header '"+tag+"' inside of element '"+elem.getTagName()+"'");
               }
            }
         }
         nn = nn.getNextSibling();
      }
   }

   /**
    * Returns the debug dump of the element as produced by {@link #dump}.
    * @return a <tt>String</tt> with the dump of the element
    */
   public String toString() {
      StringWriter sink = new StringWriter();
      // The debug dump starts at indent 0; toString never writes the XML form.
      dump(sink,new Integer(0));
      return sink.toString();
   }

   // add this current element to the parent SOAP element
   // call verify() and process the above attributes and elements
   public void toSOAPMessage(SOAPEnvelope envelope, SOAPElement parent)
      throws TRPException, TRPSOAPException, SOAPException
   {
   try {
      verify();
      // The element is added to parent before any attribute or child is processed, so a later
      // failure leaves it, partly filled, under parent.
      SOAPElement thisElem = appendCurrentSOAPElement(parent);
      String[] elementClassFields = getElementClassFields();
      String[] attributesClassFields = getAttributeClassFields();
      Class theClass = this.getClass();
      boolean bCharData = false;
      if (attributesClassFields != null) {
         for (int ii=0; ii<attributesClassFields.length; ii++) {
            Field theField = theClass.getDeclaredField(attributesClassFields[ii]);
            Class fieldType = theField.getType();
            Object obj = theField.get(this);
            if (obj != null) { // add only non-null attributes
               if (obj instanceof Attribute) {
                  Attribute attr = (Attribute)obj;
                  // xmlns:name is a namespace declaration, not an attribute. Any other attribute
                  // is created in its own namespace, which can differ from the element's.
                  if ("xmlns".equals(attr.getNamespace().getPrefix())) {
                     thisElem.addNamespaceDeclaration(attr.getName(), attr.getValue());
                  } else {
                     Name attrName = envelope.createName(attr.getName(),attr.getNamespace().getPrefix(),attr.getNamespace().getURI());
                     thisElem.addAttribute(attrName,attr.getValue());
                  }
               }
               else {
                  _log.fatal("trp.ebxml.log.0013", this.getClass().getName(), fieldType.getName(), attributesClassFields[ii]);
                  throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER, TRPResources.formatString("trp.ebxml.ex.0005",this.getClass().getName()));
               }
            }
         }
      }
      if (elementClassFields != null) {
         for (int ii=0; ii<elementClassFields.length; ii++) {
            Field theField = theClass.getDeclaredField(elementClassFields[ii]);
            Class fieldType = theField.getType();
            Object obj = theField.get(this);
            if (obj != null) {
               // Unlike writeTo, children are called directly rather than by reflection, so a
               // named field must hold an EBXMLElement. Any other non-null value is a server
               // fault.
               if (obj instanceof EBXMLElement) {
                  EBXMLElement elem = (EBXMLElement)obj;
                  elem.toSOAPMessage(envelope,thisElem);
               }
               else {
                  _log.fatal("trp.ebxml.log.0013", this.getClass().getName(), fieldType.getName(), elementClassFields[ii]);
                  throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER, TRPResources.formatString("trp.ebxml.ex.0005",this.getClass().getName()));
               }
            }
         }
      }
      else if (getCharacterData() != null) {
         thisElem.addTextNode(getCharacterData());
      }
   }
   catch (TRPSOAPException ee) {
      throw ee;
   }
   catch (SOAPException ee) {
      throw ee;
   }
   catch (Throwable ee) {
      throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0001",this.getClass().getName()), ee);
   }
   }

   // adds the element for this node, in its namespace, to the parent
   protected SOAPElement appendCurrentSOAPElement(SOAPElement parent)
      throws SOAPException
   {
      Namespace ns = getNamespace();
      // The prefix and URI come from getNamespace, so an override changes both for this element.
      SOAPElement thisElem = parent.addChildElement(getNodeName(),ns.getPrefix(),ns.getURI());
      return thisElem;
   }

   /**
    * Loads the named class, turning a missing class into a
    * <tt>NoClassDefFoundError</tt>.
    * @param className the name of the class
    * @return the class
    */
   static Class loadClass(String className) {
      try {
         // The class is loaded through the loader of this class.
         return Class.forName(className);
      } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
   }
}
