/*
 * Holds one basket line as JavaFX observable properties that views can bind to, and fills them
 * through update(Object) from either a PBasketService.BasketSecurity message or another
 * BasketItem. The market and bs MxNode objects are created in the constructor and afterwards only
 * changed through setRaw, so every update path assumes both nodes exist. setRefItem overwrites
 * market, security id and name from a RefItem, while mktItem is only stored.
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.datatype.message.PBasketService;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BasketItem  extends MxObject{

	/**
	 * Both nodes must be created here because the update methods and setRefItem call setRaw on
	 * them instead of replacing them; bs starts as "0" and market as an empty string.
	 */
	public BasketItem() {
		MxNode node = MxNodeFactory.create("basket_bs", "0");
		setBs(node);
		node = MxNodeFactory.create("market_code", "");
		setMarket(node);
	}

	@Override
	public void update(Object obj) {

		// Any other argument type, and null (for which instanceof is false), leaves the item
		// unchanged without error.
		if(obj instanceof BasketItem){
			// The cast gives the argument a static type, so the call resolves to the private
			// overload rather than recursing into update(Object).
			update(BasketItem.class.cast(obj));
		}else if(obj instanceof PBasketService.BasketSecurity){
			PBasketService.BasketSecurity bsk = PBasketService.BasketSecurity.class.cast(obj);
			update(bsk);
		}
	}


	/**
	 * Unit and absWeight are not mapped from the message, so they keep whatever values they held
	 * before.
	 */
	private void update(PBasketService.BasketSecurity bsk) {
		setId(bsk.getSequence());
		setSecurityId(bsk.getSecurityId());
		setSecurityName(bsk.getSymbol());
		// Rounds to four decimal places: 0.123456 becomes 1234.56, Math.round gives 1235, and
		// dividing by 10000.0 yields 0.1235; dividing the long by the integer 10000 instead would
		// drop the fraction.
		setWeight(Math.round(bsk.getRelativeWeight() * 10000) / 10000.0 );
		getMarket().setRaw(bsk.getMarket());
		// The side value is stored as its decimal string, the same form as the constructor's "0"
		// default.
		getBs().setRaw(Integer.toString(bsk.getSideValue()));
		setCount(bsk.getSampleQty());
		setPrice(bsk.getPrice());
		setSecurityType(bsk.getSecurityType());
	}


	/**
	 * Copies every property but not refItem or mktItem; the source's market and bs nodes must be
	 * non-null, and their raw values are written into this item's own nodes, so the node objects
	 * are not shared.
	 */
	private void update(BasketItem bsk) {
		setId(bsk.getId());
		setSecurityId(bsk.getSecurityId());
		setSecurityName(bsk.getSecurityName());
		setWeight( bsk.getWeight() );
		getMarket().setRaw(bsk.getMarket().getRaw());
		getBs().setRaw(bsk.getBs().getRaw());
		setAbsWeight(bsk.getAbsWeight());
		setCount(bsk.getCount());
		setPrice(bsk.getPrice());
		setUnit(bsk.getUnit());
		setSecurityType(bsk.getSecurityType());
	}

	/**
	 * A null RefItem is still stored, clearing the old reference, but market, security id and name
	 * keep their current values.
	 */
	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
		if(refItem == null)
			return;

		getMarket().setRaw(refItem.getMarket());
		setSecurityId(refItem.getCode());
		setSecurityName(refItem.getName());
	}

	public RefItem getRefItem() {
		return refItem;
	}

	private StringProperty securityId = new SimpleStringProperty("");

	public final StringProperty securityIdProperty() {
		return this.securityId;
	}


	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}


	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	private ObjectProperty<MxNode> market = new SimpleObjectProperty<>();

	public final ObjectProperty<MxNode> marketProperty() {
		return this.market;
	}


	public final MxNode getMarket() {
		return this.marketProperty().get();
	}


	public final void setMarket(final MxNode market) {
		this.marketProperty().set(market);
	}

	private StringProperty securityName = new SimpleStringProperty("");

	public final StringProperty securityNameProperty() {
		return this.securityName;
	}


	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}


	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
	}

	private ObjectProperty<MxNode> bs = new SimpleObjectProperty<>();

	public final ObjectProperty<MxNode> bsProperty() {
		return this.bs;
	}


	public final MxNode getBs() {
		return this.bsProperty().get();
	}


	public final void setBs(final MxNode bs) {
		this.bsProperty().set(bs);
	}

	private DoubleProperty weight = new SimpleDoubleProperty();

	public final DoubleProperty weightProperty() {
		return this.weight;
	}


	public final double getWeight() {
		return this.weightProperty().get();
	}


	public final void setWeight(final double weight) {
		this.weightProperty().set(weight);
	}
	private LongProperty count = new SimpleLongProperty();

	public final LongProperty countProperty() {
		return this.count;
	}


	public final long getCount() {
		return this.countProperty().get();
	}


	public final void setCount(final long count) {
		this.countProperty().set(count);
	}

	private DoubleProperty price = new SimpleDoubleProperty();
	private RefItem refItem;

	public final DoubleProperty priceProperty() {
		return this.price;
	}


	public final double getPrice() {
		return this.priceProperty().get();
	}


	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	/**
	 * Only stored and returned; no property of this item is derived from it.
	 */
	private MarketItem mktItem;

	public void setMktItem(MarketItem item) {
		this.mktItem = item;

	}

	public MarketItem getMktItem() {
		return mktItem;
	}

	private StringProperty unit = new SimpleStringProperty("");

	public final StringProperty unitProperty() {
		return this.unit;
	}


	public final String getUnit() {
		return this.unitProperty().get();
	}


	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}

	private DoubleProperty absWeight = new SimpleDoubleProperty();

	public final DoubleProperty absWeightProperty() {
		return this.absWeight;
	}


	public final double getAbsWeight() {
		return this.absWeightProperty().get();
	}


	public final void setAbsWeight(final double absWeight) {
		this.absWeightProperty().set(absWeight);
	}

	private StringProperty securityType = new SimpleStringProperty("");

	public final StringProperty securityTypeProperty() {
		return this.securityType;
	}


	public final String getSecurityType() {
		return this.securityTypeProperty().get();
	}


	public final void setSecurityType(final String securityType) {
		this.securityTypeProperty().set(securityType);
	}
	private IntegerProperty id = new SimpleIntegerProperty(0);

	public final IntegerProperty idProperty() {
		return this.id;
	}


	public final int getId() {
		return this.idProperty().get();
	}


	public final void setId(final int id) {
		this.idProperty().set(id);
	}


}
