/*
 * Singleton order model for unfinished orders; it sets isUnfinishedOrder before the parent's init
 * runs.
 */
package cms.tmx.bond.models;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class XRepoUnfinishedOrderModel extends XRepoOrderModel {

	@Override
	@PostConstruct
	protected void init() {
		isUnfinishedOrder = true;
		super.init();
	}

}
