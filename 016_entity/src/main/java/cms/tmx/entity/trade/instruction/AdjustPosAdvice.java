/*
 * Holds an adjust-position (调仓) instruction as observable JavaFX properties and plain fields, and
 * fills it through the overridden update(Object) either from a protobuf AdjustPosAlgoOrderAdvice
 * message or by copying another AdjustPosAdvice. The message path decodes the order method and
 * investment-mode codes into the adjType and adjWay nodes, unpacks the algorithm timing and depth
 * settings from an Any, and appends one BasketAlgoItem per security instruction. The raw code on
 * adjWay ("1", "2" or "7") decides which of countBsk, moneyStg or pctStg receives the single
 * strategy value, and whether the buy/sell direction in ptcStgBuy is read from the items.
 * getActionId turns the panel type string into an action number.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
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
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 调仓指令
 */
@Creatable
public class AdjustPosAdvice extends MxChgObj {
    /**
     * Used only to log a protobuf decoding failure raised on the message path of update(Object).
     */
    private static final Logger logger = LogManager.getLogger(AdjustPosAdvice.class);
    private StringProperty basketId = new SimpleStringProperty(""); //篮子编号
    private StringProperty basketName = new SimpleStringProperty(""); //篮子名称
    private StringProperty portfolioId = new SimpleStringProperty(""); //组合编号
    private StringProperty portfolioName = new SimpleStringProperty(""); //组合名称
    private StringProperty productId = new SimpleStringProperty(""); //产品编号
    private StringProperty productName = new SimpleStringProperty(""); //产品名称
    private StringProperty investorId = new SimpleStringProperty(""); //投资者编号
    private StringProperty secIdXshg = new SimpleStringProperty(""); //上海股东号
    private StringProperty secIdXshe = new SimpleStringProperty(""); //深圳股东号
    private StringProperty flowAttriId = new SimpleStringProperty(""); //流程属性标识
    private StringProperty stepAttrId = new SimpleStringProperty(""); //步骤属性标识
    private IntegerProperty instructionType = new SimpleIntegerProperty();// 指令类型
    /**
     * Both update paths change this list in place, while setItems swaps the reference itself, so a
     * caller still holding the old list stops seeing later changes.
     */
    private List<BasketAlgoItem> items = new LinkedList<BasketAlgoItem>(); //指令子项
    private List<InstructionExec> exes = new LinkedList<InstructionExec>();
    // 指令数量
    private LongProperty orderQty = new SimpleLongProperty();
    /**
     * The constructor sets this to a node with raw code "0"; the message update later overwrites
     * that raw code with the adjust-method enum number.
     */
    protected ObjectProperty<MxNode> adjType = new SimpleObjectProperty<>();  //  调仓基础参数模块中的 下单方式字段
    /**
     * Starts with raw code "1" from the constructor, so countBsk is the active strategy value
     * until a message sets another code.
     */
    protected ObjectProperty<MxNode> adjWay = new SimpleObjectProperty<>();  // 调仓基础参数模块中的 投资方式 字段    1篮子的多少,2按金额,7按比例
    private DoubleProperty countBsk = new SimpleDoubleProperty(1);   //  份篮子
    private DoubleProperty moneyStg = new SimpleDoubleProperty();  // 按金额投资
    private DoubleProperty pctStg = new SimpleDoubleProperty();    //投资比例
    /**
     * Only written when adjWay's raw code is "7"; in the other modes it keeps whatever value it
     * had before.
     */
    private BooleanProperty ptcStgBuy = new SimpleBooleanProperty(false);//投资比例方向 ，true-买入    false-卖出
    protected Basket basket = null;
    /**
     * Filled from the message's adjScale enum number; the copy path leaves it unchanged.
     */
    protected int adjScale = 0; //  按比例模块中的比例  对应的 算法价格
    protected AlgoParam algoParam = null;  //  对应 高级参数 模块
    protected boolean controlMoney = false;  //   是否使用资金投放进度控制算法    复选框
    protected double money = 0.0;   // 最大投放金额
    protected int destPos = 0;
    protected boolean controlImpact = false;  //  是否使用日内冲击成本控制   复选框
    /**
     * Defaults to 10.0 and is replaced by the message's impact-control value on every message
     * update, whether or not controlImpact is true.
     */
    protected double percent = 10.0;  // 日内冲击成本控制参数
    protected String reference = "";
    protected String resource = "";
    protected String instructionPanelType = "";

