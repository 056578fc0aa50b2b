/*
 * Holds one storage row as JavaFX properties for display, refreshed through update from either a
 * raw SgeStorage or another ObSgeStorage. From a raw record only balance is rounded, to three
 * decimals; all other amounts are taken as they come. Copying from another ObSgeStorage takes
 * every value unchanged. Identity for equals and hashCode is the instrument's sec id, market raw
 * value and sec type, plus secAccntId. Unlike a position, rows for different trade dates of the
 * same account and instrument therefore count as equal.
 */
package cms.tmx.http.query.sge;

import cms.tmx.http.api.ObInstrument;
import cms.tmx.javafx.obj.MxDirtySelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObSgeStorage extends MxDirtySelObj{
	
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty investorSecId = new SimpleStringProperty("");
	/**
	 * Created in the constructor and refreshed in place by update rather than replaced.
	 */
	private ObInstrument instrument;
	private String tradeDate = "";
	private String secAccntId = "";
	private String accntId = "";
	/**
	 * Amounts are JavaFX properties so views can bind to them; tradeDate and the account ids are
	 * plain strings that give no change notice.
	 */
	private DoubleProperty balance = new SimpleDoubleProperty(0);
	private DoubleProperty available = new SimpleDoubleProperty(0);
	private DoubleProperty frozenQty = new SimpleDoubleProperty(0);
	private DoubleProperty impawnIn = new SimpleDoubleProperty(0);
	private DoubleProperty transOut = new SimpleDoubleProperty(0);
	
	private DoubleProperty takeOut = new SimpleDoubleProperty(0);
	private DoubleProperty lawFrozen = new SimpleDoubleProperty(0);
	private DoubleProperty pledge = new SimpleDoubleProperty(0);

	
	public ObSgeStorage(){
		instrument = new ObInstrument();
	}

	/**
	 * Hashes the same four values that equals compares, with null as 0 and the market hashed by
	 * its raw value. These fields should not change while the row is a key in a hash-based set or
	 * map.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((instrument.getSecId() == null) ? 0 : instrument.getSecId().hashCode());
		result = prime * result + ((instrument.getMarket() == null) ? 0 : instrument.getMarket().getRaw().hashCode());
		result = prime * result + ((instrument.getSecType() == null) ? 0 : instrument.getSecType().hashCode());
		
		result = prime * result + ((secAccntId == null) ? 0 : secAccntId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (null == obj)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		ObSgeStorage other = (ObSgeStorage) obj;
		
		if (instrument.getSecId() == null) {
			if (other.getInstrument().getSecId() != null)
				return false;
		} else if (!instrument.getSecId().equals(other.getInstrument().getSecId()))
			return false;
		
		// A null market on one side only means not equal; when both exist, their raw values are
		// compared.
		if (instrument.getMarket() == null) {
			if (other.getInstrument().getMarket() != null)
				return false;
		} else if (other.getInstrument().getMarket() == null
				|| !instrument.getMarket().getRaw().equals(other.getInstrument().getMarket().getRaw()))
			return false;
		
		if (instrument.getSecType() == null) {
			if (other.getInstrument().getSecType() != null)
				return false;
		} else if (!instrument.getSecType().equals(other.getInstrument().getSecType()))
			return false;
		
		if (secAccntId == null) {
			if (other.secAccntId != null)
				return false;
		} else if (!secAccntId.equals(other.secAccntId))
			return false;
		
		// Amounts and tradeDate are not compared, so a row with new quantities still equals its
		// older copy.
		return true;
	}

	/**
	 * Chooses the copy path by runtime type; any other object, or null, is ignored.
	 */
	public void update(Object obj) {
		if (obj instanceof ObSgeStorage) {
			ObSgeStorage s = ObSgeStorage.class.cast(obj);
			update(s);
		} else if (obj instanceof cms.tmx.http.query.sge.SgeStorage) {
			SgeStorage s = SgeStorage.class.cast(obj);
			update(s);
		} 
	}
	
	/**
	 * Copies all fields from another ObSgeStorage as they are, with no rounding.
	 */
	private void update(ObSgeStorage s){
		
		instrument.update(s.getInstrument());
		this.setTradeDate(s.getTradeDate());
		this.setSecAccntId(s.getSecAccntId());
		this.setAccntId(s.getAccntId());
		this.setInvestorId(s.getInvestorId());
		this.setInvestorSecId(s.getInvestorSecId());
		this.setBalance(s.getBalance());
		this.setAvailable(s.getAvailable());
		this.setFrozenQty(s.getFrozenQty());
		this.setImpawnIn(s.getImpawnIn());
		this.setTransOut(s.getTransOut());
		this.setTakeOut(s.getTakeOut());
		this.setLawFrozen(s.getLawFrozen());
		this.setPledge(s.getPledge());
	}

	private void update(SgeStorage s) {
		instrument.update(s.getInstrument());
		this.setTradeDate(s.getTradeDate());
		this.setSecAccntId(s.getSecAccntId());
		this.setAccntId(s.getAccntId());
		this.setInvestorId(s.getInvestorId());
		this.setInvestorSecId(s.getInvestorSecId());
		// Only balance is rounded: 7.12349 * 1000 = 7123.49, Math.round gives 7123, and / 1000d
		// gives 7.123. The d suffix keeps the division in floating point.
		this.setBalance(Math.round(s.getBalance()*1000)/1000d);
		this.setAvailable(s.getAvailable());
		this.setFrozenQty(s.getFrozenQty());
		this.setImpawnIn(s.getImpawnIn());
		this.setTransOut(s.getTransOut());
		this.setTakeOut(s.getTakeOut());
		this.setLawFrozen(s.getLawFrozen());
		this.setPledge(s.getPledge());
	}
	
	/**
	 * The get and set for each property go through its xProperty accessor, so both routes update
	 * the same property and notify listeners.
	 */
	public StringProperty investorIdProperty(){
		return investorId;
	}
	
	public String getInvestorId(){
		return investorIdProperty().get();
	}
	
	public void setInvestorId(String value) {
		investorIdProperty().set(value);
	}
	
	public StringProperty investorSecIdProperty() {
		return investorSecId;
	}
	
	public String getInvestorSecId(){
		return investorSecIdProperty().get();
	}
	
	public void setInvestorSecId(String value) {
		investorSecIdProperty().set(value);
	}

	public DoubleProperty balanceProperty() {
		return balance;
	}

	public double getBalance() {
		return balanceProperty().get();
	}
	
	public void setBalance(double value) {
		balanceProperty().set(value);
	}

	public DoubleProperty availableProperty() {
		return available;
	}
	
	public double getAvailable() {
		return availableProperty().get();
	}
	
	public void setAvailable(double value) {
		availableProperty().set(value);
	}

	public DoubleProperty frozenQtyProperty() {
		return frozenQty;
	}
	
	public double getFrozenQty(){
		return frozenQtyProperty().get();
	}
	
	public void setFrozenQty(double value) {
		frozenQtyProperty().set(value);
	}

	public DoubleProperty impawnInProperty() {
		return impawnIn;
	}
	
	public double getImpawnIn(){
		return impawnInProperty().get();
	}
	
	public void setImpawnIn(double value) {
		impawnInProperty().set(value);
	}

	public DoubleProperty transOutProperty() {
		return transOut;
	}

	public double getTransOut(){
		return transOutProperty().get();
	}
	
	public void setTransOut(double value) {
		transOutProperty().set(value);
	}

	public ObInstrument getInstrument() {
		return instrument;
	}

	/**
	 * Swaps the reference itself, while update refreshes the current instrument object; equals and
	 * hashCode read whichever one is set.
	 */
	public void setInstrument(ObInstrument instrument) {
		this.instrument = instrument;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public DoubleProperty takeOutProperty() {
		return takeOut;
	}
	
	public double getTakeOut(){
		return takeOutProperty().get();
	}
	
	public void setTakeOut(double value) {
		takeOutProperty().set(value);
	}

	public DoubleProperty lawFrozenProperty() {
		return lawFrozen;
	}
	
	public double getLawFrozen(){
		return lawFrozenProperty().get();
	}
	
	public void setLawFrozen(double value) {
		lawFrozenProperty().set(value);
	}

	public DoubleProperty pledgeProperty() {
		return pledge;
	}
	
	public double getPledge(){
		return pledgeProperty().get();
	}
	
	public void setPledge(double value) {
		pledgeProperty().set(value);
	}
}
