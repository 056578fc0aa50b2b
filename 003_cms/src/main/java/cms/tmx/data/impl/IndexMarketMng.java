/*
 * Builds index references, each pairing an index code with its exchange, and passes them to the
 * injected market data manager in one request. Each reference is also bound to a new market item
 * made through that manager before the list is requested.
 */
package cms.tmx.data.impl;

import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class IndexMarketMng {
  @Inject
  private MarketDataMngImpl mktMng;
  // Requests market data for a fixed set of Shanghai and Shenzhen indices
  public void subIndexMarkets() {
    List<RefItem> list = new LinkedList<>();
    list.add(createIndex("000300", "XSHG"));
    list.add(createIndex("999999", "XSHG"));
    list.add(createIndex("999990", "XSHG"));
    list.add(createIndex("399006", "XSHE"));
    list.add(createIndex("399001", "XSHE"));
    list.add(createIndex("399102", "XSHE"));
    list.add(createIndex("399106", "XSHE"));
    list.add(createIndex("399101", "XSHE"));
    // The eight references reach getItems in the order they were added above.
    mktMng.getItems(list);
  }
  private RefItem createIndex(String code, String market) {
    RefItem refItem = new RefItem();
    refItem.setCode(code);
    refItem.setMarket(market);
    // The created item is not returned; it is tied to the reference only through setRefItem, and
    // only the reference goes into the list.
    MarketItem item= mktMng.createItem(0);
    item.setRefItem(refItem);
    return refItem;
  }
}
