/*
 * Extends NeeqOrderModel for unfinished orders and holds UI-bound properties for a chosen price
 * level, a float amount and a float unit. init sets the unfinished flag before the parent's init
 * runs. It then builds a "handicap" node whose children are the price-level codes, and selects
 * that node. queryMarketItem requests market data for the orders' reference items. getNewPrice
 * later reads the cached MarketItem for an order, picks a base price by level code, applies the
 * float, clamps the result to the limit prices and rounds it by side.
 */
package cms.tmx.neeq.model;

import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import cmx.tmx.data.INewRefMng;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class NeeqUnfinishedOrderModel extends NeeqOrderModel {
	
	@Inject
	private INewRefMng refMng;
	
	@Inject
	private MarketDataModel marketMng;
	
	private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();
	private StringProperty priceFloat = new SimpleStringProperty("0");
	private StringProperty floatUnit = new SimpleStringProperty();

	private MxNode nodeHandicap;
	
	@PostConstruct
	@Override
	protected void init() {
		// Set before super.init so the parent's initialization already sees the flag.
		isUnfinishedOrder = true;
		super.init();
		nodeHandicap = MxNodeFactory.createNew("handicap", "0");
		initPriceType(nodeHandicap);
		setPriceType(nodeHandicap);
	}

	private void initPriceType(MxNode node) {
		// Every child except raw "100" is dropped first, so the result is "100" (if present)
		// followed by these codes. The codes match the ints getPrice understands: 0 latest,
		// positive buy levels, negative sell levels, and ±100 limit prices.
		removeOthers(node, "100");
		node.addNode("-10"); //卖10档
		node.addNode("-9");  //卖9档
		node.addNode("-8");  //卖8档
		node.addNode("-7");  //卖7档
		node.addNode("-6");  //卖6档
		node.addNode("-5");  //卖5档
		node.addNode("-4");  //卖4档
		node.addNode("-3");  //卖3档
		node.addNode("-2");  //卖2档
		node.addNode("-1");  //卖1档
		node.addNode("0");  //0-最新价
		node.addNode("1");  //买1档
		node.addNode("2");  //买2档
		node.addNode("3");  //买3档
		node.addNode("4");  //买4档
		node.addNode("5");  //买5档
		node.addNode("6");  //买6档
		node.addNode("7");  //买7档
		node.addNode("8");  //买8档
		node.addNode("9");  //买9档
		node.addNode("10"); //买10档
		node.addNode("-100"); //跌停板
	}
	
	private void removeOthers(MxNode mxNode, String raw) {
		// Removal goes through the iterator so the collection is not modified outside the
		// traversal.
		Iterator<MxNode> it = mxNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}
	
	
	public ObjectProperty<MxNode> priceTypeProperty() {
		return priceType;
	}
	
	public MxNode getPriceType() {
		return priceTypeProperty().get();
	}
	
	public void setPriceType(MxNode priceType) {
		this.priceTypeProperty().set(priceType);
	}
	
	public final StringProperty priceFloatProperty() {
		return this.priceFloat;
	}
	
	public final String getPriceFloat() {
		return this.priceFloatProperty().get();
	}
	
	
	public final void setPriceFloat(final String priceFloat) {
		this.priceFloatProperty().set(priceFloat);
	}
	
	public final StringProperty floatUnitProperty() {
		return this.floatUnit;
	}
	
	
	public final String getFloatUnit() {
		return this.floatUnitProperty().get();
	}
	
	
	public final void setFloatUnit(final String floatUnit) {
		this.floatUnitProperty().set(floatUnit);
	}
	
	/**
	 * Orders with no reference item are skipped, and no request is sent when none are found.
	 * getNewPrice can only find data after this query has filled the market cache.
	 */
	public void queryMarketItem(List<SingleOrder> list) {
		List<RefItem> listItem = new LinkedList<>();
		RefItem refItem;
		for (SingleOrder order : list) {
			refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
			if (refItem != null) {
				listItem.add(refItem);
			}
		}
		if (!listItem.isEmpty()) {
			marketMng.query(listItem);
		}
	}
	
	private MarketItem getMktItemByOrder(SingleOrder order) {
		RefItem refItem;
		
		refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
		if (refItem == null) {
			return null;
		}

		MarketItem mktItem;
		// Returns null if no map is registered for this RefItem yet.
		if (marketMng.getMapInfo().get(refItem) == null) {
			return null;
		}
		// Two-level lookup: a map per RefItem, then the entry keyed by market plus code.
		mktItem = marketMng.getMapInfo().get(refItem).get(refItem.getMarket() + refItem.getCode());
		return mktItem;
	}
	
	
	/**
	 * Returns 0 when no cached market item exists. An empty float counts as 0. With unit "元", the
	 * float is added to the price. With "%", the price is multiplied by 1 + float × 0.01, for
	 * example 10.00 with "5" gives about 10.5. Any other unit leaves the price unchanged.
	 */
	public double getNewPrice(SingleOrder order, int priceType, String floatUnit, String priceFloat) {
		double price = 0;
		
		MarketItem mktItem = getMktItemByOrder(order);
		if (mktItem == null) {
			return 0;
		}
		
		price = getPrice(priceType, mktItem);
		int scale = mktItem.getRefItem().getScale();
		// The base price is first rounded half-up to the instrument's scale.
		BigDecimal bg = new BigDecimal(String.valueOf(price));
		price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		if (floatUnit.equals("元")) {
			price += Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
		} else if (floatUnit.equals("%")) {
			BigDecimal floatP = new BigDecimal(1).add(new BigDecimal(Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat)).multiply(new BigDecimal(0.01)));
			price = new BigDecimal(price).multiply(floatP).doubleValue();
		}
		
		// Clamping skips BOND, REPO and PLEDGE; a limit of 0 or below counts as absent.
		if (!("BOND").equals(order.getInstrument().getSecurityType()) 
				&& !("REPO").equals(order.getInstrument().getSecurityType())
				&& !("PLEDGE").equals(order.getInstrument().getSecurityType())) {
			if (mktItem.getUpLimitPrice() > 0 && price > mktItem.getUpLimitPrice()) {
				price = mktItem.getUpLimitPrice();
			} else if (mktItem.getDownLimitPrice() > 0 && price < mktItem.getDownLimitPrice()) {
				price = mktItem.getDownLimitPrice();
			}
		}
		// The price is first cut to 4 decimals, then side "49" rounds down and side "50" rounds up
		// to scale. For example, 10.5012 at scale 2 gives 10.50 and 10.51. Other sides keep the
		// unrounded price.
		bg = new BigDecimal(String.valueOf(Math.round(price * 10000) / 10000.0));
		if ("49".equals(order.getSide().getValue())) {
			price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
		} else if ("50".equals(order.getSide().getValue())) {
			price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
		}
			
		
		return price;
	}

	/**
	 * Code 0 gives the latest price, falling back to the close. Codes 100 and -100 give the up or
	 * down limit, falling back to the close, but give 0 when the ref type is BOND.
	 */
	private double getPrice(int type, MarketItem mktItem) {
		double price = 0;
		if (type == 0) {
			if (mktItem.getNowPrice() > 0) {
				price = mktItem.getNowPrice();
			} else {
				price = mktItem.getClosePrice();
			}
		} else if (type == 100) { //如果涨跌停价格有的话用涨跌停价格，没有就用收盘价
			if (mktItem.getUpLimitPrice() > 0) {
				price = mktItem.getUpLimitPrice();
			} else {
				price = mktItem.getClosePrice();
			}
			if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
				price = 0;
			}
		} else if (type == -100) {
			if (mktItem.getDownLimitPrice() > 0) {
				price = mktItem.getDownLimitPrice();
			} else {
				price = mktItem.getClosePrice();
			}
			if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
				price = 0;
			}
		} else if (type > 0) {  //根据买入行情
			// Walks from the requested level toward level 1 and takes the first positive price; a
			// level past the list's size counts as missing. For example, code 3 with buy prices
			// [0, 9.8] skips index 2, which is out of range, and returns 9.8. If no level is
			// positive, it falls back to the latest or close price.
			do {
				price = 0;
				if (type > 0 && mktItem.getListBuyHandicap().size() > (type - 1)) {
					price = mktItem.getListBuyHandicap().get((type - 1)).getPrice();
				}
				type -= 1;
			} while (price <= 0 && type > 0);
			if (price <= 0 && type == 0) {
				if (mktItem.getNowPrice() > 0) {
					price = mktItem.getNowPrice();
				} else {
					price = mktItem.getClosePrice();
				}
			}
		} else if (type < 0) {  //根据卖出行情
			// The same walk on the sell side, using the absolute value of the level code.
			type = Math.abs(type);
			do {
				price = 0;
				if (type > 0 && mktItem.getListSellHandicap().size() > (type - 1)) {
					price = mktItem.getListSellHandicap().get((type - 1)).getPrice();
				}
				type -= 1;
			} while (price <= 0 && type > 0);
			if (price <= 0 && type == 0) {
				if (mktItem.getNowPrice() > 0) {
					price = mktItem.getNowPrice();
				} else {
					price = mktItem.getClosePrice();
				}
			}
		} 
		return price;
	}

}
