/*
 * Holds a product's extra asset as observable properties and refreshes them from the protobuf
 * asset message or from another ExtraAsset. The two paths differ. The message path writes type and
 * currency into existing nodes and leaves id alone. The copy path copies id and replaces both node
 * properties.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.product.PProduct;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 外部资产: an asset of a product held outside the trading accounts.
 */
@Creatable
public class ExtraAsset extends MxObject {
	/**
	 * currency and type start null.
	 */
	private ObjectProperty<MxNode> currency = new SimpleObjectProperty<>();
	private StringProperty effectiveTime = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty lastUpdateTime = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty productId = new SimpleStringProperty("");
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<>();
	private StringProperty value = new SimpleStringProperty("");

	@Override
	public void update(Object obj) {
		// Dispatches on the runtime type. Any other object, including null, is ignored.
		if (obj instanceof ExtraAsset) {
			update((ExtraAsset) obj);
		} else if (obj instanceof PProduct.ExtraAsset) {
			update((PProduct.ExtraAsset) obj);
		}
	}

	/**
	 * id is not part of this mapping, so an asset updated from a message keeps the id it already
	 * had, which is empty for a new one.
	 */
	public void update(PProduct.ExtraAsset asset) {
		setName(asset.getAssetName());
		setProductId(asset.getProductId());
		setEffectiveTime(asset.getEffectiveTime());
		setLastUpdateTime(asset.getLastUpdateTime());
		// The net value is stored as its String.valueOf text, so the property holds text, not a
		// number.
		setValue(String.valueOf(asset.getNetValue()));
		// Type and currency codes are written only into nodes that already exist; with no node,
		// the code is dropped.
		if (getType() != null) getType().setRaw(asset.getAssetType());
		if (getCurrency() != null) getCurrency().setRaw(asset.getCurrency());
	}

	/**
	 * Copies the values, not the nodes, so a copy stays independent of the dialog's controls.
	 */
	public void update(ExtraAsset asset) {
		setId(asset.getId());
		setName(asset.getName());
		setProductId(asset.getProductId());
		setEffectiveTime(asset.getEffectiveTime());
		setLastUpdateTime(asset.getLastUpdateTime());
		setValue(asset.getValue());
		// Unlike the message path, a null source node sets this asset's node to null too. Because
		// the property is replaced, listeners on typeProperty and currencyProperty fire.
		setType(asset.getType() == null ? null : asset.getType().clone());
		setCurrency(asset.getCurrency() == null ? null : asset.getCurrency().clone());
	}

	public ObjectProperty<MxNode> currencyProperty() {
		return currency;
	}

	public MxNode getCurrency() {
		return currencyProperty().get();
	}

	public void setCurrency(MxNode currency) {
		currencyProperty().set(currency);
	}

	public StringProperty effectiveTimeProperty() {
		return effectiveTime;
	}

	public String getEffectiveTime() {
		return effectiveTimeProperty().get();
	}

	public void setEffectiveTime(String effectiveTime) {
		effectiveTimeProperty().set(effectiveTime);
	}

	public StringProperty idProperty() {
		return id;
	}

	public String getId() {
		return idProperty().get();
	}

	public void setId(String id) {
		idProperty().set(id);
	}

	public StringProperty lastUpdateTimeProperty() {
		return lastUpdateTime;
	}

	public String getLastUpdateTime() {
		return lastUpdateTimeProperty().get();
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		lastUpdateTimeProperty().set(lastUpdateTime);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return nameProperty().get();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	public StringProperty productIdProperty() {
		return productId;
	}

	public String getProductId() {
		return productIdProperty().get();
	}

	public void setProductId(String productId) {
		productIdProperty().set(productId);
	}

	public ObjectProperty<MxNode> typeProperty() {
		return type;
	}

	public MxNode getType() {
		return typeProperty().get();
	}

	public void setType(MxNode type) {
		typeProperty().set(type);
	}

	public StringProperty valueProperty() {
		return value;
	}

	public String getValue() {
		return valueProperty().get();
	}

	public void setValue(String value) {
		valueProperty().set(value);
	}
}
