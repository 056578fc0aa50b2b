/*
 * Prices an unfinished order again from market data. A price-type code picks a base price from the
 * order's market item: the current or close price, the up or down limit price, or a level of the
 * buy or sell handicap list. getNewPrice then rounds that price to the instrument scale, shifts it
 * by an absolute or percentage float, clamps it to the day's limits and rounds it by side. An
 * order reaches its market item through a reference item from refMng and then marketMng.getInfo;
 * queryMarketItem asks marketMng to query those items for a list of orders. The price-type
 * choices, float amount and float unit sit in JavaFX properties.
 */
package cms.tmx.instructions.models.fix;

import cms.tmx.data.utils.Gears;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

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
public class FixUnfinishedOrderModel extends FixOrderModel {

  @Inject
  private IRefDataMng     refMng;
  @Inject
  private IMarketDataMng  marketMng;

  /**
   * Selected price-type node; init points it at nodeHandicap, whose children hold the selectable
   * codes.
   */
  private ObjectProperty<MxNode> priceType  = new SimpleObjectProperty<>();
  private StringProperty         priceFloat = new SimpleStringProperty("0");
  private StringProperty         floatUnit  = new SimpleStringProperty();

  private MxNode                 nodeHandicap;

  @PostConstruct
  @Override
  protected void init() {
    // The flag is set before super.init() runs, so any use of it during parent initialization
    // already sees true.
    isUnfinishedOrder = true;
    super.init();
    nodeHandicap = MxNodeFactory.createNew("handicap", "0");

    initPriceType(nodeHandicap);

    setPriceType(nodeHandicap);
  }

  private void initPriceType(MxNode node) {

    // Only a child whose raw value is "100" survives, so calling this again does not duplicate
    // codes, and the final child order is 100, -10 through 10, then -100.
    removeOthers(node, "100");

    // These raw codes match the cases getPrice handles: 0 for current or close price, 100 and -100
    // for the limit prices, positive n for buy level n, negative n for sell level n.
    node.addNode("-10");
    node.addNode("-9");
    node.addNode("-8");
    node.addNode("-7");
    node.addNode("-6");
    node.addNode("-5");
    node.addNode("-4");
    node.addNode("-3");
    node.addNode("-2");
    node.addNode("-1");
    node.addNode("0");
    node.addNode("1");
    node.addNode("2");
    node.addNode("3");
    node.addNode("4");
    node.addNode("5");
    node.addNode("6");
    node.addNode("7");
    node.addNode("8");
    node.addNode("9");
    node.addNode("10");
    node.addNode("-100");
  }

  private void removeOthers(MxNode mxNode, String raw) {
    // Removal goes through the iterator so the child list can shrink while it is being walked; an
    // empty list simply leaves the loop at once.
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
    priceTypeProperty().set(priceType);
  }

  public final StringProperty priceFloatProperty() {
    return this.priceFloat;
  }

  public final java.lang.String getPriceFloat() {
    return this.priceFloatProperty().get();
  }

  public final void setPriceFloat(final java.lang.String priceFloat) {
    this.priceFloatProperty().set(priceFloat);
  }

  public final StringProperty floatUnitProperty() {
    return this.floatUnit;
  }

  public final java.lang.String getFloatUnit() {
    return this.floatUnitProperty().get();
  }

  public final void setFloatUnit(final java.lang.String floatUnit) {
    this.floatUnitProperty().set(floatUnit);
  }

  /**
   * Orders with no matching reference item are skipped, and marketMng is not called at all when
   * none of the orders resolves.
   */
  public void queryMarketItem(List<Order> list) {
    List<RefItem> listItem = new LinkedList<>();
    RefItem refItem;
    for (Order order : list) {
      refItem = refMng.getItem( //
          order.getInstrument().getSecurityType(), //
          order.getInstrument().getMarket(), //
          order.getInstrument().getSecurityId());

      if (refItem != null) {
        listItem.add(refItem);
      }
    }
    if (!listItem.isEmpty()) {
      marketMng.query(listItem, new Gears());
    }
  }

  /**
   * Returns null when the instrument is unknown to refMng; getInfo may also yield null, which
   * getNewPrice treats the same way.
   */
  private MarketItem getMktItemByOrder(Order order) {
    RefItem refItem = refMng.getItem( //
        order.getInstrument().getSecurityType(), //
        order.getInstrument().getMarket(), //
        order.getInstrument().getSecurityId());
    if (refItem == null) {
      return null;
    }

    MarketItem mktItem = marketMng.getInfo(refItem);

    return mktItem;
  }

