/*
 * A JavaFX property-backed model of one trade instruction, filled in place through update(Object)
 * from either another instance or a protobuf PInstruction.Instruction message. The protobuf path
 * first unpacks the message's Any details into an OrderAdvice, then copies the message fields and
 * derives the type name, the execution-status name and an operation label from them. The copy path
 * builds a fresh OrderAdvice but keeps the available quantities already held locally, both overall
 * and per account entry. Equality and hashing use only the id, so listeners on the exposed
 * properties see every field change made by either update path.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.define.BsDict;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends MxSelObj and overrides its update hook; two instances with different content but the
 * same id are treated as the same entry by equals and hashCode.
 */
public class ObTopSpeedInstruction extends MxSelObj
{
  private static final Logger logger = LogManager.getLogger(ObTopSpeedInstruction.class);

  private StringProperty     id                 = new SimpleStringProperty("");
  private SimpleStringProperty     productId          = new SimpleStringProperty("");
  private SimpleStringProperty     belongTo                = new SimpleStringProperty("");
  private StringProperty     typeName           = new SimpleStringProperty("");
  private StringProperty     secCode            = new SimpleStringProperty("");
  private StringProperty     secName            = new SimpleStringProperty("");
  private StringProperty    secType            = new SimpleStringProperty("");
  private LongProperty       totalExpectationQty= new SimpleLongProperty(0);
  private StringProperty     insPrice           = new SimpleStringProperty("");
  private StringProperty     side               = new SimpleStringProperty("");
  private StringProperty     exeStatus          = new SimpleStringProperty("");
  private StringProperty     exeStatusName      = new SimpleStringProperty("");
  private StringProperty     beginTime          = new SimpleStringProperty("");
  private StringProperty     endTime            = new SimpleStringProperty("");
  private StringProperty     investId           = new SimpleStringProperty("");
  /**
   * Created without an initial value, so descId reads 0 until a message or copy sets it.
   */
  private IntegerProperty    descId        = new SimpleIntegerProperty();
  private StringProperty     productName        = new SimpleStringProperty("");
  private StringProperty     owner              = new SimpleStringProperty("");
  private StringProperty     firstOne           = new SimpleStringProperty("");
  private StringProperty     unit               = new SimpleStringProperty("");
  private BooleanProperty    canHotKeyExe       = new SimpleBooleanProperty(false);
  private ObjectProperty<OrderAdvice> orderAdvice = new SimpleObjectProperty<>();
  private StringProperty     errInfo            = new SimpleStringProperty("");
  private StringProperty     clInstructionId    = new SimpleStringProperty("");
  private StringProperty     market             = new SimpleStringProperty("");
  private StringProperty     marketGrp          = new SimpleStringProperty("");
  private ObjectProperty<MxNode>     type               = new SimpleObjectProperty();
  private StringProperty     operation          = new SimpleStringProperty("");
  private ObjectProperty<MxNode>     status             = new SimpleObjectProperty();
  /**
   * These two are plain Strings rather than properties, so changing them notifies no listener and
   * they cannot be bound in a view.
   */
  private String              flowAttrId = "";
  private String              resourceId = "";

  {
    // Runs before any constructor body, giving each instance its own type node with raw "2" and
    // status node with raw "0"; both update paths call setRaw on these nodes without a null check,
    // so they rely on the nodes existing.
    MxNode node = MxNodeFactory.create("instruction_type", String.valueOf(2) );
    setType(node);

    node = MxNodeFactory.create("instruction_status", "0");
    setStatus(node);
  }

  @Override
  public void update(Object obj)
  {
    // Any other argument type, including null, fails both instanceof tests and is ignored without
    // logging.
    if(obj instanceof ObTopSpeedInstruction) {
      update(ObTopSpeedInstruction.class.cast(obj));
    }
    else if ( obj instanceof PInstruction.Instruction) {
      PInstruction.Instruction ins = PInstruction.Instruction.class.cast(obj);
      update(ins);
    }
  }

