/*
 * Holds one trading instruction as a mix of JavaFX observable properties and plain fields, so
 * table or form views can bind to it. update(Object) is the single entry point and fills the
 * fields from one of two sources. From another ObInstruction it copies field by field. From an
 * Instruction DTO it re-parses the untyped detail payload into OtcOrderDetail or SimpleDetail,
 * fills the amount field that matches the side, looks display names up in the BsDict maps, and
 * reads execution progress from the first ExecJob. The constructor's default market node is later
 * changed in place by the detail parsing. Equality and hashing use only the id.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.define.BsDict;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.OtcOrderDetail;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Plain String and boolean fields such as type, status, side, secType and secMarket are not
 * observable, so changing them notifies no binding. Only the Property-backed fields refresh bound
 * UI.
 */
public class ObInstruction extends MxSelObj {

	private SimpleStringProperty id = new SimpleStringProperty("");
	private SimpleStringProperty portfolioId = new SimpleStringProperty("");
	private SimpleStringProperty portfolioName = new SimpleStringProperty("");
	/**
	 * Plain string that holds the raw instruction type. The display text lives in typeName, which
	 * update(Instruction) fills from BsDict.NEW_INSTRUCTION_TYPE_MAP.
	 */
	private String type = "";
	private StringProperty typeName = new SimpleStringProperty("");
	/**
	 * Raw status code. update(Instruction) compares it with "kStatusExecuting" to decide the
	 * statusName override and canCancelOrder.
	 */
	private String status = "";
	private StringProperty statusName = new SimpleStringProperty("");
	private SimpleStringProperty securityCode = new SimpleStringProperty("");
	private SimpleStringProperty securityName = new SimpleStringProperty("");
	private String secType = "";
	private String secMarket = "";
	/** 折算主体类型 标的证券市场 */
	private String underlyingSecType;
	/**
	 * Defaults to null, unlike most string fields here. It is written only when a FundDetail
	 * carries an underlying instrument, or through its setter.
	 */
	private String underlyingSecMarket;
	private SimpleStringProperty underlyingSecurityCode= new SimpleStringProperty("");
	private SimpleStringProperty underlyingSecurityName = new SimpleStringProperty("");
	private SimpleStringProperty tradeDate = new SimpleStringProperty("");
	private String side = "";
	private SimpleStringProperty sideName = new SimpleStringProperty("");
	
	// 申购金额
	private DoubleProperty subscribeAmt = new SimpleDoubleProperty(0.0);
	// 赎回数量
	private DoubleProperty redeemQty = new SimpleDoubleProperty(0.0);
	// 划转数量
	private DoubleProperty transFerQty = new SimpleDoubleProperty(0.0);
	// 调账数量
	private DoubleProperty provistonQty = new SimpleDoubleProperty(0.0);
		
	// 过户日期
	private StringProperty redeemDate = new SimpleStringProperty("");
	// 分红类型
	private String bonusType = "";
	private StringProperty bonusTypeName = new SimpleStringProperty("");
	// 现金分红金额
	private DoubleProperty bonusAmt = new SimpleDoubleProperty(0.0);
	// 分配收益数量
	private DoubleProperty bonusQty = new SimpleDoubleProperty(0.0);
	
	// 指令执行状态
	private StringProperty insStatus = new SimpleStringProperty("");
	// 错误信息
	private StringProperty errInfo = new SimpleStringProperty("");

	/**
	 * Stays null until update(Instruction) parses a detail of type "FundDetail".
	 * update(ObInstruction) does not copy it.
	 */
	private OtcOrderDetail otcOrderDetail = null;

	// 关联任务
	private List<WorkflowTask> workflowTasks = new ArrayList<WorkflowTask>();
	// 操作
	private StringProperty operators = new SimpleStringProperty("");
	private SimpleStringProperty name = new SimpleStringProperty("");
	private SimpleStringProperty productName= new SimpleStringProperty("");
	
