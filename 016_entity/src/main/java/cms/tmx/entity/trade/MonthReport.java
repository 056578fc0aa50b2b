/*
 * Keeps one month's holding and profit figures for one instrument as JavaFX properties that views
 * can bind to, and fills them through update(Object). A PCashService.ExtMonthReport message
 * refreshes the held Instrument in place and copies its security id and market. It also cuts
 * volumes to whole numbers, rounds money to two decimals and rounds the close price to three.
 * Another MonthReport is copied field by field. The message path leaves investor id, portfolio,
 * month and security name untouched, so those values come only from a copy or from the setters.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MonthReport extends MxObject {
	/**
	 * Starts null and nothing here creates it, so setInstrument or a copy update must run before
	 * any message update, which calls update on this object.
	 */
	private Instrument instrument;

	/**
	 * Investor id, portfolio and month (below) are filled only by the copy path or by their
	 * setters; a message update keeps whatever they held, which is empty by default.
	 */
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty portfolio = new SimpleStringProperty("");
	/**
	 * Numeric figures start at 0, so an unfilled report reads as zeros. Values from a message
	 * arrive already cut to whole numbers or rounded.
	 */
	private DoubleProperty dividendVolume = new SimpleDoubleProperty(0);
	private DoubleProperty buyVolume = new SimpleDoubleProperty(0);
	private DoubleProperty buyAmt = new SimpleDoubleProperty(0);
	private DoubleProperty sellVolume = new SimpleDoubleProperty(0);
	private DoubleProperty sellAmt = new SimpleDoubleProperty(0);
	private DoubleProperty preTotalVolume = new SimpleDoubleProperty(0);
	private DoubleProperty preHoldCostAmt = new SimpleDoubleProperty(0);
	private DoubleProperty closingCostAmt = new SimpleDoubleProperty(0);
	private DoubleProperty investIncome = new SimpleDoubleProperty(0);
	private DoubleProperty addedTax = new SimpleDoubleProperty(0);
	private DoubleProperty otherComprehensiveIncome = new SimpleDoubleProperty(0);
	private DoubleProperty lastTotalVolume = new SimpleDoubleProperty(0);
	private DoubleProperty lastHoldCostAmt = new SimpleDoubleProperty(0);
	private DoubleProperty preTotalProfit = new SimpleDoubleProperty(0);
	private DoubleProperty preTotalAdjustProfit = new SimpleDoubleProperty(0);
	private DoubleProperty closePrice = new SimpleDoubleProperty(0);
	private DoubleProperty totalCapitalization = new SimpleDoubleProperty(0);
	private DoubleProperty deltaProfit = new SimpleDoubleProperty(0);
	private DoubleProperty lastTotalProfit = new SimpleDoubleProperty(0);
	private StringProperty month = new SimpleStringProperty("");
	/**
	 * These are plain strings, not properties, so changing them fires no listeners and a bound
	 * view sees new values only when it reads them again. secName is set only by a copy or its
	 * setter.
	 */
	private String secId;
	private String secName;
	private String market;
	
	
	/**
	 * Dispatches on the runtime type of data. Null or any other type fails both instanceof checks
	 * and changes nothing.
	 */
	@Override
	public void update(Object data) {
		if (data instanceof PCashService.ExtMonthReport) {
			update(PCashService.ExtMonthReport.class.cast(data));
		} else if (data instanceof MonthReport) {
			update(MonthReport.class.cast(data));
		}		
	}

	/**
	 * Refreshes the Instrument from the message first, because secId and market are then read back
	 * from it rather than from the message.
	 */
	private void update(PCashService.ExtMonthReport data) {
		PCashService.Instrument inst = data.getInstrument();
		// Throws NullPointerException if no Instrument has been set, since the field has no
		// initial value.
		getInstrument().update(inst);
		setSecId(getInstrument().getSecId());
        setMarket(getInstrument().getMarket().getValue());
        // If the message value has a fraction, the long cast drops it toward zero, for example
        // 100.9 becomes 100 and -3.7 becomes -3. The setter then widens the result back to double.
        setDividendVolume((long) data.getDividendVolume());
        setBuyVolume((long) data.getBuyInVolume());
        // Rounds to cents: 1234.5678 times 100 is 123456.78, Math.round gives 123457, and dividing
        // by 100 gives 1234.57. Math.round rounds halves upward, so -0.125 becomes -12.5, then
        // -12, then -0.12.
        setBuyAmt(Math.round(data.getBuyInAmt() * 100.0) / 100.0);
        setSellVolume((long) data.getSellOutVolume());
        setSellAmt(Math.round(data.getSellOutAmt() * 100.0) / 100.0);
        setPreTotalVolume((long) data.getPreTotalVolume());
        // Message names differ from the field names. Pre hold cost comes from getPreBuyCostAmt,
        // added tax from getTax, and last volume and hold cost from getTotalVolume and
        // getBuyCostAmt. The profit figures come from the adjust amount and balance getters.
        setPreHoldCostAmt(Math.round(data.getPreBuyCostAmt() * 100.0) / 100.0);
        setClosingCostAmt(Math.round(data.getClosingCostAmt() * 100.0) / 100.0);
        setInvestIncome(Math.round(data.getInvestIncome() * 100.0) / 100.0);
        setAddedTax(Math.round(data.getTax() * 100.0) / 100.0);
        setOtherComprehensiveIncome(Math.round(data.getOtherComprehensiveIncome() * 100.0) / 100.0);
        setLastTotalVolume((long) data.getTotalVolume());
        setLastHoldCostAmt(Math.round(data.getBuyCostAmt() * 100.0) / 100.0);
        setPreTotalProfit(Math.round(data.getPreAdjustAmt() * 100.0) / 100.0);
        setPreTotalAdjustProfit(Math.round(data.getPreAdjustAmtBalance() * 100.0) / 100.0);
        // Close price keeps three decimals instead of two: 12.34567 becomes 12345.67, rounds to
        // 12346 and ends as 12.346.
        setClosePrice(Math.round(data.getClosePrice() * 1000.0) / 1000.0);
        setTotalCapitalization(Math.round(data.getTotalCapitalization() * 100.0) / 100.0);
        setDeltaProfit(Math.round(data.getDeltaProfit() * 100.0) / 100.0);
        setLastTotalProfit(Math.round(data.getAdjustBalance() * 100.0) / 100.0);
	}

	/**
	 * Copies every field, including the ones the message path skips, so investor id, portfolio,
	 * month and security name carry over from the source.
	 */
	private void update(MonthReport data) {
		// Stores the source's Instrument reference itself, so both reports share one object and a
		// later message update on either report changes the instrument seen by both.
		setInstrument(data.getInstrument());
	    setSecId(data.getSecId());
	    setSecName(data.getSecName());
	    setMarket(data.getMarket());
	    setInvestorId(data.getInvestorId());
	    setPortfolio(data.getPortfolio());
	    setDividendVolume(data.getDividendVolume());
	    setBuyVolume(data.getBuyVolume());
	    setBuyAmt(data.getBuyAmt());
	    setSellVolume(data.getSellVolume());
	    setSellAmt(data.getSellAmt());
	    setPreTotalVolume(data.getPreTotalVolume());
	    setPreHoldCostAmt(data.getPreHoldCostAmt());
	    setClosingCostAmt(data.getClosingCostAmt());
	    setInvestIncome(data.getInvestIncome());
	    setAddedTax(data.getAddedTax());
	    setOtherComprehensiveIncome(data.getOtherComprehensiveIncome());
	    setLastTotalVolume(data.getLastTotalVolume());
	    setLastHoldCostAmt(data.getLastHoldCostAmt());
	    setPreTotalProfit(data.getPreTotalProfit());
	    setPreTotalAdjustProfit(data.getPreTotalAdjustProfit());
	    setClosePrice(data.getClosePrice());
	    setTotalCapitalization(data.getTotalCapitalization());
	    setDeltaProfit(data.getDeltaProfit());
	    setLastTotalProfit(data.getLastTotalProfit());
	    setMonth(data.getMonth());
	}
	
	/**
	 * Returns the live property so a view can bind or listen; setting a value through it has the
	 * same effect as setInvestorId.
	 */
	public final StringProperty investorIdProperty() {
        return this.investorId;
    }
    

    public final String getInvestorId() {
        return investorIdProperty().get();
    }

    public final void setInvestorId(final String investorId) {
        investorIdProperty().set(investorId);
    }

    public final StringProperty portfolioProperty() {
        return this.portfolio;
    }

    public final String getPortfolio() {
        return portfolioProperty().get();
    }

    public final void setPortfolio(final String portfolio) {
        portfolioProperty().set(portfolio);
    }

	/**
	 * Returns null until setInstrument or a copy update supplies an instrument.
	 */
	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public String getSecId() {
		return secId;
	}

	public void setSecId(String secId) {
		this.secId = secId;
	}

	public String getSecName() {
		return secName;
	}

	public void setSecName(String secName) {
		this.secName = secName;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	/**
	 * Holds a whole number when filled from a message, even though the type is double.
	 */
	public final DoubleProperty dividendVolumeProperty() {
        return this.dividendVolume;
    }
    

    public final double getDividendVolume() {
        return dividendVolumeProperty().get();
    }

    public final void setDividendVolume(final double dividendVolume) {
        dividendVolumeProperty().set(dividendVolume);
    }

    public final DoubleProperty preTotalVolumeProperty() {
        return this.preTotalVolume;
    }
    

    public final double getPreTotalVolume() {
        return preTotalVolumeProperty().get();
    }

    public final void setPreTotalVolume(final double preTotalVolume) {
        preTotalVolumeProperty().set(preTotalVolume);
    }

    public final DoubleProperty preHoldCostAmtProperty() {
        return this.preHoldCostAmt;
    }
    

    public final double getPreHoldCostAmt() {
        return preHoldCostAmtProperty().get();
    }

    public final void setPreHoldCostAmt(final double preHoldCostAmt) {
        preHoldCostAmtProperty().set(preHoldCostAmt);
    }

    public final DoubleProperty closingCostAmtProperty() {
        return this.closingCostAmt;
    }
    

    public final double getClosingCostAmt() {
        return closingCostAmtProperty().get();
    }

    public final void setClosingCostAmt(final double closingCostAmt) {
        closingCostAmtProperty().set(closingCostAmt);
    }

    public final DoubleProperty investIncomeProperty() {
        return this.investIncome;
    }
    

    public final double getInvestIncome() {
        return investIncomeProperty().get();
    }

    public final void setInvestIncome(final double investIncome) {
        investIncomeProperty().set(investIncome);
    }

    public final DoubleProperty otherComprehensiveIncomeProperty() {
        return this.otherComprehensiveIncome;
    }
    

    public final double getOtherComprehensiveIncome() {
        return otherComprehensiveIncomeProperty().get();
    }

    public final void setOtherComprehensiveIncome(final double otherComprehensiveIncome) {
        otherComprehensiveIncomeProperty().set(otherComprehensiveIncome);
    }

    public final DoubleProperty lastTotalVolumeProperty() {
        return this.lastTotalVolume;
    }
    

    public final double getLastTotalVolume() {
        return lastTotalVolumeProperty().get();
    }

    public final void setLastTotalVolume(final double lastTotalVolume) {
        lastTotalVolumeProperty().set(lastTotalVolume);
    }

    public final DoubleProperty lastHoldCostAmtProperty() {
        return this.lastHoldCostAmt;
    }
    

    public final double getLastHoldCostAmt() {
        return lastHoldCostAmtProperty().get();
    }

    public final void setLastHoldCostAmt(final double lastHoldCostAmt) {
        lastHoldCostAmtProperty().set(lastHoldCostAmt);
    }

    public final DoubleProperty preTotalProfitProperty() {
        return this.preTotalProfit;
    }
    

    public final double getPreTotalProfit() {
        return preTotalProfitProperty().get();
    }

    public final void setPreTotalProfit(final double preTotalProfit) {
        preTotalProfitProperty().set(preTotalProfit);
    }

    public final DoubleProperty preTotalAdjustProfitProperty() {
        return this.preTotalAdjustProfit;
    }
    

    public final double getPreTotalAdjustProfit() {
        return preTotalAdjustProfitProperty().get();
    }

    public final void setPreTotalAdjustProfit(final double preTotalAdjustProfit) {
        preTotalAdjustProfitProperty().set(preTotalAdjustProfit);
    }

    public final DoubleProperty closePriceProperty() {
        return this.closePrice;
    }
    

    public final double getClosePrice() {
        return closePriceProperty().get();
    }

    public final void setClosePrice(final double closePrice) {
        closePriceProperty().set(closePrice);
    }

    public final DoubleProperty totalCapitalizationProperty() {
        return this.totalCapitalization;
    }
    

    public final double getTotalCapitalization() {
        return totalCapitalizationProperty().get();
    }

    public final void setTotalCapitalization(final double totalCapitalization) {
        totalCapitalizationProperty().set(totalCapitalization);
    }

    public final DoubleProperty deltaProfitProperty() {
        return this.deltaProfit;
    }
    

    public final double getDeltaProfit() {
        return deltaProfitProperty().get();
    }

    public final void setDeltaProfit(final double deltaProfit) {
        deltaProfitProperty().set(deltaProfit);
    }

    public final DoubleProperty lastTotalProfitProperty() {
        return this.lastTotalProfit;
    }
    

    public final double getLastTotalProfit() {
        return lastTotalProfitProperty().get();
    }

    public final void setLastTotalProfit(final double lastTotalProfit) {
        lastTotalProfitProperty().set(lastTotalProfit);
    }

    /**
     * Filled from the message's buy-in volume, cut to a whole number.
     */
    public final DoubleProperty buyVolumeProperty() {
        return this.buyVolume;
    }
    

    public final double getBuyVolume() {
        return buyVolumeProperty().get();
    }

    public final void setBuyVolume(final double buyVolume) {
        buyVolumeProperty().set(buyVolume);
    }

    public final DoubleProperty buyAmtProperty() {
        return this.buyAmt;
    }
    

    public final double getBuyAmt() {
        return buyAmtProperty().get();
    }

    public final void setBuyAmt(final double buyAmt) {
        buyAmtProperty().set(buyAmt);
    }

    public final DoubleProperty sellVolumeProperty() {
        return this.sellVolume;
    }
    

    public final double getSellVolume() {
        return sellVolumeProperty().get();
    }

    public final void setSellVolume(final double sellVolume) {
        sellVolumeProperty().set(sellVolume);
    }

    public final DoubleProperty sellAmtProperty() {
        return this.sellAmt;
    }
    

    public final double getSellAmt() {
        return sellAmtProperty().get();
    }

    public final void setSellAmt(final double sellAmt) {
        sellAmtProperty().set(sellAmt);
    }

    /**
     * Only a copy or setMonth fills this. The setter stores any string as given, with no format
     * check.
     */
    public final StringProperty monthProperty() {
        return this.month;
    }
    

    public final String getMonth() {
        return monthProperty().get();
    }

    public final void setMonth(final String month) {
        monthProperty().set(month);
    }

    /**
     * Filled from the message's getTax value, rounded to cents.
     */
    public final DoubleProperty addedTaxProperty() {
        return this.addedTax;
    }
    

    public final double getAddedTax() {
        return addedTaxProperty().get();
    }

    public final void setAddedTax(final double addedTax) {
        addedTaxProperty().set(addedTax);
    }
	
}
