/*
 * Holds one cash-account row as a JavaFX-observable object. Identity rests only on cashAccntId:
 * equals and hashCode ignore every other field, so two rows for the same account are equal. The
 * public update(Object) dispatches on the runtime type to one of three private overloads. One
 * copies from another ObSgeCash; the other two convert from SgeCash or XtPosition, mapping
 * currency codes to Chinese labels and rounding amounts to two decimals.
 */
package cms.tmx.http.query.sge;

import cms.tmx.http.query.marginxt.XtPosition;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * sge查询可观察对象，存放掂量账户资金
 */
public class ObSgeCash extends MxObject{
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only cashAccntId feeds the hash, which keeps it consistent with equals; a null id gives
		// 31 * 1 + 0 = 31.
		result = prime * result + ((cashAccntId == null) ? 0 : cashAccntId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so an instance of a subclass never equals an
		// ObSgeCash.
		if (getClass() != obj.getClass())
			return false;
		ObSgeCash other = (ObSgeCash) obj;
		if (cashAccntId == null) {
			if (other.getCashAccntId() != null)
				return false;
		} else if (!cashAccntId.equals(other.cashAccntId))
			return false;
		return true;
	}

	/**
	 * 账户号
	 */
	private String cashAccntId;
	/**
	 * 投资者id
	 */
	private StringProperty investorId = new SimpleStringProperty("");
	/**
	 * 币种
	 */
	private StringProperty currencyId = new SimpleStringProperty("");
	/**
	 * 资金余额
	 */
	private double balance;
	/**
	 * 可用
	 */
	private DoubleProperty available = new SimpleDoubleProperty(0d);
	/**
	 * 冻结金额
	 */
	private DoubleProperty frozenAmount = new SimpleDoubleProperty(0d);

	/**
	 * Any other type, or null (instanceof is false for null), leaves this object unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof ObSgeCash) {
			// The cast gives the argument a static type that selects the private overload; passing
			// obj as Object would call this method again.
			ObSgeCash s = ObSgeCash.class.cast(obj);
			update(s);
		} else if (obj instanceof SgeCash) {
			SgeCash s = SgeCash.class.cast(obj);
			update(s);
		} else if (obj instanceof XtPosition) {
			XtPosition s = XtPosition.class.cast(obj);
			update(s);
		}
	}

	private void update(ObSgeCash s) {
		setCashAccntId(s.getCashAccntId());
		setInvestorId(s.getInvestorId());
		setCurrencyId(s.getCurrencyId());
		setBalance(s.getBalance());
		setAvailable(s.getAvailable());
		setFrozenAmount(s.getFrozenAmount());
	}

	private void update(SgeCash s) {
		setCashAccntId(s.getCashAccntId());
		setInvestorId(s.getInvestorId());
		// Only CNY and HKD are relabelled; any other code, null included, keeps the previous
		// currencyId rather than copying the raw code.
		if ("CNY" .equals(s.getCurrencyId())) {
			setCurrencyId("人民币");
		} else if("HKD".equals(s.getCurrencyId())) {
			setCurrencyId("港币");
		} 
		// Rounds to two decimals, for example 12.3456 * 100 = 1234.56, Math.round gives 1235, and
		// 1235 / 100d = 12.35; dividing by the double 100d avoids integer division of the long.
		setBalance(Math.round(s.getBalance() * 100) / 100d);
		setAvailable(Math.round(s.getAvailable() * 100) / 100d);
		setFrozenAmount(Math.round(s.getFrozenAmount() * 100 ) / 100d);
	}

	private void update(XtPosition s) {
		setCashAccntId(s.getCashAccntId());
		setInvestorId(s.getInvestorId());
		// The currency mapping and rounding are the same as in the SgeCash case.
		if ("CNY" .equals(s.getCurrencyId())) {
			setCurrencyId("人民币");
		} else if("HKD".equals(s.getCurrencyId())) {
			setCurrencyId("港币");
		} 
		setBalance(Math.round(s.getBalance() * 100) / 100d);
		// XtPosition exposes its available amount as getAvail.
		setAvailable(Math.round(s.getAvail() * 100) / 100d);
		setFrozenAmount(Math.round(s.getFrozenAmount() * 100 ) / 100d);
	}

	/**
	 * The getters and setters go through the property objects, so bound listeners see each change.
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

	public StringProperty currencyIdProperty() {
		return currencyId;
	}

	public String getCurrencyId() {
		return currencyIdProperty().get();
	}

	public void setCurrencyId(String currencyId) {
		this.currencyIdProperty().set(currencyId);
	}

	public DoubleProperty availableProperty() {
		return available;
	}

	public double getAvailable() {
		return availableProperty().get();
	}

	public void setAvailable(double available) {
		this.availableProperty().set(available);
	}

	public DoubleProperty frozenAmountProperty() {
		return frozenAmount;
	}

	public double getFrozenAmount() {
		return frozenAmountProperty().get();
	}

	public void setFrozenAmount(double frozenAmount) {
		this.frozenAmountProperty().set(frozenAmount);
	}

	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}

	/**
	 * Unlike available and frozenAmount, balance is a plain double, so setting it notifies no
	 * listener.
	 */
	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}


}
