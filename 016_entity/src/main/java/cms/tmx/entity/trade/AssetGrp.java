/*
 * Keeps an asset group as JavaFX properties, built by the DI container, which calls init after
 * injection. init sets status to true and installs a type node keyed by ASSETGRP_TYPE.
 * update(Object) accepts another AssetGrp or a protobuf AssetGroup, copies its fields and then
 * calls changed(). The status text is derived from the boolean status, and the group's type is
 * carried as a raw code in its own node. compareTo orders groups by the number in their ids, and
 * investorIds is a separate set that neither update path touches.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.assetgroup.PAssetgroupService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.HashSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@SuppressWarnings("restriction")
public class AssetGrp extends MxChgSelObj implements Comparable<Object> {

	private StringProperty id = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty des = new SimpleStringProperty("");
	private StringProperty partyId = new SimpleStringProperty("");
	private StringProperty partyName = new SimpleStringProperty("");
	private StringProperty assetUnit = new SimpleStringProperty("");
	private StringProperty assetUnitId = new SimpleStringProperty("");
	private StringProperty creator = new SimpleStringProperty("");
	private StringProperty createTime = new SimpleStringProperty("");
	private StringProperty updater = new SimpleStringProperty("");
	private StringProperty updateTime = new SimpleStringProperty("");
	/**
	 * Starts as null; only init or setType gives it a node, and both update paths call
	 * getType().setRaw, so they need that node to exist first.
	 */
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<>();
	private BooleanProperty status = new SimpleBooleanProperty();
	private StringProperty statusText = new SimpleStringProperty();
	/**
	 * Not copied by either update path; it changes only through setInvestorIds or the returned
	 * set.
	 */
	private HashSet<String> investorIds = new HashSet<String>();

	/**
	 * Code table key used by init to create the type node.
	 */
	public static final String ASSETGRP_TYPE = "assetgrp_type";

	@PostConstruct
	public void init() {
		status.set(true);
		MxNode node = MxNodeFactory.create(ASSETGRP_TYPE, "");
		setType(node);
	}

	public void update(Object obj) {

		if (obj instanceof AssetGrp) {
			AssetGrp assetGrp = AssetGrp.class.cast(obj);
			this.update(assetGrp);
			// changed() is called only on this dispatch path; calling the public update(AssetGrp)
			// directly copies the fields without it.
			changed();
		} else if (obj instanceof PAssetgroupService.AssetGroup) {
			PAssetgroupService.AssetGroup assetGrp = PAssetgroupService.AssetGroup.class
					.cast(obj);
			this.update(assetGrp);
			changed();
		}
	}

	public void update(AssetGrp assetGrp) {
		this.setId(assetGrp.getId());
		this.setName(assetGrp.getName());
		this.setAssetUnit(assetGrp.getAssetUnit());
		this.setDes(assetGrp.getDes());
		this.setCreator(assetGrp.getCreator());
		this.setCreateTime(assetGrp.getCreateTime());
		this.setUpdater(assetGrp.getUpdater());
		this.setUpdateTime(assetGrp.getUpdateTime());
		this.setPartyId(assetGrp.getPartyId());
		this.setPartyName(assetGrp.getPartyName());
		this.setStatus(assetGrp.isStatus());
		this.setAssetUnitId(assetGrp.getAssetUnitId());
		// The text follows the source's boolean: true gives "启用", false gives "停用".
		this.setStatusText(assetGrp.isStatus() ? "启用" : "停用");
		// Only the raw code is copied into this object's own node, so the two groups keep separate
		// type nodes; the source's type must not be null.
		this.getType().setRaw(assetGrp.getType().getRaw());
	}

	/**
	 * The message path sets no partyName, assetUnit or assetUnitId, so those keep their previous
	 * values.
	 */
	private void update(PAssetgroupService.AssetGroup assetGrp) {
		this.setId(assetGrp.getAssetGroupId());
		this.setName(assetGrp.getAssetGroupName());
		this.setDes(assetGrp.getDesc());
		this.setCreator(assetGrp.getCreator());
		this.setCreateTime(assetGrp.getCreateTime());
		this.setUpdater(assetGrp.getLastUpdater());
		this.setUpdateTime(assetGrp.getLastUpdateTime());
		this.setPartyId(assetGrp.getPartyId());
		this.setStatus(assetGrp.getStatus());
		this.setStatusText(assetGrp.getStatus() ? "启用" : "停用");
		// The asset type's enum number becomes the raw code as a decimal string, e.g. number 2
		// gives "2".
		this.getType().setRaw(Integer.toString(assetGrp.getAssetType().getNumber()));
	}

	/**
	 * Orders by the number after the id's first character, e.g. "G12" before "G30". It returns 0
	 * for two objects whose ids have the same number, and a non-numeric or empty id throws.
	 */
	@Override
	public int compareTo(Object o) {
		if (this == o)
			return 0;
		// A null or non-AssetGrp argument returns -1, placing this group before it.
		if (o == null || !(o instanceof AssetGrp))
			return -1;
		AssetGrp u = (AssetGrp) o;
		return Integer.compare(Integer.parseInt(this.getId().substring(1)), Integer.parseInt(u.getId().substring(1)));
	}

	public final StringProperty idProperty() {
		return this.id;
	}

	public final String getId() {
		return this.idProperty().get();
	}

	public final void setId(final String id) {
		this.idProperty().set(id);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final StringProperty partyIdProperty() {
		return this.partyId;
	}

	public final String getPartyId() {
		return this.partyIdProperty().get();
	}

	public final void setPartyId(final String partyId) {
		this.partyIdProperty().set(partyId);
	}

	public final StringProperty partyNameProperty() {
		return this.partyName;
	}

	public final String getPartyName() {
		return this.partyNameProperty().get();
	}

	public final void setPartyName(final String partyName) {
		this.partyNameProperty().set(partyName);
	}

	public final ObjectProperty<MxNode> typeProperty() {
		return this.type;
	}

	public final MxNode getType() {
		return this.typeProperty().get();
	}

	public final void setType(final MxNode type) {
		this.typeProperty().set(type);
	}

	public final StringProperty assetUnitProperty() {
		return this.assetUnit;
	}

	public final String getAssetUnit() {
		return this.assetUnitProperty().get();
	}

	public final void setAssetUnit(final String assetUnit) {
		this.assetUnitProperty().set(assetUnit);
	}

	public final StringProperty creatorProperty() {
		return this.creator;
	}

	public final String getCreator() {
		return this.creatorProperty().get();
	}

	public final void setCreator(final String creator) {
		this.creatorProperty().set(creator);
	}

	public final StringProperty createTimeProperty() {
		return this.createTime;
	}

	public final String getCreateTime() {
		return this.createTimeProperty().get();
	}

	public final void setCreateTime(final String createTime) {
		this.createTimeProperty().set(createTime);
	}

	public final StringProperty updaterProperty() {
		return this.updater;
	}

	public final String getUpdater() {
		return this.updaterProperty().get();
	}

	public final void setUpdater(final String updater) {
		this.updaterProperty().set(updater);
	}

	public final StringProperty updateTimeProperty() {
		return this.updateTime;
	}

	public final String getUpdateTime() {
		return this.updateTimeProperty().get();
	}

	public final void setUpdateTime(final String updateTime) {
		this.updateTimeProperty().set(updateTime);
	}

	/**
	 * @return the des
	 */
	public final StringProperty desProperty() {
		return this.des;
	}

	/**
	 * @return the des
	 */
	public final String getDes() {
		return this.desProperty().get();
	}

	/**
	 * @param des
	 *            the des to set
	 */
	public final void setDes(final String des) {
		this.desProperty().set(des);
	}

	public final BooleanProperty statusProperty() {
		return this.status;
	}

	public final boolean isStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final boolean status) {
		this.statusProperty().set(status);
	}

	public final StringProperty statusTextProperty() {
		return this.statusText;
	}

	public final String getStatusText() {
		return this.statusTextProperty().get();
	}

	public final void setStatusText(final String statusText) {
		this.statusTextProperty().set(statusText);
	}

	@Override
	public String toString() {
		// Returns the name, the empty default until one is set.
		return name.get();
	}

	/**
	 * @return the assetUnitId
	 */
	public final StringProperty assetUnitIdProperty() {
		return this.assetUnitId;
	}

	/**
	 * @return the assetUnitId
	 */
	public final String getAssetUnitId() {
		return this.assetUnitIdProperty().get();
	}

	/**
	 * @param assetUnitId
	 *            the assetUnitId to set
	 */
	public final void setAssetUnitId(final String assetUnitId) {
		this.assetUnitIdProperty().set(assetUnitId);
	}

	/**
	 * Returns the live set, so callers' additions and removals change this group's contents.
	 */
	public HashSet<String> getInvestorIds() {
		return investorIds;
	}

	public void setInvestorIds(HashSet<String> investorIds) {
		this.investorIds = investorIds;
	}

	/**
	 * Each call builds a new property holding the name as it is at that moment, so it does not
	 * follow later changes to name.
	 */
	public StringProperty showNameProperty() {
		return new SimpleStringProperty(getName());
	}
}
