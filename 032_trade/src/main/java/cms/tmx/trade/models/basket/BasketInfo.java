/*
 * Keeps the view state for one selected basket: when the basket property changes or refresh is
 * called, a background task resolves each item's reference data, subscribes to its quotes and
 * hooks quote changes, then the FX thread rebuilds the visible list. The visible list is the item
 * list filtered by the buy/sell flags, and by the mail flag for SHSC/SZSC items, then sorted by
 * security id, after which calInfo recomputes the total, limit-up, limit-down and stopped counts.
 * Quote and phase changes on subscribed items toggle mktChange so views can react. The market
 * subscription is released when the model is destroyed.
 */
package cms.tmx.trade.models.basket;

import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.INewMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子信息
 *
 */
@Singleton
@Creatable
public class BasketInfo extends MxModel {

	protected static final Logger logger = LogManager.getLogger(BasketInfo.class);

	/** 要显示的篮子 */
	protected ObjectProperty<Basket> basket = new SimpleObjectProperty<Basket>(new Basket());

	/** 篮子成分列表 */
	protected ObservableList<BasketItem> itemList = FXCollections.observableList(new LinkedList<>());

	/** 显示到画面上的列表 */
	protected ObservableList<BasketItem> itemShowList = FXCollections.observableList(new LinkedList<>());

	/** 控制是否显示买 */
	protected BooleanProperty buy = new SimpleBooleanProperty(false);

	/** 控制是否显示卖 */
	protected BooleanProperty sell = new SimpleBooleanProperty(false);

	/** 市场行情变化 */
	protected BooleanProperty mktChange = new SimpleBooleanProperty(false);

	/** 交易阶段变化 */
	protected BooleanProperty phaseChange = new SimpleBooleanProperty(false);

	/** 为true时显示SHSC/SZSC市场的成分股 */
	protected boolean mail = false;

	/** 当前成分股总数 */
	private IntegerProperty totalCount = new SimpleIntegerProperty();

	/** 当前成分股涨停数 */
	private IntegerProperty upCount = new SimpleIntegerProperty();

	/** 当前成分股跌停数 */
	private IntegerProperty downCount = new SimpleIntegerProperty();

	/** 当前成分股停牌数 */
	private IntegerProperty stopCount = new SimpleIntegerProperty();

	@Inject
	private INewMarketDataMng mktMng;

	@Inject
	private IMarketDataMng oldMktMng;
	@Inject
	private IRefDataMng refMng;

	@Inject
	private ExecutorService exe;

	/**
	 * Held in a field so the weak wrappers added in subMarket keep working while this model lives,
	 * without market items keeping the model reachable. Each invocation flips mktChange, whether a
	 * quote or a trading phase changed.
	 */
	private InvalidationListener lstnSearch = (ob) -> {
		mktChanged();
	};

	public ObservableList<BasketItem> getItemList() {
		return itemList;
	}

	public void setItemList(ObservableList<BasketItem> itemList) {
		this.itemList = itemList;
	}

	public ObservableList<BasketItem> getItemShowList() {
		return itemShowList;
	}

	public void setItemShowList(ObservableList<BasketItem> itemShowList) {
		this.itemShowList = itemShowList;
	}

	@PostConstruct
	public void init() {
		// A non-null basket triggers the background reload. A null basket only drops itemList,
		// leaving itemShowList and the counts as they were.
		basket.addListener((o, old, now) -> {
			if (now != null) {
				onBasketChange();
			} else {
				itemList = null;
			}
		});
	}

	@PreDestroy
	public void close() {
		// Releases the quote subscription made through mktMng.sub in subMarket.
		mktMng.unsub();
	}

	/**
	 * 刷新
	 */
	public void refresh() {
		// Reruns the whole reload for the current basket, including a fresh subscription.
		onBasketChange();
	}

	/**
	 * 篮子变化
	 */
	public void onBasketChange() {
		// Resolving and subscribing run on the injected executor. filterBasketItem is posted to
		// the FX thread because it changes itemShowList and the count properties that views bind
		// to.
		exe.execute(() -> {
			subMarket();
			itemList = getBasket() == null ? null : getBasket().getList();
			Platform.runLater(() -> filterBasketItem());
		});
	}