  /**
   * Copies every field from another instance; afterwards the OrderAdvice is never null, because a
   * blank OrderAdvice is still set when the source has none.
   */
  private void update(ObTopSpeedInstruction ins)
  {
    OrderAdvice orderAdvice = new OrderAdvice();
    if(ins.getOrderAdvice()!=null){
      // 保留本地已有的可用数量
      long availabel = getOrderAdvice()!=null ? getOrderAdvice().getOrderAvailableQuantity() : ins.getOrderAdvice().getOrderAvailableQuantity();
      orderAdvice.update(ins.getOrderAdvice());
      // Must run after orderAdvice.update, which would otherwise overwrite the preserved value
      // with the source's.
      orderAdvice.setOrderAvailableQuantity(availabel);
      // Per-account entries are matched with equals and take the local available quantity, so each
      // new entry inherits the old figure for the same account; the nested loop costs old-count
      // times new-count comparisons.
      if(getOrderAdvice()!=null && !getOrderAdvice().getAccSecInfoList().isEmpty()){
        getOrderAdvice().getAccSecInfoList().stream().forEach((each)->{
          for (AccntSecInfo accntSecInfo : orderAdvice.getAccSecInfoList()) {
            if(accntSecInfo.equals(each)){
              accntSecInfo.setOrderAvailableQuantity(each.getOrderAvailableQuantity());
            }
          }
        });
      }
    }
    setFlowAttrId(ins.getFlowAttrId());
    setOrderAdvice(orderAdvice);
    setId(ins.getId());
    setProductId(ins.getProductId());
    setBelongTo(ins.getBelongTo());
    // Copies only the raw value into this instance's own node instead of sharing the source's
    // node, so the two instances keep separate type nodes.
    getType().setRaw(ins.getType().getRaw());
    setTypeName(ins.getTypeName());
    setSecCode(ins.getSecCode());
    setSecName(ins.getSecName());
    setSecType(ins.getSecType());
    setTotalExpectationQty(ins.getTotalExpectationQty());
    setInsPrice(ins.getInsPrice());
    setSide(ins.getSide());
    setExeStatus(ins.getExeStatus());
    setExeStatusName(ins.getExeStatusName());
    setBeginTime(ins.getBeginTime());
    setEndTime(ins.getEndTime());
    setInvestId(ins.getInvestId());
    setDescId(ins.getDescId());
    setProductName(ins.getProductName());
    setOwner(ins.getOwner());
    setFirstOne(ins.getFirstOne());
    setUnit(ins.getUnit());
    setCanHotKeyExe(ins.isCanHotKeyExe());
    setErrInfo(ins.getErrInfo());
    setClInstructionId(ins.getClInstructionId());
    setMarket(ins.getMarket());
    setMarketGrp(ins.getMarketGrp());
    // Status is copied the same way as type, by raw value into the node created in the
    // initializer.
    getStatus().setRaw(ins.getStatus().getRaw());
    setResourceId(ins.getResourceId());
    setOperation(ins.getOperation());
  }

