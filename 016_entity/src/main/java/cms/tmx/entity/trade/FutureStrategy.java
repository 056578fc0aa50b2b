/*
 * Holds one market-making strategy as JavaFX properties and plain fields, so that JavaFX bindings
 * can observe most of its settings. Its state is filled in one of two ways. A protobuf
 * PStrategy.ContextSettings can be parsed: the market-making details are unpacked, spreads and
 * price types are derived from the price formulas, and strategy type codes are mapped.
 * Alternatively, the values of another FutureStrategy can be copied field by field. Identity,
 * equality and hashing rest only on the context id, so a refreshed object matches the one already
 * held. Status and strategy type are MxNode objects whose raw value the protobuf update rewrites
 * in place.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PMarketMaking;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.math.BigDecimal;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fields without a modifier are package-private and are reached through the accessors below.
 * Several are plain values rather than properties, so changing them fires no listener.
 */
public class FutureStrategy extends MxSelObj implements Serializable {

	private static final long serialVersionUID = -5343627064063654418L;
	private static final Logger logger = LogManager.getLogger(FutureStrategy.class);
	StringProperty name = new SimpleStringProperty("");//策略名称
	StringProperty contextId = new SimpleStringProperty("");//策略Id
	String userId = new String("");//用户ID
	String partyId  = new String("");//交易组
	String createTime  = new String("");//创建时间
	/**
	 * The constructor replaces this default node with a loaded one. The protobuf update then only
	 * sets its raw value, so the same MxNode instance stays in the property.
	 */
	ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>(new MxNode());//状态
	StringProperty errorMsg = new SimpleStringProperty("");//错误信息
	String postId  = new String("");//上手账号
	String extFundAccntId  = new String("");//账号1
	String extSecAccntId  = new String("");//账号2
	StringProperty investorId = new SimpleStringProperty("");//标的投资账号
	StringProperty investorSecId = new SimpleStringProperty("");//对冲投资账号
	String market  = new String("");//交易市场
	StringProperty security = new SimpleStringProperty("");//标的
	String securityType  = new String("");//标的类型
	String refPriceCustom  = new String("");//标的的定价公式
	double priceSlip; //滑点      
	/**
	 * Only written for strategy type 11, where it is derived from the hedge buy spread, base
	 * spread and ask spread. Other types keep whatever value was held before.
	 */
	double hedgeSlip;
	DoubleProperty basePrice = new SimpleDoubleProperty();//基准价格
	String basePriceType =new String("");//基准价格类型
	DoubleProperty baseSpread =new SimpleDoubleProperty();//基准点差
	DoubleProperty spreadSum =new SimpleDoubleProperty();//买卖价差总和
	DoubleProperty bidSpread =new SimpleDoubleProperty();//买方点差
	DoubleProperty askSpread =new SimpleDoubleProperty();//卖方点差
	IntegerProperty bidQty =new SimpleIntegerProperty();//买方量
	IntegerProperty askQty =new SimpleIntegerProperty();//卖方量
	IntegerProperty dealLimit =new SimpleIntegerProperty();//成交上限
	StringProperty hedgeContract =new SimpleStringProperty("");//对冲合约
	String hedgePriceCustomSell =new String("");//卖对冲公式
	String hedgePriceCustomBuy =new String("");//买对冲公式
	String priceBuyType =new String("");//买方对冲类型
	String priceSellType =new String("");//卖方对冲类型
	DoubleProperty hedgeSpreadBuy =new SimpleDoubleProperty();
	DoubleProperty hedgeSpreadSell =new SimpleDoubleProperty();
	int marketMakingCount;//做市合约数量比例
	int hedgeCount;//对冲合约数量比例
	/**
	 * The raw value holds the strategy type code. Server code 10 is stored here as 9, and buy is
	 * cleared.
	 */
	ObjectProperty<MxNode> tacticsType =new SimpleObjectProperty<MxNode>(new MxNode());
	String shFlag =new String("");//Sh买卖标志
	String ocFlag =new String("");//OC开平仓标志
	/**
	 * Starts true. The protobuf update sets it false for type 10 and never sets it back to true;
	 * only setBuy or copying from another instance can.
	 */
	boolean buy = true;
	/**
	 * Set true when the server sends a positive total quantity. The protobuf update never sets it
	 * back to false.
	 */
	boolean split= false;
	int totalQty = 0;
	/**
	 * Recomputed on each protobuf update: true only while the raw status is "2".
	 */
	public BooleanProperty showUpdateBtn = new SimpleBooleanProperty(false);
	int timeoutFill;//不成交超时时间
	double stoplossFill;//止损
	/**
	 * Taken from the max-have-filled quantity of the market-making settings.
	 */
	DoubleProperty filledQty = new SimpleDoubleProperty();
	/**
	 * True when the context setting status value received from the server is 1.
	 */
	boolean inExe =false;
	
