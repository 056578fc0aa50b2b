/*
 * Declares submitting a list of new order legs for a basket, returning a String from the
 * submission.
 */
package cms.tmx.api.basket;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;

import java.util.List;

public interface INewOrderListApi {

	String submit(List<PMessage.ListOrdGrpLeg> newOrderList, String basketId, String basketName, String portfolioId,
			String referenceId, String resourceId, String clListId) throws MException;

}