  /**
   * Returns 0 when the order has no market item; otherwise priceType picks the base through
   * getPrice. floatUnit must be non-null, and a unit other than "元" or "%" leaves the price
   * unshifted.
   */
  public double getNewPrice(Order order, int priceType, String floatUnit, String priceFloat) {
    double price = 0;

    MarketItem mktItem = getMktItemByOrder(order);
    if (mktItem == null) {
      return 0;
    }

    price = getPrice(priceType, mktItem);

    BigDecimal bg;
    int scale = mktItem.getRefItem().getScale();
    bg = new BigDecimal(String.valueOf(price));
    // Example: a base of 10.123 with scale 2 becomes 10.12 here, before any float is applied.
    price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

    // 3.价格加浮
    if (floatUnit.equals("元")) {
      // "元" adds priceFloat as an absolute amount, with an empty string read as 0; other
      // non-numeric text makes parseDouble throw.
      price += Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
    } else if (floatUnit.equals("%")) {
      // "%" scales by (1 + priceFloat/100): a float of 5 on 10.12 gives 10.12 × 1.05 = 10.626.
      BigDecimal floatP = new BigDecimal(1)
          .add(new BigDecimal(Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat))
              .multiply(
                  new BigDecimal(0.01)));
      price = new BigDecimal(price).multiply(floatP).doubleValue();
    }
    // 4.最高限价/最低限价判断
    if (!"BOND".equals(order.getInstrument().getSecurityType())
        && !"REPO".equals(order.getInstrument().getSecurityType())
        && !"PLEDGE".equals(order.getInstrument().getSecurityType())
        && mktItem.getUpLimitPrice() > 0 && price > mktItem.getUpLimitPrice()) {
      // Clamping skips bond, repo and pledge types and applies only when the limit is positive;
      // for example 10.626 with an up limit of 10.50 becomes 10.50.
      price = mktItem.getUpLimitPrice();
    } else if (!"BOND".equals(order.getInstrument().getSecurityType())
        && !"REPO".equals(order.getInstrument().getSecurityType())
        && !"PLEDGE".equals(order.getInstrument().getSecurityType())
        && mktItem.getDownLimitPrice() > 0 && price < mktItem.getDownLimitPrice()) {
      price = mktItem.getDownLimitPrice();
    }

    // 5.按买卖方向取精度
    bg = new BigDecimal(String.valueOf(Math.round(price * 10000) / 10000.0));
    // The price is first rounded to four decimals so that binary noise such as 10.1200000001 is
    // not pushed up a tick by ROUND_UP. Side "49" then rounds down and "50" rounds up, so 10.626
    // at scale 2 gives 10.62 or 10.63. Any other side value returns the price without this final
    // rounding.
    if ("49".equals(order.getSide().getValue())) {
      price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
    } else if ("50".equals(order.getSide().getValue())) {
      price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
    }
    return price;
  }

  /**
   * Non-zero codes other than ±100 index the handicap lists, with code n reading list entry n-1;
   * each branch falls back to the current price or, when that is not positive, to the close price.
   */
  private double getPrice(int i, MarketItem mktItem) {
    double price = 0.0D;
    if (i == 0) {
      if (mktItem.getNowPrice() > 0.0D) {
        price = mktItem.getNowPrice();
      } else {
        price = mktItem.getClosePrice();
      }
    } else if (i == 100) {
      if (mktItem.getUpLimitPrice() > 0.0D) {
        price = mktItem.getUpLimitPrice();
      } else {
        price = mktItem.getClosePrice();
      }
      // 债券不使用涨停价
      if (mktItem.getRefItem() != null
          && "BOND".equals(mktItem.getRefItem().getType())) {
        // For a bond reference item the limit-price codes yield 0, which getNewPrice then carries
        // through the float and rounding steps.
        price = 0.0D;
      }
    } else if (i == -100) {
      if (mktItem.getDownLimitPrice() > 0.0D) {
        price = mktItem.getDownLimitPrice();
      } else {
        price = mktItem.getClosePrice();
      }
      // 债券不使用跌停价
      if (mktItem.getRefItem() != null
          && "BOND".equals(mktItem.getRefItem().getType())) {
        price = 0.0D;
      }
    } else if (i > 0) {
      // Walks down from the requested level until a positive price appears. Example: code 3 with
      // only two buy levels finds no entry at index 2, then reads index 1; if that price is
      // positive it is used and the walk stops.
      do {
        price = 0.0D;
        if (i > 0 && mktItem.getListBuyHandicap().size() > i - 1) {
          price = mktItem.getListBuyHandicap().get(i - 1).getPrice();
        }
        i--;
      } while (price <= 0.0D && i > 0);

      // Reached only when no level from n down to 1 had a positive price.
      if (price <= 0.0D && i == 0) {
        if (mktItem.getNowPrice() > 0.0D) {
          price = mktItem.getNowPrice();
        } else {
          price = mktItem.getClosePrice();
        }
      }
    } else if (i < 0) {
      // Sell levels use the same walk as buy levels, on the absolute value of the code.
      i = Math.abs(i);
      do {
        price = 0.0D;
        if (i > 0 && mktItem.getListSellHandicap().size() > i - 1) {
          price = mktItem.getListSellHandicap().get(i - 1).getPrice();
        }
        i--;
      } while (price <= 0.0D && i > 0);

      if (price <= 0.0D && i == 0) {
        if (mktItem.getNowPrice() > 0.0D) {
          price = mktItem.getNowPrice();
        } else {
          price = mktItem.getClosePrice();
        }
      }
    }
    return price;
  }

}
