/*
 * Flattens the HeaderArea and BusinessArea children of a DOM root into a name-to-text map, then
 * copies the known names into a new DMBANCADATA. The element constructor must parse first, because
 * setDM reads the map that setDOMParsing builds. The no-arg constructor leaves both map and dm
 * null until setDm is called.
 */
package eb.interop;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessBancaHeader {
	
	/**
	 * The raw map's keys are element names and its values are first-child text. The value is ""
	 * when the element has no child at all.
	 */
	private Map map;
	private DMBANCADATA dm;

	public ProcessBancaHeader() {}
	public ProcessBancaHeader(Element root) {
		setDOMParsing(root);
		setDM();
	}
	
	private void setDOMParsing(Element root) {
		this.map = new HashMap();
		NodeList banchaList = root.getChildNodes();	  

		// Only direct children of root are scanned; any area other than the two named ones is
		// skipped, along with its contents.
		for (int i = 0; i < banchaList.getLength(); i++) {
			if (banchaList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				String area = banchaList.item(i).getNodeName();
				
				if ("HeaderArea".equals(area) | "BusinessArea".equals(area)) {
					NodeList headerList = banchaList.item(i).getChildNodes();
					
					for (int j = 0; j<headerList.getLength(); j++) {
						if ( headerList.item(j).getNodeType() == Node.ELEMENT_NODE ) {
							Node HDB_node = headerList.item(j);
							String HDB_name = HDB_node.getNodeName();
							// Only the first child node is read. For <HDB_TRX_ID>abc</HDB_TRX_ID>
							// the stored value is "abc". If the first child is itself an element,
							// DOM getNodeValue returns null and null is stored.
							Node HDB_value_node = HDB_node.getFirstChild();
							
							if (HDB_value_node != null) {
								String HDB_value = HDB_value_node.getNodeValue();
								System.out.println(HDB_name + " : " + HDB_value);
								// A repeated name overwrites the earlier value, so a BusinessArea
								// element that comes later and shares a header name wins.
								this.map.put(HDB_name, HDB_value);
							}
							else {
								// An empty element maps to "", which later makes its getter return
								// "" instead of null.
								this.map.put(HDB_name, "");
							}
						}						
					}
				}
			}
		}
	}
	
	private void setDM() {
		this.dm = new DMBANCADATA();
		Set entries = this.map.entrySet();
		Iterator iter = entries.iterator();

		// HashMap iteration order is unspecified, but each key reaches at most one setter, so the
		// order cannot change the result.
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			if ("HDB_TRX_ID".equals(key)) {
				this.dm.setHDB_TRX_ID(value);
			} else if ("HDB_SYS_ID".equals(key)) {
				this.dm.setHDB_SYS_ID(value);
			} else if ("HDB_DOC_LEN".equals(key)) {
				this.dm.setHDB_DOC_LEN(value);
			} else if ("HDB_DAT_GBN".equals(key)) {
				this.dm.setHDB_DAT_GBN(value);
			} else if ("HDB_INS_ID".equals(key)) {
				this.dm.setHDB_INS_ID(value);
			} else if ("HDB_BAK_CLS".equals(key)) {
				this.dm.setHDB_BAK_CLS(value);
			} else if ("HDB_BAK_ID".equals(key)) {
				this.dm.setHDB_BAK_ID(value);
			} else if ("HDB_DOC_CODE".equals(key)) {
				this.dm.setHDB_DOC_CODE(value);
			} else if ("HDB_BIZ_CODE".equals(key)) {
				this.dm.setHDB_BIZ_CODE(value);
			} else if ("HDB_TRA_FLAG".equals(key)) {
				this.dm.setHDB_TRA_FLAG(value);
			} else if ("HDB_DOC_STATUS".equals(key)) {
				this.dm.setHDB_DOC_STATUS(value);
			} else if ("HDB_RET_CODE".equals(key)) {
				this.dm.setHDB_RET_CODE(value);
			} else if ("HDB_SND_DATE".equals(key)) {
				this.dm.setHDB_SND_DATE(value);
			} else if ("HDB_SND_TIME".equals(key)) {
				this.dm.setHDB_SND_TIME(value);
			} else if ("HDB_BAK_DOCSEQ".equals(key)) {
				this.dm.setHDB_BAK_DOCSEQ(value);
			} else if ("HDB_INS_DOCSEQ".equals(key)) {
				this.dm.setHDB_INS_DOCSEQ(value);
			} else if ("HDB_TXN_DATE".equals(key)) {
				this.dm.setHDB_TXN_DATE(value);
			} else if ("HDB_TOT_FILE".equals(key)) {
				this.dm.setHDB_TOT_FILE(value);
			} else if ("HDB_CUR_FILE".equals(key)) {
				this.dm.setHDB_CUR_FILE(value);
			} else if ("HDB_DOC_NAME".equals(key)) {
				this.dm.setHDB_DOC_NAME(value);
			} else if ("HDB_CUR_TOT".equals(key)) {
				this.dm.setHDB_CUR_TOT(value);
			} else if ("HDB_CUR_NOW".equals(key)) {
				this.dm.setHDB_CUR_NOW(value);
			} else if ("HDB_DOC_CASE".equals(key)) {
				this.dm.setHDB_DOC_CASE(value);
			} else if ("IMG_SIZE".equals(key)) {
				this.dm.setIMG_SIZE(value);
			} else if ("B_CONT_NO".equals(key)) {
				this.dm.setB_CONT_NO(value);
			} else if ("APPL_NO".equals(key)) {
				this.dm.setAPPL_NO(value);
			} else if ("DOC_GUBUN".equals(key)) {
				// A key with no matching branch is dropped without notice; a new field needs its
				// own branch here.
				this.dm.setDOC_GUBUN(value);
			}
		}
	}
	
	/**
	 * This is null after the no-arg constructor unless setDm was called.
	 */
	public DMBANCADATA getDm() {
		return dm;
	}
	public void setDm(DMBANCADATA dm) {
		this.dm = dm;
	}
	
}
