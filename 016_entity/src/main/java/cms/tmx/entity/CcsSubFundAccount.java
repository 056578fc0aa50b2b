/*
 * Holds one sub fund account as observable JavaFX properties on top of the fields of
 * CcsFundAccount, so views can bind to them. Data arrives through update(Object), which picks a
 * private overload by runtime type: a protobuf SubFundAccnt message, another CcsSubFundAccount, or
 * a CashAccnt. The three MxNode properties must be created by init before any update runs, because
 * the update paths write into the existing nodes with setRaw rather than replacing them. Equality,
 * hashing and ordering add the sub account id to whatever the parent class compares.
 */
package cms.tmx.entity;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsSubFundAccount extends CcsFundAccount implements Comparable<CcsSubFundAccount> {
	private static final Logger logger = LogManager.getLogger(CcsSubFundAccount.class);
	/**
	 * Starts as an empty string, so getSubAccntId and compareTo see "" rather than null until a
	 * value is set.
	 */
	private StringProperty subAccntId = new SimpleStringProperty("");
	private StringProperty subAccntName = new SimpleStringProperty("");
	private StringProperty portfolioId = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");
	private StringProperty parentExtAccntId = new SimpleStringProperty("");
	private StringProperty parentSubAccntId = new SimpleStringProperty("");
	private ObjectProperty<MxNode> subFlag = new SimpleObjectProperty<>();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((subAccntId.get() == null) ? 0 : subAccntId.get().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Because of the exact class check, a CcsSubFundAccount never equals an instance of any
		// other class, even one whose parent fields match.
		if (getClass() != obj.getClass())
			return false;
		CcsSubFundAccount other = (CcsSubFundAccount) obj;
		if (subAccntId.get() == null) {
			if (other.subAccntId.get() != null)
				return false;
		} else if (!subAccntId.get().equals(other.subAccntId.get()))
			return false;
		return true;
	}

	private ObjectProperty<MxNode> subStatus = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> isZeroAccnt = new SimpleObjectProperty<>();
	private DoubleProperty subFrozenAmount = new SimpleDoubleProperty();

	@Inject
	private MObjFactory of;

	@PostConstruct
	private void init() {
		MxNode node = MxNodeFactory.create("sub_accnt_status", "0");
		this.setSubStatus(node);
		node = MxNodeFactory.create("sub_accnt_flag", "0");
		this.setSubFlag(node);
		node = MxNodeFactory.create("sub_is_zero_accnt", "0");
		this.setIsZeroAccnt(node);
	}

	@Override
	public void update(Object obj) {
		if (obj instanceof PAccount.SubFundAccnt) {
			PAccount.SubFundAccnt subFundAccnt = PAccount.SubFundAccnt.class.cast(obj);
			this.update(subFundAccnt);
			try {
				// The extra payload is a protobuf Any; unpack throws
				// InvalidProtocolBufferException when it holds a different message type, in which
				// case only the balance fields are skipped and the identity fields already written
				// stay.
				PCcsExtra.CcsSubFundAccntExtra ccsExFundAccnt = subFundAccnt.getObject().unpack(PCcsExtra.CcsSubFundAccntExtra.class);
				PCcsExtra.CcsFundAccnt ccsFundAccnt = PCcsExtra.CcsFundAccnt.class.cast(ccsExFundAccnt.getFundAccnt());
				this.update(ccsFundAccnt);
			} catch (InvalidProtocolBufferException e) {
				logger.error(new StringBuilder("投组二级资金账号获取资金明细失败").append(e.getMessage()).toString());
			}
			// Listeners are notified even when the unpack failed, so they can see a partly updated
			// account.
			this.changed();
		} else if (obj instanceof CcsSubFundAccount) {
			CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(obj);
			this.update(subFundAccnt);
			this.changed();
		} else if (obj instanceof CashAccnt) {
			this.update(CashAccnt.class.cast(obj));
		}
	}

	/**
	 * The parent external id is written both as parentId and parentExtAccntId, and the external id
	 * both as the current and the old id. Numeric codes become decimal strings before setRaw, so
	 * flags 3 becomes raw "3".
	 */
	private void update(PAccount.SubFundAccnt subFundAccnt) {
		this.setParentId(subFundAccnt.getParentExtAccntId());
		this.setExtAccntId(subFundAccnt.getExtAccntId());
		this.setOldExtAccntId(subFundAccnt.getExtAccntId());
		this.setCurrencyId(subFundAccnt.getCurrencyId());
		this.setInvestId(subFundAccnt.getInvestorId());
		this.setCounterId(subFundAccnt.getTradePlatformId());
		this.setSubAccntId(subFundAccnt.getSubAccntId());
		this.setSubAccntName(subFundAccnt.getSubAccntName());
		this.setPortfolioId(subFundAccnt.getPortfolioId());
		this.setParentExtAccntId(subFundAccnt.getParentExtAccntId());
		this.setParentSubAccntId(subFundAccnt.getParentSubAccntId());
		this.getSubFlag().setRaw(Integer.toString(subFundAccnt.getFlags()));
		this.getSubStatus().setRaw(Integer.toString(subFundAccnt.getStatus()));
		this.getIsZeroAccnt().setRaw(Integer.toString(subFundAccnt.getIsZeroAccnt()));
	}

	/**
	 * The coded nodes keep their own objects and take only the source's raw value, so the two
	 * accounts never share a node. Portfolio name is filled only on this path, not on the protobuf
	 * one.
	 */
	private void update(CcsSubFundAccount subFundAccnt) {
		this.setSubAccntId(subFundAccnt.getSubAccntId());
		this.setSubAccntName(subFundAccnt.getSubAccntName());
		this.setCurrencyId(subFundAccnt.getCurrencyId());
		this.setPortfolioId(subFundAccnt.getPortfolioId());
		this.setPortfolioName(subFundAccnt.getPortfolioName());
		this.setParentExtAccntId(subFundAccnt.getParentExtAccntId());
		this.setParentSubAccntId(subFundAccnt.getParentSubAccntId());
		this.setParentId(subFundAccnt.getParentId());
		this.setExtAccntId(subFundAccnt.getExtAccntId());
		this.setInvestId(subFundAccnt.getInvestId());
		this.setAssetAmt(subFundAccnt.getAssetAmt());
		this.setAvailable(subFundAccnt.getAvailable());
		// The HK available amount is copied from the source's separate HK field.
		this.setHkAvailable(subFundAccnt.getHkAvailable());
		this.setWithdrawQuota(subFundAccnt.getWithdrawQuota());
		this.setSubFrozenAmount(subFundAccnt.getSubFrozenAmount());
		this.getSubFlag().setRaw(subFundAccnt.getSubFlag().getRaw());
		this.getSubStatus().setRaw(subFundAccnt.getSubStatus().getRaw());
		this.getIsZeroAccnt().setRaw(subFundAccnt.getIsZeroAccnt().getRaw());
		this.setTradingDay(subFundAccnt.getTradingDay());
	}

	/**
	 * Fills the balance fields from the unpacked extra message; its frozen amount goes into
	 * subFrozenAmount.
	 */
	private void update(PCcsExtra.CcsFundAccnt ccsFundAccnt) {
		this.setAvailable(ccsFundAccnt.getAvailable());
		this.setHkAvailable(ccsFundAccnt.getHkAvailable());
		this.setSubFrozenAmount(ccsFundAccnt.getFrozenAmount());
		this.setTradingDay(ccsFundAccnt.getTradingDay());
		this.setWithdrawQuota(ccsFundAccnt.getWithdrawQuota());
		this.setPreBalance(ccsFundAccnt.getPreBalance());
		this.setCurrency(ccsFundAccnt.getCurrency());
	}

	/**
	 * Marks the stored cash account id as newly assigned and keeps the id given by the CashAccnt.
	 */
	private void update(CashAccnt fundAccnt) {
		this.setNewAccntIdFlag(true);
		this.setNewCashAccntId(fundAccnt.getCashAccntId());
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

	public final StringProperty subAccntNameProperty() {
		return subAccntName;
	}

	public final String getSubAccntName() {
		return subAccntNameProperty().get();
	}

	public final void setSubAccntName(final String subAccntName) {
		subAccntNameProperty().set(subAccntName);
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

	public final StringProperty parentSubAccntIdProperty() {
		return parentSubAccntId;
	}

	public final String getParentSubAccntId() {
		return parentSubAccntIdProperty().get();
	}

	public final void setParentSubAccntId(final String parentSubAccntId) {
		parentSubAccntIdProperty().set(parentSubAccntId);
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

	public final ObjectProperty<MxNode> isZeroAccntProperty() {
		return isZeroAccnt;
	}

	public final MxNode getIsZeroAccnt() {
		return isZeroAccntProperty().get();
	}

	public final void setIsZeroAccnt(final MxNode isZeroAccnt) {
		isZeroAccntProperty().set(isZeroAccnt);
	}

	public final DoubleProperty subFrozenAmountProperty() {
		return subFrozenAmount;
	}

	public final double getSubFrozenAmount() {
		return subFrozenAmountProperty().get();
	}

	public final void setSubFrozenAmount(final double subFrozenAmount) {
		subFrozenAmountProperty().set(subFrozenAmount);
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
	public int compareTo(CcsSubFundAccount o) {
		// Orders by sub account id in natural String order, so "A10" sorts before "A2".
		return this.getSubAccntId().compareTo(o.getSubAccntId());
	}

	public final StringProperty parentExtAccntIdProperty() {
		return parentExtAccntId;
	}

	public final String getParentExtAccntId() {
		return parentExtAccntIdProperty().get();
	}

	public final void setParentExtAccntId(final String parentExtAccntId) {
		parentExtAccntIdProperty().set(parentExtAccntId);
	}
}
