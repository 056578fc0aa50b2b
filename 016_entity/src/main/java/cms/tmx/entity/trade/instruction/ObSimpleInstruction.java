/*
 * Holds one trade instruction as a row model for a JavaFX view. Most display fields are observable
 * properties, while a few raw codes (type, status, side, security type, market) are plain strings.
 * Data enters through update(Object), which picks an overload by runtime type: another instance
 * copies its fields across; an HTTP Instruction fills the common fields and, when its detail map
 * carries the SimpleDetail type tag, also parses security, side, price, quantities and attachment
 * from it; a push message only replaces the execution jobs. fillTask appends workflow tasks
 * afterwards, and equality and hashing use only the id property.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.define.BsDict;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.strategy.dto.Attachment;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.http.workflow.dto.HttpInsPushMessage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 指令明细
 */
public class ObSimpleInstruction extends MxSelObj {

    /** 指令id */
    private SimpleStringProperty id = new SimpleStringProperty("");
    /** 指令标的 */
    private SimpleStringProperty securityCode = new SimpleStringProperty("");
    
    /**
     * Display name of the security, filled from the instrument symbol when a SimpleDetail is
     * parsed.
     */
    private SimpleStringProperty securityName = new SimpleStringProperty("");
    /** 组合id */
    private SimpleStringProperty portfolioId = new SimpleStringProperty("");
    /** 组合名称 */
    private SimpleStringProperty portfolioName = new SimpleStringProperty("");
    /** 指令类型 */
    private StringProperty typeName = new SimpleStringProperty("");
    /** 指令状态一一用于显示 */
    private StringProperty statusName = new SimpleStringProperty("");
    /** 交易市场 */
    private ObjectProperty<MxNode> market = new SimpleObjectProperty<MxNode>();
    /** 交易类型 */
    private StringProperty securitySubType = new SimpleStringProperty("");
    /** 指令日期 */
    private SimpleStringProperty tradeDate = new SimpleStringProperty("");
    /** 指令状态 */
    private StringProperty insStatus = new SimpleStringProperty("");
    /** 错误信息 */
    private StringProperty errInfo = new SimpleStringProperty("");
    /** 交易方向 */
    private SimpleStringProperty sideName = new SimpleStringProperty("");
    /** 市场标识 */
    private SimpleStringProperty marketIndicate = new SimpleStringProperty("");

    /**
     * Typed copy of the instruction detail, set by updateNeeqDetail before the price is read back
     * through it; it stays null until such a detail has been parsed.
     */
    private SimpleDetail orderDetail = null;

    /** 当前节点 */
    private SimpleStringProperty firstOne = new SimpleStringProperty("");

    /**
     * Filled amount, computed as the first job's cumulative quantity times its average price in
     * update(Instruction).
     */
    private DoubleProperty cumAmount = new SimpleDoubleProperty(0.0);
    /**
     * Filled quantity, only set by copying from another instance in this class.
     */
    private DoubleProperty cumQty = new SimpleDoubleProperty(0.0);

    /**
     * Remaining amount kept as text, only set by copying from another instance in this class.
     */
    private StringProperty leavesAmt = new SimpleStringProperty("");

    /**
     * Available order quantity, only set by copying from another instance in this class.
     */
    private LongProperty availOrderQty = new SimpleLongProperty(0);
    /**
     * Average fill price, taken from the first execution job when one is present.
     */
    private DoubleProperty avgPx = new SimpleDoubleProperty(0.0);

    /**
     * Client instruction id, only set by copying from another instance in this class.
     */
    private StringProperty clInstructionId = new SimpleStringProperty("");

    /** 市场分组 */
    private StringProperty marketGrp = new SimpleStringProperty("");

    /**
     * Operator text: set to the creator name by update(Instruction), then extended by fillTask
     * with each task's permissible list.
     */
    private SimpleStringProperty operators = new SimpleStringProperty("");

    /**
     * Instruction name, copied from the source instruction.
     */
    private SimpleStringProperty name = new SimpleStringProperty("");

