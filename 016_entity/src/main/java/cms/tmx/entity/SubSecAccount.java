package cms.tmx.entity;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Observable row model for one sub-securities account. It is filled either from a
 * PAccount.SubSecAccnt message or by copying another SubSecAccount. Identity is the subSecAccntId,
 * while sort order uses subAccntId.
 */
@Creatable
public class SubSecAccount extends MxChgObj implements Comparable<SubSecAccount> {

	private StringProperty subSecAccntId = new SimpleStringProperty("");

	private StringProperty subSecAccntName = new SimpleStringProperty("");

	/** 资金子账户ID */
	private StringProperty subAccntId = new SimpleStringProperty("");

	/** 外部证券账号 */
	private StringProperty extSecAccntId = new SimpleStringProperty("");

	/** 外部资金账户 */
	private StringProperty extAccntId = new SimpleStringProperty("");

	/** 投资组合ID */
	private StringProperty portfolioId = new SimpleStringProperty("");

	/** 标志 */
	private IntegerProperty flags = new SimpleIntegerProperty();

	/** 状态 */
	private IntegerProperty status = new SimpleIntegerProperty();

	/** 总账账户 */
	private IntegerProperty isZeroAccnt = new SimpleIntegerProperty();

	/** 修改时间 */
	private StringProperty updateTime = new SimpleStringProperty("");

	/** 修改人ID */
	private StringProperty updateUserId = new SimpleStringProperty("");

	private IntegerProperty mainFlag = new SimpleIntegerProperty();

	private StringProperty market = new SimpleStringProperty("");

	private StringProperty marketGrp = new SimpleStringProperty("");

	/** 投资者代码 */
	private StringProperty investorSecId = new SimpleStringProperty("");

	/**
	 * The next three are plain strings, not properties, so bindings never see their changes. Only
	 * newExtSecAccntId is carried over by the copy path, and neither update path touches the two
	 * link fields.
	 */
	private String newExtSecAccntId = "";

	/** 关联外部证券账号 */
	private String linkSecAccntId = "";

	/** 关联资金子账户 */
	private String linkSubAccntId = "";

	/**
	 * Only the message path calls changed(), so listeners are told about server updates but not
	 * about copies from another SubSecAccount. Any other type of argument is ignored.
	 */
	public void update(Object obj) {
		if (obj instanceof PAccount.SubSecAccnt) {
			PAccount.SubSecAccnt subSecAccnt = PAccount.SubSecAccnt.class.cast(obj);
			update(subSecAccnt);
			changed();
		} else if (obj instanceof SubSecAccount) {
			SubSecAccount account = SubSecAccount.class.cast(obj);
			update(account);
		}
	}

	@Override
	public String toString() {
		// investorSecId and market are joined with no separator. For example, "A01" and "SH" give
		// "A01SH".
		return new StringBuilder().append(this.investorSecId.get()).append(this.market.get()).toString();
	}

	/**
	 * Copies every property field from the message. newExtSecAccntId and the link fields keep
	 * their current values.
	 */
	private void update(final PAccount.SubSecAccnt subSecAccnt) {
		setSubSecAccntId(subSecAccnt.getSubSecAccntId());
		setSubSecAccntName(subSecAccnt.getSubSecAccntName());
		setSubAccntId(subSecAccnt.getSubAccntId());
		setExtSecAccntId(subSecAccnt.getExtSecAccntId());
		setExtAccntId(subSecAccnt.getExtAccntId());
		setPortfolioId(subSecAccnt.getPortfolioId());

		setFlags(subSecAccnt.getFlags());
		setStatus(subSecAccnt.getStatus());
		setIsZeroAccnt(subSecAccnt.getIsZeroAccnt());

		setUpdateTime(subSecAccnt.getUpdateTime());
		setUpdateUserId(subSecAccnt.getUpdateUserId());
		setMainFlag(subSecAccnt.getMainFlag());

		setMarket(subSecAccnt.getMarket());
		setMarketGrp(subSecAccnt.getMarketGrp());
		setInvestorSecId(subSecAccnt.getInvestorSecId());
	}

	/**
	 * Same field set as the message path, plus newExtSecAccntId.
	 */
	private void update(SubSecAccount subSecAccnt) {
		setSubSecAccntId(subSecAccnt.getSubSecAccntId());
		setSubSecAccntName(subSecAccnt.getSubSecAccntName());
		setSubAccntId(subSecAccnt.getSubAccntId());
		setExtSecAccntId(subSecAccnt.getExtSecAccntId());
		setExtAccntId(subSecAccnt.getExtAccntId());
		setPortfolioId(subSecAccnt.getPortfolioId());

		setFlags(subSecAccnt.getFlags());
		setStatus(subSecAccnt.getStatus());
		setIsZeroAccnt(subSecAccnt.getIsZeroAccnt());

		setUpdateTime(subSecAccnt.getUpdateTime());
		setUpdateUserId(subSecAccnt.getUpdateUserId());
		setMainFlag(subSecAccnt.getMainFlag());

		setMarket(subSecAccnt.getMarket());
		setMarketGrp(subSecAccnt.getMarketGrp());
		setInvestorSecId(subSecAccnt.getInvestorSecId());
		setNewExtSecAccntId(subSecAccnt.getNewExtSecAccntId());
	}

