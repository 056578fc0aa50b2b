/*
 * Builds CfetsLeg objects, then sets cloned leg side, clearing method and settle type nodes. The
 * leg comes from the injected of.create call instead of a constructor.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.CfetsLeg;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CfetsLegFactory {
	private static MxNode legSideNode;
	private static MxNode legClearingMethodNode;
	private static MxNode legSettlTypeNode;
	
	@Inject private MObjFactory of;
	
	/**
	 * The static prototypes are rebuilt each time init runs. Legs made earlier keep the clones
	 * they already hold.
	 */
	@PostConstruct
	public void init() {
		legSideNode = MxNodeFactory.create("side", "");
		legClearingMethodNode = MxNodeFactory.create("clearing_method", "");
		legSettlTypeNode = MxNodeFactory.create("settl_type", "");
	}
	
	public CfetsLeg create() {
		CfetsLeg item = of.create(CfetsLeg.class);
		item.setLegSide(legSideNode.clone());
		item.setLegClearingMethod(legClearingMethodNode.clone());
		item.setLegSettlType(legSettlTypeNode.clone());
		return item;
	}
}