	/**
	 * update(Instruction) fills this from Instruction.getFlowAttrId, a getter whose name is
	 * spelled differently.
	 */
	private SimpleStringProperty flowAttriId = new SimpleStringProperty("");
	// 是否触发 下单步骤
	private SimpleBooleanProperty isOrderStep = new SimpleBooleanProperty(false);
	// 是否触发 审批步骤
	private SimpleBooleanProperty isApproveStep = new SimpleBooleanProperty(false);
	// 流程是否完成
	private SimpleBooleanProperty finished = new SimpleBooleanProperty(false);
	// 流程完成
	private SimpleBooleanProperty workFlowDone = new SimpleBooleanProperty(false);
	// 交易完成
	private SimpleBooleanProperty tradeDone = new SimpleBooleanProperty(false);
	// 条目ID
	private SimpleStringProperty entryId = new SimpleStringProperty("");
	// 上一个审批步骤
	private SimpleStringProperty lastOne = new SimpleStringProperty("");
	// 第一个步骤（下单）
	private SimpleStringProperty firstOne = new SimpleStringProperty("");
	// 市场组别
	private StringProperty marketGrp = new SimpleStringProperty("");
	// 成交金额
	private DoubleProperty cumAmount = new SimpleDoubleProperty(0.0);
	// 剩余金额
	private StringProperty leavesAmt = new SimpleStringProperty("");
	// 可用下单数量
	private LongProperty availOrderQty = new SimpleLongProperty(0);
	
	// 指令均价	
	private DoubleProperty avgPx = new SimpleDoubleProperty(0.0);

	/**
	 * Only the ObInstruction copy path and the setter write this. update(Instruction) leaves it
	 * unchanged.
	 */
	private StringProperty clInstructionId = new SimpleStringProperty("");
	
	/**
	 * The FundDetail path replaces this with a list from Arrays.asList. That list has a fixed
	 * size, so add or remove on it throws UnsupportedOperationException.
	 */
	private List<WorkflowAttachment> attachments = new ArrayList<WorkflowAttachment>();

	/**
	 * Raw attachment string taken unparsed from a SimpleDetail. FundDetail attachments are instead
	 * parsed into the attachments list.
	 */
	private String marginAttachment;
	
	// 备注（审批备注，执行备注）
	private String postil = "";
    // 执行岗是否选中
    private boolean exeManualSelected = false;
    // 审批岗是否选中
    private boolean apprManualSelected = false;
    
    private boolean canCancel = false;

    /**
     * Recomputed only when the Instruction has at least one ExecJob. It is false only for an
     * executing instruction whose first job has status 6, otherwise true. With no jobs it keeps
     * its previous value.
     */
    private boolean canCancelOrder = false;

	/**
	 * One shared Gson instance converts the untyped detail maps to typed DTOs by serializing them
	 * to JSON and parsing that JSON again. Gson instances are thread-safe, so sharing it across
	 * objects is fine.
	 */
	private static final Gson gson = new Gson();

	/**
	 * Creates a default market node so that the detail parsing in both update paths can call
	 * setRaw on it. If setMarket(null) is called, that step is skipped.
	 */
	public ObInstruction() {
		// 默认市场
		MxNode node = MxNodeFactory.create("market_code", "");
		setMarket(node);
	}

	private StringProperty beginTime = new SimpleStringProperty("");
	private StringProperty endTime = new SimpleStringProperty("");
	private StringProperty lastCaller = new SimpleStringProperty("");
	private List<ExecJob> jobs = new ArrayList<>();
	private StringProperty tradePlatform = new SimpleStringProperty("");
	/**
	 * Null by default. It is written only by the ObInstruction copy path or its setter.
	 */
	private String counterId;

	/**
	 * update(Instruction) fills this with the portfolio name, so it mirrors portfolioName for
	 * instructions built from DTOs.
	 */
	private StringProperty belongTo = new SimpleStringProperty("");
	/**
	 * Holds the first job's target quantity, rounded to two decimal places.
	 */
	private DoubleProperty totalExpectationQty = new SimpleDoubleProperty(0.0);
	private StringProperty insPriceStr = new SimpleStringProperty("");
	private DoubleProperty orderAmount = new SimpleDoubleProperty(0.0);
	/**
	 * The first job's progress value, stored as received without rounding.
	 */
	private DoubleProperty ratio =new SimpleDoubleProperty(0.0);
	/**
	 * Order-to-target quotient as a percentage with two decimals. It keeps its previous value when
	 * the target quantity is zero.
	 */
	private DoubleProperty orderRatio = new SimpleDoubleProperty(0.0);
	/**
	 * update(Instruction) stores a DTO value of "0" as the empty string. Every other value is
	 * stored as is.
	 */
	private StringProperty expireDate = new SimpleStringProperty("");
	private MxNode market;
	private StringProperty levelInfo = new SimpleStringProperty("");
	private StringProperty transferMethod = new SimpleStringProperty("");
	private SimpleDetail orderDetail = null;
	private String productId = "";

