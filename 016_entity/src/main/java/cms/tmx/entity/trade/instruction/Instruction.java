/*
 * Holds one workflow instruction as a set of JavaFX properties for views to bind to, and keeps it
 * in step with what is passed to update. Another Instruction is merged field by field, keeping
 * some locally held quantities and any manual selections. A protobuf PInstruction.Instruction is
 * copied, and its Any details are unpacked into at most one advice object: single order, basket,
 * algorithm, adjust-position or trade-capture report. Both update paths write the transfer info
 * and the flags and amounts derived from it while holding the lock that getLock exposes.
 * getPbInstruction builds a protobuf message back from the current values. The raw codes of the
 * type and status nodes drive the type tests and the hot-key rules.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxDirtySelObj;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.ListUtils;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends MxDirtySelObj, whose selection flag is set for pending approval steps; equals and
 * hashCode depend only on the id, so updates leave equality unchanged.
 */
public class Instruction extends MxDirtySelObj {

  private static final Logger logger = LogManager.getLogger(Instruction.class);

  /**
   * Instruction id; the only field read by equals and hashCode, so changing it while the object
   * sits in a hash-based collection breaks lookups of that entry.
   */
  private SimpleStringProperty id;
  private SimpleStringProperty name;
  private SimpleStringProperty investId;
  /**
   * Type node whose raw code every type test compares (isBasket, isAlgo, isFutures and the rest);
   * getPbInstruction parses it with Integer.valueOf, so it must hold a numeric string.
   */
  private ObjectProperty<MxNode> type;
  /**
   * Status node; its raw code is parsed to a protobuf status number, and its display value is
   * copied into statusName on each update.
   */
  private ObjectProperty<MxNode> status;
  private SimpleStringProperty statusName;
  private SimpleStringProperty hisStatus;
  private SimpleStringProperty oprAndStatus;
  private SimpleIntegerProperty progress;
  private SimpleStringProperty flowAttriId;
  private SimpleStringProperty stepAttriId;
  private SimpleIntegerProperty descId;
  private SimpleStringProperty descName;
  private SimpleStringProperty partyId;
  private SimpleStringProperty productId;
  private SimpleStringProperty portfolioId;
  private SimpleStringProperty portfolioName;
  private SimpleStringProperty productName;
  private SimpleStringProperty belongTo;
  private SimpleStringProperty insPrice;
  private SimpleStringProperty owner;
  private SimpleStringProperty creator;
  private SimpleStringProperty creatorName;
  private SimpleStringProperty unit;
  private SimpleStringProperty endTime;
  private SimpleStringProperty insEndTime;
  private SimpleStringProperty beginTime;
  private SimpleLongProperty entryId;
  private SimpleStringProperty execId;
  /**
   * Plain list, not a property; the protobuf update appends to it, while the Instruction merge
   * replaces the reference only when the source list is non-empty.
   */
  private List<String> authorizer;
  private SimpleStringProperty authorizers;
  /**
   * Plain list; appended to by the protobuf update and always replaced by reference in the
   * Instruction merge.
   */
  private List<String> authorizeRole;
  private StringProperty operationType;
  private SimpleIntegerProperty enableAction;
  private SimpleBooleanProperty isOrderStep;
  private SimpleBooleanProperty isApproveStep;
  private SimpleBooleanProperty finished;
  private SimpleBooleanProperty workFlowDone;
  private SimpleBooleanProperty tradeDone;
  private SimpleBooleanProperty canHotApprove;
  private SimpleBooleanProperty canHotKeyExe;
  private SimpleBooleanProperty canCancel;

  /**
   * Holds null until an update sets it; the merge always puts in a new OrderAdvice, while the
   * protobuf path sets one only for single-order details.
   */
  private ObjectProperty<OrderAdvice> orderAdvice;
  private ObjectProperty<AlgoParam> algoParam;
  private ObjectProperty<BasketOrderAdvice> basketOrderAdvice;
  private ObjectProperty<AdjustPosAdvice> adjustPosAdvice;
  private ObjectProperty<TradeCaptureReportAdvice> trdCtrRptAdvice;
  private ObjectProperty<TransferInfo> transferInfo;

  /**
   * Filled in the protobuf path from whichever advice objects are non-null; when several are, the
   * later checks there overwrite the earlier ones.
   */
  private LongProperty totalExpectationQty;
  private LongProperty cumQty;
  private LongProperty leavesQty;
  private DoubleProperty availOrderAmt;
  /**
   * Stored copy of expected minus filled quantity; getAvailOrderNum recomputes that difference
   * rather than reading this property.
   */
  private DoubleProperty availOrderNum;
  /**
   * Set from the message's last post id in the protobuf path; firstOne below takes the first post
   * id the same way.
   */
  private SimpleStringProperty lastOne;
  private SimpleStringProperty firstOne;
  /**
   * Market group; set by updateAny for single-order and algorithm details, otherwise defaults to
   * "CCS" in the protobuf path when empty.
   */
  private StringProperty marketGrp;
  /**
   * Holds null until setResource; setResource also copies the resource's ratio into exRatio, and
   * getEffectOrderAmt reads the resource's trade amount.
   */
  private ObjectProperty<Resource> resource;
  private SimpleBooleanProperty canModify;
  private SimpleStringProperty orderObj;
  private SimpleStringProperty side;
  private StringProperty errInfo;
  /**
   * Selection flags for the execute, distribute and cancel actions; the update paths set execute
   * and cancel themselves, and in the merge they honour the matching manual flag.
   */
  private BooleanProperty exeSelected;
  private BooleanProperty distributeSelected;
  private BooleanProperty cancelSelected;
  /**
   * Plain boolean, not a property, so bound views are not told when it changes.
   */
  private boolean isFrozen;
  private StringProperty exType;
  /**
   * Written only by setResource and setExRatio; as a plain double it fires no change events.
   */
  private double exRatio;
  private DoubleProperty cumAmount;
  /**
   * Kept as a string; getEffectOrderAmt parses it with Double.valueOf unless it is empty.
   */
  private StringProperty leavesAmt;
  private LongProperty availOrderQty;
  private DoubleProperty nowPrice;
  private DoubleProperty avgPx;
  private StringProperty clInstructionId;
  private DoubleProperty orderAmount;
  private DoubleProperty ratio;
  private StringProperty expireDate;
  private StringProperty market;
  private StringProperty marketName;
  private StringProperty securityCode;
  private StringProperty securityType;
  private String postil;
  /**
   * Set by callers after the user picks a selection by hand; while true, the merge no longer turns
   * the matching selection on and only clears it when the source no longer allows that action.
   */
  private boolean exeManualSelected;
  private boolean apprManualSelected;
  private boolean cancelManualSelected;
  /**
   * Stored effect quantity and amount; their getters compute fresh values and do not read these
   * properties.
   */
  private LongProperty effectOrderQty;
  private DoubleProperty effectOrderAmt;
  private StringProperty strategyString;
  private ObjectProperty<MxNode> algoName;
  private StringProperty levelInfo;
  private StringProperty transferMethod;

  private DoubleProperty tradeAmount; //成交金额
  private StringProperty basketName; //篮子名
  private DoubleProperty plAmount; //浮动盈亏
  private StringProperty priceType;
  private StringProperty priceLimit;  //限价类型：限价、对价
  private DoubleProperty orderPrice; //限价
  private LongProperty orderQty; //指令跟踪数量
  private BooleanProperty orderSelected; //指令跟踪选中
  private StringProperty lastCaller; //最近联络人
  /**
   * Order ratio; the merge copies it only when the source has a non-zero expected quantity.
   */
  private DoubleProperty ordRatio;

  private StringProperty leaveMessages;

  /**
   * Replaced by the merge only under the condition checked there, so the list views hold may stay
   * the same object across updates.
   */
  private ObjectProperty<List<ActionInfo>> actionList;

  /**
   * Guards the transfer info and the values derived from it during both update paths; see getLock
   * and setLock.
   */
  private Lock lock = new ReentrantLock();