    /**
     * Product id and name; the HTTP update sets only the id, and the name is filled by copying
     * from another instance.
     */
    private SimpleStringProperty productId = new SimpleStringProperty("");
    private SimpleStringProperty productName = new SimpleStringProperty("");
    /** 流程ID */
    private SimpleStringProperty flowAttriId = new SimpleStringProperty("");
    /** 交易员id */
    private SimpleStringProperty entryId = new SimpleStringProperty("");
    /** 指令创建开始时间 */
    private SimpleStringProperty beginTime = new SimpleStringProperty("");
    /* * 指令创建结束时间 */
    private SimpleStringProperty endTime = new SimpleStringProperty("");
    /** 指令最后处理人 */
    private SimpleStringProperty lastCaller = new SimpleStringProperty("");
    /** 所属方 */
    private SimpleStringProperty belongTo = new SimpleStringProperty("");
    /** 指令处理对象 */
    private SimpleStringProperty orderObj = new SimpleStringProperty("");
    /** 申报价格 */
    private SimpleStringProperty insPriceStr = new SimpleStringProperty("");
    // 定价申报情况
    private SimpleStringProperty levelInfo = new SimpleStringProperty("");
    // 转让方式
    private SimpleStringProperty transferMethod = new SimpleStringProperty("");
    // 协议转让法人代码
    private SimpleStringProperty secId = new SimpleStringProperty("");

    /** 是否下单步骤 */
    private SimpleBooleanProperty isOrderStep = new SimpleBooleanProperty(false);
    /** 是否审批流程 */
    private SimpleBooleanProperty isApproveStep = new SimpleBooleanProperty(false);
    /** 审批流程是否结束 */
    private SimpleBooleanProperty finished = new SimpleBooleanProperty(false);
    /** 流程是否结束 */
    private SimpleBooleanProperty workFlowDone = new SimpleBooleanProperty(false);
    /** 业务是否完成 */
    private SimpleBooleanProperty tradeDone = new SimpleBooleanProperty(false);

    // 订单比例
    private SimpleDoubleProperty ratio = new SimpleDoubleProperty(0.0);

    // 意向价格
    private SimpleDoubleProperty insPrice = new SimpleDoubleProperty(0.0);
    // 委托金额
    private SimpleDoubleProperty orderAmount = new SimpleDoubleProperty(0.0);
    /**
     * Sum of order quantities over all account entries of the parsed detail.
     */
    private SimpleLongProperty totalExpectationQty = new SimpleLongProperty(0L);

    // timeinforce
    private SimpleObjectProperty<MxNode> tif = new SimpleObjectProperty<MxNode>();

    /** 类型 */
    private String type = "";
    /** 状态 */
    private String status = "";
    /** 交易类型 */
    private String secType = "";
    /** 交易市场 */
    private String secMarket = "";
    /** 交易方向 */
    private String side = "";

    /** 工作流步骤信息 */
    private List<WorkflowTask> workflowTasks = new ArrayList<WorkflowTask>();

    /** 附件信息 */
    private List<WorkflowAttachment> attachments = new ArrayList<WorkflowAttachment>();

    /**
     * Single attachment parsed from the detail only when the instruction text marks emType 3; it
     * is distinct from the attachments list.
     */
    private Attachment attachment;

    /** executejob */
    private List<ExecJob> jobs = new ArrayList<ExecJob>();
    /** 过期日*/
    private String expireDate;
    /**
     * Start date paired with expireDate; both are plain strings copied between instances.
     */
    private String beginDate;

    /** 是否可以取消 */
    private boolean canCancel = false;
    /**
     * One shared Gson instance, used to round-trip the untyped detail into SimpleDetail and to
     * parse the attachment JSON.
     */
    private static final Gson gson = new Gson();
    public static final String TYPE = "type.googleapis.com/proto.instruction.SimpleDetail";

    /**
     * Starts market and tif as factory-built nodes, so getMarket() and getTif() are non-null on a
     * fresh object; updateNeeqDetail writes raw values into these nodes instead of replacing them,
     * and its tif call has no null check of its own.
     */
    public ObSimpleInstruction() {
        MxNode node = MxNodeFactory.create("market_code", "");
        setMarket(node);
        node = MxNodeFactory.create("tif_undefined_str", "");
        setTif(node);
    }

