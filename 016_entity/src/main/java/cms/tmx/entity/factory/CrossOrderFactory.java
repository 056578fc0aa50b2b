/*
 * Builds CrossOrder objects whose first and second order statuses are two separate clones of one
 * "etf_order_status" prototype.
 */
package cms.tmx.entity.factory;

import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CrossOrderFactory {
	private MxNode nodeStatus;

	@PostConstruct
	public void init() {
		nodeStatus = MxNodeFactory.create("etf_order_status", "");
	}

	public CrossOrder create() {
		CrossOrder cs = new CrossOrder();
		// Cloning twice keeps the two statuses independent, so setting one never changes the
		// other.
		cs.setFirstOrdStatus(nodeStatus.clone());
		cs.setSecondOrdStatus(nodeStatus.clone());
		return cs;
	}
}
