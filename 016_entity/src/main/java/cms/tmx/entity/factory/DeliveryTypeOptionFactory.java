/*
 * Builds DeliveryTypeOption objects whose direction and option type are clones of static
 * prototypes from the "side" and "delivery_type" lists, both empty by default.
 * CfetsBondMarketDealFactory calls create once for each new deal.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.DeliveryTypeOption;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DeliveryTypeOptionFactory {
	//交割选择权方向
	private static MxNode deliveryOptionDirectionNode;
	//交割选择权类型
	private static MxNode deliveryTypeOptionNode;
	
	@Inject private MObjFactory of;
	
	@PostConstruct
	public void init() {
		// The direction reuses the general "side" list rather than a list of its own.
		deliveryOptionDirectionNode = MxNodeFactory.create("side", "");
		deliveryTypeOptionNode = MxNodeFactory.create("delivery_type", "");
	}
	
	public DeliveryTypeOption create() {
		DeliveryTypeOption item = new DeliveryTypeOption();
		item.setDeliveryOptionDirection(deliveryOptionDirectionNode.clone());
		item.setDeliveryTypeOption(deliveryTypeOptionNode.clone());
		return item;
	}
	
}
