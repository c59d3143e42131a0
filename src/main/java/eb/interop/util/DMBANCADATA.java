package eb.interop.util;

/**
 * Holds every field as a String. Setters store the value exactly as given, including null. Each
 * getter returns "" when the field is null, so callers can concatenate or compare results without
 * null checks. Because of this, a caller cannot tell an unset field from one set to null or to "".
 * Only HDB_TOT_FILE and HDB_TRX_ID are trimmed on read. All other getters return any leading or
 * trailing spaces exactly as they were stored.
 */
public class DMBANCADATA {
	private String HDB_TRX_ID; 
	private String HDB_SYS_ID; 
	private String HDB_DOC_LEN; 
	private String HDB_DAT_GBN; 
	private String HDB_INS_ID; 
	private String HDB_BAK_CLS; 
	private String HDB_BAK_ID; 
	private String HDB_DOC_CODE; 
	private String HDB_BIZ_CODE; 
	private String HDB_TRA_FLAG; 
	private String HDB_DOC_STATUS; 
	private String HDB_RET_CODE; 
	private String HDB_SND_DATE; 
	private String HDB_SND_TIME; 
	private String HDB_BAK_DOCSEQ; 
	private String HDB_INS_DOCSEQ; 
	private String HDB_TXN_DATE; 
	private String HDB_TOT_FILE; 
	private String HDB_CUR_FILE; 
	private String HDB_DOC_NAME;
	private String HDB_CUR_TOT; 
	private String HDB_CUR_NOW; 
	private String HDB_DOC_CASE;
	private String HDB_BAK_EXT;
	private String HDB_INS_EXT;
	private String IMG_SIZE;
	private String B_CONT_NO;
	private String APPL_NO;
	private String DOC_GUBUN;
	
	
	/**
	 * @return the HDB_BAK_EXT
	 */
	public String getHDB_BAK_EXT() {
		// The same null-to-"" rule applies to every getter in this class.
		if( this.HDB_BAK_EXT == null )
			return "";
		return HDB_BAK_EXT;
	}
	/**
	 * @param hdb_bak_ext the HDB_BAK_EXT to set
	 */
	public void setHDB_BAK_EXT(String hdb_bak_ext) {
		HDB_BAK_EXT = hdb_bak_ext;
	}
	/**
	 * @return the HDB_INS_EXT
	 */
	public String getHDB_INS_EXT() {
		if( this.HDB_INS_EXT == null )
			return "";
		return HDB_INS_EXT;
	}
	/**
	 * @param hdb_ins_ext the HDB_INS_EXT to set
	 */
	public void setHDB_INS_EXT(String hdb_ins_ext) {
		HDB_INS_EXT = hdb_ins_ext;
	}
	/**
	 * @return the HDB_BAK_CLS
	 */
	public String getHDB_BAK_CLS() {
		if( this.HDB_BAK_CLS == null )
			return "";
		return HDB_BAK_CLS;
	}
	/**
	 * @param hdb_bak_cls the HDB_BAK_CLS to set
	 */
	public void setHDB_BAK_CLS(String hdb_bak_cls) {
		HDB_BAK_CLS = hdb_bak_cls;
	}
	/**
	 * @return the HDB_BAK_DOCSEQ
	 */
	public String getHDB_BAK_DOCSEQ() {
		if( this.HDB_BAK_DOCSEQ == null )
			return "";		
		return HDB_BAK_DOCSEQ;
	}
	/**
	 * @param hdb_bak_docseq the HDB_BAK_DOCSEQ to set
	 */
	public void setHDB_BAK_DOCSEQ(String hdb_bak_docseq) {
		HDB_BAK_DOCSEQ = hdb_bak_docseq;
	}
	/**
	 * @return the HDB_BAK_ID
	 */
	public String getHDB_BAK_ID() {
		if( this.HDB_BAK_ID == null )
			return "";
		return HDB_BAK_ID;
	}
	/**
	 * @param hdb_bak_id the HDB_BAK_ID to set
	 */
	public void setHDB_BAK_ID(String hdb_bak_id) {
		HDB_BAK_ID = hdb_bak_id;
	}
	/**
	 * @return the HDB_BIZ_CODE
	 */
	public String getHDB_BIZ_CODE() {
		if( this.HDB_BIZ_CODE == null )
			return "";
		return HDB_BIZ_CODE;
	}
	/**
	 * @param hdb_biz_code the HDB_BIZ_CODE to set
	 */
	public void setHDB_BIZ_CODE(String hdb_biz_code) {
		HDB_BIZ_CODE = hdb_biz_code;
	}
	/**
	 * @return the HDB_CUR_FILE
	 */
	public String getHDB_CUR_FILE() {
		if( this.HDB_CUR_FILE == null )
			return "";
		return HDB_CUR_FILE;
	}
	/**
	 * @param hdb_cur_file the HDB_CUR_FILE to set
	 */
	public void setHDB_CUR_FILE(String hdb_cur_file) {
		HDB_CUR_FILE = hdb_cur_file;
	}
	/**
	 * @return the HDB_CUR_NOW
	 */
	public String getHDB_CUR_NOW() {
		if( this.HDB_CUR_NOW == null )
			return "";
		return HDB_CUR_NOW;
	}
	/**
	 * @param hdb_cur_now the HDB_CUR_NOW to set
	 */
	public void setHDB_CUR_NOW(String hdb_cur_now) {
		HDB_CUR_NOW = hdb_cur_now;
	}
	/**
	 * @return the HDB_CUR_TOT
	 */
	public String getHDB_CUR_TOT() {
		if( this.HDB_CUR_TOT == null )
			return "";
		return HDB_CUR_TOT;
	}
	/**
	 * @param hdb_cur_tot the HDB_CUR_TOT to set
	 */
	public void setHDB_CUR_TOT(String hdb_cur_tot) {
		HDB_CUR_TOT = hdb_cur_tot;
	}
	/**
	 * @return the HDB_DAT_GBN
	 */
	public String getHDB_DAT_GBN() {
		if( this.HDB_DAT_GBN == null )
			return "";	
		return HDB_DAT_GBN;
	}
	/**
	 * @param hdb_dat_gbn the HDB_DAT_GBN to set
	 */
	public void setHDB_DAT_GBN(String hdb_dat_gbn) {
		HDB_DAT_GBN = hdb_dat_gbn;
	}
	/**
	 * @return the HDB_DOC_CASE
	 */
	public String getHDB_DOC_CASE() {
		if( this.HDB_DOC_CASE == null )
			return "";	
		return HDB_DOC_CASE;
	}
	/**
	 * @param hdb_doc_case the HDB_DOC_CASE to set
	 */
	public void setHDB_DOC_CASE(String hdb_doc_case) {
		HDB_DOC_CASE = hdb_doc_case;
	}
	/**
	 * @return the HDB_DOC_CODE
	 */
	public String getHDB_DOC_CODE() {
		if( this.HDB_DOC_CODE == null )
			return "";
		return HDB_DOC_CODE;
	}
	/**
	 * @param hdb_doc_code the HDB_DOC_CODE to set
	 */
	public void setHDB_DOC_CODE(String hdb_doc_code) {
		HDB_DOC_CODE = hdb_doc_code;
	}
	/**
	 * @return the HDB_DOC_LEN
	 */
	public String getHDB_DOC_LEN() {
		if( this.HDB_DOC_LEN == null )
			return "";
		return HDB_DOC_LEN;
	}
	/**
	 * @param hdb_doc_len the HDB_DOC_LEN to set
	 */
	public void setHDB_DOC_LEN(String hdb_doc_len) {
		HDB_DOC_LEN = hdb_doc_len;
	}
	/**
	 * @return the HDB_DOC_NAME
	 */
	public String getHDB_DOC_NAME() {
		if( this.HDB_DOC_NAME == null )
			return "";
		return HDB_DOC_NAME;
	}
	/**
	 * @param hdb_doc_name the HDB_DOC_NAME to set
	 */
	public void setHDB_DOC_NAME(String hdb_doc_name) {
		HDB_DOC_NAME = hdb_doc_name;
	}
	
