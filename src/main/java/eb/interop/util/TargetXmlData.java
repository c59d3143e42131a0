package eb.interop.util;

import org.w3c.dom.Document;

/**
 * XML 문서 및 바이트 데이터 구조체
 */
public class TargetXmlData {

    public Document xmlDoc;
    public byte[] xmlBytes;
    
}
