/*
 * Basket variant of the portfolio distribution model: after injection it installs its own
 * listeners, one on positions that does nothing and one on portfolios that calls checkSingle. Both
 * fields are set when the object is constructed, so they are non-null when init runs.
 */
package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.instructions.models.portfolio.InstrPortfoDistributionModel;

import javafx.beans.InvalidationListener;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 下级代理组合-篮子
 */
@Creatable
public class InstrPortfoBsktDistributionModel extends InstrPortfoDistributionModel {

	@PostConstruct
	private void init() {
		setLstPosition(lstPosition);
		setLstPotfolio(lstPotfolio);
	}

	protected InvalidationListener lstPosition = ob -> {};

	protected InvalidationListener lstPotfolio = ob -> checkSingle();

}
