/*
 * Declares history access for BasketCcsOrder pages: query and queryDetail return void and work on
 * the given HisQueryPage, while getAllCcsData returns a HisQueryPage.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.basket.BasketCcsOrder;

public interface ICcsBasketHisService {
	
	void query(HisQueryPage<BasketCcsOrder> query) throws MException;

	void queryDetail(HisQueryPage<BasketCcsOrder> query) throws MException;

	HisQueryPage<BasketCcsOrder> getAllCcsData(HisQueryPage<BasketCcsOrder> query) throws MException;
}
