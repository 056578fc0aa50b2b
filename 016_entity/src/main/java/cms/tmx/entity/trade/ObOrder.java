/*
 * Holds one trade order as a mutable object. Its display fields are JavaFX observable properties,
 * so anything bound to them sees a change as soon as a setter runs, while the remaining fields are
 * plain values that send no notification. The public update entry accepts any object and, when it
 * is an Order, copies that order's state field by field through the setters. Equality and hashing
 * rest only on the order date and the system order id. A private helper turns order-service
 * message codes into a readable order-type label.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.POrderService;
import cms.tmx.javafx.obj.MxSelObj;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Each property-backed field follows one accessor pattern: xxxProperty returns the live property
 * object, and get/set read and write its value, so a binding made on the property object stays
 * valid across every later set.
 */
public class ObOrder extends MxSelObj {

	private static final List<String> CAN_CANCEL_STATUS = Arrays.asList(
			"48", "49", "90", "54");

	/**
	 * Property fields start at an empty string or zero rather than null, so getters return a value
	 * before the first update; a setter can still store null, which equals and hashCode allow for.
	 */
	private StringProperty orderId = new SimpleStringProperty("");
	private String clOrdId = "";
	private StringProperty sysOrderId = new SimpleStringProperty("");
	/**
	 * Plain reference with no default; it stays null until setInstrument or an update from an
	 * Order supplies one.
	 */
	private Instrument instrument;// 证券信息对象

	private String extAccntId = "";
	private String extSecAccntId = "";
	private String brokerId = "";

	private StringProperty investorId = new SimpleStringProperty("");

	/** 股东信息id */
	private StringProperty inverstorSecId = new SimpleStringProperty("");
	private String subSecAccntId = "";
	private StringProperty side = new SimpleStringProperty("");
	/**
	 * Keeps the raw side code from the source order next to the display value held in side; update
	 * fills both from the same source side object.
	 */
	private String sideRaw = "";
	private int ordType;

	/**
	 * Order and filled quantities are whole-number int properties, whereas lastQty and leavesQty
	 * are plain doubles.
	 */
	private IntegerProperty orderQty = new SimpleIntegerProperty(0);
	private StringProperty unit = new SimpleStringProperty("");
	private DoubleProperty price = new SimpleDoubleProperty(0);
	private String execId = "";
	private String execTime = "";
	private StringProperty ordStatus = new SimpleStringProperty("");

	private int errCode;
	private StringProperty errInfo = new SimpleStringProperty("");
	private int wthErrCode;
	private String wthErrInfo = "";
	private double lastQty;
	private double lastPx;
	private IntegerProperty cumQty = new SimpleIntegerProperty(0);
	private double leavesQty;
	private DoubleProperty avgPx = new SimpleDoubleProperty(0);
	private DoubleProperty totalValue = new SimpleDoubleProperty(0);
	private DoubleProperty orderAmt = new SimpleDoubleProperty(0);
	private DoubleProperty frozenMargin = new SimpleDoubleProperty(0);
	private double frozenCommission;
	private double margentaken;
	private StringProperty ordDate = new SimpleStringProperty("");
	private StringProperty ordTime = new SimpleStringProperty("");
	private StringProperty ordDateTime = new SimpleStringProperty("");
	private DoubleProperty donePercent = new SimpleDoubleProperty(0);
	/**
	 * Both flags are overwritten by every update from an Order, so these defaults only matter for
	 * an instance that was never updated.
	 */
	private boolean canCancel = false;
	/** 已撤或者改单的订单不可以再次改单 */
	private boolean canCancelReplace = true;

	private StringProperty extOrderId = new SimpleStringProperty("");
	private StringProperty secAccntId = new SimpleStringProperty("");

	private String underlying = "";
	private String applId = "";

	private StringProperty userId = new SimpleStringProperty("");
	private StringProperty userName = new SimpleStringProperty("");
	private StringProperty baseId = new SimpleStringProperty("");

	/** 成交模式 */
	private int execModeType;
	private StringProperty source = new SimpleStringProperty("");

	/**
	 * Primitive ints exposed through Integer getters and setters; see setTif for the null rule.
	 */
	private int tif;
	private int maxLevels;
	private StringProperty attachment = new SimpleStringProperty("");
	private double newPrice;
	private String resourceId = "";
	private StringProperty reference = new SimpleStringProperty("");
	private String riskDetail = "";
	private String wthUserName = "";
	private String wthTime = "";

