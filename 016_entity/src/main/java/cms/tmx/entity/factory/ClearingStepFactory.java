/*
 * Builds ClearingStep objects whose step type and current status are cloned from two prototypes.
 * init builds them with MxNodeFactory.create from "clearing_type" and "clearing_cur_status", both
 * with empty defaults, so create must follow init.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.ClearingStep;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ClearingStepFactory {
	private MxNode stepType;
	private MxNode currStatus;
	
	@Inject protected MObjFactory of;
	
	@PostConstruct
	public void init() {
		stepType = MxNodeFactory.create("clearing_type", "");
		currStatus = MxNodeFactory.create("clearing_cur_status", "");
	}
	public ClearingStep create(){
		ClearingStep item = new ClearingStep();
		item.setStepType(stepType.clone());
		item.setCurrStatus(currStatus.clone());
		return item;
	}
}
