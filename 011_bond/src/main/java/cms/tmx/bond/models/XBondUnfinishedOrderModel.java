/*
 * Singleton order model that sets isUnfinishedOrder to true before running the inherited
 * initialisation.
 */
package cms.tmx.bond.models;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class XBondUnfinishedOrderModel extends XBondOrderModel {

	@Override
	@PostConstruct
	protected void init() {
		// 区分是否是未完成订单
		isUnfinishedOrder = true;
		super.init();
	}
}
