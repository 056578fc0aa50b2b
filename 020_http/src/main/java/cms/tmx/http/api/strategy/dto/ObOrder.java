package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.api.pricingit.ExecMode;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.query.LegMode;

import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * A JavaFX property-backed view of one order, so table cells and bindings refresh when update
 * copies in new values. Every string field starts as an empty string and every number starts at
 * zero. Object fields start as null.
 */
public class ObOrder extends Order{
	
	
	private SimpleStringProperty orderId = new SimpleStringProperty("");
	private SimpleStringProperty clOrdId = new SimpleStringProperty("");
	private SimpleStringProperty extOrderId = new SimpleStringProperty("");
	private SimpleStringProperty parentId = new SimpleStringProperty("");
	private SimpleStringProperty resourceId = new SimpleStringProperty("");
	private SimpleStringProperty reference = new SimpleStringProperty("");
	private ObjectProperty<Instrument> instrument = new SimpleObjectProperty<Instrument>();
	private ObjectProperty<Instrument> underlying = new SimpleObjectProperty<Instrument>();
	private ObjectProperty<AccountId> extAccntId = new SimpleObjectProperty<AccountId>();
	private ObjectProperty<AccountId> subAccntId = new SimpleObjectProperty<AccountId>();
	private SimpleStringProperty productId = new SimpleStringProperty("");
	private SimpleStringProperty portfolioId = new SimpleStringProperty("");
	private SimpleStringProperty brokerId = new SimpleStringProperty("");
	private SimpleStringProperty investorId = new SimpleStringProperty("");
	private SimpleStringProperty investorSecId = new SimpleStringProperty("");
	private ObjectProperty<Side> side = new SimpleObjectProperty<Side>();
	private ObjectProperty<OrdType> ordType = new SimpleObjectProperty<OrdType>();
	private ObjectProperty<LegMode> legMode = new SimpleObjectProperty<LegMode>();
	private ObjectProperty<ExecMode> execMode = new SimpleObjectProperty<ExecMode>();
	private ObjectProperty<MatchType> matchType = new SimpleObjectProperty<MatchType>();
	/**
	 * Stored as a number rather than a flag, so callers read it as a double.
	 */
	private DoubleProperty inactive = new SimpleDoubleProperty(0);
	private ObjectProperty<OrdStatus> ordStatus = new SimpleObjectProperty<OrdStatus>();
	private ObjectProperty<OrdStatus> preOrdStatus = new SimpleObjectProperty<OrdStatus>();
	private DoubleProperty orderQty = new SimpleDoubleProperty(0);
	private DoubleProperty price = new SimpleDoubleProperty(0);
	private SimpleIntegerProperty tif = new SimpleIntegerProperty();
	private SimpleStringProperty userId = new SimpleStringProperty("");
	private SimpleStringProperty ordDate = new SimpleStringProperty("");
	private SimpleStringProperty ordTime = new SimpleStringProperty("");
	private DoubleProperty tradeAmount = new SimpleDoubleProperty(0);
	private DoubleProperty orderAmount = new SimpleDoubleProperty(0);
	private SimpleStringProperty opMarks = new SimpleStringProperty("");
	private SimpleIntegerProperty maxPriceLevels = new SimpleIntegerProperty();
	private DoubleProperty cxlQty = new SimpleDoubleProperty(0);
	private SimpleStringProperty cxlDate = new SimpleStringProperty("");
	private SimpleStringProperty cxlTime = new SimpleStringProperty("");
	private SimpleStringProperty cxlUserId = new SimpleStringProperty("");
	private SimpleIntegerProperty canCancelFlag = new SimpleIntegerProperty();
	private DoubleProperty frozenQty = new SimpleDoubleProperty(0);
	private DoubleProperty frozenMargin = new SimpleDoubleProperty(0);
	private DoubleProperty frozenCommission = new SimpleDoubleProperty(0);
	private DoubleProperty margenTaken = new SimpleDoubleProperty(0);
	private SimpleStringProperty riskDetail = new SimpleStringProperty("");
	private SimpleStringProperty execId = new SimpleStringProperty("");
	private DoubleProperty lastQty = new SimpleDoubleProperty(0);
	private DoubleProperty lastPx = new SimpleDoubleProperty(0);
	private DoubleProperty cumQty = new SimpleDoubleProperty(0);
	private DoubleProperty leavesQty = new SimpleDoubleProperty(0);
	private DoubleProperty avgPx = new SimpleDoubleProperty(0);
	private DoubleProperty totalValue = new SimpleDoubleProperty(0);
	private SimpleStringProperty execDate = new SimpleStringProperty("");
	private SimpleStringProperty execTime = new SimpleStringProperty("");
	private SimpleIntegerProperty errCode = new SimpleIntegerProperty();
	private SimpleStringProperty errInfo = new SimpleStringProperty("");
	private SimpleStringProperty cxlOpMarks = new SimpleStringProperty("");
	private SimpleIntegerProperty cxlErrCode = new SimpleIntegerProperty();
	private SimpleStringProperty cxlErrInfo = new SimpleStringProperty("");
	private DoubleProperty realFee = new SimpleDoubleProperty(0);
	private DoubleProperty commission = new SimpleDoubleProperty(0);
	private DoubleProperty chgOwnerFee = new SimpleDoubleProperty(0);
	private DoubleProperty stampTax = new SimpleDoubleProperty(0);
	private DoubleProperty handleFee = new SimpleDoubleProperty(0);
	private DoubleProperty secAdminFee = new SimpleDoubleProperty(0);
	private DoubleProperty otherFee = new SimpleDoubleProperty(0);
	private DoubleProperty donePercent = new SimpleDoubleProperty(0);
	private ObjectProperty<SettlType> settlType = new SimpleObjectProperty<SettlType>();
	private ObjectProperty<YieldData> yieldData = new SimpleObjectProperty<YieldData>();
	private SimpleStringProperty termToMaturity = new SimpleStringProperty("");
	private ObjectProperty<Party> selfparty = new SimpleObjectProperty<Party>();
	private ObjectProperty<Party> counterparty = new SimpleObjectProperty<Party>();
	private SimpleStringProperty attachment = new SimpleStringProperty("");
	private SimpleStringProperty unit = new SimpleStringProperty("");
	/**
	 * Holds a reference to another order taken from the source during update.
	 */
	private ObjectProperty<Order> object = new SimpleObjectProperty<Order>();
	private SimpleStringProperty portfolioName = new SimpleStringProperty("");
	private SimpleStringProperty securityId = new SimpleStringProperty("");
	private SimpleStringProperty Symbol = new SimpleStringProperty("");
	
