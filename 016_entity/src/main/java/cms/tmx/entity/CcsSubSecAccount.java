/*
 * Holds one sub securities account as observable JavaFX properties on top of SecAccount.
 * update(Object) accepts either a protobuf SubSecAccnt message or another CcsSubSecAccount, copies
 * the fields through a private overload and then calls changed(); other types are ignored.
 * initialize must run first, because both update paths write with setRaw into the status and flag
 * nodes it creates, as well as into the exchange node from the parent class. Equality, hashing and
 * ordering add the sub securities account id to the parent's identity.
 */
package cms.tmx.entity;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class CcsSubSecAccount extends SecAccount implements Comparable<CcsSubSecAccount> {

	private StringProperty subSecAccntId = new SimpleStringProperty("");
	private StringProperty subSecAccntName = new SimpleStringProperty("");
	private StringProperty subAccntId = new SimpleStringProperty("");
	private StringProperty portfolioId = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");
	private ObjectProperty<MxNode> subFlag = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> subStatus = new SimpleObjectProperty<>();
	/**
	 * The zero-account marker here is a plain int that starts at 0 and is copied directly, unlike
	 * the coded node used in the fund-account class.
	 */
	private IntegerProperty isZeroAccnt = new SimpleIntegerProperty(0);
	private StringProperty updateTime = new SimpleStringProperty("");
	private StringProperty updateUserId = new SimpleStringProperty("");
	private IntegerProperty mainFlag = new SimpleIntegerProperty(0);

	@Inject
	private MObjFactory of;

	@PostConstruct
	private void initialize() {
		MxNode node = MxNodeFactory.create("sub_accnt_status", "0");
		this.setSubStatus(node);
		node = MxNodeFactory.create("sub_accnt_flag", "0");
		this.setSubFlag(node);
	}

	@Override
	public void update(Object obj) {
		if (obj instanceof PAccount.SubSecAccnt) {
			PAccount.SubSecAccnt subSecAccnt = PAccount.SubSecAccnt.class.cast(obj);
			this.update(subSecAccnt);
			this.changed();
		} else if (obj instanceof CcsSubSecAccount) {
			CcsSubSecAccount subSecAccnt = CcsSubSecAccount.class.cast(obj);
			update(subSecAccnt);
			this.changed();
		}
	}

	/**
	 * Numeric flags and status become decimal strings for the nodes, so status 1 becomes raw "1",
	 * and the market string is written as the exchange node's raw value. Portfolio name is not set
	 * on this path and keeps its previous value.
	 */
	private void update(PAccount.SubSecAccnt subSecAccnt) {
		this.setSubSecAccntId(subSecAccnt.getSubSecAccntId());
		this.setSubSecAccntName(subSecAccnt.getSubSecAccntName());
		this.setSubAccntId(subSecAccnt.getSubAccntId());
		this.setExtSecAccntId(subSecAccnt.getExtSecAccntId());
		this.setExtAccntId(subSecAccnt.getExtAccntId());
		this.setPortfolioId(subSecAccnt.getPortfolioId());
		this.getSubFlag().setRaw(Integer.toString(subSecAccnt.getFlags()));
		this.getSubStatus().setRaw(Integer.toString(subSecAccnt.getStatus()));
		this.setIsZeroAccnt(subSecAccnt.getIsZeroAccnt());
		this.setUpdateTime(subSecAccnt.getUpdateTime());
		this.setUpdateUserId(subSecAccnt.getUpdateUserId());
		this.setMainFlag(subSecAccnt.getMainFlag());
		this.getExchange().setRaw(subSecAccnt.getMarket());
		this.setMarketGrp(subSecAccnt.getMarketGrp());
		this.setInverstorSecId(subSecAccnt.getInvestorSecId());
	}

	/**
	 * Copies portfolio name as well; the node-backed fields take only the source's raw value, so
	 * each account keeps its own node objects.
	 */
	private void update(CcsSubSecAccount subSecAccnt) {
		this.setSubSecAccntId(subSecAccnt.getSubSecAccntId());
		this.setSubSecAccntName(subSecAccnt.getSubSecAccntName());
		this.setSubAccntId(subSecAccnt.getSubAccntId());
		this.setExtSecAccntId(subSecAccnt.getExtSecAccntId());
		this.setExtAccntId(subSecAccnt.getExtAccntId());
		this.setPortfolioId(subSecAccnt.getPortfolioId());
		this.setPortfolioName(subSecAccnt.getPortfolioName());
		this.getSubFlag().setRaw(subSecAccnt.getSubFlag().getRaw());
		this.getSubStatus().setRaw(subSecAccnt.getSubStatus().getRaw());
		this.setIsZeroAccnt(subSecAccnt.getIsZeroAccnt());
		this.setUpdateTime(subSecAccnt.getUpdateTime());
		this.setUpdateUserId(subSecAccnt.getUpdateUserId());
		this.setMainFlag(subSecAccnt.getMainFlag());
		this.getExchange().setRaw(subSecAccnt.getExchange().getRaw());
		this.setMarketGrp(subSecAccnt.getMarketGrp());
		this.setInverstorSecId(subSecAccnt.getInverstorSecId());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((subSecAccntId.get() == null) ? 0 : subSecAccntId.get().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CcsSubSecAccount other = (CcsSubSecAccount) obj;
		if (subSecAccntId.get() == null) {
			if (other.subSecAccntId.get() != null)
				return false;
		} else if (!subSecAccntId.get().equals(other.subSecAccntId.get()))
			return false;
		return true;
	}

	public final StringProperty subSecAccntIdProperty() {
		return subSecAccntId;
	}

	public final String getSubSecAccntId() {
		return subSecAccntIdProperty().get();
	}

	public final void setSubSecAccntId(final String subSecAccntId) {
		subSecAccntIdProperty().set(subSecAccntId);
	}

	public final StringProperty subSecAccntNameProperty() {
		return subSecAccntName;
	}

	public final String getSubSecAccntName() {
		return subSecAccntNameProperty().get();
	}

	public final void setSubSecAccntName(final String subSecAccntName) {
		subSecAccntNameProperty().set(subSecAccntName);
	}

	public final StringProperty subAccntIdProperty() {
		return subAccntId;
	}

	public final String getSubAccntId() {
		return subAccntIdProperty().get();
	}

	public final void setSubAccntId(final String subAccntId) {
		subAccntIdProperty().set(subAccntId);
	}

	public final StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public final String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public final void setPortfolioId(final String portfolioId) {
		portfolioIdProperty().set(portfolioId);
	}

	public final ObjectProperty<MxNode> subFlagProperty() {
		return subFlag;
	}

	public final MxNode getSubFlag() {
		return subFlagProperty().get();
	}

	public final void setSubFlag(final MxNode subFlag) {
		subFlagProperty().set(subFlag);
	}

	public final ObjectProperty<MxNode> subStatusProperty() {
		return subStatus;
	}

	public final MxNode getSubStatus() {
		return subStatusProperty().get();
	}

	public final void setSubStatus(final MxNode subStatus) {
		subStatusProperty().set(subStatus);
	}

	public final IntegerProperty isZeroAccntProperty() {
		return isZeroAccnt;
	}

	public final int getIsZeroAccnt() {
		return isZeroAccntProperty().get();
	}

	public final void setIsZeroAccnt(final int isZeroAccnt) {
		isZeroAccntProperty().set(isZeroAccnt);
	}

	public final StringProperty updateTimeProperty() {
		return updateTime;
	}

	public final String getUpdateTime() {
		return updateTimeProperty().get();
	}

	public final void setUpdateTime(final String updateTime) {
		updateTimeProperty().set(updateTime);
	}

	public final StringProperty updateUserIdProperty() {
		return updateUserId;
	}

	public final String getUpdateUserId() {
		return updateUserIdProperty().get();
	}

	public final void setUpdateUserId(final String updateUserId) {
		updateUserIdProperty().set(updateUserId);
	}

	public final IntegerProperty mainFlagProperty() {
		return mainFlag;
	}

	public final int getMainFlag() {
		return mainFlagProperty().get();
	}

	public final void setMainFlag(final int mainFlag) {
		mainFlagProperty().set(mainFlag);
	}

	public final StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public final String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public final void setPortfolioName(final String portfolioName) {
		portfolioNameProperty().set(portfolioName);
	}

	@Override
	public int compareTo(CcsSubSecAccount o) {
		// Orders by sub securities account id in natural String order; the subAccntId field plays
		// no part.
		return this.getSubSecAccntId().compareTo(o.getSubSecAccntId());
	}
}
