/*
 * Serves TradeCounter data as JavaFX observable lists, either unfiltered or by broker id; only the
 * no-argument list call throws MException.
 */
package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.TradeCounter;

import javafx.collections.ObservableList;

public interface ITradeCounterService {

    ObservableList<TradeCounter> getTradeCounterList() throws MException;

    ObservableList<TradeCounter> getBroker();

    ObservableList<TradeCounter> getTradeCounterList(String brokerId);

    ObservableList<TradeCounter> getTradeCounterIdList(String brokerId);
}
