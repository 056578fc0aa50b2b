/*
 * Builds CfetsRoutingGrp objects whose routing type is a clone of one static "routing_type"
 * prototype with an empty default. That prototype is reassigned whenever init runs.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.CfetsRoutingGrp;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CfetsRoutingGrpFactory {
	private static MxNode routingTypeNode;
	
	@Inject private MObjFactory of;
	
	@PostConstruct
	public void init() {
		routingTypeNode = MxNodeFactory.create("routing_type", "");
	}
	
	public CfetsRoutingGrp create() {
		CfetsRoutingGrp item = new CfetsRoutingGrp();
		// Cloning keeps each group's routing type separate from the shared prototype.
		item.setRoutingType(routingTypeNode.clone());
		return item;
	}
}