	/**
	 * Dispatches on runtime type. Any other type, and null, fail both instanceof checks and leave
	 * the object untouched.
	 */
	public void update(Object obj) {
		if (obj instanceof ObInstruction) {
			ObInstruction o = ObInstruction.class.cast(obj);
			update(o);
		}
		else if (obj instanceof Instruction) {
			Instruction ins = Instruction.class.cast(obj);
			update(ins);
		}

	}

	/**
	 * Copies values into this object's own properties, so listeners on this instance fire. List
	 * and object fields (workflowTasks, attachments, jobs, market, orderDetail) are assigned by
	 * reference, so the two instances share them afterwards. otcOrderDetail, productId,
	 * marginAttachment, the underlying fields and the manual-selection flags are not copied and
	 * keep their current values.
	 */
	private void update(ObInstruction ins) {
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
		setWorkflowTasks(ins.getWorkflowTasks());
		
		setTradeDate(ins.getTradeDate());
		setSide(ins.getSide());
		
		setSubscribeAmt(ins.getSubscribeAmt());
		setRedeemQty(ins.getRedeemQty());
		setTransFerQty(ins.getTransFerQty());
		setRedeemDate(ins.getRedeemDate());
		setBonusType(ins.getBonusType());
		setBonusAmt(ins.getBonusAmt());
		setBonusQty(ins.getBonusQty());
		setProvistonQty(ins.getProvistonQty());
		setTransFerQty(ins.getTransFerQty());
		setErrInfo(ins.getErrInfo());
		setSideName(ins.getSideName());
		setStatusName(ins.getStatusName());
		
		setBonusTypeName(ins.getBonusTypeName());
		setOperators(ins.getOperators());
		setIsApproveStep(ins.isIsApproveStep());
		setIsOrderStep(ins.getIsOrderStep());
		setWorkFlowDone(ins.isWorkFlowDone());
		setFinished(ins.isFinished());
		setMarketGrp(ins.getMarketGrp());
		setLastOne(ins.getLastOne());
		setFirstOne(ins.getFirstOne());
		setCumAmount(ins.getCumAmount());
		setAvgPx(ins.getAvgPx());
		setTradeDone(ins.isTradeDone());
		setClInstructionId(ins.getClInstructionId());
		setLeavesAmt(ins.getLeavesAmt());
		setAvailOrderQty(ins.getAvailOrderQty());
		setPostil(ins.getPostil());
		
		setAttachments(ins.getAttachments());
		
		setCanCancel(ins.isCanCancel());
		setCanCancelOrder(ins.isCanCancelOrder());
		setBeginTime(ins.getBeginTime());
		setEndTime(ins.getEndTime());
		setLastCaller(ins.getLastCaller());
		setJobs(ins.getJobs());
		setTradePlatform(ins.getTradePlatform());
		setCounterId(ins.getCounterId());
		setBelongTo(ins.getBelongTo());
		setTotalExpectationQty(ins.getTotalExpectationQty());
		setInsPriceStr(ins.getInsPriceStr());
		setOrderAmount(ins.getOrderAmount());
		setRatio(ins.getRatio());
		setOrderRatio(ins.getOrderRatio());
		
		setExpireDate(ins.getExpireDate());
		setOrderDetail(ins.getOrderDetail());
		setSecurityCode(ins.getSecurityCode());
		setSecurityName(ins.getSecurityName());
		setSecType(ins.getSecType());
		setSecMarket(ins.getSecMarket());
		// Shares the source's market node. A later setRaw from update(Instruction) on either
		// instance changes the market seen by both.
		setMarket(ins.getMarket());
		setTodo(ins.isTodo());
		setMarketIndicate(ins.getMarketIndicate());
	}

