/*
 * Reads, for a fund and security account in a market, the subscription limit of one code and the
 * lists of application numbers and results.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.List;

/**
 * Remote calls implemented by NewStockApiImpl.
 */
public interface INewStockApi {
	PCashService.ApplyLimit getSubLine(String code, String market, String fundAcct, String secAcct) throws MException;

	/**
	 * getResult and getNumber take the same arguments and return the same type.
	 */
	List<PCashService.ApplyNumber> getResult(String fundAcct, String secAcct,String market) throws MException;

	List<PCashService.ApplyNumber> getNumber(String fundAcct, String secAcct,String market) throws MException;
}