	/**
	 * @return the HDB_DOC_STATUS
	 */
	public String getHDB_DOC_STATUS() {
		if( this.HDB_DOC_STATUS == null )
			return "";
		return HDB_DOC_STATUS;
	}
	/**
	 * @param hdb_doc_status the HDB_DOC_STATUS to set
	 */
	public void setHDB_DOC_STATUS(String hdb_doc_status) {
		HDB_DOC_STATUS = hdb_doc_status;
	}
	/**
	 * @return the HDB_INS_DOCSEQ
	 */
	public String getHDB_INS_DOCSEQ() {
		if( this.HDB_INS_DOCSEQ == null )
			return "";
		return HDB_INS_DOCSEQ;
	}
	/**
	 * @param hdb_ins_docseq the HDB_INS_DOCSEQ to set
	 */
	public void setHDB_INS_DOCSEQ(String hdb_ins_docseq) {
		HDB_INS_DOCSEQ = hdb_ins_docseq;
	}
	/**
	 * @return the HDB_INS_ID
	 */
	public String getHDB_INS_ID() {
		if( this.HDB_INS_ID == null )
			return "";
		return HDB_INS_ID;
	}
	/**
	 * @param hdb_ins_id the HDB_INS_ID to set
	 */
	public void setHDB_INS_ID(String hdb_ins_id) {
		HDB_INS_ID = hdb_ins_id;
	}
	/**
	 * @return the HDB_RET_CODE
	 */
	public String getHDB_RET_CODE() {
		if( this.HDB_RET_CODE == null )
			return "";		
		return HDB_RET_CODE;
	}
	/**
	 * @param hdb_ret_code the HDB_RET_CODE to set
	 */
	public void setHDB_RET_CODE(String hdb_ret_code) {
		HDB_RET_CODE = hdb_ret_code;
	}
	/**
	 * @return the HDB_SND_DATE
	 */
	public String getHDB_SND_DATE() {
		if( this.HDB_SND_DATE == null )
			return "";
		return HDB_SND_DATE;
	}
	/**
	 * @param hdb_snd_date the HDB_SND_DATE to set
	 */
	public void setHDB_SND_DATE(String hdb_snd_date) {
		HDB_SND_DATE = hdb_snd_date;
	}
	/**
	 * @return the HDB_SND_TIME
	 */
	public String getHDB_SND_TIME() {
		if( this.HDB_SND_TIME == null )
			return "";
		return HDB_SND_TIME;
	}
	/**
	 * @param hdb_snd_time the HDB_SND_TIME to set
	 */
	public void setHDB_SND_TIME(String hdb_snd_time) {
		HDB_SND_TIME = hdb_snd_time;
	}
	/**
	 * @return the HDB_SYS_ID
	 */
	public String getHDB_SYS_ID() {
		if( this.HDB_SYS_ID == null )
			return "";
		return HDB_SYS_ID;
	}
	/**
	 * @param hdb_sys_id the HDB_SYS_ID to set
	 */
	public void setHDB_SYS_ID(String hdb_sys_id) {
		HDB_SYS_ID = hdb_sys_id;
	}
	/**
	 * @return the HDB_TOT_FILE
	 */
	public String getHDB_TOT_FILE() {
		if( this.HDB_TOT_FILE == null )
			return "";
		// Trimmed on read, unlike most fields, so a stored " 12 " comes back as "12". The field
		// itself keeps the spaces.
		return HDB_TOT_FILE.trim();
	}
	/**
	 * @param hdb_tot_file the HDB_TOT_FILE to set
	 */
	public void setHDB_TOT_FILE(String hdb_tot_file) {
		HDB_TOT_FILE = hdb_tot_file;
	}
	/**
	 * @return the HDB_TRA_FLAG
	 */
	public String getHDB_TRA_FLAG() {
		if( this.HDB_TRA_FLAG == null )
			return "";
		return HDB_TRA_FLAG;
	}
	/**
	 * @param hdb_tra_flag the HDB_TRA_FLAG to set
	 */
	public void setHDB_TRA_FLAG(String hdb_tra_flag) {
		HDB_TRA_FLAG = hdb_tra_flag;
	}
	/**
	 * @return the HDB_TRX_ID
	 */
	public String getHDB_TRX_ID() {
		if( this.HDB_TRX_ID == null )
			return "";
		// Trimmed on read, so padding that was set here is not returned. A value that is only
		// spaces comes back as "", the same as null.
		return HDB_TRX_ID.trim();
	}
	/**
	 * @param hdb_trx_id the HDB_TRX_ID to set
	 */
	public void setHDB_TRX_ID(String hdb_trx_id) {
		HDB_TRX_ID = hdb_trx_id;
	}
	/**
	 * @return the HDB_TXN_DATE
	 */
	public String getHDB_TXN_DATE() {
		if( this.HDB_TXN_DATE == null )
			return "";
		return HDB_TXN_DATE;
	}
	/**
	 * @param hdb_txn_date the HDB_TXN_DATE to set
	 */
	public void setHDB_TXN_DATE(String hdb_txn_date) {
		HDB_TXN_DATE = hdb_txn_date;
	}
	/**
	 * @return the APPL_NO
	 */
	public String getAPPL_NO() {
		if( this.APPL_NO == null )
			return "";
		return APPL_NO;
	}
	/**
	 * @param appl_no the APPL_NO to set
	 */
	public void setAPPL_NO(String appl_no) {
		APPL_NO = appl_no;
	}
	/**
	 * @return the B_CONT_NO
	 */
	public String getB_CONT_NO() {
		if( this.B_CONT_NO == null )
			return "";
		return B_CONT_NO;
	}
	/**
	 * @param b_cont_no the B_CONT_NO to set
	 */
	public void setB_CONT_NO(String b_cont_no) {
		B_CONT_NO = b_cont_no;
	}
	/**
	 * Follows the same null-to-"" rule as the other getters.
	 */
	public String getDOC_GUBUN() {
		if( this.DOC_GUBUN == null )
			return "";
		return DOC_GUBUN;
	}
	public void setDOC_GUBUN(String doc_gubun) {
		DOC_GUBUN = doc_gubun;
	}
	/**
	 * @return the IMG_SIZE
	 */
	public String getIMG_SIZE() {
		if( this.IMG_SIZE == null )
			return "";
		return IMG_SIZE;
	}
	/**
	 * @param img_size the IMG_SIZE to set
	 */
	public void setIMG_SIZE(String img_size) {
		IMG_SIZE = img_size;
	}
}