	/**
	 * Market indicator value that marks an instrument as an issue rather than a tradable security.
	 */
	private static final String COMMON_ISSUE = "COMMON_ISSUE";
	
	public ObOrder() {

	}

	/**
	 * Only Order values are applied. Any other object, including null, is ignored and leaves this
	 * row unchanged.
	 */
	@Override
	public void update(Object obj) {

		if (obj instanceof Order) {
			final Order s = Order.class.cast(obj);
			update(s);
		}

	}

	/**
	 * Copies every field of the source order into this row's properties and derived display
	 * fields. Order matters: later setters overwrite earlier ones, so the last assignment of a
	 * field wins.
	 */
	private void update(Order o) {
		setUserId(o.getUserId());
		setOrderId(o.getOrderId());
		setExtOrderId(o.getExtOrderId());
		setInstrument(o.getInstrument());
		setUnderlying(o.getUnderlying());
		setSecurityGroup(o.getSecurityGroup());
		setSide(o.getSide());
		// Side and order status must be non-null on the source, because their string forms are
		// read here without a null check.
		setSideString(o.getSide().toString());
		setOrdType(o.getOrdType());
		setOrderQty(o.getOrderQty());
		setPrice(o.getPrice());
		setExecId(o.getExecId());
		setExecTime(o.getExecTime());
		setOrdStatus(o.getOrdStatus());
		// The status text is the status's own description, so it changes whenever the order status
		// changes.
		setStatus(o.getOrdStatus().getDes());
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
		// This overwrites the trader id set two lines above with the self party's trader id, or an
		// empty string when there is no self party.
		setTraderId(o.getSelfparty() == null? "":o.getSelfparty().getTraderId());
		setWthErrInfo(o.getWthErrInfo());
		setUserName(o.getUserName());
		// The source is only set when an exec mode exists, so a null exec mode leaves any earlier
		// source value in place.
		if (o.getExecMode() != null) {
			setSource(o.getExecMode().getEmName());
		}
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
		// The yield is only copied when yield data is present, so a null leaves the previous yield
		// unchanged.
		if(o.getYieldData()!= null){
			setYield(o.getYieldData().getYield());
		}
		// The order type description and the error text are built by helper methods from the whole
		// source order, not copied field by field.
		setOrdTypeDesc(translateOrdType(o));
		setFrozenMargin(o.getFrozenMargin());
		// This replaces the raw error info copied earlier, so the translated text is the one that
		// stays.
		setErrInfo(transferErrInfo(o));
		setNeeqErrInfo(o.getNeeqErrInfo());
		setOrdDateTime(o.getOrdDateTime());
		// For a COMMON_ISSUE instrument the instrument itself is the issue, and the security
		// columns come from the underlying. For any other market indicator the security columns
		// come straight from the instrument.
		if (o.getInstrument() != null) {
			if (COMMON_ISSUE.equals(o.getInstrument().getMarketIndicator())) {
				setIssueId(o.getInstrument().getSecurityId());
				setIssueName(o.getInstrument().getSymbol());
				// With no underlying, the security id and name are left as they were before this
				// update.
				if(o.getUnderlying()!=null){
				setSecurityId(o.getUnderlying().getSecurityId());
				setSecurityName(o.getUnderlying().getSymbol());
				}
			} else {
				setSecurityId(o.getInstrument().getSecurityId());
				setSecurityName(o.getInstrument().getSymbol());
			}
		}
		// From here the remaining fields are plain copies with no conversion.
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
		setMarket(o.getMarket());
		setRealFee(o.getRealFee());
		setCommission(o.getCommission());
		setResourceId(o.getResourceId());
		setReference(o.getReference());
		setPortfolioId(o.getPortfolioId());
		setBrokerId(o.getBrokerId());
		setPreOrdStatus(o.getPreOrdStatus());
		setTif(o.getTif());
		setTradeAmount(o.getTradeAmount());
		setMaxPriceLevels(o.getMaxPriceLevels());
		setCanCancelFlag(o.getCanCancelFlag());
		setFrozenQty(o.getFrozenQty());
		setFrozenCommission(o.getFrozenCommission());
		setMargenTaken(o.getMargenTaken());
		setErrCode(o.getErrCode());
		setChgOwnerFee(o.getChgOwnerFee());
		setStampTax(o.getStampTax());
		setHandleFee(o.getHandleFee());
		setSecAdminFee(o.getSecAdminFee());
		setOtherFee(o.getOtherFee());
		setSettlType(o.getSettlType());
		setTermToMaturity(o.getTermToMaturity());
		setAttachment(o.getAttachment());
		setDonePercent(o.getDonePercent());
		setUnit(o.getUnit());
		setPortfolioName(o.getPortfolioName());
		// This runs after the COMMON_ISSUE branch above, so for a non-null instrument that is not
		// an issue the security id ends up as the instrument's own id; for issues the security id
		// set from the underlying earlier is kept.
		if (o.getInstrument() != null) {
			if (!COMMON_ISSUE.equals(o.getInstrument().getMarketIndicator())) {
				setSecurityId(o.getInstrument().getSecurityId());
			}
			setSymbol(o.getInstrument().getSymbol());
		}
		setSecSubType(o.getSecSubType());
	}
	/**
	 * Two rows are equal only when both are ObOrder of the same class and their order date and
	 * order id match. No other field takes part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}			
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())

			return false;
		ObOrder other = (ObOrder) obj;
		if (ordDate == null) {
			if (other.ordDate != null)
				return false;
		} else if (!Objects.equals(ordDate.get(), other.ordDate.get()))
			return false;
		if (orderId == null) {
			if (other.orderId != null)
				return false;
		} else if (!Objects.equals(orderId.get(), other.orderId.get()))
			return false;
		return true;
	}

	/** Hashes the two values equals compares, the order date and the order id. */
	@Override
	public int hashCode() {
		return Objects.hash(ordDate.get(), orderId.get());
	}
	
	
	public final SimpleStringProperty orderIdProperty() {
        return this.orderId;
    }
	
	
	/**
	 * @return the orderId
	 */
	public final String getOrderId() {
		return orderIdProperty().get();
	}
	
	
	/**
	 * @param orderId the orderId to set
	 */
	public final void setOrderId(String orderId) {
		this.orderIdProperty().set(orderId);
	}
	
	
	
