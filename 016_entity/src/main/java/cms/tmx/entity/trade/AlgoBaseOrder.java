/*
 * Holds one algorithmic base order as JavaFX observable properties plus a few plain fields, so
 * views can bind to it. The public update(Object) picks a private overload by the argument's
 * runtime type: a protobuf BaseOrderInfomation, another AlgoBaseOrder to copy from, a
 * PStrategy.BaseOrderInfo, or an MEvent whose JSON extra fields are parsed. The constructor
 * creates the side, status and type lookup nodes, and most updates then write raw codes into those
 * same nodes instead of replacing them. Equality and hash codes depend only on baseId.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MEvent;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@SuppressWarnings("restriction")
public class AlgoBaseOrder extends MxObject {
  /**
   * The MEvent and PStrategy paths set id and baseId to the same source value; only the
   * BaseOrderInfomation path gives them separate values.
   */
  private StringProperty id = new SimpleStringProperty("");
  private StringProperty baseId = new SimpleStringProperty("");
  /**
   * Its raw value is the algorithm type code. The MEvent path writes mapped codes such as "15", or
   * "150" for a single-security order.
   */
  private ObjectProperty<MxNode> type = new SimpleObjectProperty<MxNode>();
  private StringProperty subAcct = new SimpleStringProperty("");
  private StringProperty subSecAcct = new SimpleStringProperty("");
  /**
   * The MEvent path compares this node's raw code against "2", "3" and "5" to decide whether it
   * records an end time.
   */
  private ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>();

  private StringProperty code = new SimpleStringProperty("");
  private StringProperty market = new SimpleStringProperty("");
  private StringProperty name = new SimpleStringProperty("");

  /**
   * A plain String, not observable. It is filled from the instrument's security type, or from the
   * remark's "type" key.
   */
  private String secType = "";

  private ObjectProperty<MxNode> side = new SimpleObjectProperty<>();

  /**
   * The target quantity. For basket position adjustment (type "17") it is the sum of the buy and
   * sell target volumes.
   */
  private IntegerProperty count = new SimpleIntegerProperty();

  private IntegerProperty dealCount = new SimpleIntegerProperty();
  private DoubleProperty dealAmount = new SimpleDoubleProperty();

  /**
   * Only the BaseOrderInfomation path and the copy path set this. The MEvent path reports progress
   * through exe instead.
   */
  private DoubleProperty dealPer = new SimpleDoubleProperty();

  /**
   * Kept as text. The BaseOrderInfomation path rounds it to four decimals before storing it.
   */
  private StringProperty avgPrice = new SimpleStringProperty("");

  private IntegerProperty errorCode = new SimpleIntegerProperty();
  private StringProperty errorMsg = new SimpleStringProperty("");

  /* 执行进度 */
  private DoubleProperty exe = new SimpleDoubleProperty(0);

  /**
   * A plain String, unlike portfolioName, so views cannot bind to it.
   */
  private String portfolioId = "";
  private StringProperty portfolioName = new SimpleStringProperty("");
  private StringProperty orderDate = new SimpleStringProperty("");
  private StringProperty orderStartTime = new SimpleStringProperty("");
  private StringProperty orderEndTime = new SimpleStringProperty("");
  private StringProperty orderErrInfo = new SimpleStringProperty("");
  private StringProperty instructionId = new SimpleStringProperty("");

  /**
   * Starts with a new Algorithm, so the MEvent path can call setType and setName on it without a
   * null check.
   */
  private ObjectProperty<Algorithm> algorithm = new SimpleObjectProperty<Algorithm>(new Algorithm());

  /**
   * Starts with a new AlgoParam, because both protobuf paths delegate to it and the MEvent path
   * writes its reference.
   */
  private ObjectProperty<AlgoParam> algoParam = new SimpleObjectProperty<AlgoParam>(new AlgoParam());
  /**
   * Only read and written through isParam and setParam. No update path in this class touches it.
   */
  private boolean param = false;

  // 投资者id
  private String investorId = "";
  // 投资者系统账号ID
  private String investorSecId = "";


  // 资金账号ID
  private String subFundId = "";
  // 证券账号ID
  private String subSecId  = "";

  /**
   * Set to true when an MEvent remark carries a "type" key, and never set back to false by that
   * path. It selects the "0"-suffixed type node.
   */
  private boolean miseSingleSecuirty = false;

  /**
   * Each order gets its own nodes from MxNodeFactory keyed "side", "algo_status" and "algo_name".
   * Without them, the setRaw calls in every update path would have no target.
   */
  public AlgoBaseOrder() {
    MxNode node = MxNodeFactory.create("side");
    setSide(node);

    node = MxNodeFactory.create("algo_status");

    setStatus(node);

    node = MxNodeFactory.create("algo_name");
    setType(node);
  }

  /**
   * Overloads are chosen by instanceof in this order. A null argument or an object of any other
   * type matches no branch and leaves the order untouched.
   */
  public void update(Object obj) {
    if (obj instanceof PAlgorithmTrade.BaseOrderInfomation) {
      update(PAlgorithmTrade.BaseOrderInfomation.class.cast(obj));

    } else if (obj instanceof AlgoBaseOrder) {
      update(AlgoBaseOrder.class.cast(obj));
    } else if (obj instanceof PStrategy.BaseOrderInfo) {
      update(PStrategy.BaseOrderInfo.class.cast(obj));
    } else if (obj instanceof MEvent) {
      update(MEvent.class.cast(obj));
    }
  }

  /**
   * Reads status and order fields from the event. The JSON in "extra_fields" supplies quantities
   * and gateway data, and its "remark" value is itself a JSON string holding instrument and
   * investor details. The steps are: map the algo_type name to a numeric code, apply the remark,
   * derive the type node and algorithm name, then fill ids, times, accounts and quantities.
   */
  private void update(MEvent evt) {
    getStatus().setRaw(evt.getStr("algo_status"));
    String type = "";
    // Names missing from this table leave type as "". That keeps the algorithm type unchanged, and
    // on the basket branch below it writes "" into the type node.
    switch (evt.getStr("algo_type").trim()) {
    case "BasketTrade":
      type = "14";
      break;
    case "TWAPBasketTrade":
      type = "15";
      break;
    case "VWAPBasketTrade":
      type = "16";
      break;
    case "BasketPosAdj":
      type = "17";
      break;
    case "HighLowLimitTWAP":
      type = "19";
      break;
    case "HighLowLimitVWAP":
      type = "20";
      break;
    case "TWAPOV":
      type = "21";
      break;
    case "HighLowLimitTWAPOV":
      type = "23";
      break;
    case "ICEBERG":
      type = "22";
      break;
    default:

    }

    // Every later use of json is null-checked. An event without extra fields still updates status,
    // ids and times.
    String extra = evt.getStr("extra_fields");
    JsonObject json = new Gson().fromJson(extra, JsonObject.class);
    if (json != null && json.get("remark") != null) {
      String remark = json.get("remark").getAsString();

      if (!remark.isEmpty()) {
        // The remark is a JSON document stored as a string inside extra_fields, so it is parsed a
        // second time.
        JsonObject jsonRemark = new Gson().fromJson(remark, JsonObject.class);
        if (jsonRemark.get("side") != null) {
          getSide().setRaw(jsonRemark.get("side").getAsString());
        }
        if (jsonRemark.get("code") != null) {
          setCode(jsonRemark.get("code").getAsString());
        } else if (jsonRemark.get("basket_id") != null) {
          // Removes every underscore together with the letters that follow it. For example,
          // "BK20_buy" becomes "BK20".
          setCode(jsonRemark.get("basket_id").getAsString().replaceAll("_[A-Za-z]*", ""));
        }
        // Which name wins depends on later lines. With a "type" key, "name" (written again below)
        // beats "basket_name". Without one, "basket_name", written last, beats "name".
        if (jsonRemark.get("name") != null) {
          setName(jsonRemark.get("name").getAsString());
        } else if (jsonRemark.get("basket_name") != null) {
          setName(jsonRemark.get("basket_name").getAsString());
        }


        if (jsonRemark.get("market") != null) {
          setMarket(jsonRemark.get("market").getAsString());
        }
        if (jsonRemark.get("name") != null) {
          setName(jsonRemark.get("name").getAsString());
        }

        // 投资者ID
        if (jsonRemark.get("investorId") != null) {
          setInvestorId(jsonRemark.get("investorId").getAsString());
        }
        // 投资者系统账号
        if (jsonRemark.get("investorSecId") != null) {
          setInvestorSecId(jsonRemark.get("investorSecId").getAsString());
        }

        if (jsonRemark.get("portfolio_name") != null) {
          setPortfolioName(jsonRemark.get("portfolio_name").getAsString());
        }

        // A "type" key marks the order as a single security and supplies its security type.
        if (jsonRemark.get("type") != null) {
          setMiseSingleSecuirty(true);
          setSecType(jsonRemark.get("type").getAsString());
        } else if (jsonRemark.get("basket_name") != null) {
          // Reached only when the remark has no "type" key and does carry "basket_name".
          setName(jsonRemark.get("basket_name").getAsString());
        }
      }
    }

      // The algorithm's numeric type changes only for names found in the table above.
      if (!type.isEmpty()) {
        getAlgorithm().setType(Integer.valueOf(type));
      }
      String name = "";
      // For codes 15, 16 and 19–23, the node raw becomes the code plus "0". For example, "21"
      // becomes "210", and the name comes from that child node. For 14, 17 or an unmapped name,
      // the node is left as it was and the name stays "".
      if (isMiseSingleSecuirty()) {
        // single-security variants are registered under the type code with a trailing "0"
        switch (type) {
        case "15":
        case "16":
        case "21":
        case "22":
        case "23":
        case "19":
        case "20":
          getType().setRaw(type + "0");
          name = getType().getNode(type + "0").getValue();
          break;
        default:
          break;
        }
      } else {
        // Basket orders use the code directly, and the name is the node's value for that raw code.
        getType().setRaw(type);
        name = getType().getValue();
      }

      getAlgorithm().setName(name);

      // Both ids come from algo_order_id, so equality and hashing for event-built orders key on
      // that value.
      id.set(evt.getStr("algo_order_id"));
      setBaseId(evt.getStr("algo_order_id"));

      // Only basket position adjustment (type "17") writes a side here. It forces raw "99" and
      // overrides any side taken from the remark.
      String side = evt.getStr("trade_direction");
      if ("17".equals(type)) {
        side = String.valueOf(99);
        getSide().setRaw(side);
      }
      orderDate.set(evt.getStr("entrust_date"));
      orderStartTime.set(evt.getStr("entrust_time"));

      // The end time is recorded only for status codes "2", "3" and "5". Other statuses keep
      // whatever end time the order already had.
      if (getStatus().getRaw().equals("2") || getStatus().getRaw().equals("3") || getStatus().getRaw().equals("5")) {
        orderEndTime.set(evt.getStr("update_time"));
      }
      orderErrInfo.set(evt.getStr("remark"));

      subAcct.set(evt.getStr("biz_acct"));
      // The event's investorId replaces any value set from the remark earlier in this method.
      this.setInvestorId(evt.getStr("investorId"));
      // The seventh '#'-separated field is used only when there are at least seven fields. For
      // example, "a#b#c#d#e#f#R1" yields "R1" as both the parameter reference and the instruction
      // id.
      if (json != null && json.get("gateway_data") != null) {
        // the seventh '#'-separated field carries the instruction reference
        String[] temp = json.get("gateway_data").getAsString().split("#");
        if (temp.length >= 7) {
          getAlgoParam().setReference(temp[6]);
          this.setInstructionId(temp[6]);
        }
      }

      // count dealCount dealPer
      if (json != null && StringUtils.belongto(type, new String[]{ "14", "15", "16", "19", "20", "21", "22", "23", } )) {
        if (json.get("target_vol") != null) {
          setCount(json.get("target_vol").getAsInt());
        }
        if (json.get("executed_qty") != null) {
          setDealCount(json.get("executed_qty").getAsInt());
        }
        if (json.get("executed_qty_percent") != null) {
          setExe(Double.valueOf(convert(json.get("executed_qty_percent").getAsDouble() * 100,2)));
        }
      }

      // Tests the type node's raw value, which equals "17" after the basket branch above. Counts
      // are buy plus sell. exe is dealCount × 100 / count, so 300 of 1200 gives 25.00. A zero
      // count yields 0 instead of a division result. The two percent fields only gate this
      // calculation; their values are not read.
      if (json != null && getType().getRaw().equals("17")) {
        if (json.get("buy_target_vol") != null && json.get("sale_target_vol") != null) {
          setCount(json.get("buy_target_vol").getAsInt() + json.get("sale_target_vol").getAsInt());
        }
        if (json.get("buy_executed_qty") != null && json.get("sale_executed_qty") != null) {
          setDealCount(json.get("buy_executed_qty").getAsInt() + json.get("sale_executed_qty").getAsInt());
        }
        if (json.get("buy_executed_percent") != null && json.get("sale_executed_percent") != null) {
          if (getCount() != 0) {
            setExe(Double.valueOf(convert((getDealCount() * 100.0 / getCount()),2)));
          } else {
            setExe(0);
          }
        }
      }
  }

  /**
   * Rounding mode 4 is BigDecimal.ROUND_HALF_UP. new BigDecimal(double) takes the exact binary
   * value, so a decimal tie can round down. Callers parse the formatted text back with
   * Double.valueOf.
   */
  private String convert(double num,int scale) {
    BigDecimal bigExe = new BigDecimal(num);
    double exe = bigExe.setScale(scale, 4).doubleValue();
    return StringUtils.toStr(exe, scale);
  }

  /**
   * Copies every field straight from the message. The executed percent is stored twice: raw in
   * dealPer, and rounded half-up to two places in exe with no ×100 scaling, so 37.456 becomes
   * 37.46. The average price is rounded to four places. Algorithm parameters are handed to
   * AlgoParam.
   */
  private void update(PAlgorithmTrade.BaseOrderInfomation baseOrder) {
    setId(baseOrder.getAlgoSysOrderId());
    setBaseId(baseOrder.getAlgoBaseOrderId());
    getType().setRaw(String.valueOf(baseOrder.getAlgoTypeValue()));
    setSubAcct(baseOrder.getSubAccntId());
    setSubSecAcct(baseOrder.getSubSecAccntId());
    getStatus().setRaw(String.valueOf(baseOrder.getBaseOrderStatusValue()));

    setSecType(baseOrder.getInstrument().getSecurityType());
    setCode(baseOrder.getInstrument().getSecurityId());
    setMarket(baseOrder.getInstrument().getMarket());
    setName(baseOrder.getInstrument().getSymbol());
    getSide().setRaw(String.valueOf(baseOrder.getSideValue()));
    setCount(baseOrder.getOrderQty());
    setDealCount(baseOrder.getCumQty());
    setDealPer(baseOrder.getExecutedQtyPercent());
    setErrorCode(baseOrder.getErrorCode());
    setErrorMsg(baseOrder.getErrorInfo());

    setPortfolioId(baseOrder.getPortfolioId());
    setOrderDate(baseOrder.getOrderDate());
    setOrderStartTime(baseOrder.getOrderStartTime());
    setOrderEndTime(baseOrder.getOrderEndTime());
    setOrderErrInfo(baseOrder.getOrderErrInfo());
    setInstructionId(baseOrder.getReference());

    BigDecimal bigExe = new BigDecimal(baseOrder.getExecutedQtyPercent());
    double exe = bigExe.setScale(2, 4).doubleValue();
    setExe(exe);
    BigDecimal bigAvg = new BigDecimal(baseOrder.getFilledAvgPrice());
    double avg = bigAvg.setScale(4, 4).doubleValue();
    setAvgPrice(StringUtils.toStr(avg, 4));

    algoParam.get().update(baseOrder);
  }

  /**
   * Type and side copy only raw codes into this order's own nodes. Status instead replaces the
   * node with the other order's node, so both orders then share it. orderStartTime, algorithm,
   * algoParam, secType, subFundId, subSecId and param are not copied.
   */
  private void update(AlgoBaseOrder algoBaseOrder) {
    setId(algoBaseOrder.getId());
    setBaseId(algoBaseOrder.getBaseId());
    getType().setRaw(algoBaseOrder.getType().getRaw());
    setSubAcct(algoBaseOrder.getSubAcct());
    setSubSecAcct(algoBaseOrder.getSubSecAcct());

    setStatus(algoBaseOrder.getStatus());
    setCode(algoBaseOrder.getCode());

    setMarket(algoBaseOrder.getMarket());
    setName(algoBaseOrder.getName());
    getSide().setRaw(algoBaseOrder.getSide().getRaw());
    setCount(algoBaseOrder.getCount());
    setDealCount(algoBaseOrder.getDealCount());
    setDealAmount(algoBaseOrder.getDealAmount());
    setDealPer(algoBaseOrder.getDealPer());
    setAvgPrice(algoBaseOrder.getAvgPrice());
    setErrorCode(algoBaseOrder.getErrorCode());
    setErrorMsg(algoBaseOrder.getErrorMsg());
    setExe(algoBaseOrder.getExe());

    setPortfolioId(algoBaseOrder.getPortfolioId());
    setPortfolioName(algoBaseOrder.getPortfolioName());
    setOrderDate(algoBaseOrder.getOrderDate());
    setOrderEndTime(algoBaseOrder.getOrderEndTime());
    setOrderErrInfo(algoBaseOrder.getOrderErrInfo());
    setInstructionId(algoBaseOrder.getInstructionId());
    setMiseSingleSecuirty(algoBaseOrder.isMiseSingleSecuirty());
    setInvestorId(algoBaseOrder.getInvestorId());
    setInvestorSecId(algoBaseOrder.getInvestorSecId());
  }

  /**
   * Uses sysOrderId for both ids, and writes the error text into both errorMsg and orderErrInfo.
   * Fill quantity, average price and progress are not set by this path.
   */
  private void update(PStrategy.BaseOrderInfo mti) {
    // strategy order info
    setId(mti.getSysOrderId());
    setBaseId(mti.getSysOrderId());
    getType().setRaw(String.valueOf(mti.getAlgoTypeValue()));
    getStatus().setRaw(String.valueOf(mti.getBaseOrderStatusValue()));

    setCode(mti.getInstrument().getSecurityId());
    setMarket(mti.getInstrument().getMarket());
    setName(mti.getInstrument().getSymbol());
    getSide().setRaw(String.valueOf(mti.getSideValue()));
    setCount(mti.getOrderQty());
    setErrorCode(mti.getErrorCode());
    setErrorMsg(mti.getErrorInfo());
    setOrderErrInfo(mti.getErrorInfo());

    setOrderDate(mti.getOrderDate());
    setOrderStartTime(mti.getOrderStartTime());
    setOrderEndTime(mti.getOrderEndTime());
    algoParam.get().update(mti);

  }

  /**
   * Each getter and setter goes through its property, so JavaFX listeners and bindings see every
   * change made by the update paths.
   */
  public final StringProperty idProperty() {
    return this.id;
  }

  public final String getId() {
    return this.idProperty().get();
  }

  public final void setId(final String id) {
    this.idProperty().set(id);
  }

  public final StringProperty codeProperty() {
    return this.code;
  }

  public final String getCode() {
    return this.codeProperty().get();
  }

  public final void setCode(final String code) {
    this.codeProperty().set(code);
  }

  public final StringProperty nameProperty() {
    return this.name;
  }

  public final String getName() {
    return this.nameProperty().get();
  }

  public final void setName(final String name) {
    this.nameProperty().set(name);
  }

  public final IntegerProperty countProperty() {
    return this.count;
  }

  public final int getCount() {
    return this.countProperty().get();
  }

  public final void setCount(final int count) {
    this.countProperty().set(count);
  }

  public final IntegerProperty dealCountProperty() {
    return this.dealCount;
  }

  public final int getDealCount() {
    return this.dealCountProperty().get();
  }

  public final void setDealCount(final int dealCount) {
    this.dealCountProperty().set(dealCount);
  }

  public final DoubleProperty dealPerProperty() {
    return this.dealPer;
  }

  public final double getDealPer() {
    return this.dealPerProperty().get();
  }

  public final void setDealPer(final double dealPer) {
    this.dealPerProperty().set(dealPer);
  }

  public final StringProperty errorMsgProperty() {
    return this.errorMsg;
  }

  public final String getErrorMsg() {
    return this.errorMsgProperty().get();
  }

  public final void setErrorMsg(final String errorMsg) {
    this.errorMsgProperty().set(errorMsg);
  }

  public final StringProperty subAcctProperty() {
    return this.subAcct;
  }

  public final String getSubAcct() {
    return this.subAcctProperty().get();
  }

  public final void setSubAcct(final String subAcct) {
    this.subAcctProperty().set(subAcct);
  }

  public final StringProperty subSecAcctProperty() {
    return this.subSecAcct;
  }

  public final String getSubSecAcct() {
    return this.subSecAcctProperty().get();
  }

  public final void setSubSecAcct(final String subSecAcct) {
    this.subSecAcctProperty().set(subSecAcct);
  }

  public final IntegerProperty errorCodeProperty() {
    return this.errorCode;
  }

  public final int getErrorCode() {
    return this.errorCodeProperty().get();
  }

  public final void setErrorCode(final int errorCode) {
    this.errorCodeProperty().set(errorCode);
  }

  public final ObjectProperty<Algorithm> algorithmProperty() {
    return this.algorithm;
  }

  /**
   * Never null unless a caller passes null to setAlgorithm, because the field starts with a new
   * Algorithm.
   */
  public final Algorithm getAlgorithm() {
    return this.algorithmProperty().get();
  }

  public final void setAlgorithm(final Algorithm algorithm) {
    this.algorithmProperty().set(algorithm);
  }

  public final ObjectProperty<MxNode> sideProperty() {
    return this.side;
  }

  public final MxNode getSide() {
    return this.sideProperty().get();
  }

  public final void setSide(final MxNode side) {
    this.sideProperty().set(side);
  }

  public final ObjectProperty<MxNode> statusProperty() {
    return this.status;
  }

  public final MxNode getStatus() {
    return this.statusProperty().get();
  }

  public final void setStatus(final MxNode status) {
    this.statusProperty().set(status);
  }

  public final ObjectProperty<AlgoParam> algoParamProperty() {
    return this.algoParam;
  }

  /**
   * Returns the shared instance that both protobuf update paths mutate in place.
   */
  public final AlgoParam getAlgoParam() {
    return this.algoParamProperty().get();
  }

  public final void setAlgoParam(final AlgoParam algoParam) {
    this.algoParamProperty().set(algoParam);
  }

  public boolean isParam() {
    return param;
  }

  public void setParam(boolean param) {
    this.param = param;
  }

  public final StringProperty baseIdProperty() {
    return this.baseId;
  }

  public final String getBaseId() {
    return this.baseIdProperty().get();
  }

  public final void setBaseId(final String baseId) {
    this.baseIdProperty().set(baseId);
  }

  public final StringProperty orderDateProperty() {
    return this.orderDate;
  }

  public final String getOrderDate() {
    return this.orderDateProperty().get();
  }

  public final void setOrderDate(final String orderDate) {
    this.orderDateProperty().set(orderDate);
  }

  public final ObjectProperty<MxNode> typeProperty() {
    return this.type;
  }

  public final MxNode getType() {
    return this.typeProperty().get();
  }

  public final void setType(final MxNode type) {
    this.typeProperty().set(type);
  }

  public final DoubleProperty exeProperty() {
    return this.exe;
  }

  public final double getExe() {
    return this.exeProperty().get();
  }

  public final void setExe(final double exe) {
    this.exeProperty().set(exe);
  }

  /**
   * Hashes baseId alone, consistent with equals. An order must not change baseId while it sits in
   * a hash-based collection.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((baseId.get() == null) ? 0 : baseId.get().hashCode());
    return result;
  }

  /**
   * Two orders are equal when they have the same exact class and the same baseId, including both
   * being null. All other fields are ignored.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    AlgoBaseOrder other = (AlgoBaseOrder) obj;
    if (baseId.get() == null) {
      if (other.baseId.get() != null) {
        return false;
      }
    } else if (!baseId.get().equals(other.baseId.get())) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Appends the StringProperty object itself, so the output shows the property's own text rather
    // than only the bare id.
    return new StringBuilder().append("AlgoBaseOrder [baseId=").append(baseId).append("]").toString();
  }

  public final StringProperty avgPriceProperty() {
    return this.avgPrice;
  }

  public final String getAvgPrice() {
    return this.avgPriceProperty().get();
  }

  public final void setAvgPrice(final String avgPrice) {
    this.avgPriceProperty().set(avgPrice);
  }

  public final StringProperty orderStartTimeProperty() {
    return this.orderStartTime;
  }

  public final String getOrderStartTime() {
    return this.orderStartTimeProperty().get();
  }

  public final void setOrderStartTime(final String orderStartTime) {
    this.orderStartTimeProperty().set(orderStartTime);
  }

  public final StringProperty orderEndTimeProperty() {
    return this.orderEndTime;
  }

  public final String getOrderEndTime() {
    return this.orderEndTimeProperty().get();
  }

  public final void setOrderEndTime(final String orderEndTime) {
    this.orderEndTimeProperty().set(orderEndTime);
  }

  public final StringProperty orderErrInfoProperty() {
    return this.orderErrInfo;
  }

  public final String getOrderErrInfo() {
    return this.orderErrInfoProperty().get();
  }

  public final void setOrderErrInfo(final String orderErrInfo) {
    this.orderErrInfoProperty().set(orderErrInfo);
  }

  public final StringProperty marketProperty() {
    return this.market;
  }

  public final String getMarket() {
    return this.marketProperty().get();
  }

  public final void setMarket(final String market) {
    this.marketProperty().set(market);
  }

  public final StringProperty instructionIdProperty() {
    return this.instructionId;
  }

  public final String getInstructionId() {
    return this.instructionIdProperty().get();
  }

  public final void setInstructionId(final String instructionId) {
    this.instructionIdProperty().set(instructionId);
  }

  /**
   * Read by the MEvent path to choose between the "0"-suffixed single-security type node and the
   * basket type code.
   */
  public boolean isMiseSingleSecuirty() {
    return miseSingleSecuirty;
  }

  public void setMiseSingleSecuirty(boolean miseSingleSecuirty) {
    this.miseSingleSecuirty = miseSingleSecuirty;
  }

  public final DoubleProperty dealAmountProperty() {
    return this.dealAmount;
  }

  public final double getDealAmount() {
    return this.dealAmountProperty().get();
  }

  public final void setDealAmount(final double dealAmount) {
    this.dealAmountProperty().set(dealAmount);
  }

  /**
   * The investor ids are plain Strings, not properties, so views bound to this order are not
   * notified when they change.
   */
  public String getInvestorId() {
    return investorId;
  }
  public void setInvestorId(String investorId) {
    this.investorId = investorId;
  }

  public String getInvestorSecId() {
    return investorSecId;
  }

  public void setInvestorSecId(String investorSecId) {
    this.investorSecId = investorSecId;
  }


  /**
   * These two account ids are reached only through their accessors. No update path in this class
   * writes them.
   */
  public String getSubFundId() {
    return subFundId;
  }
  public void setSubFundId(String subFundId) {
    this.subFundId = subFundId;
  }
  public String getSubSecId() {
    return subSecId;
  }
  public void setSubSecId(String subSecId) {
    this.subSecId = subSecId;
  }

  public String getSecType() {
    return secType;
  }

  /**
   * Written by the protobuf path from the instrument and by the MEvent path from the remark's
   * "type" key. The copy path does not carry it over.
   */
  public void setSecType(String secType) {
    this.secType = secType;
  }

  public final StringProperty portfolioNameProperty() {
    return this.portfolioName;
  }

  public final String getPortfolioName() {
    return this.portfolioNameProperty().get();
  }

  public final void setPortfolioName(final String portfolioName) {
    this.portfolioNameProperty().set(portfolioName);
  }

  /**
   * portfolioId is a plain String, while portfolioName next to it is observable. Only the protobuf
   * and copy paths set the id.
   */
  public String getPortfolioId() {
    return portfolioId;
  }

  public void setPortfolioId(String portfolioId) {
    this.portfolioId = portfolioId;
  }

}