	private StringProperty secId = new SimpleStringProperty("");
	private StringProperty secName = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");

	/** 原始订单的买卖方向 */
	private String exSide = "";

	/** 原始订单状态 */
	private StringProperty exOrdStatus = new SimpleStringProperty("");

	/** 实际手续费 */
	private DoubleProperty realFee = new SimpleDoubleProperty(0);

	/** 佣金 */
	private DoubleProperty commision = new SimpleDoubleProperty(0);
	/** 过户费 */
	private DoubleProperty chgOwnerFee = new SimpleDoubleProperty(0);
	/** 印花税 */
	private DoubleProperty stampTax = new SimpleDoubleProperty(0);
	/**
	 * Each fee component is its own property, and realFee is a separate field as well; update
	 * copies realFee from the source rather than summing these parts.
	 */
	private DoubleProperty handleFee = new SimpleDoubleProperty(0);
	/** 证券监管费 */
	private DoubleProperty secAdminFee = new SimpleDoubleProperty(0);

	private DoubleProperty otherFee = new SimpleDoubleProperty(0);

	/** 所属组合ID */
	private StringProperty portfolioId = new SimpleStringProperty("");

	/** 所属组合名称 */
	private StringProperty portfolioName = new SimpleStringProperty("");

	/**
	 * Filled by copying the source order's description during update.
	 */
	private StringProperty ordTypeDesc = new SimpleStringProperty("");

	/** 证券现价 */
	private DoubleProperty nowPrice = new SimpleDoubleProperty(0);

	/**
	 * Like nowPrice, copied from the source on each update; no calculation of it takes place in
	 * this class.
	 */
	private DoubleProperty rate = new SimpleDoubleProperty(0);

	/**
	 * Entry point for callers holding an untyped value: only an Order instance is copied in, and
	 * any other type, including null, is ignored without error and leaves every field as it was.
	 */
	public void update(Object obj) {
		if (obj instanceof Order) {
			Order so = Order.class.cast(obj);
			this.update(so);
		}
	}

