/*
 * Signs and verifies XML documents with enveloped XML signatures, and holds the key material both
 * need in static fields shared by every caller. The setup calls come first: init, setPrivateKey or
 * setX509Certificate load the signing key and certificate, and setTruststore or setTrustStore load
 * the trust anchors. The sign overloads parse the input and pick a target subtree and an insertion
 * parent by XPath. They build an RSA signature whose only Reference is the whole document,
 * narrowed by an XPath filter to that subtree, and embed the certificate. verify finds the first
 * signature, accepts its key only if the trust store vouches for it, and then checks the signature
 * value.
 */
package eb.interop.util;

import anylink.common.util.SoapUtil;

import com.ibm.dom.util.XPathCanonicalizer;
import com.renmeno.cmngr.util.KoreanKeySpecUtil;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.utils.TRPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stateless apart from the static key, certificate and store fields, so every thread and caller in
 * the process shares one signing identity and one trust store; calling a setter changes what all
 * later sign and verify calls use.
 */
@SuppressWarnings("restriction")
public class SignatureUtil {

    /**
     * Signer certificate, set by setX509Certificate or setCert; sign embeds it in KeyInfo and the
     * two date getters read its validity period.
     */
    public static X509Certificate cert;
    /**
     * Loaded by setKeystore but not read by sign or verify, which use privateKey and trustStore
     * instead.
     */
    public static KeyStore keyStore;
    /**
     * Trust anchors for verify; while it is null, isTrustedCertificate and isTrustedPublicKey
     * return false, so verify returns false for every document.
     */
    public static KeyStore trustStore;
    /**
     * Key used by both sign overloads; it must be set before signing.
     */
    public static PrivateKey privateKey;
    /**
     * Set from the certificate's key in setX509Certificate; verify takes keys from the document's
     * KeyInfo, not from this field.
     */
    public static PublicKey publicKey;
    public static String keystore_path;
    public static String keystore_password;
    public static String keystore_type;
    public static String truststore_path;
    public static String truststore_password;
    public static String truststore_type;

    public static final String fs = System.getProperty("file.separator");

    private static Logger _log = Logger.getTrpLogger(SignatureUtil.class);

    static {
        // Initializes the XML Security library once per class load, before any XMLSignature,
        // Transforms or KeyInfo object is built.
        Init.init();
    }

    /**
     * Either path may be null to skip that part and keep whatever was loaded before; password is
     * dereferenced only when priKey_path is not null, so it must be non-null in that case.
     */
    public static void init(String priKey_path, String cert_path, String password) throws TRPException  {
        _log.info("trp.ebxml.log.0001", "init PrivateKey, Certificate initialization processing");
        if (priKey_path != null) {
            setPrivateKey(priKey_path, password.toCharArray());
        }
        if (cert_path != null) {
            setX509Certificate(cert_path);
        }
        _log.info("trp.ebxml.log.0001", "init PrivateKey, Certificate initialization success");
    }

