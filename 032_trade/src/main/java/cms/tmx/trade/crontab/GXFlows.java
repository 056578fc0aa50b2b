/*
 * Plain data holder for one flow record: ten String fields, each with a getter and setter that
 * read or assign it unchanged, with no validation or conversion. The fields have package access,
 * so other classes in cms.tmx.trade.crontab can read and write them directly without the
 * accessors.
 */
package cms.tmx.trade.crontab;

public class GXFlows {
	String EXT_PORTFOLIO_ID;
	String INVESTOR_SEC_ID;
	String INVESTOR_ID;
	String ORDER_ID;
	String RPT_ORDER_ID;
	String MARKET;  //交易所代码
	String EXEC_DATE;
	String EXEC_NO;
	String TRADE_SEAT;
	String INVEST_TYPE;
	
	public String getEXT_PORTFOLIO_ID() {
		return EXT_PORTFOLIO_ID;
	}
	/**
	 * Each setter parameter is the field name with its first letter lowercased, which keeps it
	 * distinct from the field, so the assignment needs no this.
	 */
	public void setEXT_PORTFOLIO_ID(String eXT_PORTFOLIO_ID) {
		EXT_PORTFOLIO_ID = eXT_PORTFOLIO_ID;
	}
	public String getINVESTOR_SEC_ID() {
		return INVESTOR_SEC_ID;
	}
	public void setINVESTOR_SEC_ID(String iNVESTOR_SEC_ID) {
		INVESTOR_SEC_ID = iNVESTOR_SEC_ID;
	}
	public String getINVESTOR_ID() {
		return INVESTOR_ID;
	}
	public void setINVESTOR_ID(String iNVESTOR_ID) {
		INVESTOR_ID = iNVESTOR_ID;
	}
	public String getORDER_ID() {
		return ORDER_ID;
	}
	public void setORDER_ID(String oRDER_ID) {
		ORDER_ID = oRDER_ID;
	}
	public String getRPT_ORDER_ID() {
		return RPT_ORDER_ID;
	}
	public void setRPT_ORDER_ID(String rPT_ORDER_ID) {
		RPT_ORDER_ID = rPT_ORDER_ID;
	}
	public String getMARKET() {
		return MARKET;
	}
	public void setMARKET(String mARKET) {
		MARKET = mARKET;
	}
	public String getEXEC_DATE() {
		return EXEC_DATE;
	}
	public void setEXEC_DATE(String eXEC_DATE) {
		EXEC_DATE = eXEC_DATE;
	}
	public String getEXEC_NO() {
		return EXEC_NO;
	}
	public void setEXEC_NO(String eXEC_NO) {
		EXEC_NO = eXEC_NO;
	}
	public String getTRADE_SEAT() {
		return TRADE_SEAT;
	}
	public void setTRADE_SEAT(String tRADE_SEAT) {
		TRADE_SEAT = tRADE_SEAT;
	}
	public String getINVEST_TYPE() {
		return INVEST_TYPE;
	}
	public void setINVEST_TYPE(String iNVEST_TYPE) {
		INVEST_TYPE = iNVEST_TYPE;
	}

	
	
}