    /**
     * 更新
     * 
     * @param obj
     */
    public void update(Object obj) {
        // Only the three handled types do anything; a null argument or any other type fails every
        // instanceof test and leaves the object unchanged.
        if (obj instanceof ObSimpleInstruction) {
            // The cast gives the argument a static type, so overload resolution here picks the
            // private typed update rather than recursing into update(Object).
            update(ObSimpleInstruction.class.cast(obj));
        } else if (obj instanceof Instruction) {
            Instruction ins = Instruction.class.cast(obj);
            update(ins);
        } else if (obj instanceof HttpInsPushMessage) {
            HttpInsPushMessage push = HttpInsPushMessage.class.cast(obj);
            update(push);
        }
    }

    /**
     * A push message carries only execution jobs, so this replaces the job list and leaves every
     * other field as it was.
     */
    private void update(HttpInsPushMessage push) {
        setJobs(push.getJob());
    }

    /**
     * Copies field by field, but list and node values are assigned by reference: after the copy
     * both objects share the same workflow tasks, attachments, jobs and market node. Because of
     * this, fillTask or a later setRaw on one object shows through the other. insStatus, secType,
     * tif, orderDetail and the single attachment are not copied and keep their current values.
     */
    private void update(ObSimpleInstruction ins) {
        setId(ins.getId());
        setName(ins.getName());
        setType(ins.getType());
        setTypeName(ins.getTypeName());
        setStatus(ins.getStatus());
        setFlowAttriId(ins.getFlowAttriId());
        setPortfolioId(ins.getPortfolioId());
        setPortfolioName(ins.getPortfolioName());
        setEntryId(ins.getEntryId());
        setProductName(ins.getProductName());
        setProductId(ins.getProductId());
        setWorkflowTasks(ins.getWorkflowTasks());
        setTradeDate(ins.getTradeDate());
        setSide(ins.getSide());
        setErrInfo(ins.getErrInfo());
        setSideName(ins.getSideName());
        setStatusName(ins.getStatusName());
        setOperators(ins.getOperators());

        setSecurityCode(ins.getSecurityCode());
        setSecurityName(ins.getSecurityName());

        // Boolean workflow flags are copied before the fill and price figures.
        setIsApproveStep(ins.isIsApproveStep());
        setIsOrderStep(ins.getIsOrderStep());
        setWorkFlowDone(ins.isWorkFlowDone());
        setFinished(ins.isFinished());
        setMarketGrp(ins.getMarketGrp());
        setFirstOne(ins.getFirstOne());
        setCumAmount(ins.getCumAmount());
        setAvgPx(ins.getAvgPx());
        setTradeDone(ins.isTradeDone());
        setClInstructionId(ins.getClInstructionId());
        setLeavesAmt(ins.getLeavesAmt());
        setAvailOrderQty(ins.getAvailOrderQty());

        setAttachments(ins.getAttachments());
        setCanCancel(ins.isCanCancel());
        setBeginTime(ins.getBeginTime());
        setEndTime(ins.getEndTime());
        setLastCaller(ins.getLastCaller());
        setBelongTo(ins.getBelongTo());
        setRatio(ins.getRatio());
        setOrderObj(ins.getOrderObj());

        setTotalExpectationQty(ins.getTotalExpectationQty());
        setInsPrice(ins.getInsPrice());
        setInsPriceStr(ins.getInsPriceStr());
        setOrderAmount(ins.getOrderAmount());
        setLevelInfo(ins.getLevelInfo());

        setTransferMethod(ins.getTransferMethod());

        setJobs(ins.getJobs());
        // The raw market code and the shared market node are copied together.
        setSecMarket(ins.getSecMarket());
        setMarket(ins.getMarket());
        setSecuritySubType(ins.getSecuritySubType());
        setExpireDate(ins.getExpireDate());
        setBeginDate(ins.getBeginDate());
        setSecId(ins.getSecId());
        setMarketIndicate(ins.getMarketIndicate());
        setCumQty(ins.getCumQty());

    }