	/**
	 * Hashes only subSecAccntId, to stay consistent with equals. Changing that id while the object
	 * sits in a hashed collection leaves it under the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((subSecAccntId.get() == null) ? 0 : subSecAccntId.get().hashCode());
		return result;
	}

	/**
	 * Two accounts are equal when their subSecAccntId values match, whatever the other fields
	 * hold. A null id equals only another null id.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SubSecAccount other = (SubSecAccount) obj;
		if (subSecAccntId.get() == null) {
			if (other.subSecAccntId.get() != null) {
				return false;
			}
		} else if (!subSecAccntId.get().equals(other.subSecAccntId.get())) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the value of the {@link #subSecAccntIdProperty() subSecAccntId}
	 * property.
	 *
	 * @param subSecAccntId the new value
	 */
	public final void setSubSecAccntId(final String subSecAccntId) {
		subSecAccntIdProperty().set(subSecAccntId);
	}

	/**
	 * Gets the value of the {@link #subSecAccntIdProperty() subSecAccntId}
	 * property.
	 *
	 * @return the value
	 */
	public final String getSubSecAccntId() {
		return subSecAccntIdProperty().get();
	}

	/** 证券子账户ID */
	public final StringProperty subSecAccntIdProperty() {
		return this.subSecAccntId;
	}

	/**
	 * Sets the value of the {@link #subSecAccntNameProperty() subSecAccntName}
	 * property.
	 *
	 * @param subSecAccntName the new value
	 */
	public final void setSubSecAccntName(final String subSecAccntName) {
		subSecAccntNameProperty().set(subSecAccntName);
	}

	/**
	 * Gets the value of the {@link #subSecAccntNameProperty() subSecAccntName}
	 * property.
	 *
	 * @return the value
	 */
	public final String getSubSecAccntName() {
		return subSecAccntNameProperty().get();
	}

	public final StringProperty subSecAccntNameProperty() {
		return this.subSecAccntName;
	}

	/**
	 * Sets the value of the {@link #subAccntIdProperty() subAccntId} property.
	 *
	 * @param subAccntId the new value
	 */
	public final void setSubAccntId(final String subAccntId) {
		subAccntIdProperty().set(subAccntId);
	}

	/**
	 * Gets the value of the {@link #subAccntIdProperty() subAccntId} property.
	 *
	 * @return the value
	 */
	public final String getSubAccntId() {
		return subAccntIdProperty().get();
	}

	/** 资金子账户ID */
	public final StringProperty subAccntIdProperty() {
		return this.subAccntId;
	}

	/**
	 * Sets the value of the {@link #extSecAccntIdProperty() extSecAccntId}
	 * property.
	 *
	 * @param extSecAccntId the new value
	 */
	public final void setExtSecAccntId(final String extSecAccntId) {
		extSecAccntIdProperty().set(extSecAccntId);
	}

	/**
	 * Gets the value of the {@link #extSecAccntIdProperty() extSecAccntId}
	 * property.
	 *
	 * @return the value
	 */
	public final String getExtSecAccntId() {
		return extSecAccntIdProperty().get();
	}

