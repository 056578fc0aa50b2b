/*
 * Backs a JavaFX view of unfinished hedge orders. It keeps a list of CtpOrder rows refreshed from
 * OrderMng, can resubmit a chosen row as a NewOrderSingle, and computes a suggested price from
 * live market data. Refreshes come from event handlers subscribed in init: a query-hedge topic, or
 * a server push whose PUSH_TYPE is "153". Both call query, which replaces the rows and then calls
 * changed(). Price suggestion combines three bound properties (price type node, float amount,
 * float unit) with the mktItem snapshot that getNewPrice loads before it delegates to getPrice.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CtpTradeSettings;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.utils.MathUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class HedgeUnfinishedOrderModel extends MxModel{

	/**
	 * getPrice compares this node's raw value against "opp", "newp" and "buy1"; any other raw
	 * value falls to the sell-one branch.
	 */
	private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<MxNode>();
	/**
	 * Float amount as text; getNewPrice reads an empty string as 0, and a non-numeric value makes
	 * Double.parseDouble throw.
	 */
	private StringProperty priceFloat = new SimpleStringProperty("0");
	/**
	 * With "元" the float is added as an absolute amount, with "%" as a percentage of the market
	 * price; any other value leaves the float at zero.
	 */
	private StringProperty floatUnit = new SimpleStringProperty();
	private MxNode nodePriceType;

	@Inject
	private OrderMng api;
	@Inject
	private MEventService es;
	@Inject
	private IUserSettingsService usMng;
	private String funcPanelType;
	private String menuId;

	/**
	 * Starts true; doSet sets it to whether the CtpTradeSettings flag equals "1", so any other
	 * flag value makes it false.
	 */
	private boolean popBeforeCancel = true;

	@Inject
	private IRefDataMng refMng;
	@Inject
	private IMarketDataMng marketMng;
	/**
	 * Market snapshot written by getNewPrice and read by getPrice, which does no lookup of its own
	 * and so relies on getNewPrice having set it first.
	 */
	private MarketItem mktItem;
	@Inject
	private INewOrderSingleApi newOrderSingleApi;
	
	/**
	 * A copy-on-write list lets the view iterate rows while query clears and refills them, and
	 * each iteration sees the snapshot taken when it began.
	 */
	private List<CtpOrder> list = new CopyOnWriteArrayList<>();
	
	/**
	 * The handlers are held in fields so close can pass the very same instances to unSubscribe.
	 */
	private MEventHandler settingsHandler = event -> doSet();
	private MEventHandler pushHandler = event -> {
		// Pushes of any other type are ignored.
		if(!event.get(MxDict.PUSH_TYPE).equals("153")) {
			return ;
		}
		try {
			query();
		} catch (MException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	};
	private MEventHandler queryHandler = event -> {
		try {
			query();
		} catch (MException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	};
	/**
	 * Builds the price-type choices, makes that node the current selection, and subscribes the
	 * three handlers that close removes again.
	 */
	@PostConstruct
    public void init() {
        nodePriceType = MxNodeFactory.create("futures_order_price_type", "sell1");
        initPriceType(nodePriceType);
        setPriceType(nodePriceType);
		es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, pushHandler);
        es.subscribe(MxTopic.TOPIC_QUERY_HEDGE, queryHandler);
    }

	@PreDestroy
	private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
        es.unSubscribe(MxTopic.TOPIC_SERVER_SUB, pushHandler);
        es.unSubscribe(MxTopic.TOPIC_QUERY_HEDGE, queryHandler);
	}
	
	
	/**
	 * Does nothing until setType has supplied both keys; a failed settings load is logged and
	 * leaves popBeforeCancel unchanged.
	 */
	public void doSet(){
		try {
			if (funcPanelType == null || menuId == null) {
				return;
			}
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);

			if (settings instanceof CtpTradeSettings) {
				this.setPopBeforeCancel(CtpTradeSettings.class.cast(settings).getPopBeforeCancel().equals("1"));
			}
		} catch (MException e) {
			this.logger.error("加载用户设置数据失败", e);
		}
	}
	
	private void initPriceType(MxNode node) {
		removeOthers(node, "sell1");
		node.addNode("newp");
		node.addNode("buy1");
		node.addNode("opp");
	}

	/**
	 * Removes every child whose raw value differs from raw, through the iterator so the child list
	 * is changed in place; the collection returned by getNodes must support removal.
	 */
	public void removeOthers(MxNode mxNode, String raw) {
		Iterator<MxNode> it = mxNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}
	
	public List<CtpOrder> getList(){
		return list;
	}

	
	
	/**
	 * Gathers the external sec-account ids of every account in accountMap, then replaces the rows
	 * with page 1 of queryHedgeByPage for those ids; later pages are not fetched.
	 */
	public void query() throws MException {
		List<SecAccount> secAcct = new ArrayList<>();
		accountMap.getAccountMap().entrySet().forEach(t -> secAcct.addAll(t.getValue()));
		List<String> list = new ArrayList<>();
		secAcct.forEach(t -> list.add(t.getExtSecAccntId()));
		
		// Between this clear and the end of the refill, readers of getList see an empty or partial
		// list.
		this.list.clear();
		for(CtpOrder order : api.queryHedgeByPage(list, 1)) {
			this.list.add(order);
		}
		
		// Listeners are notified only after the list is complete.
		changed();
	}
	
	@Inject
	private CtpAccountMap accountMap;
	@Inject
	private IBaseApi baseApi;
	/**
	 * Synchronized so two submissions are not built and sent at once. Identity, price, quantity,
	 * instrument, accounts and flags are copied from the order, and the exec mode is marked as
	 * manual hedge under the order's source name.
	 */
	public synchronized void order(CtpOrder order) throws MException{
		PMessage.NewOrderSingle.Builder builder = PMessage.NewOrderSingle.newBuilder();
		
		builder.setOpUser(baseApi.getOpUser());
		builder.setOrderId(order.getSysOrderId());
		builder.setPrice(order.getPrice());
		builder.setOrderQty(order.getOrderQty());
		// Order type 49, with tif and max price levels, is sent only when reference and resource
		// id are both non-empty and the order type is 0x31; otherwise 50 is sent and those two
		// fields stay unset.
		if(StringUtils.isEmpty(order.getReference()) || StringUtils.isEmpty(order.getResourceId()) || 0x31 != order.getOrdType()) {
			builder.setOrdTypeValue(50);
		}else {
			builder.setOrdTypeValue(49);
			builder.setTif(PField.TimeInForce.forNumber(order.getTif()));
			builder.setMaxPriceLevels(order.getMaxLevels());
		}
		builder.setReference(order.getReference());
		builder.setResourceId(order.getResourceId());
		
		PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();
		inst.setMarket(order.getInstrument().getMarket().getRaw());
		inst.setSecurityId(order.getInstrument().getSecId());
		inst.setSecurityType(order.getInstrument().getSecType());
		
		builder.setExtAccntId(order.getExtAccntId());
		builder.setExtSecAccntId(order.getExtSecAccntId());
		builder.setPositionEffect(PField.PositionEffect.PE_FIFO);
		// setPositionEffectValue writes the same field as the line above, so the flag parsed from
		// getOcFlag is what is sent; parseInt throws on a non-numeric raw value here and in the
		// next two lines.
		builder.setPositionEffectValue(Integer.parseInt(order.getOcFlag().getRaw()));
		builder.setPurpose(Integer.parseInt(order.getShFlag().getRaw()));
		builder.setSideValue(Integer.parseInt(order.getSide().getRaw()));
		builder.setInstrument(inst);
		
		PComponent.ExecMode.Builder exec = PComponent.ExecMode.newBuilder();
		exec.setEmName(order.getSource());
		exec.setEmType(PField.ExecModeType.EXEC_MODE_TYPE_HEDGE_MANUAL);
		
		
		builder.setHostCrossId(order.getClOrdId());
		builder.setExecMode(exec.build());
		builder.setAttachment(order.getAttachment());
		
		newOrderSingleApi.submit(builder.build());
	}
	/**
	 * Resolves each order's instrument to a RefItem, skipping any refMng does not know, and asks
	 * marketMng for one buy and one sell level; nothing is requested if none resolve.
	 */
	public void queryMarketItem(List<CtpOrder> list) {
		List<RefItem> listItem = new LinkedList<>();
		for(CtpOrder order : list) {
			  RefItem refItem = 	refMng.getItem(order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
			  if(refItem != null) {
				  listItem.add(refItem);
			  }
		}
		Gears gears = new Gears();
		gears.setBuy(new int[] {1});
		gears.setSell(new int[] {1});
		if(!listItem.isEmpty()) {
			marketMng.query(listItem, gears);
		}
	}
	/**
	 * Returns 0 when the instrument or its market data is unknown. Otherwise the base from
	 * getPrice plus the float is snapped to the price tick, rounded half up to the instrument's
	 * scale, and clamped to the limit prices.
	 */
	public double getNewPrice(Order order) {
		double price = 0;
		double mkPrice = 0d;
		CtpRefItem refItem = (CtpRefItem) refMng.getItem(order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
		if(refItem == null) {
			return 0;
		}
		int scale = refItem.getScale();
		mktItem = marketMng.getInfo(refItem);
		if(mktItem == null) {
			return 0; //没有行情数据，不计算
		}
		mkPrice = getPrice(order);
		double priceTick = refItem.getPriceTick();
		double changePrice = 0d; //浮动点数
		if(getFloatUnit().equals("元")) {
			changePrice = Double.parseDouble("".equals(getPriceFloat())?"0":getPriceFloat());
		}else if(getFloatUnit().equals("%")) {
			changePrice = mkPrice*Double.parseDouble("".equals(getPriceFloat())?"0":getPriceFloat())*0.01;
		}
		// The remainder is computed in BigDecimal from decimal strings so binary fractions do not
		// distort it; for example tick 0.2 and float 0.5 give a remainder of 0.1.
		BigDecimal b1 = new BigDecimal(Double.toString(changePrice));  
		BigDecimal b2 = new BigDecimal(Double.toString(priceTick));
		BigDecimal b3 = new BigDecimal(0);
		// A zero tick would make divideAndRemainder throw, so the remainder stays 0 and the float
		// is not snapped.
		if(priceTick != 0) {
			b3 = b1.divideAndRemainder(b2)[1];
		}
		// Only a positive remainder triggers snapping, so a negative float is used unchanged. With
		// tick 0.2 and float 0.5, side "49" trims it to 0.4 and side "50" raises it to 0.6.
		if(order.getSide().getRaw().equals("49")) {
			//如果报单单位小于最小变动单位
			changePrice = b3.doubleValue() >0 ? changePrice - b3.doubleValue() : changePrice;
		}else if(order.getSide().getRaw().equals("50")) {
			//向上取整（加上最小变动单位）
			changePrice = b3.doubleValue() >0 ? changePrice - b3.doubleValue() + priceTick : changePrice;
		}
		price = BigDecimal.valueOf(mkPrice + changePrice).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		
		
		//处理超出涨跌停问题
		if(mktItem.getUpLimitPrice() > 0 && price > mktItem.getUpLimitPrice()) {
			price= mktItem.getUpLimitPrice();
		}else if(mktItem.getDownLimitPrice() > 0 &&  price < mktItem.getDownLimitPrice() ){
			price = mktItem.getDownLimitPrice();
		}
		price = MathUtils.roundPrice(price, scale);
	
		return price;
	}
	/**
	 * Each source falls back to the latest price when its quote is not positive, then to the close
	 * price. "opp" takes the first sell level for side "49" and the first buy level otherwise.
	 * mktItem must already be set and each handicap list must have at least one entry.
	 */
	public double getPrice(Order order) {
		double dRet = 0;
		if (this.getPriceType().getRaw().equals("opp")) {// 对手
			if (order.getSide().getRaw().equals("49")) {// 买
				if (mktItem.getListSellHandicap().get(0).getPrice() > 0) {
					dRet = mktItem.getListSellHandicap().get(0).getPrice();
				} else {
					if (mktItem.getNowPrice() > 0) {
						dRet = mktItem.getNowPrice();
					} else {
						dRet = mktItem.getClosePrice();
					}
				}
			} else {// 卖
				if (mktItem.getListBuyHandicap().get(0).getPrice() > 0) {
					dRet = mktItem.getListBuyHandicap().get(0).getPrice();
				} else {
					if (mktItem.getNowPrice() > 0) {
						dRet = mktItem.getNowPrice();
					} else {
						dRet = mktItem.getClosePrice();
					}
				}
			}
		} else if (this.getPriceType().getRaw().equals("newp")) {// 最新价
			if (mktItem.getNowPrice() > 0) {
				dRet = mktItem.getNowPrice();
			} else {
				dRet = mktItem.getClosePrice();
			}
		} else if (this.getPriceType().getRaw().equals("buy1")) {// 买一价
			if (mktItem.getListBuyHandicap().get(0).getPrice() > 0) {
				dRet = mktItem.getListBuyHandicap().get(0).getPrice();
			} else {
				if (mktItem.getNowPrice() > 0) {
					dRet = mktItem.getNowPrice();
				} else {
					dRet = mktItem.getClosePrice();
				}
			}
		} else {// 卖一价
			if (mktItem.getListSellHandicap().get(0).getPrice() > 0) {
				dRet = mktItem.getListSellHandicap().get(0).getPrice();
			} else {
				if (mktItem.getNowPrice() > 0) {
					dRet = mktItem.getNowPrice();
				} else {
					dRet = mktItem.getClosePrice();
				}
			}
		}
		return dRet;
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
	
	public StringProperty priceFloatProperty() {
		return priceFloat;
	}
	public String getPriceFloat() {
		return priceFloatProperty().get();
	}
	public void setPriceFloat(String priceFloat) {
		this.priceFloatProperty().set(priceFloat);
	}
	public StringProperty floatUnitProperty() {
		return floatUnit;
	}
	public String getFloatUnit() {
		return floatUnitProperty().get();
	}
	public void setFloatUnit(String floatUnit) {
		this.floatUnitProperty().set(floatUnit);
	}
	/**
	 * Supplies the keys doSet passes to usMng; doSet returns early until this has been called.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}
	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}
	public void setPopBeforeCancel(boolean popBeforeCancel) {
		this.popBeforeCancel = popBeforeCancel;
	}
}