	/**
	 * 订阅
	 */
	protected void subMarket() {
		// getBasket() must be non-null here. Ref items that are found are cached on each item, so
		// later reloads skip the lookup.
		List<BasketItem> list = getBasket().getList();
		List<RefItem> refItemList = new LinkedList<>();
		for (BasketItem item : list) {
			RefItem refItem = item.getRefItem();
			if (refItem == null) {
				// SHSC and SZSC items are looked up with a type of "STOCK" plus the market, e.g.
				// "STOCKSHSC"; other items use their own security type. Items still without a ref
				// item are left out of the subscription and of the quote hookup below.
				String market = item.getMarket().getRaw();
				if ("SHSC".equals(market) || "SZSC".equals(market)) {
					refItem = refMng.getItem("STOCK" + market, market, item.getSecurityId());
				} else {
					refItem = refMng.getItem(item.getSecurityType(), market, item.getSecurityId());
				}
				item.setRefItem(refItem);
			}
			if (refItem != null) {
				refItemList.add(refItem);
			}
		}
		mktMng.sub(refItemList);

		// 关联行情并监听其变化
		for (BasketItem item : list) {
			if (item.getRefItem() == null) {
				continue;
			}
			// The quote object is fetched from oldMktMng after subscribing through mktMng. When no
			// quote is returned, the item's mktItem is not updated and no listener is attached.
			MarketItem mktItem = oldMktMng.getInfo(item.getRefItem());
			if (mktItem != null) {
				item.setMktItem(mktItem);
				// Weak wrappers around the shared lstnSearch, so a change of the quote's changed
				// flag or trading phase flips mktChange.
				mktItem.changedProperty().addListener(new WeakInvalidationListener(lstnSearch));
				mktItem.phaseProperty().addListener(new WeakInvalidationListener(lstnSearch));
			}
		}
	}

	/**
	 *根据方向筛选篮子成分股
	 */
	@SuppressWarnings("unchecked")
	public void filterBasketItem() {
		// The show list is cleared first, so an empty or null itemList still ends with an empty
		// list and a changed() notification. The counts are not reset in that case.
		itemShowList.clear();
		try {
			if (itemList == null || itemList.isEmpty()) {
				changed();
				return;
			}

			// 通过篮子中BS字段去判别买或卖
			basket.getValue().setDirection(!itemList.get(0).getBs().getRaw().equals("0"));
			for (BasketItem info : itemList) {
				// With a direction set, sameDirection drops items whose side is switched off by
				// the buy/sell flags. Without one, every item passes this check.
				if (basket.getValue().hasDirection() && !sameDirection(info.getBs())) {
					continue;
				}

				// SHSC/SZSC items are shown only when mail is true.
				if (!isMail() && ("SHSC".equals(info.getMarket().getRaw()) || "SZSC".equals(info.getMarket().getRaw()))) {
					continue;
				}

				itemShowList.add(info);
			}
			// Sorted by security id compared as strings, e.g. "600000" comes before "601000".
			Collections.sort(itemShowList, (o1, o2) -> o1.getSecurityId().compareTo(o2.getSecurityId()));
			calInfo();
			changed();
		} catch (Exception e) {
			// A runtime failure, such as a null bs or market on an item, is logged. The list stays
			// as filled so far, and changed() is not called.
			logger.error("刷新成分股失败", e);
		}
	}

	@Override
	public BooleanProperty changedProperty() {
		return super.changedProperty();
	}

	/**
	 * 判定买卖方向
	 */
	protected boolean sameDirection(MxNode mxNode) {
		// Raw "49" returns false when sell is set, and raw "50" returns false when buy is set;
		// every other case returns true. E.g. buy=true, sell=false hides "50" items and keeps "49"
		// ones.
		if (mxNode.getRaw().equals("49") && isSell()) {
			return false;
		}
		if (mxNode.getRaw().equals("50") && isBuy()) {
			return false;
		}
		return true;
	}

