/*
 * Backs a JavaFX list of unfinished futures hedge orders and the actions taken on them. init
 * builds the price-type choices, sets the two scheduler intervals and subscribes three handlers.
 * Push events of type "153" and hedge-query topic events each schedule query(), which collects
 * every external security account id from accountMap, fetches orders through OrderMng and replaces
 * the shared list. getNewPrice derives a resubmit price from the chosen price type, float value
 * and unit, and order() or hedge() send a CtpOrder on to the trading APIs. doSet loads
 * cancel-prompt settings once setType has given the panel type and menu id.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IFutureMarketMakingApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.strategy.PStrategy;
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

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 查询期货未完成委托Model类
 */
@Creatable
public class HedgeUnfinishedOrderListModel extends MxModel {

  /**
   * 当前委托价格类型
   */
  // 原始价格、卖一、最新、买一、对手价
  private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();

  public ObjectProperty<MxNode> priceTypeProperty() {
    return priceType;
  }

  public MxNode getPriceType() {
    return priceTypeProperty().get();
  }

  public void setPriceType(MxNode priceType) {
    priceTypeProperty().set(priceType);
  }

  /**
   * 当前委托价格浮动
   */
  private StringProperty priceFloat = new SimpleStringProperty("0");

  public StringProperty priceFloatProperty() {
    return priceFloat;
  }

  public String getPriceFloat() {
    return priceFloatProperty().get();
  }

  public void setPriceFloat(String priceFloat) {
    priceFloatProperty().set(priceFloat);
  }

  /**
   * 当前委托浮动单位
   */
  private StringProperty floatUnit = new SimpleStringProperty();

  public StringProperty floatUnitProperty() {
    return floatUnit;
  }

  public String getFloatUnit() {
    return floatUnitProperty().get();
  }

  public void setFloatUnit(String floatUnit) {
    floatUnitProperty().set(floatUnit);
  }

  /**
   * Static, so one flag is shared by every instance of this model; while it is true, both
   * scheduled callbacks skip query() and the list is not reloaded.
   */
  public static BooleanProperty isEditting = new SimpleBooleanProperty(false);

  /**
   * Given to sdFullQuery.setInterval in init.
   */
  private static final int FULL_QUERY_INTERVAL = 3000;
  /**
   * Given to sdSpecQuery.setInterval in init, for the push-driven reload.
   */
  private static final int SPEC_QUERY_INTERVAL = 2000;

  /**
   * 当前点击的价格类型节点
   */
  private MxNode nodePriceType;

  /**
   * 委托API
   */
  @Inject
  private OrderMng api;

  /**
   * 事件总线
   */
  @Inject
  private MEventService es;

  @Inject
  private IUserSettingsService usMng;

  /**
   * 功能面板类型
   */
  private String funcPanelType;
  /**
   * Together with funcPanelType, keys the settings lookup in doSet; both stay null until setType
   * is called.
   */
  private String menuId;

  /**
   * 撤单前是否提示
   */
  private boolean popBeforeCancel = true;

  @Inject
  private IRefDataMng refMng;

  @Inject
  private IMarketDataMng marketMng;

  /**
   * Written by getNewPrice and read by getPrice, so getPrice only sees current quotes when
   * getNewPrice has set this first.
   */
  private MarketItem mktItem;

  @Inject
  private INewOrderSingleApi newOrderSingleApi;

  @Inject
  private IFutureMarketMakingApi futureMarketMakingApi;

  /**
   * 全量查询的定时器
   */
  @Inject
  protected MScheduler sdFullQuery;

  /**
   * 特定委托推送查询的定时器
   */
  @Inject
  protected MScheduler sdSpecQuery;

  /**
   * 委托列表
   */
  private List<CtpOrder> list = new CopyOnWriteArrayList<>();

  /**
   * 设置重新加载事件
   */
  private MEventHandler settingsHandler = event -> doSet();

  /**
   * 默认委托查询事件
   */
  private MEventHandler pushHandler = event -> {

    // Any other push type is ignored, so only type "153" pushes lead to a reload.
    if (!event.get(MxDict.PUSH_TYPE).equals("153")) {
      return;
    }

    /**
     * 通过定时器，在2秒内最多执行一次
     */
    this.sdSpecQuery.schedule(evt -> {
      // A failed query is printed and logged here and not rethrown, so the scheduler callback
      // never ends with an exception.
      if (!isEditting.get()) {
        try {
          query();
        } catch (MException e) {
          e.printStackTrace();
          this.logger.error(e.getMessage());
        }
      }
    });
  };

