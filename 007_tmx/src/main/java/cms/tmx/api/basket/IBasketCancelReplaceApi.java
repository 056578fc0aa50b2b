/*
 * Declares a fragmented cancel-replace of basket order legs that carries a batch id, market group,
 * reference and resource id.
 */
package cms.tmx.api.basket;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;

import java.util.List;

public interface IBasketCancelReplaceApi {

	void cancelReplace(List<PMessage.ListOrdGrpLeg> orderList, PBase.Fragment fra, int i, String uuid, String marketGrp,
			String reference, String resourceId) throws MException;

}