	/**
	 * Works in stages. First id, entryId and operators are set, then the detail is parsed, then
	 * the general fields are overwritten, then the first job is read, and finally the times are
	 * copied. The general block runs after the detail block, so any field both could set takes the
	 * general block's value.
	 */
	private void update(Instruction ins) {
		
		// 基本信息
		setId(ins.getId());
		setEntryId(ins.getEntryId());
		setOperators(ins.getCreatorName());
		
		// The detail is parsed only when Gson left it as an untyped map. For any other detail
		// object, all detail-derived fields keep their previous values.
		if(ins.getDetail() instanceof LinkedTreeMap) {
			LinkedTreeMap map = LinkedTreeMap.class.cast(ins.getDetail());
			if ("FundDetail".equals(ins.getType())) {
				// Serializing the map to JSON and parsing it again turns it into a typed
				// OtcOrderDetail. The lines below require getInstrument() to be non-null. A null
				// instrument throws NullPointerException, which leaves update partway done.
				OtcOrderDetail ordDetail = gson.fromJson(gson.toJson(ins.getDetail()), OtcOrderDetail.class);
				setOtcOrderDetail(ordDetail);
				// 公共信息
				setSecurityCode(ordDetail.getInstrument().getSecurityId());
				setSecurityName(ordDetail.getInstrument().getSymbol());
				setSecType(ordDetail.getInstrument().getSecurityType());
				setSecMarket(ordDetail.getInstrument().getMarket());
				// Changes the shared market node in place instead of replacing it, so anything
				// holding that node sees the new raw market.
				if(getMarket() !=null){
					getMarket().setRaw(ordDetail.getInstrument().getMarket());
				}
				// The underlying instrument is optional. When it is absent, the four underlying
				// fields keep whatever they held before.
				if(ordDetail.getUnderlying()!=null) {
					setUnderlyingSecurityCode(ordDetail.getUnderlying().getSecurityId());
					setUnderlyingSecMarket(ordDetail.getUnderlying().getMarket());
					setUnderlyingSecType(ordDetail.getUnderlying().getSecurityType());
					setUnderlyingSecurityName(ordDetail.getUnderlying().getSymbol());
				}
				setSide(ordDetail.getSide());
				setSideName(BsDict.NEW_INSTRUCTION_SIDE_MAP.get(ordDetail.getSide()));
				setTradeDate(ordDetail.getTradeDate());
				// 具体信息
				switch (ordDetail.getSide()) {
				case "SIDE_SUBSCRIBE":
				case "SIDE_CREATION":
					// 申购金额
					setSubscribeAmt(ordDetail.getOrderAmount());
					setRedeemDate(ordDetail.getContractExpireDate());
					break;
				// 划转数量
				case "SIDE_TRANSFER":
					setTransFerQty(ordDetail.getOrderQty());
					setProvistonQty(ordDetail.getOrderQty());
					break;
				case "SIDE_REDEEM":
					setRedeemQty(ordDetail.getOrderQty());
					break;
				case "SIDE_PROVISTON":
					setProvistonQty(ordDetail.getOrderQty());
					break;
				case "SIDE_CASH_DIVIDEND":
					// Bonus type "0" pairs with a cash amount in bonusAmt, and "1" pairs with a
					// reinvested quantity in bonusQty. Each case sets its type code, value and
					// display name together.
					setBonusType("0");	
					setBonusAmt(ordDetail.getOrderAmount());
					setBonusTypeName(BsDict.BONUS_TYPE_MAP.get("0"));
					break;
				case "SIDE_DIVIDEND_REINVEST":
					setBonusType("1");
					setBonusQty(ordDetail.getOrderQty());
					setBonusTypeName(BsDict.BONUS_TYPE_MAP.get("1"));
					break;
				default:
					break;
				}
				
				// The attachment string is parsed as a JSON array. Every exception is swallowed
				// and the previous attachments list is kept. If the attachment is null, fromJson
				// returns null and Arrays.asList then throws, which also falls into the catch.
				try {
					setAttachments(Arrays.asList(gson.fromJson(ordDetail.getAttachment(), WorkflowAttachment[].class)));
				}catch (Exception e) {}
			} else if("SimpleDetail".equals(ins.getType())) {
				
				// Both the instruction type and the map's "@type" entry must match before the
				// SimpleDetail parser runs. A different "@type" leaves orderDetail and the
				// security fields unchanged.
				if("type.googleapis.com/proto.instruction.SimpleDetail".equals(map.get("@type"))) {
					updateNeeqDetail(ins);
				}
			}
		}


		// Runs for every Instruction, whether or not its detail was parsed. The names come from
		// BsDict lookups keyed by the raw type and status codes.
		setId(ins.getId());
		setName(ins.getName());
		setType(ins.getType());
		setTypeName(BsDict.NEW_INSTRUCTION_TYPE_MAP.get(ins.getType()));
		setStatus(ins.getStatus());
		setStatusName(BsDict.NEW_INSTRUCTION_STATUS_MAP.get(ins.getStatus()));
		setFlowAttriId(ins.getFlowAttrId());
		setPortfolioId(ins.getPortfolioId());
		setPortfolioName(ins.getPortfolioName());
		setEntryId(ins.getEntryId());
		setProductId(ins.getProductId());
		setBelongTo(ins.getPortfolioName());
		// For example, "0" is stored as an empty string. Any other value, including empty, is
		// stored unchanged.
		setExpireDate("0".equals(ins.getExpireDate())?"":ins.getExpireDate());

		// 委托执行信息
		List<ExecJob> job = ins.getJob();
		// Only the first ExecJob feeds the summary fields. A null or empty job list clears errInfo
		// but leaves the job-derived numbers and the jobs list unchanged.
		if (job != null && job.size() > 0) {
			// Java string concatenation turns a null part into the text "null". For example, a
			// null risk check with error "x" produces "null x".
			setErrInfo(job.get(0).getRiskCheckInfo() + " " + job.get(0).getErrInfo());
			// Math.round returns a long, and dividing by 100.0 restores two decimals. For example,
			// 1234.567 becomes 123456.7, rounds to 123457, and ends as 1234.57.
			setTotalExpectationQty(Math.round(job.get(0).getTargetQty() * 100)/100.0);
			setOrderAmount(job.get(0).getTargetAmount());
			// This guard avoids division by zero. When the target is zero, orderRatio keeps its
			// previous value.
			if(0 != job.get(0).getTargetQty()) {
				// Multiplying by 10000, rounding, and dividing by 100.0 gives a percentage with
				// two decimals. For example, a quotient of 0.25674 becomes 2567.4, rounds to 2567,
				// and ends as 25.67.
				setOrderRatio(Math.round(job.get(0).getOrderQty()/job.get(0).getTargetQty() * 10000)/100.0);
			}
			
			setRatio(job.get(0).getProgress());
			setCumAmount(job.get(0).getTradeAmount());
			setAvgPx(job.get(0).getAvgPx());
			setMarketGrp(job.get(0).getMarketGroup());
			// The "正报" label set here replaces the dictionary status name set earlier.
			// Cancel-order is allowed only when this combination does not hold.
			if("kStatusExecuting".equals(ins.getStatus()) && job.get(0).getStatus() == 6) {
				setStatusName("正报");
				setCanCancelOrder(false);
			} else {
				setCanCancelOrder(true);
			}
			// Stores the DTO's own list by reference.
			setJobs(job);
		}else{
			setErrInfo("");
		}
		
		// 执行时间
		setBeginTime(ins.getBeginTime());
		setEndTime(ins.getEndTime());
		setLastCaller(ins.getLastUpdater());

	}