  /**
   * Every property object is created here so no getter returns a null property; strings start
   * empty and numbers at zero, while the advice, resource and algo-name properties start holding
   * null.
   */
  public Instruction() {
    super();

    this.id = new SimpleStringProperty("");
    this.name = new SimpleStringProperty("");
    this.investId = new SimpleStringProperty("");
    this.type = new SimpleObjectProperty<MxNode>();
    this.status = new SimpleObjectProperty<MxNode>();
    this.statusName = new SimpleStringProperty("");
    this.hisStatus = new SimpleStringProperty("");
    this.oprAndStatus = new SimpleStringProperty("");
    this.progress = new SimpleIntegerProperty();
    this.flowAttriId = new SimpleStringProperty("");
    this.stepAttriId = new SimpleStringProperty("");
    this.descId = new SimpleIntegerProperty();
    this.descName = new SimpleStringProperty("");
    this.partyId = new SimpleStringProperty("");
    this.productId = new SimpleStringProperty("");
    this.portfolioId = new SimpleStringProperty("");
    this.portfolioName = new SimpleStringProperty("");
    this.productName = new SimpleStringProperty("");
    this.belongTo = new SimpleStringProperty("");
    this.insPrice = new SimpleStringProperty("");
    this.owner = new SimpleStringProperty("");
    this.creator = new SimpleStringProperty("");
    this.creatorName = new SimpleStringProperty("");
    this.unit = new SimpleStringProperty("");
    this.endTime = new SimpleStringProperty("");
    this.insEndTime = new SimpleStringProperty("");
    this.beginTime = new SimpleStringProperty("");
    this.entryId = new SimpleLongProperty();
    this.execId = new SimpleStringProperty("");
    this.authorizer = new ArrayList<String>();
    this.authorizers = new SimpleStringProperty("");
    this.authorizeRole = new ArrayList<String>();
    this.operationType = new SimpleStringProperty("");
    this.enableAction = new SimpleIntegerProperty();
    this.isOrderStep = new SimpleBooleanProperty(false);
    this.isApproveStep = new SimpleBooleanProperty(false);
    this.finished = new SimpleBooleanProperty(false);
    this.workFlowDone = new SimpleBooleanProperty(false);
    this.tradeDone = new SimpleBooleanProperty(false);
    this.canHotApprove = new SimpleBooleanProperty(true);
    this.canHotKeyExe = new SimpleBooleanProperty(false);
    this.canCancel = new SimpleBooleanProperty(false);
    this.orderAdvice = new SimpleObjectProperty<OrderAdvice>();
    this.algoParam = new SimpleObjectProperty<AlgoParam>();
    this.basketOrderAdvice = new SimpleObjectProperty<BasketOrderAdvice>();
    this.adjustPosAdvice = new SimpleObjectProperty<AdjustPosAdvice>();
    this.trdCtrRptAdvice = new SimpleObjectProperty<TradeCaptureReportAdvice>();
    this.transferInfo = new SimpleObjectProperty<TransferInfo>();
    this.totalExpectationQty = new SimpleLongProperty(0l);
    this.cumQty = new SimpleLongProperty(0l);
    this.leavesQty = new SimpleLongProperty(0l);
    this.availOrderAmt = new SimpleDoubleProperty(0);
    this.availOrderNum = new SimpleDoubleProperty(0);
    this.lastOne = new SimpleStringProperty("");
    this.firstOne = new SimpleStringProperty("");
    this.marketGrp = new SimpleStringProperty("");
    this.resource = new SimpleObjectProperty<Resource>();
    this.canModify = new SimpleBooleanProperty(false);
    this.orderObj = new SimpleStringProperty("");
    this.side = new SimpleStringProperty("");
    this.errInfo = new SimpleStringProperty("");
    this.exeSelected = new SimpleBooleanProperty(false);
    this.distributeSelected = new SimpleBooleanProperty(false);
    this.cancelSelected = new SimpleBooleanProperty(false);
    this.isFrozen = false;
    this.exType = new SimpleStringProperty("");
    this.cumAmount = new SimpleDoubleProperty(0);
    this.leavesAmt = new SimpleStringProperty("");
    this.availOrderQty = new SimpleLongProperty(0l);
    this.nowPrice = new SimpleDoubleProperty(0d);
    this.avgPx = new SimpleDoubleProperty(0d);
    this.clInstructionId = new SimpleStringProperty("");
    this.orderAmount = new SimpleDoubleProperty(0);
    this.ratio = new SimpleDoubleProperty();
    this.expireDate = new SimpleStringProperty("");
    this.market = new SimpleStringProperty("");
    this.marketName = new SimpleStringProperty("");
    this.securityCode = new SimpleStringProperty("");
    this.securityType = new SimpleStringProperty("");
    this.postil = "";
    this.exeManualSelected = false;
    this.apprManualSelected = false;
    this.cancelManualSelected = false;
    this.effectOrderQty = new SimpleLongProperty(0l);
    this.effectOrderAmt = new SimpleDoubleProperty(0);
    this.strategyString = new SimpleStringProperty("");
    this.algoName = new SimpleObjectProperty<MxNode>();
    this.levelInfo = new SimpleStringProperty("");
    this.transferMethod = new SimpleStringProperty("");

    this.tradeAmount = new SimpleDoubleProperty(0);
    this.basketName = new SimpleStringProperty("");
    this.plAmount = new SimpleDoubleProperty(0d);
    this.priceType = new SimpleStringProperty("");
    this.priceLimit = new SimpleStringProperty("");
    this.orderPrice = new SimpleDoubleProperty(0d);
    this.orderQty = new SimpleLongProperty();
    this.orderSelected = new SimpleBooleanProperty(false);
    this.lastCaller = new SimpleStringProperty("");
    this.ordRatio = new SimpleDoubleProperty(0d);
    this.leaveMessages = new SimpleStringProperty("");
    this.actionList = new SimpleObjectProperty<List<ActionInfo>>(FxUtils.newList());

    // The default type node has raw code 2, the code isProductRegular tests, and the status
    // defaults to raw 0; later updates change these same nodes through setRaw instead of replacing
    // them.
    MxNode node = MxNodeFactory.create("instruction_type", String.valueOf(2));
    this.setType(node);
    node = MxNodeFactory.create("instruction_status", "0");
    this.setStatus(node);
  }

  /**
   * Chooses the overload by runtime type; any other object, including null, fails both instanceof
   * tests and is ignored without error.
   */
  public void update(Object obj) {
    if (obj instanceof Instruction) {
      update(Instruction.class.cast(obj));
    } else if (obj instanceof PInstruction.Instruction) {
      PInstruction.Instruction ins = PInstruction.Instruction.class.cast(obj);
      update(ins);
    }
  }

