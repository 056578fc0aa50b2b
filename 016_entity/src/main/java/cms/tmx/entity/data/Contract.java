/*
 * Contract entity kept as JavaFX properties and filled through update(Object), which copies from
 * another Contract or from a PContractService.Contract message and ignores other types. Equality
 * and hashing use the same two keys, so names and instruments never decide whether two contracts
 * match.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PContractService;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.javafx.obj.MxObject;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A tradable contract: market, id, name and product, with the instrument it trades. Two contracts
 * are equal when market and contract id are.
 */
public class Contract extends MxObject {
	private StringProperty market = new SimpleStringProperty("");
	private StringProperty contractId = new SimpleStringProperty("");
	private StringProperty contractName = new SimpleStringProperty("");
	private StringProperty productName = new SimpleStringProperty("");
	/**
	 * Starts null; update only refreshes an instrument already set here and never assigns one.
	 */
	private ObjectProperty<Instrument> instrument = new SimpleObjectProperty<>();

	@Override
	public void update(Object obj) {
		if (obj instanceof Contract con) {
			setMarket(con.getMarket());
			setContractId(con.getContractId());
			setContractName(con.getContractName());
			setProductName(con.getProductName());
			// The instrument is updated in place, so the same Instrument object stays in the
			// property; a null on either side leaves it as it is.
			if (getInstrument() != null && con.getInstrument() != null) {
				getInstrument().update(con.getInstrument());
			}
		} else if (obj instanceof PContractService.Contract con) {
			// The message gives only market and contract id; name, product name and instrument
			// keep their current values.
			setMarket(con.getMarket());
			setContractId(con.getContractId());
		}
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal contracts hash alike; changing market or
		// contract id on a contract already held in a HashSet, or used as a HashMap key, leaves it
		// filed under its old hash.
		return Objects.hash(getMarket(), getContractId());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Also accepts subclasses of Contract and matches them on market and id alone.
		if (!(obj instanceof Contract other))
			return false;
		return Objects.equals(getMarket(), other.getMarket()) && Objects.equals(getContractId(), other.getContractId());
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

	public StringProperty contractIdProperty() {
		return contractId;
	}

	public String getContractId() {
		return contractIdProperty().get();
	}

	public void setContractId(String contractId) {
		contractIdProperty().set(contractId);
	}

	public StringProperty contractNameProperty() {
		return contractName;
	}

	public String getContractName() {
		return contractNameProperty().get();
	}

	public void setContractName(String contractName) {
		contractNameProperty().set(contractName);
	}

	public StringProperty productNameProperty() {
		return productName;
	}

	public String getProductName() {
		return productNameProperty().get();
	}

	public void setProductName(String productName) {
		productNameProperty().set(productName);
	}

	public ObjectProperty<Instrument> instrumentProperty() {
		return instrument;
	}

	public Instrument getInstrument() {
		return instrumentProperty().get();
	}

	public void setInstrument(Instrument instrument) {
		instrumentProperty().set(instrument);
	}
}
