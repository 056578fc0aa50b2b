/*
 * Builds BasketItem objects whose bs and market nodes are cloned from static prototypes. init
 * creates each prototype only while it is still null, so later init calls keep the first ones.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/** 篮子工厂
 */
@Creatable
@Singleton
public class BasketItemFactory {
	private static MxNode mktNode;
	private static MxNode bsNode;
	
	@Inject private MObjFactory of;
	
	@PostConstruct
	public void init() {
		if (bsNode == null)
			bsNode = MxNodeFactory.create("basket_bs", "0");
		if (mktNode == null)
			mktNode = MxNodeFactory.create("market_code", "");
	}
	
	public BasketItem create() {
		BasketItem item = new BasketItem();
		item.setBs(bsNode.clone());
		item.setMarket(mktNode.clone());
		return item;
	}
}