    /**
     * Sets the common fields first, then parses the detail only when it arrived as a Gson
     * LinkedTreeMap tagged with TYPE. Otherwise the security, side, price, quantity and tif fields
     * keep their earlier values. The rest of the method writes fields that the detail parsing does
     * not touch, so the two steps do not overwrite each other.
     */
    private void update(Instruction<?> ins) {
        /**
         * 先处理所有共用属性
         */
        setId(ins.getId());
        setEntryId(ins.getEntryId());
        setOperators(ins.getCreatorName());
        // A detail that Gson deserialized without a target type arrives as a LinkedTreeMap; any
        // already-typed object or null skips the detail parsing.
        if (ins.getDetail() instanceof LinkedTreeMap) {
            LinkedTreeMap map = LinkedTreeMap.class.cast(ins.getDetail());
            // The map's "@type" value must equal TYPE exactly; detail with another tag is ignored.
            if (TYPE.equals(map.get("@type"))) {
                updateNeeqDetail(ins);
            }
        }

        setId(ins.getId());
        setName(ins.getName());
        /***
         * 大类
         */
        setType(ins.getType());
        // The display name is looked up in a BsDict table keyed by the raw type code, and the raw
        // code is kept separately in the type field.
        setTypeName(BsDict.NEW_INSTRUCTION_TYPE_MAP.get(ins.getType()));
        /**
         * 状态
         */
        setStatus(ins.getStatus());
        // The status display name comes from a BsDict table keyed by the raw status code, in the
        // same way as the type name.
        setStatusName(BsDict.NEW_INSTRUCTION_STATUS_MAP.get(ins.getStatus()));

        /**
         * 流程ID
         */
        setFlowAttriId(ins.getFlowAttrId());
        /**
         * 组合ID
         */
        setPortfolioId(ins.getPortfolioId());
        setPortfolioName(ins.getPortfolioName());

        setProductId(ins.getProductId());
        setEntryId(ins.getEntryId());

        // Only the first execution job feeds the summary fields. For example, cumQty 1000 and
        // avgPx 2.5 give cumAmount 2500, and its progress becomes ratio. When there are no jobs,
        // only errInfo is cleared, and avgPx, cumAmount and ratio keep their previous values.
        List<ExecJob> job = ins.getJob();
        if (job != null && job.size() > 0) {
            // The error text joins the risk check message and the job error with one space between
            // them.
            setErrInfo(job.get(0).getRiskCheckInfo() + " " + job.get(0).getErrInfo());
            setAvgPx(job.get(0).getAvgPx());
            setCumAmount(job.get(0).getCumQty() * job.get(0).getAvgPx());
            setRatio(job.get(0).getProgress());
        } else {
            setErrInfo("");
        }

        // The job list is stored as received, including when it is null or empty.
        setJobs(job);
        /**
         * 开始时间
         */
        setBeginTime(ins.getBeginTime());
        setEndTime(ins.getEndTime());
        setLastCaller(ins.getLastUpdater());
    }

