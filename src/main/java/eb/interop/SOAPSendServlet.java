/*
 * Takes form parameters naming a SOAPAction, an endpoint URL, a body XML file and an optional
 * payload file, and echoes them back as escaped HTML. It then wraps the body file's XML in a SOAP
 * envelope, attaches the payload bytes when given, and sends the message to the endpoint. doPost
 * drives every step: readFileFully loads the files, makeSOAPMessageFromRawXml builds the message
 * and sendSOAP performs the call. Only POST does any work, and the endpoint's reply is not written
 * to the response.
 */
package eb.interop;

import com.renmeno.ebxml.trp.utils.Utils;

import eb.interop.util.ByteDataSource;
import eb.interop.util.FileUtil;
import eb.interop.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.activation.DataHandler;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 요청 parameter를 수집해서 SOAP 메시지를 전송하는 Servlet.
 */
public class SOAPSendServlet extends HttpServlet
{
  public SOAPSendServlet()
  {
    super();
  }
  /**
   * The body is empty, so a GET receives an empty response and nothing is sent.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {

  }
  /**
   * SOAP and SAX failures are rethrown as ServletException, while an IOException from reading
   * either file passes straight out.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    System.out.println(
        "###########  SOAPSendServlet#doPost : Send SOAP Start11  ###########");
    // 사용자로부터 입력받은 항목들을 처리한다.
    String soapAction = request.getParameter("soapAction");
    String endpointURL = request.getParameter("endpointURL");
    String bodyFile = request.getParameter("bodyFile");
    String payloadFiles = request.getParameter("payloadFile");
    // 사용자에게 응답해줄 Writer객체를 얻는다.
    response.setContentType("text/html;charset=euc-kr");
    PrintWriter resWriter = response.getWriter();

    // 사용자의 입력을 반복해서 보여준다.
    resWriter.println("<html>");
    // A missing parameter is echoed as the text null, because escapeHtml returns null and string
    // concatenation prints it that way.
    resWriter.println("soapAction = " + escapeHtml(soapAction) + "<br>");
    resWriter.println("endpointURL = " + escapeHtml(endpointURL) + "<br>");
    resWriter.println("bodyFile = " + escapeHtml(bodyFile) + "<br>");
    resWriter.println("payloadFile = " + escapeHtml(payloadFiles) + "<br>");
    // Flushing here sends the echoed lines to the client before the files are read, so they go out
    // even if building or sending the message fails afterward.
    resWriter.flush();
    // bodyFile을 읽어서 SOAPMessage SOAP에 주입
    byte[] bodyBytes = this.readFileFully(bodyFile);
    SOAPMessage reqMsg;
    try
    {
      reqMsg = makeSOAPMessageFromRawXml(bodyBytes);
      MimeHeaders headers = reqMsg.getMimeHeaders();
      headers.addHeader("SOAPAction", soapAction);
      // A null or whitespace-only payloadFile sends the body alone, with no attachment.
      if (payloadFiles != null && !"".equals(payloadFiles.trim()))
      {
        byte[] imageBytes = this.readFileFully(payloadFiles);
        // The whole payload file is held in memory and attached as application/octet-stream.
        DataHandler dataHandler = new DataHandler(new ByteDataSource("attachment", "application/octet-stream", imageBytes));
        AttachmentPart attachment = reqMsg.createAttachmentPart(dataHandler);
        reqMsg.addAttachmentPart(attachment);
      }
      // The reply returned by sendSOAP is discarded.
      sendSOAP(reqMsg, endpointURL);

    }
    catch (SOAPException e)
    {
      throw new ServletException(e);
    }
    catch (SAXException e)
    {
      throw new ServletException(e);
    }
  }

  // HTML 출력용으로 특수문자를 치환한다. null은 그대로 반환한다.
  private static String escapeHtml(String s)
  {
    if (s == null)
    {
      return null;
    }
    // & is replaced first so the ampersands added by the later replacements are not escaped again;
    // for example a<b&c becomes a&lt;b&amp;c.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Opens a new connection for each call and closes it in finally, so the connection is released
   * even when call throws.
   */
  private SOAPMessage sendSOAP(SOAPMessage reqMsg, Object endpoint)
      throws SOAPException
  {
    SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
    SOAPConnection sc = scf.createConnection();
    try
    {
      return sc.call(reqMsg, endpoint);
    }
    finally
    {
      sc.close();
    }
  }

  /**
   * bytes의 XML 내용을 SOAP Envelope/Body로 감싸서 SOAPMessage로 변환해준다.
   */

  private static SOAPMessage makeSOAPMessageFromRawXml(byte[] bytes)
      throws SAXException, IOException, SOAPException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    return makeSOAPMessageFromRawXml(bais);
  }

  /**
   * is의 XML 내용을 SOAP Envelope/Body로 감싸서 SOAPMessage로 변환해준다.
   */

  private static SOAPMessage makeSOAPMessageFromRawXml(InputStream is)
      throws SAXException, IOException, SOAPException
  {
    final String NS_URI_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    Document doc = null;
    MessageFactory mf = null;
    try
    {
      // ParserConfigurationException is turned into SOAPException so callers only handle the
      // declared exceptions.
      doc = XMLUtils.newDocument(is);
    }
    catch (ParserConfigurationException e)
    {
      throw new SOAPException(e);
    }
    Element env = doc.createElementNS(NS_URI_SOAP, "soap:Envelope");
    Element body = doc.createElementNS(NS_URI_SOAP, "soap:Body");
    // The first child node of the parsed document is moved under soap:Body inside the new
    // soap:Envelope; if that node is not the root element, it is still the one moved.
    Node n = doc.getFirstChild();
    doc.removeChild(n);
    doc.appendChild(env);
    env.appendChild(body);
    body.appendChild(n);

    SOAPMessage msg = null;

    // A new MessageFactory is created on every call rather than reused.
    mf = MessageFactory.newInstance();
    msg = mf.createMessage();
    msg.getSOAPPart().setContent(new DOMSource(doc));
    return msg;
  }

  // 파일을 끝까지 읽어서 byte[]배열에 넣어 반환하는 함수.
  private byte[] readFileFully(String filepath) throws IOException
  {
    System.out.println(">> SOAPSendServlet.readFileFully filepath=" + filepath);
    // The path is resolved through Utils.fileInWorkingDir before FileUtil reads the whole file
    // into a byte array.
    return FileUtil.readFileFully(Utils.fileInWorkingDir(filepath).getPath());
  }
}