	/** 外部证券账户ID */
	public final StringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}

	/**
	 * Sets the value of the {@link #extAccntIdProperty() extAccntId} property.
	 *
	 * @param extAccntId the new value
	 */
	public final void setExtAccntId(final String extAccntId) {
		extAccntIdProperty().set(extAccntId);
	}

	/**
	 * Gets the value of the {@link #extAccntIdProperty() extAccntId} property.
	 *
	 * @return the value
	 */
	public final String getExtAccntId() {
		return extAccntIdProperty().get();
	}

	/** 外部资金账户ID */
	public final StringProperty extAccntIdProperty() {
		return this.extAccntId;
	}

	/**
	 * Sets the value of the {@link #portfolioIdProperty() portfolioId}
	 * property.
	 *
	 * @param portfolioId the new value
	 */
	public final void setPortfolioId(final String portfolioId) {
		portfolioIdProperty().set(portfolioId);
	}

	/**
	 * Gets the value of the {@link #portfolioIdProperty() portfolioId}
	 * property.
	 *
	 * @return the value
	 */
	public final String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	/** 投资组合ID */
	public final StringProperty portfolioIdProperty() {
		return this.portfolioId;
	}

	/**
	 * Sets the value of the {@link #flagsProperty() flags} property.
	 *
	 * @param flags the new value
	 */
	public final void setFlags(final int flags) {
		this.flagsProperty().set(flags);
	}

	/**
	 * Gets the value of the {@link #flagsProperty() flags} property.
	 *
	 * @return the value
	 */
	public final int getFlags() {
		return this.flagsProperty().get();
	}

	/** 标志 */
	public final IntegerProperty flagsProperty() {
		return this.flags;
	}

	/**
	 * Sets the value of the {@link #statusProperty() status} property.
	 *
	 * @param status the new value
	 */
	public final void setStatus(final int status) {
		this.statusProperty().set(status);
	}

	/**
	 * Gets the value of the {@link #statusProperty() status} property.
	 *
	 * @return the value
	 */
	public final int getStatus() {
		return this.statusProperty().get();
	}

	/** 状态 */
	public final IntegerProperty statusProperty() {
		return this.status;
	}

	/**
	 * Sets the value of the {@link #isZeroAccntProperty() isZeroAccnt}
	 * property.
	 *
	 * @param isZeroAccnt the new value
	 */
	public final void setIsZeroAccnt(final int isZeroAccnt) {
		this.isZeroAccntProperty().set(isZeroAccnt);
	}

	/**
	 * Gets the value of the {@link #isZeroAccntProperty() isZeroAccnt}
	 * property.
	 *
	 * @return the value
	 */
	public final int getIsZeroAccnt() {
		return this.isZeroAccntProperty().get();
	}

	/** 总账账户 */
	public final IntegerProperty isZeroAccntProperty() {
		return this.isZeroAccnt;
	}

	/**
	 * Sets the value of the {@link #updateTimeProperty() updateTime} property.
	 *
	 * @param updateTime the new value
	 */
	public final void setUpdateTime(final String updateTime) {
		updateTimeProperty().set(updateTime);
	}

	/**
	 * Gets the value of the {@link #updateTimeProperty() updateTime} property.
	 *
	 * @return the value
	 */
	public final String getUpdateTime() {
		return updateTimeProperty().get();
	}

	/** 修改时间 */
	public final StringProperty updateTimeProperty() {
		return this.updateTime;
	}

	public final void setUpdateUserId(final String updateUserId) {
		this.updateUserIdProperty().set(updateUserId);
	}

	public final String getUpdateUserId() {
		return this.updateUserIdProperty().get();
	}

	/** 修改人ID */
	public final StringProperty updateUserIdProperty() {
		return this.updateUserId;
	}

	/**
	 * Sets the value of the {@link #marketProperty() market} property.
	 *
	 * @param market the new value
	 */
	public final void setMarket(final String market) {
		marketProperty().set(market);
	}

	/**
	 * Gets the value of the {@link #marketProperty() market} property.
	 *
	 * @return the value
	 */
	public final String getMarket() {
		return marketProperty().get();
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	/**
	 * Sets the value of the {@link #marketGrpProperty() marketGrp} property.
	 *
	 * @param marketGrp the new value
	 */
	public final void setMarketGrp(final String marketGrp) {
		marketGrpProperty().set(marketGrp);
	}

	/**
	 * Gets the value of the {@link #marketGrpProperty() marketGrp} property.
	 *
	 * @return the value
	 */
	public final String getMarketGrp() {
		return marketGrpProperty().get();
	}

	public final StringProperty marketGrpProperty() {
		return this.marketGrp;
	}

	/**
	 * Sets the value of the {@link #investorSecIdProperty() investorSecId}
	 * property.
	 *
	 * @param investorSecId the new value
	 */
	public final void setInvestorSecId(final String investorSecId) {
		investorSecIdProperty().set(investorSecId);
	}

	/**
	 * Gets the value of the {@link #investorSecIdProperty() investorSecId}
	 * property.
	 *
	 * @return the value
	 */
	public final String getInvestorSecId() {
		return investorSecIdProperty().get();
	}

	/** 投资者代码 */
	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}

	public final IntegerProperty mainFlagProperty() {
		return this.mainFlag;
	}

	public final int getMainFlag() {
		return this.mainFlagProperty().get();
	}

	public final void setMainFlag(final int mainFlag) {
		this.mainFlagProperty().set(mainFlag);
	}

	/**
	 * Orders by subAccntId, not by the equality key. Two unequal accounts that share a subAccntId
	 * compare as 0, so a sorted set keeps only one of them. A null subAccntId on this object
	 * throws.
	 */
	@Override
	public int compareTo(SubSecAccount o) {
		return getSubAccntId().compareTo(o.getSubAccntId());
	}

	public String getNewExtSecAccntId() {
		return newExtSecAccntId;
	}

	public void setNewExtSecAccntId(String newExtSecAccntId) {
		this.newExtSecAccntId = newExtSecAccntId;
	}

	public String getLinkSecAccntId() {
		return linkSecAccntId;
	}

	public void setLinkSecAccntId(String linkSecAccntId) {
		this.linkSecAccntId = linkSecAccntId;
	}

	public String getLinkSubAccntId() {
		return linkSubAccntId;
	}

	public void setLinkSubAccntId(String linkSubAccntId) {
		this.linkSubAccntId = linkSubAccntId;
	}

}