	/**
	 * Unlike FundDetail, the side here is an object that supplies both the raw value and its
	 * display name, so BsDict is not used. A null instrument or side throws NullPointerException.
	 * The attachment is kept as a raw string in marginAttachment.
	 */
	private void updateNeeqDetail(Instruction ins) {
		SimpleDetail ordDetail = gson.fromJson(gson.toJson(ins.getDetail()), SimpleDetail.class);
		setOrderDetail(ordDetail);
		setSecurityCode(ordDetail.getInstrument().getSecurityId());
		setSecurityName(ordDetail.getInstrument().getSymbol());
		setSecType(ordDetail.getInstrument().getSecurityType());
		setSecMarket(ordDetail.getInstrument().getMarket());
		// MarketIndicator.getDesc turns the instrument's market indicator into the display text
		// kept in marketIndicate.
		setMarketIndicate(MarketIndicator.getDesc(ordDetail.getInstrument().getMarketIndicator()));
		if(getMarket() !=null){
			getMarket().setRaw(ordDetail.getInstrument().getMarket());
		}
		setSide(ordDetail.getSide().getValue());
		setSideName(ordDetail.getSide().getSideName());
		setMarginAttachment(ordDetail.getAttachment());
	}

	/**
	 * Appends to the current task list. A null argument is ignored. If update(ObInstruction) has
	 * made this list shared, both instances see the added tasks. After setWorkflowTasks(null),
	 * this throws NullPointerException.
	 */
	public void fillTask(List<WorkflowTask> list) {
		if (list == null) {
			return;
		}

		getWorkflowTasks().addAll(list);
	}

