/*
 * Declares reading all securities of a basket and writing a list of them in fragments, both tagged
 * with a caller-supplied uuid.
 */
package cms.tmx.api.basket;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PBasketService;
import cms.tmx.datatype.proto.PBase;

import java.util.List;

public interface IBasketStockApi {

	List<PBasketService.BasketSecurity> queryStocks(String marketGrp, String basketId, String uuid) throws MException;

	void updateStock(String marketGrp, String basketId, List<PBasketService.BasketSecurity> bskSecList, PBase.Fragment fra,
			int i, String uuid) throws MException;

}
