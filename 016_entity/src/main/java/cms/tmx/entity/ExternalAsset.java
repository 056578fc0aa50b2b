/*
 * Holds one external asset's ID and name as bindable JavaFX properties, plus investor and
 * trade-platform IDs as plain strings, all filled from a PHierarchy.ExternalAsset message.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.hierarchy.PHierarchy;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ExternalAsset {
	
	private StringProperty id = new SimpleStringProperty("");//外部资产ID
	private StringProperty name = new SimpleStringProperty("");//外部资产名称
	private IntegerProperty type = new SimpleIntegerProperty();//外部资产类型
	/**
	 * These two are plain fields rather than properties, so unlike id and name, changing them
	 * notifies no listener.
	 */
	private String investorId = "";//投资者id
	private String tradePlatformId = "";//成交平台id

	//更新
	public void update(PHierarchy.ExternalAsset exter){
		// The type is not copied from the message, so it keeps 0 or whatever setType last stored.
		this.setId(exter.getExtAssetId());
		this.setName(exter.getExtAssetName());
		this.setInvestorId(exter.getInvestorId());
		this.setTradePlatformId(exter.getTradePlatformId());
	}

	@Override
	public String toString() {
		// The string form is the ID alone, so assets that share an ID print identically.
		return this.getId();
	}

	public final StringProperty idProperty() {
		return id;
	}
	public final String getId() {
		return idProperty().get();
	}
	public final void setId(String id) {
		idProperty().set(id);
	}
	public final StringProperty nameProperty() {
		return name;
	}
	public final String getName() {
		return nameProperty().get();
	}
	public final void setName(String name) {
		nameProperty().set(name);
	}
	public final IntegerProperty typeProperty() {
		return type;
	}
	public final int getType() {
		return typeProperty().get();
	}
	public final void setType(int type) {
		typeProperty().set(type);
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}
}