    /**
     * Demonstration entry point that loads a key and certificate from fixed paths, reads a sample
     * XML file and prints the first child node name under /ETrade/DataArea.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            // Prints the usage text only; execution carries on to the fixed paths below whatever
            // the argument count.
            recipe();
        }

        String privatekey_path = "I:/project/acme/anylink/examplebank/인증서/signPri.key";
        String cert_path = "I:/project/acme/anylink/examplebank/인증서/signCert.der";
        String password = "<private-key-password>";
        init(privatekey_path, cert_path, password);

        byte[] reqBytes = FileUtil.readFileFully("I:/prod/xml2/signature/LCAdvice.xml");
        String str = SoapUtil.getFirstChildNodeName(new String(reqBytes), "/ETrade/DataArea");
        System.out.println("str = " + str);
    }

    /**
     * 개인키 입력
     * @param String      file_location  개인키 파일명
     * @param char[]      password       개인키 패스워드
     */
     public static final void setPrivateKey(String file_location, char[] password) throws TRPException {
        try {
            FileInputStream fis = new FileInputStream(file_location);
            try {

            // The factory follows which algorithm the platform provides, not which type the key
            // file holds: DSA is tried only when no RSA KeyFactory exists.
            KeyFactory keyFactory = null;
            try {
                keyFactory = KeyFactory.getInstance("RSA");
            } catch(NoSuchAlgorithmException e) {
                keyFactory = KeyFactory.getInstance("DSA");
            }

            KoreanKeySpecUtil korksu = new KoreanKeySpecUtil();
            // KoreanKeySpecUtil reads the encrypted key file from the open stream, and
            // decryptFinal uses the password to return the raw key bytes, which are then parsed as
            // PKCS#8.
            korksu.decryptInit(fis);
            byte encoded[] = korksu.decryptFinal(password);

            PKCS8EncodedKeySpec privKeySpecPKCS8 = new PKCS8EncodedKeySpec(encoded);
            // This local shadows the static field; the static one is set only through
            // setPrivateKey(PrivateKey) on the next line.
            PrivateKey privateKey = keyFactory.generatePrivate(privKeySpecPKCS8);
            setPrivateKey(privateKey);
            } finally {
                // Closing in finally releases the file handle even when decryption or key parsing
                // fails.
                fis.close();
            }
            
        } catch (IOException e) {
            throw new TRPException("", e);
        } catch (NoSuchAlgorithmException e) {
            throw new TRPException("", e);
        } catch (InvalidKeySpecException e) {
            throw new TRPException("", e);
        } catch (Exception e) {
            // Catches every remaining exception, including ones thrown by KoreanKeySpecUtil, so
            // callers only ever see TRPException with the cause attached.
            throw new TRPException("", e);
        }
    }

    /**
     * 인증서 입력
     * @param String      file_location  der 인코딩 인증서 파일명
     */
    public static final void setX509Certificate (String file_location) throws TRPException {
        try {
            FileInputStream is = new FileInputStream(file_location);
            try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCertificate reads the first certificate in the stream.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            SignatureUtil.cert = cert;
            // The certificate and its public key are stored together, so cert and publicKey stay
            // consistent after this call.
            setPublicKey(cert.getPublicKey());
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new TRPException("", e);
        } catch (CertificateException e) {
            throw new TRPException("", e);
        }
    }

    /**
     * KeyStore 입력
     * @param String      _keystore_path     KeyStore 경로 및 파일명
     * @param String      _keystore_password KeyStore 패스워드
     * @param String      _keystore_type     KeyStore 타입 (ex) JKS, PKCS12 )
     */
    public static final void setKeystore(String _keystore_path, String _keystore_password, String _keystore_type) throws TRPException {
        _log.info("trp.ebxml.log.0001", "init keystore initialization processing");
        // The path, password and type fields are assigned before the file is opened, so they hold
        // the new values even if loading then fails.
        keystore_path      = _keystore_path;
        keystore_password  = _keystore_password;
        keystore_type      = _keystore_type;

        try {
            FileInputStream fis = new FileInputStream(keystore_path);
            try {
                // keyStore is replaced before load runs, so a failed load leaves an instance in
                // this field that was never loaded.
                keyStore = KeyStore.getInstance(keystore_type);
                keyStore.load(fis, keystore_password.toCharArray());
            } finally {
                fis.close();
            }
            _log.info("trp.ebxml.log.0001", "init keystore initialization success");
        } catch (IOException e) {
            throw new TRPException("", e);
        } catch (KeyStoreException e) {
            throw new TRPException("", e);
        } catch (NoSuchAlgorithmException e) {
            throw new TRPException("", e);
        } catch (CertificateException e) {
            throw new TRPException("", e);
        }
    }

    /**
     * TrustStore 입력
     * @param String      _truststore_path      TrustStore 경로 및 파일명
     * @param String      _truststore_password  TrustStore 패스워드
     * @param String      _truststore_type      TrustStore 타입 (ex) JKS, PKCS12 )
     */
    public static final void setTruststore(String _truststore_path, String _truststore_password, String _truststore_type) throws TRPException {
        _log.info("trp.ebxml.log.0001", "init truststore initialization processing");
        truststore_path      = _truststore_path;
        truststore_password  = _truststore_password;
        truststore_type      = _truststore_type;

        try {
            FileInputStream fis = new FileInputStream(truststore_path);
            try {
                // Same order as setKeystore: the new trust store instance is assigned before load,
                // and verify consults whatever this field holds afterwards.
                trustStore = KeyStore.getInstance(truststore_type);
                trustStore.load(fis, truststore_password.toCharArray());
            } finally {
                fis.close();
            }
            _log.info("trp.ebxml.log.0001", "init truststore initialization success");
        } catch (IOException e) {
            throw new TRPException("", e);
        } catch (KeyStoreException e) {
            throw new TRPException("", e);
        } catch (NoSuchAlgorithmException e) {
            throw new TRPException("", e);
        } catch (CertificateException e) {
            throw new TRPException("", e);
        }
    }