	/**
	 * Any default text rendering of this object therefore shows the context id rather than the
	 * name.
	 */
	public String toString(){
	   return this.getContextId();	
	}
	public FutureStrategy() {
		 super();
		 // Status and tactics type start as nodes loaded for these keys; later updates write only
		 // their raw value. index starts at 999 until setIndex is called.
		 MxNode node =new MxNode().load("status_strategy","");
		 this.setStatus(node);
		  node =new MxNode().load("future_strategy_type","");
		 this.setTacticsType(node);
		 this.index = 999;
		 
	}
	
	/**
	 * Hashes only the context id text, matching equals. Two instances with the same id therefore
	 * collide in hash-based collections even when their other settings differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contextId == null) ? 0 : contextId.get().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FutureStrategy other = (FutureStrategy) obj;
		if (contextId == null) {
			if (other.contextId != null) {
				return false;
			}
		} else if (!contextId.get().equals(other.contextId.get())) {
			return false;
		}
		return true;
	}

	/**
	 * Dispatches on the runtime type: a ContextSettings message is parsed, another FutureStrategy
	 * is copied, and anything else is ignored without error. An InvalidProtocolBufferException
	 * from unpacking the details is printed and logged, and fields already set before the failure
	 * keep their new values. Unchecked exceptions, such as a NumberFormatException from a spread
	 * formula, propagate to the caller.
	 */
	public void update(Object obj) {
		if(obj instanceof PStrategy.ContextSettings){
			PStrategy.ContextSettings en = PStrategy.ContextSettings.class.cast(obj);
			try {
				this.update(en);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		} else 	if(obj instanceof FutureStrategy){
			FutureStrategy en = FutureStrategy.class.cast(obj);
			this.update(en);
		}
	}
	/**
	 * Copies every setting from f, including the parent context fields and the update button flag,
	 * but not index. The status and tactics type MxNode objects are shared by reference, so a
	 * later setRaw on either instance's node is seen by both.
	 */
	private void update(FutureStrategy f){
		this.setName(f.getName());
		this.setContextId(f.getContextId());
		this.setUserId(f.getUserId());
		this.setPartyId(f.getPartyId());
		this.setCreateTime(f.getCreateTime());
		this.setStatus(f.getStatus());
		this.setErrorMsg(f.getErrorMsg());
		this.setPostId(f.getPostId());
		this.setExtFundAccntId(f.getExtFundAccntId()); 
		this.setExtSecAccntId(f.getExtSecAccntId());
		this.setInvestorId(f.getInvestorId());
		this.setInvestorSecId(f.getInvestorSecId());
		this.setMarket(f.getMarket());
		this.setSecurity(f.getSecurity());
		this.setSecurityType(f.getSecurityType());
		this.setRefPriceCustom(f.getRefPriceCustom());
		this.setPriceSlip(f.getPriceSlip());
		this.setBasePriceType(f.getBasePriceType());
		this.setBaseSpread(f.getBaseSpread());
		this.setSpreadSum(f.getSpreadSum());
		this.setBidSpread(f.getBidSpread());
		this.setAskSpread(f.getAskSpread());
		this.setBidQty(f.getBidQty());
		this.setAskQty(f.getAskQty());
		this.setDealLimit(f.getDealLimit());
		this.setHedgeContract(f.getHedgeContract());
		this.setHedgePriceCustomSell(f.getHedgePriceCustomSell());
		this.setHedgePriceCustomBuy(f.getHedgePriceCustomBuy());
		this.setPriceBuyType(f.getPriceBuyType());
		this.setPriceSellType(f.getPriceSellType());
		this.setHedgeSpreadBuy(f.getHedgeSpreadBuy());
		this.setHedgeSpreadSell(f.getHedgeSpreadSell());
		this.setMarketMakingCount(f.getMarketMakingCount());
		this.setHedgeCount(f.getHedgeCount());
		this.setTacticsType(f.getTacticsType());
		this.setShFlag(f.getShFlag());
		this.setOcFlag(f.getOcFlag());
		this.setTimeoutFill(f.getTimeoutFill());
		this.setStoplossFill(f.getStoplossFill());
		this.setFilledQty(f.getFilledQty());
		this.setInExe(f.isInExe());
		this.setBasePrice(f.getBasePrice());
		this.setShowUpdateBtn(f.isShowUpdateBtn());
		this.setBuy(f.isBuy());
		this.setTotalQty(f.getTotalQty());	
		this.setSplit(f.isSplit());
		this.setHedgeSlip(f.getHedgeSlip());
		this.setParentContext(f.isParentContext());
		this.setParentContextId(f.getParentContextId());
		
	}
	/**
	 * Order matters here. Status and type raw values are written first because the update button
	 * flag, the buy flag and the checks for types 6, 9 and 10 read them afterwards. Fields held
	 * only in the market-making details stay unchanged when the details carry another message
	 * type.
	 */
	private void update(PStrategy.ContextSettings s) throws InvalidProtocolBufferException{
		// The name arrives as bytes and is decoded as UTF-8.
		this.setName(s.getName().toStringUtf8());
		this.setContextId(s.getContextId());
		this.setUserId(s.getUserId());
		this.setPartyId(s.getPartyId());
		this.setCreateTime(s.getCreateTime());
		// Writes into the existing status node instead of replacing it, so the status property
		// keeps pointing at the same object.
		this.getStatus().setRaw(String.valueOf(s.getCtxStateValue()));
		if(this.getStatus().getRaw().equals("2")) this.setShowUpdateBtn(true) ;else this.setShowUpdateBtn(false);
		// strategy type 10 is shown as type 9 on the sell side
		if(String.valueOf(s.getStrategyTypeValue()).equals("10")){
			this.getTacticsType().setRaw("9");
			this.setBuy(false);
		}else this.getTacticsType().setRaw(String.valueOf(s.getStrategyTypeValue()));
		
		this.setErrorMsg(s.getErrorMsg());
		this.setParentContextId(s.getParentContextId());
		this.setParentContext(s.getIsParentContext());
		this.setInExe(s.getCtxSettingStatusValue()==1);
		// Any.is checks the packed type before unpack, so any other detail type skips this whole
		// block.
		Any any = s.getDetails();
		if(any.is(PMarketMaking.MarketMakingContextSettings.class)){
			PMarketMaking.MarketMakingContextSettings m = any.unpack(PMarketMaking.MarketMakingContextSettings.class);
			this.setExtFundAccntId(m.getAccount().getExtFundAccntId()); 
			this.setExtSecAccntId(m.getAccount().getExtSecAccntId());
			this.setMarket(m.getSecurity().getInstrument().getMarket());
			this.setSecurity(m.getSecurity().getInstrument().getSecurityId());
			this.setSecurityType(m.getSecurity().getInstrument().getSecurityType());
			this.setRefPriceCustom(m.getSecurity().getRefPriceCustom());
			this.setPriceSlip(m.getSecurity().getPriceSlip());
			this.setBidSpread(m.getSecurity().getBidSpread());
			this.setAskSpread(m.getSecurity().getAskSpread());
			this.setBidQty(m.getSecurity().getBidQty());
			this.setAskQty(m.getSecurity().getAskQty());
			// The deal limit comes from the max allowed filled quantity.
			this.setDealLimit(m.getSecurity().getMaxAllowFilledQty());
			this.setHedgeContract(m.getSecurity().getHedgeContract());
			// the security's own last fill price is shortened to "LFP" in the hedge formulas
			this.setHedgePriceCustomSell(m.getSecurity().getLongHedgePriceCustom().replaceAll("\\["+m.getSecurity().getInstrument().getSecurityId()+"\\].LAST_FILL_PRICE","LFP"));
			// The security id is inserted into the pattern as is, and the dot before
			// LAST_FILL_PRICE matches any character. Example: id IF2306 and short formula
			// "[IF2306].LAST_FILL_PRICE-0.4" become "LFP-0.4", stored as the buy formula, while
			// the long formula goes to the sell field.
			this.setHedgePriceCustomBuy(m.getSecurity().getShortHedgePriceCustom().replaceAll("\\["+m.getSecurity().getInstrument().getSecurityId()+"\\].LAST_FILL_PRICE","LFP"));
			this.setMarketMakingCount(m.getSecurity().getMmContractQtyScale());
			this.setHedgeCount(m.getSecurity().getHedgeContractQtyScale());
			// The Sh flag and position effect enum numbers are kept as decimal strings.
			this.setShFlag(String.valueOf(m.getSecurity().getShFlagValue()));
			this.setOcFlag(String.valueOf(m.getSecurity().getPositionEffectValue()));
			this.setTimeoutFill(m.getSecurity().getTimeoutFill());
			this.setStoplossFill(m.getSecurity().getStoplossFill());
			this.setTotalQty(m.getSecurity().getTotalQty());
			if(this.getTotalQty() > 0) this.setSplit(true);
			this.setFilledQty(m.getSecurity().getMaxHaveFilledQty());
			// Types 6, 9 and 10 keep their previous base spread. Other types read it from the
			// signed offset in the reference price formula, e.g. "[IF2306].LAST+2.5" gives 2.5.
			if(!StringUtils.belongto(this.getTacticsType().getRaw(), new String[]{"6", "9","10"})){
				this.setBaseSpread(getSpreadByFormula(m.getSecurity().getRefPriceCustom()));
			}
			// new BigDecimal(double) keeps the exact binary value, and rounding half up to 3
			// places removes the float noise. For example, bid 0.1 and ask 0.2 sum to
			// 0.30000000000000004 and are stored as 0.3.
			BigDecimal bigSum = new BigDecimal(this.getBidSpread()+this.getAskSpread());
			double sum =	bigSum.setScale(3,BigDecimal.ROUND_HALF_UP).doubleValue();
			this.setSpreadSum(sum);
			if(!StringUtils.belongto(this.getTacticsType( ).getRaw(), new String[]{"6", "9","10"})){
				// As with the formula fields, the buy spread reads the short hedge formula and the
				// sell spread the long one. These use the server formulas before the LFP rewrite;
				// the offset after the sign is the same in both.
				this.setHedgeSpreadBuy(getSpreadByFormula(m.getSecurity().getShortHedgePriceCustom()));
				this.setHedgeSpreadSell(getSpreadByFormula(m.getSecurity().getLongHedgePriceCustom()));
			}
			// The base price type is parsed for every strategy type, from the unmodified reference
			// formula.
			this.setBasePriceType(parse(m.getSecurity().getRefPriceCustom()));
			if(!StringUtils.belongto(this.getTacticsType().getRaw(), new String[]{"6", "9","10"})){
			// Parses the rewritten buy formula, so a formula that referenced the security's own
			// last fill price yields "LFP".
			this.setPriceBuyType(parse(this.getHedgePriceCustomBuy()));
			}
			if(!StringUtils.belongto(this.getTacticsType( ).getRaw(), new String[]{"6", "9","10"})){
			this.setPriceSellType(parse(this.getHedgePriceCustomSell()));
			}
		}
		// Type 11 is checked on the server value. hedgeSlip sums the three spreads and rounds to 3
		// places, e.g. 0.1234 + 1 + 0.5 = 1.6234, then ×1000 = 1623.4, rounded to 1623, then
		// 1.623. Without a market-making payload, the sum uses the spreads held before.
		if(String.valueOf(s.getStrategyTypeValue()).equals("11")){
			this.setHedgeSlip(Math.round((this.getHedgeSpreadBuy()+this.getBaseSpread() + this.getAskSpread())*1000.)/1000.);
		}
	}
	// price type: the part after the first '.' up to the '+' or '-' offset, or "LFP"
	private String parse(String formula){
		// Any mention of LFP wins over the offset split, so "LFP+1" returns "LFP".
		if(formula.contains("LFP")) return "LFP";
		try {
		// Without a dot, begin is -1 and the slice starts at 0, so "LAST+1" gives "LAST".
		int begin = formula.indexOf('.');
		int end = formula.indexOf('+');
		// A minus is only looked for when there is no plus. "[A].BID1-2" gives "BID1", and with a
		// plus any minus is ignored.
		if(end < 0) end = formula.indexOf('-');
		
		// An end of 0 (a formula starting with a sign) falls to the open-ended slice. If the sign
		// comes before the dot, as in "X-Y.BID1", substring throws, and the catch logs it and
		// returns an empty type.
		if(end > 0){
			return formula.substring(begin+1, end).trim();
		}else{
			return formula.substring(begin+1).trim();
		}
		}catch(Exception e){
			logger.error(e.getMessage());
			return "";
		}
	}
	// signed offset after the '+' or '-' of the formula, 0 if there is none
	private double getSpreadByFormula(String formula){          
		// A '-' is used only when there is no '+', and a sign at position 0 gives 0. Thousands
		// separators are removed before parsing: "[A].ASK1-1,000.5" returns -1000.5. Text after
		// the sign that is not a number throws NumberFormatException, which is not caught here.
		int index = formula.indexOf('+');
		boolean negative=false;
		if(index < 0) {
			index = formula.indexOf('-');
			negative=true;
		}
		if(index > 0){
			if(negative) return (-1d)*Double.valueOf(formula.substring(index+1).trim().replaceAll(",", ""));
			else return Double.valueOf(formula.substring(index+1).trim().replaceAll(",", ""));
		}
		return 0d;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}


	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}


