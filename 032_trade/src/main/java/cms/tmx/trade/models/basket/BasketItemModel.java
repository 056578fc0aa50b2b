/*
 * Loads a basket's securities from the basket stock API into BasketItem objects and keeps each
 * item's share of its side's total weight up to date. queryItems sums the weights per side (raw bs
 * "49" buy, "50" sell, anything else undirected) and sets each item's absWeight to its percentage
 * of that sum. It also registers listeners so that any later weight or side edit reruns
 * changeWeight over the same list. updateItems goes the other way, turning items into protobuf
 * records and sending them in one update call. The side totals are shared fields, rewritten by
 * each query and each recompute.
 */
package cms.tmx.trade.models.basket;

import cms.tmx.api.basket.IBasketStockApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PBasketService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.javafx.MxModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javafx.beans.InvalidationListener;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子成分Model
 *
 */
@Creatable
public class BasketItemModel extends MxModel {

	@Inject
	private IBasketStockApi basketStockApi;

	/** 要显示的成分股 */
	private List<BasketItem> bskItemList = new LinkedList<>();

	/** 要显示的成分股 */
	private List<BasketItem> bskSecList = new LinkedList<>();

	/** 无方向的篮子的权重 */
	private double noWeight;
	/** 买入成分权重 */
	private double buyWeight;

	/** 卖出成分权重 */
	private double sellWeight;

	/** 成分序号 */
	private int num = 1;

	/**查询所选篮子及其股票*/
	public synchronized void queryItems(Basket basket) throws MException {

		// Marks the basket unmodified and starts from fresh lists and zeroed side totals.
		basket.setUnModified(true);
		bskItemList = new LinkedList<>();
		bskSecList.clear();

		// 无方向的篮子的权重
		noWeight = 0;
		// 买入成分权重
		buyWeight = 0;
		// 卖出成分权重
		sellWeight = 0;
		// Each request gets a new random transaction id.
		String tranId = UUID.randomUUID().toString();

		List<PBasketService.BasketSecurity> list = basketStockApi.queryStocks("CCS", basket.getId(), tranId);
		list.forEach((item) -> {
			BasketItem basketItem = new BasketItem();
			basketItem.update(item);
			// The unit label depends on security type and market (see getUnit) and may be null.
			basketItem.setUnit(getUnit(basketItem.getSecurityType(), basketItem.getMarket().getRaw()));
			switch (basketItem.getBs().getRaw()) {
			case "49":
				// 买入
				buyWeight += basketItem.getWeight();
				break;
			case "50":
				// 卖出
				sellWeight += basketItem.getWeight();
				break;

			default:
				noWeight += basketItem.getWeight();
				break;
			}
			bskItemList.add(basketItem);
		});

		// 计算权重
		bskSecList.addAll(bskItemList);
		// Captured as a final local so each listener keeps referring to this query's list even
		// after a later query reassigns bskItemList.
		final List<BasketItem> basketItems = bskItemList;
		bskSecList.forEach((item) -> {
			switch (item.getBs().getRaw()) {
			case "49":
				// 买入成分的权重
				if (buyWeight != 0) {
					// Example: weight 0.25 in a buy total of 0.75 gives round(2500)/75 = 33.33,
					// the item's percent of its side after rounding the weight to four decimals. A
					// zero side total leaves absWeight unset here, whereas changeWeight writes 0.
					double abs = (double) Math.round(item.getWeight() * 10000) / (buyWeight * 100);
					item.setAbsWeight(abs);
				}
				break;
			case "50":
				// 卖出成分的权重
				if (sellWeight != 0) {
					double abs = (double) Math.round(item.getWeight() * 10000) / (sellWeight * 100);
					item.setAbsWeight(abs);
				}
				break;

			default:
				if (noWeight != 0) {
					double abs = (double) Math.round(item.getWeight() * 10000) / (noWeight * 100);
					item.setAbsWeight(abs);
				}
				break;
			}
			// 权重变化
			item.weightProperty().addListener((ob) -> changeWeight(basketItems));
			// Both weight edits and side edits rerun changeWeight, because moving an item between
			// sides changes two side totals.
			item.bsProperty().addListener((InvalidationListener) (ob) -> changeWeight(basketItems));
		});

		// The basket takes this list as its contents, the same list the listeners recompute over,
		// before observers are notified.
		basket.setList(bskItemList);
		changed();
	}

