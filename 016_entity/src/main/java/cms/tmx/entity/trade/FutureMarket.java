/*
 * Plain bean holding market data for one future: a MarketItem, a second MarketItem kept in
 * mktItemNew, and a CtpRefItem of reference data, with only getters and setters.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.javafx.obj.MxObject;

public class FutureMarket extends MxObject {
	private MarketItem marketItem;	//市场数据
	private MarketItem mktItemNew;	//新市场数据
	private CtpRefItem refItem;		//引用数据

	public MarketItem getMarketItem() {
		return marketItem;
	}
	
	public void setMarketItem(MarketItem marketItem) {
		this.marketItem = marketItem;
	}
	
	public CtpRefItem getRefItem() {
		return refItem;
	}
	
	public void setRefItem(CtpRefItem refItem) {
		this.refItem = refItem;
	}
	
	public MarketItem getMktItemNew() {
		return mktItemNew;
	}

	public void setMktItemNew(MarketItem mktItemNew) {
		this.mktItemNew = mktItemNew;
	}
}
