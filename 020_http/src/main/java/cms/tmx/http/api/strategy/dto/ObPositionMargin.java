/*
 * A bindable row describing one security position in a margin account. It owns nested account,
 * instrument and statistic objects that are created with it and refreshed in place. Four kinds of
 * source record feed it through update: another row, a Position, an XtPosition, or a
 * TransferPosition. Each source fills a different subset of fields and rounds differently.
 * Identity, meaning equals and hashCode, rests on the instrument's security id, market raw value
 * and security type, plus the account's security account id and the investor security id. Rows can
 * therefore be matched across sources and merged.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.ObInstrument;
import cms.tmx.http.query.marginxt.XtPosition;
import cms.tmx.http.statement.api.TransferPosition;
import cms.tmx.javafx.obj.MxDirtySelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObPositionMargin extends MxDirtySelObj {
	
	private StringProperty investorId = new SimpleStringProperty("");
	
	/**
	 * Part of the row's identity alongside the instrument and account ids. Changing it changes
	 * equals and hashCode.
	 */
	private StringProperty inverstorSecId = new SimpleStringProperty("");
	
	private DoubleProperty secBalance = new SimpleDoubleProperty(0);

	private DoubleProperty secAvail = new SimpleDoubleProperty(0);

	/**
	 * These three nested objects are never null after construction unless replaced through their
	 * setters. The update paths write into them rather than swapping them.
	 */
	private ObPosAccnt posAccnt;

	private ObInstrument instrument;

	private ObPosStatistic posStatistic;

	/**
	 * A plain String rather than a property, so views bound to the row are not notified when it
	 * changes.
	 */
	private String trdDate = "";
	
	private DoubleProperty marketValue = new SimpleDoubleProperty(0);
	
	private StringProperty unit = new SimpleStringProperty("");
	
	private DoubleProperty secTransfer  = new SimpleDoubleProperty(0);
	
	private DoubleProperty buyIn  = new SimpleDoubleProperty(0);
	
	private DoubleProperty sellOut  = new SimpleDoubleProperty(0);

	/**
	 * Eager creation lets every update path and hashCode call into the nested objects without null
	 * checks.
	 */
	public ObPositionMargin() {
		posAccnt = new ObPosAccnt();
		instrument = new ObInstrument();
		posStatistic = new ObPosStatistic();
	}

	/**
	 * Mixes the same five identity values that equals compares, using the usual multiply-by-31
	 * scheme, with 0 for any null part. Keep both methods in step when changing the key. Because
	 * update can rewrite these values, a row whose key changes while held in a hash-based
	 * collection would land under a different hash.
	 */
	public int hashCode() {
		int result = 1;
		result = result * 31 + (this.instrument.getSecId() == null ? 0 : this.instrument.getSecId().hashCode());
		result = result * 31
				+ (this.instrument.getMarket() == null ? 0 : this.instrument.getMarket().getRaw().hashCode());
		result = result * 31 + (this.instrument.getSecType() == null ? 0 : this.instrument.getSecType().hashCode());
		result = result * 31
				+ (this.posAccnt.getSecAccntId() == null ? 0 : this.posAccnt.getSecAccntId().hashCode());
		result = result * 31 + (this.inverstorSecId.get() == null ? 0 : this.inverstorSecId.get().hashCode());
		return result;
	}

	/**
	 * The class check rejects subclasses, so only two ObPositionMargin rows with matching key
	 * values are equal. Each key part counts as equal when both are null or both hold equal
	 * values; market is compared by its raw value.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (this.getClass() != obj.getClass()) {
			return false;
		} else {
			ObPositionMargin other = (ObPositionMargin) obj;
			if (this.instrument.getSecId() == null) {
				if (other.getInstrument().getSecId() != null) {
					return false;
				}
			} else if (!this.instrument.getSecId().equals(other.getInstrument().getSecId())) {
				return false;
			}

			if (this.instrument.getMarket() == null) {
				if (other.getInstrument().getMarket() != null) {
					return false;
				}
			} else if (!this.instrument.getMarket().getRaw().equals(other.getInstrument().getMarket().getRaw())) {
				return false;
			}

			if (this.instrument.getSecType() == null) {
				if (other.getInstrument().getSecType() != null) {
					return false;
				}
			} else if (!this.instrument.getSecType().equals(other.getInstrument().getSecType())) {
				return false;
			}

			if (this.posAccnt.getSecAccntId() == null) {
				if (other.getPosAccnt().getSecAccntId() != null) {
					return false;
				}
			} else if (!this.posAccnt.getSecAccntId().equals(other.getPosAccnt().getSecAccntId())) {
				return false;
			}

			if (this.inverstorSecId.get() == null) {
				if (other.inverstorSecId.get() != null) {
					return false;
				}
			} else if (!this.inverstorSecId.get().equals(other.inverstorSecId.get())) {
				return false;
			}

			return true;
		}
	}
	
	/**
	 * Null or an unhandled type falls through every branch and leaves the row unchanged.
	 */
	public void update(Object obj) {
		if(obj instanceof ObPositionMargin) {
			ObPositionMargin s = ObPositionMargin.class.cast(obj);
			update(s);
		}else if(obj instanceof Position) {
			Position s = Position.class.cast(obj);
			update(s);
		}else if(obj instanceof XtPosition) {
			XtPosition s = XtPosition.class.cast(obj);
			update(s);
		}else if(obj instanceof TransferPosition) {
			TransferPosition s = TransferPosition.class.cast(obj);
			update(s);
		}
		
	}
	
	/**
	 * A transfer record carries only identity and the transferable quantity. It sets the ids,
	 * security code, market raw value and secTransfer, and leaves balances and statistics as they
	 * were. It writes through getMarket, so the instrument's market must already exist.
	 */
	private void update(TransferPosition p) {
		setInvestorId(p.getInvertorId());
		setInverstorSecId(p.getInvestorSecId());
		getInstrument().setSecId(p.getSecCode());
		getInstrument().getMarket().setRaw(p.getMarket());
		setSecTransfer(p.getTransferAvailable());
	}
	
	/**
	 * Merges another row field by field. The nested objects are updated in place so existing
	 * bindings on them survive.
	 */
	private void update(ObPositionMargin p) {
		setSecBalance(p.getSecBalance());
		setSecAvail(p.getSecAvail());
		posAccnt.update(p.getPosAccnt());
		instrument.update(p.getInstrument());
		posStatistic.update(p.getPosStatistic());
		setInvestorId(p.getInvestorId());
		setInverstorSecId(p.getInverstorSecId());
		setTrdDate(p.getTrdDate());
		setUnit(p.getUnit());
		setMarketValue(p.getMarketValue());
		setBuyIn(p.getBuyIn());
		setSellOut(p.getSellOut());
		// Keeps the current transfer quantity when it is positive and otherwise takes the incoming
		// one. With 500 already set and 300 incoming, 500 stays; with 0 set, 300 is taken. A
		// figure already set, for example by a TransferPosition, is not overwritten by a later
		// merge.
		setSecTransfer(getSecTransfer()>0?getSecTransfer():p.getSecTransfer());
	}
	
	/**
	 * Balances are rounded to three decimals, so 1234.56789 becomes 1234.568. Unit, market value,
	 * buy-in and sell-out are not set from this source.
	 */
	private void update(Position p) {
		setSecBalance(Math.round(p.getSecBalance()*1000)/1000.0);
		setSecAvail(Math.round(p.getSecAvail()*1000)/1000.0);
		// Must follow setSecAvail so the transfer quantity copies the freshly rounded available
		// amount, not the previous one.
		setSecTransfer(getSecAvail());
		posAccnt.update(p.getPosAccnt());
		instrument.update(p.getInstrument());
		posStatistic.update(p.getPosStatistic());
		setInvestorId(p.getInvestorId());
		setInverstorSecId(p.getInverstorSecId());
		setTrdDate(p.getTrdDate());
	}
	
	
	/**
	 * This source fills quantities and market value but never touches the account or statistic
	 * objects.
	 */
	private void update(XtPosition p) {
		
		// Math.round with no scaling yields whole numbers, so 100.5 becomes 101 and 100.4 becomes
		// 100. The same applies to available, buy-in and sell-out.
		setSecBalance(Math.round(p.getBalance()));
		setSecAvail(Math.round(p.getAvailable()));
		setMarketValue(Math.round(p.getMarketValue()*1000)/1000.0);
		setBuyIn(Math.round(p.getBuyIn()));
		setSellOut(Math.round(p.getSellOut()));
		instrument.update(p.getInstrument());
		setInvestorId(p.getInvestorId());
		setInverstorSecId(p.getInvestorSecurityId());
		setTrdDate(p.getTradingDay());
		// Transferable quantity is balance minus transferred-out quantity, rounded to three
		// decimals. For example, 1000 and 200.4 give 799.6. The unrounded balance from the source
		// is used, not the whole-number one stored above.
		setSecTransfer(Math.round((p.getBalance()-p.getTransOutQty())*1000)/1000.0);
		
		
		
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

	public final DoubleProperty secBalanceProperty() {
		return this.secBalance;
	}

	

	public final double getSecBalance() {
		return this.secBalanceProperty().get();
	}
	

	public final void setSecBalance(final double secBalance) {
		this.secBalanceProperty().set(secBalance);
	}
	

	public final DoubleProperty secAvailProperty() {
		return this.secAvail;
	}
	

	public final double getSecAvail() {
		return this.secAvailProperty().get();
	}
	

	public final void setSecAvail(final double secAvail) {
		this.secAvailProperty().set(secAvail);
	}

	/**
	 * The nested setters replace references outright. A replacement of null would break hashCode,
	 * equals and the update paths, which all assume these objects exist.
	 */
	public ObPosAccnt getPosAccnt() {
		return posAccnt;
	}

	public void setPosAccnt(ObPosAccnt posAccnt) {
		this.posAccnt = posAccnt;
	}

	public ObInstrument getInstrument() {
		return instrument;
	}

	public void setInstrument(ObInstrument instrument) {
		this.instrument = instrument;
	}

	public ObPosStatistic getPosStatistic() {
		return posStatistic;
	}

	public void setPosStatistic(ObPosStatistic posStatistic) {
		this.posStatistic = posStatistic;
	}

	public String getTrdDate() {
		return trdDate;
	}

	public void setTrdDate(String trdDate) {
		this.trdDate = trdDate;
	}

	public final StringProperty unitProperty() {
		return this.unit;
	}
	

	public final String getUnit() {
		return this.unitProperty().get();
	}
	

	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}
	

	public final DoubleProperty marketValueProperty() {
		return this.marketValue;
	}
	

	public final double getMarketValue() {
		return this.marketValueProperty().get();
	}
	

	public final void setMarketValue(final double marketValue) {
		this.marketValueProperty().set(marketValue);
	}

	public final DoubleProperty secTransferProperty() {
		return this.secTransfer;
	}
	

	public final double getSecTransfer() {
		return this.secTransferProperty().get();
	}
	

	public final void setSecTransfer(final double secTransfer) {
		this.secTransferProperty().set(secTransfer);
	}

	public final DoubleProperty buyInProperty() {
		return this.buyIn;
	}
	

	public final double getBuyIn() {
		return this.buyInProperty().get();
	}
	

	public final void setBuyIn(final double buyIn) {
		this.buyInProperty().set(buyIn);
	}

	public final DoubleProperty sellOutProperty() {
		return this.sellOut;
	}
	

	public final double getSellOut() {
		return this.sellOutProperty().get();
	}
	

	public final void setSellOut(final double sellOut) {
		this.sellOutProperty().set(sellOut);
	}
	
	

}