    private static void recipe() {
        System.out.println("Usage : ");
        System.out.println("java SignatureUtil before_file");
        System.out.println("before_file : 전자서명할 파일");
    }

    /**
     * XML Signature 서명
     * @param String      reqStr          입력 XML 데이터
     * @param String      xpath_target    입력 XML 데이터내에서 서명데이터의 루트 XPath child node
     * @param String      xpath_save      입력 XML 데이터내에서 서명데이터를 삽입할 parent node
     */
    public static byte[] sign(String reqStr, String xpath_target, String xpath_save) throws TRPException {
        // Converts with the platform default charset, so non-ASCII input only round-trips when
        // that charset matches the document's declared encoding.
        return sign(reqStr.getBytes(), xpath_target, xpath_save);
    }

    /**
     * XML Signature 서명
     * @param byte[]      reqBytes        입력 XML 데이터
     * @param String      xpath_target    입력 XML 데이터내에서 서명데이터의 루트 XPath child node
     * @param String      xpath_save      입력 XML 데이터내에서 서명데이터를 삽입할 parent node
     */
    public static byte[] sign(byte[] reqBytes, String xpath_target, String xpath_save) throws TRPException {

        System.out.println(">> SignatureUtil.sign reqBytes.length = " + reqBytes.length);
        System.out.println(">> SignatureUtil.sign xpath_target = " + xpath_target);
        System.out.println(">> SignatureUtil.sign xpath_save = " + xpath_save);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS and for the library to
            // recognise signature elements by namespace.
            dbf.setNamespaceAware(true);


            // Set the attributes for the DocumentBuilderFactory
            String parserFeature = "http://xml.org/sax/features/namespaces";
            dbf.setAttribute(parserFeature, Boolean.TRUE);
            // Do not resolve external entities
            dbf.setAttribute("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
            dbf.setAttribute("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);

            DocumentBuilder db = dbf.newDocumentBuilder();

            // IgnoreAllErrorHandler suppresses parser warnings and recoverable errors, while fatal
            // errors still come back as SAXException.
            db.setErrorHandler(new IgnoreAllErrorHandler());
            Document doc = db.parse(new ByteArrayInputStream(reqBytes));

            // xpath_save chooses the parent that receives the Signature element, and xpath_target
            // chooses the subtree the signature covers; when several elements match, getXPathNode
            // returns the last one.
            Node dataAreaNode = getXPathNode(doc, xpath_save);
            Node adviceNode   = getXPathNode(doc, xpath_target);

            // A DOM clone keeps the same owner document, so clonDoc is doc itself and the
            // signature element is created in the document being signed.
            Node cloneNode  = adviceNode.cloneNode(true);

            Document clonDoc = cloneNode.getOwnerDocument();
            // For example, a target DataArea under root ETrade gives "/ETrade/DataArea"; the
            // filter below uses this path to select the subtree.
            String treePath = getTreePath(adviceNode);

            XMLSignature sig =
                    new XMLSignature(clonDoc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA);
            // The Signature element has to be in the tree before signing, because the
            // enveloped-signature transform removes it by locating it in the document being
            // digested.
            dataAreaNode.appendChild(sig.getElement());

            Transforms transforms = new Transforms(doc);
            // This transform removes the Signature element from the digest input, so placing it
            // under xpath_save does not alter the digest even when that parent lies inside the
            // target subtree.
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            XPathContainer xpath = new XPathContainer(doc);

            // Standard XPath-filter membership test: count(S) equals count(. | S) only when the
            // current node is already in S. S is every node, attribute and namespace node of the
            // treePath subtree, so only that subtree is kept. Because treePath has no position
            // predicates, every same-named element along that route is included.
            String xpathStr = "count( " + treePath + "/descendant-or-self::node() | " + treePath + "/descendant-or-self::*/@* | " + treePath + "/descendant-or-self::*/namespace::*) = count(. | " + treePath + "/descendant-or-self::node() | " + treePath + "/descendant-or-self::*/@* | " + treePath + "/descendant-or-self::*/namespace::*)";
            xpath.setXPath(xpathStr);
            transforms.addTransform(Transforms.TRANSFORM_XPATH, xpath.getElementPlusReturns());

            // URI "" references the whole containing document, which the two transforms then
            // narrow, and the digest is SHA-1.
            sig.addDocument("", transforms, "http://www.w3.org/2000/09/xmldsig#sha1");

            // The certificate is embedded so that verify can read it back from KeyInfo and check
            // it against the trust store.
            sig.addKeyInfo(cert);
            // Fills in the digest and signature values inside the element already placed in doc,
            // so doc now holds the signed result.
            sig.sign(privateKey);

            // The whole document, signature included, is serialized to the byte stream as EUC-KR
            // text.
            outputDOM(doc, baos);

        } catch (IOException e) {
            throw new TRPException("", e);
        } catch (ParserConfigurationException e) {
            throw new TRPException("", e);
        } catch (SAXException e) {
            throw new TRPException("", e);
        } catch (XMLSecurityException e) {
            throw new TRPException("", e);
        }

        // Reached only after outputDOM has flushed, so the returned bytes hold the complete signed
        // document.
        return baos.toByteArray();
    }

    /**
     * XML Signature 서명만 리턴
     * @param InputStream ins             입력 XML 데이터
     * @param String      xpath_target    입력 XML 데이터내에서 서명데이터의 루트 XPath child node
     * @param String      xpath_save      입력 XML 데이터내의 parent node XPath (조회만 하고 서명데이터는 삽입하지 않음)
     * @return Element    서명데이터
     */
    public static Element sign(InputStream ins, String xpath_target, String xpath_save) throws TRPException {

        System.out.println(">> SignatureUtil.sign xpath_target = " + xpath_target);
        System.out.println(">> SignatureUtil.sign xpath_save = " + xpath_save);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Declared outside the try so the signature element can be returned after the block; every
        // exception path throws, so sig is set on return.
        Document doc = null;
        XMLSignature sig = null;
        
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);

            // Set the attributes for the DocumentBuilderFactory
            String parserFeature = "http://xml.org/sax/features/namespaces";
            dbf.setAttribute(parserFeature, Boolean.TRUE);
            // Do not resolve external entities
            dbf.setAttribute("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
            dbf.setAttribute("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);

            DocumentBuilder db = dbf.newDocumentBuilder();

            db.setErrorHandler(new IgnoreAllErrorHandler());

            doc = db.parse(ins);

            // xpath_save is only looked up here: its result is not used and nothing is inserted
            // into doc.
            Node dataAreaNode = getXPathNode(doc, xpath_save);
            Node adviceNode   = getXPathNode(doc, xpath_target);

            Node cloneNode  = adviceNode.cloneNode(true);

            Document clonDoc = cloneNode.getOwnerDocument();
            String treePath = getTreePath(adviceNode);

            // The element is created in doc because clonDoc is doc, yet it is never appended, so
            // it is returned detached from the tree.
            sig = new XMLSignature(clonDoc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA);

            Transforms transforms = new Transforms(doc);
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            XPathContainer xpath = new XPathContainer(doc);

            String xpathStr = "count( " + treePath + "/descendant-or-self::node() | " + treePath + "/descendant-or-self::*/@* | " + treePath + "/descendant-or-self::*/namespace::*) = count(. | " + treePath + "/descendant-or-self::node() | " + treePath + "/descendant-or-self::*/@* | " + treePath + "/descendant-or-self::*/namespace::*)";
            xpath.setXPath(xpathStr);
            transforms.addTransform(Transforms.TRANSFORM_XPATH, xpath.getElementPlusReturns());

            sig.addDocument("", transforms, "http://www.w3.org/2000/09/xmldsig#sha1");

            sig.addKeyInfo(cert);
            // The digest covers the target subtree of doc as it is now; a caller that later
            // inserts the returned element inside that subtree relies on the enveloped-signature
            // transform to drop it during verification.
            sig.sign(privateKey);

        } catch (IOException e) {
            throw new TRPException("", e);
        } catch (ParserConfigurationException e) {
            throw new TRPException("", e);
        } catch (SAXException e) {
            throw new TRPException("", e);
        } catch (XMLSecurityException e) {
            throw new TRPException("", e);
        }

        return sig.getElement();
    }

    /**
     * Writes the serialized document to out as EUC-KR text.
     */
    private static void outputDOM(Document doc, OutputStream out)
    throws IOException {
        Writer                 wr;
        wr  = new OutputStreamWriter(out, "EUC-KR");
        // The second argument is passed through to XPathCanonicalizer.serializeAll unchanged.
        XPathCanonicalizer.serializeAll(doc, true, wr);
        // OutputStreamWriter buffers its output, so without this flush the byte stream could miss
        // the tail of the document; the writer is left open and out stays usable.
        wr.flush();
    }

    /**
     * Signature 서명 검증
     * @param byte[]      reqBytes       서명 XML 데이터
     * @return boolean
     */
    @SuppressWarnings("restriction")
    public static boolean verify(byte[] reqBytes) throws TRPException {

        // Stays false unless a signature value is actually checked, so missing signature, missing
        // KeyInfo, missing key or an untrusted key all produce false rather than an exception.
        boolean flag = false;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);

            // Set the attributes for the DocumentBuilderFactory
            String parserFeature = "http://xml.org/sax/features/namespaces";
            dbf.setAttribute(parserFeature, Boolean.TRUE);
            // Do not resolve external entities
            dbf.setAttribute("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
            dbf.setAttribute("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new IgnoreAllErrorHandler());
            Document doc = db.parse(new ByteArrayInputStream(reqBytes));

            // Only the first signature element in document order is checked; any others are
            // ignored.
            NodeList nodes = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

            if (nodes.getLength() != 0) {
                Element sigElement = (Element)getFirstNode(nodes);
                // Base URI "" matches the empty reference URI written by sign.
                XMLSignature signature = new XMLSignature(sigElement, "");
                KeyInfo ki = signature.getKeyInfo();

                if (ki != null) {
                    if (ki.containsX509Data()) {
                        System.out.println("Could find a X509Data element in the KeyInfo");
                    }

                    // A certificate, when present, takes priority over a bare public key in
                    // KeyInfo.
                    X509Certificate cert = ki.getX509Certificate();

                    if (cert != null) {
                        // The trust check comes before the cryptographic check, so a correctly
                        // formed signature made with an untrusted key still yields false.
                        if (isTrustedCertificate(cert)) {
                            flag = signature.checkSignatureValue(cert);
                            System.out.println("The XML signature is " + (flag ? "valid (good)" : "invalid !!!!! (bad)"));
                        } else {
                            System.out.println("The Certificate is not found in the TrustStore");
                        }
                    } else {
                        System.out.println("Did not find a Certificate");
                        // Used only when KeyInfo holds no certificate; a bare key is accepted only
                        // if it equals the key of some certificate in the trust store.
                        PublicKey pk = ki.getPublicKey();

                        if (pk != null) {
                            if (isTrustedPublicKey(pk)) {
                                flag = signature.checkSignatureValue(pk);
                                System.out.println("The XML signature is " + (flag ? "valid (good)" : "invalid !!!!! (bad)"));
                            } else {
                                System.out.println("The public key is not found in the TrustStore");
                            }

                        } else {
                            System.out.println("Did not find a public key, so I can't check the signature");
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new TRPException("", e);
        } catch (ParserConfigurationException e) {
            throw new TRPException("", e);
        } catch (SAXException e) {
            throw new TRPException("", e);
        } catch (XMLSecurityException e) {
            throw new TRPException("", e);
        }

        // True only when the key is trusted and checkSignatureValue confirmed both the digest and
        // the signature value.
        return flag;
    }

    /**
     * Accepts a certificate that is itself stored in the trust store, or one whose signature
     * verifies against a stored certificate whose subject equals its issuer; only one issuing
     * level is checked, with no chain building.
     */
    private static boolean isTrustedCertificate(X509Certificate cert) {
        if (cert == null || trustStore == null) {
            return false;
        }
        try {
            // An exact match in the trust store returns true before checkValidity, so a stored
            // certificate is accepted even outside its validity period.
            if (trustStore.getCertificateAlias(cert) != null) {
                return true;
            }
            // An expired or not-yet-valid certificate throws a GeneralSecurityException subclass
            // here, which the outer catch turns into false.
            cert.checkValidity();
            Enumeration<String> aliases = trustStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate anchor = trustStore.getCertificate(aliases.nextElement());
                if (anchor instanceof X509Certificate
                        && ((X509Certificate) anchor).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    try {
                        // A mismatching key or signature throws, and the loop moves on; for
                        // example, two anchors with the same subject name are both tried in alias
                        // order.
                        cert.verify(anchor.getPublicKey());
                        return true;
                    } catch (GeneralSecurityException e) {
                        // try the next certificate
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            // KeyStoreException from an uninitialised trust store is a GeneralSecurityException
            // too, and it ends here as false.
            return false;
        }
        return false;
    }

    private static boolean isTrustedPublicKey(PublicKey pk) {
        if (pk == null || trustStore == null) {
            return false;
        }
        try {
            Enumeration<String> aliases = trustStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate c = trustStore.getCertificate(aliases.nextElement());
                // getCertificate returns null for entries that hold no certificate, such as secret
                // keys, so those entries are skipped.
                if (c != null && pk.equals(c.getPublicKey())) {
                    return true;
                }
            }
        } catch (GeneralSecurityException e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the first element node in the list, or null when the list is empty or holds no
     * elements.
     */
    private static Node getFirstNode(NodeList nodes) {

        Node returnNode = null;
        for (int i = 0; i<nodes.getLength(); i++){
            Node node = (Node)nodes.item(i);
            if ( Node.ELEMENT_NODE == node.getNodeType() ) {
                returnNode = node;
                break;
            }
        }
        return returnNode;
    }

    /**
     * Evaluates xpath against the whole document and returns the last element node among the
     * matches; attribute or text matches are skipped, and null is returned when no element
     * matches.
     */
    private static Node getXPathNode(Document doc, String xpath) throws TRPException {
        Node node = null;
        try {
            NodeList nodes = (NodeList) XPathAPI.selectNodeList(doc, xpath);
            for (int i = 0; i < nodes.getLength(); i++){
                if (Node.ELEMENT_NODE == nodes.item(i).getNodeType())
                    node = nodes.item(i);
            }
        } catch (TransformerException e) {
            throw new TRPException("", e);
        }
        return node;
    }

    /**
     * Builds an absolute path from qualified node names by walking parents up to the document
     * node, e.g. DataArea inside ETrade gives "/ETrade/DataArea"; no index predicates are added.
     */
    private static String getTreePath(Node elem) {
        Node node = elem;
        String curNodeName = elem.getNodeName();
        
        // The document node's own name is used only when the argument is the document itself.
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return "/" + curNodeName;
        }
        
        while (true) {
            node = node.getParentNode();
            if (node.getNodeType() == Node.DOCUMENT_NODE) {
                return "/" + curNodeName;
            }
            // Each ancestor name is prepended, so the root element ends up first in the path.
            curNodeName = node.getNodeName() + "/" + curNodeName;
        }
    }
    
    /**
     * Reads cert, so setX509Certificate or setCert must have run first.
     */
    public static Date getCertCreationDate () {
        return cert.getNotBefore();
    }
    
    public static Date getCertDestoryDate () {
        return cert.getNotAfter();
    }

    /**
     * Recursive debug printer to standard output: the document node indents its children by two
     * spaces and elements by one; attributes print in sorted order, and node types without a case,
     * such as processing instructions, print nothing.
     */
    private static void printNode (Node node, String indent) {
        int type = node.getNodeType();
        switch(type) {
        
        case Node.DOCUMENT_NODE:
            String name_d = node.getNodeName();
            System.out.print (indent + "<" + name_d + ">");
            NodeList nl_d = node.getChildNodes();
            if (nl_d.getLength() != 0) {
                System.out.println("");
                for (int i=0;i<nl_d.getLength();i++) {
                    printNode(nl_d.item(i), indent + "  ");
                }
            }
            System.out.println(indent + "</" + name_d + ">");
            break;
        case Node.ELEMENT_NODE:
            System.out.println("");
            System.out.print(indent + '<');
            System.out.print(node.getNodeName());
            // Sorting gives a fixed attribute order, since NamedNodeMap order is not guaranteed.
            Attr[] attrs = sortAttributes(node.getAttributes());
            for (int i = 0; i < attrs.length; i++) {
                Attr attr = attrs[i];
                System.out.print(' ');
                System.out.print(attr.getNodeName());
                System.out.print("=\"");
                System.out.print(attr.getNodeValue());
                System.out.print('"');
            }
            System.out.print('>');
            NodeList children = node.getChildNodes();
            if (children != null) {
                int len = children.getLength();
                for (int i = 0; i < len; i++) {
                    printNode(children.item(i), indent + " ");
                }
            }
            break;
        case Node.CDATA_SECTION_NODE:
            System.out.print(node.getNodeValue());
            break;

        case Node.TEXT_NODE:
            System.out.print(node.getNodeValue());
            break;

        case Node.COMMENT_NODE:
            System.out.print(node.getNodeValue());
            break;
        }

        // The closing tag is written after the switch, once all children have been printed inside
        // the ELEMENT_NODE case.
        if (type == Node.ELEMENT_NODE) {
            System.out.print("</");
            System.out.print(node.getNodeName());
            System.out.println('>');
        }
    }
    
    /**
     * Selection sort by attribute name using String.compareTo; for example b, a, c becomes a, b, c
     * after one swap at i = 0. A null map gives an empty array.
     */
    private static Attr[] sortAttributes(NamedNodeMap attrs) {

        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr[] array = new Attr[len];
        for (int i = 0; i < len; i++) {
            array[i] = (Attr)attrs.item(i);
        }
        // Each pass finds the smallest remaining name and swaps it into slot i, so len - 1 passes
        // are enough.
        for (int i = 0; i < len - 1; i++) {
            String name  = array[i].getNodeName();
            int    index = i;
            for (int j = i + 1; j < len; j++) {
                String curName = array[j].getNodeName();
                if (curName.compareTo(name) < 0) {
                    name  = curName;
                    index = j;
                }
            }
            if (index != i) {
                Attr temp    = array[i];
                array[i]     = array[index];
                array[index] = temp;
            }
        }
        return(array);
    }

    public static X509Certificate getCert() {
        return cert;
    }

    public static void setCert(X509Certificate cert) {
        SignatureUtil.cert = cert;
    }

    public static KeyStore getKeyStore() {
        return keyStore;
    }

    public static void setKeyStore(KeyStore keyStore) {
        SignatureUtil.keyStore = keyStore;
    }

    public static String getKeystore_password() {
        return keystore_password;
    }

    public static void setKeystore_password(String keystore_password) {
        SignatureUtil.keystore_password = keystore_password;
    }

    public static String getKeystore_path() {
        return keystore_path;
    }

    public static void setKeystore_path(String keystore_path) {
        SignatureUtil.keystore_path = keystore_path;
    }

    public static String getKeystore_type() {
        return keystore_type;
    }

    public static void setKeystore_type(String keystore_type) {
        SignatureUtil.keystore_type = keystore_type;
    }

    public static PrivateKey getPrivateKey() {
        return privateKey;
    }
    
    /**
     * Also called by the file-loading setPrivateKey overload, so both ways of setting the key end
     * up in the same static field used by sign.
     */
    public static void setPrivateKey(PrivateKey privateKey) {
        SignatureUtil.privateKey = privateKey;
    }
    
    public static PublicKey getPublicKey() {
        return publicKey;
    }
    
    public static void setPublicKey(PublicKey publicKey) {
        SignatureUtil.publicKey = publicKey;
    }
    
    public static KeyStore getTrustStore() {
        return trustStore;
    }
    
    /**
     * Replaces the anchors that verify consults without recording a path, password or type, unlike
     * setTruststore.
     */
    public static void setTrustStore(KeyStore trustStore) {
        SignatureUtil.trustStore = trustStore;
    }
    
    public static String getTruststore_password() {
        return truststore_password;
    }
    
    public static void setTruststore_password(String truststore_password) {
        SignatureUtil.truststore_password = truststore_password;
    }
    
    public static String getTruststore_path() {
        return truststore_path;
    }
    
    public static void setTruststore_path(String truststore_path) {
        SignatureUtil.truststore_path = truststore_path;
    }
    
    public static String getTruststore_type() {
        return truststore_type;
    }
    
    public static void setTruststore_type(String truststore_type) {
        SignatureUtil.truststore_type = truststore_type;
    }

}
