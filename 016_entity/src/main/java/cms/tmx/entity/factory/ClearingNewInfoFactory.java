/*
 * Builds ClearingNewInfo objects whose system status is cloned from one prototype. That prototype
 * is made in init by MxNodeFactory.createNew, not create, from the "clearingnew_sys_status" list
 * with an empty default.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.ClearingNewInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ClearingNewInfoFactory {
	
	private MxNode sysStatus;
	
	@Inject protected MObjFactory of;
	
	@PostConstruct
	public void init() {
		sysStatus = MxNodeFactory.createNew("clearingnew_sys_status", "");
	}
	public ClearingNewInfo create(){
		ClearingNewInfo item = new ClearingNewInfo();
		item.setSysStatus(sysStatus.clone());
		return item;
	}
}