	/**
	 * Hash combines only ordDate and sysOrderId, matching the two fields equals compares; because
	 * both are mutable properties, changing either while the object sits in a hash-based
	 * collection can leave it unreachable under its new hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null value contributes 0, so with both values null the result is 31 * (31 * 1 + 0) + 0
		// = 961.
		result = prime * result
				+ ((ordDate.get() == null) ? 0 : ordDate.get().hashCode());
		result = prime * result
				+ ((sysOrderId.get() == null) ? 0 : sysOrderId.get().hashCode());
		return result;
	}

	/**
	 * Two orders are equal when they have exactly the same runtime class and equal ordDate and
	 * sysOrderId values, with null matching only null; all other fields, prices and status
	 * included, are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			// Comparing getClass rather than using instanceof means an instance of a subclass
			// never equals a plain ObOrder, even with the same date and id.
			return false;
		} else {
			final ObOrder other = (ObOrder) obj;
			// Null-safe comparison: a null date on this side matches only a null date on the other
			// side; otherwise String.equals decides.
			if (ordDate.get() == null) {
				if (other.ordDate.get() != null) {
					return false;
				}
			} else if (!ordDate.get().equals(other.ordDate.get())) {
				return false;
			}
			// Same null-safe test for the system order id, reached only when the dates already
			// match.
			if (sysOrderId.get() == null) {
				if (other.sysOrderId.get() != null) {
					return false;
				}
			} else if (!sysOrderId.get().equals(other.sysOrderId.get())) {
				return false;
			}
			return true;
		}
	}

	// 工具方法
	private void update(Order so) {
		// Copies the source order into this object through the public setters, so every
		// property-backed field fires its change notification. Fields the source does not feed,
		// such as investorId, extAccntId, secAccntId, portfolioId, portfolioName, the error codes
		// and texts, leavesQty and newPrice, keep whatever they held before, so values set
		// directly survive an update.
		this.setInstrument(so.getInstrument());
		this.setOrderId(so.getOrderId());
		this.setClOrdId(so.getClOrdId());
		this.setSysOrderId(so.getSysOrderId());

		this.setExtSecAccntId(so.getExtSecAccntId());
		this.setBrokerId(so.getBrokerId());
		this.setInverstorSecId(so.getInverstorSecId());
		// The side object and the status object are dereferenced without a check, so the source
		// order must carry both; otherwise this call throws NullPointerException partway, leaving
		// earlier fields updated and later ones stale.
		this.setSideRaw(so.getSide().getRaw());
		this.setSide(so.getSide().getValue());
		this.setOrdType(so.getOrdType());
		this.setOrderQty(so.getOrderQty());
		this.setPrice(so.getPrice());

		// Only the status value string is kept; canCancel is not recomputed from it, since both
		// cancel flags are taken from the source further down.
		this.setOrdStatus(so.getOrdStatus().getValue());
		this.setCumQty(so.getCumQty());
		this.setAvgPx(so.getAvgPx());

		// extOrderId takes the source's orderId, not a separate external id, so the two properties
		// match after each update until one is set directly.
		this.setExtOrderId(so.getOrderId());

		this.setFrozenMargin(so.getFrozenMargin());
		this.setOrdDate(so.getOrdDate());
		this.setOrdTime(so.getOrdTime());
		this.setOrdDateTime(so.getOrdDateTime());
		this.setDonePercent(so.getDonePercent());
		this.setOrderAmt(so.getOrderAmt());
		this.setTotalValue(so.getTotalValue());

		this.setApplId(so.getApplId());
		this.setUserId(so.getUserId());
		this.setUserName(so.getUserName());
		this.setBaseId(so.getBaseId());
		this.setExecModeType(so.getExecModeType());
		this.setSource(so.getSource());
		this.setUnit(so.getUnit());
		this.setResourceId(so.getResourceId());
		this.setReference(so.getReference());
		this.setRiskDetail(so.getRiskDetail());
		this.setWthUserName(so.getWthUserName());
		this.setWthTime(so.getWthTime());
		// Cancel flags come straight from the source order; this object keeps no rule of its own
		// about when cancel or cancel-replace is allowed.
		this.setCanCancelReplace(so.isCanCancelReplace());
		this.setCanCancel(so.isCanCancel());

		this.setSecId(so.getSecId());
		this.setSecName(so.getSecName());
		this.setMarket(so.getMarket());
		this.setExSide(so.getExSide());
		this.setExOrdStatus(so.getExOrdStatus());

		this.setRealFee(so.getRealFee());
		this.setCommision(so.getCommision());
		this.setChgOwnerFee(so.getChgOwnerFee());
		this.setStampTax(so.getStampTax());
		this.setHandleFee(so.getHandleFee());
		this.setSecAdminFee(so.getSecAdminFee());
		this.setOtherFee(so.getOtherFee());

		this.setTif(so.getTif());
		this.setMaxLevels(so.getMaxLevels());
		this.setAttachment(so.getAttachment());
		this.setOrdTypeDesc(so.getOrdTypeDesc());

		this.setNowPrice(so.getNowPrice());
		this.setRate(so.getRate());
	}

	/**
	 * Builds a display label from an order-service message: ordType 50 gives the limit label,
	 * ordType 49 gives the "市价-" prefix followed by a suffix chosen by market, tif and max price
	 * levels, and any other ordType gives an empty string. For ordType 49, en and its instrument
	 * are dereferenced, so neither may be null.
	 */
	private String translateOrdType(POrderService.SingleOrder en) {
		if (50 == en.getOrdTypeValue()) {
			return "限价";// 限价
		} else if (49 == en.getOrdTypeValue()) {
			// The prefix is returned for ordType 49 even when no branch below appends a suffix;
			// for example, market "XSHE" with tif '0' and max levels 3 yields just "市价-".
			StringBuilder sb = new StringBuilder("市价-");
			if ("XSHE".equals(en.getInstrument().getMarket())) {
				// For market "XSHE" the tif code is matched as a char: '0' picks a label by levels
				// 1 or 0, '3' by levels 0 or 5, and '4' appends its label regardless of levels.
				// Trace: tif '3' with levels 5 gives "市价-五档即成剩撤".
				switch (en.getTif()) {
				case '0':
					if (en.getMaxPriceLevels() == 1) {
						sb.append("对方最优价");
					} else if (en.getMaxPriceLevels() == 0) {
						sb.append("本方最优价");
					}
					break;
				case '3':
					if (en.getMaxPriceLevels() == 0) {
						sb.append("即时成交剩余撤销");
					} else if (en.getMaxPriceLevels() == 5) {
						sb.append("五档即成剩撤");
					}
					break;
				case '4':
					sb.append("全额成交或撤销");
					break;
				// Other tif codes append nothing and leave the bare prefix.
				default:
					break;
				}
			} else if ("XSHG".equals(en.getInstrument().getMarket())) {
				// For market "XSHG", tif is tested against the ints 48 and 51, which equal the
				// char values '0' and '3' used in the XSHE branch; both cases need max levels 5,
				// so tif 48 with levels 5 gives "市价-五档即成转限价". Markets other than these two get no
				// suffix.
				if (48 == en.getTif() && 5 == en.getMaxPriceLevels()) {
					sb.append("五档即成转限价");
				} else if (51 == en.getTif() && 5 == en.getMaxPriceLevels()) {
					sb.append("五档即成剩撤");
				}
			}
			return sb.toString();
		}
		// Reached for every ordType other than 49 and 50.
		return "";
	}

