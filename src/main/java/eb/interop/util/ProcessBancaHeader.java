/*
 * Builds a header record (DMBANCADATA) from one of three inputs and can write its HDB_ fields back
 * out as XML. A DOM element or SOAP body element goes through two steps: setDOMParsing collects
 * the element children of its HeaderArea and BusinessArea sections into a name-to-text map, then
 * setDM copies recognised names into a fresh record. A byte array is instead cut into fixed-width
 * fields at set offsets. The map is shared state between the two DOM steps, and the record is
 * shared by every constructor, getXmlString and the accessors.
 */
package eb.interop.util;

import com.renmeno.ebxml.trp.utils.Utils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessBancaHeader {

	
	/**
	 * Element name to text, rebuilt by setDOMParsing and read only by setDM; it stays null after
	 * the no-arg and byte-array constructors.
	 */
	private Map map;
	
	/**
	 * The record every constructor fills; after the no-arg constructor it is null until setDm is
	 * called, so getXmlString would throw NullPointerException.
	 */
	private DMBANCADATA dm;

	/**
	 * Leaves both fields unset, so the caller must supply a record through setDm before
	 * getXmlString.
	 */
	public ProcessBancaHeader() {
	}
	
	/**
	 * Parsing must come first, because setDM iterates the map and the map is null until
	 * setDOMParsing creates it.
	 */
	public ProcessBancaHeader(Element root) {
		//Banca 헤더를 DOM Parsing하여 map에 저장.
		setDOMParsing(root);
		//map에 저장된 값을 Demension에 입력.
		setDM();
	}
	
	public ProcessBancaHeader( SOAPBodyElement root ) {
		
		// SAAJ's SOAPElement extends org.w3c.dom.Element, so these two assignments only widen the
		// reference and the same DOM walk applies.
		SOAPElement spe = root;
		
		Element elem = spe;
		
		//Banca 헤더를 DOM Parsing하여 map에 저장.
		setDOMParsing(elem);
		//map에 저장된 값을 Demension에 입력.
		setDM();
		
	}
	
	/**
	 * Reads a fixed 190-byte layout of 25 fields, each the previous offset plus its length (TRX_ID
	 * 0+9 gives SYS_ID at 9, 9+3 gives DOC_LEN at 12, up to INS_EXT at 160+30). A shorter array
	 * throws IndexOutOfBoundsException, and bytes past 190 are ignored. Padding is kept here and
	 * removed only by the trim in getXmlString.
	 */
	public ProcessBancaHeader( byte[] bytes) {
				
		dm = new DMBANCADATA();
		dm.setHDB_TRX_ID(new String(bytes, 0, 9));
		dm.setHDB_SYS_ID(new String(bytes, 9, 3));
		dm.setHDB_DOC_LEN(new String(bytes, 12, 10));
		dm.setHDB_DAT_GBN(new String(bytes, 22, 1));
		dm.setHDB_INS_ID(new String(bytes, 23, 3));
		dm.setHDB_BAK_CLS(new String(bytes, 26, 2));
		dm.setHDB_BAK_ID(new String(bytes, 28, 3));
		dm.setHDB_DOC_CODE(new String(bytes, 31, 4));
		dm.setHDB_BIZ_CODE(new String(bytes, 35, 6));
		dm.setHDB_TRA_FLAG(new String(bytes, 41, 1));
		dm.setHDB_DOC_STATUS(new String(bytes, 42, 3));
		dm.setHDB_RET_CODE(new String(bytes, 45, 3));
		dm.setHDB_SND_DATE(new String(bytes, 48, 8));
		dm.setHDB_SND_TIME(new String(bytes, 56, 6));
		dm.setHDB_BAK_DOCSEQ(new String(bytes, 62, 8));
		dm.setHDB_INS_DOCSEQ(new String(bytes, 70, 8));
		dm.setHDB_TXN_DATE(new String(bytes, 78, 8));
		dm.setHDB_TOT_FILE(new String(bytes, 86, 2));
		dm.setHDB_CUR_FILE(new String(bytes, 88, 2));
		// Offsets count bytes, and decoding uses the platform default charset, so under a
		// multi-byte charset a character split at a field edge decodes as a replacement character.
		dm.setHDB_DOC_NAME(new String(bytes, 90, 30));
		dm.setHDB_CUR_TOT(new String(bytes, 120, 2));
		dm.setHDB_CUR_NOW(new String(bytes,  122, 2));
		dm.setHDB_DOC_CASE(new String(bytes,   124, 6));
		dm.setHDB_BAK_EXT(new String(bytes, 130, 30));
		dm.setHDB_INS_EXT(new String(bytes, 160, 30));
	}
	
	/**
	 * Emits only the HDB_ fields, so IMG_SIZE, B_CONT_NO, APPL_NO and DOC_GUBUN from the DOM path
	 * are dropped. Each getter is trimmed, so a field that is still null throws
	 * NullPointerException. Markup characters in values are escaped.
	 */
	public String getXmlString() {
		
		StringBuffer sb = new StringBuffer();
		// Fields are written in this fixed order whatever order the input had, and everything goes
		// under HeaderArea even when it came from BusinessArea.
		sb.append("<Bancassurance>");
		sb.append("<HeaderArea>");
		
		// The trim turns byte-array padding such as "ABC      " into "ABC" before the value is
		// escaped.
		sb.append("<HDB_TRX_ID>").append(Utils.normalize(dm.getHDB_TRX_ID().trim())).append("</HDB_TRX_ID>");
		sb.append("<HDB_SYS_ID>").append(Utils.normalize(dm.getHDB_SYS_ID().trim())).append("</HDB_SYS_ID>");
		sb.append("<HDB_DOC_LEN>").append(Utils.normalize(dm.getHDB_DOC_LEN().trim())).append("</HDB_DOC_LEN>");
		sb.append("<HDB_DAT_GBN>").append(Utils.normalize(dm.getHDB_DAT_GBN().trim())).append("</HDB_DAT_GBN>");
		sb.append("<HDB_INS_ID>").append(Utils.normalize(dm.getHDB_INS_ID().trim())).append("</HDB_INS_ID>");
		sb.append("<HDB_BAK_CLS>").append(Utils.normalize(dm.getHDB_BAK_CLS().trim())).append("</HDB_BAK_CLS>");
		sb.append("<HDB_BAK_ID>").append(Utils.normalize(dm.getHDB_BAK_ID().trim())).append("</HDB_BAK_ID>");
		sb.append("<HDB_DOC_CODE>").append(Utils.normalize(dm.getHDB_DOC_CODE().trim())).append("</HDB_DOC_CODE>");
		sb.append("<HDB_BIZ_CODE>").append(Utils.normalize(dm.getHDB_BIZ_CODE().trim())).append("</HDB_BIZ_CODE>");
		sb.append("<HDB_TRA_FLAG>").append(Utils.normalize(dm.getHDB_TRA_FLAG().trim())).append("</HDB_TRA_FLAG>");
		sb.append("<HDB_DOC_STATUS>").append(Utils.normalize(dm.getHDB_DOC_STATUS().trim())).append("</HDB_DOC_STATUS>");
		sb.append("<HDB_RET_CODE>").append(Utils.normalize(dm.getHDB_RET_CODE().trim())).append("</HDB_RET_CODE>");
		sb.append("<HDB_SND_DATE>").append(Utils.normalize(dm.getHDB_SND_DATE().trim())).append("</HDB_SND_DATE>");
		sb.append("<HDB_SND_TIME>").append(Utils.normalize(dm.getHDB_SND_TIME().trim())).append("</HDB_SND_TIME>");
		sb.append("<HDB_BAK_DOCSEQ>").append(Utils.normalize(dm.getHDB_BAK_DOCSEQ().trim())).append("</HDB_BAK_DOCSEQ>");
		sb.append("<HDB_INS_DOCSEQ>").append(Utils.normalize(dm.getHDB_INS_DOCSEQ().trim())).append("</HDB_INS_DOCSEQ>");
		sb.append("<HDB_TXN_DATE>").append(Utils.normalize(dm.getHDB_TXN_DATE().trim())).append("</HDB_TXN_DATE>");
		sb.append("<HDB_TOT_FILE>").append(Utils.normalize(dm.getHDB_TOT_FILE().trim())).append("</HDB_TOT_FILE>");
		sb.append("<HDB_CUR_FILE>").append(Utils.normalize(dm.getHDB_CUR_FILE().trim())).append("</HDB_CUR_FILE>");
		sb.append("<HDB_DOC_NAME>").append(Utils.normalize(dm.getHDB_DOC_NAME().trim())).append("</HDB_DOC_NAME>");
		sb.append("<HDB_CUR_TOT>").append(Utils.normalize(dm.getHDB_CUR_TOT().trim())).append("</HDB_CUR_TOT>");
		sb.append("<HDB_CUR_NOW>").append(Utils.normalize(dm.getHDB_CUR_NOW().trim())).append("</HDB_CUR_NOW>");
		sb.append("<HDB_DOC_CASE>").append(Utils.normalize(dm.getHDB_DOC_CASE().trim())).append("</HDB_DOC_CASE>");
		sb.append("<HDB_BAK_EXT>").append(Utils.normalize(dm.getHDB_BAK_EXT().trim())).append("</HDB_BAK_EXT>");
		sb.append("<HDB_INS_EXT>").append(Utils.normalize(dm.getHDB_INS_EXT().trim())).append("</HDB_INS_EXT>");

		sb.append("</HeaderArea>");
		sb.append("</Bancassurance>");

		return sb.toString();
		
	}
	
	private void CheckUnicodeString(byte[] value) {

		String file_name = "I:/Jeus42/webhome/servlet_home/webapps/ebXML/WEB-INF/aa.xml";

		try {

			PrintWriter pw = new PrintWriter(new FileWriter(file_name, true), true);

			for(int i = 0; i < value.length; i++) {

				if(value[i] > 0xfffd) {

					pw.println("Invalid Unicode=" + value[i]);

				}
				else if(value[i] < 0x20) {

					if(value[i] != 0x09 & value[i] != 0x0a & value[i] != 0x0d)

						pw.println("Invalid Xml Characters" + value[i]);

				}

			}

			pw.close();

		}
		catch(Exception e) {

			e.printStackTrace();

		}

	}
	
	private void CheckUnicodeString2(String value) {

		String file_name = "I:/Jeus42/webhome/servlet_home/webapps/ebXML/WEB-INF/aa.xml";

		try {

			PrintWriter pw = new PrintWriter(new FileWriter(file_name, true), true);

			for(int i = 0; i < value.length(); i++) {

				char c = value.charAt(i);

				if(c < 0x20 || c > 0xff) {

					Character ch = new Character(c);

					pw.println(ch.hashCode());

				}

			}

			pw.close();

		}
		catch(Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Walks exactly two levels: root's direct children named HeaderArea or BusinessArea, then
	 * their element children. Other sections and deeper nesting are ignored. A repeated name,
	 * including one found in both sections, overwrites the earlier value.
	 */
	private void setDOMParsing(Element root) {
		
		// A new map per call, so values from an earlier parse never carry over.
		map = new HashMap();
		
		NodeList banchaList = root.getChildNodes();
		
		for(int i=0;i<banchaList.getLength();i++){

			// Skips whitespace text, comments and other non-element nodes between sections.
			if(banchaList.item(i).getNodeType()==Node.ELEMENT_NODE){
				
				String area = banchaList.item(i).getNodeName();
				String HDB_name = null;
				String HDB_value = null;
				
				//Header 분석
				if("HeaderArea".equals(area) | "BusinessArea".equals(area)){
					
					NodeList headerList = banchaList.item(i).getChildNodes();
					
					for(int j=0;j<headerList.getLength();j++){
						
						if(headerList.item(j).getNodeType()==Node.ELEMENT_NODE){
							
							Node HDB_node = headerList.item(j);
							
							HDB_name = HDB_node.getNodeName();
							
							// Only the first child is read. For text or CDATA this is its content,
							// but if the first child is a nested element or comment the value
							// stored is not the element's text, and for an element it is null.
							Node HDB_value_node = HDB_node.getFirstChild();
							
							if(HDB_value_node != null){
							
								HDB_value = HDB_value_node.getNodeValue();
								
								// Writes every parsed pair to standard output.
								System.out.println(HDB_name + " : " + HDB_value);
								
								map.put(HDB_name, HDB_value);
								
							}else{
								
								// An empty element such as <HDB_RET_CODE/> is stored as "", so its
								// field becomes "" rather than staying unset.
								map.put(HDB_name, "");
							}
							
						}
						
					}
					
				}
				
			}
		}

	}
	
	/**
	 * Each recognised key goes to its own setter, so HashMap iteration order does not matter.
	 * Unknown keys are ignored, and a key absent from the map leaves that field at the record's
	 * initial value.
	 */
	private void setDM(){
		
		// Replaces any earlier record, so values set before this call through getDm are lost.
		dm = new DMBANCADATA();
		
		Set entries = map.entrySet();
		
		Iterator iter = entries.iterator();
		
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry)iter.next();
			
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			
			if("HDB_TRX_ID".equals(key)){
				dm.setHDB_TRX_ID(value);
			}else if("HDB_SYS_ID".equals(key)){
				dm.setHDB_SYS_ID(value);
			}else if("HDB_DOC_LEN".equals(key)){
				dm.setHDB_DOC_LEN(value);
			}else if("HDB_DAT_GBN".equals(key)){
				dm.setHDB_DAT_GBN(value);
			}else if("HDB_INS_ID".equals(key)){
				dm.setHDB_INS_ID(value);
			}else if("HDB_BAK_CLS".equals(key)){
				dm.setHDB_BAK_CLS(value);
			}else if("HDB_BAK_ID".equals(key)){
				dm.setHDB_BAK_ID(value);
			}else if("HDB_DOC_CODE".equals(key)){
				dm.setHDB_DOC_CODE(value);
			}else if("HDB_BIZ_CODE".equals(key)){
				dm.setHDB_BIZ_CODE(value);
			}else if("HDB_TRA_FLAG".equals(key)){
				dm.setHDB_TRA_FLAG(value);
			}else if("HDB_DOC_STATUS".equals(key)){
				dm.setHDB_DOC_STATUS(value);	
			}else if("HDB_RET_CODE".equals(key)){
				dm.setHDB_RET_CODE(value);
			}else if("HDB_SND_DATE".equals(key)){
				dm.setHDB_SND_DATE(value);
			}else if("HDB_SND_TIME".equals(key)){
				dm.setHDB_SND_TIME(value);
			}else if("HDB_BAK_DOCSEQ".equals(key)){
				dm.setHDB_BAK_DOCSEQ(value);
			}else if("HDB_INS_DOCSEQ".equals(key)){
				dm.setHDB_INS_DOCSEQ(value);
			}else if("HDB_TXN_DATE".equals(key)){
				dm.setHDB_TXN_DATE(value);
			}else if("HDB_TOT_FILE".equals(key)){
				dm.setHDB_TOT_FILE(value);
			}else if("HDB_CUR_FILE".equals(key)){
				dm.setHDB_CUR_FILE(value);
			}else if("HDB_DOC_NAME".equals(key)){
				dm.setHDB_DOC_NAME(value);
			}else if("HDB_CUR_TOT".equals(key)){
				dm.setHDB_CUR_TOT(value);
			}else if("HDB_CUR_NOW".equals(key)){
				dm.setHDB_CUR_NOW(value);
			}else if("HDB_DOC_CASE".equals(key)){
				dm.setHDB_DOC_CASE(value);
			}else if("HDB_BAK_EXT".equals(key)){
				dm.setHDB_BAK_EXT(value);
			}else if("HDB_INS_EXT".equals(key)){
				dm.setHDB_INS_EXT(value);
			}else if("IMG_SIZE".equals(key)){
				// These four keys have no slot in the byte layout, so only the DOM path can fill
				// them.
				dm.setIMG_SIZE(value);	
			}else if("B_CONT_NO".equals(key)){
				dm.setB_CONT_NO(value);	
			}else if("APPL_NO".equals(key)){
				dm.setAPPL_NO(value);
			}else if("DOC_GUBUN".equals(key)){
				dm.setDOC_GUBUN(value);
			}
			
		}
		
	}

	/**
	 * Returns the live record rather than a copy, so changes made through it show up in later
	 * getXmlString output.
	 */
	public DMBANCADATA getDm() {
		return dm;
	}

	/**
	 * Replaces the record without touching the map; a later setDM call would overwrite it again.
	 */
	public void setDm(DMBANCADATA dm) {
		this.dm = dm;
	}
	
}