	public final SimpleStringProperty clOrdIdProperty() {
        return this.clOrdId;
    }
	
	
	/**
	 * 客户本身的主键id。
	 * @return the clOrdId
	 */
	public final String getClOrdId() {
		return clOrdIdProperty().get();
	}
	
	
	/**
	 * @param clOrdId the clOrdId to set
	 */
	public final void setClOrdId(String clOrdId) {
		this.clOrdIdProperty().set(clOrdId);
	}
	
	
	
	public final SimpleStringProperty extOrderIdProperty() {
        return this.extOrderId;
    }
	
	
	/**
	 * @return the extOrderId
	 */
	public final String getExtOrderId() {
		return extOrderIdProperty().get();
	}
	
	
	/**
	 * @param extOrderId the extOrderId to set
	 */
	public final void setExtOrderId(String extOrderId) {
		this.extOrderIdProperty().set(extOrderId);
	}
	
	
	
	public final SimpleStringProperty parentIdProperty() {
        return this.parentId;
    }
	
	
	/**
	 * @return the parentId
	 */
	public final String getParentId() {
		return parentIdProperty().get();
	}
	
	
	/**
	 * @param parentId the parentId to set
	 */
	public final void setParentId(String parentId) {
		this.parentIdProperty().set(parentId);
	}
	
	
	
	public final SimpleStringProperty resourceIdProperty() {
        return this.resourceId;
    }
	
	
	/**
	 * @return the resourceId
	 */
	public final String getResourceId() {
		return resourceIdProperty().get();
	}
	
	
	/**
	 * @param resourceId the resourceId to set
	 */
	public final void setResourceId(String resourceId) {
		this.resourceIdProperty().set(resourceId);
	}
	
	
	
	public final SimpleStringProperty referenceProperty() {
        return this.reference;
    }
	
	
	/**
	 * @return the reference
	 */
	public final String getReference() {
		return referenceProperty().get();
	}
	
	
	/**
	 * @param reference the reference to set
	 */
	public final void setReference(String reference) {
		this.referenceProperty().set(reference);
	}
	
	
	
	public final ObjectProperty<Instrument> instrumentProperty() {
        return this.instrument;
    }
	
	
	/**
	 * @return the instrument
	 */
	public final Instrument getInstrument() {
		return instrumentProperty().get();
	}
	
	
	/**
	 * @param instrument the instrument to set
	 */
	public final void setInstrument(Instrument instrument) {
		this.instrumentProperty().set(instrument);
	}
	
	
	
	public final ObjectProperty<Instrument> underlyingProperty() {
        return this.underlying;
    }
	
	
	/**
	 * @return the underlying
	 */
	public final Instrument getUnderlying() {
		return underlyingProperty().get();
	}
	
	
	/**
	 * @param underlying the underlying to set
	 */
	public final void setUnderlying(Instrument underlying) {
		this.underlyingProperty().set(underlying);
	}
	
	
	
	public final ObjectProperty<AccountId> extAccntIdProperty() {
        return this.extAccntId;
    }
	
	
	/**
	 * @return the extAccntId
	 */
	public final AccountId getExtAccntId() {
		return extAccntIdProperty().get();
	}
	
	
	/**
	 * @param extAccntId the extAccntId to set
	 */
	public final void setExtAccntId(AccountId extAccntId) {
		this.extAccntIdProperty().set(extAccntId);
	}
	
	
	
	public final ObjectProperty<AccountId> subAccntIdProperty() {
        return this.subAccntId;
    }
	
	
	/**
	 * @return the subAccntId
	 */
	public final AccountId getSubAccntId() {
		return subAccntIdProperty().get();
	}
	
	
	/**
	 * @param subAccntId the subAccntId to set
	 */
	public final void setSubAccntId(AccountId subAccntId) {
		this.subAccntIdProperty().set(subAccntId);
	}
	
	
	