	// getter and setter
	public StringProperty orderIdProperty() {
		// Returns the live property itself, so callers can bind to it or listen on it; getOrderId
		// and setOrderId both go through this accessor.
		return orderId;
	}

	public String getOrderId() {
		return orderIdProperty().get();
	}

	public void setOrderId(String orderId) {
		orderIdProperty().set(orderId);
	}

	/**
	 * clOrdId is a plain field with no property, so changes to it raise no notification to
	 * bindings.
	 */
	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public StringProperty sysOrderIdProperty() {
		return sysOrderId;
	}

	public String getSysOrderId() {
		return sysOrderIdProperty().get();
	}

	public void setSysOrderId(String sysOrderId) {
		sysOrderIdProperty().set(sysOrderId);
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public int getOrdType() {
		return ordType;
	}

	public void setOrdType(int ordType) {
		this.ordType = ordType;
	}

	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	public DoubleProperty avgPxProperty() {
		return avgPx;
	}

	public double getAvgPx() {
		return avgPxProperty().get();
	}

	public void setAvgPx(double avgPx) {
		avgPxProperty().set(avgPx);
	}

	public DoubleProperty frozenMarginProperty() {
		return frozenMargin;
	}

	public double getFrozenMargin() {
		return frozenMarginProperty().get();
	}

	public void setFrozenMargin(double frozenMargin) {
		frozenMarginProperty().set(frozenMargin);
	}

	public DoubleProperty donePercentProperty() {
		return donePercent;
	}

	public double getDonePercent() {
		return donePercentProperty().get();
	}

	public void setDonePercent(double donePercent) {
		donePercentProperty().set(donePercent);
	}

	public StringProperty ordDateProperty() {
		return ordDate;
	}

	public String getOrdDate() {
		return ordDateProperty().get();
	}

	public void setOrdDate(String ordDate) {
		ordDateProperty().set(ordDate);
	}

	public StringProperty ordTimeProperty() {
		return ordTime;
	}

	public String getOrdTime() {
		return ordTimeProperty().get();
	}

	public void setOrdTime(String ordTime) {
		ordTimeProperty().set(ordTime);
	}

	public IntegerProperty orderQtyProperty() {
		return orderQty;
	}

	public int getOrderQty() {
		return orderQtyProperty().get();
	}

	public void setOrderQty(int orderQty) {
		orderQtyProperty().set(orderQty);
	}

	public IntegerProperty cumQtyProperty() {
		return cumQty;
	}

	public int getCumQty() {
		return cumQtyProperty().get();
	}

	public void setCumQty(int cumQty) {
		cumQtyProperty().set(cumQty);
	}

	public DoubleProperty orderAmtProperty() {
		return orderAmt;
	}

	public double getOrderAmt() {
		return orderAmtProperty().get();
	}

	public void setOrderAmt(double orderAmt) {
		orderAmtProperty().set(orderAmt);
	}

	public DoubleProperty totalValueProperty() {
		return totalValue;
	}

	public double getTotalValue() {
		return totalValueProperty().get();
	}

	public void setTotalValue(double totalValue) {
		totalValueProperty().set(totalValue);
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	/**
	 * These accessors are final, so a subclass cannot override them, and each read or write goes
	 * straight to the userId property.
	 */
	public final StringProperty userIdProperty() {
		return userId;
	}

	public final String getUserId() {
		return userIdProperty().get();
	}

	public final void setUserId(String userId) {
		userIdProperty().set(userId);
	}

	public int getExecModeType() {
		return execModeType;
	}

	public void setExecModeType(int execModeType) {
		this.execModeType = execModeType;
	}

	public final StringProperty unitProperty() {
		return unit;
	}

	public final String getUnit() {
		return unitProperty().get();
	}

	public final void setUnit(String unit) {
		unitProperty().set(unit);
	}

	public final StringProperty inverstorSecIdProperty() {
		return inverstorSecId;
	}

	public final String getInverstorSecId() {
		return inverstorSecIdProperty().get();
	}

	public final void setInverstorSecId(String inverstorSecId) {
		inverstorSecIdProperty().set(inverstorSecId);
	}

	/**
	 * newPrice is not touched by update; it changes only through this setter.
	 */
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

	public boolean isCanCancelReplace() {
		return canCancelReplace;
	}

	public void setCanCancelReplace(boolean canCancelReplace) {
		this.canCancelReplace = canCancelReplace;
	}

	/**
	 * Returns the int field boxed as an Integer, so the result is never null.
	 */
	public Integer getTif() {
		return tif;
	}

	/**
	 * The Integer argument is unboxed into the int field, so passing null throws
	 * NullPointerException; setMaxLevels has the same rule.
	 */
	public void setTif(Integer tif) {
		this.tif = tif;
	}

	public Integer getMaxLevels() {
		return maxLevels;
	}

	public void setMaxLevels(Integer maxLevels) {
		this.maxLevels = maxLevels;
	}

	public String getExSide() {
		return exSide;
	}

	public void setExSide(String exSide) {
		this.exSide = exSide;
	}

	public StringProperty exOrdStatusProperty() {
		return exOrdStatus;
	}

	public String getExOrdStatus() {
		return exOrdStatusProperty().get();
	}

	/**
	 * Writes through the property so observers of exOrdStatus are notified; this status is kept
	 * separately from ordStatus, and update copies both.
	 */
	public void setExOrdStatus(String exOrdStatus) {
		this.exOrdStatusProperty().set(exOrdStatus);
	}

	public DoubleProperty realFeeProperty() {
		return realFee;
	}

	public double getRealFee() {
		return realFeeProperty().get();
	}

	public void setRealFee(double realFee) {
		this.realFeeProperty().set(realFee);
	}

	public DoubleProperty commisionProperty() {
		return commision;
	}

	public double getCommision() {
		return commisionProperty().get();
	}

	public void setCommision(double commision) {
		this.commisionProperty().set(commision);
	}

	public DoubleProperty chgOwnerFeeProperty() {
		return chgOwnerFee;
	}

	public double getChgOwnerFee() {
		return chgOwnerFeeProperty().get();
	}

	public void setChgOwnerFee(double chgOwnerFee) {
		this.chgOwnerFeeProperty().set(chgOwnerFee);
	}

	public DoubleProperty stampTaxProperty() {
		return stampTax;
	}

	public double getStampTax() {
		return stampTaxProperty().get();
	}

	public void setStampTax(double stampTax) {
		this.stampTaxProperty().set(stampTax);
	}

	public DoubleProperty handleFeeProperty() {
		return handleFee;
	}

	public double getHandleFee() {
		return handleFeeProperty().get();
	}

	public void setHandleFee(double handleFee) {
		this.handleFeeProperty().set(handleFee);
	}

	public DoubleProperty secAdminFeeProperty() {
		return secAdminFee;
	}

	public double getSecAdminFee() {
		return secAdminFeeProperty().get();
	}

	public void setSecAdminFee(double secAdminFee) {
		this.secAdminFeeProperty().set(secAdminFee);
	}

	public DoubleProperty otherFeeProperty() {
		return otherFee;
	}

	public double getOtherFee() {
		return otherFeeProperty().get();
	}

	public void setOtherFee(double otherFee) {
		this.otherFeeProperty().set(otherFee);
	}

	public final StringProperty referenceProperty() {
		return reference;
	}

	public final String getReference() {
		return referenceProperty().get();
	}

	public final void setReference(String reference) {
		referenceProperty().set(reference);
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

	/**
	 * errCode and wthErrCode are plain ints set only through their setters; update does not reset
	 * them, so a recorded code stays until a caller overwrites it.
	 */
	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public StringProperty errInfoProperty() {
		return errInfo;
	}

	public String getErrInfo() {
		return errInfoProperty().get();
	}

	public void setErrInfo(String errInfo) {
		errInfoProperty().set(errInfo);
	}

	/**
	 * Returns the flag last stored by setCanCancel or by update; it is not derived from ordStatus
	 * here.
	 */
	public boolean isCanCancel() {
		return canCancel;
	}

	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}

	/**
	 * investorId is separate from inverstorSecId, and only inverstorSecId is copied by update.
	 */
	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		this.investorIdProperty().set(investorId);
	}

	/**
	 * Portfolio id and name are filled only by their setters, never by update.
	 */
	public StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public final StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public final String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public final void setPortfolioName(String portfolioName) {
		portfolioNameProperty().set(portfolioName);
	}

	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public StringProperty ordTypeDescProperty() {
		return ordTypeDesc;
	}

	public String getOrdTypeDesc() {
		return ordTypeDescProperty().get();
	}

	public void setOrdTypeDesc(String ordTypeDesc) {
		ordTypeDescProperty().set(ordTypeDesc);
	}

	public StringProperty userNameProperty() {
		return userName;
	}

	public String getUserName() {
		return userNameProperty().get();
	}

	public void setUserName(String userName) {
		this.userNameProperty().set(userName);
	}

	public String getBrokerId() {
		return brokerId;
	}

	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}

