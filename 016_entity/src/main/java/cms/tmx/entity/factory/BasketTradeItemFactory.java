/*
 * Builds BasketTradeItem objects that start selected and manually selected. Their bs-trade node is
 * cloned from a static "basket_bs" prototype with default "49".
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BasketTradeItemFactory {
	private static MxNode bsTradeNode;
	
	@Inject private MObjFactory of;
	
	@PostConstruct
	public void init() {
		if (bsTradeNode == null)
			bsTradeNode = MxNodeFactory.create("basket_bs", "49");
	}
	public BasketTradeItem create(){
		BasketTradeItem item = new BasketTradeItem();
		item.setBsTrade(bsTradeNode.clone());
		item.setSelected(true);
		item.setManuallySelected(true);
		// A single-argument lambda makes this an invalidation listener, so calUnitWeight reruns
		// whenever the item property is invalidated, for example when a new item is set.
		item.itemProperty().addListener(ob -> item.calUnitWeight());
		return item;
	}
}