	public final SimpleStringProperty productIdProperty() {
        return this.productId;
    }
	
	
	/**
	 * @return the productId
	 */
	public final String getProductId() {
		return productIdProperty().get();
	}
	
	
	/**
	 * @param productId the productId to set
	 */
	public final void setProductId(String productId) {
		this.productIdProperty().set(productId);
	}
	
	
	
	public final SimpleStringProperty portfolioIdProperty() {
        return this.portfolioId;
    }
	
	
	/**
	 * @return the portfolioId
	 */
	public final String getPortfolioId() {
		return portfolioIdProperty().get();
	}
	
	
	/**
	 * @param portfolioId the portfolioId to set
	 */
	public final void setPortfolioId(String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}
	
	
	
	public final SimpleStringProperty brokerIdProperty() {
        return this.brokerId;
    }
	
	
	/**
	 * @return the brokerId
	 */
	public final String getBrokerId() {
		return brokerIdProperty().get();
	}
	
	
	/**
	 * @param brokerId the brokerId to set
	 */
	public final void setBrokerId(String brokerId) {
		this.brokerIdProperty().set(brokerId);
	}
	
	
	
	public final SimpleStringProperty investorIdProperty() {
        return this.investorId;
    }
	
	
	/**
	 * @return the investorId
	 */
	public final String getInvestorId() {
		return investorIdProperty().get();
	}
	
	
	/**
	 * @param investorId the investorId to set
	 */
	public final void setInvestorId(String investorId) {
		this.investorIdProperty().set(investorId);
	}
	
	
	
	public final SimpleStringProperty investorSecIdProperty() {
        return this.investorSecId;
    }
	
	
	/**
	 * @return the investorSecId
	 */
	public final String getInvestorSecId() {
		return investorSecIdProperty().get();
	}
	
	
	/**
	 * @param investorSecId the investorSecId to set
	 */
	public final void setInvestorSecId(String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}
	
	
	
	public final ObjectProperty<Side> sideProperty() {
        return this.side;
    }
	
	
	/**
	 * @return the side
	 */
	public final Side getSide() {
		return sideProperty().get();
	}
	
	
	/**
	 * @param side the side to set
	 */
	public final void setSide(Side side) {
		this.sideProperty().set(side);
	}
	
	
	
	public final ObjectProperty<OrdType> ordTypeProperty() {
        return this.ordType;
    }
	
	
	/**
	 * @return the ordType
	 */
	public final OrdType getOrdType() {
		return ordTypeProperty().get();
	}
	
	
	/**
	 * @param ordType the ordType to set
	 */
	public final void setOrdType(OrdType ordType) {
		this.ordTypeProperty().set(ordType);
	}
	
	
	
	public final ObjectProperty<LegMode> legModeProperty() {
        return this.legMode;
    }
	
	
	/**
	 * @return the legMode
	 */
	public final LegMode getLegMode() {
		return legModeProperty().get();
	}
	
	
	/**
	 * @param legMode the legMode to set
	 */
	public final void setLegMode(LegMode legMode) {
		this.legModeProperty().set(legMode);
	}
	
	
	
	public final ObjectProperty<ExecMode> execModeProperty() {
        return this.execMode;
    }
	
	
	/**
	 * @return the execMode
	 */
	public final ExecMode getExecMode() {
		return execModeProperty().get();
	}
	
	
	/**
	 * @param execMode the execMode to set
	 */
	public final void setExecMode(ExecMode execMode) {
		this.execModeProperty().set(execMode);
	}
	
	
	
	public final ObjectProperty<MatchType> matchTypeProperty() {
        return this.matchType;
    }
	
	
	/**
	 * @return the matchType
	 */
	public final MatchType getMatchType() {
		return matchTypeProperty().get();
	}
	
	
	/**
	 * @param matchType the matchType to set
	 */
	public final void setMatchType(MatchType matchType) {
		this.matchTypeProperty().set(matchType);
	}
	
	
	
	public final DoubleProperty inactiveProperty() {
        return this.inactive;
    }
	
	
	/**
	 * @return the inactive
	 */
	public final double getInactive() {
		return inactiveProperty().get();
	}
	
	
	/**
	 * @param inactive the inactive to set
	 */
	public final void setInactive(double inactive) {
		this.inactiveProperty().set(inactive);
	}
	
	
	
	public final ObjectProperty<OrdStatus> ordStatusProperty() {
        return this.ordStatus;
    }
	
	
	/**
	 * @return the ordStatus
	 */
	public final OrdStatus getOrdStatus() {
		return ordStatusProperty().get();
	}
	
	
	/**
	 * @param ordStatus the ordStatus to set
	 */
	public final void setOrdStatus(OrdStatus ordStatus) {
		this.ordStatusProperty().set(ordStatus);
	}
	
	
	
	public final ObjectProperty<OrdStatus> preOrdStatusProperty() {
        return this.preOrdStatus;
    }
	
	
	/**
	 * @return the preOrdStatus
	 */
	public final OrdStatus getPreOrdStatus() {
		return preOrdStatusProperty().get();
	}
	
	
	/**
	 * @param preOrdStatus the preOrdStatus to set
	 */
	public final void setPreOrdStatus(OrdStatus preOrdStatus) {
		this.preOrdStatusProperty().set(preOrdStatus);
	}
	
	
	
