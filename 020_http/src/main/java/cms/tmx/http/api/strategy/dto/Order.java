/*
 * Holds one order row that can be selected in a list, with its order, execution, fee, cancel and
 * account fields. Data arrives through update, which copies fields from another Order or from a
 * SingleOrder. setExtraFields then derives the display fields: scaled quantities, trimmed time,
 * fill percent, cancel flag, status, order-type text, and security and issue names. The helpers
 * translateOrdType, setTifString, transferErrInfo and transferOc turn codes into text, and both
 * paths call them. Two orders count as equal when their orderId and ordDate match.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.query.CcsOrder;
import cms.tmx.http.query.LegMode;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Instances are mutable and filled in place by setters. Derived display values are only current
 * after update or setExtraFields has run, because no getter computes anything.
 */
public class Order extends MxSelObj
{
	/**
	 * Leaves every field at its declared initializer: most strings are empty text, object
	 * references such as instrument, side and ordStatus are null, and extAccntId and subAccntId
	 * are new AccountId objects.
	 */
	public Order(){
		
	}
    /**
     * Order-status values for which setExtraFields marks the row as cancellable. The check
     * compares getOrdStatus().getValue() against these strings with equals, so a code must match
     * as exact text.
     */
    public static final List<String> CAN_CANCEL_STATUS=Arrays.asList("90","87","65","48","49","54");
			private String userId = "";
			private String userName = "";
			private String orderId = "";
			private String extOrderId = "";
			private Instrument instrument;
			private Side side;
			private String sideString = "";
			private OrdType ordType;
			private String ordTypeDesc = "";
			/**
			 * Package-private. Only its yield number is read: update and setExtraFields copy it
			 * into the transient yield field when yieldData is not null.
			 */
			YieldData yieldData;
			/**
			 * orderQty, leavesQty and cumQty hold raw units until setExtraFields divides them by
			 * the unit for the instrument's sub-type. cumQty and orderQty together give
			 * donePercent.
			 */
			private double orderQty = 0;
			private double price;
			private double newPrice;
			private String execId = "";
			private String execTime = "";
			private OrdStatus ordStatus;
			/**
			 * Display text for ordStatus, taken from getDes() by update and setExtraFields. For an
			 * XHKG order that is done for the day, setExtraFields stores an expiry text here
			 * instead.
			 */
			private String status = "";
			private double lastQty;
			private double lastPx;
			private double cumQty = 0;
			private double leavesQty;
			private double avgPx;
			private double totalValue;
			private double frozenMargin = 0;
			private double frozenCommission;
			private double margenTaken;
			private String ordDate = "";
			private String ordTime = "";
			/**
			 * ordDate and ordTime joined with no separator by setExtraFields. update copies the
			 * source's value unchanged.
			 */
			private String ordDateTime = "";
			private double orderAmount = 0;
			private MatchType matchType;
			private SettlType settlType;
			private String termToMaturity = "";
			private Party selfparty;
			private String traderId = "";
			cms.tmx.http.api.pricingit.ExecMode execMode;
			private String resourceId = "";
			private String reference = "";
			private String riskDetail = "";
			private String wthUserId = "";
			private String wthTime = "";
			private double realFee = 0;
			double commission=0;
			private double chgOwnerFee = 0;
			private double stampTax = 0;
			private double handleFee = 0;
			private double secAdminFee = 0;
			private double otherFee = 0;
			private double tradeAmount;
			private int tif;
			private int maxPriceLevels;
			private String errInfo = "";
			/**
			 * setExtraFields stores the labeled error text built by transferErrInfo(Order) here.
			 * As a transient field, Java serialization skips it.
			 */
			private transient String neeqErrInfo;
			private String wthErrInfo;
			private String clOrdId = "";
			/**
			 * Has no initializer, so it starts null. update(Order) can fill it, together with
			 * extCashAccntId, from extAccntId.
			 */
			private String extSecAccntId;
			private String subSecAccntId;
			private Instrument underlying;
			private String extCashAccntId;
			private String subCashAccntId;
			private String portfolioId = "";
			private String investorId = "";
			private String brokerId;
			private OrdStatus preOrdStatus;
			private double filledAvgPrice;
			private double frozenQty;
			private int wthQty;
			private int wthErrCode;
			private int errCode;
			private String attachment;
			private int canCancelFlag;
			private CcsOrder object;
			private String parentId = "";
			/**
			 * setExtraFields derives canCancel from CAN_CANCEL_STATUS and update copies it.
			 * canCancelFlag is a separate integer that is only reached through its accessors.
			 */
			private boolean canCancel = false;
			private String investorSecId = "";
			/*
			 * 下面为补充的字段，数据来源于instrument表
			 */
			private transient String securityId = "";
			private transient String securityName = "";
			private transient String securitySubType = "";
			private transient SecSubType secSubType;
			private transient String securityGroup = "";
			private transient String source = "";
			private transient String sourceId = "";
			/**
			 * Default display text until an exec mode is present. setExtraFields then replaces it
			 * with the value of the xbond_ord_type node for that exec mode's type.
			 */
			private transient String ordCategory = "普通单";
			private transient String unit = "";
			private transient String tradeName = "";
			private transient String market = "";
			/**
			 * Percent filled, computed by setExtraFields from cumQty and orderQty. It stays 0.0
			 * when either quantity is not positive.
			 */
			private transient double donePercent = 0.0;
			private transient double yield = 0;
			/*
			 * 添加issueId字段
			 */
			private transient String issueId = "";
			/*
			 * 添加issueName字段
			 */
			private transient String issueName = "";
			/**
			 * Market-indicator value that switches how securities are named. For such instruments
			 * the instrument names the issue, and the underlying supplies securityId and
			 * securityName.
			 */
			private static final String COMMON_ISSUE = "COMMON_ISSUE";
			
