/*
 * Builds ClearingNewStep objects whose step type and current status are clones of two prototypes.
 * init makes both through MxNodeFactory.createNew from "clearing_type" and "clearing_cur_status".
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.ClearingNewStep;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ClearingNewStepFactory {
	private MxNode stepType;
	private MxNode currStatus;
	
	@Inject protected MObjFactory of;
	
	@PostConstruct
	public void init() {
		// These are the same list names ClearingStepFactory uses, but built with createNew instead
		// of create.
		stepType = MxNodeFactory.createNew("clearing_type", "");
		currStatus = MxNodeFactory.createNew("clearing_cur_status", "");
	}
	public ClearingNewStep create(){
		ClearingNewStep item = new ClearingNewStep();
		item.setStepType(stepType.clone());
		item.setCurrStatus(currStatus.clone());
		return item;
	}
}
