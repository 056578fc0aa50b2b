/*
 * Turns a cash-transfer record into display strings. The account id has its trailing suffix cut
 * off, and empty source or destination portfolios fall back to that account. The amount is fixed
 * at two decimals, and the currency label is looked up through a shared node. init must run before
 * update, because update uses the static node that init creates.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.math.BigDecimal;

import javax.annotation.PostConstruct;

public class ExtTransRecord {

	private String      fundAccId;
	private String      masterPortId;
	private String      slavePortId;
	private String      transAmt;
	private String      currency;
	private String      operDate;
	private String      operTime;
	private String      userId;
	private String      partyId;
	/**
	 * Static, so one node is shared by every instance and built at most once.
	 */
	private static MxNode nodeCurr;

    @PostConstruct
    public void init(){
    	if(nodeCurr == null){
    		nodeCurr = MxNodeFactory.create("currency_type","人民币");
    	}
    }

	public void update(Object obj){
		// Any other object type is ignored and leaves the fields unchanged.
		if(obj instanceof PCashService.CashTransRecord){
			update(PCashService.CashTransRecord.class.cast(obj));
		}
	}
	
	private void update(PCashService.CashTransRecord record){
        // The regex removes the final run of underscores and capital letters, so 12345_CNY becomes
        // 12345, and an id made only of such characters becomes empty.
        setFundAccId(record.getExtAccntId().replaceAll("[_A-Z]*$", ""));
        String srcProtf = record.getSrcPortfolioId();
        String dstProtf = record.getDstPortfolioId();
        // An empty portfolio id falls back to the stripped account id set just above, so that id
        // must be set first.
        setMasterPortId(srcProtf.isEmpty()?getFundAccId():srcProtf);
        setSlavePortId (dstProtf.isEmpty()?getFundAccId():dstProtf);
        BigDecimal big = new BigDecimal(record.getTransAmt());
        // Rounds half-up to two places, so 2.125 becomes 2.13 and 7 becomes 7.00.
        String amt = big.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        setTransAmt(amt);
        // The raw code must be set before getValue is read, because the shared node holds only the
        // last code given to it.
        nodeCurr.setRaw(record.getCurrency());
        setCurrency(nodeCurr.getValue());
        setUserId(record.getUserId());
        setPartyId(record.getUserPartyId());
        setOperDate(record.getOperDate());
        setOperTime(record.getOperTime());
	}

	
	public String getFundAccId() {
		return fundAccId;
	}
	public void setFundAccId(String fundAccId) {
		this.fundAccId = fundAccId;
	}
	public String getMasterPortId() {
		return masterPortId;
	}
	public void setMasterPortId(String masterPortId) {
		this.masterPortId = masterPortId;
	}
	public String getSlavePortId() {
		return slavePortId;
	}
	public void setSlavePortId(String slavePortId) {
		this.slavePortId = slavePortId;
	}
	public String getTransAmt() {
		return transAmt;
	}
	public void setTransAmt(String transAmt) {
		this.transAmt = transAmt;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getOperDate() {
		return operDate;
	}
	public void setOperDate(String operDate) {
		this.operDate = operDate;
	}
	public String getOperTime() {
		return operTime;
	}
	public void setOperTime(String operTime) {
		this.operTime = operTime;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPartyId() {
		return partyId;
	}
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

}