    /**
     * Converts the untyped detail map into a SimpleDetail by serializing it back to JSON and
     * reading it as that class, then fills the security, side, price, quantity, tif and attachment
     * fields from it. The instrument, side and account list are dereferenced without null checks,
     * so the detail must contain them.
     */
    private void updateNeeqDetail(Instruction ins) {
        SimpleDetail ordDetail = gson.fromJson(gson.toJson(ins.getDetail()), SimpleDetail.class);
        // The detail must be stored here first, because the price further down is read through the
        // orderDetail field rather than the local variable.
        setOrderDetail(ordDetail);

        // 标的信息
        setSecurityCode(ordDetail.getInstrument().getSecurityId());
        setSecurityName(ordDetail.getInstrument().getSymbol());
        setSecType(ordDetail.getInstrument().getSecurityType());
        setSecMarket(ordDetail.getInstrument().getMarket());
        setMarketGrp(ordDetail.getInstrument().getMarketGroup());
        // The market indicator code is turned into a description by MarketIndicator.getDesc before
        // it is stored.
        setMarketIndicate(MarketIndicator.getDesc(ordDetail.getInstrument().getMarketIndicator()));
        // The market node is updated in place with the raw market code; a null node is skipped,
        // unlike tif below.
        if (this.getMarket() != null) {
            this.getMarket().setRaw(ordDetail.getInstrument().getMarket());
        }
        setSecuritySubType(ordDetail.getInstrument().getSecuritySubType());
        // 交易方向
        setSide(ordDetail.getSide().getValue());
        setSideName(ordDetail.getSide().getSideName());

        // 意向价格
        setInsPrice(orderDetail.getPrice());
        // 计算期望数量 委托金额
        long qty = 0L;
        double orderAmount = 0.0;
        // Quantity and amount are summed across all account entries. For example, entries of 300
        // at 1500.0 and 200 at 1000.0 give totalExpectationQty 500 and orderAmount 2500.0; an
        // empty list gives 0 and 0.0.
        for (AccntSecInfo accSecInfo : ordDetail.getAccntSecInfo()) {
            qty += accSecInfo.getOrderQty();
            orderAmount += accSecInfo.getOrderAmount();
        }
        setTotalExpectationQty(qty);
        setOrderAmount(orderAmount);
        // tif
        if (ordDetail.getTif() != null) {
            // The tif value is converted to text by concatenating it with an empty string, then
            // written as raw into the existing tif node.
            this.getTif().setRaw(ordDetail.getTif().getValue() + "");
        }

        // 文本中 emType 为 3 时解析附件
        if (ins.getText() != null && ordDetail.getAttachment() != null) {
            JsonElement jeTxt = new JsonParser().parse(ins.getText());
            if (jeTxt.isJsonObject()) {
                JsonElement jeType = jeTxt.getAsJsonObject().get("emType");
                if (jeType != null && jeType.isJsonPrimitive()) {

                    if (jeType.getAsJsonPrimitive().getAsInt() == 3) {
                        Attachment attachment = gson.fromJson(ordDetail.getAttachment(), Attachment.class);
                        setAttachment(attachment);
                    }
                }

            }
        }

    }

    /**
     * A null list is ignored. Otherwise the tasks are appended to the current task list, which may
     * be shared with another instance after a copy, and each task's permissible list text is
     * appended to operators with no separator. For example, operators "" and tasks with lists
     * "a,b" and "c" give "a,bc".
     */
    public void fillTask(List<WorkflowTask> list) {
        if (list == null) {
            return;
        }
        this.getWorkflowTasks().addAll(list);
        for (WorkflowTask workflowTask : list) {
            operators.set(this.operators.get() + workflowTask.getPermissibleList());
        }
    }

    /**
     * The id property backs both equals and hashCode, so changing it changes how the instance is
     * found in hash-based collections.
     */
    public SimpleStringProperty idProperty() {
        return id;
    }

    public String getId() {
        return idProperty().get();
    }

    /**
     * 设置指令id。<br>
     * 指令id
     * 
     * @param id
     *            指令id
     */
    public void setId(String id) {
        idProperty().set(id);
    }

    public StringProperty operatorsProperty() {
        return operators;
    }

    public String getOperators() {
        return operatorsProperty().get();
    }

    public void setOperators(String operators) {
        operatorsProperty().set(operators);
    }