	public final StringProperty attachmentProperty() {
		return attachment;
	}

	public final String getAttachment() {
		return attachmentProperty().get();
	}

	public final void setAttachment(String attachment) {
		attachmentProperty().set(attachment);
	}

	public final StringProperty baseIdProperty() {
		return baseId;
	}

	public final String getBaseId() {
		return baseIdProperty().get();
	}

	public final void setBaseId(String baseId) {
		baseIdProperty().set(baseId);
	}

	public StringProperty sourceProperty() {
		return source;
	}

	public String getSource() {
		return sourceProperty().get();
	}

	public void setSource(String source) {
		this.sourceProperty().set(source);
	}

	public StringProperty sideProperty() {
		return side;
	}

	public String getSide() {
		return sideProperty().get();
	}

	public void setSide(String side) {
		sideProperty().set(side);
	}

	public StringProperty ordStatusProperty() {
		return ordStatus;
	}

	public String getOrdStatus() {
		return ordStatusProperty().get();
	}

	public void setOrdStatus(String ordStatus) {
		ordStatusProperty().set(ordStatus);
	}

	public String getSideRaw() {
		return sideRaw;
	}

	public void setSideRaw(String sideRaw) {
		this.sideRaw = sideRaw;
	}

	public StringProperty marketProperty() {
		return market;
	}

