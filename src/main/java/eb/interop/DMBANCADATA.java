/*
 * Holds one parsed banca message as plain string fields: header values first, then business
 * values. Each field is set only through its setter and has no validation, trimming or type
 * conversion. ProcessBancaHeader.setDM creates an instance and fills it by matching XML element
 * names against the field names. Any field whose element was absent stays null.
 */
package eb.interop;

public class DMBANCADATA {
	
	// header 관련
	private String HDB_BAK_CLS;
	/**
	 * The header fields carry the same names as the XML elements whose text ProcessBancaHeader
	 * copies into them, so renaming one field means changing the matching string in setDM too.
	 */
	private String HDB_BAK_DOCSEQ;
	private String HDB_BAK_ID;
	private String HDB_BIZ_CODE;
	private String HDB_CUR_FILE;
	private String HDB_CUR_NOW;
	private String HDB_CUR_TOT;
	private String HDB_DAT_GBN;
	private String HDB_DOC_CASE;
	private String HDB_DOC_CODE;
	private String HDB_DOC_LEN;
	private String HDB_DOC_NAME;
	private String HDB_DOC_STATUS;
	private String HDB_INS_DOCSEQ;
	private String HDB_INS_ID;
	private String HDB_RET_CODE;
	private String HDB_SND_DATE;
	private String HDB_SND_TIME;
	private String HDB_SYS_ID;
	private String HDB_TOT_FILE;
	private String HDB_TRA_FLAG;
	private String HDB_TRX_ID;
	private String HDB_TXN_DATE;
	
	// Business Data 관련
	private String IMG_SIZE;
	/**
	 * Business fields come from elements under BusinessArea, but they share one lookup map with
	 * the header fields in ProcessBancaHeader.
	 */
	private String B_CONT_NO;
	private String APPL_NO;
	private String DOC_GUBUN;
	
	

	/**
	 * A getter returns null when the element never appeared and "" when the element was present
	 * but empty, so callers that need both cases must check for each.
	 */
	public String getHDB_BAK_CLS() {
		return HDB_BAK_CLS;
	}

	/**
	 * Setters store the argument as given, null included; the header parser passes the raw DOM
	 * text unchanged.
	 */
	public void setHDB_BAK_CLS(String hdb_bak_cls) {
		HDB_BAK_CLS = hdb_bak_cls;
	}

	public String getHDB_BAK_DOCSEQ() {
		return HDB_BAK_DOCSEQ;
	}

	public void setHDB_BAK_DOCSEQ(String hdb_bak_docseq) {
		HDB_BAK_DOCSEQ = hdb_bak_docseq;
	}

	public String getHDB_BAK_ID() {
		return HDB_BAK_ID;
	}

	public void setHDB_BAK_ID(String hdb_bak_id) {
		HDB_BAK_ID = hdb_bak_id;
	}

	public String getHDB_BIZ_CODE() {
		return HDB_BIZ_CODE;
	}

	public void setHDB_BIZ_CODE(String hdb_biz_code) {
		HDB_BIZ_CODE = hdb_biz_code;
	}

	public String getHDB_CUR_FILE() {
		return HDB_CUR_FILE;
	}

	public void setHDB_CUR_FILE(String hdb_cur_file) {
		HDB_CUR_FILE = hdb_cur_file;
	}

	public String getHDB_CUR_NOW() {
		return HDB_CUR_NOW;
	}

	public void setHDB_CUR_NOW(String hdb_cur_now) {
		HDB_CUR_NOW = hdb_cur_now;
	}

	public String getHDB_CUR_TOT() {
		return HDB_CUR_TOT;
	}

	public void setHDB_CUR_TOT(String hdb_cur_tot) {
		HDB_CUR_TOT = hdb_cur_tot;
	}

	public String getHDB_DAT_GBN() {
		return HDB_DAT_GBN;
	}

	public void setHDB_DAT_GBN(String hdb_dat_gbn) {
		HDB_DAT_GBN = hdb_dat_gbn;
	}

	public String getHDB_DOC_CASE() {
		return HDB_DOC_CASE;
	}

	public void setHDB_DOC_CASE(String hdb_doc_case) {
		HDB_DOC_CASE = hdb_doc_case;
	}