	public final DoubleProperty orderQtyProperty() {
        return this.orderQty;
    }
	
	
	/**
	 * @return the orderQty
	 */
	public final double getOrderQty() {
		return orderQtyProperty().get();
	}
	
	
	/**
	 * @param orderQty the orderQty to set
	 */
	public final void setOrderQty(double orderQty) {
		this.orderQtyProperty().set(orderQty);
	}
	
	
	
	public final DoubleProperty priceProperty() {
        return this.price;
    }
	
	
	/**
	 * @return the price
	 */
	public final double getPrice() {
		return priceProperty().get();
	}
	
	
	/**
	 * @param price the price to set
	 */
	public final void setPrice(double price) {
		this.priceProperty().set(price);
	}
	
	
	
	public final SimpleIntegerProperty tifProperty() {
        return this.tif;
    }
	
	
	/**
	 * @return the tif
	 */
	public final int getTif() {
		return tifProperty().get();
	}
	
	
	/**
	 * @param tif the tif to set
	 */
	public final void setTif(int tif) {
		this.tifProperty().set(tif);
	}
	
	
	
	public final SimpleStringProperty userIdProperty() {
        return this.userId;
    }
	
	
	/**
	 * @return the userId
	 */
	public final String getUserId() {
		return userIdProperty().get();
	}
	
	
	/**
	 * @param userId the userId to set
	 */
	public final void setUserId(String userId) {
		this.userIdProperty().set(userId);
	}
	
	
	
	public final SimpleStringProperty ordDateProperty() {
        return this.ordDate;
    }
	
	
	/**
	 * @return the ordDate
	 */
	public final String getOrdDate() {
		return ordDateProperty().get();
	}
	
	
	/**
	 * @param ordDate the ordDate to set
	 */
	public final void setOrdDate(String ordDate) {
		this.ordDateProperty().set(ordDate);
	}
	
	
	
	public final SimpleStringProperty ordTimeProperty() {
        return this.ordTime;
    }
	
	
	/**
	 * @return the ordTime
	 */
	public final String getOrdTime() {
		return ordTimeProperty().get();
	}
	
	
	/**
	 * @param ordTime the ordTime to set
	 */
	public final void setOrdTime(String ordTime) {
		this.ordTimeProperty().set(ordTime);
	}
	
	
	
	public final DoubleProperty tradeAmountProperty() {
        return this.tradeAmount;
    }
	
	
	/**
	 * @return the tradeAmount
	 */
	public final double getTradeAmount() {
		return tradeAmountProperty().get();
	}
	
	
	/**
	 * @param tradeAmount the tradeAmount to set
	 */
	public final void setTradeAmount(double tradeAmount) {
		this.tradeAmountProperty().set(tradeAmount);
	}
	
	
	
	public final DoubleProperty orderAmountProperty() {
        return this.orderAmount;
    }
	
	
	/**
	 * @return the orderAmount
	 */
	public final double getOrderAmount() {
		return orderAmountProperty().get();
	}
	
	
	/**
	 * @param orderAmount the orderAmount to set
	 */
	public final void setOrderAmount(double orderAmount) {
		this.orderAmountProperty().set(orderAmount);
	}
	
	
	
	public final SimpleStringProperty opMarksProperty() {
        return this.opMarks;
    }
	
	
	/**
	 * @return the opMarks
	 */
	public final String getOpMarks() {
		return opMarksProperty().get();
	}
	
	
	/**
	 * @param opMarks the opMarks to set
	 */
	public final void setOpMarks(String opMarks) {
		this.opMarksProperty().set(opMarks);
	}
	
	
	
	public final SimpleIntegerProperty maxPriceLevelsProperty() {
        return this.maxPriceLevels;
    }
	
	
	/**
	 * @return the maxPriceLevels
	 */
	public final int getMaxPriceLevels() {
		return maxPriceLevelsProperty().get();
	}
	
	
	/**
	 * @param maxPriceLevels the maxPriceLevels to set
	 */
	public final void setMaxPriceLevels(int maxPriceLevels) {
		this.maxPriceLevelsProperty().set(maxPriceLevels);
	}
	
	
	
	public final DoubleProperty cxlQtyProperty() {
        return this.cxlQty;
    }
	
	
	/**
	 * @return the cxlQty
	 */
	public final double getCxlQty() {
		return cxlQtyProperty().get();
	}
	
	
	/**
	 * @param cxlQty the cxlQty to set
	 */
	public final void setCxlQty(double cxlQty) {
		this.cxlQtyProperty().set(cxlQty);
	}
	
	
	
	public final SimpleStringProperty cxlDateProperty() {
        return this.cxlDate;
    }
	
	
	/**
	 * @return the cxlDate
	 */
	public final String getCxlDate() {
		return cxlDateProperty().get();
	}
	
	
	/**
	 * @param cxlDate the cxlDate to set
	 */
	public final void setCxlDate(String cxlDate) {
		this.cxlDateProperty().set(cxlDate);
	}
	
	
	
	public final SimpleStringProperty cxlTimeProperty() {
        return this.cxlTime;
    }
	
	
	/**
	 * @return the cxlTime
	 */
	public final String getCxlTime() {
		return cxlTimeProperty().get();
	}
	
	
	/**
	 * @param cxlTime the cxlTime to set
	 */
	public final void setCxlTime(String cxlTime) {
		this.cxlTimeProperty().set(cxlTime);
	}
	
	
	