	public SimpleStringProperty idProperty() {
		return id;
	}

	public String getId() {
		return idProperty().get();
	}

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
	 * Uses only the id, which matches equals. Because setId can change the id, changing it while
	 * the object sits in a HashSet or is a HashMap key makes later lookups fail.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals an ObInstruction. Two
	 * objects with null ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObInstruction other = (ObInstruction) obj;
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

	/**
	 * 流程ID
	 * 
	 * @param flowAttriId
	 */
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

	/**
	 * side is a plain String, so setSide notifies no listener. Bindings should use sideName.
	 */
	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	/**
	 * @return the errInfo
	 */
	public final StringProperty errInfoProperty() {
		return errInfo;
	}

	/**
	 * @return the errInfo
	 */
	public final String getErrInfo() {
		return errInfoProperty().get();
	}

	/**
	 * @param errInfo
	 *            the errInfo to set
	 */
	public final void setErrInfo(String errInfo) {
		errInfoProperty().set(errInfo);
	}

	public DoubleProperty cumAmountProperty() {
		return cumAmount;
	}

	public double getCumAmount() {
		return cumAmountProperty().get();
	}

	public void setCumAmount(double cumAmount) {
		cumAmountProperty().set(cumAmount);
	}

	public DoubleProperty avgPxProperty() {
		return avgPx;
	}

	public double getAvgPx() {
		return avgPxProperty().get();
	}

	public void setAvgPx(double avgPx) {
		avgPxProperty().set(avgPx);
	}

	/**
	 * Only delegates to MxSelObj, so selection behaves exactly as in the parent.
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

	/**
	 * @return 执行岗是否选中
	 */
	public boolean isExeManualSelected() {
		return exeManualSelected;
	}

	/**
	 * 执行岗选中
	 * 
	 * @param exeManualSelected
	 */
	public void setExeManualSelected(boolean exeManualSelected) {
		this.exeManualSelected = exeManualSelected;
	}

	/**
	 * @return 审批岗是否选中
	 */
	public boolean isApprManualSelected() {
		return apprManualSelected;
	}

	/**
	 * 审批岗选中
	 * 
	 * @param apprManualSelected
	 */
	public void setApprManualSelected(boolean apprManualSelected) {
		this.apprManualSelected = apprManualSelected;
	}

	/**
	 * @return the clInstructionId
	 */
	public StringProperty clInstructionIdProperty() {
		return clInstructionId;
	}

	/**
	 * @return the clInstructionId
	 */
	public String getClInstructionId() {
		return clInstructionIdProperty().get();
	}

	/**
	 * @param clInstructionId
	 *            the clInstructionId to set
	 */
	public void setClInstructionId(String clInstructionId) {
		clInstructionIdProperty().set(clInstructionId);
	}

	public LongProperty availOrderQtyProperty() {
		return availOrderQty;
	}

	public long getAvailOrderQty() {
		return availOrderQtyProperty().get();
	}

