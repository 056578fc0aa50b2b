/*
 * Holds the editable state of a trade capture report advice instruction and converts it to and
 * from protobuf messages. getInstBuilder wraps the payload from buildAny in an Instruction,
 * together with the portfolio, product and workflow ids and the type. buildAny packs a payload
 * only for instruction type 32, through buildTrdCptRptAdvice and sideAndParty. The public update
 * accepts a received PInstruction.TradeCaptureReportAdvice or another model of this class and
 * copies its fields in. It rebuilds the account/security entry list as new AccntSecInfo objects
 * and sorts it. The builders read whatever state the last update or setter left.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TradeCaptureReportAdvice extends MxModel {
	/**
	 * Account level as its enum number. isSub treats 1 as sub-level, and a received message with
	 * level 0 makes update take the external account ids from its entries.
	 */
	private int accntLevel;
	private int side;
	private double price;
	/**
	 * Set from a received message to the sum of its entries' quantities; orderAvailableQuantity
	 * gets the same sum there.
	 */
	private long orderQty;
	private long orderAvailableQuantity;
	/**
	 * String fields start empty rather than null because the builders pass them straight to
	 * protobuf setters, which reject null.
	 */
	private String portfolioId = "";
	private String portfolioName = "";
	private String productId = "";
	private String productName = "";
	private String flowAttriId = "";
	private String stepAttrId = "";
	private int instructionType;
	private String instructionPanelType = "";
	/**
	 * ptLmtPriceFloat 1：无涨跌幅限制 <p>
	 * ptLmtPriceFloat 2：在涨跌幅内交易，超出的转化为有效申报 <p>
	 * ptLmtPriceFloat 3：在涨跌幅内交易，超出无效申报 <p>
	 * ptLmtPriceFloat 4：精确价格优先，价内优先 <p>
	 */
	private String priceLimitUp = "1";
	/**
	 * Limit codes are decimal strings, parsed with Integer.valueOf when the payload is built.
	 * priceLimitUp applies to side 49 and priceLimitDown to every other side. With the defaults, a
	 * side-49 report gets FixedPriceLimit number 1 and any other side gets number 4. A non-numeric
	 * value makes the build throw NumberFormatException.
	 */
	private String priceLimitDown = "4";
	
    private int applType;
	private int rtgsFlag;
	
	/**
	 * Live list returned by getAccSecInfoList. Both update paths clear and refill it in place, so
	 * anyone holding the reference sees the new entries.
	 */
	private List<AccntSecInfo> accSecInfoList = new ArrayList<> ();
	private String secId = "";
	private String secName = "";
	private String market = "";
	private String secType = "";
	private String appID = "";
	private double amount;
	private int tradeReportSubType;
	private int holderFlag;
	private String confirmId = "";
	private String traderId = "";
	private String partyId = "";
	
	private String extAccntId = "";
	private String extSecAccntId = "";
	
	/**
	 * Written as the traderId of the Trader inside the payload. Receiving a message sets both this
	 * and traderId from that same Trader field, so a round trip keeps it.
	 */
	private String otherTrader = "";
	
	
	/**
	 * Returns the builder unbuilt so callers can add to it before building. The details payload
	 * comes from buildAny, so instructionType must be 32 for a payload to exist; any other type
	 * gives null.
	 */
	public PInstruction.Instruction.Builder getInstBuilder () {
		PInstruction.Instruction.Builder insb = PInstruction.Instruction.newBuilder();
		
		Any any = buildAny();
		insb.setPortfolioId(portfolioId);
		insb.setProductId(productId);
		insb.setStepAttrId(getStepAttrId());
		insb.setFlowAttrId(getFlowAttriId());

		insb.setDetails(any);
		insb.setType(getInstructionType());
		if (StringUtils.isEmpty(""))
			insb.setExpireDate(DateTimeUtils.getDate());
		
		return insb;
	}
	
	/**
	 * Chooses the payload by instructionType: 32 gives the packed trade capture report advice, and
	 * any other value gives null.
	 */
	public Any buildAny () {
		switch (instructionType) {
			// trade capture report advice
			case 32:
				return buildTrdCptRptAdvice ();
			default:
				return null;
		}
	}
	
	/**
	 * Copies the model into a TradeCaptureReportAdvice message: security, account level, price,
	 * side, ids and flags. It adds a Trader carrying otherTrader, a fixed price limit chosen by
	 * side, and one side/party block. It also adds one AccntSecInfo per list entry and the amount
	 * as estimated order amount. Enum fields go through forNumber, so accntLevel,
	 * tradeReportSubType and holderFlag must be numbers those enums define.
	 */
	private Any buildTrdCptRptAdvice () {
		PInstruction.TradeCaptureReportAdvice.Builder tcrab = PInstruction.TradeCaptureReportAdvice.newBuilder();
		
		tcrab.setRtgsFlag(rtgsFlag);
		
		tcrab.setSecurityId(secId);
		tcrab.setSecurityName(secName);
		tcrab.setMarket(market);
		tcrab.setSecurityType(secType);
		
		tcrab.setAccntLevel(PBase.AccntLevel.forNumber(accntLevel));
		tcrab.setPrice(price);
		// The raw side int is stored here; sideAndParty stores it again as a PField.Side enum.
		tcrab.setSide(side);
		tcrab.setApplId(appID);
		tcrab.setTrdSubType(PField.TradeReportSubType.forNumber(tradeReportSubType));
		tcrab.setHoldFlag(PField.HolderFlag.forNumber(holderFlag));
		tcrab.setConfirmId(confirmId);

		
		PPostTrade.Trader.Builder tb = PPostTrade.Trader.newBuilder();
		tb.setTraderId(otherTrader);
		tcrab.setTrader(tb.build());
		
		// side code 49 ('1') uses the up limit, all others the down limit
		if (side == 49)
			tcrab.setFixedPriceLimit(PInstruction.FixedPriceLimit.forNumber(Integer.valueOf(priceLimitUp)));
		else tcrab.setFixedPriceLimit(PInstruction.FixedPriceLimit.forNumber(Integer.valueOf(priceLimitDown)));

		tcrab.setApplType(getApplType());
		
		sideAndParty(tcrab);
		
		
		// Entries are added in list order, which both update paths leave sorted.
		for (AccntSecInfo accSecInfo : accSecInfoList) {
			PInstruction.AccntSecInfo.Builder accSecB = accSecInfo.getBuilder();
			tcrab.addAccntSecInfo(accSecB.build());
		}
		
		tcrab.setEstimatedOrderAmount(getAmount());
		
		// Any.pack records the message's type URL so the receiver can unpack it as a
		// TradeCaptureReportAdvice.
		com.google.protobuf.Any any = com.google.protobuf.Any.pack(tcrab.build());
		return any;
	}
	
	
	/**
	 * Builds exactly one side with exactly one party, whose role is COUNTERPARTY and whose id is
	 * partyId. The message update reads back only the first party of the first side, so this shape
	 * round-trips partyId.
	 */
	private void sideAndParty (PInstruction.TradeCaptureReportAdvice.Builder tcrab) {

		PPostTrade.TrdCapRptSides.Builder sidesBuilder = PPostTrade.TrdCapRptSides.newBuilder();
		
		PPostTrade.TrdCapRptSide.Builder sideBuilder = PPostTrade.TrdCapRptSide.newBuilder();
		
		sideBuilder.setSide(PField.Side.forNumber(side));

		
		PComponent.PartyIDs.Builder partyIdsBuilder = PComponent.PartyIDs.newBuilder();

		PComponent.PartyID.Builder idBuilder = PComponent.PartyID.newBuilder();
		idBuilder.setPartyId(getPartyId());
		idBuilder.setPartyRole("COUNTERPARTY");
		
		partyIdsBuilder.addPartyId(idBuilder.build());
		sideBuilder.setPartyIds(partyIdsBuilder.build());
		sidesBuilder.addSide(sideBuilder.build());
		tcrab.setSides(sidesBuilder.build());
	}
	
	/**
	 * Dispatches on the runtime type; any other object, or null, leaves the model unchanged.
	 */
	public void update (Object obj) {
		if (obj instanceof PInstruction.TradeCaptureReportAdvice) {
			update(PInstruction.TradeCaptureReportAdvice.class.cast(obj));
		}
		else if (obj instanceof TradeCaptureReportAdvice) {
			update(TradeCaptureReportAdvice.class.cast(obj));
		}
	}
	
	/**
	 * Copies another model field by field. Entries are copied into new AccntSecInfo objects, so
	 * the two models don't share them. flowAttriId, stepAttrId and both price limits aren't copied
	 * and keep this model's values.
	 */
	private void update (TradeCaptureReportAdvice ta) {
		setSecId(ta.getSecId());
		setMarket(ta.getMarket());
		setSecType(ta.getSecType());
		setAccntLevel(ta.getAccntLevel());
		setSide(ta.getSide());
		setPrice(ta.getPrice());
		setOrderQty(ta.getOrderQty());
		
		getAccSecInfoList().clear();
		setPortfolioId(ta.getPortfolioId());
		setPortfolioName(ta.getPortfolioName());
		setProductId(ta.getProductId());
		setProductName(ta.getProductName());
		setSecName(ta.getSecName());
		
		for (AccntSecInfo oldInfo : ta.getAccSecInfoList()) {
			AccntSecInfo accSecInfo = new AccntSecInfo();
			accSecInfo.update(oldInfo);
			getAccSecInfoList().add(accSecInfo);		
		}
		
		// Sorts with AccntSecInfo's natural order, so both update paths present the entries the
		// same way.
		Collections.sort(getAccSecInfoList());
	
		
		setAppID(ta.getAppID());
		setInstructionPanelType(ta.getInstructionPanelType());
		setInstructionType(ta.getInstructionType());
		setOrderAvailableQuantity(ta.getOrderAvailableQuantity());
		setTradeReportSubType(ta.getTradeReportSubType());
		setHolderFlag(ta.getHolderFlag());
		setConfirmId(ta.getConfirmId());

		setTraderId(ta.getTraderId());
		setPartyId(ta.getPartyId());
		setApplType(ta.getApplType());
		
		setExtAccntId(ta.getExtAccntId());
		setExtSecAccntId(ta.getExtSecAccntId());

		setOtherTrader(ta.getOtherTrader());
		
		setRtgsFlag(ta.getRtgsFlag());
		
		setAmount(ta.getAmount());
	}
	
	/** 
	 * 以下部分基本是返回来更新bizModel所需信息的更新
	 */
	private void update (PInstruction.TradeCaptureReportAdvice ta) {
		// Fields the message doesn't carry on this path, such as portfolio, product, instruction
		// type, amount and the price limits, keep their current values.
		setSecId(ta.getSecurityId());
		setMarket(ta.getMarket());
		setSecType(ta.getSecurityType());
		setAccntLevel(ta.getAccntLevelValue());
		setSide(ta.getSide());
		setPrice(new BigDecimal(Double.toString(ta.getPrice())).doubleValue());
		setSecName(ta.getSecurityName());
		
		// Example: entries with quantities 100 and 300 give orderQty and orderAvailableQuantity of
		// 400; no entries give 0.
		long orderQty = 0;
		getAccSecInfoList().clear();

		for (PInstruction.AccntSecInfo accntSecInfo : ta.getAccntSecInfoList()) {
			AccntSecInfo accSecInfo = new AccntSecInfo();
			accSecInfo.update(accntSecInfo);
			orderQty += accSecInfo.getOrderQty();

			getAccSecInfoList().add(accSecInfo);
			
			// account level 0: take the external account ids from the entry
			if (ta.getAccntLevelValue() == 0) {
				// With several entries, each one overwrites these ids, so the last entry in
				// message order wins, not the last after sorting.
				setExtAccntId(accSecInfo.getAccntId());
				setExtSecAccntId(accSecInfo.getSecAccntId());
			}
		}
		
		Collections.sort(getAccSecInfoList());
		
		setOrderQty(orderQty);
		setOrderAvailableQuantity(orderQty);
		
		setAppID(ta.getApplId());
		
		setTradeReportSubType(ta.getTrdSubTypeValue());
		setHolderFlag(ta.getHoldFlagValue());
		setConfirmId(ta.getConfirmId());

		
		/** 交易员 */
		setTraderId(ta.getTrader().getTraderId());
		
		
		// With no sides, or a first side with no parties, partyId keeps its previous value.
		if (ta.getSides().getSideList().isEmpty()) {
			
		}
		else {
			if (!ta.getSides().getSide(0).getPartyIds().getPartyIdList().isEmpty()) {
				setPartyId(ta.getSides().getSide(0).getPartyIds().getPartyIdList().get(0).getPartyId());
			}
		}
		
		
		
		setApplType(ta.getApplType());
		
		setRtgsFlag(ta.getRtgsFlag());
		
		/** 对方交易员 */
		setOtherTrader(ta.getTrader().getTraderId());
	}
	
	
	////////////////////////////////////////////////////////////////////////// getter & setter
	public List<AccntSecInfo> getAccSecInfoList() {
		return accSecInfoList;
	}	
	
	/**
	 * Replaces the list reference; later updates clear and refill whatever list is stored here.
	 */
	public void setAccSecInfoList(List<AccntSecInfo> accSecInfoList) {
		this.accSecInfoList = accSecInfoList;
	}
	
	/**
	 * True only for account level 1.
	 */
	public boolean isSub(){
		if (getAccntLevel() == 1)
			return true;
		return false;
	}

	public long getOrderAvailableQuantity() {
		return orderAvailableQuantity;
	}

	public void setOrderAvailableQuantity(long orderAvailableQuantity) {
		this.orderAvailableQuantity = orderAvailableQuantity;
	}

	public int getAccntLevel() {
		return accntLevel;
	}

	public void setAccntLevel(int accntLevel) {
		this.accntLevel = accntLevel;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(long orderQty) {
		this.orderQty = orderQty;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getPortfolioName() {
		return portfolioName;
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getFlowAttriId() {
		return flowAttriId;
	}

	public void setFlowAttriId(String flowAttriId) {
		this.flowAttriId = flowAttriId;
	}

	public String getStepAttrId() {
		return stepAttrId;
	}

	public void setStepAttrId(String stepAttrId) {
		this.stepAttrId = stepAttrId;
	}

	public int getInstructionType() {
		return instructionType;
	}

	public void setInstructionType(int instructionType) {
		this.instructionType = instructionType;
	}

	public String getInstructionPanelType() {
		return instructionPanelType;
	}

	public void setInstructionPanelType(String instructionPanelType) {
		this.instructionPanelType = instructionPanelType;
	}

	public String getSecId() {
		return secId;
	}

	public void setSecId(String secId) {
		this.secId = secId;
	}

	public String getSecName() {
		return secName;
	}

	public void setSecName(String secName) {
		this.secName = secName;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getSecType() {
		return secType;
	}

	public void setSecType(String secType) {
		this.secType = secType;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}
	

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public int getTradeReportSubType() {
		return tradeReportSubType;
	}

	public void setTradeReportSubType(int tradeReportSubType) {
		this.tradeReportSubType = tradeReportSubType;
	}

	public int getHolderFlag() {
		return holderFlag;
	}

	public void setHolderFlag(int holderFlag) {
		this.holderFlag = holderFlag;
	}

	public String getConfirmId() {
		return confirmId;
	}

	public void setConfirmId(String confirmId) {
		this.confirmId = confirmId;
	}

	public String getTraderId() {
		return traderId;
	}

	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}

	public int getApplType() {
		return applType;
	}

	public void setApplType(int applType) {
		this.applType = applType;
	}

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

	public int getRtgsFlag() {
		return rtgsFlag;
	}

	public void setRtgsFlag(int rtgsFlag) {
		this.rtgsFlag = rtgsFlag;
	}

	public String getOtherTrader() {
		return otherTrader;
	}

	public void setOtherTrader(String otherTrader) {
		this.otherTrader = otherTrader;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}


}
