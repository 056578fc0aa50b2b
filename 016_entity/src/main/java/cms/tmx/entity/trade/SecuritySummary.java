/*
 * Holds the buy, sell and dividend totals and profit of one security as observable properties. Two
 * public update overloads accept the external-account and sub-account summary messages and funnel
 * into one private update, which sets each copied field in a fixed order. The external-account
 * form has no portfolio id and passes an empty string in its place. secName and instrument are
 * never written by update, so they stay empty or null until a caller sets them.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 证券汇总: traded and dividend volumes and amounts of one security.
 */
@Creatable
public class SecuritySummary extends MxObject {
	private StringProperty secName = new SimpleStringProperty("");
	private DoubleProperty buyAmt = new SimpleDoubleProperty();
	private DoubleProperty buyVolume = new SimpleDoubleProperty();
	private DoubleProperty dividendAmt = new SimpleDoubleProperty();
	private DoubleProperty dividendVolume = new SimpleDoubleProperty();
	/**
	 * Starts null, unlike the Instrument created eagerly by the strategy order classes, so callers
	 * of getInstrument must check for null.
	 */
	private ObjectProperty<Instrument> instrument = new SimpleObjectProperty<>();
	/**
	 * An empty string here marks a row built from an external-account summary, unless a
	 * sub-account message itself carries an empty portfolio id.
	 */
	private StringProperty portfolio = new SimpleStringProperty("");
	private StringProperty secId = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	private DoubleProperty profit = new SimpleDoubleProperty();
	private DoubleProperty sellAmt = new SimpleDoubleProperty();
	private DoubleProperty sellVolume = new SimpleDoubleProperty();

	public void update(PCashService.ExtAccntSecuritySummary sum) {
		// The argument order matches the private update: for each of buy, sell and dividend the
		// volume comes before the amount, then profit last.
		update(sum.getInvestorId(), "", sum.getSecurityId(), sum.getBuyVolume(), sum.getBuyAmt(), sum.getSellVolume(),
				sum.getSellAmt(), sum.getDividendVolume(), sum.getDividendAmt(), sum.getProfit());
	}

	public void update(PCashService.SubAccntSecuritySummary sum) {
		update(sum.getInvestorId(), sum.getPortfolioId(), sum.getSecurityId(), sum.getBuyVolume(), sum.getBuyAmt(),
				sum.getSellVolume(), sum.getSellAmt(), sum.getDividendVolume(), sum.getDividendAmt(), sum.getProfit());
	}

	/**
	 * Takes ten positional parameters, eight of them doubles, so swapping two, for example buyAmt
	 * and buyVolume, still compiles; callers must keep the volume-then-amount order.
	 */
	private void update(String investorId, String portfolio, String secId, double buyVolume, double buyAmt,
			double sellVolume, double sellAmt, double dividendVolume, double dividendAmt, double profit) {
		// Each property is replaced outright and nothing is added to earlier totals, so applying
		// two summaries in turn leaves only the second one's values.
		setInvestorId(investorId);
		setPortfolio(portfolio);
		setSecId(secId);
		setBuyVolume(buyVolume);
		setBuyAmt(buyAmt);
		setSellVolume(sellVolume);
		setSellAmt(sellAmt);
		setDividendVolume(dividendVolume);
		setDividendAmt(dividendAmt);
		// Profit is copied as sent and not recomputed from the sell and buy amounts.
		setProfit(profit);
	}

	public StringProperty secNameProperty() {
		return secName;
	}

	public String getSecName() {
		return secNameProperty().get();
	}

	public void setSecName(String secName) {
		secNameProperty().set(secName);
	}

	public DoubleProperty buyAmtProperty() {
		return buyAmt;
	}

	public double getBuyAmt() {
		return buyAmtProperty().get();
	}

	public void setBuyAmt(double buyAmt) {
		buyAmtProperty().set(buyAmt);
	}

	public DoubleProperty buyVolumeProperty() {
		return buyVolume;
	}

	public double getBuyVolume() {
		return buyVolumeProperty().get();
	}

	public void setBuyVolume(double buyVolume) {
		buyVolumeProperty().set(buyVolume);
	}

	public DoubleProperty dividendAmtProperty() {
		return dividendAmt;
	}

	public double getDividendAmt() {
		return dividendAmtProperty().get();
	}

	public void setDividendAmt(double dividendAmt) {
		dividendAmtProperty().set(dividendAmt);
	}

	public DoubleProperty dividendVolumeProperty() {
		return dividendVolume;
	}

	public double getDividendVolume() {
		return dividendVolumeProperty().get();
	}

	public void setDividendVolume(double dividendVolume) {
		dividendVolumeProperty().set(dividendVolume);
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

	public StringProperty portfolioProperty() {
		return portfolio;
	}

	public String getPortfolio() {
		return portfolioProperty().get();
	}

	public void setPortfolio(String portfolio) {
		portfolioProperty().set(portfolio);
	}

	public StringProperty secIdProperty() {
		return secId;
	}

	public String getSecId() {
		return secIdProperty().get();
	}

	public void setSecId(String secId) {
		secIdProperty().set(secId);
	}

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public DoubleProperty profitProperty() {
		return profit;
	}

	public double getProfit() {
		return profitProperty().get();
	}

	public void setProfit(double profit) {
		profitProperty().set(profit);
	}

	public DoubleProperty sellAmtProperty() {
		return sellAmt;
	}

	public double getSellAmt() {
		return sellAmtProperty().get();
	}

	public void setSellAmt(double sellAmt) {
		sellAmtProperty().set(sellAmt);
	}

	/**
	 * Starts at 0.0 like every double here, so a security that was never updated shows zero sells.
	 */
	public DoubleProperty sellVolumeProperty() {
		return sellVolume;
	}

	public double getSellVolume() {
		return sellVolumeProperty().get();
	}

	public void setSellVolume(double sellVolume) {
		sellVolumeProperty().set(sellVolume);
	}
}