    public SimpleStringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return nameProperty().get();
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    /**
     * The hash depends only on id: 31 plus the id's hash, so an id of "" or null both give 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ObSimpleInstruction other = (ObSimpleInstruction) obj;
        if (id.get() == null) {
            if (other.id.get() != null)
                return false;
        } else if (!id.get().equals(other.id.get()))
            return false;
        return true;
    }

    public SimpleStringProperty portfolioIdProperty() {
        return portfolioId;
    }

    public String getPortfolioId() {
        return portfolioIdProperty().get();
    }

    public void setPortfolioId(String portfolioId) {
        portfolioIdProperty().set(portfolioId);
    }

    public SimpleBooleanProperty isOrderStepProperty() {
        return isOrderStep;
    }

    public boolean getIsOrderStep() {
        return isOrderStepProperty().get();
    }

    public void setIsOrderStep(boolean isOrderStep) {
        isOrderStepProperty().set(isOrderStep);
    }

    public SimpleBooleanProperty finishedProperty() {
        return finished;
    }

    public boolean isFinished() {
        return finishedProperty().get();
    }

    public void setFinished(boolean finished) {
        finishedProperty().set(finished);
    }

    public SimpleStringProperty flowAttriIdProperty() {
        return flowAttriId;
    }

    public String getFlowAttriId() {
        return flowAttriIdProperty().get();
    }

    public void setFlowAttriId(String flowAttriId) {
        flowAttriIdProperty().set(flowAttriId);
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

    public StringProperty marketGrpProperty() {
        return marketGrp;
    }

    public String getMarketGrp() {
        return marketGrpProperty().get();
    }

    public void setMarketGrp(String marketGrp) {
        marketGrpProperty().set(marketGrp);
    }

    public SimpleBooleanProperty isApproveStepProperty() {
        return isApproveStep;
    }

    public boolean isIsApproveStep() {
        return isApproveStepProperty().get();
    }

    public void setIsApproveStep(boolean isApproveStep) {
        isApproveStepProperty().set(isApproveStep);
    }

    public SimpleBooleanProperty workFlowDoneProperty() {
        return workFlowDone;
    }

    public boolean isWorkFlowDone() {
        return workFlowDoneProperty().get();
    }

    public void setWorkFlowDone(boolean workFlowDone) {
        workFlowDoneProperty().set(workFlowDone);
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

    /**
     * Side is the raw direction code, while sideName holds its display text; both are set from the
     * detail's side.
     */
    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public final StringProperty errInfoProperty() {
        return this.errInfo;
    }

    /**
     * Holds the joined risk check and error text from the first job, or "" when there are no jobs.
     */
    public final String getErrInfo() {
        return this.errInfoProperty().get();
    }

