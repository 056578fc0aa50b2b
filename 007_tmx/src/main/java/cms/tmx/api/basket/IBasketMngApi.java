/*
 * Declares basket management within one market group: listing the baskets, adding one by name,
 * renaming one by id and deleting one by id.
 */
package cms.tmx.api.basket;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PBasketService;

import java.util.List;

public interface IBasketMngApi {

	List<PBasketService.Basket> queryBaskets(String marketGrp) throws MException;

	PBasketService.Basket addBasket(String marketGrp, String basketName) throws MException;

	void updateBasket(String marketGrp, String basketId, String basketName) throws MException;

	void deleteBasket(String marketGrp, String basketId) throws MException;

}
