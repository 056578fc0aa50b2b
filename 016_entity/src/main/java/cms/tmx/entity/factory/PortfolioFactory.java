package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Portfolio;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Several prototypes are built with a non-empty second argument. Every clone starts from those
 * arguments.
 */
@Singleton
@Creatable
public class PortfolioFactory {
	private MxNode nodeStatus;
	private MxNode nodeFtype;
	private MxNode nodeType;
	private MxNode validityPeriod;
	@Inject
	private MObjFactory of;
	@PostConstruct
	public void init() {
		nodeStatus = MxNodeFactory.create("post_status", "1");
		nodeFtype = MxNodeFactory.create("financingCategory", "");
		nodeType = MxNodeFactory.create("portfolioType", "1");
		validityPeriod = MxNodeFactory.create("portfolioValidityPeriod", "-1");
	}
	/**
	 * Each portfolio gets its own clones. Changing one never touches the prototype or another
	 * portfolio.
	 */
	public Portfolio create() {
		Portfolio portfolio = new Portfolio();
        portfolio.setStatus(nodeStatus.clone());
        portfolio.setFtype(nodeFtype.clone());
        portfolio.setType(nodeType.clone());
        portfolio.setToPeriod(validityPeriod.clone());
		return portfolio;
	}
}
