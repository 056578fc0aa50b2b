/*
 * Variant of the instruction distribution model that ignores position invalidations and reruns
 * checkSingle whenever portfolio data invalidates.
 */
package cms.tmx.instructions.models.portfolio;

import javafx.beans.InvalidationListener;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/***
 * 投资组比例模型
 * 过滤掉单个代码交易的委托
 */
@Creatable
public class InstrPortfoBsktDistributionModel extends InstrPortfoDistributionModel {

	/**
	 * Runs after construction, when both listener fields are already initialized, so non-null
	 * lambdas are passed to the setters.
	 */
	@PostConstruct
	private void init() {
		setLstPosition(lstPosition);
		setLstPotfolio(lstPotfolio);
	}

	protected InvalidationListener lstPosition = ob -> {
	};

	protected InvalidationListener lstPotfolio = ob -> checkSingle();

}
