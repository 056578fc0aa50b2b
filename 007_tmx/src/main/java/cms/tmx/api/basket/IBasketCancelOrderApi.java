/*
 * Declares cancellation of basket order legs, either from a given leg list sent fragment by
 * fragment or by list id alone.
 */
package cms.tmx.api.basket;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;

import java.util.List;

public interface IBasketCancelOrderApi {

	void cancel(List<PMessage.ListOrdGrpLeg> orderList, PBase.Fragment fra, int i, String uuid, String marketGrp, String clListId)
			throws MException;

	void cancelSingleOrder(String listId, String marketGrp, String clListId) throws MException;

}