	public List<BasketItem> getSecList() {
		return bskSecList;
	}

	public void updateItems(Basket bsk, List<BasketItem> list) throws MException {
		// Number of 150-record fragments, rounded up: 300 items give 2, 301 give 3, and 0 give 0.
		// The fragment header declares index 1 with these totals.
		int totalNUm = list.size() % 150 == 0 ? list.size() / 150 : list.size() / 150 + 1;
		PBase.Fragment.Builder fra = PBase.Fragment.newBuilder();
		fra.setIndex(1);
		fra.setTotalFragNum(totalNUm);
		fra.setTotalDataNum(list.size());
		num = 1;
		List<PBasketService.BasketSecurity> bskSecList = new ArrayList<>();

		list.forEach((item) -> {
			PBasketService.BasketSecurity.Builder builder = PBasketService.BasketSecurity.newBuilder();
			// num is reset to 1 above and lives in a field, because the lambda cannot increment a
			// local; sequences run 1..n in list order.
			builder.setSequence(num++);
			builder.setSecurityId(item.getSecurityId());
			builder.setSymbol(item.getSecurityName());
			builder.setMarket(item.getMarket().getRaw());
			builder.setRelativeWeight(item.getWeight());
			builder.setSampleQty(item.getCount());
			builder.setPrice(item.getPrice());
			// Integer.parseInt throws NumberFormatException if the raw side is not numeric.
			builder.setSideValue(Integer.parseInt(item.getBs().getRaw()));
			builder.setSecurityType(item.getSecurityType());

			bskSecList.add(builder.build());
		});
		int offset = 1;
		String tranId = UUID.randomUUID().toString();
		basketStockApi.updateStock("CCS", bsk.getId(), bskSecList, fra.build(), offset, tranId);
	}

	/** 改变权重成分 */
	private void changeWeight(List<BasketItem> list) {
		// 无方向的篮子的权重
		noWeight = 0;
		// 买入成分权重
		buyWeight = 0;
		// 卖出成分权重
		sellWeight = 0;
		// The first pass rebuilds all three side totals from scratch, because the second pass
		// needs them complete before any ratio is taken.
		list.forEach((item) -> {
			switch (item.getBs().getRaw()) {
			case "49":
				// 买入成分权重
				buyWeight += item.getWeight();
				break;

			case "50":
				// 卖出成分权重
				sellWeight += item.getWeight();
				break;

			default:
				// 无方向的篮子的权重
				noWeight += item.getWeight();
				break;
			}
		});

		list.forEach((item) -> {
			switch (item.getBs().getRaw()) {

			case "49":
				// Same percentage formula as queryItems, but a zero side total resets absWeight to
				// 0.
				if (buyWeight != 0) {
					double abs = (double) Math.round(item.getWeight() * 10000) / (buyWeight * 100);
					item.setAbsWeight(abs);
				} else {
					item.setAbsWeight(0);
				}
				break;

			case "50":
				if (sellWeight != 0) {
					double abs = (double) Math.round(item.getWeight() * 10000) / (sellWeight * 100);
					item.setAbsWeight(abs);
				} else {
					item.setAbsWeight(0);
				}
				break;

			default:
				if (noWeight != 0) {
					double abs = (double) Math.round(item.getWeight() * 10000) / (noWeight * 100);
					item.setAbsWeight(abs);
				} else {
					item.setAbsWeight(0);
				}
				break;
			}
		});
	}

	/**获取成分股单位*/
	private String getUnit(String secType, String market) {
		// Maps the security type, and for bonds also the market, to a display unit. Any other
		// combination, including bonds on other markets, returns null.
		if ("STOCK".equals(secType))
			return "股";
		if ("BOND".equals(secType) && "XSHG".equals(market))
			return "手";
		if ("BOND".equals(secType) && "XSHE".equals(market))
			return "张";
		if ("FUND".equals(secType))
			return "份";
		return null;
	}

}