    /**
     * Both nodes must exist before a message update, because that path calls setRaw on
     * getAdjType() and getAdjWay() instead of creating new nodes.
     */
    public AdjustPosAdvice() {
        MxNode node = MxNodeFactory.create("adj_type", "0");
        setAdjType(node);

        node = MxNodeFactory.create("adj_way_type", "1");
        setAdjWay(node);
    }

    /**
     * Dispatches on the runtime type; null and any other type fall through both instanceof checks
     * and change nothing. If the algorithm parameter cannot be decoded, the error is only logged,
     * and the fields already set from the message before the failure keep their new values.
     */
    @Override
    public void update(Object obj) {
        if (obj instanceof PInstruction.AdjustPosAlgoOrderAdvice) {
            try {
                update(PInstruction.AdjustPosAlgoOrderAdvice.class.cast(obj));
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        } else if (obj instanceof AdjustPosAdvice) {
            update(AdjustPosAdvice.class.cast(obj));
        }
    }

    /**
     * Copies only the identity fields, instruction type, order quantity and items; the shareholder
     * accounts, mode nodes, strategy values, algorithm settings and control flags keep their
     * current values.
     */
    private void update(AdjustPosAdvice boa) {

        setBasketId(boa.getBasketId());
        setBasketName(boa.getBasketName());
        setFlowAttriId(boa.getFlowAttriId());
        setStepAttrId(boa.getStepAttrId());
        setInstructionType(boa.getInstructionType());
        setPortfolioId(boa.getProductId()); //默认和productId 一致
        setPortfolioName(boa.getPortfolioName());
        setProductId(boa.getProductId());
        setProductName(boa.getProductName());
        setInvestorId(boa.getInvestorId());
        setOrderQty(boa.getOrderQty());

        // The reference check skips copying an advice's list into itself, where clear() would
        // empty the source before the loop. An empty source list leaves the current items
        // untouched instead of clearing them. Each source item is loaded into a new
        // BasketAlgoItem, so the two advices never share item objects.
        if (getItems() != boa.getItems() && !boa.getItems().isEmpty()) {
            getItems().clear();
            for (BasketAlgoItem basketSecurityInst : boa.getItems()) {
                BasketAlgoItem basketInst = new BasketAlgoItem();
                basketInst.update(basketSecurityInst);
                getItems().add(basketInst);
            }
        }
    }

    /**
     * Fields are set in order, and a decoding failure at the unpack step leaves algoParam, the
     * control flags, the items and the quantity at their old values.
     */
    private void update(PInstruction.AdjustPosAlgoOrderAdvice advice) throws InvalidProtocolBufferException {
        setInvestorId(advice.getInvestorId());
        setSecIdXshg(advice.getShgSecAccntId());
        setSecIdXshe(advice.getSheSecAccntId());
        setBasketId(advice.getBasketId());
        setBasketName(advice.getBasketName());

        // Enum numbers become strings so they can be compared against the literal codes below; for
        // example strategy type 2 becomes "2".
        getAdjType().setRaw(String.valueOf(advice.getAdjMethodValue()));
        getAdjWay().setRaw(String.valueOf(advice.getStrategyTypeValue()));
        // Exactly one target receives the strategy value. With raw "2" and strategy value 50000.0,
        // moneyStg becomes 50000.0 while countBsk and pctStg stay as they were. A code outside 1,
        // 2 and 7 stores the strategy value nowhere.
        if ("1".equals(getAdjWay().getRaw()))
            setCountBsk(advice.getStrategyValue());
        else if ("2".equals(getAdjWay().getRaw())) {
            setMoneyStg(advice.getStrategyValue());
        }else if("7".equals(getAdjWay().getRaw())){
            setPctStg(advice.getStrategyValue());
        }

        setAdjScale(advice.getAdjScaleValue());
        // A fresh AlgoParam is installed even when the Any holds another message type or is empty;
        // in that case it keeps AlgoParam's own defaults.
        AlgoParam param = new AlgoParam();
        Any any = advice.getAlgorithmParam();
        // is() checks the packed type before unpack, but unpack can still throw
        // InvalidProtocolBufferException on malformed bytes, which propagates out to
        // update(Object).
        if (any.is(PAlgorithmTrade.AdjustPosParam.class)) {
            PAlgorithmTrade.AdjustPosParam app = any.unpack(PAlgorithmTrade.AdjustPosParam.class);
            param.setStartHour(app.getStartHour());
            param.setStartMinute(app.getStartMinute());
            param.setEndHour(app.getEndHour());
            param.setEndMinute(app.getEndMinute());
            param.setSlice(app.getTimeSliceCount());
            param.setDepth(app.getOrderDepth());
            param.setPercentDepth(app.getSweepRatio());
            param.setDelay(app.getWithdrawInterval());
        }
        setAlgoParam(param);
        setControlMoney(advice.getMoneyControl());
        setMoney(advice.getMoneyControlValue());
        setControlImpact(advice.getImpactControl());
        setPercent(advice.getImpactControlValue());
        // Items are appended to the current list without clearing it first, so applying two
        // messages to the same object leaves the items of both.
        for (PInstruction.AdjustPosSecInst i : advice.getAdjustPosSecInstList()) {
            BasketAlgoItem basketInst = new BasketAlgoItem();
            basketInst.update(i);
            getItems().add(basketInst);
            // Every item overwrites the direction, so in mode "7" the last security instruction
            // decides ptcStgBuy; if the list is empty the previous direction stays.
            if("7".equals(getAdjWay().getRaw())){
                setPtcStgBuy(basketInst.isBs());
            }
        }
        setOrderQty((int) advice.getTotalExpectationQty());
    }


    public final StringProperty basketIdProperty() {
        return this.basketId;
    }

    public final String getBasketId() {
        return this.basketIdProperty().get();
    }

    public final void setBasketId(final String basketId) {
        this.basketIdProperty().set(basketId);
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


    public final StringProperty portfolioIdProperty() {
        return this.portfolioId;
    }

    public final String getPortfolioId() {
        return this.portfolioIdProperty().get();
    }

    public final void setPortfolioId(final String portfolioId) {
        this.portfolioIdProperty().set(portfolioId);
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

    public final StringProperty productIdProperty() {
        return this.productId;
    }

    public final String getProductId() {
        return this.productIdProperty().get();
    }

    public final void setProductId(final String productId) {
        this.productIdProperty().set(productId);
    }

    public final StringProperty productNameProperty() {
        return this.productName;
    }

    public final String getProductName() {
        return this.productNameProperty().get();
    }

    public final void setProductName(final String productName) {
        this.productNameProperty().set(productName);
    }

    public final StringProperty investorIdProperty() {
        return this.investorId;
    }

    public final String getInvestorId() {
        return this.investorIdProperty().get();
    }

    public final void setInvestorId(final String investorId) {
        this.investorIdProperty().set(investorId);
    }

    public final StringProperty flowAttriIdProperty() {
        return this.flowAttriId;
    }

    public final String getFlowAttriId() {
        return this.flowAttriIdProperty().get();
    }

    public final void setFlowAttriId(final String flowAttriId) {
        this.flowAttriIdProperty().set(flowAttriId);
    }

    public final StringProperty stepAttrIdProperty() {
        return this.stepAttrId;
    }

    public final String getStepAttrId() {
        return this.stepAttrIdProperty().get();
    }

    public final void setStepAttrId(final String stepAttrId) {
        this.stepAttrIdProperty().set(stepAttrId);
    }

    public final IntegerProperty instructionTypeProperty() {
        return this.instructionType;
    }

    public final int getInstructionType() {
        return this.instructionTypeProperty().get();
    }

    public final void setInstructionType(final int instructionType) {
        this.instructionTypeProperty().set(instructionType);
    }

    public String getInstructionPanelType() {
        return instructionPanelType;
    }

    public void setInstructionPanelType(String instructionPanelType) {
        this.instructionPanelType = instructionPanelType;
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

    public List<BasketAlgoItem> getItems() {
        return items;
    }

    public void setItems(List<BasketAlgoItem> items) {
        this.items = items;
        // Unlike the message path, this takes the direction from the first item; for example with
        // adjWay "7" and items [buy, sell], ptcStgBuy becomes true. A null or empty list, or any
        // other mode, leaves the direction unchanged.
        if("7".equals(getAdjWay().getRaw())&&items!=null&&!items.isEmpty()) {
            setPtcStgBuy(items.get(0).isBs());
        }
    }

    public Basket getBasket() {
        return basket;
    }

    public void setBasket(Basket basket) {
        this.basket = basket;
    }

    public int getAdjScale() {
        return adjScale;
    }

    public void setAdjScale(int adjScale) {
        this.adjScale = adjScale;
    }

    public AlgoParam getAlgoParam() {
        return algoParam;
    }

    public void setAlgoParam(AlgoParam algoParam) {
        this.algoParam = algoParam;
    }

    public boolean isControlMoney() {
        return controlMoney;
    }

    public void setControlMoney(boolean controlMoney) {
        this.controlMoney = controlMoney;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public boolean isControlImpact() {
        return controlImpact;
    }

    public void setControlImpact(boolean controlImpact) {
        this.controlImpact = controlImpact;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    /**
     * Panel type "2" gives 20 and "1" gives 21; the default empty string and any other value give
     * 0.
     */
    public int getActionId() {
        // 按面板类型取操作编号
        String paneTyp = getInstructionPanelType();
        int actionId = 0;
        if ("2".equals(paneTyp)) {
            actionId = 20;
        } else if ("1".equals(paneTyp)) {
            actionId = 21;
        }
        return actionId;
    }

    public StringProperty secIdXshgProperty() {
        return this.secIdXshg;
    }

    public String getSecIdXshg() {
        return this.secIdXshgProperty().get();
    }

    public void setSecIdXshg(final String value) {
        this.secIdXshgProperty().set(value);
    }

    public StringProperty secIdXsheProperty() {
        return this.secIdXshe;
    }

    public String getSecIdXshe() {
        return this.secIdXsheProperty().get();
    }

    public void setSecIdXshe(final String value) {
        this.secIdXsheProperty().set(value);
    }


    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }


    public final DoubleProperty countBskProperty() {
        return this.countBsk;
    }

    public final double getCountBsk() {
        return this.countBskProperty().get();
    }

    public final void setCountBsk(final double countBsk) {
        this.countBskProperty().set(countBsk);
    }

    public final DoubleProperty moneyStgProperty() {
        return this.moneyStg;
    }

    public final double getMoneyStg() {
        return this.moneyStgProperty().get();
    }

    public final void setMoneyStg(final double moneyStg) {
        this.moneyStgProperty().set(moneyStg);
    }

    public final ObjectProperty<MxNode> adjWayProperty() {
        return this.adjWay;
    }

    public final MxNode getAdjWay() {
        return this.adjWayProperty().get();
    }

    public final void setAdjWay(final MxNode adjWay) {
        this.adjWayProperty().set(adjWay);
    }

    public List<InstructionExec> getExes() {
        return exes;
    }

    public void setExes(List<InstructionExec> exes) {
        this.exes = exes;
    }

    public final DoubleProperty pctStgProperty() {
        return this.pctStg;
    }

    public final double getPctStg() {
        return this.pctStgProperty().get();
    }

    public final void setPctStg(final double pctStg) {
        this.pctStgProperty().set(pctStg);
    }

    public final ObjectProperty<MxNode> adjTypeProperty() {
        return this.adjType;
    }

    public final MxNode getAdjType() {
        return this.adjTypeProperty().get();
    }

    public final void setAdjType(final MxNode adjType) {
        this.adjTypeProperty().set(adjType);
    }

    public final BooleanProperty ptcStgBuyProperty() {
        return this.ptcStgBuy;
    }

    public final boolean isPtcStgBuy() {
        return this.ptcStgBuyProperty().get();
    }

    public final void setPtcStgBuy(final boolean ptcStgBuyProperty) {
        this.ptcStgBuyProperty().set(ptcStgBuyProperty);
    }

}