	public String getHDB_DOC_CODE() {
		return HDB_DOC_CODE;
	}

	public void setHDB_DOC_CODE(String hdb_doc_code) {
		HDB_DOC_CODE = hdb_doc_code;
	}

	/**
	 * The document length is kept as text; nothing here parses it, so a non-numeric value only
	 * fails where a caller converts it.
	 */
	public String getHDB_DOC_LEN() {
		return HDB_DOC_LEN;
	}

	public void setHDB_DOC_LEN(String hdb_doc_len) {
		HDB_DOC_LEN = hdb_doc_len;
	}

	public String getHDB_DOC_NAME() {
		return HDB_DOC_NAME;
	}

	public void setHDB_DOC_NAME(String hdb_doc_name) {
		HDB_DOC_NAME = hdb_doc_name;
	}

	public String getHDB_DOC_STATUS() {
		return HDB_DOC_STATUS;
	}

	public void setHDB_DOC_STATUS(String hdb_doc_status) {
		HDB_DOC_STATUS = hdb_doc_status;
	}

	public String getHDB_INS_DOCSEQ() {
		return HDB_INS_DOCSEQ;
	}

	public void setHDB_INS_DOCSEQ(String hdb_ins_docseq) {
		HDB_INS_DOCSEQ = hdb_ins_docseq;
	}

	public String getHDB_INS_ID() {
		return HDB_INS_ID;
	}

	public void setHDB_INS_ID(String hdb_ins_id) {
		HDB_INS_ID = hdb_ins_id;
	}

	public String getHDB_RET_CODE() {
		return HDB_RET_CODE;
	}

	public void setHDB_RET_CODE(String hdb_ret_code) {
		HDB_RET_CODE = hdb_ret_code;
	}

	public String getHDB_SND_DATE() {
		return HDB_SND_DATE;
	}

	public void setHDB_SND_DATE(String hdb_snd_date) {
		HDB_SND_DATE = hdb_snd_date;
	}

	public String getHDB_SND_TIME() {
		return HDB_SND_TIME;
	}

	public void setHDB_SND_TIME(String hdb_snd_time) {
		HDB_SND_TIME = hdb_snd_time;
	}

	public String getHDB_SYS_ID() {
		return HDB_SYS_ID;
	}

	public void setHDB_SYS_ID(String hdb_sys_id) {
		HDB_SYS_ID = hdb_sys_id;
	}

	public String getHDB_TOT_FILE() {
		return HDB_TOT_FILE;
	}

	public void setHDB_TOT_FILE(String hdb_tot_file) {
		HDB_TOT_FILE = hdb_tot_file;
	}

	public String getHDB_TRA_FLAG() {
		return HDB_TRA_FLAG;
	}

	public void setHDB_TRA_FLAG(String hdb_tra_flag) {
		HDB_TRA_FLAG = hdb_tra_flag;
	}

	public String getHDB_TRX_ID() {
		return HDB_TRX_ID;
	}

	public void setHDB_TRX_ID(String hdb_trx_id) {
		HDB_TRX_ID = hdb_trx_id;
	}

	public String getHDB_TXN_DATE() {
		return HDB_TXN_DATE;
	}

	public void setHDB_TXN_DATE(String hdb_txn_date) {
		HDB_TXN_DATE = hdb_txn_date;
	}

	/**
	 * The business-area accessors follow the header ones; their order has no effect because setDM
	 * looks up each name on its own.
	 */
	public String getAPPL_NO() {
		return APPL_NO;
	}

	public void setAPPL_NO(String appl_no) {
		APPL_NO = appl_no;
	}

	public String getB_CONT_NO() {
		return B_CONT_NO;
	}

	public void setB_CONT_NO(String b_cont_no) {
		B_CONT_NO = b_cont_no;
	}

	public String getDOC_GUBUN() {
		return DOC_GUBUN;
	}

	public void setDOC_GUBUN(String doc_gubun) {
		DOC_GUBUN = doc_gubun;
	}

	/**
	 * The image size is also a string, so arithmetic on it needs a parse by the caller.
	 */
	public String getIMG_SIZE() {
		return IMG_SIZE;
	}

	public void setIMG_SIZE(String img_size) {
		IMG_SIZE = img_size;
	}
}