    public final void setErrInfo(final String errInfo) {
        this.errInfoProperty().set(errInfo);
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
     * Only delegates to MxSelObj and adds no behavior of its own.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    public SimpleBooleanProperty tradeDoneProperty() {
        return tradeDone;
    }

    public boolean isTradeDone() {
        return tradeDoneProperty().get();
    }

    public void setTradeDone(boolean tradeDone) {
        tradeDoneProperty().set(tradeDone);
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

    public LongProperty availOrderQtyProperty() {
        return availOrderQty;
    }

    public long getAvailOrderQty() {
        return availOrderQtyProperty().get();
    }

    public void setAvailOrderQty(long availOrderQty) {
        this.availOrderQtyProperty().set(availOrderQty);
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

    public SimpleStringProperty entryIdProperty() {
        return entryId;
    }

    public String getEntryId() {
        return entryIdProperty().get();
    }

    public void setEntryId(String entryId) {
        entryIdProperty().set(entryId);
    }

    /**
     * Returns the live list rather than a copy, so callers that add to it change this instance,
     * and any instance sharing the list after a copy.
     */
    public List<WorkflowTask> getWorkflowTasks() {
        return workflowTasks;
    }

    public void setWorkflowTasks(List<WorkflowTask> workflowTasks) {
        this.workflowTasks = workflowTasks;
    }

    public SimpleStringProperty securityCodeProperty() {
        return securityCode;
    }

    public String getSecurityCode() {
        return securityCodeProperty().get();
    }

    public void setSecurityCode(String securityCode) {
        securityCodeProperty().set(securityCode);
    }

    public SimpleStringProperty securityNameProperty() {
        return securityName;
    }

    public String getSecurityName() {
        return securityNameProperty().get();
    }

    public void setSecurityName(String securityName) {
        securityNameProperty().set(securityName);
    }

    public SimpleStringProperty tradeDateProperty() {
        return tradeDate;
    }

    public String getTradeDate() {
        return tradeDateProperty().get();
    }

    public void setTradeDate(String tradeDate) {
        tradeDateProperty().set(tradeDate);
    }

    public StringProperty insStatusProperty() {
        return insStatus;
    }

    public String getInsStatus() {
        return insStatusProperty().get();
    }

    public void setInsStatus(String insStatus) {
        insStatusProperty().set(insStatus);
    }

    /**
     * Raw type code; typeName holds the display text looked up from it.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public StringProperty typeNameProperty() {
        return typeName;
    }

    public String getTypeName() {
        return typeNameProperty().get();
    }

    public void setTypeName(String typeName) {
        this.typeNameProperty().set(typeName);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Raw status code; statusName holds the display text looked up from it.
     */
    public String getStatus() {
        return status;
    }

    public StringProperty statusNameProperty() {
        return statusName;
    }

    public String getStatusName() {
        return statusNameProperty().get();
    }

    public void setStatusName(String statusName) {
        this.statusNameProperty().set(statusName);
    }

    public SimpleStringProperty sideNameProperty() {
        return sideName;
    }

    public String getSideName() {
        return sideNameProperty().get();
    }

    public void setSideName(String sideName) {
        this.sideNameProperty().set(sideName);
    }

    /**
     * Returns the live attachments list, which update(ObSimpleInstruction) shares between
     * instances.
     */
    public List<WorkflowAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<WorkflowAttachment> attachments) {
        this.attachments = attachments;
    }

    public boolean isCanCancel() {
        return canCancel;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public String getSecType() {
        return secType;
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    public String getSecMarket() {
        return secMarket;
    }

    public void setSecMarket(String secMarket) {
        this.secMarket = secMarket;
    }

    public StringProperty beginTimeProperty() {
        return beginTime;
    }

    public String getBeginTime() {
        return beginTimeProperty().get();
    }

    public void setBeginTime(String beginTime) {
        beginTimeProperty().set(beginTime);
    }

    public StringProperty endTimeProperty() {
        return endTime;
    }

    public String getEndTime() {
        return endTimeProperty().get();
    }

    public void setEndTime(String endTime) {
        endTimeProperty().set(endTime);
    }

    public StringProperty lastCallerProperty() {
        return lastCaller;
    }

    public String getLastCaller() {
        return lastCallerProperty().get();
    }

    public void setLastCaller(String lastCaller) {
        this.lastCallerProperty().set(lastCaller);
    }

    public StringProperty belongToProperty() {
        return belongTo;
    }

    public String getBelongTo() {
        return belongToProperty().get();
    }

    public void setBelongTo(String belongTo) {
        this.belongToProperty().set(belongTo);
    }

    public DoubleProperty ratioProperty() {
        return ratio;
    }

    /**
     * Progress of the first execution job, or the value last set when no job was present.
     */
    public double getRatio() {
        return ratioProperty().get();
    }

    public void setRatio(double ratio) {
        this.ratioProperty().set(ratio);
    }

    public StringProperty orderObjProperty() {
        return orderObj;
    }

    public String getOrderObj() {
        return orderObjProperty().get();
    }

    public void setOrderObj(String orderObj) {
        this.orderObjProperty().set(orderObj);
    }

    public LongProperty totalExpectationQtyProperty() {
        return totalExpectationQty;
    }

    /**
     * Total quantity summed over the detail's account entries.
     */
    public long getTotalExpectationQty() {
        return totalExpectationQtyProperty().get();
    }

    public void setTotalExpectationQty(long totalExpectationQty) {
        this.totalExpectationQtyProperty().set(totalExpectationQty);
    }

    public DoubleProperty insPriceProperty() {
        return insPrice;
    }

    /**
     * Price read from the parsed detail; it defaults to 0.0 until a detail is parsed.
     */
    public double getInsPrice() {
        return insPriceProperty().get();
    }

    public void setInsPrice(double insPrice) {
        this.insPriceProperty().set(insPrice);
    }

    public DoubleProperty orderAmountProperty() {
        return orderAmount;
    }

    /**
     * Order amount summed over the detail's account entries.
     */
    public double getOrderAmount() {
        return orderAmountProperty().get();
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmountProperty().set(orderAmount);
    }

    /**
     * Null until a tagged detail has been parsed, and not carried over by the copy update.
     */
    public SimpleDetail getOrderDetail() {
        return orderDetail;
    }

    public void setOrderDetail(SimpleDetail orderDetail) {
        this.orderDetail = orderDetail;
    }

    public StringProperty levelInfoProperty() {
        return levelInfo;
    }

    public String getLevelInfo() {
        return levelInfoProperty().get();
    }

    public void setLevelInfo(String levelInfo) {
        this.levelInfoProperty().set(levelInfo);
    }

    public StringProperty transferMethodProperty() {
        return transferMethod;
    }

    public String getTransferMethod() {
        return transferMethodProperty().get();
    }

    public void setTransferMethod(String transferMethod) {
        this.transferMethodProperty().set(transferMethod);
    }

    /**
     * May be null after an update with a null job list, since setJobs stores whatever it receives.
     */
    public List<ExecJob> getJobs() {
        return jobs;
    }

    public void setJobs(List<ExecJob> jobs) {
        this.jobs = jobs;
    }

    public SimpleStringProperty productIdProperty() {
        return productId;
    }

    public String getProductId() {
        return productIdProperty().get();
    }

    public void setProductId(String productId) {
        this.productIdProperty().set(productId);
    }

    public StringProperty insPriceStrProperty() {
        return insPriceStr;
    }

    public String getInsPriceStr() {
        return insPriceStrProperty().get();
    }

    public void setInsPriceStr(String insPriceStr) {
        this.insPriceStrProperty().set(insPriceStr);
    }

    public final StringProperty securitySubTypeProperty() {
        return this.securitySubType;
    }

    public final String getSecuritySubType() {
        return this.securitySubTypeProperty().get();
    }

    public final void setSecuritySubType(final String securitySubType) {
        this.securitySubTypeProperty().set(securitySubType);
    }

    public final ObjectProperty<MxNode> marketProperty() {
        return this.market;
    }

    /**
     * Non-null from construction unless replaced; the copy update swaps in the source's node
     * instance.
     */
    public final MxNode getMarket() {
        return this.marketProperty().get();
    }

    public final void setMarket(final MxNode market) {
        this.marketProperty().set(market);
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public final StringProperty secIdProperty() {
        return this.secId;
    }

    public final String getSecId() {
        return this.secIdProperty().get();
    }

    public final void setSecId(final String secId) {
        this.secIdProperty().set(secId);
    }

    public final DoubleProperty cumQtyProperty() {
        return this.cumQty;
    }

    public final double getCumQty() {
        return this.cumQtyProperty().get();
    }

    public final void setCumQty(final double cumQty) {
        this.cumQtyProperty().set(cumQty);
    }

    /**
     * @return the tif
     */
    public final ObjectProperty<MxNode> tifProperty() {
        return this.tif;
    }

    /**
     * @return the tif
     */
    public final MxNode getTif() {
        // Non-null from construction unless replaced; updateNeeqDetail writes the detail's tif
        // into this node without checking for null.
        return this.tifProperty().get();
    }

    /**
     * @param tif
     *            the tif to set
     */
    public final void setTif(final MxNode tif) {
        this.tifProperty().set(tif);
    }

    /**
     * @return the marketIndicate
     */
    public final SimpleStringProperty marketIndicateProperty() {
        return this.marketIndicate;
    }

    /**
     * @return the marketIndicate
     */
    public final String getMarketIndicate() {
        // Holds the description produced by MarketIndicator.getDesc, not the raw indicator code.
        return this.marketIndicateProperty().get();
    }

    /**
     * @param marketIndicate
     *            the marketIndicate to set
     */
    public final void setMarketIndicate(final String marketIndicate) {
        this.marketIndicateProperty().set(marketIndicate);
    }

    /**
     * Null unless the last parsed detail came with text whose emType was 3.
     */
    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

}
