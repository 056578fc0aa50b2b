/*
 * Declares one parameterless query that returns a list of PMiscService.TradeCounter entries.
 */
package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PMiscService;

import java.util.List;

public interface ITradeCounterApi {
    List<PMiscService.TradeCounter> queryTradeCounter() throws MException;

}
