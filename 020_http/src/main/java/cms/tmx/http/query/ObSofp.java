/*
 * Holds one account's margin-trading snapshot, with rates, available amounts, credit quotas,
 * debts, fees, assets and the maintenance ratio, as observable JavaFX properties so UI bindings
 * follow changes. update(Object) accepts one of three source shapes and sends it to a private
 * overload. The ObSofp overload copies values as they are. The Sofp and XtSofp overloads rename
 * fields and round them: four decimals for rates and two for money. Identity rests on the cash
 * account id alone, so objects with the same id are equal whatever their numbers.
 */
package cms.tmx.http.query;

import cms.tmx.http.query.marginxt.XtSofp;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObSofp extends MxObject{
	
	/**
	 * Kept as a plain String, not a property, so changes to it are not observable; it is also the
	 * only input to equals and hashCode.
	 */
	private String cashAccntId;	// 资金账号
	private DoubleProperty cashIntrrate = new SimpleDoubleProperty(0d);// 资金利率
	private DoubleProperty stkIntrrate = new SimpleDoubleProperty(0d);// 证券利率
	private DoubleProperty available = new SimpleDoubleProperty(0d);// 可用金额
	/**
	 * Written only by the ObSofp and XtSofp updates; update(Sofp) leaves it as it was.
	 */
	private DoubleProperty fundAvail = new SimpleDoubleProperty(0);
	private DoubleProperty marginAvl = new SimpleDoubleProperty(0d);// 充值可提
	private DoubleProperty fcreditAvl = new SimpleDoubleProperty(0d);// 授信可用融资额
	private DoubleProperty dcreditAvl = new SimpleDoubleProperty(0d);// 授信可用融券额
	private DoubleProperty creditFundFee = new SimpleDoubleProperty(0d); // 融资利息
	private DoubleProperty ftotalDebts = new SimpleDoubleProperty(0d); // 融资负债
	private DoubleProperty creditStockFee = new SimpleDoubleProperty(0d); // 融券息费
	private DoubleProperty dtotalDebts = new SimpleDoubleProperty(0d); // 融券负债
	private DoubleProperty creditFundOrgDebt = new SimpleDoubleProperty(0d); // 特殊融资利息
	private DoubleProperty creditStockOrgDebt = new SimpleDoubleProperty(0d); // 特殊融券息费
	private DoubleProperty totalAsset = new SimpleDoubleProperty(0d); // 资产总额
	private DoubleProperty netAsset = new SimpleDoubleProperty(0d); // 净资产
	/**
	 * Written only by the ObSofp and XtSofp updates; the XtSofp path rounds it to four decimals.
	 */
	private DoubleProperty keepMarginRate = new SimpleDoubleProperty(0d); // 维持担保品比例
	private StringProperty investorId = new SimpleStringProperty("");	// 投资者编号
	
	/**
	 * Hashes only cashAccntId, matching equals; a null id gives 31*1+0 = 31.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + ((cashAccntId == null) ? 0 : cashAccntId.hashCode());
		
		return result;
		
	}

	/**
	 * Equal when both are exactly the same class and have equal account ids, with two null ids
	 * counting as equal; all numeric values are ignored. getClass rather than instanceof keeps a
	 * subclass instance from equalling a plain ObSofp.
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObSofp other = (ObSofp) obj;
		if (this.cashAccntId == null) {
			if (other.getCashAccntId() != null)
				return false;
		} else if (!this.cashAccntId.equals(other.getCashAccntId()))
			return false;
		return true;
	}

	/**
	 * Sends the object to the overload for its runtime type; the casts let the compiler pick the
	 * overload by static type. Any other type, and null, fails every check and leaves this object
	 * unchanged. Each overload writes field by field through the setters, so listeners see each
	 * field change one at a time.
	 */
	public void update(Object obj) {
		if (obj instanceof ObSofp) {
			ObSofp s = ObSofp.class.cast(obj);
			update(s);
		} else if (obj instanceof Sofp) {
			Sofp s = Sofp.class.cast(obj);
			update(s);
		} else if (obj instanceof XtSofp) {
			XtSofp s = XtSofp.class.cast(obj);
			update(s);
		}
	}
	
	/**
	 * Copies all 18 fields as they are, with no rounding.
	 */
	private void update(ObSofp s) {
		setCashAccntId(s.getCashAccntId());
		setCashIntrrate(s.getCashIntrrate());
		setStkIntrrate(s.getStkIntrrate());
		setAvailable(s.getAvailable());
		setFundAvail(s.getFundAvail());
		setMarginAvl(s.getMarginAvl());
		setFcreditAvl(s.getFcreditAvl());
		setDcreditAvl(s.getDcreditAvl());
		setFtotalDebts(s.getFtotalDebts());
		setDtotalDebts(s.getDtotalDebts());
		setTotalAsset(s.getTotalAsset());
		setNetAsset(s.getNetAsset());
		setInvestorId(s.getInvestorId());
		setKeepMarginRate(s.getKeepMarginRate());
		setCreditFundOrgDebt(s.getCreditFundOrgDebt());
		setCreditStockOrgDebt(s.getCreditStockOrgDebt());
		setCreditFundFee(s.getCreditFundFee());
		setCreditStockFee(s.getCreditStockFee());
	}
	
	/**
	 * Sets twelve fields; fundAvail, keepMarginRate, both fees and both special debts keep
	 * whatever values they had before.
	 */
	private void update(Sofp s) {
		// 保留4位小数
		setCashAccntId(s.getCashAccntId());
		// Rates keep four decimals: 0.086249 becomes 862.49, rounds to 862, then 0.0862. The cast
		// applies to the long from Math.round before dividing, so the division is done in floating
		// point and not as a whole-number division.
		setCashIntrrate((double)Math.round(s.getCashIntrrate()*10000)/10000);
		setStkIntrrate((double)Math.round(s.getStkIntrrate()*10000)/10000);
		// Money amounts keep two decimals: 1234.567 becomes 123456.7, rounds to 123457, then
		// 1234.57.
		setAvailable((double)Math.round(s.getAvailable()*100)/100);
		setMarginAvl((double)Math.round(s.getMarginAvl()*100)/100);
		setFcreditAvl((double)Math.round(s.getFcreditAvl()*100)/100);
		setDcreditAvl((double)Math.round(s.getDcreditAvl()*100)/100);
		
		setFtotalDebts((double)Math.round(s.getFtotalDebts()*100)/100);
		setDtotalDebts((double)Math.round(s.getDtotalDebts()*100)/100);
		
		setTotalAsset((double)Math.round(s.getTotalAsset()*100)/100);
		setNetAsset((double)Math.round(s.getNetAsset()*100)/100);
		setInvestorId(s.getInvestorId());
	}
	
	/**
	 * Maps differently named source fields onto this object: marginAvail to marginAvl, the fund
	 * and stock credit quotas to fcreditAvl and dcreditAvl, and the fund and stock debts to
	 * ftotalDebts and dtotalDebts.
	 */
	private void update(XtSofp s)
	{
		setCashAccntId(s.getCashAccntId());
		setCashIntrrate((double)Math.round(s.getCashIntrrate()*10000)/10000);
		setStkIntrrate((double)Math.round(s.getStkIntrrate()*10000)/10000);
		setFundAvail((double)Math.round(s.getFundAvail()*100)/100);
		setMarginAvl((double)Math.round(s.getMarginAvail()*100)/100);
		setFcreditAvl((double)Math.round(s.getCreditFundAvailQuota()*100)/100);
		setDcreditAvl((double)Math.round(s.getCreditStockAvailQuota()*100)/100);
		
		setCreditFundOrgDebt((double)Math.round(s.getCreditFundOrgDebt()*100)/100);
		setCreditStockOrgDebt((double)Math.round(s.getCreditStockOrgDebt()*100)/100);
		
		setCreditFundFee((double)Math.round(s.getCreditFundFee()*100)/100);
		setCreditStockFee((double)Math.round(s.getCreditStockFee()*100)/100);
		
		setFtotalDebts((double)Math.round(s.getCreditFundDebt()*100)/100);
		setDtotalDebts((double)Math.round(s.getCreditStockDebt()*100)/100);
		
		setTotalAsset((double)Math.round(s.getTotalAsset()*100)/100);
		setNetAsset((double)Math.round(s.getNetAsset()*100)/100);
		setInvestorId(s.getInvestorId());
		
		// The maintenance ratio is rounded like the rates, to four decimals.
		setKeepMarginRate((double)Math.round(s.getKeepMarginRate()*10000)/10000);
		// available is not copied. It is derived from the raw fundAvail plus totalSellBalance and
		// rounded once after adding. For example, 1000.004 + 200.003 = 1200.007 becomes 1200.01,
		// while adding the two separately rounded parts would give 1200.00.
		setAvailable((double)Math.round((s.getFundAvail()+s.getTotalSellBalance())*100)/100);
	}

	/**
	 * Each getter and setter goes through its final xxxProperty() accessor, so bindings and plain
	 * calls read and write the same property object.
	 */
	public final DoubleProperty cashIntrrateProperty() {
		return cashIntrrate;
	}
	
	public final double getCashIntrrate() {
		return cashIntrrateProperty().get();
	}
	
	public final void setCashIntrrate(double cashIntrrate) {
		cashIntrrateProperty().set(cashIntrrate);
	}
	
	public final DoubleProperty stkIntrrateProperty() {
		return stkIntrrate;
	}
	
	public final double getStkIntrrate() {
		return stkIntrrateProperty().get();
	}
	
	public final void setStkIntrrate(double stkIntrrate) {
		stkIntrrateProperty().set(stkIntrrate);
	}
	
	public final DoubleProperty availableProperty() {
		return available;
	}
	
	public final double getAvailable() {
		return availableProperty().get();
	}
	
	public final void setAvailable(double available) {
		availableProperty().set(available);
	}
	
	public final DoubleProperty marginAvlProperty() {
		return marginAvl;
	}
	
	public final double getMarginAvl() {
		return marginAvlProperty().get();
	}
	
	public final void setMarginAvl(double marginAvl) {
		marginAvlProperty().set(marginAvl);
	}
	
	public final DoubleProperty fcreditAvlProperty() {
		return fcreditAvl;
	}
	
	public final double getFcreditAvl() {
		return fcreditAvlProperty().get();
	}
	
	public final void setFcreditAvl(double fcreditAvl) {
		fcreditAvlProperty().set(fcreditAvl);
	}
	
	public final DoubleProperty dcreditAvlProperty() {
		return dcreditAvl;
	}
	
	public final double getDcreditAvl() {
		return dcreditAvlProperty().get();
	}
	
	public final void setDcreditAvl(double dcreditAvl) {
		dcreditAvlProperty().set(dcreditAvl);
	}
	
	public final DoubleProperty ftotalDebtsProperty() {
		return ftotalDebts;
	}
	
	public final double getFtotalDebts() {
		return ftotalDebtsProperty().get();
	}
	
	public final void setFtotalDebts(double ftotalDebts) {
		ftotalDebtsProperty().set(ftotalDebts);
	}
	
	public final DoubleProperty dtotalDebtsProperty() {
		return dtotalDebts;
	}
	
	public final double getDtotalDebts() {
		return dtotalDebtsProperty().get();
	}
	
	public final void setDtotalDebts(double dtotalDebts) {
		dtotalDebtsProperty().set(dtotalDebts);
	}
	
	public final DoubleProperty totalAssetProperty() {
		return totalAsset;
	}
	
	public final double getTotalAsset() {
		return totalAssetProperty().get();
	}
	
	public final void setTotalAsset(double totalAsset) {
		totalAssetProperty().set(totalAsset);
	}
	
	public final DoubleProperty netAssetProperty() {
		return netAsset;
	}
	
	public final double getNetAsset() {
		return netAssetProperty().get();
	}
	
	public final void setNetAsset(double netAsset) {
		netAssetProperty().set(netAsset);
	}
	
	public final StringProperty investorIdProperty() {
		return investorId;
	}
	
	public final String getInvestorId() {
		return investorIdProperty().get();
	}
	
	public final void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public String getCashAccntId() {
		return cashAccntId;
	}

	/**
	 * Changing this id changes the result of equals and hashCode.
	 */
	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}

	public final DoubleProperty keepMarginRateProperty() {
		return keepMarginRate;
	}
	
	public final double getKeepMarginRate() {
		return keepMarginRateProperty().get();
	}
	
	public final void setKeepMarginRate(double keepMarginRate) {
		keepMarginRateProperty().set(keepMarginRate);
	}

	public final DoubleProperty creditFundFeeProperty() {
		return creditFundFee;
	}
	
	public final double getCreditFundFee() {
		return creditFundFeeProperty().get();
	}
	
	public final void setCreditFundFee(double creditFundFee) {
		creditFundFeeProperty().set(creditFundFee);
	}
	
	public final DoubleProperty creditStockFeeProperty() {
		return creditStockFee;
	}
	
	public final double getCreditStockFee() {
		return creditStockFeeProperty().get();
	}
	
	public final void setCreditStockFee(double creditStockFee) {
		creditStockFeeProperty().set(creditStockFee);
	}

	public final DoubleProperty fundAvailProperty() {
		return fundAvail;
	}
	
	public final double getFundAvail() {
		return fundAvailProperty().get();
	}
	
	public final void setFundAvail(double fundAvail) {
		fundAvailProperty().set(fundAvail);
	}

	public final DoubleProperty creditFundOrgDebtProperty() {
		return creditFundOrgDebt;
	}
	
	public final double getCreditFundOrgDebt() {
		return creditFundOrgDebtProperty().get();
	}
	
	public final void setCreditFundOrgDebt(double creditFundOrgDebt) {
		creditFundOrgDebtProperty().set(creditFundOrgDebt);
	}

	public final DoubleProperty creditStockOrgDebtProperty() {
		return creditStockOrgDebt;
	}
	
	public final double getCreditStockOrgDebt() {
		return creditStockOrgDebtProperty().get();
	}
	
	public final void setCreditStockOrgDebt(double creditStockOrgDebt) {
		creditStockOrgDebtProperty().set(creditStockOrgDebt);
	}
}