	public String getMarket() {
		return marketProperty().get();
	}

	public void setMarket(String market) {
		marketProperty().set(market);
	}

	public StringProperty secIdProperty() {
		return secId;
	}

	public String getSecId() {
		return secIdProperty().get();
	}

	public void setSecId(String secId) {
		this.secIdProperty().set(secId);
	}

	public StringProperty secNameProperty() {
		return secName;
	}

	public String getSecName() {
		return secNameProperty().get();
	}

	public void setSecName(String secName) {
		this.secNameProperty().set(secName);
	}

	public final StringProperty extOrderIdProperty() {
		return extOrderId;
	}

	public final String getExtOrderId() {
		return extOrderIdProperty().get();
	}

	public final void setExtOrderId(String extOrderId) {
		extOrderIdProperty().set(extOrderId);
	}

	public final StringProperty secAccntIdProperty() {
		return secAccntId;
	}

	public final String getSecAccntId() {
		return secAccntIdProperty().get();
	}

	public final void setSecAccntId(String secAccntId) {
		secAccntIdProperty().set(secAccntId);
	}

	public final DoubleProperty nowPriceProperty() {
		return nowPrice;
	}

	/**
	 * nowPrice and rate change only through their setters, which update also calls; nothing here
	 * recalculates them from price or avgPx.
	 */
	public final double getNowPrice() {
		return nowPriceProperty().get();
	}

	public final DoubleProperty rateProperty() {
		return rate;
	}

	public final double getRate() {
		return rateProperty().get();
	}

	public final void setRate(double rate) {
		rateProperty().set(rate);
	}

	public final void setNowPrice(double nowPrice) {
		nowPriceProperty().set(nowPrice);
	}

	public final StringProperty ordDateTimeProperty() {
		return ordDateTime;
	}

	public final String getOrdDateTime() {
		return ordDateTimeProperty().get();
	}

	/**
	 * Stored as supplied; no formatting or check ties it to ordDate and ordTime, so the three can
	 * disagree if set independently.
	 */
	public final void setOrdDateTime(String ordDateTime) {
		ordDateTimeProperty().set(ordDateTime);
	}

}
