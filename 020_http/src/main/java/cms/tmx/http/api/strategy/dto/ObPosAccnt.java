package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.base.AccntLevel;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 投资者账号.
 *
 */
public class ObPosAccnt extends MxObject {
	// 交易账户类型.
	private AccntType accntType;
	// 账户级别.
	private AccntLevel accntLevel;
	// 账户id.
	private String accntId;
	// 资金账户
	private String cashAccntId = "";
	// 关联资金账户.
	private String linkCashAccntId;
	// 证券账户
	private String secAccntId;
	// 关联证券账户.
	private String linkSecAccntId;
	// 所属投资组合.
	private StringProperty portfolioId = new SimpleStringProperty("");

	/**
	 * Accepts a PosAccnt or another ObPosAccnt and ignores anything else, including null. Only
	 * portfolioId and secAccntId are copied, and the other account fields keep their values.
	 */
	public void update(Object obj) {
		if (obj instanceof PosAccnt) {
			PosAccnt posAccnt = PosAccnt.class.cast(obj);
			update(posAccnt);
		} else if (obj instanceof ObPosAccnt) {
			ObPosAccnt posAccnt = ObPosAccnt.class.cast(obj);
			update(posAccnt);
		}
	}

	/**
	 * Only the portfolio and securities account are taken from the source, while the account type,
	 * level, id, cash account and link ids are left unchanged.
	 */
	private void update(PosAccnt po) {
		setPortfolioId(po.getPortfolioId());
		setSecAccntId(po.getSecAccntId());
	}

	private void update(ObPosAccnt po) {
		setPortfolioId(po.getPortfolioId());
		setSecAccntId(po.getSecAccntId());
	}

	/**
	 * @return the accntLevel
	 */
	public AccntLevel getAccntLevel() {
		return accntLevel;
	}

	/**
	 * @param accntLevel the accntLevel to set
	 */
	public void setAccntLevel(AccntLevel accntLevel) {
		this.accntLevel = accntLevel;
	}

	/**
	 * @return the accntType
	 */
	public AccntType getAccntType() {
		return accntType;
	}

	/**
	 * @param accntType the accntType to set
	 */
	public void setAccntType(AccntType accntType) {
		this.accntType = accntType;
	}

	/**
	 * @return the accntId
	 */
	public String getAccntId() {
		return accntId;
	}

	/**
	 * @param accntId the accntId to set
	 */
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	/**
	 * @return the cashAccntId
	 */
	public String getCashAccntId() {
		return cashAccntId;
	}

	/**
	 * @param cashAccntId the cashAccntId to set
	 */
	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}

	/**
	 * @return the linkCashAccntId
	 */
	public String getLinkCashAccntId() {
		return linkCashAccntId;
	}

	/**
	 * @param linkCashAccntId the linkCashAccntId to set
	 */
	public void setLinkCashAccntId(String linkCashAccntId) {
		this.linkCashAccntId = linkCashAccntId;
	}

	/**
	 * @return the secAccntId
	 */
	public String getSecAccntId() {
		return secAccntId;
	}

	/**
	 * @param secAccntId the secAccntId to set
	 */
	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	/**
	 * @return the linkSecAccntId
	 */
	public String getLinkSecAccntId() {
		return linkSecAccntId;
	}

	/**
	 * @param linkSecAccntId the linkSecAccntId to set
	 */
	public void setLinkSecAccntId(String linkSecAccntId) {
		this.linkSecAccntId = linkSecAccntId;
	}

	public final StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public final String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public final void setPortfolioId(String portfolioId) {
		portfolioIdProperty().set(portfolioId);
	}

}
