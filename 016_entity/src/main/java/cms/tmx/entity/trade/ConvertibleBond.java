/*
 * Holds a convertible bond issue's reference data as JavaFX observable properties, filled either
 * from a protobuf SecListItem that wraps an IssueInfo message in an Any, or from an HTTP IssueInfo
 * object. update(Object) lets the superclass see the object first, then picks the path by runtime
 * type. The protobuf path copies every field and then calls changed(); the HTTP path copies only
 * the sections that are present and does not call changed() here. Any exception on either path is
 * caught and logged, so fields set before the failure keep their new values and the rest keep
 * their old ones.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.data.IssueInfo;

import com.google.protobuf.Any;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConvertibleBond extends RefItem {
	private static final Logger logger = LogManager.getLogger(ConvertibleBond.class);
	/**
	 * Starts as an empty string rather than null, so isGem and toString can read it before any
	 * update arrives.
	 */
	private StringProperty code = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");
	private StringProperty type = new SimpleStringProperty("");
	private StringProperty subType = new SimpleStringProperty("");
	/**
	 * Holds a value rounded to four decimals on both update paths.
	 */
	private DoubleProperty subPrice = new SimpleDoubleProperty(0.0);
	private StringProperty secCode = new SimpleStringProperty("");
	private StringProperty secName = new SimpleStringProperty("");
	private DoubleProperty outstandingShare = new SimpleDoubleProperty(0.0);
	private DoubleProperty priceUpperLimit = new SimpleDoubleProperty(0.0);
	private DoubleProperty priceLowerLimit = new SimpleDoubleProperty(0.0);
	private DoubleProperty tradeUnit = new SimpleDoubleProperty(0.0);
	private DoubleProperty qtyUpperLimit = new SimpleDoubleProperty(0.0);
	private DoubleProperty qtyLowerLimit = new SimpleDoubleProperty(0.0);
	private StringProperty startDate = new SimpleStringProperty("");
	private StringProperty endDate = new SimpleStringProperty("");
	private DoubleProperty subLine = new SimpleDoubleProperty(0.0);

	/**
	 * The superclass update runs first for every object, even for types this class then ignores.
	 */
	@Override
	public void update(Object obj) {
		super.update(obj);
		try {
			if (obj instanceof PRefData.SecListItem) {
				PRefData.SecListItem refData = PRefData.SecListItem.class.cast(obj);
				Any any = refData.getObject();
				// Any.is compares the packed type URL, so a SecListItem carrying some other
				// message is skipped without an exception and without calling changed().
				if (any.is(PCcsRefdata.IssueInfo.class)) {
					PCcsRefdata.IssueInfo bond = any.unpack(PCcsRefdata.IssueInfo.class);
					updateBond(bond);
					// Called only after updateBond has set every field, so whatever changed() does
					// sees the whole record, not a partial one.
					changed();
				}
			} else if (obj instanceof cms.tmx.http.data.IssueInfo){  // data received over http
				// The cast gives the argument the static type IssueInfo, so Java picks the
				// update(IssueInfo) overload; without it this call would pick update(Object) again
				// and recurse without end.
				this.update( IssueInfo.class.cast(obj));
			}
		} catch (Exception e) {
			// Only the message is logged, which may be null, and no stack trace is kept; the
			// exception does not reach the caller.
			logger.error(e.getMessage());
		}
	}

	/**
	 * Copies the protobuf message field by field with no null checks, since protobuf getters
	 * return defaults (empty string, 0) for unset fields.
	 */
	private void updateBond(PCcsRefdata.IssueInfo bond) {
		this.setCode(bond.getSecurityId());
		this.setName(bond.getSecurityName());
		this.setMarket(bond.getMarket());
		this.setType(bond.getSecurityType());
		this.setSubType(bond.getSecuritySubType());
		// The sub-type goes to both this class's subType property and the superclass's
		// sub-security-type setter, so both views hold the same value.
		this.setSubSecurityType(bond.getSecuritySubType());
		// Rounds through text: a subscription price of 99.876543 becomes "99.8765" and then the
		// double 99.8765.
		this.setSubPrice(Double.valueOf(String.format("%.4f",bond.getSubscriptionPrice())));
		this.setSecCode(bond.getProductSecurityId());
		this.setSecName(bond.getProductSecurityName());
		this.setOutstandingShare(bond.getOutstandingShare());
		this.setPriceUpperLimit(bond.getPriceUpperLimit());
		this.setPriceLowerLimit(bond.getPriceLowerLimit());
		this.setTradeUnit(bond.getTradeUnit());
		this.setQtyUpperLimit(bond.getQtyUpperLimit());
		this.setQtyLowerLimit(bond.getQtyLowerLimit());
		this.setStartDate(bond.getStartDate());
		this.setEndDate(bond.getEndDate());
		// These four flags are stored through superclass setters; this class keeps no property for
		// them.
		this.setNoProfit(bond.getNoProfit());
		this.setWeightedVotingRights(bond.getWeightedVotingRights());
		this.setIsVIE(bond.getIsVIE());
		this.setIsRegistration(bond.getIsRegistration());
	}
	
	/**
	 * Only the security and params sections are null-checked, so a caller must supply a non-null
	 * instrument whenever security is present and a non-null underlying whenever params is
	 * present. A null section leaves that group of fields at its previous values.
	 */
	public void update(cms.tmx.http.data.IssueInfo info) {
		if(info.getSecurity() != null) {
			this.setCode(info.getSecurity().getInstrument().getSecurityId());
			this.setName(info.getSecurity().getInstrument().getSymbol());
			this.setMarket(info.getSecurity().getInstrument().getMarket());
			this.setType(info.getSecurity().getInstrument().getSecurityType());
			this.setSubType(info.getSecurity().getInstrument().getSecuritySubType());
			this.setSubType(info.getSecurity().getInstrument().getSecuritySubType());
			this.setSubSecurityType(info.getSecurity().getInstrument().getSecuritySubType());
		}
		if(info.getParams() != null) {
			this.setSecCode(info.getParams().getUnderlying().getSecurityId());
			this.setSecName(info.getParams().getUnderlying().getSymbol());
			this.setOutstandingShare(info.getParams().getOutstandingShare());
			this.setPriceUpperLimit(info.getParams().getPriceUpperLimit());
			this.setPriceLowerLimit(info.getParams().getPriceLowerLimit());
			this.setQtyUpperLimit(info.getParams().getQtyUpperLimit());
			this.setQtyLowerLimit(info.getParams().getQtyLowerLimit());
			this.setStartDate(info.getParams().getStartDate());
			this.setEndDate(info.getParams().getEndDate());
			// The issue price gets the same four-decimal rounding as the protobuf subscription
			// price, so both sources give matching values.
			this.setSubPrice(Double.valueOf(String.format("%.4f",info.getParams().getIssuePrice())));
			this.setTradeUnit(info.getParams().getTradeUnit());
		}
	}

	/**
	 * True only when the market is "XSHE" and the code starts with "30": market XSHE with code
	 * "300001" gives true, "000001" gives false, and any other market gives false. The constant is
	 * on the left of equals, so a null market just yields false.
	 */
	@Override
	public boolean isGem() {
		if ("XSHE".equals(market.get())) {
			if (code.get().startsWith("30")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each getter and setter goes through its property object, so UI bindings and listeners on the
	 * property see changes made by plain setter calls.
	 */
	@Override
	public final StringProperty codeProperty() {
		return this.code;
	}

	@Override
	public final String getCode() {
		return this.codeProperty().get();
	}

	@Override
	public final void setCode(String code) {
		this.codeProperty().set(code);
	}

	@Override
	public final StringProperty nameProperty() {
		return this.name;
	}

	@Override
	public final String getName() {
		return this.nameProperty().get();
	}

	@Override
	public final void setName(String name) {
		this.nameProperty().set(name);
	}

	public final StringProperty typeProperty() {
		return this.type;
	}

	@Override
	public final java.lang.String getType() {
		return this.typeProperty().get();
	}

	@Override
	public final void setType(java.lang.String type) {
		this.typeProperty().set(type);
	}

	/**
	 * The xxxProperty accessors return the live property instance, not a copy, so callers can bind
	 * to it or add listeners.
	 */
	public final DoubleProperty subPriceProperty() {
		return this.subPrice;
	}

	public final double getSubPrice() {
		return this.subPriceProperty().get();
	}

	public final void setSubPrice(double subPrice) {
		this.subPriceProperty().set(subPrice);
	}

	public final StringProperty secCodeProperty() {
		return this.secCode;
	}

	public final java.lang.String getSecCode() {
		return this.secCodeProperty().get();
	}

	public final void setSecCode(java.lang.String secCode) {
		this.secCodeProperty().set(secCode);
	}

	public final DoubleProperty outstandingShareProperty() {
		return this.outstandingShare;
	}

	public final double getOutstandingShare() {
		return this.outstandingShareProperty().get();
	}

	public final void setOutstandingShare(double outstandingShare) {
		this.outstandingShareProperty().set(outstandingShare);
	}

	public final DoubleProperty priceUpperLimitProperty() {
		return this.priceUpperLimit;
	}

	public final double getPriceUpperLimit() {
		return this.priceUpperLimitProperty().get();
	}

	public final void setPriceUpperLimit(double priceUpperLimit) {
		this.priceUpperLimitProperty().set(priceUpperLimit);
	}

	public final DoubleProperty priceLowerLimitProperty() {
		return this.priceLowerLimit;
	}

	public final double getPriceLowerLimit() {
		return this.priceLowerLimitProperty().get();
	}

	public final void setPriceLowerLimit(double priceLowerLimit) {
		this.priceLowerLimitProperty().set(priceLowerLimit);
	}

	public final DoubleProperty tradeUnitProperty() {
		return this.tradeUnit;
	}

	/**
	 * These override superclass methods, so code that holds only a RefItem reads and writes this
	 * class's properties.
	 */
	@Override
	public final double getTradeUnit() {
		return this.tradeUnitProperty().get();
	}

	@Override
	public final void setTradeUnit(double tradeUnit) {
		this.tradeUnitProperty().set(tradeUnit);
	}

	public final DoubleProperty qtyUpperLimitProperty() {
		return this.qtyUpperLimit;
	}

	public final double getQtyUpperLimit() {
		return this.qtyUpperLimitProperty().get();
	}

	public final void setQtyUpperLimit(double qtyUpperLimit) {
		this.qtyUpperLimitProperty().set(qtyUpperLimit);
	}

	public final DoubleProperty qtyLowerLimitProperty() {
		return this.qtyLowerLimit;
	}

	public final double getQtyLowerLimit() {
		return this.qtyLowerLimitProperty().get();
	}

	public final void setQtyLowerLimit(double qtyLowerLimit) {
		this.qtyLowerLimitProperty().set(qtyLowerLimit);
	}

	public final StringProperty startDateProperty() {
		return this.startDate;
	}

	public final java.lang.String getStartDate() {
		return this.startDateProperty().get();
	}

	public final void setStartDate(java.lang.String startDate) {
		this.startDateProperty().set(startDate);
	}

	public final StringProperty endDateProperty() {
		return this.endDate;
	}

	public final java.lang.String getEndDate() {
		return this.endDateProperty().get();
	}

	public final void setEndDate(java.lang.String endDate) {
		this.endDateProperty().set(endDate);
	}

	public final StringProperty subTypeProperty() {
		return this.subType;
	}

	public final java.lang.String getSubType() {
		return this.subTypeProperty().get();
	}

	public final void setSubType(java.lang.String subType) {
		this.subTypeProperty().set(subType);
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	@Override
	public final java.lang.String getMarket() {
		return this.marketProperty().get();
	}

	@Override
	public final void setMarket(java.lang.String market) {
		this.marketProperty().set(market);
	}

	public final DoubleProperty subLineProperty() {
		return this.subLine;
	}

	public final double getSubLine() {
		return this.subLineProperty().get();
	}

	public final void setSubLine(double subLine) {
		this.subLineProperty().set(subLine);
	}

	public final StringProperty secNameProperty() {
		return this.secName;
	}

	public final java.lang.String getSecName() {
		return this.secNameProperty().get();
	}

	public final void setSecName(java.lang.String secName) {
		this.secNameProperty().set(secName);
	}

	/**
	 * Returns the security code, so list and combo box cells show the code; before any update this
	 * is an empty string.
	 */
	@Override
	public String toString() {
		return code.get();
	}
}
