/*
 * Turns a PComponent.TradeRecord message into display fields, or copies every field from another
 * TradeRecord. The message path splits the date-time, builds a trade type code and walks the
 * position items by account type: securities give quantities, cash gives running money totals, and
 * execution items give price, quantity and execution id. It then derives amount and begin amount,
 * and blanks any group of fields that are all zero. tradeType and instrument are never created
 * here, so both must be set before a message update. Cash totals add onto whatever the text fields
 * already hold, so updating the same object twice from messages accumulates.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.StringUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TradeRecord extends MxObject {

	/**
	 * Filled from the message's transId, written as a decimal string.
	 */
	private StringProperty recordId = new SimpleStringProperty("");
	/**
	 * 成交回报日期
	 */
	private StringProperty recordDate = new SimpleStringProperty("");
	/**
	 * 成交回报时间
	 */
	private StringProperty recordTime = new SimpleStringProperty("");
	/**
	 * 账户
	 */
	private String extAccntId ="";
	/**
	 * 证券账户
	 */
	private String extSecAccntId ="";
	
	/**
	 * The raw value of this node holds the computed trade type code, and the node's value is
	 * copied into exTradeType.
	 */
	private ObjectProperty<MxNode> tradeType = new SimpleObjectProperty<>();
	/**
	 * 证券对象
	 */
	private Instrument instrument;
	
	private StringProperty comments = new SimpleStringProperty("");
	
	/**
	 * 期初证券数量
	 */
	private StringProperty beginSecQty = new SimpleStringProperty("");
	/**
	 * 证券数量变动
	 */
	private StringProperty secOccurQty = new SimpleStringProperty("");
	/**
	 * 证券余额
	 */
	private StringProperty secBalance = new SimpleStringProperty("");
	/**
	 * 期初金额
	 */
	private StringProperty beginAmt = new SimpleStringProperty("");
	/**
	 * 金额变动
	 */
	private StringProperty occurAmt = new SimpleStringProperty("");
	/**
	 * 金额余额
	 */
	private StringProperty balance = new SimpleStringProperty("");
	/**
	 * 可用余额
	 */
	private StringProperty avail = new SimpleStringProperty("");
	/**
	 * 可取余额
	 */
	private StringProperty advisable = new SimpleStringProperty("");
	/**
	 * 逐笔成交价格
	 */
	private DoubleProperty price = new SimpleDoubleProperty(0);

	/**
	 * 逐笔成交数量
	 */
	private LongProperty qty = new SimpleLongProperty(0);
	/**
	 * 逐笔成交金额
	 */
	private DoubleProperty amount = new SimpleDoubleProperty(0);
	/**
	 * 成交子批次号
	 */
	private StringProperty execId = new SimpleStringProperty("");
	/**
	 * 机构编号
	 */
	private StringProperty investorId = new SimpleStringProperty("");
	/**
	 * 股东账号
	 */
	private StringProperty inverstorSecId  = new SimpleStringProperty("");
	/**
	 * 证券代码
	 */
	private String secId = "";
	/**
	 * 证券名称
	 */
	private String secName = "";
	
	/**
	 * Taken from the applId of the instrument in the last securities item.
	 */
	private String appId;
	
	/**
	 * Starts true and is set to false only when every cash field is zero after a message update.
	 * Nothing in the message path sets it back to true.
	 */
	private boolean showAmt = true;

	/**
	 * A snapshot of the tradeType node's value, taken right after its raw code is set. It does not
	 * follow later changes to the node.
	 */
	private String exTradeType = "";

	/**
	 * The PT_ codes are matched against each item's position type. PT_IMPAWNIN and
	 * PT_IMPAWNOUT_FROZEN are also compared with the record's trade type, to decide how begin
	 * quantities and amounts are computed.
	 */
	private static final int PT_SOD = 1;		/*期初*/
	private static final int PT_INTRADAY = 2;	/*当日发生*/
	private static final int PT_FROZEN = 3;	/*冻结*/
	private static final int PT_DIVIDE = 6;	/*分红*/
	private static final int PT_intEREST = 7;	/*利息*/
	private static final int PT_AVAILABLE = 9; /*可用（可取）*/
	private static final int PT_TRADE = 10;
	private static final int PT_IMPAWNIN = 11;
	private static final int PT_IMPAWNOUT_FROZEN = 12;
	private static final int PT_IMPAWNOUT_AVAIL = 13;
	private static final int PT_WITHDRAW_QUOTA = 14; //申请赎回的额度
	private static final int PT_TRANSACTION_FEE = 15; //交易费用
	
	/**
	 * Account type codes of a position item: securities, cash and execution id. Each selects one
	 * branch of the item loop.
	 */
	private static int AT_SEC = 1;
	private static int	AT_CASH = 2;
	private static int AT_EXEC_ID = 3;//执行编号

	private static int AL_EXT = 1;
	private static int AL_SUB = 2;

	/**
	 * Dispatches on the argument's type. Objects of any other type, and null, are ignored.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof PComponent.TradeRecord) {
			update(PComponent.TradeRecord.class.cast(obj));
		}else if (obj instanceof TradeRecord) {
			update(TradeRecord.class.cast(obj));
		}

	}

	private void update(PComponent.TradeRecord tr) {
		setRecordId(Long.toString(tr.getTransId()));
		// For a 17-character value, characters 0 to 7 become the date and characters from index 9
		// onward become the time, which skips index 8. Values shorter than 8 characters set
		// neither field.
		if(tr.getDateTime().length()>7)
			this.setRecordDate(tr.getDateTime().substring(0, 8));
		if(tr.getDateTime().length()>8)
			this.setRecordTime(tr.getDateTime().substring(9));
		
		setComments(tr.getComments());
			
		// For trade types 1, 8, 9 and 10, the side changes the code. Side 49 gives side plus type,
		// so type 8 gives "57". Side 50 gives side times 2 plus type, so type 1 gives "101". Any
		// other side, and every other trade type, gives the plain trade type number.
		if( (1 == tr.getTradeTypeValue()) || (8 == tr.getTradeTypeValue()) || (9 == tr.getTradeTypeValue() ) || (10== tr.getTradeTypeValue())){
			if (49==tr.getSideValue())		    //买（套利1）
			{
				getTradeType().setRaw(Integer.toString(tr.getSideValue() + tr.getTradeTypeValue()));			   
				
			}
			else  if (50==tr.getSideValue()) //卖（套利2）
			{
				getTradeType().setRaw(Integer.toString(tr.getSideValue()*2+tr.getTradeTypeValue()));			    
				
			}else{			
				getTradeType().setRaw(Integer.toString(tr.getTradeTypeValue()));
				
			}
		}else {
			getTradeType().setRaw(Integer.toString(tr.getTradeTypeValue()));
			
		}	
		setExTradeType(getTradeType().getValue());
		
		for(PComponent.PosQty po : tr.getItemsList()){
			// Both values are rounded to three decimals by scaling by 1000, rounding and dividing
			// back, so 1.23456 becomes 1.235.
			double deltaAmt =(Math.round((po.getDeltaAmt()) * (1000)) / 1000.0);
			double balance =(Math.round((po.getBalance())*(1000))/1000.0); 
			int accType = po.getAccntTypeValue();
			 int accLevel =  po.getAccntLevelValue(); 
			  int posType = po.getPosTypeValue();
			// Each securities item refreshes the instrument in place and overwrites secId, secName
			// and appId, so with several items the last one wins.
			if(AT_SEC == accType){
		        PComponent.Instrument inst = po.getInstrument();
				getInstrument().update(inst);
				setSecId(inst.getSecurityId());
				setSecName(inst.getSymbol());
				setAppId(inst.getApplId());
				if(AL_EXT ==  accLevel)		      
					setExtSecAccntId(po.getAccnt());		        
		        
		        if(PT_INTRADAY ==  posType)
				{

		        	// The delta is formatted with no decimals, parsed to an int and formatted
		        	// again, so the change in quantity always shows as a whole number.
		        	setSecOccurQty(StringUtils.toPriceStr(StringUtils.parseInt(StringUtils.toPriceStr(deltaAmt,0)),0)); //数量不保留小数位
		        	setSecBalance(StringUtils.toPriceStr(balance,0));
		        	// Begin quantity is balance minus delta, so a balance of 1000 with a delta of
		        	// 200 gives 800. For the two pledge trade types (11 and 12) it equals the
		        	// balance.
		        	if( ( PT_IMPAWNIN != tr.getTradeTypeValue() ) && 
							( PT_IMPAWNOUT_FROZEN != tr.getTradeTypeValue() ) )
					{
		        		setBeginSecQty(StringUtils.toPriceStr(balance - deltaAmt,0));
					}		                
					else
		                	setBeginSecQty(StringUtils.toPriceStr(balance,0));
				}
			}
				//资金
			else if(AT_CASH ==  accType)
			{			               
				if(AL_EXT ==  accLevel)
				{	                	
	                setExtAccntId(po.getAccnt());	                
		                
		               // Intraday, frozen and available items each add their delta and balance to
		               // the values parsed from the current text. An intraday balance of 500 plus
		               // a frozen balance of 100 gives 600. avail is replaced rather than summed,
		               // so the last intraday or available item sets it.
		               if ( PT_INTRADAY == posType)
		               		{
		               			setOccurAmt(StringUtils.toPriceStr(deltaAmt+StringUtils.parseDouble(getOccurAmt())));
		               			setBalance((StringUtils.toPriceStr(balance+StringUtils.parseDouble(getBalance()))));
		               			setAvail(StringUtils.toPriceStr(balance));
		               		}		               
		               		else  if( PT_FROZEN == posType)
		                	{
		               			setOccurAmt(StringUtils.toPriceStr(deltaAmt+StringUtils.parseDouble(getOccurAmt())));
		       					setBalance(StringUtils.toPriceStr(balance+StringUtils.parseDouble(getBalance())));
		                	}		               
		               		else if(PT_AVAILABLE == posType)
		               		{
		               			setOccurAmt(StringUtils.toPriceStr(deltaAmt+StringUtils.parseDouble(getOccurAmt())));
		               			setBalance(StringUtils.toPriceStr(balance+StringUtils.parseDouble(getBalance())));	
		               			setAvail(StringUtils.toPriceStr(balance));	
		               		}
		               		else if(PT_WITHDRAW_QUOTA == posType)
		               		{
		               			// The withdraw-quota item sets the withdrawable balance directly,
		               			// and the last such item wins.
		               			setAdvisable(StringUtils.toPriceStr(balance));
		               		}
				}

		}
		
		else if(AT_EXEC_ID ==  accType){
			// Execution items reuse the item fields: deltaAmt holds the price, unrounded, and
			// balance holds the quantity, cut to a long by the cast, so 150.9 becomes 150. accnt
			// holds the execution id.
			setPrice(po.getDeltaAmt());
			setQty((long) po.getBalance());
			setExecId(po.getAccnt());
		}
	}		
		
	// The instrument's market node must exist here. A REPO on "XSHG" gives an amount of qty times
	// 1000, so 10 gives 10000. A REPO on "XSHE" gives qty times 100, so 10 gives 1000. Everything
	// else gives price times qty, so 12.5 and 200 give 2500.
	String market = getInstrument().getMarket().getRaw();
	String secType = getInstrument().getSecType();
	if( ("REPO".equals(secType)) && ("XSHG".equals(market))) 
	{	
	     this.setAmount(getQty() * (1000));
	     
	}

	else if( ("REPO".equals(secType)) && ("XSHE".equals(market))) 
	{	
		 this.setAmount(getQty() * (100));
	}			
	else    this.setAmount(getPrice() * getQty());
	
	if( ( PT_IMPAWNIN != tr.getTradeTypeValue() ) && 
			( PT_IMPAWNOUT_FROZEN != tr.getTradeTypeValue() ) )
	{
		// Begin amount is balance minus occurrence, so 600 and 150 give 450. For the pledge trade
		// types it is the balance itself.
		this.setBeginAmt(StringUtils.toPriceStr(StringUtils.parseDouble(getBalance())-StringUtils.parseDouble(getOccurAmt())));
	}
	else
		setBeginAmt(StringUtils.toPriceStr(StringUtils.parseDouble(getBalance())));
	
	// When all three quantity texts parse to zero, they are blanked so the row shows nothing
	// instead of zeros.
	if( StringUtils.parseDouble(getBeginSecQty()) == 0 && StringUtils.parseDouble(getSecOccurQty())  ==0 && StringUtils.parseDouble(getSecBalance()) == 0) {
		setBeginSecQty("");
		setSecOccurQty("");
		setSecBalance("");
	}
	// The same rule applies to all five cash texts, and it also clears showAmt so that callers can
	// tell no cash movement applies.
	if( StringUtils.parseDouble(getBeginAmt()) == 0 && StringUtils.parseDouble(getOccurAmt()) ==0 &&  StringUtils.parseDouble(getBalance()) == 0 &&  StringUtils.parseDouble(getAvail()) == 0 &&  StringUtils.parseDouble(getAdvisable()) == 0 ){
		this.setBeginAmt("");
		this.setOccurAmt("");
		this.setBalance("");
		this.setAvail("");
		this.setAdvisable("");
		setShowAmt(false);
	}
	}
	

	/**
	 * Copies every field except showAmt. The Instrument and the tradeType node are stored by
	 * reference, so both records then share them and a later message update on either one changes
	 * the other's instrument and trade type node.
	 */
	private void update(TradeRecord tr) {
		this.setInstrument(tr.getInstrument());
		this.setRecordId(tr.getRecordId());
		this.setRecordDate(tr.getRecordDate());
		this.setRecordTime(tr.getRecordTime());
		this.setExtAccntId(tr.getExtAccntId());
		this.setExtSecAccntId(tr.getExtSecAccntId());
		this.setTradeType(tr.getTradeType());
		this.setComments(tr.getComments());
		this.setBeginSecQty(tr.getBeginSecQty());
		this.setSecOccurQty(tr.getSecOccurQty());
		this.setSecBalance(tr.getSecBalance());
		this.setBeginAmt(tr.getBeginAmt());
		this.setOccurAmt(tr.getOccurAmt());
		this.setBalance(tr.getBalance());
		this.setAvail(tr.getAvail());
		this.setAdvisable(tr.getAdvisable());
		this.setPrice(tr.getPrice());
		this.setQty(tr.getQty());
		this.setAmount(tr.getAmount());
		this.setExecId(tr.getExecId());
		this.setInvestorId(tr.getInvestorId());
		this.setInverstorSecId(tr.getInverstorSecId());
		this.setSecId(tr.getSecId());
		this.setSecName(tr.getSecName());
		this.setAppId(tr.getAppId());
		this.setExTradeType(tr.getExTradeType());
	}

	public final StringProperty recordIdProperty() {
		return this.recordId;
	}

	public final String getRecordId() {
		return this.recordIdProperty().get();
	}

	public final void setRecordId(final String recordID) {
		this.recordIdProperty().set(recordID);
	}

	public final StringProperty recordDateProperty() {
		return this.recordDate;
	}

	public final String getRecordDate() {
		return this.recordDateProperty().get();
	}

	public final void setRecordDate(final String recordDate) {
		this.recordDateProperty().set(recordDate);
	}

	public final StringProperty recordTimeProperty() {
		return this.recordTime;
	}

	public final String getRecordTime() {
		return this.recordTimeProperty().get();
	}

	public final void setRecordTime(final String recordTime) {
		this.recordTimeProperty().set(recordTime);
	}

	

	/**
	 * extAccntId and extSecAccntId are plain strings rather than properties, so changing them
	 * notifies no listeners.
	 */
	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}


	public final ObjectProperty<MxNode> tradeTypeProperty() {
		return this.tradeType;
	}

	public final MxNode getTradeType() {
		return this.tradeTypeProperty().get();
	}

	public final void setTradeType(final MxNode tradeType) {
		this.tradeTypeProperty().set(tradeType);
	}

	/**
	 * Returns the shared instance that a message update mutates in place. It is null until
	 * setInstrument is called.
	 */
	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final LongProperty qtyProperty() {
		return this.qty;
	}

	public final long getQty() {
		return this.qtyProperty().get();
	}

	public final void setQty(final long qty) {
		this.qtyProperty().set(qty);
	}

	public final DoubleProperty amountProperty() {
		return this.amount;
	}

	public final double getAmount() {
		return this.amountProperty().get();
	}

	public final void setAmount(final double amount) {
		this.amountProperty().set(amount);
	}

	public final StringProperty execIdProperty() {
		return this.execId;
	}

	public final String getExecId() {
		return this.execIdProperty().get();
	}

	public final void setExecId(final String execId) {
		this.execIdProperty().set(execId);
	}
	

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public final StringProperty inverstorSecIdProperty() {
		return this.inverstorSecId;
	}

	public final String getInverstorSecId() {
		return this.inverstorSecIdProperty().get();
	}

	public final void setInverstorSecId(final String inverstorSecId) {
		this.inverstorSecIdProperty().set(inverstorSecId);
	}

	public final StringProperty commentsProperty() {
		return this.comments;
	}

	public final String getComments() {
		return this.commentsProperty().get();
	}

	public final void setComments(final String comments) {
		this.commentsProperty().set(comments);
	}

	/**
	 * secId and secName are also plain strings, filled from the last securities item of a message.
	 */
	public String getSecId() {
		return secId;
	}

	public void setSecId(String pSecId) {
		secId = pSecId;
	}

	public String getSecName() {
		return secName;
	}

	public void setSecName(String pSecName) {
		secName = pSecName;
	}

	public final StringProperty beginSecQtyProperty() {
		return this.beginSecQty;
	}

	public final String getBeginSecQty() {
		return this.beginSecQtyProperty().get();
	}

	public final void setBeginSecQty(final String beginSecQty) {
		this.beginSecQtyProperty().set(beginSecQty);
	}

	public final StringProperty secOccurQtyProperty() {
		return this.secOccurQty;
	}

	public final String getSecOccurQty() {
		return this.secOccurQtyProperty().get();
	}

	public final void setSecOccurQty(final String secOccurQty) {
		this.secOccurQtyProperty().set(secOccurQty);
	}

	public final StringProperty secBalanceProperty() {
		return this.secBalance;
	}

	public final String getSecBalance() {
		return this.secBalanceProperty().get();
	}

	public final void setSecBalance(final String secBalance) {
		this.secBalanceProperty().set(secBalance);
	}

	public final StringProperty beginAmtProperty() {
		return this.beginAmt;
	}

	public final String getBeginAmt() {
		return this.beginAmtProperty().get();
	}

	public final void setBeginAmt(final String beginAmt) {
		this.beginAmtProperty().set(beginAmt);
	}

	public final StringProperty occurAmtProperty() {
		return this.occurAmt;
	}

	public final String getOccurAmt() {
		return this.occurAmtProperty().get();
	}

	public final void setOccurAmt(final String occurAmt) {
		this.occurAmtProperty().set(occurAmt);
	}

	public final StringProperty balanceProperty() {
		return this.balance;
	}

	public final String getBalance() {
		return this.balanceProperty().get();
	}

	public final void setBalance(final String balance) {
		this.balanceProperty().set(balance);
	}

	public final StringProperty availProperty() {
		return this.avail;
	}

	public final String getAvail() {
		return this.availProperty().get();
	}

	public final void setAvail(final String avail) {
		this.availProperty().set(avail);
	}

	public final StringProperty advisableProperty() {
		return this.advisable;
	}

	public final String getAdvisable() {
		return this.advisableProperty().get();
	}

	public final void setAdvisable(final String advisable) {
		this.advisableProperty().set(advisable);
	}

	/**
	 * False means the cash fields were blanked because all of them were zero.
	 */
	public boolean isShowAmt() {
		return showAmt;
	}

	public void setShowAmt(boolean showAmt) {
		this.showAmt = showAmt;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getExTradeType() {
		return exTradeType;
	}

	public void setExTradeType(String exTradeType) {
		this.exTradeType = exTradeType;
	}

	
}