  /**
   * Details are unpacked first so that the later steps can read the new advice; when the details
   * are empty the previous OrderAdvice is kept and security fields come from it. Product name,
   * belong-to, invest id, unit and instruction price are not set here and keep their earlier
   * values.
   */
  private void update(PInstruction.Instruction ins)
  {
    if (ins.getDetails().getSerializedSize() > 0) {
      updateAny(ins.getDetails());
      if(getOrderAdvice()!=null){
        // Portfolio and product ids come from the outer message, not the details payload, so they
        // are written onto the advice after unpacking.
        getOrderAdvice().setPortfolioId(ins.getPortfolioId());
        getOrderAdvice().setProductId(ins.getProductId());
        setTotalExpectationQty(getOrderAdvice().getOrderQty());
        setSecName(getOrderAdvice().getSecName());
        setSecCode(getOrderAdvice().getSec());
      }
    }
    setFlowAttrId(ins.getFlowAttrId());
    setId(ins.getInstructionId()); // 指令ID
    setProductId(ins.getProductId());
    // The raw value is the enum number as text, and typeName is read from the node only after
    // setRaw, so these two lines must stay in this order.
    getType().setRaw(String.valueOf(ins.getType())); // 指令类型
    setTypeName(getType().getValue());
    if (getOrderAdvice() != null) {
      setSecCode(getOrderAdvice().getSec()); // 证券代码
      setSecName(getOrderAdvice().getSecName()); // 证券名称
      setSecType(getOrderAdvice().getSecType()); // 证券类型
      setTotalExpectationQty(getOrderAdvice().getOrderQty()); // 期望委托数量
      setSide(String.valueOf(getOrderAdvice().getSide())); // 买入或卖出
    }
    setBeginTime(ins.getBeginTime()); // 投资指令生效日
    setEndTime(ins.getEndTime()); // 投资指令失效日
    setDescId(ins.getDescId());
    setOwner(ins.getOwner()); // 提交人帐户
    setFirstOne(ins.getFirstPostId()); // 一审
    // Every instance filled from a message is marked executable by hot key, whatever its status.
    setCanHotKeyExe(true); // 快捷键执行
    setErrInfo(ins.getErrInfo()); // 错误信息
    setClInstructionId(ins.getClInstructionId()); // 总指令Id
    if (getOrderAdvice() != null) {
      setMarket(getOrderAdvice().getMarket()); // 交易市场
    }
    // Status and execution status are stored as their numeric enum values in text form, for
    // example 3 becomes "3".
    getStatus().setRaw(String.valueOf(ins.getStatusValue())); // 指令状态
    setExeStatus(String.valueOf(ins.getActionStatusValue())); // 执行状态
    // The display name is looked up with the execution-status text just set, so it must follow
    // setExeStatus.
    setExeStatusName(BsDict.TOP_SPEED_INSTRUCTION_STATUS.get(getExeStatus()));
    // Chooses the action label from the execution status: "1" gives the place-order label, "3" the
    // cancel label, and any other value clears it; for example an action status of 3 yields
    // "执行撤销".
    switch (getExeStatus()) {
      case "1":
        setOperation("执行下单");
        break;
      case "3":
        setOperation("执行撤销");
        break;
      default:
        setOperation("");
        break;
    }

    setResourceId(ins.getResourceId());
  }


  /**
   * Only a SingleOrderAdvice payload is handled; any other payload type leaves the advice and
   * market group unchanged.
   */
  private void updateAny(Any details)
  {
    try {
      if (details.is(PInstruction.SingleOrderAdvice.class)) {
        PInstruction.SingleOrderAdvice soa= details.unpack(PInstruction.SingleOrderAdvice.class);
        updateAdvice(soa);
        // The market group is derived from the message's market code and set after the advice,
        // inside the try, so a failed unpack skips it as well.
        setMarketGrp(MarketUtils.getMarketGroup(soa.getMarket()));
      }
    }catch (InvalidProtocolBufferException ex) {
      // A malformed payload is logged and swallowed, leaving the previous advice in place rather
      // than aborting the whole update.
      logger.error("instruction detail unpack failed ", ex);
    }
  }

  /**
   * Replaces the advice with a new object built from the message instead of mutating the old one,
   * so listeners on orderAdvice see a change; market, security code and security type are copied
   * straight from it.
   */
  private void updateAdvice(PInstruction.SingleOrderAdvice soa)
  {
    OrderAdvice oa = new OrderAdvice();
    oa.update(soa);
    setOrderAdvice(oa);
    setMarket(oa.getMarket());
    setSecCode(oa.getSec());
    setSecType(oa.getSecType());
  }