	/**
	 * 计算篮子中各项的值
	 */
	public void calInfo() {
		// Counts run over itemShowList, so filtered-out items are excluded. total also counts
		// items without a quote, and one item can add to up, down and stop at once. The four
		// properties are set only after the loop ends.
		int up = 0;
		int down = 0;
		int stop = 0;
		int total = 0;
		for (BasketItem item : itemShowList) {
			MarketItem mktItem = item.getMktItem();
			total++;
			if (mktItem == null) {
				continue;
			}
			if (mktItem.getLimitUp().getValue()) {
				up++;
			}
			if (mktItem.getLimitDown().getValue()) {
				down++;
			}
			if (mktItem.getStop().getValue()) {
				stop++;
			}
		}

		setUpCount(up);

		setDownCount(down);
		setStopCount(stop);
		setTotalCount(total);
	}

	/**
	 * @return the basket
	 */
	public final ObjectProperty<Basket> basketProperty() {
		return this.basket;
	}

	/**
	 * @return the basket
	 */
	public final Basket getBasket() {
		return this.basketProperty().get();
	}

	/**
	 * @param basket the basket to set
	 */
	public final void setBasket(final Basket basket) {
		this.basketProperty().set(basket);
	}

	/**
	 * @return the totalCount
	 */
	public final IntegerProperty totalCountProperty() {
		return this.totalCount;
	}

	/**
	 * @return the totalCount
	 */
	public final int getTotalCount() {
		return this.totalCountProperty().get();
	}

	/**
	 * @param totalCount the totalCount to set
	 */
	public final void setTotalCount(final int totalCount) {
		this.totalCountProperty().set(totalCount);
	}

	/**
	 * @return the upCount
	 */
	public final IntegerProperty upCountProperty() {
		return this.upCount;
	}

	/**
	 * @return the upCount
	 */
	public final int getUpCount() {
		return this.upCountProperty().get();
	}

	/**
	 * @param upCount the upCount to set
	 */
	public final void setUpCount(final int upCount) {
		this.upCountProperty().set(upCount);
	}

	/**
	 * @return the downCount
	 */
	public final IntegerProperty downCountProperty() {
		return this.downCount;
	}

	/**
	 * @return the downCount
	 */
	public final int getDownCount() {
		return this.downCountProperty().get();
	}

	/**
	 * @param downCount the downCount to set
	 */
	public final void setDownCount(final int downCount) {
		this.downCountProperty().set(downCount);
	}

	/**
	 * @return the stopCount
	 */
	public final IntegerProperty stopCountProperty() {
		return this.stopCount;
	}

	/**
	 * @return the stopCount
	 */
	public final int getStopCount() {
		return this.stopCountProperty().get();
	}

	/**
	 * @param stopCount the stopCount to set
	 */
	public final void setStopCount(final int stopCount) {
		this.stopCountProperty().set(stopCount);
	}

	/**
	 * @return the buy
	 */
	public final BooleanProperty buyProperty() {
		return this.buy;
	}

	/**
	 * @return the buy
	 */
	public final boolean isBuy() {
		return this.buyProperty().get();
	}

	/**
	 * @param buy the buy to set
	 */
	public final void setBuy(final boolean buy) {
		this.buyProperty().set(buy);
	}

	/**
	 * @return the sell
	 */
	public final BooleanProperty sellProperty() {
		return this.sell;
	}

	/**
	 * @return the sell
	 */
	public final boolean isSell() {
		return this.sellProperty().get();
	}

	/**
	 * @param sell the sell to set
	 */
	public final void setSell(final boolean sell) {
		this.sellProperty().set(sell);
	}

	public BooleanProperty mktChangedProperty() {
		return mktChange;
	}

	public void mktChanged() {
		// Flipping the value makes every call fire a change event, so listeners treat the property
		// as a pulse rather than reading its value.
		mktChange.set(!mktChange.get());
	}

	public BooleanProperty phaseChangedProperty() {
		return phaseChange;
	}

	public void phaseChanged() {
		// Toggled the same way as mktChanged, as a pulse for trading-phase listeners.
		phaseChange.set(!phaseChange.get());
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

}