	public final SimpleStringProperty cxlUserIdProperty() {
        return this.cxlUserId;
    }
	
	
	/**
	 * @return the cxlUserId
	 */
	public final String getCxlUserId() {
		return cxlUserIdProperty().get();
	}
	
	
	/**
	 * @param cxlUserId the cxlUserId to set
	 */
	public final void setCxlUserId(String cxlUserId) {
		this.cxlUserIdProperty().set(cxlUserId);
	}
	
	
	
	public final SimpleIntegerProperty canCancelFlagProperty() {
        return this.canCancelFlag;
    }
	
	
	/**
	 * @return the canCancelFlag
	 */
	public final int getCanCancelFlag() {
		return canCancelFlagProperty().get();
	}
	
	
	/**
	 * @param canCancelFlag the canCancelFlag to set
	 */
	public final void setCanCancelFlag(int canCancelFlag) {
		this.canCancelFlagProperty().set(canCancelFlag);
	}
	
	
	
	public final DoubleProperty frozenQtyProperty() {
        return this.frozenQty;
    }
	
	
	/**
	 * @return the frozenQty
	 */
	public final double getFrozenQty() {
		return frozenQtyProperty().get();
	}
	
	
	/**
	 * @param frozenQty the frozenQty to set
	 */
	public final void setFrozenQty(double frozenQty) {
		this.frozenQtyProperty().set(frozenQty);
	}
	
	
	
	public final DoubleProperty frozenMarginProperty() {
        return this.frozenMargin;
    }
	
	
	/**
	 * @return the frozenMargin
	 */
	public final double getFrozenMargin() {
		return frozenMarginProperty().get();
	}
	
	
	/**
	 * @param frozenMargin the frozenMargin to set
	 */
	public final void setFrozenMargin(double frozenMargin) {
		this.frozenMarginProperty().set(frozenMargin);
	}
	
	
	
	public final DoubleProperty frozenCommissionProperty() {
        return this.frozenCommission;
    }
	
	
	/**
	 * @return the frozenCommission
	 */
	public final double getFrozenCommission() {
		return frozenCommissionProperty().get();
	}
	
	
	/**
	 * @param frozenCommission the frozenCommission to set
	 */
	public final void setFrozenCommission(double frozenCommission) {
		this.frozenCommissionProperty().set(frozenCommission);
	}
	
	
	
	public final DoubleProperty margenTakenProperty() {
        return this.margenTaken;
    }
	
	
	/**
	 * @return the margenTaken
	 */
	public final double getMargenTaken() {
		return margenTakenProperty().get();
	}
	
	
	/**
	 * @param margenTaken the margenTaken to set
	 */
	public final void setMargenTaken(double margenTaken) {
		this.margenTakenProperty().set(margenTaken);
	}
	
	
	
	public final SimpleStringProperty riskDetailProperty() {
        return this.riskDetail;
    }
	
	
	/**
	 * @return the riskDetail
	 */
	public final String getRiskDetail() {
		return riskDetailProperty().get();
	}
	
	
	/**
	 * @param riskDetail the riskDetail to set
	 */
	public final void setRiskDetail(String riskDetail) {
		this.riskDetailProperty().set(riskDetail);
	}
	
	
	
	public final SimpleStringProperty execIdProperty() {
        return this.execId;
    }
	
	
	/**
	 * 执行回报编号。
	 * @return the execId
	 */
	public final String getExecId() {
		return execIdProperty().get();
	}
	
	
	/**
	 * @param execId the execId to set
	 */
	public final void setExecId(String execId) {
		this.execIdProperty().set(execId);
	}
	
	
	
	public final DoubleProperty lastQtyProperty() {
        return this.lastQty;
    }
	
	
	/**
	 * 最新成交数量
	 * @return the lastQty
	 */
	public final double getLastQty() {
		return lastQtyProperty().get();
	}
	
	
	/**
	 * @param lastQty the lastQty to set
	 */
	public final void setLastQty(double lastQty) {
		this.lastQtyProperty().set(lastQty);
	}
	
	
	
	public final DoubleProperty lastPxProperty() {
        return this.lastPx;
    }
	
	
	/**
	 * 最新成交价格
	 * @return the lastPx
	 */
	public final double getLastPx() {
		return lastPxProperty().get();
	}
	
	
	/**
	 * @param lastPx the lastPx to set
	 */
	public final void setLastPx(double lastPx) {
		this.lastPxProperty().set(lastPx);
	}
	
	
	
	public final DoubleProperty cumQtyProperty() {
        return this.cumQty;
    }
	
	
	/**
	 * 累计成交数量
	 * @return the cumQty
	 */
	public final double getCumQty() {
		return cumQtyProperty().get();
	}
	
	
	/**
	 * @param cumQty the cumQty to set
	 */
	public final void setCumQty(double cumQty) {
		this.cumQtyProperty().set(cumQty);
	}
	
	
	
	public final DoubleProperty leavesQtyProperty() {
        return this.leavesQty;
    }
	
	
	/**
	 * @return the leavesQty
	 */
	public final double getLeavesQty() {
		return leavesQtyProperty().get();
	}
	
	
	/**
	 * @param leavesQty the leavesQty to set
	 */
	public final void setLeavesQty(double leavesQty) {
		this.leavesQtyProperty().set(leavesQty);
	}
	
	
	
	public final DoubleProperty avgPxProperty() {
        return this.avgPx;
    }
	
	
	/**
	 * 平均成交价格
	 * @return the avgPx
	 */
	public final double getAvgPx() {
		return avgPxProperty().get();
	}
	
	
	/**
	 * @param avgPx the avgPx to set
	 */
	public final void setAvgPx(double avgPx) {
		this.avgPxProperty().set(avgPx);
	}
	
	
	