  /**
   * Hash depends only on id, matching equals; the id should not change while the instance sits in
   * a hash-based collection, or lookups will miss it.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // A null id contributes 0, giving 31; otherwise the result is 31 plus the id's hash.
    result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same runtime class, so a subclass instance never equals an
    // ObTopSpeedInstruction even with the same id.
    if (getClass() != obj.getClass()) {
      return false;
    }
    ObTopSpeedInstruction other = (ObTopSpeedInstruction) obj;
    // Null-safe id comparison: two null ids are equal, and a null id never equals a non-null one.
    if (id.get() == null) {
      if (other.id.get() != null) {
        return false;
      }
    }
    else if (!id.get().equals(other.id.get())) {
      return false;
    }
    return true;
  }

  public StringProperty idProperty()
  {
    return id;
  }

  public String getId()
  {
    return idProperty().get();
  }

  public void setId(String id)
  {
    idProperty().set(id);
  }

  public StringProperty ownerProperty()
  {
    return owner;
  }

  public String getOwner()
  {
    return ownerProperty().get();
  }

  public void setOwner(String owner)
  {
    ownerProperty().set(owner);
  }

  public SimpleStringProperty productIdProperty()
  {
    return productId;
  }

  public String getProductId()
  {
    return productIdProperty().get();
  }

  public void setProductId(String productId)
  {
    productIdProperty().set(productId);
  }

  public StringProperty beginTimeProperty()
  {
    return beginTime;
  }

  public String getBeginTime()
  {
    return beginTimeProperty().get();
  }

  public void setBeginTime(String beginTime)
  {
    beginTimeProperty().set(beginTime);
  }

  public StringProperty endTimeProperty()
  {
    return endTime;
  }

  public String getEndTime()
  {
    return endTimeProperty().get();
  }

  public void setEndTime(String endTime)
  {
    endTimeProperty().set(endTime);
  }

  public ObjectProperty<OrderAdvice> orderAdviceProperty()
  {
    return orderAdvice;
  }

  public OrderAdvice getOrderAdvice()
  {
    return orderAdviceProperty().get();
  }

  public void setOrderAdvice(OrderAdvice orderAdvice)
  {
    orderAdviceProperty().set(orderAdvice);
  }

  public StringProperty productNameProperty()
  {
    return productName;
  }

  public String getProductName()
  {
    return productNameProperty().get();
  }

  public void setProductName(String productName)
  {
    productNameProperty().set(productName);
  }

  public SimpleStringProperty belongToProperty()
  {
    return belongTo;
  }

  public String getBelongTo()
  {
    return belongToProperty().get();
  }

  public void setBelongTo(String belongTo)
  {
    belongToProperty().set(belongTo);
  }

  public StringProperty marketGrpProperty()
  {
    return marketGrp;
  }

  public String getMarketGrp()
  {
    return marketGrpProperty().get();
  }

  public void setMarketGrp(String marketGrp)
  {
    marketGrpProperty().set(marketGrp);
  }

  public LongProperty totalExpectationQtyProperty()
  {
    return totalExpectationQty;
  }

  public long getTotalExpectationQty()
  {
    return totalExpectationQtyProperty().get();
  }

  public void setTotalExpectationQty(long totalExpectationQty)
  {
    totalExpectationQtyProperty().set(totalExpectationQty);
  }

  public StringProperty firstOneProperty()
  {
    return firstOne;
  }

  public String getFirstOne()
  {
    return firstOneProperty().get();
  }

  public void setFirstOne(String firstOne)
  {
    firstOneProperty().set(firstOne);
  }

  /**
   * True when the type node's raw value is "2", which is also the value set in the initializer, so
   * a fresh instance reports true until an update changes the type.
   */
  public boolean isProductRegular()
  {
    return "2".equals(getType().getRaw());
  }

  public StringProperty insPriceProperty()
  {
    return insPrice;
  }

  public String getInsPrice()
  {
    return insPriceProperty().get();
  }

  public void setInsPrice(String insPrice)
  {
    insPriceProperty().set(insPrice);
  }

  public StringProperty typeNameProperty()
  {
    return typeName;
  }

  public String getTypeName()
  {
    return typeNameProperty().get();
  }

  public void setTypeName(String typeName)
  {
    typeNameProperty().set(typeName);
  }

  public StringProperty secCodeProperty()
  {
    return secCode;
  }

  public String getSecCode()
  {
    return secCodeProperty().get();
  }

  public void setSecCode(String secCode)
  {
    secCodeProperty().set(secCode);
  }

  public StringProperty secNameProperty()
  {
    return secName;
  }

  public String getSecName()
  {
    return secNameProperty().get();
  }

  public void setSecName(String secName)
  {
    secNameProperty().set(secName);
  }

