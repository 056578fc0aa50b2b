/*
 * Builds ClearingInfo objects whose system status is cloned from one "clearing_sys_status"
 * prototype with an empty default, created in init after injection.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.ClearingInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ClearingInfoFactory {
	private MxNode sysStatus;
	
	@Inject protected MObjFactory of;
	
	@PostConstruct
	public void init() {
		sysStatus = MxNodeFactory.create("clearing_sys_status", "");
	}
	public ClearingInfo create(){
		ClearingInfo item = new ClearingInfo();
		// A per-item clone keeps status edits on one record away from the prototype.
		item.setSysStatus(sysStatus.clone());
		return item;
	}
}