	/**
	 * @return the partyId
	 */
	public String getPartyId() {
		return partyId;
	}


	/**
	 * @param partyId the partyId to set
	 */
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}


	/**
	 * @return the createTime
	 */
	public String getCreateTime() {
		return createTime;
	}


	/**
	 * @param createTime the createTime to set
	 */
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	/**
	 * @return the postId
	 */
	public String getPostId() {
		return postId;
	}


	/**
	 * @param postId the postId to set
	 */
	public void setPostId(String postId) {
		this.postId = postId;
	}


	/**
	 * @return the extFundAccntId
	 */
	public String getExtFundAccntId() {
		return extFundAccntId;
	}


	/**
	 * @param extFundAccntId the extFundAccntId to set
	 */
	public void setExtFundAccntId(String extFundAccntId) {
		this.extFundAccntId = extFundAccntId;
	}


	/**
	 * @return the extSecAccntId
	 */
	public String getExtSecAccntId() {
		return extSecAccntId;
	}


	/**
	 * @param extSecAccntId the extSecAccntId to set
	 */
	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}


	/**
	 * @return the market
	 */
	public String getMarket() {
		return market;
	}


	/**
	 * @param market the market to set
	 */
	public void setMarket(String market) {
		this.market = market;
	}


	/**
	 * @return the securityType
	 */
	public String getSecurityType() {
		return securityType;
	}


	/**
	 * @param securityType the securityType to set
	 */
	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}


	/**
	 * @return the refPriceCustom
	 */
	public String getRefPriceCustom() {
		return refPriceCustom;
	}


	/**
	 * @param refPriceCustom the refPriceCustom to set
	 */
	public void setRefPriceCustom(String refPriceCustom) {
		this.refPriceCustom = refPriceCustom;
	}


	/**
	 * @return the priceSlip
	 */
	public double getPriceSlip() {
		return priceSlip;
	}


	/**
	 * @param priceSlip the priceSlip to set
	 */
	public void setPriceSlip(double priceSlip) {
		this.priceSlip = priceSlip;
	}

	/**
	 * @return the basePriceType
	 */
	public String getBasePriceType() {
		return basePriceType;
	}


	/**
	 * @param basePriceType the basePriceType to set
	 */
	public void setBasePriceType(String basePriceType) {
		this.basePriceType = basePriceType;
	}


	/**
	 * @return the hedgePriceCustomSell
	 */
	public String getHedgePriceCustomSell() {
		return hedgePriceCustomSell;
	}


	/**
	 * @param hedgePriceCustomSell the hedgePriceCustomSell to set
	 */
	public void setHedgePriceCustomSell(String hedgePriceCustomSell) {
		this.hedgePriceCustomSell = hedgePriceCustomSell;
	}


	/**
	 * @return the hedgePriceCustomBuy
	 */
	public String getHedgePriceCustomBuy() {
		return hedgePriceCustomBuy;
	}


	/**
	 * @param hedgePriceCustomBuy the hedgePriceCustomBuy to set
	 */
	public void setHedgePriceCustomBuy(String hedgePriceCustomBuy) {
		this.hedgePriceCustomBuy = hedgePriceCustomBuy;
	}


	/**
	 * @return the priceBuyType
	 */
	public String getPriceBuyType() {
		return priceBuyType;
	}


	/**
	 * @param priceBuyType the priceBuyType to set
	 */
	public void setPriceBuyType(String priceBuyType) {
		this.priceBuyType = priceBuyType;
	}


	/**
	 * @return the priceSellType
	 */
	public String getPriceSellType() {
		return priceSellType;
	}


	/**
	 * @param priceSellType the priceSellType to set
	 */
	public void setPriceSellType(String priceSellType) {
		this.priceSellType = priceSellType;
	}


	/**
	 * @return the marketMakingCount
	 */
	public int getMarketMakingCount() {
		return marketMakingCount;
	}


	/**
	 * @param marketMakingCount the marketMakingCount to set
	 */
	public void setMarketMakingCount(int marketMakingCount) {
		this.marketMakingCount = marketMakingCount;
	}


	/**
	 * @return the hedgeCount
	 */
	public int getHedgeCount() {
		return hedgeCount;
	}


	/**
	 * @param hedgeCount the hedgeCount to set
	 */
	public void setHedgeCount(int hedgeCount) {
		this.hedgeCount = hedgeCount;
	}


	/**
	 * @return the timeoutFill
	 */
	public int getTimeoutFill() {
		return timeoutFill;
	}


	/**
	 * @param timeoutFill the timeoutFill to set
	 */
	public void setTimeoutFill(int timeoutFill) {
		this.timeoutFill = timeoutFill;
	}


	/**
	 * @return the stoplossFill
	 */
	public double getStoplossFill() {
		return stoplossFill;
	}


	/**
	 * @param stoplossFill the stoplossFill to set
	 */
	public void setStoplossFill(double stoplossFill) {
		this.stoplossFill = stoplossFill;
	}


	/**
	 * @return the inExe
	 */
	public boolean isInExe() {
		return inExe;
	}


	/**
	 * @param inExe the inExe to set
	 */
	public void setInExe(boolean inExe) {
		this.inExe = inExe;
	}
	/**
	 * @return the shFlag
	 */
	public String getShFlag() {
		return shFlag;
	}
	/**
	 * @param shFlag the shFlag to set
	 */
	public void setShFlag(String shFlag) {
		this.shFlag = shFlag;
	}
	/**
	 * @return the ocFlag
	 */
	public String getOcFlag() {
		return ocFlag;
	}
	/**
	 * @param ocFlag the ocFlag to set
	 */
	public void setOcFlag(String ocFlag) {
		this.ocFlag = ocFlag;
	}

	/**
	 * basePrice, investorId, investorSecId and postId are never written by the protobuf update.
	 * They change only through their setters or by copying another instance.
	 */
	public final DoubleProperty basePriceProperty() {
		return this.basePrice;
	}
	
	public final double getBasePrice() {
		return this.basePriceProperty().get();
	}
	
	public final void setBasePrice(final double basePrice) {
		this.basePriceProperty().set(basePrice);
	}
	
	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}
	
	/**
	 * Returns the live node. The protobuf update changes its raw value in place instead of calling
	 * setStatus.
	 */
	public final MxNode getStatus() {
		return this.statusProperty().get();
	}
	
	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}
	
	public final StringProperty nameProperty() {
		return this.name;
	}
	
	public final String getName() {
		return this.nameProperty().get();
	}
	
	public final void setName(final String name) {
		this.nameProperty().set(name);
	}
	
	public final StringProperty contextIdProperty() {
		return this.contextId;
	}
	
	public final String getContextId() {
		return this.contextIdProperty().get();
	}
	
	public final void setContextId(final String contextId) {
		this.contextIdProperty().set(contextId);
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
	
	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}
	
	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}
	
	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}
	
	public final DoubleProperty baseSpreadProperty() {
		return this.baseSpread;
	}
	
	public final double getBaseSpread() {
		return this.baseSpreadProperty().get();
	}
	
	public final void setBaseSpread(final double baseSpread) {
		this.baseSpreadProperty().set(baseSpread);
	}
	
	public final DoubleProperty spreadSumProperty() {
		return this.spreadSum;
	}
	
	public final double getSpreadSum() {
		return this.spreadSumProperty().get();
	}
	
	public final void setSpreadSum(final double spreadSum) {
		this.spreadSumProperty().set(spreadSum);
	}
	
	public final DoubleProperty bidSpreadProperty() {
		return this.bidSpread;
	}
	
	public final double getBidSpread() {
		return this.bidSpreadProperty().get();
	}
	
	public final void setBidSpread(final double bidSpread) {
		this.bidSpreadProperty().set(bidSpread);
	}
	
	public final DoubleProperty askSpreadProperty() {
		return this.askSpread;
	}
	
	public final double getAskSpread() {
		return this.askSpreadProperty().get();
	}
	
	public final void setAskSpread(final double askSpread) {
		this.askSpreadProperty().set(askSpread);
	}
	
	public final IntegerProperty bidQtyProperty() {
		return this.bidQty;
	}
	
	public final int getBidQty() {
		return this.bidQtyProperty().get();
	}
	
	public final void setBidQty(final int bidQty) {
		this.bidQtyProperty().set(bidQty);
	}
	
	public final IntegerProperty askQtyProperty() {
		return this.askQty;
	}
	
	public final int getAskQty() {
		return this.askQtyProperty().get();
	}
	
	public final void setAskQty(final int askQty) {
		this.askQtyProperty().set(askQty);
	}
	
	public final IntegerProperty dealLimitProperty() {
		return this.dealLimit;
	}
	
	public final int getDealLimit() {
		return this.dealLimitProperty().get();
	}
	
	public final void setDealLimit(final int dealLimit) {
		this.dealLimitProperty().set(dealLimit);
	}
	
	public final StringProperty hedgeContractProperty() {
		return this.hedgeContract;
	}
	
	public final String getHedgeContract() {
		return this.hedgeContractProperty().get();
	}
	
	public final void setHedgeContract(final String hedgeContract) {
		this.hedgeContractProperty().set(hedgeContract);
	}
	
	public final DoubleProperty hedgeSpreadBuyProperty() {
		return this.hedgeSpreadBuy;
	}
	
	public final double getHedgeSpreadBuy() {
		return this.hedgeSpreadBuyProperty().get();
	}
	
	public final void setHedgeSpreadBuy(final double hedgeSpreadBuy) {
		this.hedgeSpreadBuyProperty().set(hedgeSpreadBuy);
	}
	
	public final DoubleProperty hedgeSpreadSellProperty() {
		return this.hedgeSpreadSell;
	}
	
	public final double getHedgeSpreadSell() {
		return this.hedgeSpreadSellProperty().get();
	}
	
	public final void setHedgeSpreadSell(final double hedgeSpreadSell) {
		this.hedgeSpreadSellProperty().set(hedgeSpreadSell);
	}
	
	public final DoubleProperty filledQtyProperty() {
		return this.filledQty;
	}
	
	public final double getFilledQty() {
		return this.filledQtyProperty().get();
	}
	
	public final void setFilledQty(final double filledQty) {
		this.filledQtyProperty().set(filledQty);
	}
	
	public final StringProperty errorMsgProperty() {
		return this.errorMsg;
	}
	
	public final String getErrorMsg() {
		return this.errorMsgProperty().get();
	}
	
	public final void setErrorMsg(final String errorMsg) {
		this.errorMsgProperty().set(errorMsg);
	}
	public final ObjectProperty<MxNode> tacticsTypeProperty() {
		return this.tacticsType;
	}
	
	/**
	 * The raw value holds the strategy type code, with server type 10 stored as 9.
	 */
	public final MxNode getTacticsType() {
		return this.tacticsTypeProperty().get();
	}
	
	public final void setTacticsType(final MxNode tacticsType) {
		this.tacticsTypeProperty().set(tacticsType);
	}
	/**
	 * @return the security
	 */
	public final StringProperty securityProperty() {
		return this.security;
	}
	


	/**
	 * @return the security
	 */
	public final String getSecurity() {
		return this.securityProperty().get();
	}
	


	/**
	 * @param security the security to set
	 */
	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}
	/**
	 * Starts at 999 from the constructor and is not copied by update(FutureStrategy), so each
	 * instance keeps its own.
	 */
	int index;
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public final BooleanProperty showUpdateBtnProperty() {
		return this.showUpdateBtn;
	}
	public final boolean isShowUpdateBtn() {
		return this.showUpdateBtnProperty().get();
	}
	public final void setShowUpdateBtn(final boolean showUpdateBtn) {
		this.showUpdateBtnProperty().set(showUpdateBtn);
	}
	/**
	 * The protobuf update only ever sets this false, for type 10.
	 */
	public boolean isBuy() {
		return buy;
	}
	public void setBuy(boolean buy) {
		this.buy = buy;
	}
	/**
	 * True once a positive total quantity has been received; the protobuf update never clears it.
	 */
	public boolean isSplit() {
		return split;
	}
	public void setSplit(boolean split) {
		this.split = split;
	}
	public int getTotalQty() {
		return totalQty;
	}
	public void setTotalQty(int totalQty) {
		this.totalQty = totalQty;
	}
	/**
	 * Holds the derived type-11 slip. Only the type-11 branch, copying and this setter write it.
	 */
	public double getHedgeSlip() {
		return hedgeSlip;
	}
	public void setHedgeSlip(double hedgeSlip) {
		this.hedgeSlip = hedgeSlip;
	}

	/**
	 * Public, like showUpdateBtn, so callers may reach the property directly as well as through
	 * parentContextProperty.
	 */
	public BooleanProperty parentContext = new SimpleBooleanProperty(false);
	/**
	 * Both parent fields are set on every protobuf update and copied by update(FutureStrategy).
	 */
	StringProperty  parentContextId = new SimpleStringProperty("");
	
	public final StringProperty parentContextIdProperty() {
		return this.parentContextId;
	}
	
	public final String getParentContextId() {
		return this.parentContextIdProperty().get();
	}
	
	public final void setParentContextId(final String parentContextId) {
		this.parentContextIdProperty().set(parentContextId);
	}
	
	public final BooleanProperty parentContextProperty() {
		return this.parentContext;
	}
	
	public final boolean isParentContext() {
		return this.parentContextProperty().get();
	}
	
	public final void setParentContext(final boolean parentContext) {
		this.parentContextProperty().set(parentContext);
	}
}
