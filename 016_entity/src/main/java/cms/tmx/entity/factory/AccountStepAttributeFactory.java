/*
 * Builds AccntStepAttribute objects with four code-list fields (off flag, target, instruct type,
 * same-level action) preset from prototype nodes made once in init. Each create call assigns
 * clones, so no two objects share a node.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AccountStepAttributeFactory {
	private MxNode offFlag;
	private MxNode target;
	private MxNode instructType;
	private MxNode sameLevelAction;

	@Inject private MObjFactory of;

	@PostConstruct
	public void init() {
		// The defaults are "2", "1", "1" and "2"; changing one here changes the starting value of
		// every attribute object created afterwards.
		offFlag = MxNodeFactory.create("off_flag", "2");
		target = MxNodeFactory.create("target", "1");
		instructType = MxNodeFactory.create("instruct_type", "1");
		sameLevelAction = MxNodeFactory.create("same_level_action", "2");
	}

	public AccntStepAttribute create() {
		AccntStepAttribute accnt = new AccntStepAttribute();
		accnt.setOffFlag(offFlag.clone());
		accnt.setTarget(target.clone());
		accnt.setInstructType(instructType.clone());
		accnt.setSameLevelAction(sameLevelAction.clone());
		return accnt;
	}
}