  /**
   * 全量委托查询事件
   */
  private MEventHandler queryHandler = event -> {
    /**
     * 通过定时器，在3秒内最多执行一次
     */
    this.sdFullQuery.schedule(evt -> {
      if (!isEditting.get()) {
        try {
          query();
        } catch (MException e) {
          e.printStackTrace();
          this.logger.error(e.getMessage());
        }
      }
    });
  };

  @Inject
  private CtpAccountMap accountMap;

  @Inject
  private IBaseApi baseApi;

  /**
   * 初始化价格类型，并且订阅事件
   */
  @PostConstruct
  public void init() {
    // The root node starts with "origin_price" as its value, which makes the order's own price the
    // default price type.
    this.nodePriceType = MxNodeFactory.create("futures_hedge_order_price_type", "origin_price");
    initPriceType(this.nodePriceType);
    setPriceType(this.nodePriceType);

    this.sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
    this.sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);

    // 添加设置重新加载事件订阅
    this.es.subscribe(MxDict.SETTINGS_REFRESH, this.settingsHandler);

    // Subscribing pushHandler to the server push topic lets pushes reload the list without waiting
    // for a full query request.
    this.es.subscribe(MxTopic.TOPIC_SERVER_SUB, this.pushHandler);

    this.es.subscribe(MxTopic.TOPIC_QUERY_HEDGE, this.queryHandler);

  }

  @PreDestroy
  private void close() {
    // Each call passes the same handler instance that init subscribed, so the bus can match and
    // drop it.
    this.es.unSubscribe(MxDict.SETTINGS_REFRESH, this.settingsHandler);
    this.es.unSubscribe(MxTopic.TOPIC_SERVER_SUB, this.pushHandler);
    this.es.unSubscribe(MxTopic.TOPIC_QUERY_HEDGE, this.queryHandler);
  }

  /**
   * 加载用户设置
   */
  public void doSet() {
    try {
      // Settings refresh events that arrive before setType has run are ignored here without any
      // error.
      if (this.funcPanelType == null || this.menuId == null) {
        return;
      }
      BaseSettings settings = this.usMng.getSettingsDetail(this.funcPanelType, this.menuId);
      // Only CtpTradeSettings changes the flag: "1" gives true and any other value gives false.
      // Other settings types leave the previous value.
      if (settings instanceof CtpTradeSettings) {
        setPopBeforeCancel(
            CtpTradeSettings.class.cast(settings).getPopBeforeCancel().equals("1"));
      }
    } catch (MException e) {
      this.logger.error("加载用户设置数据失败", e);
      return;
    }
  }

  /**
   * 初始化价格模型
   */
  private void initPriceType(MxNode node) {
    // The children are left in this order: origin_price, sell1, newp, buy1, opp.
    removeOthers(node, "origin_price");
    node.addNode("origin_price");
    node.addNode("sell1");
    node.addNode("newp");
    node.addNode("buy1");
    node.addNode("opp");
  }

  /**
   * Drops, through the iterator, every child whose raw value differs from raw. This needs getNodes
   * to return a collection whose iterator supports remove.
   */
  public void removeOthers(MxNode mxNode, String raw) {
    Iterator<MxNode> it = mxNode.getNodes().iterator();
    while (it.hasNext()) {
      MxNode node = it.next();
      String s = node.getRaw();
      if (!s.equals(raw)) {
        it.remove();
      }
    }
  }

  public List<CtpOrder> getList() {
    return this.list;
  }

  public void query() throws MException {

    // 查询列表
    List<SecAccount> secAcct = new ArrayList<>();
    // All account lists in the map are flattened, and duplicate ids are kept.
    this.accountMap.getAccountMap().entrySet().forEach(t -> secAcct.addAll(t.getValue()));
    List<String> list = new ArrayList<>();
    secAcct.forEach(t -> list.add(t.getExtSecAccntId()));

    // The list is cleared and then refilled. Because it is a CopyOnWriteArrayList, readers
    // iterating it meanwhile keep their old snapshot, but a reader arriving in between may see it
    // empty. changed() notifies listeners only after the refill.
    this.list.clear();
    for (CtpOrder order : this.api.queryHedgeByPage(list, 2)) {
      this.list.add(order);
    }
    changed();
  }

  /**
   * Synchronized on the model. Type 49 is sent only when reference and resourceId are both
   * non-empty and the order's own type is 49, and only then are tif and max price levels copied.
   * For example, reference "R" with an empty resourceId gives 50.
   */
  public synchronized void order(CtpOrder order) throws MException {
    PMessage.NewOrderSingle.Builder builder = PMessage.NewOrderSingle.newBuilder();

    builder.setOpUser(baseApi.getOpUser());
    builder.setOrderId(order.getSysOrderId());
    builder.setPrice(order.getPrice());
    builder.setOrderQty(order.getOrderQty());

    if (StringUtils.isEmpty(order.getReference())) {
      builder.setOrdTypeValue(50);
    } else {
      if (StringUtils.isEmpty(order.getResourceId()) || 49 != order.getOrdType()) {
        builder.setOrdTypeValue(50);
      } else {
        builder.setOrdTypeValue(49);
        builder.setTif(PField.TimeInForce.forNumber(order.getTif()));
        builder.setMaxPriceLevels(order.getMaxLevels());
      }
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
    // The order's ocFlag raw value replaces the PE_FIFO set on the line above. Each parseInt here
    // throws NumberFormatException if a raw value is not numeric.
    builder.setPositionEffectValue(Integer.parseInt(order.getOcFlag().getRaw()));
    builder.setPurpose(Integer.parseInt(order.getShFlag().getRaw()));

    builder.setSideValue(Integer.parseInt(order.getSide().getRaw()));
    builder.setInstrument(inst);

    // ClOrdId comes from the order's clContractId, while hostCrossId and crossId below both come
    // from its clOrdId.
    builder.setClOrdId(order.getClContractId());

    PComponent.ExecMode.Builder exec = PComponent.ExecMode.newBuilder();
    // 系统登录名
    exec.setEmName(order.getSource());
    // 执行模式类型
    exec.setEmType(PField.ExecModeType.EXEC_MODE_TYPE_HEDGE_MANUAL);

    // 下单来源编号
    builder.setHostCrossId(order.getClOrdId());

    builder.setExecMode(exec.build());

    // 委托附加信息
    builder.setAttachment(order.getAttachment());

    // 委托原唯一编号
    builder.setCrossId(order.getClOrdId());

    this.newOrderSingleApi.submit(builder.build());
  }

  /**
   * Uses the order's orderId, not the sysOrderId that order() sends, and always asks for hedge
   * status true.
   */
  public synchronized void hedge(CtpOrder order) throws MException {
    PStrategy.UpdateSingleOrdersReq.Builder builder = PStrategy.UpdateSingleOrdersReq.newBuilder();

    builder.setOpUser(baseApi.getOpUser());
    builder.setOrderId(order.getOrderId());
    builder.setHedgeStatus(true);

    this.futureMarketMakingApi.hedge(builder.build());
  }

  /**
   * Instruments unknown to refMng are skipped. Only one buy and one sell depth level are
   * requested, and no query is made when nothing resolved.
   */
  public void queryMarketItem(List<CtpOrder> list) {

    List<RefItem> listItem = new LinkedList<>();

    for (CtpOrder order : list) {
      RefItem refItem = this.refMng.getItem(order.getInstrument().getMarket().getRaw(),
          order.getInstrument().getSecId());
      if (refItem != null) {
        listItem.add(refItem);
      }
    }

    Gears gears = new Gears();
    gears.setBuy(new int[] { 1 });
    gears.setSell(new int[] { 1 });
    if (!listItem.isEmpty()) {
      this.marketMng.query(listItem, gears);
    }
  }

  /**
   * 获取委托价格
   */
  public double getNewPrice(Order order) {

    // Returns 0 when either reference data or market info is missing. The cast assumes refMng
    // returns a CtpRefItem for futures.
    double price = 0;
    double mkPrice = 0;
    CtpRefItem refItem = (CtpRefItem) this.refMng.getItem(order.getInstrument().getMarket().getRaw(),
        order.getInstrument().getSecId());
    if (refItem == null) {
      return 0;
    }
    int scale = refItem.getScale();
    this.mktItem = this.marketMng.getInfo(refItem);
    if (this.mktItem == null) {
      return 0;
    }
    // 获取价格类型价格
    mkPrice = getPrice(order);

    double priceTick = refItem.getPriceTick();
    double changePrice = 0;

    // With "元" the float is an absolute amount; with "%" it is that percent of the market price.
    // Any other unit leaves the change at 0, and an empty float counts as 0.
    if (getFloatUnit().equals("元")) {
      changePrice = Double.parseDouble("".equals(getPriceFloat()) ? "0" : getPriceFloat());

    } else if (getFloatUnit().equals("%")) {
      changePrice = mkPrice * Double.parseDouble("".equals(getPriceFloat()) ? "0" : getPriceFloat()) * 0.01;
    }
    // Using Double.toString before building the BigDecimal keeps the decimal text, so the
    // remainder below is not polluted by binary float error.
    BigDecimal b1 = new BigDecimal(Double.toString(changePrice));
    BigDecimal b2 = new BigDecimal(Double.toString(priceTick));

    BigDecimal b3 = (b1.divideAndRemainder(b2))[1];

    // Positive changes are snapped to the tick: down for side 49 and up for side 50. With tick 0.2
    // and change 0.5 the remainder is 0.1, giving 0.4 or 0.6. A negative change such as -0.5 has
    // remainder -0.1, so it is left unchanged; setScale mode 4 below is BigDecimal's half-up
    // rounding.
    if (order.getSide().getRaw().equals("49")) {
      changePrice = b3.doubleValue() > 0 ? changePrice - b3.doubleValue() : changePrice;
    } else if (order.getSide().getRaw().equals("50")) {
      changePrice = b3.doubleValue() > 0 ? changePrice - b3.doubleValue() + priceTick : changePrice;
    }

    // 根据类型及增加减少处理
    price = BigDecimal.valueOf(mkPrice + changePrice).setScale(scale, 4).doubleValue();

    // 判断涨跌停
    if (this.mktItem.getUpLimitPrice() > 0 && price > this.mktItem.getUpLimitPrice()) {
      // A limit is applied only when it is positive, so 0 means no clamp. For example, an up limit
      // of 105.0 turns 105.4 into 105.0.
      price = this.mktItem.getUpLimitPrice();
    } else if (this.mktItem.getDownLimitPrice() > 0 && price < this.mktItem.getDownLimitPrice()) {
      price = this.mktItem.getDownLimitPrice();
    }

    price = MathUtils.roundPrice(price, scale);
    return price;
  }

  /**
   * 获取价格类型价格
   */
  public double getPrice(Order order) {
    double dRet = 0;
    // Each market branch falls back from level 1 of the quote to the now price if that is not
    // positive, then to the close price. Any raw value not matched below is treated as sell1.
    // get(0) needs at least one depth level in the list.
    if (getPriceType().getRaw().equals("origin_price")) {
      dRet = order.getPrice();

    } else if (getPriceType().getRaw().equals("opp")) {// 对手价 买单取对手方 卖1价
      // 卖单取对手方 买1价
      if (order.getSide().getRaw().equals("49")) {// 买
        // For opp, side 49 takes the sell-side level 1 and every other side takes the buy-side
        // level 1.
        if (this.mktItem.getListSellHandicap().get(0).getPrice() > 0) {
          dRet = this.mktItem.getListSellHandicap().get(0).getPrice();
        } else {
          if (this.mktItem.getNowPrice() > 0) {
            dRet = this.mktItem.getNowPrice();
          } else {
            dRet = this.mktItem.getClosePrice();
          }
        }
      } // 卖
      else {
        if (this.mktItem.getListBuyHandicap().get(0).getPrice() > 0) {
          dRet = this.mktItem.getListBuyHandicap().get(0).getPrice();
        } else {
          if (this.mktItem.getNowPrice() > 0) {
            dRet = this.mktItem.getNowPrice();
          } else {
            dRet = this.mktItem.getClosePrice();
          }
        }
      }

    } else if (getPriceType().getRaw().equals("newp")) {// 最新价

      if (this.mktItem.getNowPrice() > 0) {
        dRet = this.mktItem.getNowPrice();
      } else {
        dRet = this.mktItem.getClosePrice();
      }
    } else if (getPriceType().getRaw().equals("buy1")) {// 买1
      if (this.mktItem.getListBuyHandicap().get(0).getPrice() > 0) {
        dRet = this.mktItem.getListBuyHandicap().get(0).getPrice();
      } else {
        if (this.mktItem.getNowPrice() > 0) {
          dRet = this.mktItem.getNowPrice();
        } else {
          dRet = this.mktItem.getClosePrice();
        }
      }
    } // sell1
    else {
      if (this.mktItem.getListSellHandicap().get(0).getPrice() > 0) {
        dRet = this.mktItem.getListSellHandicap().get(0).getPrice();
      } else {
        if (this.mktItem.getNowPrice() > 0) {
          dRet = this.mktItem.getNowPrice();
        } else {
          dRet = this.mktItem.getClosePrice();
        }
      }
    }

    return dRet;
  }

  /**
   * Must run before doSet does anything.
   */
  public void setType(String funcPanelType, String menuId) {
    this.funcPanelType = funcPanelType;
    this.menuId = menuId;
  }

  /**
   * Defaults to true; only doSet changes it from settings.
   */
  public boolean isPopBeforeCancel() {
    return this.popBeforeCancel;
  }

  public void setPopBeforeCancel(boolean popBeforeCancel) {
    this.popBeforeCancel = popBeforeCancel;
  }
}
