/*
 * Holds the state of one trading order as a mutable bean: ids, accounts, quantities, prices, fees,
 * times, and a JavaFX property that says whether the order can be selected. The public
 * update(Object) picks a private overload from the argument's runtime type. A SingleOrder message
 * refills most fields, rounds money values and derives the status flags, percent done, base id and
 * an order-type label. Another Order copies a subset of its values and shares its instrument, side
 * and status objects, while an ExecutionReport only refreshes the instrument. Equality and hashing
 * depend on ordDate and sysOrderId alone.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;

public class Order extends MxSelObj {
	
	/**
	 * Raw ordStatus codes, compared as strings with the status node's raw value after a message
	 * update; canCancel becomes true only for these codes.
	 */
	private static final List<String> CAN_CANCEL_STATUS = Arrays.asList("48", "49", "90", "54");
	/**
	 * The same kind of check drives canSelect. A code may appear in both lists, so a raw status of
	 * 90 turns on both canCancel and canSelect.
	 */
	private static final List<String> CAN_SELECT = Arrays.asList("90", "65");

	protected String orderId = "";
	private String clOrdId = "";
	/**
	 * Together with ordDate, this is the only field that equals and hashCode read. Two orders with
	 * the same date and system id are equal however much their other fields differ.
	 */
	protected String sysOrderId = "";
	
	/**
	 * Has no default value. update(ExecutionReport) and update(SingleOrder) call methods on this
	 * object instead of replacing it, so it must be set before either runs.
	 */
	private Instrument instrument;
	private String extAccntId = "";
	private String extSecAccntId = "";
	private String brokerId = "";
	private String investorId = "";
	private String inverstorSecId = "";
	private String subSecAccntId = "";
	
	/**
	 * update(SingleOrder) writes into this node and ordStatus in place through setRaw, so both
	 * nodes must already exist. After update(Order), this order holds the same node objects as the
	 * source order.
	 */
	private MxNode side;
	private int ordType;
	
	private int orderQty = 0;
	private String unit = "";
	private double price = 0D;
	
	private String execId = "";
	private String execTime = "";
	private String execDateTime = "";
	
	private MxNode ordStatus;
	private int errCode;
	private String errInfo = "";
	private int wthErrCode;
	private String wthErrInfo = "";
	
	private double lastQty;
	private double lastPx;
	private int cumQty = 0;
	private double leavesQty;
	private double avgPx = 0D;
	
	private double totalValue;
	private double orderAmt = 0D;
	private double frozenMargin = 0D;
	private double frozenCommission;
	private double margentaken;
	
	/**
	 * Part of the order's identity. The empty default hashes to 0, and an empty date compares
	 * equal to another empty date.
	 */
	protected String ordDate = "";
	private String ordTime = "";
	private String counterOrdTime = "";
	private String ordDateTime = "";
	
	private double donePercent = 0D;
	private boolean canCancel = false;
	/**
	 * A JavaFX property, so a UI can bind to it or listen for changes; the final accessors near
	 * the end of the class read and write it.
	 */
	private SimpleBooleanProperty canSelect = new SimpleBooleanProperty(false);
	
	private String secAccntId = "";
	private boolean canCancelReplace = true;
	
	private String underlying = "";
	private String applId = "";
	private String userId = "";
	private String userName = "";
	private String baseId = "";
	private int execModeType;
	private int execModeId;
	
	/**
	 * Has no initializer, unlike most fields here, so getSource returns null until one of the
	 * update paths or setSource stores a value.
	 */
	protected String source;
	
	private int tif;
	private int maxLevels;
	private String attachment = "";
	private double newPrice;
	
	private String resourceId = "";
	private String reference = "";
	private String riskDetail = "";
	private String wthUserName = "";
	private String wthTime = "";
	
	private String secId = "";
	private String secName = "";
	private String market = "";
	private String exSide = "";
	private String exOrdStatus = "";
	private double realFee = 0D;
	
	private double commision = 0D;
	private double chgOwnerFee = 0D;
	private double stampTax = 0D;
	private double handleFee = 0D;
	private double secAdminFee = 0D;
	private double otherFee = 0D;
	
	private String portfolioId = "";
	private String portfolioName = "";
	private String ordTypeDesc = "";
	
	private String extOrderId = ""; 
	private double nowPrice = 0D; 
	private double rate; 
	private String basketName = ""; 
	
	private long execExpectQty = 0;
	private double execExpectAmt = 0;
	private String inverstorStatus = "";
	
	/**
	 * Arguments of any other type, and null, fall through every instanceof test and leave the
	 * order unchanged. Each branch casts and calls the private overload for that type.
	 */
	public void update(final Object obj) {
		if (obj instanceof POrderService.SingleOrder) {
			final POrderService.SingleOrder info = POrderService.SingleOrder.class.cast(obj);
			update(info);
		} else if (obj instanceof Order) {
			final Order order = Order.class.cast(obj);
			update(order);
		} else if (obj instanceof ExecutionReport) {
			final ExecutionReport report = ExecutionReport.class.cast(obj);
			update(report);
		}
	}

	/**
	 * Refreshes only the instrument, from the report's message. All other order fields keep their
	 * values, and getInstrument must not return null.
	 */
	private void update(final ExecutionReport value) {
		PMessage.ExecutionReport pReport = value.getReport();		
		getInstrument().update(pReport.getInstrument());
	}
	
	@Override
	public int hashCode () {
        int result = 1;
        result = 31 * result + (ordDate == null ? 0 : ordDate.hashCode());
        result = 31 * result + (sysOrderId == null ? 0 : sysOrderId.hashCode());  
        return result;
    }
	
	@Override
    public boolean equals (final Object object) {
        if (this == object) {
        	return true;
        }
        if (object == null) {
        	return false;
        }
        if (getClass () != object.getClass ()) {
        	return false;
        }
        
        final Order objOrder = (Order)object;
        if (ordDate == null) {
            if (objOrder.ordDate != null)
            	return false;
        } else if (!ordDate.equals (objOrder.ordDate)) {
        	return false;
        }
        if (sysOrderId == null) {
            if (objOrder.sysOrderId != null)
            	return false;
        } else if (!sysOrderId.equals (objOrder.sysOrderId)) {
        	return false;
        }
        return true;
    }
	
	/**
	 * Copies a subset of fields from another order. Instrument, side and ordStatus are copied by
	 * reference, so a later message update on either order changes the objects they share.
	 * execModeId, totalValue, ordDateTime and canSelect are not copied and keep their previous
	 * values.
	 */
	private void update(final Order order) {
		setInstrument(order.getInstrument());
		setOrderId(order.getOrderId());
		setClOrdId(order.getClOrdId());
		setSysOrderId(order.getSysOrderId());
		
		setExtSecAccntId(order.getExtSecAccntId());
		setBrokerId(order.getBrokerId());
		setInverstorSecId(order.getInverstorSecId());

		setSide(order.getSide());
		setOrdType(order.getOrdType());
		
		setOrderQty(order.getOrderQty());
		setPrice(order.getPrice());
		
		setOrdStatus(order.getOrdStatus());
		setCumQty(order.getCumQty());
		setAvgPx(order.getAvgPx());
		setSecAccntId(order.getSecAccntId());
		
		setFrozenMargin(order.getFrozenMargin());
		setOrdDate(order.getOrdDate());
		setOrdTime(order.getOrdTime());
		setCounterOrdTime(order.getCounterOrdTime());
		setDonePercent(order.getDonePercent());
		setOrderAmt(order.getOrderAmt());
		
		setApplId(order.getApplId());
		setUserId(order.getUserId());
		setUserName(order.getUserName());
		setBaseId(order.getBaseId());
		setExecModeType(order.getExecModeType());
		setSource(order.getSource());
		setUnit(order.getUnit());
		
		setResourceId(order.getResourceId());
		setReference(order.getReference());
		setRiskDetail(order.getRiskDetail());
		setWthUserName(order.getWthUserName());
		setWthTime(order.getWthTime());

		setCanCancelReplace(order.isCanCancelReplace());
		setCanCancel(order.isCanCancel());
		
		setExtOrderId(order.getExtOrderId());
		setSecId(order.getSecId());
		setSecName(order.getSecName());
		setMarket(order.getMarket());
		setExSide(order.getExSide());
		setExOrdStatus(order.getExOrdStatus());
		setRealFee(order.getRealFee());
		setCommision(order.getCommision());
		setChgOwnerFee(order.getChgOwnerFee());
		setStampTax(order.getStampTax());
		setHandleFee(order.getHandleFee());
		setSecAdminFee(order.getSecAdminFee());
		setOtherFee(order.getOtherFee());
		
		setTif(order.getTif());
		setMaxLevels(order.getMaxLevels());
		setAttachment(order.getAttachment());
		setOrdTypeDesc(order.getOrdTypeDesc());
		
		setNowPrice(order.getNowPrice());
		setRate(order.getRate());
	}
	
	/**
	 * Fills the order from a SingleOrder message. The steps run in a set order: the instrument,
	 * side and status nodes are updated first, and later lines read them back to fill secId,
	 * secName, market, exSide and exOrdStatus. Fields the message does not carry, such as
	 * brokerId, unit, userName and wthUserName, keep their previous values.
	 */
	private void update(final POrderService.SingleOrder order) {
		final PComponent.Instrument info = order.getInstrument();
		
		setTotalValue(order.getTradeAmount());
		getInstrument().update(info);
		
		//order
		setOrderId(order.getOrderId());
		setClOrdId(order.getClOrdId());
		setSysOrderId(order.getSysOrderId());
		
		setExtSecAccntId(order.getExtSecAccntId());
		
		// Stores the numeric enum value as a decimal string in the existing node, so the string
		// lookups in the two status lists and in transferErrInfo compare text, not numbers.
		getSide().setRaw(Integer.toString(order.getSideValue()));
		setOrdType(order.getOrdTypeValue());
		
		// The cast narrows the message quantity to int. cumQty below is narrowed the same way, and
		// donePercent uses these narrowed values.
		setOrderQty((int)order.getOrderQty());
		// Rounds to three decimals: 12.34567 * 1000 = 12345.67, Math.round gives 12346, and
		// dividing by 1000D gives 12.346.
		setPrice(Math.round(order.getPrice() * 1000D) / 1000D);
		
		getOrdStatus().setRaw(Integer.toString(order.getOrdStatusValue()));
		// The flags follow the current status on every update, so they are cleared when it no
		// longer matches.
		setCanCancel(CAN_CANCEL_STATUS.contains(ordStatus.getRaw()));
		setCanSelect(CAN_SELECT.contains(ordStatus.getRaw()));
		
		setCumQty((int)order.getCumQty());
		// The same rounding with four decimals: 1.234567 becomes 12345.67, which rounds to 12346
		// and gives 1.2346. frozenMargin below keeps two decimals and rate keeps four.
		setAvgPx(Math.round(order.getAvgPx() * 10000D) / 10000D);
		setFrozenMargin(Math.round(order.getFrozenMargin() * 100D) / 100D);
		setOrdDate(order.getOrdDate());
		setOrdTime(order.getOrdTime());
		setCounterOrdTime(order.getCounterOrdTime());
		
		// Appends the fractional-seconds part of ordTime, starting at its first dot, to the
		// message's date-time. For example, an ordTime of "09:30:01.250" adds ".250", and an
		// ordTime with no dot leaves the date-time unchanged.
		String ordDateTime = order.getOrdDatetime();
		if(order.getOrdTime().contains("."))
			ordDateTime += order.getOrdTime().substring(order.getOrdTime().indexOf("."));
		setOrdDateTime(ordDateTime);
		
		// Percent filled, rounded by nothing. For example, cumQty 300 of orderQty 1000 gives 30.0.
		// If either quantity is zero or less, the value stays 0 instead of dividing by a zero
		// order quantity.
		double per = 0D;
		if (getCumQty() > 0 && getOrderQty() > 0) {
			per = getCumQty() * 100D / getOrderQty();
		}
		setDonePercent(per);
		setOrderAmt(Math.round(order.getOrderAmount() * 1000D) / 1000D);
		
		setApplId(order.getInstrument().getApplId());
		setUserId(order.getUserId());
		// baseId is the exec-mode name up to its first underscore: "ABC_1" gives "ABC", "_x" gives
		// "", and a name with no underscore is used whole.
		if(order.getExecMode().getEmName().contains("_")) {
			String str = order.getExecMode().getEmName();
			setBaseId(str.substring(0, str.indexOf("_")));
		}
		else {
			setBaseId(order.getExecMode().getEmName());
		}		
		setExecModeType(order.getExecMode().getEmTypeValue());
		setExecModeId(order.getExecMode().getEmId());
		
		// source keeps the full exec-mode name, including any suffix that baseId drops.
		setSource(order.getExecMode().getEmName());		
		
		setResourceId(order.getResourceId());
		setReference(order.getReference());
		setRiskDetail(order.getRiskDetail());
		setWthTime(order.getWthTime());
		
		// Reads from the instrument refreshed at the top of this method, so these lines must stay
		// after that update.
		setSecId(getInstrument().getSecId());
		setSecName(getInstrument().getSymbol());
		setMarket(getInstrument().getMarket().getValue());
		// Reads the display values of the nodes whose raw codes were set earlier in this method.
		setExSide(getSide().getValue());
		setExOrdStatus(getOrdStatus().getValue());
		setRealFee(order.getRealFee());
		
		setCommision(order.getCommision());
		setChgOwnerFee(order.getChgOwnerFee());
		setStampTax(order.getStampTax());
        setHandleFee(order.getHandleFee());
        setSecAdminFee(order.getSecAdminFee());
        setOtherFee(order.getOtherFee());
		
		setTif(order.getTif());
		setMaxLevels(order.getMaxPriceLevels());
		setAttachment(order.getAttachment());
		// The label depends on the message's ordType, tif, maxPriceLevels, market and price; see
		// translateOrdType.
		setOrdTypeDesc(translateOrdType(order));
		setRate(Math.round(order.getExchangeRate() * 10000D) / 10000D);
	}
	
	/**
	 * Builds a text label for the order type from raw message values. It returns "" for types
	 * other than 50, 99 and 49. A 49 order whose market, tif or level matches no case returns just
	 * the prefix, ending in a dash.
	 */
	private String translateOrdType(final POrderService.SingleOrder order) {
		if (50 == order.getOrdTypeValue()) {
			StringBuilder sb = new StringBuilder("限价");
			// Only these two market codes add a suffix to the limit label; a maxPriceLevels value
			// outside 0 to 2 leaves the bare label.
			if("SHSC".equals(order.getInstrument().getMarket()) || "SZSC".equals(order.getInstrument().getMarket())) {
				
				switch(order.getMaxPriceLevels()){
				case 0 : sb.append("-增强限价盘"); break;
				
				case 1 : sb.append("-竞价限价盘"); break;
				
				case 2 : sb.append("-限价盘(零股)"); break;
				}
			}
			return sb.toString();
		} else if (99 == order.getOrdTypeValue()) {
			return "盘后固定价";
		} else if (49 == order.getOrdTypeValue()) {
			StringBuilder sb = new StringBuilder("市价-");
			if ("XSHE".equals(order.getInstrument().getMarket())) {

				// A tif value that no case matches, or a level that no inner if matches, adds
				// nothing after the prefix.
				switch (order.getTif()) {
				case 48:// 0
					if (order.getMaxPriceLevels() == 1) {
						sb.append("对方最优价");
					} else if (order.getMaxPriceLevels() == 0) {
						sb.append("本方最优价");
					}
					break;

				case 51:// 3
					if (order.getMaxPriceLevels() == 0) {
						sb.append("即时成交剩余撤销");
					} else if (order.getMaxPriceLevels() == 5) {
						sb.append("五档即成剩撤");
					}
					break;

				case 52:// 4
					sb.append("全额成交或撤销");
					break;
				}

			} else if ("XSHG".equals(order.getInstrument().getMarket())) {

				if (48 == order.getTif()) {													
					// For security ids starting with 688, the level label is followed by the order
					// price rounded to two decimals. For example, levels 1 and price 10.456 append
					// the label, then 10.46, because Math.round(1045.6) is 1046 and 1046 / 100D is
					// 10.46.
					if(order.getInstrument().getSecurityId().startsWith("688")) {
						switch(order.getMaxPriceLevels()) { //科创板
						case 0 : sb.append("本方最优价-保护价格-"); break;
						case 1 : sb.append("对手方最优价-保护价格-"); break;
						case 5 : sb.append("五档即成转限价-保护价格-"); break;
						}							
						sb.append(Math.round(order.getPrice() * 100D) / 100D);
					} 
					else {
						switch(order.getMaxPriceLevels()) { 
						case 0 : sb.append("本方最优价"); break;
						case 1 : sb.append("对手方最优价"); break;
						case 5 : sb.append("五档即成转限价"); break;
						}
					}
				} else if (51 == order.getTif() && 5 == order.getMaxPriceLevels()){
					if(order.getInstrument().getSecurityId().startsWith("688")) {
						sb.append("五档即成剩撤-保护价格-");		
						sb.append(Math.round(order.getPrice() * 100D) / 100D);
					}
					else {
						sb.append("五档即成剩撤");
					}
				}
			}
			return sb.toString();
		}
		// Covers every ordType other than 50, 99 and 49.
		return "";
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public String getSysOrderId() {
		return sysOrderId;
	}

	public void setSysOrderId(String sysOrderId) {
		this.sysOrderId = sysOrderId;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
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

	public String getBrokerId() {
		return brokerId;
	}

	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInverstorSecId() {
		return inverstorSecId;
	}

	public void setInverstorSecId(String inverstorSecId) {
		this.inverstorSecId = inverstorSecId;
	}

	public String getSubSecAccntId() {
		return subSecAccntId;
	}

	public void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntId = subSecAccntId;
	}

	public int getOrdType() {
		return ordType;
	}

	public void setOrdType(int ordType) {
		this.ordType = ordType;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
	
	public String getExecId() {
		return execId;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public String getExecTime() {
		return execTime;
	}

	public void setExecTime(String execTime) {
		this.execTime = execTime;
	}
	
	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}

	public int getWthErrCode() {
		return wthErrCode;
	}

	public void setWthErrCode(int wthErrCode) {
		this.wthErrCode = wthErrCode;
	}
	
	
	public String getWthErrInfo() {
		return wthErrInfo;
	}

	public void setWthErrInfo(String wthErrInfo) {
		this.wthErrInfo = wthErrInfo;
	}

	public double getLastQty() {
		return lastQty;
	}

	public void setLastQty(double lastQty) {
		this.lastQty = lastQty;
	}

	public double getLastPx() {
		return lastPx;
	}

	public void setLastPx(double lastPx) {
		this.lastPx = lastPx;
	}

	public double getLeavesQty() {
		return leavesQty;
	}

	public void setLeavesQty(double leavesQty) {
		this.leavesQty = leavesQty;
	}

	public double getAvgPx() {
		return avgPx;
	}

	public void setAvgPx(double avgPx) {
		this.avgPx = avgPx;
	}

	public double getTotalValue() {
		return totalValue;
	}

	public void setTotalValue(double totalValue) {
		this.totalValue = totalValue;
	}

	public double getOrderAmt() {
		return orderAmt;
	}

	public void setOrderAmt(double orderAmt) {
		this.orderAmt = orderAmt;
	}

	public double getFrozenMargin() {
		return frozenMargin;
	}

	public void setFrozenMargin(double frozenMargin) {
		this.frozenMargin = frozenMargin;
	}

	public double getFrozenCommission() {
		return frozenCommission;
	}

	public void setFrozenCommission(double frozenCommission) {
		this.frozenCommission = frozenCommission;
	}

	public double getMargentaken() {
		return margentaken;
	}

	public void setMargentaken(double margentaken) {
		this.margentaken = margentaken;
	}

	public String getOrdDate() {
		return ordDate;
	}

	public void setOrdDate(String ordDate) {
		this.ordDate = ordDate;
	}

	public String getOrdTime() {
		return ordTime;
	}

	public void setOrdTime(String ordTime) {
		this.ordTime = ordTime;
	}

	public double getDonePercent() {
		return donePercent;
	}

	public void setDonePercent(double donePercent) {
		this.donePercent = donePercent;
	}

	public boolean isCanCancel() {
		return canCancel;
	}

	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}

	public boolean isCanCancelReplace() {
		return canCancelReplace;
	}

	public void setCanCancelReplace(boolean canCancelReplace) {
		this.canCancelReplace = canCancelReplace;
	}

	public String getUnderlying() {
		return underlying;
	}

	public void setUnderlying(String underlying) {
		this.underlying = underlying;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getBaseId() {
		return baseId;
	}

	public void setBaseId(String baseId) {
		this.baseId = baseId;
	}

	public int getExecModeType() {
		return execModeType;
	}

	public void setExecModeType(int execModeType) {
		this.execModeType = execModeType;
	}

	public int getExecModeId() {
		return execModeId;
	}

	public void setExecModeId(int execModeId) {
		this.execModeId = execModeId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getTif() {
		return tif;
	}

	public void setTif(int tif) {
		this.tif = tif;
	}

	public int getMaxLevels() {
		return maxLevels;
	}

	public void setMaxLevels(int maxLevels) {
		this.maxLevels = maxLevels;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public double getNewPrice() {
		return newPrice;
	}

	public void setNewPrice(double newPrice) {
		this.newPrice = newPrice;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getRiskDetail() {
		return riskDetail;
	}

	public void setRiskDetail(String riskDetail) {
		this.riskDetail = riskDetail;
	}

	public String getWthUserName() {
		return wthUserName;
	}

	public void setWthUserName(String wthUserName) {
		this.wthUserName = wthUserName;
	}

	public String getWthTime() {
		return wthTime;
	}

	public void setWthTime(String wthTime) {
		this.wthTime = wthTime;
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

	public String getExSide() {
		return exSide;
	}

	public void setExSide(String exSide) {
		this.exSide = exSide;
	}

	public String getExOrdStatus() {
		return exOrdStatus;
	}

	public void setExOrdStatus(String exOrdStatus) {
		this.exOrdStatus = exOrdStatus;
	}

	public double getRealFee() {
		return realFee;
	}

	public void setRealFee(double realFee) {
		this.realFee = realFee;
	}

	public double getCommision() {
		return commision;
	}

	public void setCommision(double commision) {
		this.commision = commision;
	}

	public double getChgOwnerFee() {
		return chgOwnerFee;
	}

	public void setChgOwnerFee(double chgOwnerFee) {
		this.chgOwnerFee = chgOwnerFee;
	}

	public double getStampTax() {
		return stampTax;
	}

	public void setStampTax(double stampTax) {
		this.stampTax = stampTax;
	}

	public double getHandleFee() {
		return handleFee;
	}

	public void setHandleFee(double handleFee) {
		this.handleFee = handleFee;
	}

	public double getSecAdminFee() {
		return secAdminFee;
	}

	public void setSecAdminFee(double secAdminFee) {
		this.secAdminFee = secAdminFee;
	}

	public double getOtherFee() {
		return otherFee;
	}

	public void setOtherFee(double otherFee) {
		this.otherFee = otherFee;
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

	public String getOrdTypeDesc() {
		return ordTypeDesc;
	}

	public void setOrdTypeDesc(String ordTypeDesc) {
		this.ordTypeDesc = ordTypeDesc;
	}

	/**
	 * Stores the quantity exactly as given. Only update(SingleOrder) computes donePercent from it;
	 * calling this setter alone leaves donePercent unchanged.
	 */
	public void setCumQty(int cumQty) {
		this.cumQty = cumQty;
	}

	public void setOrderQty(int orderQty) {
		this.orderQty = orderQty;
	}

	public int getOrderQty() {
		return orderQty;
	}

	public int getCumQty() {
		return cumQty;
	}

	/**
	 * Returns the live node, not a copy, so a caller that calls setRaw on it changes this order's
	 * side and whatever other order shares the node.
	 */
	public MxNode getSide() {
		return side;
	}

	public void setSide(MxNode side) {
		this.side = side;
	}

	public MxNode getOrdStatus() {
		return ordStatus;
	}

	public void setOrdStatus(MxNode ordStatus) {
		this.ordStatus = ordStatus;
	}

	public String getExtOrderId() {
		return orderId;
	}

	public void setExtOrderId(String extOrderId) {
		this.extOrderId = extOrderId;
	}

	public String getSecAccntId() {
		return inverstorSecId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public double getNowPrice() {
		return nowPrice;
	}

	public void setNowPrice(double nowPrice) {
		this.nowPrice = nowPrice;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getBasketName() {
		return basketName;
	}

	public void setBasketName(String basketName) {
		this.basketName = basketName;
	}

	public long getExecExpectQty() {
		return execExpectQty;
	}

	public void setExecExpectQty(long execExpectQty) {
		this.execExpectQty = execExpectQty;
	}

	public double getExecExpectAmt() {
		return execExpectAmt;
	}

	public void setExecExpectAmt(double execExpectAmt) {
		this.execExpectAmt = execExpectAmt;
	}

	public String getInverstorStatus() {
		return inverstorStatus;
	}

	public void setInverstorStatus(String inverstorStatus) {
		this.inverstorStatus = inverstorStatus;
	}

	/**
	 * Exposes the backing property so UI code can bind to it. isCanSelect and setCanSelect go
	 * through this same object.
	 */
	public final SimpleBooleanProperty canSelectProperty() {
		return canSelect;
	}
	
	public final boolean isCanSelect() {
		return canSelectProperty().get();
	}
	
	public final void setCanSelect(boolean canSelect) {
		canSelectProperty().set(canSelect);
	}
	
	/**
	 * Builds the error text shown for an order. When the raw status is "52" or "70", it adds a
	 * label if errInfo is empty, then wthTime, a space, wthUserName and a full-width semicolon.
	 * For example, an empty errInfo, wthTime "10:01:02" and wthUserName "u1" give "已撤单 10:01:02
	 * u1；". Any other status returns errInfo unchanged, and ordStatus must be set.
	 */
	public String transferErrInfo(){
		StringBuilder errorInfo = new StringBuilder(getErrInfo());
		if("52".equals(getOrdStatus().getRaw())  || "70".equals(getOrdStatus().getRaw())) {
			if(StringUtils.isEmpty(errorInfo.toString())) {			
				errorInfo.append("已撤单 "); 
			}
			errorInfo.append(getWthTime()).append(" ").append(getWthUserName()).append("；");				
		}
		return errorInfo.toString();
	}

	public String getExecDateTime() {
		return execDateTime;
	}

	public void setExecDateTime(String execDateTime) {
		this.execDateTime = execDateTime;
	}

	/**
	 * Filled only by update(SingleOrder), where it may carry the fractional seconds taken from
	 * ordTime. update(Order) does not copy it.
	 */
	public String getOrdDateTime() {
		return ordDateTime;
	}

	public void setOrdDateTime(String ordDateTime) {
		this.ordDateTime = ordDateTime;
	}

	/**
	 * Both update paths copy this value unchanged; nothing in this class derives it.
	 */
	public String getCounterOrdTime() {
		return counterOrdTime;
	}

	public void setCounterOrdTime(String counterOrdTime) {
		this.counterOrdTime = counterOrdTime;
	}	
}
