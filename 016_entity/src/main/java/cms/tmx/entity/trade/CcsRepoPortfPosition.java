/*
 * Extends the repo position with portfolio fields and two sub-account fields, all held as JavaFX
 * string properties. These are filled either from a SubPosition message or by copying another
 * instance. update(Object) dispatches on the argument's runtime type and hands every other type to
 * the parent's update unchanged.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PPositionService;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 
 * <p>Title: CcsRepoPortfPosition</p>
 * <p>Description: 对应(report_msg)PPosition|ExtPosition|SubPosition and(extra)CcsSubPositionExtra and ccas_msg.CcsRepoPosition</p>
 *
 */
public class CcsRepoPortfPosition extends CcsRepoPosition {

	/**
	 * All four string properties start as "", so their getters return an empty string rather than
	 * null until an update sets them.
	 */
	private StringProperty portfolioId = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");

	private StringProperty subAccntId = new SimpleStringProperty(""); // 实际层级子账户
	private StringProperty subSecAccntId = new SimpleStringProperty(""); // 虚拟层级子账户
	
	public CcsRepoPortfPosition(){}
	
	/**
	 * A SubPosition gets the sub-position fields and the parent's handling. Another
	 * CcsRepoPortfPosition runs the parent copy first and then takes portfolio id and name.
	 * Anything else goes straight to the parent.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof PPositionService.SubPosition) {
			PPositionService.SubPosition position = PPositionService.SubPosition.class.cast(obj);
			update(position);
			super.update(obj);
		} else if (obj instanceof CcsRepoPortfPosition) {
			super.update(obj);
			CcsRepoPortfPosition pos = CcsRepoPortfPosition.class.cast(obj);
			update(pos);
		} else {
			super.update(obj);
		}
	}
	
	/**
	 * Copies only portfolio id and name; the two sub-account ids keep whatever values this
	 * instance already had.
	 */
	private void update(CcsRepoPortfPosition po) {
		setPortfolioId(po.getPortfolioId());
		setPortfolioName(po.getPortfolioName());
	}
	
	/**
	 * CcsRepoPortfPosition提供subPosition的update接口
	 * @param sp
	 */
	private void update(PPositionService.SubPosition sp) {
		// The parent's handling runs before the portfolio fields are written. The message's
		// portfolio name is never read here, so portfolioName keeps its previous value on this
		// path.
		super.update(sp);
		setPortfolioId(sp.getPortfolioId());
		setSubAccntId(sp.getSubAccntId());
		setSubSecAccntId(sp.getSubSecAccntId());
	}

	/**
	 * @return the portfolioId
	 */
	public final StringProperty portfolioIdProperty() {
		return this.portfolioId;
	}

	/**
	 * @return the portfolioId
	 */
	@Override
	public final String getPortfolioId() {
		return this.portfolioIdProperty().get();
	}

	/**
	 * @param portfolioId
	 *            the portfolioId to set
	 */
	@Override
	public final void setPortfolioId(String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	/**
	 * @return the portfolioName
	 */
	public final StringProperty portfolioNameProperty() {
		return this.portfolioName;
	}

	/**
	 * @return the portfolioName
	 */
	@Override
	public final String getPortfolioName() {
		return this.portfolioNameProperty().get();
	}

	/**
	 * @param portfolioName
	 *            the portfolioName to set
	 */
	@Override
	public final void setPortfolioName(String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}

	/**
	 * @return the subAccntId
	 */
	public final StringProperty subAccntIdProperty() {
		return this.subAccntId;
	}

	/**
	 * @return the subAccntId
	 */
	public final String getSubAccntId() {
		return this.subAccntIdProperty().get();
	}

	/**
	 * @param subAccntId
	 *            the subAccntId to set
	 */
	public final void setSubAccntId(String subAccntId) {
		this.subAccntIdProperty().set(subAccntId);
	}

	/**
	 * @return the subSecAccntId
	 */
	public final StringProperty subSecAccntIdProperty() {
		return this.subSecAccntId;
	}

	/**
	 * @return the subSecAccntId
	 */
	public final String getSubSecAccntId() {
		return this.subSecAccntIdProperty().get();
	}

	/**
	 * @param subSecAccntId
	 *            the subSecAccntId to set
	 */
	public final void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntIdProperty().set(subSecAccntId);
	}

}
