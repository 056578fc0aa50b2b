/*
 * Converts the daily average quantity API's rows into a map keyed by type, market and code. It is
 * a singleton, but each query builds and returns a new map, so results from earlier calls are not
 * kept.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IDailyAvgQtyApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.calc.PCalculator;
import cms.tmx.entity.trade.AvgQtyQueryParam;
import cms.tmx.entity.trade.DailyAvgQty;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.history.IDailyAvgQtyService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 日均量查询,返回一份数据,key为type,market,code
 */
@Creatable
@Singleton
public class DailyAvgQtyServiceImpl extends MxModel implements IDailyAvgQtyService {

  @Inject
  private IDailyAvgQtyApi api;

  @Override
  public Map<String, DailyAvgQty> query(AvgQtyQueryParam param) throws MException {
    List<PCalculator.AvgTradeQty> listResp = api.query(param);
    Map<String, DailyAvgQty> mapAvg = new HashMap<>();
    for (PCalculator.AvgTradeQty resp : listResp) {
      DailyAvgQty avgQty = new DailyAvgQty();
      avgQty.update(resp);
      // For example, type S, market M and code C give the key S,M,C. A later row with the same
      // three values replaces the earlier one.
      String key = String.join(",", avgQty.getType(), avgQty.getMarket(), avgQty.getCode());
      mapAvg.put(key, avgQty);
    }
    return mapAvg;
  }

}
