/*
 * A JavaFX position-detail row: string and numeric figures are held in observable properties, and
 * an instrument plus an extra object are held by reference. Both references are created in the
 * constructor. Equality and hash code use eight identifying values: the instrument's security id,
 * raw market value and security type, and this item's external security account, trade date, sub
 * type, key and execution id. No amount takes part. update(Object) refreshes this item from
 * another ObPosDetailItem or a PosDetailItem by calling the matching private overload. Each
 * overload pushes every value through the existing setters and sub-object updates, so anything
 * bound to the property objects sees the changes.
 */
package cms.tmx.http.api.core;

import cms.tmx.http.api.ObInstrument;
import cms.tmx.http.api.extra.ObPositionExtra;
import cms.tmx.javafx.obj.MxDirtyObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObPosDetailItem extends MxDirtyObj {

	/**
	 * Created in the constructor; unique, hashCode and equals all dereference it without a null
	 * check.
	 */
	private ObInstrument instrument;
	private StringProperty expectedRedemptionDate = new SimpleStringProperty("");
	/**
	 * Separate from tradeDate below; neither update overload copies it, and equals and hashCode do
	 * not read it.
	 */
	private StringProperty trdeDate = new SimpleStringProperty("");
	/**
	 * Refreshed in place by both update overloads through its own update call, never reassigned
	 * there.
	 */
	private ObPositionExtra object;
	private ObjectProperty<SecSubType> secSubType = new SimpleObjectProperty<SecSubType>();
	private StringProperty key = new SimpleStringProperty("");
	private StringProperty extSecAccntId = new SimpleStringProperty("");
	private StringProperty subSecAccntId = new SimpleStringProperty("");
	private StringProperty extCashAccntId = new SimpleStringProperty("");
	private StringProperty subCashAccntId = new SimpleStringProperty("");
	private StringProperty accntId = new SimpleStringProperty("");
	private StringProperty subAccntId = new SimpleStringProperty("");
	private StringProperty portfolioId = new SimpleStringProperty("");
	private StringProperty tradeDate = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");
	/**
	 * Plain field rather than a property, so setting it notifies no listeners.
	 */
	private String counterpartyId;
	private StringProperty orderDate = new SimpleStringProperty("");
	private StringProperty execId = new SimpleStringProperty("");
	/**
	 * All numeric properties start at 0 and hold whatever the source supplies on update; none is
	 * range-checked.
	 */
	private DoubleProperty available = new SimpleDoubleProperty(0D);
	private DoubleProperty balance = new SimpleDoubleProperty(0D);
	private DoubleProperty buyCostAmt = new SimpleDoubleProperty(0D);
	private DoubleProperty buyCost = new SimpleDoubleProperty(0D);
	private DoubleProperty floatPnl = new SimpleDoubleProperty(0D);
	private DoubleProperty realPnl = new SimpleDoubleProperty(0D);
	private DoubleProperty fee = new SimpleDoubleProperty(0D);
	private DoubleProperty capitalization = new SimpleDoubleProperty(0D);
	private DoubleProperty posDividend = new SimpleDoubleProperty(0D);
	private DoubleProperty cashDividend = new SimpleDoubleProperty(0D);
	private DoubleProperty execAmt = new SimpleDoubleProperty(0D);
	private DoubleProperty lastPrice = new SimpleDoubleProperty(0D);
	private DoubleProperty yield = new SimpleDoubleProperty(0D);

	/**
	 * Appends the external security account id directly followed by the instrument's security id,
	 * with no separator; for example "A1" and "X9" give "A1X9". Because there is no separator,
	 * "A1"+"2X" and "A12"+"X" produce the same string. A null part is appended as the text "null".
	 */
	public String unique() {
		return new StringBuilder().append(this.getExtSecAccntId()).append(this.getInstrument().getSecId()).toString();
	}
	
	/**
	 * Both sub-objects must exist before update, hashCode or equals run, since those methods call
	 * into them directly.
	 */
	public ObPosDetailItem() {
		this.instrument = new ObInstrument();
		this.object = new ObPositionExtra();
	}

	/**
	 * Uses the usual 31-multiplier fold over the same eight values equals compares, with a null
	 * value contributing 0, which keeps equal items at equal hashes. The market contributes the
	 * hash of its raw value, matching how equals compares markets. Amounts and names are excluded,
	 * so changing them leaves the hash unchanged, but changing any identifying value moves it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((instrument.getSecId() == null) ? 0 : instrument.getSecId().hashCode());
		result = prime * result + ((instrument.getMarket() == null) ? 0 : instrument.getMarket().getRaw().hashCode());
		result = prime * result + ((instrument.getSecType() == null) ? 0 : instrument.getSecType().hashCode());
		result = prime * result + ((extSecAccntId.get() == null) ? 0 : extSecAccntId.get().hashCode());
		result = prime * result + ((tradeDate.get() == null) ? 0 : tradeDate.get().hashCode());
		result = prime * result + ((secSubType.get() == null) ? 0 : secSubType.get().hashCode());
		result = prime * result + ((key.get() == null) ? 0 : key.get().hashCode());
		result = prime * result + ((execId.get() == null) ? 0 : execId.get().hashCode());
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
		// Exact class match, so an instance of a subclass is never equal to a plain
		// ObPosDetailItem.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ObPosDetailItem other = (ObPosDetailItem) obj;
		if (instrument.getSecId() == null) {
			if (other.getInstrument().getSecId() != null) {
				return false;
			}
		} else if (!instrument.getSecId().equals(other.getInstrument().getSecId())) {
			return false;
		}
		// Markets are compared by their raw values rather than the market objects themselves; a
		// null market only equals another null market.
		if (instrument.getMarket() == null) {
			if (other.getInstrument().getMarket() != null) {
				return false;
			}
		} else if (other.getInstrument().getMarket() == null
				|| !instrument.getMarket().getRaw().equals(other.getInstrument().getMarket().getRaw())) {
			return false;
		}
		if (instrument.getSecType() == null) {
			if (other.getInstrument().getSecType() != null) {
				return false;
			}
		} else if (!instrument.getSecType().equals(other.getInstrument().getSecType())) {
			return false;
		}
		// Compares the stored values through get, so two items with empty-string defaults are
		// equal on these fields.
		if (extSecAccntId.get() == null) {
			if (other.extSecAccntId.get() != null) {
				return false;
			}
		} else if (!extSecAccntId.get().equals(other.extSecAccntId.get())) {
			return false;
		}
		if (tradeDate.get() == null) {
			if (other.tradeDate.get() != null) {
				return false;
			}
		} else if (!tradeDate.get().equals(other.tradeDate.get())) {
			return false;
		}
		if (secSubType.get() == null) {
			if (other.secSubType.get() != null) {
				return false;
			}
		} else if (!secSubType.get().equals(other.secSubType.get())) {
			return false;
		}
		if (key.get() == null) {
			if (other.key.get() != null) {
				return false;
			}
		} else if (!key.get().equals(other.key.get())) {
			return false;
		}
		if (execId.get() == null) {
			if (other.execId.get() != null) {
				return false;
			}
		} else if (!execId.get().equals(other.execId.get())) {
			return false;
		}
		return true;
	}

	/**
	 * Dispatches on the runtime type. Null or any other type matches neither branch and is ignored
	 * without error.
	 */
	public void update(Object obj) {
		if (obj instanceof ObPosDetailItem) {
			ObPosDetailItem s = ObPosDetailItem.class.cast(obj);
			this.update(s);
		} else if (obj instanceof PosDetailItem) {
			PosDetailItem s = PosDetailItem.class.cast(obj);
			this.update(s);
		}
	}

	/**
	 * Copies every value from another item of this class except trdeDate. The instrument and extra
	 * object are updated through their own update methods, while the other values pass through the
	 * setters, so bound views see each change. Because identifying values are copied too, the hash
	 * code can change here; a hash-based collection holding this item would then look for it under
	 * the old hash.
	 */
	private void update(ObPosDetailItem s) {
		// Reads the source's sub-objects directly, so a source whose instrument or extra object is
		// null is handed on as null to these calls.
		this.instrument.update(s.getInstrument());
		this.object.update(s.getObject());
		this.setSecSubType(s.getSecSubType());
		this.setExpectedRedemptionDate(s.getExpectedRedemptionDate());
		this.setKey(s.getKey());
		this.setExtSecAccntId(s.getExtSecAccntId());
		this.setSubSecAccntId(s.getSubSecAccntId());
		this.setExtCashAccntId(s.getExtCashAccntId());
		this.setSubCashAccntId(s.getSubCashAccntId());
		this.setAccntId(s.getAccntId());
		this.setSubAccntId(s.getSubAccntId());
		this.setPortfolioId(s.getPortfolioId());
		this.setTradeDate(s.getTradeDate());
		this.setPortfolioName(s.getPortfolioName());
		this.setExecId(s.getExecId());
		this.setOrderDate(s.getOrderDate());
		this.setCounterpartyId(s.getCounterpartyId());
		this.setAvailable(s.getAvailable());
		this.setBalance(s.getBalance());
		this.setBuyCost(s.getBuyCost());
		this.setBuyCostAmt(s.getBuyCostAmt());
		this.setFloatPnl(s.getFloatPnl());
		this.setRealPnl(s.getRealPnl());
		this.setFee(s.getFee());
		this.setCapitalization(s.getCapitalization());
		this.setPosDividend(s.getPosDividend());
		this.setCashDividend(s.getCashDividend());
		this.setExecAmt(s.getExecAmt());
		this.setLastPrice(s.getLastPrice());
		this.setYield(s.getYield());
	}

	/**
	 * Same copy as the overload above, fed from a PosDetailItem, except that the secondary type is
	 * set before the instrument and the floating profit is rounded.
	 */
	private void update(PosDetailItem s) {
		this.setSecSubType(s.getSecSubType());
		this.instrument.update(s.getInstrument());
		this.object.update(s.getObject());
		this.setExpectedRedemptionDate(s.getExpectedRedemptionDate());
		this.setKey(s.getKey());
		this.setExtSecAccntId(s.getExtSecAccntId());
		this.setSubSecAccntId(s.getSubSecAccntId());
		this.setExtCashAccntId(s.getExtCashAccntId());
		this.setSubCashAccntId(s.getSubCashAccntId());
		this.setAccntId(s.getAccntId());
		this.setSubAccntId(s.getSubAccntId());
		this.setPortfolioId(s.getPortfolioId());
		this.setTradeDate(s.getTradeDate());
		this.setPortfolioName(s.getPortfolioName());
		this.setExecId(s.getExecId());
		this.setOrderDate(s.getOrderDate());
		this.setCounterpartyId(s.getCounterpartyId());
		this.setAvailable(s.getAvailable());
		this.setBalance(s.getBalance());
		this.setBuyCost(s.getBuyCost());
		this.setBuyCostAmt(s.getBuyCostAmt());
		// Rounds to two decimals by scaling, rounding and unscaling. For example, 12.3456 becomes
		// 1234.56, rounds to 1235 and ends as 12.35. Math.round rounds halves upward, so -0.125
		// becomes -12.5, then -12, then -0.12.
		this.setFloatPnl(Math.round(s.getFloatPnl() * 100D) / 100D);
		this.setRealPnl(s.getRealPnl());
		this.setFee(s.getFee());
		this.setCapitalization(s.getCapitalization());
		this.setPosDividend(s.getPosDividend());
		this.setCashDividend(s.getCashDividend());
		this.setExecAmt(s.getExecAmt());
		this.setLastPrice(s.getLastPrice());
		this.setYield(s.getYield());
	}

	/**
	 * Each property accessor returns the live property object so views can bind or listen, and the
	 * matching getter and setter read and write that same object. The property itself is never
	 * replaced.
	 */
	public final StringProperty expectedRedemptionDateProperty() {
		return this.expectedRedemptionDate;
	}

	public final String getExpectedRedemptionDate() {
		return this.expectedRedemptionDateProperty().get();
	}

	public final void setExpectedRedemptionDate(final String expectedRedemptionDate) {
		this.expectedRedemptionDateProperty().set(expectedRedemptionDate);
	}

	/**
	 * Accessors for the separate trdeDate property, which the update overloads and identity logic
	 * leave untouched.
	 */
	public final StringProperty trdeDateProperty() {
		return this.trdeDate;
	}

	public final String getTrdeDate() {
		return this.trdeDateProperty().get();
	}

	public final void setTrdeDate(final String trdeDate) {
		this.trdeDateProperty().set(trdeDate);
	}

	public final ObjectProperty<SecSubType> secSubTypeProperty() {
		return this.secSubType;
	}

	public final SecSubType getSecSubType() {
		return this.secSubTypeProperty().get();
	}

	/**
	 * The secondary type is one of the eight identifying values, so setting it can change equality
	 * and the hash code.
	 */
	public final void setSecSubType(final SecSubType secSubType) {
		this.secSubTypeProperty().set(secSubType);
	}

	public final StringProperty keyProperty() {
		return this.key;
	}

	public final String getKey() {
		return this.keyProperty().get();
	}

	public final void setKey(final String key) {
		this.keyProperty().set(key);
	}

	/**
	 * The external security account id feeds unique, equals and hashCode alike.
	 */
	public final StringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}

	public final String getExtSecAccntId() {
		return this.extSecAccntIdProperty().get();
	}

	public final void setExtSecAccntId(final String extSecAccntId) {
		this.extSecAccntIdProperty().set(extSecAccntId);
	}

	public final StringProperty subSecAccntIdProperty() {
		return this.subSecAccntId;
	}

	public final String getSubSecAccntId() {
		return this.subSecAccntIdProperty().get();
	}

	public final void setSubSecAccntId(final String subSecAccntId) {
		this.subSecAccntIdProperty().set(subSecAccntId);
	}

	public final StringProperty extCashAccntIdProperty() {
		return this.extCashAccntId;
	}

	public final String getExtCashAccntId() {
		return this.extCashAccntIdProperty().get();
	}

	public final void setExtCashAccntId(final String extCashAccntId) {
		this.extCashAccntIdProperty().set(extCashAccntId);
	}

	public final StringProperty subCashAccntIdProperty() {
		return this.subCashAccntId;
	}

	public final String getSubCashAccntId() {
		return this.subCashAccntIdProperty().get();
	}

	public final void setSubCashAccntId(final String subCashAccntId) {
		this.subCashAccntIdProperty().set(subCashAccntId);
	}

	public final StringProperty accntIdProperty() {
		return this.accntId;
	}

	public final String getAccntId() {
		return this.accntIdProperty().get();
	}

	public final void setAccntId(final String accntId) {
		this.accntIdProperty().set(accntId);
	}

	public final StringProperty subAccntIdProperty() {
		return this.subAccntId;
	}

	public final String getSubAccntId() {
		return this.subAccntIdProperty().get();
	}

	public final void setSubAccntId(final String subAccntId) {
		this.subAccntIdProperty().set(subAccntId);
	}

	public final StringProperty portfolioIdProperty() {
		return this.portfolioId;
	}

	public final String getPortfolioId() {
		return this.portfolioIdProperty().get();
	}

	public final void setPortfolioId(final String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	/**
	 * The trade date read by equals and hashCode is this property, not trdeDate.
	 */
	public final StringProperty tradeDateProperty() {
		return this.tradeDate;
	}

	public final String getTradeDate() {
		return this.tradeDateProperty().get();
	}

	public final void setTradeDate(final String tradeDate) {
		this.tradeDateProperty().set(tradeDate);
	}

	public final StringProperty portfolioNameProperty() {
		return this.portfolioName;
	}

	public final String getPortfolioName() {
		return this.portfolioNameProperty().get();
	}

	public final void setPortfolioName(final String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}

	public final DoubleProperty availableProperty() {
		return this.available;
	}

	public final double getAvailable() {
		return this.availableProperty().get();
	}

	public final void setAvailable(final double available) {
		this.availableProperty().set(available);
	}

	public final DoubleProperty balanceProperty() {
		return this.balance;
	}

	public final double getBalance() {
		return this.balanceProperty().get();
	}

	public final void setBalance(final double balance) {
		this.balanceProperty().set(balance);
	}

	public final DoubleProperty buyCostAmtProperty() {
		return this.buyCostAmt;
	}

	public final double getBuyCostAmt() {
		return this.buyCostAmtProperty().get();
	}

	public final void setBuyCostAmt(final double buyCostAmt) {
		this.buyCostAmtProperty().set(buyCostAmt);
	}

	public final DoubleProperty buyCostProperty() {
		return this.buyCost;
	}

	public final double getBuyCost() {
		return this.buyCostProperty().get();
	}

	public final void setBuyCost(final double buyCost) {
		this.buyCostProperty().set(buyCost);
	}

	/**
	 * When filled from a PosDetailItem this value arrives already rounded to two decimals; from
	 * another ObPosDetailItem it is copied unchanged.
	 */
	public final DoubleProperty floatPnlProperty() {
		return this.floatPnl;
	}

	public final double getFloatPnl() {
		return this.floatPnlProperty().get();
	}

	public final void setFloatPnl(final double floatPnl) {
		this.floatPnlProperty().set(floatPnl);
	}

	public final DoubleProperty realPnlProperty() {
		return this.realPnl;
	}

	public final double getRealPnl() {
		return this.realPnlProperty().get();
	}

	public final void setRealPnl(final double realPnl) {
		this.realPnlProperty().set(realPnl);
	}

	public final DoubleProperty feeProperty() {
		return this.fee;
	}

	public final double getFee() {
		return this.feeProperty().get();
	}

	public final void setFee(final double fee) {
		this.feeProperty().set(fee);
	}

	public final DoubleProperty capitalizationProperty() {
		return this.capitalization;
	}

	public final double getCapitalization() {
		return this.capitalizationProperty().get();
	}

	public final void setCapitalization(final double capitalization) {
		this.capitalizationProperty().set(capitalization);
	}

	public final DoubleProperty posDividendProperty() {
		return this.posDividend;
	}

	public final double getPosDividend() {
		return this.posDividendProperty().get();
	}

	public final void setPosDividend(final double posDividend) {
		this.posDividendProperty().set(posDividend);
	}

	public final DoubleProperty cashDividendProperty() {
		return this.cashDividend;
	}

	public final double getCashDividend() {
		return this.cashDividendProperty().get();
	}

	public final void setCashDividend(final double cashDividend) {
		this.cashDividendProperty().set(cashDividend);
	}

	public final DoubleProperty execAmtProperty() {
		return this.execAmt;
	}

	public final double getExecAmt() {
		return this.execAmtProperty().get();
	}

	public final void setExecAmt(final double execAmt) {
		this.execAmtProperty().set(execAmt);
	}

	public final DoubleProperty lastPriceProperty() {
		return this.lastPrice;
	}

	public final double getLastPrice() {
		return this.lastPriceProperty().get();
	}

	public final void setLastPrice(final double lastPrice) {
		this.lastPriceProperty().set(lastPrice);
	}

	public final DoubleProperty yieldProperty() {
		return this.yield;
	}

	public final double getYield() {
		return this.yieldProperty().get();
	}

	public final void setYield(final double yield) {
		this.yieldProperty().set(yield);
	}

	/**
	 * Returns the held reference itself, so changes made through it affect this item's identity.
	 */
	public ObInstrument getInstrument() {
		return instrument;
	}

	/**
	 * Replaces the reference outright. Passing null makes unique, hashCode, equals and update
	 * throw NullPointerException.
	 */
	public void setInstrument(ObInstrument instrument) {
		this.instrument = instrument;
	}

	public ObPositionExtra getObject() {
		return object;
	}

	/**
	 * Replaces the reference outright. update later calls update on this object, so a null here
	 * makes both update overloads throw.
	 */
	public void setObject(ObPositionExtra object) {
		this.object = object;
	}

	public String getCounterpartyId() {
		return counterpartyId;
	}

	/**
	 * Copied by both update overloads, but it does not take part in equality or the hash code.
	 */
	public void setCounterpartyId(String counterpartyId) {
		this.counterpartyId = counterpartyId;
	}

	public final StringProperty orderDateProperty() {
		return this.orderDate;
	}

	public final String getOrderDate() {
		return this.orderDateProperty().get();
	}

	public final void setOrderDate(final String orderDate) {
		this.orderDateProperty().set(orderDate);
	}

	/**
	 * The execution id is the last of the eight identifying values; two rows that differ only here
	 * are still unequal.
	 */
	public final StringProperty execIdProperty() {
		return this.execId;
	}

	public final String getExecId() {
		return this.execIdProperty().get();
	}

	public final void setExecId(final String execId) {
		this.execIdProperty().set(execId);
	}

}