			/**
			 * Both AccountId fields are created eagerly, so getExtAccntId is non-null until a
			 * setter replaces it. update(Order) reads its security and cash account ids.
			 */
			private AccountId extAccntId  = new AccountId();
			private AccountId subAccntId  = new AccountId();
			private String productId;
			private LegMode legMode;

  			/**
  			 * These package-private cancel, execution and counterparty fields are copied one by
  			 * one by update(Order). cxlErrInfo also feeds the labeled error text built by
  			 * transferErrInfo(Order).
  			 */
  			boolean inactive;
  			String opMarks;
  			double cxlQty;
  			String cxlDate;
  			String cxlTime;
  			String cxlUserId;
  			String execDate;
  			String cxlOpMarks;
  			int cxlErrCode;
  			String cxlErrInfo;
  			double stampTx;
  			Party counterparty;
  			private String portfolioName = "";
  			private String positionEffect = "";
  			/**
  			 * Text for tif produced by setTifString. It is refreshed at the end of both update
  			 * paths and of setExtraFields.
  			 */
  			private String tifName;
  			/**
  			 * Text from transferOc for positionEffect, or null when the code is not one of the
  			 * three it maps.
  			 */
  			private String ocFlag;
  			/**
  			 * Quantity still open after fills and cancels, computed only by update(Order) as
  			 * orderQty minus cumQty minus cxlQty.
  			 */
  			private double avalQty;
			/**
			 * Hashes only orderId and ordDate, which keeps it consistent with equals, so the same
			 * orderId on different dates gives different keys. Changing either field after the
			 * object is put in a hash set or map leaves the entry under its old hash.
			 */
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
				result = prime * result + ((ordDate == null) ? 0 : ordDate.hashCode());
				return result;
			}

			/**
			 * Equal when orderId and ordDate are each equal or each null. Because of the getClass
			 * check, a subclass instance never equals a plain Order. Status, quantities and every
			 * other field are ignored, so an updated copy of the same order still compares equal.
			 */
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				final Order other = (Order) obj;
				if (orderId == null) {
					if (other.orderId != null)
						return false;
				} else if (!orderId.equals(other.orderId))
					return false;
				if (ordDate == null) {
					if (other.ordDate != null)
						return false;
				} else if (!ordDate.equals(other.ordDate))
					return false;
				return true;
			}
			
			/**
			 * Dispatches on runtime type, testing Order before SingleOrder. Any other object
			 * leaves this order unchanged, and so does null, since instanceof is false for null.
			 */
			public void update(final Object obj){
				if(obj instanceof Order){
					final Order s = Order.class.cast(obj);
					this.update(s);
				}else if(obj instanceof SingleOrder){
					final SingleOrder order = (SingleOrder)obj;
					this.update(order);
				}
			}

			/**
			 * Copies the subset of fields a SingleOrder offers. The source's instrument and self
			 * party must be non-null, because both are dereferenced directly. Unlike
			 * update(Order), it copies ordTypeDesc and errInfo as they are instead of rebuilding
			 * them.
			 */
			public void update(final SingleOrder order){
				setInstrument(order.getInstrument());
				setSecurityId(order.getInstrument().getSecurityId());
				setSide(order.getSide());
				setPrice(order.getPrice());
				setOrderQty(order.getOrderQty());
				setCumQty(order.getCumQty());
				setLeavesQty(order.getLeavesQty());
				setOrdStatus(order.getOrdStatus());
				setOrdType(order.getOrdType());
				setSettlType(order.getSettlType());
				setOrderId(order.getOrderId());
				setOrdDate(order.getOrdDate());
				setOrdTime(order.getOrdTime());
				// The source's withdrawal time is stored as this order's cancel time.
				setCxlTime(order.getWthTime());
				setErrInfo(order.getErrInfo());
				setPositionEffect(order.getPositionEffect());				
				setTraderId(order.getSelfParty().getTraderId());
				setUserId(order.getUserId());
				setUserName(order.getUserName());
				setExtOrderId(order.getExtOrderId());
				setSelfparty(order.getSelfParty());
				setPositionEffect(order.getPositionEffect());
				setOrdTypeDesc(order.getOrdTypeDesc());
				setSelected(order.isSelected());
				setMarket(order.getMarket());
				setInactive(order.isInactive());
				setRiskDetail(order.getRiskDetail());

				// tif is not copied here, so tifName is rebuilt from whatever tif this object
				// already holds.
				setTifName(setTifString(getTif()));

				setExecMode(order.getExecMode());
				setSource(order.getSource());
				setSourceId(order.getSourceId());
				setOrdCategory(order.getOrdCategory());

			}
			
			/**
			 * Copies most fields from another Order, then rebuilds derived text: side string,
			 * status, ordTypeDesc, errInfo, issue and security names, tifName and avalQty. Each
			 * derived value is computed from this object, so it uses only the fields copied before
			 * that step.
			 */
			private void update(final Order o) {
				setUserId(o.getUserId());
				setOrderId(o.getOrderId());
				setExtOrderId(o.getExtOrderId());
				setInstrument(o.getInstrument());
				setUnderlying(o.getUnderlying());
				setSecurityGroup(o.getSecurityGroup());
				setSide(o.getSide());
				// With a null side, sideString keeps its previous value. The status text below
				// behaves the same way when ordStatus is null.
				if(o.getSide() != null){
					setSideString(o.getSide().getValue());
				}
				setOrdType(o.getOrdType());
				setSettlType(o.getSettlType());
				setOrderQty(o.getOrderQty());
				setPrice(o.getPrice());
				setExecId(o.getExecId());
				setExecTime(o.getExecTime());
				setOrdStatus(o.getOrdStatus());
				if(o.getOrdStatus() != null){
					setStatus(o.getOrdStatus().getDes());
				}
				setLastQty(o.getLastQty());
				setLastPx(o.getLastPx());
				setCumQty(o.getCumQty());
				setLeavesQty(o.getLeavesQty());
				setTotalValue(o.getTotalValue());
				setErrInfo(o.getErrInfo());
				setOrdDate(o.getOrdDate());
				setOrdTime(o.getOrdTime());
				setOrderAmount(o.getOrderAmount());
				setExecMode(o.getExecMode());
				setMatchType(o.getMatchType());
				setTraderId(o.getTraderId());
				setSelfparty(o.getSelfparty());

				// This second assignment wins over the copy just above. traderId ends up as the
				// self party's trader id, or empty text when the source has no self party.
				setTraderId(o.getSelfparty() == null ? "" : o.getSelfparty().getTraderId());
				setWthErrInfo(o.getWthErrInfo());
				setUserName(o.getUserName());
				setSource(o.getSource());
				setSourceId(o.getSourceId());
				
				
				setOrdCategory(o.getOrdCategory());
				setExtCashAccntId(o.getExtCashAccntId());
				setAvgPx(o.getAvgPx());
				setObject(o.getObject());
				setClOrdId(o.getClOrdId());
				setParentId(o.getParentId());
				setCanCancel(o.isCanCancel());
				setInvestorId(o.getInvestorId());
				setInvestorSecId(o.getInvestorSecId());
				setWthQty(o.getWthQty());
				setWthTime(o.getWthTime());
				setRiskDetail(o.getRiskDetail());
				if(o.getYieldData() != null){
					setYield(o.getYieldData().getYield());
				}
				// 增加委托类型描述
				setOrdTypeDesc(translateOrdType(this)); 
				setFrozenMargin(o.getFrozenMargin());
				// transferErrInfo reads this object's errInfo and riskDetail, both already copied.
				// cxlErrInfo is copied only further down, so the cancel error text combined here
				// is the previous one. The labeled result then replaces errInfo.
				setErrInfo(transferErrInfo(this));
				setNeeqErrInfo(o.getNeeqErrInfo());

				setOrdDateTime(o.getOrdDateTime());
				if (o.getInstrument() != null) {
					// For COMMON_ISSUE the issue id and name come from the instrument, and the
					// security id and name come from the underlying when there is one. For any
					// other indicator the instrument supplies the security fields and the issue
					// fields keep their old values.
					if(COMMON_ISSUE.equals(o.getInstrument().getMarketIndicator())){
						setIssueId(o.getInstrument().getSecurityId());
						setIssueName(o.getInstrument().getSymbol());
						if(o.getUnderlying() != null){
							setSecurityId(o.getUnderlying().getSecurityId());
							setSecurityName(o.getUnderlying().getSymbol());							
						}
					}else{
						setSecurityId(o.getInstrument().getSecurityId());
						setSecurityName(o.getInstrument().getSymbol());
					}
				}
				setExtAccntId(o.getExtAccntId());
				setSubAccntId(o.getSubAccntId());
				
				setProductId(o.getProductId());
				setLegMode(o.getLegMode());
				setInactive(o.isInactive());
				setCxlDate(o.getCxlDate());
				setOpMarks(o.getOpMarks());
				setCxlQty(o.getCxlQty());
				setCxlDate(o.getCxlDate());
				setCxlTime(o.getCxlTime());
				setCxlUserId(o.getCxlUserId());
				setExecDate(o.getExecDate());
				setCxlOpMarks(o.getCxlOpMarks());
				setCxlErrCode(o.getCxlErrCode());
				setCxlErrInfo(o.getCxlErrInfo());
				setStampTx(o.getStampTx());
				setCounterparty(o.getCounterparty());
				setPortfolioName(o.getPortfolioName());
				setPositionEffect(o.getPositionEffect());
				setSelfparty(o.getSelfparty());
				// The external security and cash account ids are taken from the source's
				// extAccntId only when both current values equal empty text. extCashAccntId was
				// copied from the source a few steps above, and o.getExtAccntId() must be non-null
				// here.
				if("".equals(getExtCashAccntId())&&"".equals(getExtSecAccntId())){
					setExtSecAccntId(o.getExtAccntId().getSecAccntId());
					setExtCashAccntId(o.getExtAccntId().getCashAccntId());
				}
				setSelected(o.isSelected());
				setTifName(setTifString(getTif()));
				// Example: orderQty 1000, cumQty 300 and cxlQty 200 give avalQty 500. All three
				// quantities are read from the source order.
				setAvalQty(o.getOrderQty()-o.getCumQty()-o.getCxlQty());
			}
			/**
			 * Builds the order-type label from the ordType value, market, tif and maxPriceLevels.
			 * Value 50 gives the 限价 label, with a suffix only on SHSC and SZSC. Values 99 and 80
			 * share one fixed label. Value 49 gives the 市价 label, with a suffix chosen by market
			 * and tif. A null ordType returns empty text.
			 */
			protected String translateOrdType(Order order) {
				/*
				 * 特定市场特定委托类型特殊处理
				 */
				if(null == order.getOrdType()){
					return "";
				}
				//限价类型添加市
				if("50".equals(order.getOrdType().getValue())){
					StringBuilder sb = new StringBuilder("限价");
					// maxPriceLevels 0, 1 or 2 each pick a suffix, and any other level keeps the
					// bare label. Example: SZSC with maxPriceLevels 2 gives 限价-限价盘(零股).
					if(order.getInstrument() != null && ("SHSC".equals(order.getInstrument().getMarket()) || "SZSC".equals(order.getInstrument().getMarket()))){
						switch (order.getMaxPriceLevels()) {
						case 0:
							sb.append("-增强限价盘");
							break;
						case 1:
							sb.append("-竞价限价盘");
							break;
						case 2:
							sb.append("-限价盘(零股)");
							break;
						default:
							break;
						}
					}
					return sb.toString();
				}else if("99".equals(order.getOrdType().getValue()) || "80".equals(order.getOrdType().getValue())){
					return "盘后固定价";
				}else if("49".equals(order.getOrdType().getValue())){
					StringBuilder sb = new StringBuilder("市价");
					// For XSHE, tif 48 adds a suffix only for levels 0 or 1, and tif 51 only for
					// levels 0 or 5. tif 52 always adds one. Any unmatched combination keeps just
					// 市价.
					if("XSHE".equals(order.getInstrument().getMarket())){
						switch (order.getTif()) {
						case 48:
							if(order.getMaxPriceLevels() == 0){
								sb.append("-本方最优价");
							}else if(order.getMaxPriceLevels() == 1){
								sb.append("-对方最优价");
							}
							break;
						case 51:
							if(order.getMaxPriceLevels() == 0){
								sb.append("-即时成交剩余撤销");
							}else if(order.getMaxPriceLevels() == 5){
								sb.append("-五档即成剩撤");
							}
							break;
						case 52:
							sb.append("-全额成交或撤销");
							break;
						default:
							break;
						}
					}else if("XSHG".equals(order.getInstrument().getMarket())){
						switch (order.getTif()) {
						case 48:
							// Security ids starting with 688 get a protection-price text followed
							// by the price rounded to two decimals. These texts have no leading
							// hyphen, so the label reads like 市价本方最优价-保护价格-10.46.
							if(order.getInstrument().getSecurityId().startsWith("688")){
								if(order.getMaxPriceLevels() == 0){
									sb.append("本方最优价-保护价格-");
								}else if(order.getMaxPriceLevels() == 1){
									sb.append("对手方最优价-保护价格-");
								}else if(order.getMaxPriceLevels() == 5){
									sb.append("五档即成转限价-保护价格-");
								}
								// Rounding example: price 10.456 times 100 is 1045.6, Math.round
								// gives 1046, and dividing by 100.0 gives 10.46.
								sb.append(Math.round(order.getPrice() * 100)/100.0);
							}else{
								if(order.getMaxPriceLevels() == 0){
									sb.append("-本方最优价");
								}else if(order.getMaxPriceLevels() == 1){
									sb.append("-对方最优价");
								}else if(order.getMaxPriceLevels() == 5){
									sb.append("-五档即成转限价");
								}
							}
							break;
						case 51:
							if(order.getInstrument().getSecurityId().startsWith("688")){
								sb.append("五档即成剩撤-保护价格-");
								sb.append(Math.round(order.getPrice() * 100)/100.0);
							}else{
								sb.append("五档即成剩撤");
							}
							break;
						default:
							break;
						}
					}else if("NEEQ".equals(order.getInstrument().getMarket())){
						// For NEEQ, tif 48 adds a suffix only for levels 0 or 1, while tif 51, 52
						// and 66 each add a fixed suffix whatever the level.
						switch (order.getTif()) {
						case 48:
							if(order.getMaxPriceLevels() == 0){
								sb.append("-本方最优");
							}else if(order.getMaxPriceLevels() == 1){
								sb.append("-对手方最优");
							}
							break;
						case 51:
							sb.append("-最优五档即时成交剩余撤销");
							break;
						case 52:
							sb.append("-全额成交或撤销");
							break;
						case 66:
							sb.append("-最优五档即时成交剩余转限价申报");
							break;
						default:
							break;
						}
					}
					
					return sb.toString();
				}
				
				// Any ordType value other than 50, 99, 80 or 49 has no label.
				return "";
					
			}

			/**
			 * Description: 设置每条记录的特殊字段信息。
			 */
			public void setExtraFields() {
				
				// Each call divides the three quantities again, so calling it twice on the same
				// object scales them twice. traderId is refreshed from the self party when one is
				// present.
				if(getSelfparty() != null){
					setTraderId(getSelfparty().getTraderId());
				}

				//计算进度
				double unit = 1;
				//国债的进度显示为张数 
				if(getInstrument() != null && "XcfeXBond".equals(getInstrument().getSecuritySubType())){
					// Example: an XcfeXBond orderQty of 5,000,000 becomes 500 after the division
					// below.
					unit = 10000;
				//质押式回购,买断式回购的进度显示为金额					
				}else if(getInstrument() != null && "XcfeXRepo".equals(getInstrument().getSecuritySubType())){
					// Example: an XcfeXRepo quantity of 200,000,000 becomes 2.
					unit = 1e8;
				}
				
				// All three quantities are divided by the same unit, so the fill percent computed
				// later from cumQty and orderQty is the same as with raw values.
				setOrderQty(getOrderQty() / unit);
				setLeavesQty(getLeavesQty() / unit);
				setCumQty(getCumQty() / unit);
				
				// 香港及SGEX市场的委托时间不截取，其余市场截取到秒
				if (getInstrument() != null && 
						("XHKG".equals(getInstrument().getMarket()) || "SGEX".equals(getInstrument().getMarket()))) {
					
				}else{
					// A time longer than eight characters is cut to its first eight, so
					// 09:30:15.123 becomes 09:30:15. A shorter or null value is stored back
					// unchanged. The empty XHKG and SGEX branch above keeps their full time.
					if (getOrdTime() != null && getOrdTime().length() > 8) {
						setOrdTime(getOrdTime().substring(0, 8));
					} else {
						setOrdTime(getOrdTime());
					}
				}				
				// A present exec mode overrides source, sourceId and ordCategory. The category is
				// the value of the xbond_ord_type node keyed by the string value of the exec
				// mode's type.
				if (getExecMode() != null) {
					setSource(getExecMode().getEmName());
					setSourceId(String.valueOf(getExecMode().getEmId()));
					MxNode node = MxNodeFactory.create("xbond_ord_type", getExecMode().getEmType().strValue());
					setOrdCategory(node.getValue());
				}
				
				double per = 0.0;
				//数量为0时进度为0，避免除以0
				if (getCumQty() > 0 && getOrderQty() > 0) {
					// Example: cumQty 300 out of orderQty 1000 gives 30.0.
					per = getCumQty() * 100.0 / getOrderQty();
				}
				setDonePercent(per);
				if (getOrdStatus() != null && getOrdStatus().getValue() != null) {
					// For XHKG the status text is set here. An order done for the day shows the
					// partly-filled-and-expired text when cumQty is positive, and the expired text
					// otherwise.
					if(getInstrument() != null && "XHKG".equals(this.getInstrument().getMarket())){
						String ordStatus = getOrdStatus().getDes();
						if (OrdStatus.ORD_STATUS_DONE_FOR_DAY.equals(getOrdStatus())) {
							ordStatus = getCumQty() > 0 ? "部成部过期" : "已过期";
						}
						setStatus(ordStatus);
					}
					// Recomputed on every call while the status value is non-null. A null status
					// leaves the previous flag in place.
					setCanCancel(CAN_CANCEL_STATUS.contains(getOrdStatus().getValue()));
				}
				setOrdTypeDesc(translateOrdType(this)); 
				if(getYieldData() != null){
					setYield(getYieldData().getYield());
				}
				if (getInstrument() != null) {
					// Both branches set market to MarketUtils's display name for the instrument's
					// market id, and also set securityGroup and securitySubType. Only the other
					// branch sets secSubType.
					if(COMMON_ISSUE.equals(getInstrument().getMarketIndicator())){
						setIssueId(getInstrument().getSecurityId());
						setIssueName(getInstrument().getSymbol());
						setMarket(MarketUtils.getMarketNameById(getInstrument().getMarket()));
						setSecurityGroup(getInstrument().getSecurityGroup());
						setSecuritySubType(getInstrument().getSecuritySubType());
						if(getUnderlying() != null){
							setSecurityId(getUnderlying().getSecurityId());
							setSecurityName(getUnderlying().getSymbol());
						}
					}else{
						setSecurityId(getInstrument().getSecurityId());
						setSecurityName(getInstrument().getSymbol());
						setMarket(MarketUtils.getMarketNameById(getInstrument().getMarket()));
						setSecurityGroup(getInstrument().getSecurityGroup());
						setSecuritySubType(getInstrument().getSecuritySubType());
						setSecSubType(SecSubType.get(getInstrument().getSecuritySubType()));
					}
				}
				// Here the labeled error text goes to neeqErrInfo, whereas update(Order) writes it
				// into errInfo.
				setNeeqErrInfo(transferErrInfo(this));
				// Uses the ordTime already truncated above. A null part shows up as the text null
				// in the concatenation.
				setOrdDateTime(getOrdDate() + getOrdTime());
				setTifName(setTifString(getTif()));
				setOcFlag(transferOc(getPositionEffect()));
				// Sets the generic status text, except where the expired text was set above.
				if (getOrdStatus() != null && !(getInstrument() != null && "XHKG".equals(getInstrument().getMarket())
						&& getOrdStatus().getValue() != null && OrdStatus.ORD_STATUS_DONE_FOR_DAY.equals(getOrdStatus()))) {
					setStatus(getOrdStatus().getDes());
				}
				
			}

			/**
			 * Only returns text and changes no field. tif 48, 51 and 52 map to fixed labels, and
			 * any other value, including the default 0, becomes its decimal digits, so 0 gives
			 * "0".
			 */
			public String setTifString(int tif) {
				if (tif == 48) {
					return "当日有效";
				} else if (tif == 51) {
					return "立即成交剩余撤单";
				} else if (tif == 52) {
					return "全部成交否则撤单";
				}else{
					return tif+"";
				}		
			}

			/**
			 * Joins up to three labeled parts in this order, with no separator: order error,
			 * cancel details, risk details. It returns empty text when all three are empty, and it
			 * reads the order passed in, which need not be this one.
			 */
			public String transferErrInfo(Order en) {
				String errorInfo = "";
				if (!StringUtils.isEmpty(en.getErrInfo())) {
					errorInfo += "下单错误（" + en.getErrInfo() + "）";
				}
				if (!StringUtils.isEmpty(en.getCxlErrInfo())) {
					errorInfo += "撤单详情（" + en.getCxlErrInfo() + "）";
				}
				if (!StringUtils.isEmpty(en.getRiskDetail())) {
					errorInfo += "风控详情（" + en.getRiskDetail() + "）";
				}
				return errorInfo;
			}

			/**
			 * Maps the three position-effect codes to close, open and automatic labels. Any other
			 * value returns null; null input also returns null, because the equals calls are made
			 * on the constants.
			 */
			private String transferOc(String positionEffect) {
				
				if("PE_CLOSE".equals(positionEffect)){
					return "平仓";
				}else if("PE_OPEN".equals(positionEffect)){
					return "开仓";
				}else if("PE_FIFO".equals(positionEffect)){
					return "自动";
				}
				return null;
			}

			/**
			 * Filled from yieldData only by update and setExtraFields. Calling setYieldData on its
			 * own does not refresh it.
			 */
			public double getYield() {
				return yield;
			}

			public void setYield(double yield) {
				this.yield = yield;
			}
			public YieldData getYieldData() {
				return yieldData;
			}

			public void setYieldData(YieldData yieldData) {
				this.yieldData = yieldData;
			}

			/**
			 * setExtraFields overwrites this with the exec mode's name whenever an exec mode is
			 * set.
			 */
			public String getSource() {
				return source;
			}

			public void setSource(String source) {
				this.source = source;
			}

			public String getWthErrInfo() {
				return wthErrInfo;
			}
			public void setWthErrInfo(String wthErrInfo) {
				this.wthErrInfo = wthErrInfo;
			}
			public String getSecurityName() {
				return securityName;
			}
			public void setSecurityName(String securityName) {
				this.securityName = securityName;
			}
			/**
			 * update(Order) and setExtraFields both derive traderId from this party.
			 */
			public Party getSelfparty() {
				return selfparty;
			}
			public void setSelfparty(Party selfParty) {
				this.selfparty = selfParty;
			}
			/**
			 * @return the securityId
			 */
			public String getSecurityId() {
				return securityId;
			}

			/**
			 * @param securityId the securityId to set
			 */
			public void setSecurityId(String securityId) {
				this.securityId = securityId;
			}
			public String getUserId() {
				return userId;
			}
			public void setUserId(String userId) {
				this.userId = userId;
			}
			public String getExtOrderId() {
				return extOrderId;
			}
			public void setExtOrderId(String extOrderId) {
				this.extOrderId = extOrderId;
			}
			/**
			 * The instrument drives most derived fields: market, security names, issue names, the
			 * order-type label and the quantity unit.
			 */
			public Instrument getInstrument() {
				return instrument;
			}
			public void setInstrument(Instrument instrument) {
				this.instrument = instrument;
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
			public double getLastQty() {
				return lastQty;
			}
			
			public OrdType getOrdType() {
				return ordType;
			}
			public void setOrdType(OrdType ordType) {
				this.ordType = ordType;
			}
			public OrdStatus getOrdStatus() {
				return ordStatus;
			}
			public void setOrdStatus(OrdStatus ordStatus) {
				this.ordStatus = ordStatus;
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



			public double getFrozenCommission() {
				return frozenCommission;
			}

			public void setFrozenCommission(double frozenCommission) {
				this.frozenCommission = frozenCommission;
			}

			public double getMargenTaken() {
				return margenTaken;
			}

			public void setMargenTaken(double margenTaken) {
				this.margenTaken = margenTaken;
			}

			public String getResourceId() {
				return resourceId;
			}

			public void setResourceId(String resourceId) {
				this.resourceId = resourceId;
			}

			public String getRiskDetail() {
				return riskDetail;
			}

			public void setRiskDetail(String riskDetail) {
				this.riskDetail = riskDetail;
			}

			public String getWthUserId() {
				return wthUserId;
			}

			public void setWthUserId(String wthUserId) {
				this.wthUserId = wthUserId;
			}

			public String getWthTime() {
				return wthTime;
			}

			public void setWthTime(String wthTime) {
				this.wthTime = wthTime;
			}

			/**
			 * Values 48, 51 and 52 have labels in setTifString and steer translateOrdType. Neither
			 * update method copies tif.
			 */
			public int getTif() {
				return tif;
			}

			public void setTif(int tif) {
				this.tif = tif;
			}

			/**
			 * Read only by translateOrdType, where levels 0, 1, 2 and 5 select suffixes depending
			 * on market and tif.
			 */
			public int getMaxPriceLevels() {
				return maxPriceLevels;
			}

			public void setMaxPriceLevels(int maxPriceLevels) {
				this.maxPriceLevels = maxPriceLevels;
			}

			public Side getSide() {
				return side;
			}

			public void setSide(Side side) {
				this.side = side;
			}
			public cms.tmx.http.api.pricingit.ExecMode getExecMode() {
				return execMode;
			}
			public void setExecMode(cms.tmx.http.api.pricingit.ExecMode execMode) {
				this.execMode = execMode;
			}
			
			public double getTradeAmount() {
				return tradeAmount;
			}

			public void setTradeAmount(double tradeAmount) {
				this.tradeAmount = tradeAmount;
			}

			public SettlType getSettlType() {
				return settlType;
			}

			public void setSettlType(SettlType settlType) {
				this.settlType = settlType;
			}
			public String getTermToMaturity() {
				return termToMaturity;
			}
			public void setTermToMaturity(String termToMaturity) {
				this.termToMaturity = termToMaturity;
			}

			public MatchType getMatchType() {
				return matchType;
			}

			public void setMatchType(MatchType matchType) {
				this.matchType = matchType;
			}



			public String getTraderId() {
				return traderId;
			}

			public void setTraderId(String traderId) {
				this.traderId = traderId;
			}

			public String getClOrdId() {
				return clOrdId;
			}

			public void setClOrdId(String clOrdId) {
				this.clOrdId = clOrdId;
			}

			public String getExtSecAccntId() {
				return extSecAccntId;
			}

			public void setExtSecAccntId(String extSecAccntId) {
				this.extSecAccntId = extSecAccntId;
			}

			public String getSubSecAccntId() {
				return subSecAccntId;
			}

			public void setSubSecAccntId(String subSecAccntId) {
				this.subSecAccntId = subSecAccntId;
			}

			public Instrument getUnderlying() {
				return underlying;
			}

			public void setUnderlying(Instrument underlying) {
				this.underlying = underlying;
			}

			public String getExtCashAccntId() {
				return extCashAccntId;
			}

			public void setExtCashAccntId(String extCashAccntId) {
				this.extCashAccntId = extCashAccntId;
			}

			public String getSubCashAccntId() {
				return subCashAccntId;
			}

			public void setSubCashAccntId(String subCashAccntId) {
				this.subCashAccntId = subCashAccntId;
			}

			public String getBrokerId() {
				return brokerId;
			}

			public void setBrokerId(String brokerId) {
				this.brokerId = brokerId;
			}

			public OrdStatus getPreOrdStatus() {
				return preOrdStatus;
			}

			public void setPreOrdStatus(OrdStatus preOrdStatus) {
				this.preOrdStatus = preOrdStatus;
			}

			public double getFilledAvgPrice() {
				return filledAvgPrice;
			}

			public void setFilledAvgPrice(double filledAvgPrice) {
				this.filledAvgPrice = filledAvgPrice;
			}

			public double getFrozenQty() {
				return frozenQty;
			}

			public void setFrozenQty(double frozenQty) {
				this.frozenQty = frozenQty;
			}

			public int getWthQty() {
				return wthQty;
			}

			public void setWthQty(int wthQty) {
				this.wthQty = wthQty;
			}

			public int getWthErrCode() {
				return wthErrCode;
			}

			public void setWthErrCode(int wthErrCode) {
				this.wthErrCode = wthErrCode;
			}

			public int getErrCode() {
				return errCode;
			}

			public void setErrCode(int errCode) {
				this.errCode = errCode;
			}

			public String getAttachment() {
				return attachment;
			}

			public void setAttachment(String attachment) {
				this.attachment = attachment;
			}

			/**
			 * update(Order) stores the source's reference, so both orders then point to the same
			 * CcsOrder.
			 */
			public CcsOrder getObject() {
				return object;
			}

			public void setObject(CcsOrder object) {
				this.object = object;
			}

			public String getParentId() {
				return parentId;
			}

			public void setParentId(String parentId) {
				this.parentId = parentId;
			}

			/**
			 * True when the last setExtraFields call found the status value in CAN_CANCEL_STATUS,
			 * or when update copied true from the source.
			 */
			public boolean isCanCancel() {
				return canCancel;
			}

			public void setCanCancel(boolean canCancel) {
				this.canCancel = canCancel;
			}

			public double getNewPrice() {
				return newPrice;
			}

			public void setNewPrice(double newPrice) {
				this.newPrice = newPrice;
			}

			/**
			 * Unlike the one-argument version, this wraps errInfo and wthErrInfo of this order in
			 * full-width parentheses with no labels. Empty parts are skipped, so the result is
			 * empty text when both are empty.
			 */
			public String transferErrInfo() {
				StringBuilder errorInfo = new StringBuilder();
				if (!StringUtils.isEmpty(getErrInfo())) {
					errorInfo.append("（").append(getErrInfo()).append("）");
				}
				if (!StringUtils.isEmpty(getWthErrInfo())) {
					errorInfo.append("（").append(getWthErrInfo()).append("）");
				}
				return errorInfo.toString();
			}

			public String getTradeName() {
				return tradeName;
			}

			public void setTradeName(String tradeName) {
				this.tradeName = tradeName;
			}

			/**
			 * After setExtraFields this holds MarketUtils's display name rather than the raw
			 * market id, which stays on the instrument. update(SingleOrder) copies the source's
			 * value as it is.
			 */
			public String getMarket() {
				return market;
			}

			public void setMarket(String market) {
				this.market = market;
			}

			public int getCanCancelFlag() {
				return canCancelFlag;
			}

			public void setCanCancelFlag(int canCancelFlag) {
				this.canCancelFlag = canCancelFlag;
			}

			public String getSecurityGroup() {
				return securityGroup;
			}

			public void setSecurityGroup(String securityGroup) {
				this.securityGroup = securityGroup;
			}

			public String getSecuritySubType() {
				return securitySubType;
			}

			public void setSecuritySubType(String securitySubType) {
				this.securitySubType = securitySubType;
			}

			public String getIssueId() {
				return issueId;
			}
			public void setIssueId(String issueId) {
				this.issueId = issueId;
			}
			public String getIssueName() {
				return issueName;
			}
			public void setIssueName(String issueName) {
				this.issueName = issueName;
			}
			


			/**
			 * Holds the labeled text from transferErrInfo(Order) once setExtraFields has run;
			 * before that, only what update copied.
			 */
			public String getNeeqErrInfo() {
				return neeqErrInfo;
			}

			public void setNeeqErrInfo(String neeqErrInfo) {
				this.neeqErrInfo = neeqErrInfo;
				
			}

			/**
			 * Empty text until setExtraFields or update(Order) sets it.
			 */
			public String getOrdDateTime() {
				return ordDateTime;
			}

			public void setOrdDateTime(String ordDateTime) {
				this.ordDateTime = ordDateTime;
			}
			/**
			 * Non-null by default. update(Order) replaces it with the source's object, so both
			 * orders then share one AccountId.
			 */
			public AccountId getExtAccntId() {
				return extAccntId;
			}

			public void setExtAccntId(AccountId extAccntId) {
				this.extAccntId = extAccntId;
			}

			public AccountId getSubAccntId() {
				return subAccntId;
			}

			public void setSubAccntId(AccountId subAccntId) {
				this.subAccntId = subAccntId;
			}

			

			public String getProductId() {
				return productId;
			}

			public void setProductId(String productId) {
				this.productId = productId;
			}

			public LegMode getLegMode() {
				return legMode;
			}

			public void setLegMode(LegMode legMode) {
				this.legMode = legMode;
			}

			public boolean isInactive() {
				return inactive;
			}

			public void setInactive(boolean inactive) {
				this.inactive = inactive;
			}

			public String getOpMarks() {
				return opMarks;
			}

			public void setOpMarks(String opMarks) {
				this.opMarks = opMarks;
			}

			/**
			 * Subtracted from orderQty, along with cumQty, when update(Order) computes avalQty.
			 */
			public double getCxlQty() {
				return cxlQty;
			}

			public void setCxlQty(double cxlQty) {
				this.cxlQty = cxlQty;
			}

			public String getCxlDate() {
				return cxlDate;
			}

			public void setCxlDate(String cxlDate) {
				this.cxlDate = cxlDate;
			}

			public String getCxlTime() {
				return cxlTime;
			}

			public void setCxlTime(String cxlTime) {
				this.cxlTime = cxlTime;
			}

			public String getCxlUserId() {
				return cxlUserId;
			}

			public void setCxlUserId(String cxlUserId) {
				this.cxlUserId = cxlUserId;
			}

			public String getExecDate() {
				return execDate;
			}

			public void setExecDate(String execDate) {
				this.execDate = execDate;
			}

			public String getCxlOpMarks() {
				return cxlOpMarks;
			}

			public void setCxlOpMarks(String cxlOpMarks) {
				this.cxlOpMarks = cxlOpMarks;
			}

			public int getCxlErrCode() {
				return cxlErrCode;
			}

			public void setCxlErrCode(int cxlErrCode) {
				this.cxlErrCode = cxlErrCode;
			}

			public String getCxlErrInfo() {
				return cxlErrInfo;
			}

			public void setCxlErrInfo(String cxlErrInfo) {
				this.cxlErrInfo = cxlErrInfo;
			}

			public double getStampTx() {
				return stampTx;
			}

			public void setStampTx(double stampTx) {
				this.stampTx = stampTx;
			}

			public Party getCounterparty() {
				return counterparty;
			}

			public void setCounterparty(Party counterparty) {
				this.counterparty = counterparty;
			}

			public String getUserName() {
				return userName;
			}

			public void setUserName(String userName) {
				this.userName = userName;
			}

			public String getOrderId() {
				return orderId;
			}

			public void setOrderId(String orderId) {
				this.orderId = orderId;
			}

			public String getSideString() {
				return sideString;
			}

			public void setSideString(String sideString) {
				this.sideString = sideString;
			}

			/**
			 * Rebuilt by translateOrdType in update(Order) and in setExtraFields, and copied as is
			 * by update(SingleOrder).
			 */
			public String getOrdTypeDesc() {
				return ordTypeDesc;
			}

			public void setOrdTypeDesc(String ordTypeDesc) {
				this.ordTypeDesc = ordTypeDesc;
			}

		

			/**
			 * Raw before setExtraFields. For XcfeXBond and XcfeXRepo instruments it is scaled
			 * afterwards, by 10000 and 1e8 respectively.
			 */
			public double getOrderQty() {
				return orderQty;
			}

			public void setOrderQty(double orderQty) {
				this.orderQty = orderQty;
			}


			/**
			 * Holds getDes() of ordStatus, except for XHKG orders done for the day, which get the
			 * expiry texts from setExtraFields.
			 */
			public String getStatus() {
				return status;
			}

			public void setStatus(String status) {
				this.status = status;
			}

			public double getCumQty() {
				return cumQty;
			}

			public void setCumQty(double cumQty) {
				this.cumQty = cumQty;
			}

			public double getFrozenMargin() {
				return frozenMargin;
			}

			public void setFrozenMargin(double frozenMargin) {
				this.frozenMargin = frozenMargin;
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

			public double getOrderAmount() {
				return orderAmount;
			}

			public void setOrderAmount(double orderAmount) {
				this.orderAmount = orderAmount;
			}

			public String getReference() {
				return reference;
			}

			public void setReference(String reference) {
				this.reference = reference;
			}

			public double getRealFee() {
				return realFee;
			}

			public void setRealFee(double realFee) {
				this.realFee = realFee;
			}

			public double getCommission() {
				return commission;
			}

			public void setCommission(double commission) {
				this.commission = commission;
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

			public String getErrInfo() {
				return errInfo;
			}

			public void setErrInfo(String errInfo) {
				this.errInfo = errInfo;
			}

			public String getPortfolioId() {
				return portfolioId;
			}

			public void setPortfolioId(String portfolioId) {
				this.portfolioId = portfolioId;
			}

			public String getInvestorId() {
				return investorId;
			}

			public void setInvestorId(String investorId) {
				this.investorId = investorId;
			}

			public String getInvestorSecId() {
				return investorSecId;
			}

			public void setInvestorSecId(String investorSecId) {
				this.investorSecId = investorSecId;
			}

			public String getUnit() {
				return unit;
			}

			public void setUnit(String unit) {
				this.unit = unit;
			}

			/**
			 * 0.0 until setExtraFields has run, and also whenever cumQty or orderQty is not
			 * positive.
			 */
			public double getDonePercent() {
				return donePercent;
			}

			public void setDonePercent(double donePercent) {
				this.donePercent = donePercent;
			}

			public double getChgOwnerFee() {
				return chgOwnerFee;
			}

			public void setChgOwnerFee(double chgOwnerFee) {
				this.chgOwnerFee = chgOwnerFee;
			}

			public String getPortfolioName() {
				return portfolioName;
			}

			public void setPortfolioName(String portfolioName) {
				this.portfolioName = portfolioName;
			}

			public String getPositionEffect() {
				return positionEffect;
			}

			public void setPositionEffect(String positionEffect) {
				this.positionEffect = positionEffect;
			}

			/**
			 * Set only for non-COMMON_ISSUE instruments by setExtraFields. Otherwise it stays null
			 * or keeps an earlier value.
			 */
			public SecSubType getSecSubType() {
				return secSubType;
			}

			public void setSecSubType(SecSubType secSubType) {
				this.secSubType = secSubType;
			}

			public String getTifName() {
				return tifName;
			}

			public void setTifName(String tifName) {
				this.tifName = tifName;
			}

			/**
			 * Set only by update(Order). setExtraFields does not scale it, unlike the three
			 * quantities it is derived from.
			 */
			public double getAvalQty() {
				return avalQty;
			}

			public void setAvalQty(double avalQty) {
				this.avalQty = avalQty;
			}

			/**
			 * Null for position effects other than close, open and FIFO.
			 */
			public String getOcFlag() {
				return ocFlag;
			}

			public void setOcFlag(String ocFlag) {
				this.ocFlag = ocFlag;
			}

			/**
			 * Keeps its default label unless an exec mode or a copied value replaces it.
			 */
			public String getOrdCategory() {
				return ordCategory;
			}

			public void setOrdCategory(String ordCategory) {
				this.ordCategory = ordCategory;
			}

			public String getSourceId() {
				return sourceId;
			}

			public void setSourceId(String sourceId) {
				this.sourceId = sourceId;
			}
}