	public void setAvailOrderQty(long availOrderQty) {
		availOrderQtyProperty().set(availOrderQty);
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
		leavesAmtProperty().set(leavesAmt);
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

	public OtcOrderDetail getOtcOrderDetail() {
		return otcOrderDetail;
	}

	public void setOtcOrderDetail(OtcOrderDetail otcOrderDetail) {
		this.otcOrderDetail = otcOrderDetail;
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

	public DoubleProperty subscribeAmtProperty() {
		return subscribeAmt;
	}

	public double getSubscribeAmt() {
		return subscribeAmtProperty().get();
	}

	public void setSubscribeAmt(double subscribeAmt) {
		subscribeAmtProperty().set(subscribeAmt);
	}

	public DoubleProperty redeemQtyProperty() {
		return redeemQty;
	}

	public double getRedeemQty() {
		return redeemQtyProperty().get();
	}

	public void setRedeemQty(double redeemQty) {
		redeemQtyProperty().set(redeemQty);
	}

	public StringProperty redeemDateProperty() {
		return redeemDate;
	}

	public String getRedeemDate() {
		return redeemDateProperty().get();
	}

	public void setRedeemDate(String redeemDate) {
		redeemDateProperty().set(redeemDate);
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
		typeNameProperty().set(typeName);
	}

	public void setStatus(String status) {
		this.status = status;
	}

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
		statusNameProperty().set(statusName);
	}

	public DoubleProperty bonusAmtProperty() {
		return bonusAmt;
	}

	public double getBonusAmt() {
		return bonusAmtProperty().get();
	}

	public void setBonusAmt(double bonusAmt) {
		bonusAmtProperty().set(bonusAmt);
	}

	public DoubleProperty bonusQtyProperty() {
		return bonusQty;
	}

	public double getBonusQty() {
		return bonusQtyProperty().get();
	}

	public void setBonusQty(double bonusQty) {
		bonusQtyProperty().set(bonusQty);
	}

	public SimpleStringProperty sideNameProperty() {
		return sideName;
	}

	public String getSideName() {
		return sideNameProperty().get();
	}

	public void setSideName(String sideName) {
		sideNameProperty().set(sideName);
	}
	
	public List<WorkflowAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * Replaces the list reference rather than copying it. Callers that later change the passed
	 * list change this object's attachments too.
	 */
	public void setAttachments(List<WorkflowAttachment> attachments) {
		this.attachments = attachments;
	}

	public String getBonusType() {
		return bonusType;
	}

	public void setBonusType(String bonusType) {
		this.bonusType = bonusType;
	}

	public StringProperty bonusTypeNameProperty() {
		return bonusTypeName;
	}

	public String getBonusTypeName() {
		return bonusTypeNameProperty().get();
	}

	public void setBonusTypeName(String bonusTypeName) {
		bonusTypeNameProperty().set(bonusTypeName);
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
		lastCallerProperty().set(lastCaller);
	}

	public List<ExecJob> getJobs() {
		return jobs;
	}

	/**
	 * Stores the caller's list by reference. update(Instruction) passes the DTO's job list
	 * directly.
	 */
	public void setJobs(List<ExecJob> jobs) {
		this.jobs = jobs;
	}

	public boolean isCanCancelOrder() {
		return canCancelOrder;
	}

	public void setCanCancelOrder(boolean canCancelOrder) {
		this.canCancelOrder = canCancelOrder;
	}

	public final StringProperty tradePlatformProperty() {
		return tradePlatform;
	}

	public final String getTradePlatform() {
		return tradePlatformProperty().get();
	}

	public final void setTradePlatform(String tradePlatform) {
		tradePlatformProperty().set(tradePlatform);
	}

	public String getCounterId() {
		return counterId;
	}

	public void setCounterId(String counterId) {
		this.counterId = counterId;
	}

	public final StringProperty belongToProperty() {
		return belongTo;
	}

	public final String getBelongTo() {
		return belongToProperty().get();
	}

	public final void setBelongTo(String belongTo) {
		belongToProperty().set(belongTo);
	}

	public final DoubleProperty totalExpectationQtyProperty() {
		return totalExpectationQty;
	}

	public final double getTotalExpectationQty() {
		return totalExpectationQtyProperty().get();
	}

	public final void setTotalExpectationQty(double totalExpectationQty) {
		totalExpectationQtyProperty().set(totalExpectationQty);
	}

	public final StringProperty insPriceStrProperty() {
		return insPriceStr;
	}

	public final String getInsPriceStr() {
		return insPriceStrProperty().get();
	}

	public final void setInsPriceStr(String insPriceStr) {
		insPriceStrProperty().set(insPriceStr);
	}

	public final DoubleProperty orderAmountProperty() {
		return orderAmount;
	}

	public final double getOrderAmount() {
		return orderAmountProperty().get();
	}

	public final void setOrderAmount(double orderAmount) {
		orderAmountProperty().set(orderAmount);
	}

	public final DoubleProperty ratioProperty() {
		return ratio;
	}

	public final double getRatio() {
		return ratioProperty().get();
	}

	public final void setRatio(double ratio) {
		ratioProperty().set(ratio);
	}

	public final DoubleProperty orderRatioProperty() {
		return orderRatio;
	}

	public final double getOrderRatio() {
		return orderRatioProperty().get();
	}

	public final void setOrderRatio(double orderRatio) {
		orderRatioProperty().set(orderRatio);
	}
	public final StringProperty expireDateProperty() {
		return expireDate;
	}
	
	public final String getExpireDate() {
		return expireDateProperty().get();
	}
	
	public final void setExpireDate(String expireDate) {
		expireDateProperty().set(expireDate);
	}

	public MxNode getMarket() {
		return market;
	}

	/**
	 * Replacing the node detaches this object from the one created in the constructor. Passing
	 * null makes both detail parsers skip the setRaw step.
	 */
	public void setMarket(MxNode market) {
		this.market = market;
	}

	public final StringProperty levelInfoProperty() {
		return levelInfo;
	}

	public final String getLevelInfo() {
		return levelInfoProperty().get();
	}

	public final void setLevelInfo(String levelInfo) {
		levelInfoProperty().set(levelInfo);
	}

	public final StringProperty transferMethodProperty() {
		return transferMethod;
	}

	public final String getTransferMethod() {
		return transferMethodProperty().get();
	}

	public final void setTransferMethod(String transferMethod) {
		transferMethodProperty().set(transferMethod);
	}

	public SimpleDetail getOrderDetail() {
		return orderDetail;
	}

	public void setOrderDetail(SimpleDetail orderDetail) {
		this.orderDetail = orderDetail;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getUnderlyingSecType() {
		return underlyingSecType;
	}

	public void setUnderlyingSecType(String underlyingSecType) {
		this.underlyingSecType = underlyingSecType;
	}

	public String getUnderlyingSecMarket() {
		return underlyingSecMarket;
	}

	public void setUnderlyingSecMarket(String underlyingSecMarket) {
		this.underlyingSecMarket = underlyingSecMarket;
	}
	public final DoubleProperty transFerQtyProperty() {
		return transFerQty;
	}
	
	public final double getTransFerQty() {
		return transFerQtyProperty().get();
	}
	
	public final void setTransFerQty(double transFerQty) {
		transFerQtyProperty().set(transFerQty);
	}
	/**
	 * Plain flag copied only by the ObInstruction copy path. update(Instruction) never changes it.
	 */
	private boolean todo = false;
	public boolean isTodo() {
		return todo;
	}
	
	public void setTodo(boolean todo) {
		this.todo = todo;
	}
	public String getMarginAttachment() {
		return marginAttachment;
	}
	public void setMarginAttachment(String marginAttachment) {
		this.marginAttachment = marginAttachment;
	}
	public final SimpleStringProperty  underlyingSecurityCodeProperty() {
		return underlyingSecurityCode;
	}
	
	public final String  getUnderlyingSecurityCode() {
		return underlyingSecurityCodeProperty().get();
	}
	
	public final void setUnderlyingSecurityCode(String  underlyingSecurityCode) {
		underlyingSecurityCodeProperty().set(underlyingSecurityCode);
	}
	
	public final SimpleStringProperty  underlyingSecurityNameProperty() {
		return underlyingSecurityName;
	}
	
	public final String  getUnderlyingSecurityName() {
		return underlyingSecurityNameProperty().get();
	}
	
	public final void setUnderlyingSecurityName(String  underlyingSecurityName) {
		underlyingSecurityNameProperty().set(underlyingSecurityName);
	}
	/**
	 * Written by the SimpleDetail parser through MarketIndicator.getDesc and by the copy path. A
	 * FundDetail leaves it unchanged.
	 */
	private String marketIndicate="";

	public String getMarketIndicate() {
		return marketIndicate;
	}

	public void setMarketIndicate(String marketIndicate) {
		this.marketIndicate = marketIndicate;
	}
	/**
	 * Written by both the transfer side and the provision side in update(Instruction), each with
	 * the order quantity.
	 */
	public final DoubleProperty provistonQtyProperty() {
		return provistonQty;
	}
	
	public final double getProvistonQty() {
		return provistonQtyProperty().get();
	}
	
	public final void setProvistonQty(double provistonQty) {
		provistonQtyProperty().set(provistonQty);
	}
}
