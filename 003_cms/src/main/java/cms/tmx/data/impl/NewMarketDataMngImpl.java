/*
 * Gives a subscribe/unsubscribe interface over MarketDataMngImpl's shared items. sub subscribes
 * with the unsub flag set, so canUnsub is left as it is, and unsub sends only refs whose shared
 * item has canUnsub set.
 */
package cms.tmx.data.impl;

import cms.tmx.api.data.IMarketApi;
import cms.tmx.api.data.IRefItem;
import cms.tmx.core.MException;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;

import cmx.tmx.data.INewMarketDataMng;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class NewMarketDataMngImpl implements INewMarketDataMng {
	private static final Logger logger = LogManager.getLogger(MarketDataMngImpl.class);
	@Inject
	private MarketDataMngImpl oldMng;
	@Inject
	private IMarketApi marketApi;

	@Override
	public Collection<MarketItem> sub(List<RefItem> listItem) {
		// Passing true leaves each item's canUnsub flag unchanged.
		return oldMng.getItems(listItem, true);
	}
	
	@Override
	synchronized public void unsub(List<RefItem> list) {
		List<IRefItem> listItem = new LinkedList<IRefItem>();
		list.forEach(item -> {
			MarketItem itemMarket = oldMng.getInfo(item);
			if(itemMarket!=null&&itemMarket.isCanUnsub()) {
				listItem.add(item);
			}
		});
		try {
			marketApi.unSub(listItem);
		} catch (MException e) {
			logger.error("Unsub refitem failed", e);
		}
	}

	@Override
	public void unsub() {
	}
}