	public final DoubleProperty totalValueProperty() {
        return this.totalValue;
    }
	
	
	/**
	 * 累计总成交金额
	 * @return the totalValue
	 */
	public final double getTotalValue() {
		return totalValueProperty().get();
	}
	
	
	/**
	 * @param totalValue the totalValue to set
	 */
	public final void setTotalValue(double totalValue) {
		this.totalValueProperty().set(totalValue);
	}
	
	
	
	public final SimpleStringProperty execDateProperty() {
        return this.execDate;
    }
	
	
	/**
	 * @return the execDate
	 */
	public final String getExecDate() {
		return execDateProperty().get();
	}
	
	
	/**
	 * @param execDate the execDate to set
	 */
	public final void setExecDate(String execDate) {
		this.execDateProperty().set(execDate);
	}
	
	
	
	public final SimpleStringProperty execTimeProperty() {
        return this.execTime;
    }
	
	
	/**
	 * @return the execTime
	 */
	public final String getExecTime() {
		return execTimeProperty().get();
	}
	
	
	/**
	 * @param execTime the execTime to set
	 */
	public final void setExecTime(String execTime) {
		this.execTimeProperty().set(execTime);
	}
	
	
	
	public final SimpleIntegerProperty errCodeProperty() {
        return this.errCode;
    }
	
	
	/**
	 * 报单时错码
	 * @return the errCode
	 */
	public final int getErrCode() {
		return errCodeProperty().get();
	}
	
	
	/**
	 * @param errCode the errCode to set
	 */
	public final void setErrCode(int errCode) {
		this.errCodeProperty().set(errCode);
	}
	
	
	
	public final SimpleStringProperty errInfoProperty() {
        return this.errInfo;
    }
	
	
	/**
	 * 报单时错误信息
	 * @return the errInfo
	 */
	public final String getErrInfo() {
		return errInfoProperty().get();
	}
	
	
	/**
	 * @param errInfo the errInfo to set
	 */
	public final void setErrInfo(String errInfo) {
		this.errInfoProperty().set(errInfo);
	}
	
	
	
	public final SimpleStringProperty cxlOpMarksProperty() {
        return this.cxlOpMarks;
    }
	
	
	/**
	 * @return the cxlOpMarks
	 */
	public final String getCxlOpMarks() {
		return cxlOpMarksProperty().get();
	}
	
	
	/**
	 * @param cxlOpMarks the cxlOpMarks to set
	 */
	public final void setCxlOpMarks(String cxlOpMarks) {
		this.cxlOpMarksProperty().set(cxlOpMarks);
	}
	
	
	
	public final SimpleIntegerProperty cxlErrCodeProperty() {
        return this.cxlErrCode;
    }
	
	
	/**
	 * @return the cxlErrCode
	 */
	public final int getCxlErrCode() {
		return cxlErrCodeProperty().get();
	}
	
	
	/**
	 * @param cxlErrCode the cxlErrCode to set
	 */
	public final void setCxlErrCode(int cxlErrCode) {
		this.cxlErrCodeProperty().set(cxlErrCode);
	}
	
	
	
	public final SimpleStringProperty cxlErrInfoProperty() {
        return this.cxlErrInfo;
    }
	
	
	/**
	 * @return the cxlErrInfo
	 */
	public final String getCxlErrInfo() {
		return cxlErrInfoProperty().get();
	}
	
	
	/**
	 * @param cxlErrInfo the cxlErrInfo to set
	 */
	public final void setCxlErrInfo(String cxlErrInfo) {
		this.cxlErrInfoProperty().set(cxlErrInfo);
	}
	
	
	
	public final DoubleProperty realFeeProperty() {
        return this.realFee;
    }
	
	
	/**
	 * 委托时实时费用。
	 * @return the realFee
	 */
	public final double getRealFee() {
		return realFeeProperty().get();
	}
	
	
	/**
	 * @param realFee the realFee to set
	 */
	public final void setRealFee(double realFee) {
		this.realFeeProperty().set(realFee);
	}
	
	
	
	public final DoubleProperty commissionProperty() {
        return this.commission;
    }
	
	
	/**
	 * 佣金
	 * @return the commission
	 */
	public final double getCommission() {
		return commissionProperty().get();
	}
	
	
	/**
	 * @param commission the commission to set
	 */
	public final void setCommission(double commission) {
		this.commissionProperty().set(commission);
	}
	
	
	
	public final DoubleProperty chgOwnerFeeProperty() {
        return this.chgOwnerFee;
    }
	
	
	/**
	 * @return the chgOwnerFee
	 */
	public final double getChgOwnerFee() {
		return chgOwnerFeeProperty().get();
	}
	
	
	/**
	 * @param chgOwnerFee the chgOwnerFee to set
	 */
	public final void setChgOwnerFee(double chgOwnerFee) {
		this.chgOwnerFeeProperty().set(chgOwnerFee);
	}
	
	
	
	public final DoubleProperty stampTaxProperty() {
        return this.stampTax;
    }
	
	
	/**
	 * @return the stampTax
	 */
	public final double getStampTax() {
		return stampTaxProperty().get();
	}
	
	
	/**
	 * @param stampTax the stampTax to set
	 */
	public final void setStampTax(double stampTax) {
		this.stampTaxProperty().set(stampTax);
	}
	
	
	
	public final DoubleProperty handleFeeProperty() {
        return this.handleFee;
    }
	
	
	/**
	 * @return the handleFee
	 */
	public final double getHandleFee() {
		return handleFeeProperty().get();
	}
	
	
	/**
	 * @param handleFee the handleFee to set
	 */
	public final void setHandleFee(double handleFee) {
		this.handleFeeProperty().set(handleFee);
	}
	
	
	
