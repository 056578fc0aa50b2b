/*
 * Holds a security's identifying fields as JavaFX properties, with the market kept as a coded
 * node. update fills it from a PComponent.Instrument or PCashService.Instrument message, or from
 * another Instrument, writing into the existing properties and market node. getBuilder turns the
 * current values back into a PComponent.Instrument builder. The market node must exist before
 * update or getBuilder runs, and the constructor and init both create it.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class Instrument extends MxChgObj {

	/**
	 * Each string field starts empty, not null, so getBuilder can pass it to the protobuf setters
	 * before any update, since protobuf-generated setters reject null.
	 */
	private StringProperty symbol = new SimpleStringProperty("");

	private StringProperty secId = new SimpleStringProperty("");

	private StringProperty secIdSource = new SimpleStringProperty("");

	private StringProperty secType = new SimpleStringProperty("");

	private StringProperty secSubType = new SimpleStringProperty("");

	/**
	 * Holds the market code as a node's raw text; update changes that text in place rather than
	 * swapping in a new node.
	 */
	private ObjectProperty<MxNode> market = new SimpleObjectProperty<>();

	private StringProperty applId = new SimpleStringProperty("");

	@Inject
	private MObjFactory of;

	/**
	 * Under injection this runs after the constructor and replaces the constructor's node with a
	 * new empty one.
	 */
	@PostConstruct
	public void init() {
		MxNode node = MxNodeFactory.create("market_code", "");
		this.setMarket(node);
	}

	/**
	 * Creates the market node so that an instance built with new, without injection, still has one
	 * for update and getBuilder.
	 */
	public Instrument() {
		MxNode node = MxNodeFactory.create("market_code", "");
		this.setMarket(node);
	}

	/**
	 * Only the two message branches fire changed(); copying from another Instrument updates the
	 * properties without it, and other types are ignored.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof PComponent.Instrument) {
			PComponent.Instrument instr = PComponent.Instrument.class.cast(obj);
			this.update(instr);
			this.changed();

		} else if (obj instanceof Instrument) {
			Instrument instr = Instrument.class.cast(obj);
			this.update(instr);
		} else if (obj instanceof PCashService.Instrument) {
			PCashService.Instrument instr = PCashService.Instrument.class.cast(obj);
			this.update(instr);
			this.changed();
		}
	}

	/**
	 * Builds a fresh PComponent.Instrument builder from the current values and sends the market as
	 * its raw code; the caller still has to call build() and may set further fields first.
	 */
	public PComponent.Instrument.Builder getBuilder() {
		PComponent.Instrument.Builder instBuilder = PComponent.Instrument.newBuilder();
		instBuilder.setSecurityId(this.getSecId());
		instBuilder.setMarket(this.getMarket().getRaw());
		instBuilder.setSecurityType(this.getSecType());
		instBuilder.setSecuritySubType(this.getSecSubType());
		instBuilder.setSecurityIdSource(this.getSecIdSource());
		instBuilder.setApplId(this.getApplId());
		instBuilder.setSymbol(this.getSymbol());
		return instBuilder;
	}

	/**
	 * setRaw changes only the existing market node's contents, so marketProperty keeps pointing to
	 * the same node and reports no change of its own.
	 */
	private void update(PComponent.Instrument in) {
		this.setSymbol(in.getSymbol());
		this.setSecId(in.getSecurityId());
		this.setSecIdSource(in.getSecurityIdSource());
		this.setSecType(in.getSecurityType());
		this.setSecSubType(in.getSecuritySubType());
		this.getMarket().setRaw(in.getMarket());
		this.setApplId(in.getApplId());
	}

	/**
	 * Copies the market's raw text into this object's own node, so the two objects keep separate
	 * MxNode instances. applId is copied as well.
	 */
	private void update(Instrument in) {
		this.setSymbol(in.getSymbol());
		this.setSecId(in.getSecId());
		this.setSecIdSource(in.getSecIdSource());
		this.setSecType(in.getSecType());
		this.setSecSubType(in.getSecSubType());
		this.getMarket().setRaw(in.getMarket().getRaw());
		this.setApplId(in.getApplId());
	}

	/**
	 * Same mapping as the PComponent overload, read from the PCashService message's getters of the
	 * same names.
	 */
	private void update(PCashService.Instrument in) {
		this.setSymbol(in.getSymbol());
		this.setSecId(in.getSecurityId());
		this.setSecIdSource(in.getSecurityIdSource());
		this.setSecType(in.getSecurityType());
		this.setSecSubType(in.getSecuritySubType());
		this.getMarket().setRaw(in.getMarket());
		this.setApplId(in.getApplId());
	}

	/**
	 * Plain JavaFX property accessors; get and set go through the property, so listeners bound to
	 * it see each change.
	 */
	public StringProperty symbolProperty() {
		return this.symbol;
	}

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

	public void setMarket(MxNode market) {
		this.marketProperty().set(market);
	}

	public final StringProperty applIdProperty() {
		return this.applId;
	}

	public final String getApplId() {
		return this.applIdProperty().get();
	}

	public final void setApplId(String applId) {
		this.applIdProperty().set(applId);
	}

}
