/*
 * Keeps one instrument's identifiers in observable JavaFX properties, so bound views follow
 * changes, and refreshes them through update from either a raw Instrument or another ObInstrument.
 * The market is held as an MxNode built in the constructor, which the Instrument path then fills
 * with a raw value. Objects of any other type passed to update are ignored.
 */
package cms.tmx.http.api;

import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The e4 injection framework may build this class on demand, which is why it needs a public
 * no-argument constructor.
 */
@Creatable
public class ObInstrument extends MxChgObj {
	
	// 合约代码
	private StringProperty symbol			= new SimpleStringProperty("");
	
	private StringProperty secId            = new SimpleStringProperty("");
	
	private StringProperty secIdSource      = new SimpleStringProperty("");
	
	private StringProperty secType			= new SimpleStringProperty("");
	
	private StringProperty secSubType = new SimpleStringProperty("");
	
	/**
	 * Holds a node object rather than a string; an update from another ObInstrument replaces the
	 * node itself, while an update from an Instrument only changes the raw value of the current
	 * node.
	 */
	private ObjectProperty<MxNode> market  = new SimpleObjectProperty<MxNode>();
	
	private StringProperty applId          = new SimpleStringProperty("");
	
	private StringProperty marketIndicator = new SimpleStringProperty("");
	
	
	/**
	 * Creates the market node up front so that update(Instrument) can call getMarket().setRaw
	 * without a null check.
	 */
	public ObInstrument(){
		MxNode node = MxNodeFactory.create("market_code", "");
		this.setMarket(node);
	}
	
	/**
	 * Dispatches on the runtime type to one of the two private overloads; the casts are needed to
	 * pick the overload at compile time.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof Instrument) {
			Instrument instrument = Instrument.class.cast(obj);
			this.update(instrument);
		} else if (obj instanceof ObInstrument) {
			ObInstrument instrument = ObInstrument.class.cast(obj);
			this.update(instrument);
		}
	}
	
	private void update(Instrument in) {
		this.setSymbol(in.getSymbol());
		this.setSecId(in.getSecurityId());
		this.setSecIdSource(in.getSecurityIdSource());
		this.setSecType(in.getSecurityType());
		this.setSecSubType(in.getSecuritySubType());
		
		// A null market from the Instrument is stored as an empty raw value, so the node never
		// receives null from this path.
		this.getMarket().setRaw(in.getMarket() == null ? "" : in.getMarket());
		
		this.setApplId(in.getApplId());
		// Stores the description from MarketIndicator.getDesc, not the code held by the
		// Instrument.
		this.setMarketIndicator(MarketIndicator.getDesc(in.getMarketIndicator()));
	}
	
	private void update(ObInstrument in) {
		this.setSymbol(in.getSymbol());
		this.setSecId(in.getSecId());
		this.setSecIdSource(in.getSecIdSource());
		this.setSecType(in.getSecType());
		this.setSecSubType(in.getSecSubType());
		// Copies the node reference, so after this call both objects share one MxNode and a later
		// setRaw on either is seen by both.
		this.setMarket(in.getMarket());
		this.setApplId(in.getApplId());
		// The source already holds a description, so it is copied without calling getDesc again.
		this.setMarketIndicator(in.getMarketIndicator());
	}

	public StringProperty symbolProperty() {
		return this.symbol;
	}
	

	/**
	 * Each string property starts as an empty string, so getters called before any update return
	 * an empty string rather than null.
	 */
	public String getSymbol() {
		return this.symbolProperty().get();
	}
	

	public void setSymbol(final String symbol) {
		this.symbolProperty().set(symbol);
	}
	

	public StringProperty secIdProperty() {
		return this.secId;
	}
	

	public String getSecId() {
		return this.secIdProperty().get();
	}
	

	public void setSecId(final String secId) {
		this.secIdProperty().set(secId);
	}
	

	public StringProperty secIdSourceProperty() {
		return this.secIdSource;
	}
	

	public String getSecIdSource() {
		return this.secIdSourceProperty().get();
	}
	

	public void setSecIdSource(final String secIdSource) {
		this.secIdSourceProperty().set(secIdSource);
	}
	

	public StringProperty secTypeProperty() {
		return this.secType;
	}
	

	public String getSecType() {
		return this.secTypeProperty().get();
	}
	

	public void setSecType(final String secType) {
		this.secTypeProperty().set(secType);
	}
	

	public StringProperty secSubTypeProperty() {
		return this.secSubType;
	}
	

	public String getSecSubType() {
		return this.secSubTypeProperty().get();
	}
	

	public void setSecSubType(final String secSubType) {
		this.secSubTypeProperty().set(secSubType);
	}
	

	public ObjectProperty<MxNode> marketProperty() {
		return this.market;
	}
	

	public MxNode getMarket() {
		return this.marketProperty().get();
	}
	

	public void setMarket(final MxNode market) {
		this.marketProperty().set(market);
	}
	

	public final StringProperty applIdProperty() {
		return this.applId;
	}
	

	public final String getApplId() {
		return this.applIdProperty().get();
	}
	

	public final void setApplId(final String applId) {
		this.applIdProperty().set(applId);
	}
	

	public final StringProperty marketIndicatorProperty() {
		return this.marketIndicator;
	}
	

	public final String getMarketIndicator() {
		return this.marketIndicatorProperty().get();
	}
	

	public final void setMarketIndicator(final String marketIndicator) {
		this.marketIndicatorProperty().set(marketIndicator);
	}

}