	public final DoubleProperty secAdminFeeProperty() {
        return this.secAdminFee;
    }
	
	
	/**
	 * @return the secAdminFee
	 */
	public final double getSecAdminFee() {
		return secAdminFeeProperty().get();
	}
	
	
	/**
	 * @param secAdminFee the secAdminFee to set
	 */
	public final void setSecAdminFee(double secAdminFee) {
		this.secAdminFeeProperty().set(secAdminFee);
	}
	
	
	
	public final DoubleProperty otherFeeProperty() {
        return this.otherFee;
    }
	
	
	/**
	 * @return the otherFee
	 */
	public final double getOtherFee() {
		return otherFeeProperty().get();
	}
	
	
	/**
	 * @param otherFee the otherFee to set
	 */
	public final void setOtherFee(double otherFee) {
		this.otherFeeProperty().set(otherFee);
	}
	
	
	
	
	public final ObjectProperty<SettlType> settlTypeProperty() {
        return this.settlType;
    }
	
	
	/**
	 * @return the settlType
	 */
	public final SettlType getSettlType() {
		return settlTypeProperty().get();
	}
	
	
	/**
	 * @param settlType the settlType to set
	 */
	public final void setSettlType(SettlType settlType) {
		this.settlTypeProperty().set(settlType);
	}
	
	
	
	public final ObjectProperty<YieldData> yieldDataProperty() {
        return this.yieldData;
    }
	
	
	/**
	 * @return the yieldData
	 */
	public final YieldData getYieldData() {
		return yieldDataProperty().get();
	}
	
	
	/**
	 * @param yieldData the yieldData to set
	 */
	public final void setYieldData(YieldData yieldData) {
		this.yieldDataProperty().set(yieldData);
	}
	
	
	
	public final SimpleStringProperty termToMaturityProperty() {
        return this.termToMaturity;
    }
	
	
	/**
	 * @return the termToMaturity
	 */
	public final String getTermToMaturity() {
		return termToMaturityProperty().get();
	}
	
	
	/**
	 * @param termToMaturity the termToMaturity to set
	 */
	public final void setTermToMaturity(String termToMaturity) {
		this.termToMaturityProperty().set(termToMaturity);
	}
	
	
	
	public final ObjectProperty<Party> selfpartyProperty() {
        return this.selfparty;
    }
	
	
	/**
	 * @return the selfparty
	 */
	public final Party getSelfparty() {
		return selfpartyProperty().get();
	}
	
	
	/**
	 * @param selfparty the selfparty to set
	 */
	public final void setSelfparty(Party selfparty) {
		this.selfpartyProperty().set(selfparty);
	}
	
	
	
	public final ObjectProperty<Party> counterpartyProperty() {
        return this.counterparty;
    }
	
	
	/**
	 * @return the counterparty
	 */
	public final Party getCounterparty() {
		return counterpartyProperty().get();
	}
	
	
	/**
	 * @param counterparty the counterparty to set
	 */
	public final void setCounterparty(Party counterparty) {
		this.counterpartyProperty().set(counterparty);
	}
	
	
	
	public final SimpleStringProperty attachmentProperty() {
        return this.attachment;
    }
	
	
	/**
	 * @return the attachment
	 */
	public final String getAttachment() {
		return attachmentProperty().get();
	}
	
	
	/**
	 * @param attachment the attachment to set
	 */
	public final void setAttachment(String attachment) {
		this.attachmentProperty().set(attachment);
	}
	
	
	
	public final DoubleProperty donePercentProperty() {
        return this.donePercent;
    }
	
	
	/**
	 * @return the donePercent
	 */
	public final double getDonePercent() {
		return donePercentProperty().get();
	}
	
	
	/**
	 * @param donePercent the donePercent to set
	 */
	public final void setDonePercent(double donePercent) {
		this.donePercentProperty().set(donePercent);
	}
	
	
	
	public final SimpleStringProperty unitProperty() {
        return this.unit;
    }
	
	
	/**
	 * @return the unit
	 */
	public final String getUnit() {
		return unitProperty().get();
	}
	
	
	/**
	 * @param unit the unit to set
	 */
	public final void setUnit(String unit) {
		this.unitProperty().set(unit);
	}
	
	
	
	public final SimpleStringProperty portfolioNameProperty() {
        return this.portfolioName;
    }
	
	
	/**
	 * @return the portfolioName
	 */
	public final String getPortfolioName() {
		return portfolioNameProperty().get();
	}
	
	
	/**
	 * @param portfolioName the portfolioName to set
	 */
	public final void setPortfolioName(String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}
	
	
	
	public final SimpleStringProperty securityIdProperty() {
        return this.securityId;
    }
	
	
	/**
	 * @return the securityId
	 */
	public final String getSecurityId() {
		return securityIdProperty().get();
	}
	
	
	/**
	 * @param securityId the securityId to set
	 */
	public final void setSecurityId(String securityId) {
		this.securityIdProperty().set(securityId);
	}
	
	
	
	public final SimpleStringProperty SymbolProperty() {
        return this.Symbol;
    }
	
	
	/**
	 * @return the Symbol
	 */
	public final String getSymbol() {
		return SymbolProperty().get();
	}
	
	
	/**
	 * @param Symbol the Symbol to set
	 */
	public final void setSymbol(String Symbol) {
		this.SymbolProperty().set(Symbol);
	}

}