  /**
   * update this instruction with {@link Instruction}
   *
   * @param instruction
   */
  private void update(Instruction instruction) {
    this.setId(instruction.getId());
    this.setName(instruction.getName());
    // Only the raw codes of this object's own type and status nodes change, so the two property
    // values stay the same node objects; the status display name is read afterwards from the
    // updated node.
    this.getType().setRaw(instruction.getType().getRaw());
    this.setExType(instruction.getExType());
    this.getStatus().setRaw(instruction.getStatus().getRaw());
    this.setStatusName(this.getStatus().getValue());
    this.setOprAndStatus(instruction.getOprAndStatus());
    this.setProgress(instruction.getProgress());
    this.setFlowAttrId(instruction.getFlowAttrId());
    this.setPartyId(instruction.getPartyId());
    this.setPortfolioId(instruction.getPortfolioId());
    this.setProductId(instruction.getProductId());
    this.setOwner(instruction.getOwner());
    this.setEntryId(instruction.getEntryId());
    this.setCreator(instruction.getCreator());
    this.setCreatorName(instruction.getCreatorName());
    this.setBeginTime(instruction.getBeginTime());
    this.setAuthorizers(instruction.getAuthorizers());
    this.setEndTime(instruction.getEndTime());
    this.setInsEndTime(instruction.getInsEndTime());
    // An empty authorizer list on the source keeps this object's list; authorizeRole below has no
    // such guard, and both setters store the source's list reference, so the two objects then
    // share it.
    if (!instruction.getAuthorizer().isEmpty()) {
      this.setAuthorizer(instruction.getAuthorizer());
    }
    this.setAuthorizeRole(instruction.getAuthorizeRole());
    this.setSecurityCode(instruction.getSecurityCode());
    this.setOrderObj(instruction.getOrderObj());
    this.setExpireDate(instruction.getExpireDate());
    this.setFrozen(instruction.isFrozen());  //设置冻结

    // A fresh OrderAdvice is built every time, so when the source has none this object ends up
    // with a default-constructed advice rather than its old one.
    OrderAdvice orderAdvice = new OrderAdvice();
    if (instruction.getOrderAdvice() != null) {
      // The available quantity is a local value: it is read from the current advice before the
      // copy and written back after it, so the source never overwrites it; this needs this object
      // to already hold an order advice.
      long availabel = this.getOrderAdvice().getOrderAvailableQuantity();
      orderAdvice.update(instruction.getOrderAdvice());
      orderAdvice.setOrderAvailableQuantity(availabel);

      // Per-account available quantities are kept the same way: each old AccntSecInfo is matched
      // by equals to entries of the new list and its quantity copied across. E.g. an old entry
      // with 300 available gives its equal new entry 300; new entries with no match keep the
      // source's value.
      if (!this.getOrderAdvice().getAccSecInfoList().isEmpty()) {
        this.getOrderAdvice().getAccSecInfoList().stream().forEach((each) -> {
          for (AccntSecInfo accntSecInfo : orderAdvice.getAccSecInfoList()) {
            if (accntSecInfo.equals(each)) {
              accntSecInfo.setOrderAvailableQuantity(each.getOrderAvailableQuantity());
            }
          }
        });
      }
    }
    this.setOrderAdvice(orderAdvice);

    // The basket advice takes the source's fields but keeps this object's items: the current items
    // are copied into a new list before the update and set back after it, so the source's items
    // are dropped.
    BasketOrderAdvice basketAdvice = new BasketOrderAdvice();
    if (instruction.getBasketOrderAdvice() != null) {
      List<BasketSecurityInst> itemList = new ArrayList<BasketSecurityInst>();
      itemList.addAll(this.getBasketOrderAdvice().getItemList());
      basketAdvice.update(instruction.getBasketOrderAdvice());
      basketAdvice.setItemList(itemList);
    }
    this.setBasketOrderAdvice(basketAdvice);

    // Algorithm parameters are rebuilt from the source while this object's available order
    // quantity is read first and restored afterwards, as with the order advice.
    AlgoParam algoParam = new AlgoParam();
    if (instruction.getAlgoParam() != null) {
      int available = this.getAlgoParam().getOrderAvailableQuantity();
      algoParam.update(instruction.getAlgoParam());
      algoParam.setOrderAvailableQuantity(available);
    }
    this.setAlgoParam(algoParam);

    // The adjust-position advice is not replaced; only its nested algorithm parameters are updated
    // in place, so this object must already hold one whenever the source does.
    if (instruction.getAdjustPosAdvice() != null) {
      this.getAdjustPosAdvice().getAlgoParam().update(instruction.getAdjustPosAdvice().getAlgoParam());
    }

    // Unlike the other advices, the trade-capture report advice is taken from the source by
    // reference and is left as is when the source has none.
    if (instruction.getTrdCtrRptAdvice() != null) {
      this.setTrdCtrRptAdvice(instruction.getTrdCtrRptAdvice());
    }
    this.setBasketOrderAdvice(basketAdvice);

    this.setProductName(instruction.getProductName());
    this.setPortfolioName(instruction.getPortfolioName());
    this.setBelongTo(instruction.getBelongTo());
    this.setIsOrderStep(instruction.getIsOrderStep());
    this.setWorkFlowDone(instruction.isWorkFlowDone());

    this.setIsApproveStep(instruction.isIsApproveStep());
    //待审批步骤时:若该步骤手动选中则不自动更新状态(已选中/未选中),否则默认选中
    if (!apprManualSelected) {
      this.setSelected(instruction.isIsApproveStep());
    } else { //已手动选中:仅在不再是待审批步骤时取消选中
      if (!instruction.isIsApproveStep()) {
        this.setSelected(false);
      }
    }

    this.setLeaveMessages(instruction.getLeaveMessages());

    // From here on the transfer info and the values derived from it are written under the lock, so
    // any other code that takes the same lock sees them as one set.
    lock.lock();
    try {
      // This object gets its own TransferInfo instance, filled from the source's, rather than
      // holding the source's object.
      TransferInfo transferInfo = new TransferInfo();
      transferInfo.update(instruction.getTransferInfo());
      this.setTransferInfo(transferInfo);
      /*
       * 可以再执行需要判断
       */
      this.setCanHotKeyExe(checkHotKeyExeActionId(this.getTransferInfo().getActionInfoList())
                                   && (instruction.isProductRegular() && instruction.getOrderAdvice().getPriceLimit() == 2
                                               || this.isFutures() && this.getOrderAdvice().getPriceLimit() == 2));
      //待执行指令初始时点选
      if (!this.isCanHotKeyExe()) {
        this.setExeSelected(false);
      } else {
        if (!exeManualSelected) {
          this.setExeSelected(this.isCanHotKeyExe());
        } else {
          if (!instruction.isCanHotKeyExe()) {
            this.setExeSelected(false);
          }
        }
      }
      // The scalar fields from here are copied straight from the source and overwrite this
      // object's values, even when the source holds an empty string or zero.
      this.setExecId(instruction.getExecId());
      this.setFinished(instruction.isFinished());
      this.setMarketGrp(instruction.getMarketGrp());
      // An instruction built only from protobuf has no resource yet; this one then keeps its own,
      // and the effect amount made from it below.
      if (instruction.getResource() != null) {
        this.setResource(instruction.getResource());
      }
      this.setDescId(instruction.getDescId());
      this.setDescName(instruction.getDescName());
      this.setHisStatus(instruction.getHisStatus());
      this.setLastOne(instruction.getLastOne());
      this.setFirstOne(instruction.getFirstOne());
      this.setCanModify(instruction.isCanModify());
      this.setSide(instruction.getSide());
      this.setErrInfo(instruction.getErrInfo());
      this.setInsPrice(instruction.getInsPrice());
      this.setCanHotApprove(instruction.isCanHotApprove());
      this.setCumAmount(instruction.getCumAmount());
      this.setInvestId(instruction.getInvestId());
      this.setLeavesQty(instruction.getLeavesQty());
      this.setAvgPx(instruction.getAvgPx());
      this.setNowPrice(instruction.getNowPrice());
      this.setCumQty(instruction.getCumQty());
      this.setLeavesQty(instruction.getLeavesQty());
      this.setMarket(instruction.getMarket());
      // The market name is looked up in BsDict.MARKET_MAP with the market code set on the line
      // before, so the two must stay in this order.
      this.setMarketName(BsDict.MARKET_MAP.get(getMarket()));
      this.setSecurityCode(instruction.getSecurityCode());
      this.setSecurityType(instruction.getSecurityType());
      this.setTradeDone(instruction.isTradeDone());
      this.setClInstructionId(instruction.getClInstructionId());
      this.setLeavesAmt(instruction.getLeavesAmt());
      this.setAvailOrderQty(instruction.getAvailOrderQty());
      this.setPostil(instruction.getPostil());
      this.setOrderAmount(instruction.getOrderAmount());
      this.setRatio(instruction.getRatio());
      this.setCanCancel(instruction.isCanCancel());
      this.setLevelInfo(instruction.getLevelInfo());
      this.setTransferMethod(instruction.getTransferMethod());
      // Without a manual choice the cancel selection mirrors the source's canCancel; after one it
      // is only ever cleared, when the source can no longer cancel.
      if (!cancelManualSelected) {
        this.setCancelSelected(instruction.isCanCancel());
      } else if (!instruction.isCanCancel()) {
        this.setCancelSelected(false);
      }
      this.setAvailOrderNum(instruction.getAvailOrderNum());
      this.setAvailOrderAmt(instruction.getAvailOrderAmt());
      // The stored effect quantity is leaves plus filled from the source, e.g. 300 leaves and 700
      // filled give 1000; getEffectOrderQty computes the same sum from this object.
      this.setEffectOrderQty(instruction.getLeavesQty() + instruction.getCumQty());
      // The source's getEffectOrderAmt dereferences its resource and parses its leaves amount, so
      // the copy runs only when the source holds a resource.
      if (instruction.getResource() != null) {
        this.setEffectOrderAmt(instruction.getEffectOrderAmt());
      }
      this.setTradeAmount(instruction.getTradeAmount());
      this.setLastCaller(instruction.getLastCaller());
      // For type codes 17 and 16 the strategy text and basket name come from the source's
      // adjust-position advice, which must then be present; every other type uses the instruction
      // name as the basket name.
      if (!"17".equals(instruction.getType().getRaw()) && !"16".equals(instruction.getType().getRaw())) {
        this.setBasketName(instruction.getName());
      } else {
        this.setStrategyString(instruction.getAdjustPosAdvice().getAdjWay().getValue());
        this.setBasketName(instruction.getAdjustPosAdvice().getBasketName());
      }
      // For type 12 the source's getAlgoName builds a new node from its basket advice's buy
      // algorithm type, so this object stores that derived node.
      this.setAlgoName(instruction.getAlgoName());
      //是否不更新列表
      List<ActionInfo> actions = new ArrayList<ActionInfo>(instruction.getTransferInfo().getActionInfoList());
      // The new list is a copy of the source's action infos, so the two objects do not share it;
      // it replaces the current list when ListUtils.checkDiffrent returns false for the pair or
      // when the new list is empty.
      if (!ListUtils.checkDiffrent(this.getActionList(), actions) || actions.isEmpty()) {
        this.setActionList(actions);
      }

      // With a zero expected quantity on the source, this object keeps its previous order ratio.
      if (instruction.getTotalExpectationQty() != 0L) {
        this.setOrdRatio(instruction.getOrdRatio());
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * update this {@link Instruction} with the protobuf instruction
   *
   * @param ins
   */
  private void update(PInstruction.Instruction ins) {
    if (ins.getInstructionId().endsWith("4027")) {
      System.out.println();
    }

    // Protobuf getters return empty strings and zeros for unset fields, so these setters never
    // receive null from the message.
    setId(ins.getInstructionId());
    setName(ins.getName());
    // Type and status are written as decimal strings into the existing nodes; exType and
    // statusName then read the nodes' display values, so they must come after setRaw.
    getType().setRaw(String.valueOf(ins.getType()));
    setExType(this.getType().getValue());
    getStatus().setRaw(String.valueOf(ins.getStatusValue()));
    setStatusName(this.getStatus().getValue());
    setProgress(ins.getProgress());
    setFlowAttrId(ins.getFlowAttrId());
    setEntryId(ins.getEntryId());
    setPartyId(ins.getPartyId());
    setDescId(ins.getDescId());
    setDescName(ins.getDescName());
    setPortfolioId(ins.getPortfolioId());
    setProductId(ins.getProductId());

    setExpireDate(ins.getExpireDate());

    setOwner(ins.getOwner());
    setCreator(ins.getCreator());
    setBeginTime(ins.getBeginTime());
    setEndTime(ins.getEndTime());
    // The message's end time fills both endTime and insEndTime.
    setInsEndTime(ins.getEndTime());

    // Authorizers and roles are appended, not replaced, so applying the same message twice lists
    // the same names twice.
    this.getAuthorizer().addAll(ins.getAuthorizerList());
    this.getAuthorizeRole().addAll(ins.getAuthorizeRoleList());

    setFrozen(ins.getIsFrozen());

    setCanHotApprove(ins.getHasQuickApprovalPermit());
    this.setLeaveMessages(ins.getLeaveMessages());
    setLastCaller(ins.getLastCaller());

    // Only the first action whose id matches one of the three cases decides, since each branch
    // breaks the loop: approve marks the approval step and selects the instruction, execute marks
    // the order step, and id 15 records a distribution for the pruning below. No flag is cleared
    // when nothing matches.
    boolean hasDistribution = false;
    for (PInstruction.ActionInfo actionInfo : ins.getTransferInfo().getActionInfoList()) {
      if (actionInfo.getActionId() == MxDict.WORKFLOW_APPROVE) {
        setIsApproveStep(true);
        setSelected(true);
        break;
      } else if (actionInfo.getActionId() == MxDict.WORKFLOW_EXECUTE) {
        setIsOrderStep(true);
        break;
      } else if (actionInfo.getActionId() == 15) {
        hasDistribution = true;
        break;
      }
    }

    // Details are read only when the Any serializes to at least one byte; otherwise every advice
    // keeps its previous value.
    if (ins.getDetails().getSerializedSize() > 0) {
      updateAny(ins.getDetails());

      // These checks run in a fixed order and do not exclude each other: an advice left over from
      // an earlier update also counts, and the last non-null one wins, so a trade-capture advice
      // overrides the expected quantity and order object of an order advice.
      if (this.getOrderAdvice() != null) {
        this.getOrderAdvice().setPortfolioId(ins.getPortfolioId());
        this.getOrderAdvice().setProductId(ins.getProductId());
        this.setTotalExpectationQty(this.getOrderAdvice().getOrderQty());
        this.setOrderObj(this.getOrderAdvice().getSecName());
        this.setSecurityCode(this.getOrderAdvice().getSec());
      }
      if (this.getBasketOrderAdvice() != null) {
        this.getBasketOrderAdvice().setPortfolioId(ins.getPortfolioId());
        this.getBasketOrderAdvice().setProductId(ins.getProductId());
        this.setTotalExpectationQty(this.getBasketOrderAdvice().getOrderQty());
        this.setOrderObj(this.getBasketOrderAdvice().getBasketName());
      }
      if (this.getAlgoParam() != null) {
        this.getAlgoParam().setPortfolio(ins.getPortfolioId());
        // Algorithm parameters report their quantity through getCount, which becomes the expected
        // quantity.
        this.setTotalExpectationQty(this.getAlgoParam().getCount());
        this.getAlgoParam().setProductId(ins.getProductId());
        this.setOrderObj(this.getAlgoParam().getName());
        this.setSecurityCode(this.getAlgoParam().getCode());
      }
      if (this.getAdjustPosAdvice() != null) {
        this.setTotalExpectationQty(this.getAdjustPosAdvice().getOrderQty());
        this.setOrderObj(this.getAdjustPosAdvice().getBasketName());
      }
      if (this.getTrdCtrRptAdvice() != null) {
        this.setTotalExpectationQty(this.getTrdCtrRptAdvice().getOrderQty());
        this.setOrderObj(this.getTrdCtrRptAdvice().getSecName());
        this.setSecurityCode(this.getTrdCtrRptAdvice().getSecId());
        this.getTrdCtrRptAdvice().setProductId(ins.getProductId());
        this.getTrdCtrRptAdvice().setPortfolioId(ins.getPortfolioId());
      }
    }

    // The transfer info, its pruning and everything derived from it are written under the shared
    // lock.
    lock.lock();
    try {
      TransferInfo transInfo = new TransferInfo();
      transInfo.update(ins.getTransferInfo());
      ActionInfo ai;
      // With an end time present and a distribution action seen above, every action with id 16 is
      // removed from the new list.
      if (!StringUtils.isEmpty(ins.getEndTime())) {
        for (Iterator<ActionInfo> iterator = transInfo.getActionInfoList().iterator(); iterator.hasNext();) {
          ai = iterator.next();
          if (hasDistribution && ai.getActionId() == 16) {
            iterator.remove();
          }
        }
      }
      // An end time together with status 9 or 16 marks the workflow done and keeps only actions
      // with ids 13 to 15 inclusive; e.g. ids [5, 13, 14, 16] become [13, 14].
      if (!StringUtils.isEmpty(ins.getEndTime()) && ("9".equals(String.valueOf(ins.getStatusValue())) || "16".equals(String.valueOf(ins.getStatusValue())))) {
        setWorkFlowDone(true);
        for (Iterator<ActionInfo> iterator = transInfo.getActionInfoList().iterator(); iterator.hasNext();) {
          ai = iterator.next();
          if (ai.getActionId() >= 13 && ai.getActionId() <= 15) {
            continue;
          }
          iterator.remove();
        }
      }
      // The list is set on this object only after pruning, so the hot-key test below sees the
      // pruned actions.
      setTransferInfo(transInfo);

      // A market group set by updateAny is kept; only an empty one falls back to "CCS".
      if (StringUtils.isEmpty(getMarketGrp())) {
        setMarketGrp("CCS");
      }
      setLastOne(ins.getLastPostId());
      setFirstOne(ins.getFirstPostId());
      setCanModify(ins.getHasExecSwitchPermit());
      setErrInfo(ins.getErrInfo());
      setClInstructionId(ins.getClInstructionId());
      // Same hot-key rule as the merge, but the type test and price limit both come from this
      // object; when the action test passes and the type passes isProductRegular or isFutures, an
      // order advice must be present.
      setCanHotKeyExe(checkHotKeyExeActionId(transInfo.getActionInfoList())
                              && (this.isProductRegular() && this.getOrderAdvice().getPriceLimit() == 2
                                          || this.isFutures() && this.getOrderAdvice().getPriceLimit() == 2));
      // Unlike the merge, execute and cancel selections both follow the hot-key flag here, with no
      // regard to the manual selection flags.
      setExeSelected(isCanHotKeyExe());
      setCancelSelected(isCanHotKeyExe());
      // Rounds the estimated amount to three decimals: 1234.56789 × 1000 = 1234567.89, rounded to
      // 1234568, then divided back to 1234.568.
      setOrderAmount(Math.round(ins.getEstimatedOrderAmount() * 1000d) / 1000d);
      if (getTotalExpectationQty() != 0L && getResource() != null) {
        this.setOrdRatio(getOrdRatio());
      }

      // Available number is expected minus filled quantity, e.g. 1000 expected and 400 filled give
      // 600; the amount stored next comes from getAvailOrderAmt, which computes its value rather
      // than reading the property.
      setAvailOrderNum(this.totalExpectationQtyProperty().get() - this.cumQtyProperty().get());
      setAvailOrderAmt(this.getAvailOrderAmt());
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns true as soon as any action has id 5 or 14; an empty list gives false.
   */
  private boolean checkHotKeyExeActionId(List<ActionInfo> actionInfoList) {
    for (ActionInfo actionInfo : actionInfoList) {
      if (actionInfo.getActionId() == 5 || actionInfo.getActionId() == 14) {
        return true;
      }
    }
    return false;
  }

  /**
   * unpack the {@link Any} and update this instruction's detail field
   *
   * @param details
   */
  private void updateAny(Any details) {
    // Tests the Any's type against each detail message in turn and unpacks the first match; an
    // unrecognised type changes nothing. Single-order and algorithm details also set the market
    // group from their market code, the other kinds leave it alone. An unpack failure is logged
    // and leaves the instruction as it was.
    try {
      if (details.is(PInstruction.SingleOrderAdvice.class)) {
        PInstruction.SingleOrderAdvice soa = details.unpack(PInstruction.SingleOrderAdvice.class);
        updateAdvice(soa);
        setMarketGrp(MarketUtils.getMarketGroup(soa.getMarket()));
      } else if (details.is(PInstruction.BasketOrderAdvice.class)) {
        PInstruction.BasketOrderAdvice boa = details.unpack(PInstruction.BasketOrderAdvice.class);
        updateAdvice(boa);
      } else if (details.is(PInstruction.BasketAlgoOrderAdvice.class)) {
        PInstruction.BasketAlgoOrderAdvice boa = details.unpack(PInstruction.BasketAlgoOrderAdvice.class);
        updateAdvice(boa);
      } else if (details.is(PInstruction.AlgorithmOrderAdvice.class)) {
        PInstruction.AlgorithmOrderAdvice algo = details.unpack(PInstruction.AlgorithmOrderAdvice.class);
        updateAdvice(algo);
        setMarketGrp(MarketUtils.getMarketGroup(algo.getInstrument().getMarket()));
      } else if (details.is(PInstruction.AdjustPosAlgoOrderAdvice.class)) {
        PInstruction.AdjustPosAlgoOrderAdvice adj = details.unpack(PInstruction.AdjustPosAlgoOrderAdvice.class);
        updateAdvice(adj);
      } else if (details.is(PInstruction.TradeCaptureReportAdvice.class)) {
        PInstruction.TradeCaptureReportAdvice trd = details.unpack(PInstruction.TradeCaptureReportAdvice.class);
        updateAdvice(trd);
      }
    } catch (InvalidProtocolBufferException e) {
      logger.error("instruction detail unpack failed ", e);
    }
  }

  /**
   * Builds a message from the current values; type and status raw codes must be numeric strings,
   * as Integer.valueOf throws otherwise, and the status number must be one forNumber knows. Only
   * the transfer info's entry id is sent, and details always come from the order advice, so basket
   * or algorithm advices are not included; both the order advice and the transfer info must be
   * present.
   */
  public PInstruction.Instruction getPbInstruction() {
    PInstruction.Instruction.Builder inB = PInstruction.Instruction.newBuilder();
    inB.addAllAuthorizer(this.getAuthorizer());
    inB.addAllAuthorizeRole(this.getAuthorizeRole());
    inB.setInstructionId(this.getId());
    inB.setName(this.getName());
    inB.setType(Integer.valueOf(this.getType().getRaw()));
    inB.setStatus(cms.tmx.datatype.proto.PInstruction.InstructionStatus.forNumber(Integer.valueOf(this.getStatus().getRaw())));
    inB.setEntryId(this.getEntryId());
    inB.setFlowAttrId(this.getFlowAttrId());
    inB.setPartyId(this.getPartyId());
    inB.setProductId(this.getProductId());
    inB.setPortfolioId(this.getPortfolioId());
    inB.setOwner(this.getOwner());
    inB.setCreator(this.getCreator());
    inB.setBeginTime(this.getBeginTime());
    inB.setEndTime(this.getEndTime());
    inB.setProgress(this.getProgress());
    inB.setStepAttrId(this.getStepAttrId());

    PInstruction.TransferInfo.Builder trsB = PInstruction.TransferInfo.newBuilder();
    trsB.setEntryId(this.getTransferInfo().getEntryId());
    inB.setTransferInfo(trsB.build());

    Any any = this.getOrderAdvice().buildAny();
    inB.setDetails(any);
    return inB.build();
  }

  /**
   * update details of {@link BasketOrderAdvice}
   *
   * @param boa
   */
  private void updateAdvice(PInstruction.BasketOrderAdvice boa) {
    // A new basket advice replaces the old one outright, with none of the item preservation the
    // Instruction merge applies.
    BasketOrderAdvice basketOa = new BasketOrderAdvice();
    basketOa.update(boa);
    this.setBasketOrderAdvice(basketOa);
  }

  /**
   * update details of {@link BasketOrderAdvice} from a basket algorithm advice
   *
   * @param boa
   */
  private void updateAdvice(PInstruction.BasketAlgoOrderAdvice boa) {
    // Basket algorithm details land in the same basket advice property as plain basket details;
    // getAlgoName reads its buy algorithm type for type 12.
    BasketOrderAdvice basketOa = new BasketOrderAdvice();
    basketOa.update(boa);
    this.setBasketOrderAdvice(basketOa);
  }

  /**
   * update details of {@link OrderAdvice}
   *
   * @param soa
   */
  private void updateAdvice(PInstruction.SingleOrderAdvice soa) {
    // Besides replacing the order advice, copies its market, security code and security type onto
    // the instruction; the market name lookup must follow setMarket.
    OrderAdvice oa = new OrderAdvice();
    oa.update(soa);
    this.setOrderAdvice(oa);
    this.setMarket(oa.getMarket());
    this.setMarketName(BsDict.MARKET_MAP.get(getMarket()));
    this.setSecurityCode(oa.getSec());
    this.setSecurityType(oa.getSecType());
  }

  /**
   * update details of {@link AlgoParam}
   *
   * @param soa
   */
  private void updateAdvice(PInstruction.AlgorithmOrderAdvice soa) {
    // Same as the single-order case, taking market, code and type from the algorithm parameters.
    AlgoParam oa = new AlgoParam();
    oa.update(soa);
    this.setAlgoParam(oa);
    this.setMarket(oa.getMarket());
    this.setMarketName(BsDict.MARKET_MAP.get(getMarket()));
    this.setSecurityCode(oa.getCode());
    this.setSecurityType(oa.getType());
  }

  /**
   * update details of {@link AdjustPosAdvice}
   *
   * @param apaoa
   */
  private void updateAdvice(PInstruction.AdjustPosAlgoOrderAdvice apaoa) {
    // Only the adjust-position advice is replaced; market and security fields keep their previous
    // values.
    AdjustPosAdvice adj = new AdjustPosAdvice();
    adj.update(apaoa);
    this.setAdjustPosAdvice(adj);
  }

  /**
   * update details of {@link TradeCaptureReportAdvice}
   *
   * @param trd
   */
  private void updateAdvice(PInstruction.TradeCaptureReportAdvice trd) {
    // Replaces the trade-capture advice and copies its market, security id and security type onto
    // the instruction, as the single-order case does.
    TradeCaptureReportAdvice trdAdvice = new TradeCaptureReportAdvice();
    trdAdvice.update(trd);
    this.setTrdCtrRptAdvice(trdAdvice);
    this.setMarket(trdAdvice.getMarket());
    this.setMarketName(BsDict.MARKET_MAP.get(getMarket()));
    this.setSecurityCode(trdAdvice.getSecId());
    this.setSecurityType(trdAdvice.getSecType());
  }

  public SimpleStringProperty idProperty() {
    return this.id;
  }

  public String getId() {
    return this.idProperty().get();
  }

  public void setId(String id) {
    this.idProperty().set(id);
  }

  public SimpleStringProperty nameProperty() {
    return this.name;
  }

  public String getName() {
    return this.nameProperty().get();
  }

  public void setName(String name) {
    this.nameProperty().set(name);
  }

  public SimpleIntegerProperty progressProperty() {
    return this.progress;
  }

  public int getProgress() {
    return this.progressProperty().get();
  }

  public void setProgress(int progress) {
    this.progressProperty().set(progress);
  }

  public SimpleStringProperty ownerProperty() {
    return this.owner;
  }

  public String getOwner() {
    return this.ownerProperty().get();
  }

  public void setOwner(String owner) {
    this.ownerProperty().set(owner);
  }

  public SimpleStringProperty creatorProperty() {
    return this.creator;
  }

  public String getCreator() {
    return this.creatorProperty().get();
  }

  public void setCreator(String creator) {
    this.creatorProperty().set(creator);
  }

  public SimpleStringProperty creatorNameProperty() {
    return this.creatorName;
  }

  public String getCreatorName() {
    return this.creatorNameProperty().get();
  }

  public void setCreatorName(String creat) {
    this.creatorNameProperty().set(creat);
  }

  public SimpleStringProperty unitProperty() {
    return this.unit;
  }

  public String getUnits() {
    return this.unitProperty().get();
  }

  public void setUnit(String unit) {
    this.unitProperty().set(unit);
  }

  public List<String> getAuthorizer() {
    return this.authorizer;
  }

  /**
   * Stores the caller's list by reference, so later changes to that list show up here.
   */
  public void setAuthorizer(List<String> authorizer) {
    this.authorizer = authorizer;
  }

  /**
   * Hashes only the id, matching equals; a null id gives 31 × 1 + 0 = 31.
   */
  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + ((id.get() == null) ? 0 : id.get().hashCode());
    return result;
  }

  /**
   * Equal only for exactly the same class and equal ids, with two null ids counting as equal;
   * every other field, including status, is ignored.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Instruction other = (Instruction) obj;
    if (id.get() == null) {
      if (other.id.get() != null)
        return false;
    } else if (!id.get().equals(other.id.get()))
      return false;
    return true;
  }

  public SimpleStringProperty partyIdProperty() {
    return this.partyId;
  }

  public String getPartyId() {
    return this.partyIdProperty().get();
  }

  public void setPartyId(String partyId) {
    this.partyIdProperty().set(partyId);
  }

  public SimpleStringProperty productIdProperty() {
    return this.productId;
  }

  public String getProductId() {
    return this.productIdProperty().get();
  }

  public void setProductId(String productId) {
    this.productIdProperty().set(productId);
  }

  public SimpleStringProperty portfolioIdProperty() {
    return this.portfolioId;
  }

  public String getPortfolioId() {
    return this.portfolioIdProperty().get();
  }

  public void setPortfolioId(String portfolioId) {
    this.portfolioIdProperty().set(portfolioId);
  }

  public SimpleStringProperty beginTimeProperty() {
    return this.beginTime;
  }

  public String getBeginTime() {
    return this.beginTimeProperty().get();
  }

  public void setBeginTime(String beginTime) {
    this.beginTimeProperty().set(beginTime);
  }

  public SimpleStringProperty endTimeProperty() {
    return this.endTime;
  }

  public String getEndTime() {
    return this.endTimeProperty().get();
  }

  public void setEndTime(String endTime) {
    this.endTimeProperty().set(endTime);
  }

  public List<String> getAuthorizeRole() {
    return this.authorizeRole;
  }

  public void setAuthorizeRole(List<String> authorizeRole) {
    this.authorizeRole = authorizeRole;
  }

  public StringProperty operationTypeProperty() {
    return this.operationType;
  }

  public String getOperationType() {
    return this.operationTypeProperty().get();
  }

  public void setOperationType(String operationType) {
    this.operationTypeProperty().set(operationType);
  }

  public SimpleBooleanProperty isOrderStepProperty() {
    return this.isOrderStep;
  }

  public boolean getIsOrderStep() {
    return this.isOrderStepProperty().get();
  }

  public void setIsOrderStep(boolean isOrderStep) {
    this.isOrderStepProperty().set(isOrderStep);
  }

  public SimpleStringProperty flowAttrIdProperty() {
    return this.flowAttriId;
  }

  public String getFlowAttrId() {
    return this.flowAttrIdProperty().get();
  }

  public void setFlowAttrId(String flowAttriId) {
    this.flowAttrIdProperty().set(flowAttriId);
  }

  public SimpleBooleanProperty finishedProperty() {
    return this.finished;
  }

  public boolean isFinished() {
    return this.finishedProperty().get();
  }

  public void setFinished(boolean finished) {
    this.finishedProperty().set(finished);
  }

  public SimpleIntegerProperty enableActionProperty() {
    return this.enableAction;
  }

  public int getEnableAction() {
    return this.enableActionProperty().get();
  }

  public void setEnableAction(int enableAction) {
    this.enableActionProperty().set(enableAction);
  }

  public ObjectProperty<OrderAdvice> orderAdviceProperty() {
    return this.orderAdvice;
  }

  public OrderAdvice getOrderAdvice() {
    return this.orderAdviceProperty().get();
  }

  public void setOrderAdvice(OrderAdvice orderAdvice) {
    this.orderAdviceProperty().set(orderAdvice);
  }

  public SimpleStringProperty stepAttrIdProperty() {
    return this.stepAttriId;
  }

  public String getStepAttrId() {
    return this.stepAttrIdProperty().get();
  }

  public void setStepAttrId(String stepAttriId) {
    this.stepAttrIdProperty().set(stepAttriId);
  }

  public ObjectProperty<TransferInfo> transferInfoProperty() {
    return this.transferInfo;
  }

  public TransferInfo getTransferInfo() {
    return this.transferInfoProperty().get();
  }

  public void setTransferInfo(TransferInfo transferInfo) {
    this.transferInfoProperty().set(transferInfo);
  }

  public ObjectProperty<MxNode> typeProperty() {
    return this.type;
  }

  public MxNode getType() {
    return this.typeProperty().get();
  }

  public void setType(MxNode type) {
    this.typeProperty().set(type);
  }

  /**
   * Second accessor pair for the same flowAttriId field that flowAttrIdProperty returns; writing
   * through either is seen by both.
   */
  public SimpleStringProperty flowAttriIdProperty() {
    return this.flowAttriId;
  }

  public String getFlowAttriId() {
    return this.flowAttriIdProperty().get();
  }

  public void setFlowAttriId(String flowAttriId) {
    this.flowAttriIdProperty().set(flowAttriId);
  }

  /**
   * Second accessor pair for the same stepAttriId field as stepAttrIdProperty; getPbInstruction
   * reads it through getStepAttrId.
   */
  public SimpleStringProperty stepAttriIdProperty() {
    return this.stepAttriId;
  }

  public String getStepAttriId() {
    return this.stepAttriIdProperty().get();
  }

  public void setStepAttriId(String stepAttriId) {
    this.stepAttriIdProperty().set(stepAttriId);
  }

  public SimpleStringProperty execIdProperty() {
    return this.execId;
  }

  public String getExecId() {
    return this.execIdProperty().get();
  }

  public void setExecId(String execId) {
    this.execIdProperty().set(execId);
  }

  public ObjectProperty<MxNode> statusProperty() {
    return this.status;
  }

  public MxNode getStatus() {
    return this.statusProperty().get();
  }

  public void setStatus(MxNode status) {
    this.statusProperty().set(status);
  }

  public SimpleStringProperty portfolioNameProperty() {
    return portfolioName;
  }

  public String getPortfolioName() {
    return portfolioNameProperty().get();
  }

  public void setPortfolioName(String portfolioName) {
    portfolioNameProperty().set(portfolioName);
  }

  public SimpleStringProperty productNameProperty() {
    return productName;
  }

  public String getProductName() {
    return productNameProperty().get();
  }

  public void setProductName(String productName) {
    productNameProperty().set(productName);
  }

  public SimpleStringProperty belongToProperty() {
    return belongTo;
  }

  public String getBelongTo() {
    return belongToProperty().get();
  }

  public void setBelongTo(String belongTo) {
    belongToProperty().set(belongTo);
  }

  /*
   * AlgoParam
   */
  public final ObjectProperty<AlgoParam> algoParamProperty() {
    return this.algoParam;
  }

  public final AlgoParam getAlgoParam() {
    return this.algoParamProperty().get();
  }

  public final void setAlgoParam(AlgoParam algoParam) {
    this.algoParamProperty().set(algoParam);
  }

  public ObjectProperty<BasketOrderAdvice> basketOrderAdviceProperty() {
    return basketOrderAdvice;
  }

  public BasketOrderAdvice getBasketOrderAdvice() {
    return basketOrderAdviceProperty().get();
  }

  public void setBasketOrderAdvice(BasketOrderAdvice basketOrderAdvice) {
    this.basketOrderAdviceProperty().set(basketOrderAdvice);
  }

  public StringProperty marketGrpProperty() {
    return marketGrp;
  }

  public String getMarketGrp() {
    return marketGrpProperty().get();
  }

  public void setMarketGrp(String marketGrp) {
    this.marketGrpProperty().set(marketGrp);
  }

  public ObjectProperty<Resource> resourceProperty() {
    return resource;
  }

  public Resource getResource() {
    return resourceProperty().get();
  }

  /**
   * Also copies the resource's ratio into exRatio, so a null resource throws on that call; the
   * merge therefore calls it only when the source holds a resource.
   */
  public void setResource(Resource resource) {
    this.resourceProperty().set(resource);
    setExRatio(resource.getRatio());
  }

  public SimpleBooleanProperty isApproveStepProperty() {
    return isApproveStep;
  }

  public boolean isIsApproveStep() {
    return isApproveStepProperty().get();
  }

  public void setIsApproveStep(boolean isApproveStep) {
    this.isApproveStepProperty().set(isApproveStep);
  }

  public LongProperty totalExpectationQtyProperty() {
    return totalExpectationQty;
  }

  public long getTotalExpectationQty() {
    return totalExpectationQtyProperty().get();
  }

  public void setTotalExpectationQty(long totalExpectationQty) {
    this.totalExpectationQtyProperty().set(totalExpectationQty);
  }

  public SimpleBooleanProperty workFlowDoneProperty() {
    return this.workFlowDone;
  }

  public boolean isWorkFlowDone() {
    return this.workFlowDoneProperty().get();
  }

  public void setWorkFlowDone(boolean workFlowDone) {
    this.workFlowDoneProperty().set(workFlowDone);
  }

  public SimpleBooleanProperty canHotApproveProperty() {
    return canHotApprove;
  }

  public boolean isCanHotApprove() {
    return canHotApproveProperty().get();
  }

  public void setCanHotApprove(boolean canHotApprove) {
    this.canHotApproveProperty().set(canHotApprove);
  }

  public final SimpleStringProperty descNameProperty() {
    return this.descName;
  }

  public final String getDescName() {
    return this.descNameProperty().get();
  }

  public final void setDescName(final String descName) {
    this.descNameProperty().set(descName);
  }

  public SimpleStringProperty lastOneProperty() {
    return lastOne;
  }

  public String getLastOne() {
    return lastOneProperty().get();
  }

  public void setLastOne(String lastOne) {
    lastOneProperty().set(lastOne);
  }

  public SimpleStringProperty firstOneProperty() {
    return firstOne;
  }

  public String getFirstOne() {
    return firstOneProperty().get();
  }

  public void setFirstOne(String firstOne) {
    firstOneProperty().set(firstOne);
  }

  public SimpleLongProperty entryIdProperty() {
    return entryId;
  }

  public long getEntryId() {
    return entryIdProperty().get();
  }

  public void setEntryId(long entryId) {
    entryIdProperty().set(entryId);
  }

  /**
   * True for raw type codes 4 and 5, compared as strings on getRaw.
   */
  public boolean isBasket() {
    if ("4".equals(this.getType().getRaw())) {
      return true;
    }
    if ("5".equals(this.getType().getRaw())) {
      return true;
    }
    return false;
  }

  /**
   * Widens isBasket to raw codes 4, 5, 12 and 13.
   */
  public boolean isBasketOrAlgoBasket() {
    if ("4".equals(this.getType().getRaw())) {
      return true;
    }
    if ("5".equals(this.getType().getRaw())) {
      return true;
    }
    if ("12".equals(this.getType().getRaw())) {
      return true;
    }
    if ("13".equals(this.getType().getRaw())) {
      return true;
    }
    return false;
  }

  /**
   * The double negation reduces to: the type node is 8 or is 9, as judged by MxNode.is.
   */
  public boolean isAlgo() {
    return !(!this.getType().is("8") && !this.getType().is("9"));
  }

  /**
   * Reduces to: the type node is 2 or is 3.
   */
  public boolean isRegular() {
    return !(!this.getType().is("2") && !this.getType().is("3"));
  }

  /**
   * True only for type 2; one of the two type tests in the hot-key execution rule.
   */
  public boolean isProductRegular() {
    return this.getType().is("2");
  }

  /**
   * Compares getRaw with "4" directly, so raw code 5, which isBasket accepts, gives false here.
   */
  public boolean isProductBasket() {
    return "4".equals(this.getType().getRaw());
  }

  public boolean isBlock() {
    return this.getType().is("32");
  }

  /**
   * True for type 64; the other type test in the hot-key execution rule.
   */
  public boolean isFutures() {
    return this.getType().is("64");
  }

  public final SimpleBooleanProperty canModifyProperty() {
    return this.canModify;
  }

  public final boolean isCanModify() {
    return this.canModifyProperty().get();
  }

  public final void setCanModify(final boolean canModify) {
    this.canModifyProperty().set(canModify);
  }

  public SimpleStringProperty orderObjProperty() {
    return orderObj;
  }

  public String getOrderObj() {
    return orderObjProperty().get();
  }

  public void setOrderObj(String orderObj) {
    orderObjProperty().set(orderObj);
  }

  public SimpleStringProperty insPriceProperty() {
    return insPrice;
  }

  public String getInsPrice() {
    return insPriceProperty().get();
  }

  public void setInsPrice(String insPrice) {
    this.insPriceProperty().set(insPrice);
  }

  public ObjectProperty<AdjustPosAdvice> adjustPosAdviceProperty() {
    return adjustPosAdvice;
  }

  public AdjustPosAdvice getAdjustPosAdvice() {
    return adjustPosAdviceProperty().get();
  }

  public void setAdjustPosAdvice(AdjustPosAdvice adjustPosAdvice) {
    this.adjustPosAdviceProperty().set(adjustPosAdvice);
  }

  public SimpleStringProperty sideProperty() {
    return this.side;
  }

  public String getSide() {
    return this.sideProperty().get();
  }

  public void setSide(String side) {
    this.sideProperty().set(side);
  }

  public final StringProperty errInfoProperty() {
    return this.errInfo;
  }

  public final String getErrInfo() {
    return this.errInfoProperty().get();
  }

  public final void setErrInfo(final String errInfo) {
    this.errInfoProperty().set(errInfo);
  }

  public boolean isFrozen() {
    return isFrozen;
  }

  public void setFrozen(boolean isFrozen) {
    this.isFrozen = isFrozen;
  }

  public ObjectProperty<TradeCaptureReportAdvice> trdCtrRptAdviceProperty() {
    return trdCtrRptAdvice;
  }

  public TradeCaptureReportAdvice getTrdCtrRptAdvice() {
    return trdCtrRptAdviceProperty().get();
  }

  public void setTrdCtrRptAdvice(TradeCaptureReportAdvice trdCtrRptAdvice) {
    this.trdCtrRptAdviceProperty().set(trdCtrRptAdvice);
  }

  public double getExRatio() {
    return exRatio;
  }

  public void setExRatio(double exRatio) {
    this.exRatio = exRatio;
  }

  public DoubleProperty cumAmountProperty() {
    return cumAmount;
  }

  public double getCumAmount() {
    return cumAmountProperty().get();
  }

  public void setCumAmount(double cumAmount) {
    this.cumAmountProperty().set(cumAmount);
  }

  public DoubleProperty avgPxProperty() {
    return avgPx;
  }

  public double getAvgPx() {
    return avgPxProperty().get();
  }

  public void setAvgPx(double avgPx) {
    this.avgPxProperty().set(avgPx);
  }

  /**
   * Delegates unchanged to MxDirtySelObj; both update paths call it to select pending approval
   * steps.
   */
  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
  }

  public BooleanProperty exeSelectedProperty() {
    return this.exeSelected;
  }

  public boolean isExeSelected() {
    return this.exeSelectedProperty().get();
  }

  public void setExeSelected(boolean exeSelected) {
    this.exeSelectedProperty().set(exeSelected);
  }

  public BooleanProperty cancelSelectedProperty() {
    return this.cancelSelected;
  }

  public boolean isCancelSelected() {
    return this.cancelSelectedProperty().get();
  }

  public void setCancelSelected(boolean cancelSelected) {
    this.cancelSelectedProperty().set(cancelSelected);
  }

  public SimpleBooleanProperty tradeDoneProperty() {
    return this.tradeDone;
  }

  public boolean isTradeDone() {
    return this.tradeDoneProperty().get();
  }

  public void setTradeDone(boolean tradeDone) {
    this.tradeDoneProperty().set(tradeDone);
  }

  public boolean isExeManualSelected() {
    return exeManualSelected;
  }

  /**
   * After this is set, the merge stops turning the execute selection on by itself and only clears
   * it when the source reports no hot-key execution.
   */
  public void setExeManualSelected(boolean exeManualSelected) {
    this.exeManualSelected = exeManualSelected;
  }

  public boolean isCancelManualSelected() {
    return cancelManualSelected;
  }

  public void setCancelManualSelected(boolean cancelManualSelected) {
    this.cancelManualSelected = cancelManualSelected;
  }

  public boolean isApprManualSelected() {
    return apprManualSelected;
  }

  /**
   * After this is set, the merge stops copying the approval-step flag into the selection and only
   * clears it when the source is no longer an approval step.
   */
  public void setApprManualSelected(boolean apprManualSelected) {
    this.apprManualSelected = apprManualSelected;
  }

  public StringProperty clInstructionIdProperty() {
    return clInstructionId;
  }

  public String getClInstructionId() {
    return clInstructionIdProperty().get();
  }

  public void setClInstructionId(String clInstructionId) {
    this.clInstructionIdProperty().set(clInstructionId);
  }

  public SimpleBooleanProperty canHotKeyExeProperty() {
    return canHotKeyExe;
  }

  public boolean isCanHotKeyExe() {
    return canHotKeyExeProperty().get();
  }

  public void setCanHotKeyExe(boolean canHotKeyExe) {
    this.canHotKeyExeProperty().set(canHotKeyExe);
  }

  public LongProperty availOrderQtyProperty() {
    return availOrderQty;
  }

  public long getAvailOrderQty() {
    return availOrderQtyProperty().get();
  }

  public void setAvailOrderQty(long availOrderQty) {
    this.availOrderQtyProperty().set(availOrderQty);
  }

  public String getPostil() {
    return postil;
  }

  public void setPostil(String postil) {
    this.postil = postil;
  }

  public StringProperty leavesAmtProperty() {
    return leavesAmt;
  }

  public String getLeavesAmt() {
    return leavesAmtProperty().get();
  }

  public void setLeavesAmt(String leavesAmt) {
    this.leavesAmtProperty().set(leavesAmt);
  }

  public final DoubleProperty orderAmountProperty() {
    return this.orderAmount;
  }

  public final double getOrderAmount() {
    return this.orderAmountProperty().get();
  }

  public final void setOrderAmount(final double orderAmount) {
    this.orderAmountProperty().set(orderAmount);
  }

  public final DoubleProperty ratioProperty() {
    return this.ratio;
  }

  public final double getRatio() {
    return this.ratioProperty().get();
  }

  public final void setRatio(final double ratio) {
    this.ratioProperty().set(ratio);
  }

  public LongProperty cumQtyProperty() {
    return cumQty;
  }

  public long getCumQty() {
    return cumQtyProperty().get();
  }

  public void setCumQty(long cumQty) {
    this.cumQtyProperty().set(cumQty);
  }

  public LongProperty leavesQtyProperty() {
    return leavesQty;
  }

  public long getLeavesQty() {
    return leavesQtyProperty().get();
  }

  public void setLeavesQty(long leavesQty) {
    this.leavesQtyProperty().set(leavesQty);
  }

  public final SimpleBooleanProperty canCancelProperty() {
    return this.canCancel;
  }

  public final boolean isCanCancel() {
    return this.canCancelProperty().get();
  }

  public final void setCanCancel(final boolean canCancel) {
    this.canCancelProperty().set(canCancel);
  }

  public StringProperty expireDateProperty() {
    return expireDate;
  }

  public String getExpireDate() {
    return expireDateProperty().get();
  }

  public void setExpireDate(String expireDate) {
    this.expireDateProperty().set(expireDate);
  }

  public final DoubleProperty nowPriceProperty() {
    return this.nowPrice;
  }

  public final double getNowPrice() {
    return this.nowPriceProperty().get();
  }

  public final void setNowPrice(final double nowPrice) {
    this.nowPriceProperty().set(nowPrice);
  }

  public final DoubleProperty availOrderAmtProperty() {
    return this.availOrderAmt;
  }

  /**
   * Computed on every call; the stored property is not read. With an order advice and a type other
   * than 4 it is price × (expected − filled); otherwise order amount minus trade amount, e.g.
   * 50000 − 20000 = 30000.
   */
  public final double getAvailOrderAmt() {
    if (getOrderAdvice() != null && !"4".equals(this.getType().getRaw())) {
      double availOrderNum = getAvailOrderNum();
      // For a BOND on market XSHG the remaining number is multiplied by 10 first: price 100, 1000
      // expected and 400 filled give 100 × 6000 = 600000.
      if ("XSHG".equals(this.getMarket()) && "BOND".equals(this.getSecurityType())) {
        availOrderNum = availOrderNum * 10;
      }
      return this.getOrderAdvice().getPrice() * availOrderNum;
    } else {
      return this.getOrderAmount() - this.getTradeAmount();
    }
  }

  public final void setAvailOrderAmt(final double availOrderAmt) {
    this.availOrderAmtProperty().set(availOrderAmt);
  }

  public final DoubleProperty availOrderNumProperty() {
    return availOrderNum;
  }

  /**
   * Computed from expected minus filled quantity each call, e.g. 1000 − 400 = 600; the stored
   * availOrderNum property is not read.
   */
  public final double getAvailOrderNum() {
    return this.totalExpectationQtyProperty().get() - this.cumQtyProperty().get();
  }

  public final void setAvailOrderNum(double availOrderNum) {
    this.availOrderNumProperty().set(availOrderNum);
  }

  public final SimpleStringProperty authorizersProperty() {
    return this.authorizers;
  }

  public final String getAuthorizers() {
    return this.authorizersProperty().get();
  }

  public final void setAuthorizers(final String authorizers) {
    this.authorizersProperty().set(authorizers);
  }

  public final SimpleIntegerProperty descIdProperty() {
    return this.descId;
  }

  public final int getDescId() {
    return this.descIdProperty().get();
  }

  public final void setDescId(final int descId) {
    this.descIdProperty().set(descId);
  }

  public final SimpleStringProperty investIdProperty() {
    return this.investId;
  }

  public final String getInvestId() {
    return this.investIdProperty().get();
  }

  public final void setInvestId(final String investId) {
    this.investIdProperty().set(investId);
  }

  public final LongProperty effectOrderQtyProperty() {
    return this.effectOrderQty;
  }

  /**
   * Computed as leaves plus filled quantity each call; the stored effectOrderQty property is not
   * read.
   */
  public final long getEffectOrderQty() {
    return this.getLeavesQty() + this.getCumQty();
  }

  public final void setEffectOrderQty(final long effectOrderQty) {
    this.effectOrderQtyProperty().set(effectOrderQty);
  }

  public final DoubleProperty effectOrderAmtProperty() {
    return this.effectOrderAmt;
  }

  /**
   * Resource trade amount plus leavesAmt parsed as a double, with an empty leavesAmt adding
   * nothing; e.g. 2000 and "500.5" give 2500.5. Needs a non-null resource, and a non-numeric
   * leavesAmt throws NumberFormatException.
   */
  public final double getEffectOrderAmt() {
    if ("".equals(this.getLeavesAmt())) {
      return this.getResource().getTradeAmount();
    } else {
      return this.getResource().getTradeAmount() + Double.valueOf(this.getLeavesAmt());
    }
  }

  public final void setEffectOrderAmt(final double effectOrderAmt) {
    this.effectOrderAmtProperty().set(effectOrderAmt);
  }

  public final StringProperty strategyStringProperty() {
    return this.strategyString;
  }

  public final String getStrategyString() {
    return this.strategyStringProperty().get();
  }

  public final void setStrategyString(final String strategyString) {
    this.strategyStringProperty().set(strategyString);
  }

  public ObjectProperty<MxNode> algoNameProperty() {
    return algoName;
  }

  /**
   * For type 12 builds a new node on each call under basket_algorithm_type from the basket
   * advice's buy algorithm type, with its raw code set to that type, ignoring the stored property;
   * other types return the stored node, which may be null.
   */
  public MxNode getAlgoName() {
    if (this.getType().getRaw().equals("12")) {
      MxNode node = MxNodeFactory.createNew("basket_algorithm_type", String.valueOf(this.getBasketOrderAdvice().getAlgoTypeBuy()));
      node.setRaw(String.valueOf(this.getBasketOrderAdvice().getAlgoTypeBuy()));
      return node;
    } else {
      return this.algoNameProperty().get();
    }
  }

  public void setAlgoName(MxNode algoName) {
    this.algoNameProperty().set(algoName);
  }

  public final StringProperty levelInfoProperty() {
    return this.levelInfo;
  }

  public final String getLevelInfo() {
    return this.levelInfoProperty().get();
  }

  public final void setLevelInfo(final String levelInfo) {
    this.levelInfoProperty().set(levelInfo);
  }

  public final StringProperty transferMethodProperty() {
    return this.transferMethod;
  }

  public final String getTransferMethod() {
    return this.transferMethodProperty().get();
  }

  public final void setTransferMethod(final String transferMethod) {
    this.transferMethodProperty().set(transferMethod);
  }

  /**
   * @return the market property
   */
  public final StringProperty marketProperty() {
    return this.market;
  }

  /**
   * @return the market
   */
  public final String getMarket() {
    return this.marketProperty().get();
  }

  /**
   * @param market the market to set
   */
  public final void setMarket(final String market) {
    this.marketProperty().set(market);
  }

  public final StringProperty securityTypeProperty() {
    return this.securityType;
  }

  public final String getSecurityType() {
    return this.securityTypeProperty().get();
  }

  public final void setSecurityType(final String securityType) {
    this.securityTypeProperty().set(securityType);
  }

  public final DoubleProperty tradeAmountProperty() {
    return this.tradeAmount;
  }

  public final double getTradeAmount() {
    return this.tradeAmountProperty().get();
  }

  public final void setTradeAmount(final double tradeAmount) {
    this.tradeAmountProperty().set(tradeAmount);
  }

  public final StringProperty basketNameProperty() {
    return this.basketName;
  }

  public final String getBasketName() {
    return this.basketNameProperty().get();
  }

  public final void setBasketName(final String basketName) {
    this.basketNameProperty().set(basketName);
  }

  public final DoubleProperty plAmountProperty() {
    return this.plAmount;
  }

  public final double getPlAmount() {
    return this.plAmountProperty().get();
  }

  public final void setPlAmount(final double plAmount) {
    this.plAmountProperty().set(plAmount);
  }

  public final StringProperty priceTypeProperty() {
    return this.priceType;
  }

  public final String getPriceType() {
    return this.priceTypeProperty().get();
  }

  public final void setPriceType(final String priceType) {
    this.priceTypeProperty().set(priceType);
  }

  public final DoubleProperty orderPriceProperty() {
    return this.orderPrice;
  }

  public final double getOrderPrice() {
    return this.orderPriceProperty().get();
  }

  public final void setOrderPrice(final double orderPrice) {
    this.orderPriceProperty().set(orderPrice);
  }

  public final StringProperty priceLimitProperty() {
    return this.priceLimit;
  }

  public final String getPriceLimit() {
    return this.priceLimitProperty().get();
  }

  public final void setPriceLimit(final String priceLimit) {
    this.priceLimitProperty().set(priceLimit);
  }

  public BooleanProperty distributeSelectedProperty() {
    return this.distributeSelected;
  }

  public boolean isDistributeSelected() {
    return this.distributeSelectedProperty().get();
  }

  public void setDistributeSelected(boolean distributeSelected) {
    this.distributeSelectedProperty().set(distributeSelected);
  }

  public final BooleanProperty orderSelectedProperty() {
    return this.orderSelected;
  }

  public final boolean isOrderSelected() {
    return this.orderSelectedProperty().get();
  }

  public final void setOrderSelected(final boolean orderSelected) {
    this.orderSelectedProperty().set(orderSelected);
  }

  public final LongProperty orderQtyProperty() {
    return this.orderQty;
  }

  public final long getOrderQty() {
    return this.orderQtyProperty().get();
  }

  public final void setOrderQty(final long orderQty) {
    this.orderQtyProperty().set(orderQty);
  }

  /**
   * @return the actionList
   */
  public ObjectProperty<List<ActionInfo>> actionListProperty() {
    return actionList;
  }

  public List<ActionInfo> getActionList() {
    return actionListProperty().get();
  }

  public void setActionList(List<ActionInfo> actionList) {
    this.actionListProperty().set(actionList);
  }

  public StringProperty securityCodeProperty() {
    return securityCode;
  }

  public String getSecurityCode() {
    return securityCodeProperty().get();
  }

  public void setSecurityCode(String securityCode) {
    this.securityCodeProperty().set(securityCode);
  }

  public StringProperty exTypeProperty() {
    return exType;
  }

  public String getExType() {
    return exTypeProperty().get();
  }

  public void setExType(String exType) {
    this.exTypeProperty().set(exType);
  }

  public SimpleStringProperty statusNameProperty() {
    return statusName;
  }

  public String getStatusName() {
    return statusNameProperty().get();
  }

  public void setStatusName(String statusName) {
    statusNameProperty().set(statusName);
  }

  public final SimpleStringProperty oprAndStatusProperty() {
    return this.oprAndStatus;
  }

  public final String getOprAndStatus() {
    return this.oprAndStatusProperty().get();
  }

  public final void setOprAndStatus(final String oprAndStatus) {
    this.oprAndStatusProperty().set(oprAndStatus);
  }

  public SimpleStringProperty insEndTimeProperty() {
    return insEndTime;
  }

  public String getInsEndTime() {
    return insEndTimeProperty().get();
  }

  public void setInsEndTime(String insEndTime) {
    this.insEndTimeProperty().set(insEndTime);
  }

  /**
   * Exposes the lock both update paths hold while writing transfer info and derived values, so
   * other code can take it to read those values as a set.
   */
  public Lock getLock() {
    return lock;
  }

  /**
   * Replaces the lock the update paths use; any code that must be kept apart from an update has to
   * hold this same instance.
   */
  public void setLock(Lock lock) {
    this.lock = lock;
  }

  public SimpleStringProperty hisStatusProperty() {
    return hisStatus;
  }

  public String getHisStatus() {
    return hisStatusProperty().get();
  }

  public void setHisStatus(String hisStatus) {
    this.hisStatusProperty().set(hisStatus);
  }

  public final DoubleProperty ordRatioProperty() {
    return this.ordRatio;
  }

  public final double getOrdRatio() {
    return this.ordRatioProperty().get();
  }

  public final void setOrdRatio(final double ordRatio) {
    this.ordRatioProperty().set(ordRatio);
  }

  public final StringProperty lastCallerProperty() {
    return this.lastCaller;
  }

  public final String getLastCaller() {
    return this.lastCallerProperty().get();
  }

  public final void setLastCaller(final String lastCaller) {
    this.lastCallerProperty().set(lastCaller);
  }

  public StringProperty marketNameProperty() {
    return marketName;
  }

  public String getMarketName() {
    return marketNameProperty().get();
  }

  public void setMarketName(String marketName) {
    this.marketNameProperty().set(marketName);
  }

  public final StringProperty leaveMessagesProperty() {
    return this.leaveMessages;
  }

  public final String getLeaveMessages() {
    return this.leaveMessagesProperty().get();
  }

  public final void setLeaveMessages(final String leaveMessages) {
    this.leaveMessagesProperty().set(leaveMessages);
  }

  //是否邮件
  public boolean isMail() {
    // True when descId equals the id of WorkflowTemplete.MAIL; descId is set by both update paths.
    if (this.getDescId() == WorkflowTemplete.MAIL.getId()) {
      return true;
    }
    return false;
  }
}