  public StringProperty secTypeProperty()
  {
    return secType;
  }

  public String getSecType()
  {
    return secTypeProperty().get();
  }

  public void setSecType(String secType)
  {
    secTypeProperty().set(secType);
  }

  public StringProperty sideProperty()
  {
    return side;
  }

  public String getSide()
  {
    return sideProperty().get();
  }

  public void setSide(String side)
  {
    sideProperty().set(side);
  }

  public StringProperty exeStatusProperty()
  {
    return exeStatus;
  }

  public String getExeStatus()
  {
    return exeStatusProperty().get();
  }

  public void setExeStatus(String exeStatus)
  {
    exeStatusProperty().set(exeStatus);
  }

  public StringProperty investIdProperty()
  {
    return investId;
  }

  public String getInvestId()
  {
    return investIdProperty().get();
  }

  /**
   * flowAttrId is set by both update paths; being a plain field, views will not refresh when it
   * changes.
   */
  public String getFlowAttrId()
  {
    return flowAttrId;
  }

  public void setFlowAttrId(String flowAttrId)
  {
    this.flowAttrId = flowAttrId;
  }

  public void setInvestId(String investId)
  {
    investIdProperty().set(investId);
  }

  public IntegerProperty descIdProperty()
  {
    return descId;
  }

  public int getDescId()
  {
    return descIdProperty().get();
  }

  public void setDescId(int descId)
  {
    descIdProperty().set(descId);
  }

  public StringProperty unitProperty()
  {
    return unit;
  }

  public String getUnit()
  {
    return unitProperty().get();
  }

  public void setUnit(String unit)
  {
    unitProperty().set(unit);
  }

  public BooleanProperty canHotKeyExeProperty()
  {
    return canHotKeyExe;
  }

  public boolean isCanHotKeyExe()
  {
    return canHotKeyExeProperty().get();
  }

  public void setCanHotKeyExe(boolean canHotKeyExe)
  {
    canHotKeyExeProperty().set(canHotKeyExe);
  }

  public StringProperty errInfoProperty()
  {
    return errInfo;
  }

  public String getErrInfo()
  {
    return errInfoProperty().get();
  }

  public void setErrInfo(String errInfo)
  {
    errInfoProperty().set(errInfo);
  }

  public StringProperty clInstructionIdProperty()
  {
    return clInstructionId;
  }

  public String getClInstructionId()
  {
    return clInstructionIdProperty().get();
  }

  public void setClInstructionId(String clInstructionId)
  {
    clInstructionIdProperty().set(clInstructionId);
  }

  public StringProperty marketProperty()
  {
    return market;
  }

  public String getMarket()
  {
    return marketProperty().get();
  }

  public void setMarket(String market)
  {
    marketProperty().set(market);
  }

  public ObjectProperty<MxNode> typeProperty()
  {
    return type;
  }

  public MxNode getType()
  {
    return typeProperty().get();
  }

  public void setType(MxNode type)
  {
    typeProperty().set(type);
  }



  public ObjectProperty<MxNode> statusProperty()
  {
    return status;
  }

  public MxNode getStatus()
  {
    return statusProperty().get();
  }

  public void setStatus(MxNode status)
  {
    statusProperty().set(status);
  }

  public StringProperty exeStatusNameProperty()
  {
    return exeStatusName;
  }

  public String getExeStatusName()
  {
    return exeStatusNameProperty().get();
  }

  public void setExeStatusName(String exeStatusName)
  {
    exeStatusNameProperty().set(exeStatusName);
  }

  /**
   * resourceId is a plain field copied by both update paths and not observable.
   */
  public String getResourceId() {
    return this.resourceId;
  }

  public void setResourceId(String resourceId) {
    this.resourceId = resourceId;
  }

  /**
   * The operation label is computed only in the protobuf path from the execution status; the copy
   * path takes it unchanged from the source.
   */
  public StringProperty operationProperty() {
    return operation;
  }

  public String getOperation() {
    return operationProperty().get();
  }

  public void setOperation(String operation) {
    operationProperty().set(operation);
  }

}
