/*
 * Holds one position row as JavaFX properties for display, filled by update from either a raw
 * SgePosition or another ObSgePosition. A raw SgePosition is converted on the way in: amounts are
 * rounded to three decimals and margin to two, the numeric direction also gets a text form in
 * dire, and the record's today and yesterday available quantities go into either the long pair or
 * the short pair of close quantities. Copying from another ObSgePosition takes every value as it
 * is. Identity for equals and hashCode comes from the instrument's sec id, market raw value and
 * sec type, plus secAccntId, tradeDate and the direction text, never from an amount.
 */
package cms.tmx.http.query.sge;

import cms.tmx.http.api.ObInstrument;
import cms.tmx.javafx.obj.MxDirtySelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObSgePosition extends MxDirtySelObj{

	/**
	 * Fields held as JavaFX properties let views bind to them and see changes; the plain String,
	 * int, long and double fields below give no change notice when set.
	 */
	private StringProperty investorId 		= new SimpleStringProperty("");
	private StringProperty investorSecId	= new SimpleStringProperty("");
	/**
	 * Created in the constructor and afterwards refreshed in place by update, so code holding this
	 * reference sees the new instrument data.
	 */
	private ObInstrument instrument;  
	private String tradeDate = "";
	private String secAccntId = "";
	private String accntId = "";
	private String extCashAccntId = "";
	private DoubleProperty balance = new SimpleDoubleProperty(0);
	private DoubleProperty available = new SimpleDoubleProperty(0);
	private DoubleProperty realizedPnl = new SimpleDoubleProperty(0);
	private DoubleProperty lastPx = new SimpleDoubleProperty(0);
	private DoubleProperty cost = new SimpleDoubleProperty(0);
	private DoubleProperty buyCostAmt = new SimpleDoubleProperty(0);
	private DoubleProperty holdCostAmount = new SimpleDoubleProperty(0d);//持有成本
	private DoubleProperty profit = new SimpleDoubleProperty(0);
	private DoubleProperty margin = new SimpleDoubleProperty(0);
	/**
	 * Numeric direction as received; the branch in update(SgePosition) treats 1 as long. dire
	 * holds its text form, and dire is the one used for equality.
	 */
	private int direction; 
	private StringProperty dire = new SimpleStringProperty("");
	/**
	 * Whole-unit quantities that may be closed, split by today/yesterday and long/short; an update
	 * from a raw SgePosition writes only one of the two pairs.
	 */
	private long canCloseTdLong;
	private long canCloseYdLong;
	private long canCloseTdShort;
	private long canCloseYdShort;
	private DoubleProperty ydBalance = new SimpleDoubleProperty(0);
	private DoubleProperty tdBalance = new SimpleDoubleProperty(0);
	/**
	 * Only copied between ObSgePosition instances; the raw-record update leaves it unchanged.
	 */
	private double newPrice;
	
	public ObSgePosition(){
		// Starts with an empty instrument so hashCode, equals and update have an instrument to
		// read before any data arrives.
		instrument = new ObInstrument();
	}

	/**
	 * Hashes the same six values that equals compares, in the same order, with null counting as 0;
	 * for the market only its raw value is hashed. Because update rewrites these fields, a
	 * position should not be changed while it is a key in a hash-based set or map.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((instrument.getSecId() == null) ? 0 : instrument.getSecId().hashCode());
		result = prime * result + ((instrument.getMarket() == null) ? 0 : instrument.getMarket().getRaw().hashCode());
		result = prime * result + ((instrument.getSecType() == null) ? 0 : instrument.getSecType().hashCode());
		
		result = prime * result + ((secAccntId == null) ? 0 : secAccntId.hashCode());
		result = prime * result + ((tradeDate == null) ? 0 : tradeDate.hashCode());
		result = prime * result + ((dire.get() == null) ? 0 : dire.get().hashCode());
		return result;
	}
	
	/**
	 * Two positions are equal when sec id, market raw value, sec type, secAccntId, tradeDate and
	 * direction text all match. Amounts such as balance or profit play no part, so a refreshed row
	 * still equals its older copy.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (null == obj)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		ObSgePosition other = (ObSgePosition) obj;
		
		if (instrument.getSecId() == null) {
			if (other.getInstrument().getSecId() != null)
				return false;
		} else if (!instrument.getSecId().equals(other.getInstrument().getSecId()))
			return false;
		
		// A null market on only one side means not equal; when both are set, the raw values are
		// compared rather than the market objects.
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
		
		if (tradeDate == null) {
			if (other.tradeDate != null)
				return false;
		} else if (!tradeDate.equals(other.tradeDate))
			return false;
		
		if (dire.get() == null) {
			if (other.dire.get() != null)
				return false;
		} else if (!dire.get().equals(other.dire.get()))
			return false;
		return true;
	}

	/**
	 * Picks the copy path by runtime type; any other type, including null, is ignored and leaves
	 * the object unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof ObSgePosition) {
			ObSgePosition s = ObSgePosition.class.cast(obj);
			update(s);
		} else if (obj instanceof cms.tmx.http.query.sge.SgePosition) {
			SgePosition s = SgePosition.class.cast(obj);
			update(s);
		} 
	}
	
	/**
	 * Copies every field from another ObSgePosition without rounding, so values already rounded on
	 * the way in stay as they are.
	 */
	private void update(ObSgePosition p){
		
		instrument.update(p.getInstrument());
		this.setTradeDate(p.getTradeDate());
		this.setSecAccntId(p.getSecAccntId());
		this.setAccntId(p.getAccntId());
		this.setExtCashAccntId(p.getExtCashAccntId());
		this.setInvestorId(p.getInvestorId());
		this.setInvestorSecId(p.getInvestorSecId());
		this.setBalance(p.getBalance());
		this.setAvailable(p.getAvailable());
		this.setDirection(p.getDirection());
		this.setDire(p.getDire());
		this.setProfit(p.getProfit());
		this.setCost(p.getCost());
		this.setLastPx(p.getLastPx());
		this.setBuyCostAmt(p.getBuyCostAmt());
		this.setHoldCostAmount(p.getHoldCostAmount());
		this.setRealizedPnl(p.getRealizedPnl());
		this.setMargin(p.getMargin());
		this.setYdBalance(p.getYdBalance());
		this.setTdBalance(p.getTdBalance());
		this.setCanCloseTdLong(p.getCanCloseTdLong());
		this.setCanCloseYdLong(p.getCanCloseYdLong());
		this.setCanCloseTdShort(p.getCanCloseTdShort());
		this.setCanCloseYdShort(p.getCanCloseYdShort());
		this.setNewPrice(p.getNewPrice());
	}
	
	/**
	 * Converts a raw record. Fields it does not set here (profit, lastPx, extCashAccntId,
	 * newPrice) keep their current values.
	 */
	private void update(SgePosition p) {
		instrument.update(p.getInstrument());
		this.setTradeDate(p.getTradeDate());
		this.setSecAccntId(p.getSecAccntId());
		this.setAccntId(p.getAccntId());
		this.setInvestorId(p.getInvestorId());
		this.setInvestorSecId(p.getInvestorSecId());
		// Rounds to three decimals: 12.34567 * 1000 = 12345.67, Math.round gives 12346, and /
		// 1000d gives 12.346. The d suffix keeps the long result from going through integer
		// division.
		this.setBalance(Math.round(p.getBalance()*1000)/1000d);
		this.setAvailable(Math.round(p.getAvailable()*1000)/1000d);
		this.setDirection(p.getDirection());
		// dire is derived from the numeric direction by Direction.getDesc; because equals and
		// hashCode use dire, this call decides which position key the row gets.
		this.setDire(Direction.getDesc(p.getDirection()));
		this.setCost(Math.round(p.getCost()*1000)/1000d);
		this.setBuyCostAmt(Math.round(p.getBuyCostAmount()*1000)/1000d);
		this.setHoldCostAmount(Math.round(p.getHoldCostAmount()*1000)/1000d);//持有成本
		// Margin alone is kept to two decimals: 5.678 * 100 = 567.8, which rounds to 568 and gives
		// 5.68.
		this.setMargin(Math.round(p.getMargin()*100)/100d);
		this.setYdBalance(Math.round(p.getYdBalance()*1000)/1000d);
		this.setTdBalance(Math.round(p.getTdBalance()*1000)/1000d);
		this.setRealizedPnl(Math.round(p.getRealizedPnl()*1000)/1000d);
		
		// direction "1" is long, any other value is treated as short
		int direction = Integer.parseInt("1");
		// Only the pair for the record's side is written; the other side's pair keeps whatever it
		// held before. longValue drops any fraction toward zero, so 3.9 available becomes 3.
		if(p.getDirection() == direction){
			this.setCanCloseTdLong(new Double(p.getTdAvailable()).longValue());
			this.setCanCloseYdLong(new Double(p.getYdAvailable()).longValue());
		}else{
			this.setCanCloseTdShort(new Double(p.getTdAvailable()).longValue());
			this.setCanCloseYdShort(new Double(p.getYdAvailable()).longValue());
		}
		
	}
	
	/**
	 * Each property-backed value has an xProperty accessor, and its get and set both go through
	 * it, so setting by either route updates the same property and notifies bound listeners.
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

	public DoubleProperty availableProperty(){
		return available;
	}
	
	public double getAvailable() {
		return availableProperty().get();
	}
	
	public void setAvailable(double value) {
		availableProperty().set(value);
	}
	
	public DoubleProperty realizedPnlProperty() {
		return realizedPnl;
	}
	
	public double getRealizedPnl() {
		return realizedPnlProperty().get();
	}
	
	public void setRealizedPnl(double value) {
		realizedPnlProperty().set(value);
	}

	public DoubleProperty lastPxProperty() {
		return lastPx;
	}
	
	public double getLastPx(){
		return lastPxProperty().get();
	}
	
	public void setLastPx(double value) {
		lastPxProperty().set(value);
	}

	public ObInstrument getInstrument() {
		return instrument;
	}

	/**
	 * Replaces the reference outright, unlike update, which refreshes the existing instrument;
	 * hashCode and equals read whatever instrument is set here.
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

	public DoubleProperty profitProperty() {
		return profit;
	}
	
	public double getProfit(){
		return profitProperty().get();
	}
	
	public void setProfit(double value) {
		profitProperty().set(value);
	}
	
	public int getDirection() {
		return direction;
	}


	public void setDirection(int direction) {
		this.direction = direction;
	}

	public StringProperty direProperty() {
		return dire;
	}

	public String getDire() {
		return direProperty().get();
	}

	public void setDire(String value) {
		direProperty().set(value);
	}
	
	public DoubleProperty costProperty() {
		return cost;
	}
	
	public double getCost() {
		return costProperty().get();
	}
	
	public void setCost(double value) {
		costProperty().set(value);
	}
	public DoubleProperty buyCostAmtProperty() {
		return buyCostAmt;
	}
	
	public double getBuyCostAmt() {
		return buyCostAmtProperty().get();
	}
	
	public void setBuyCostAmt(double value) {
		buyCostAmtProperty().set(value);
	}
	

	public DoubleProperty marginProperty() {
		return margin;
	}

	public double getMargin() {
		return marginProperty().get();
	}

	public void setMargin(double value) {
		marginProperty().set(value);
	}

	public DoubleProperty ydBalanceProperty() {
		return ydBalance;
	}
	
	public double getYdBalance() {
		return ydBalanceProperty().get();
	}
	
	public void setYdBalance(double value) {
		ydBalanceProperty().set(value);
	}

	public DoubleProperty tdBalanceProperty() {
		return tdBalance;
	}
	
	public double getTdBalance() {
		return tdBalanceProperty().get();
	}
	
	public void setTdBalance(double value) {
		tdBalanceProperty().set(value);
	}

	public long getCanCloseTdLong() {
		return canCloseTdLong;
	}
	
	public void setCanCloseTdLong(long value) {
		this.canCloseTdLong = value;
	}
	
	public long getCanCloseYdLong(){
		return canCloseYdLong;
	}
	
	public void setCanCloseYdLong(long value) {
		this.canCloseYdLong = value;
	}

	public long getCanCloseTdShort() {
		return canCloseTdShort;
	}
	
	public void setCanCloseTdShort(long value) {
		this.canCloseTdShort = value;
	}
	
	public long getCanCloseYdShort() {
		return canCloseYdShort;
	}
	
	public void setCanCloseYdShort(long value) {
		this.canCloseYdShort = value;
	}

	public double getNewPrice() {
		return newPrice;
	}

	public void setNewPrice(double newPrice) {
		this.newPrice = newPrice;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}
	/**
	 * Written with three-decimal rounding from a raw record, and as is from another ObSgePosition.
	 */
	public final DoubleProperty holdCostAmountProperty() {
		return this.holdCostAmount;
	}	
	public final double getHoldCostAmount() {
		return this.holdCostAmountProperty().get();
	}	
	public final void setHoldCostAmount(final double holdCostAmount) {
		this.holdCostAmountProperty().set(holdCostAmount);
	}
	
}
