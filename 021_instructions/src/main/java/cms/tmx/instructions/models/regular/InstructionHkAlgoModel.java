/*
 * Turns the Hong Kong stock algorithmic-trading panel's state into service calls. It reads the
 * account-distribution tree held by baseModel and the algorithm parameters in param, then builds
 * one of three things: workflow instructions (getOrderAdvices, sent by submitAdvice), direct
 * algorithmic orders (getEntrustList then hkOrder, driven by submitOrder), or execution tasks for
 * an existing instruction (execute). initAlgo must run after baseModel is assigned; outside normal
 * mode, its listeners let the live price and the algo total countAlgo drive the distribution
 * model's price, account filter and per-account counts. One raw algo-type string split on '#'
 * supplies the order type (before) and the execution mode name (after). submitAdvice, submitOrder
 * and execute tally per-item successes and failures in a RespResult rather than stopping at the
 * first error.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.TaskLog;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
import cms.tmx.http.api.strategy.dto.Attachment;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.NewExecMode;
import cms.tmx.http.api.strategy.dto.NewOrdersSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.ExecTask;
import cms.tmx.http.instruction.dto.ExecuteTaskReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.instruction.dto.TaskArgument;
import cms.tmx.http.query.TimeInForce;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 港股算法交易
 * @see InstructionHkBaseModel
 */
@Creatable
public class InstructionHkAlgoModel{

	/**
	 * Algorithm parameters (code, name, market, type, side, price, algo type node, start and end
	 * times); getParam returns it as an AlgoParam.
	 */
	@Inject
	private AlgoModel param;
	/**
	 * 指令服务接口
	 */
	@Inject
	private InstructionServiceApi insApi;
	/**
	 * Reference data lookup; execute uses it to read the security's level info, sub type and
	 * transfer method code.
	 */
	@Inject
	protected INewRefMng refMng;

	/**
	 * Trade service that receives the direct algorithmic orders built by hkOrder.
	 */
	@Inject
	private TradeServiceNewApi api;
	/**
	 * 基础服务接口
	 */
	@Inject
	private HttpBaseApi baseApi;
	/**
	 * Used by execute to record a task log after each task that executes successfully.
	 */
	@Inject
	private WorkflowTemplateApi workflowApi;
	
	/**
	 * 基础面板模型
	 */
	public InstructionHkBaseModel baseModel;
	/**
	 * Total quantity for algo mode, which becomes the distribution root's count when normal mode
	 * is off; changes reach onCountAlgoChange only after initAlgo has attached the listener.
	 */
	private LongProperty countAlgo = new SimpleLongProperty();

	/**
	 * Dependencies are injected after construction and baseModel is a public field the caller
	 * assigns, so nothing here is usable yet.
	 */
	public InstructionHkAlgoModel() {
	}

	private static final Logger logger = LogManager.getLogger(InstructionHkAlgoModel.class);
	private double price;// 证券买入价格
	/**
	 * Creates each entrust in getEntrustList from the external cash and securities account ids.
	 */
	@Inject
	protected CcsEntrustFactory ef;

	/**
	 * Precondition: baseModel must already be set, since every listener here dereferences it; call
	 * once, because each call adds another set of listeners.
	 */
	public void initAlgo() {
		countAlgo.addListener(ob -> onCountAlgoChange());
		// 当前价格改变
		baseModel.getMI().nowPriceProperty().addListener((observable, oldValue, newValue) -> {
			// Defers the work to the JavaFX application thread, so the tree model is only touched
			// there, whatever thread changed the price.
			Platform.runLater(() -> {
				// Normal mode keeps the entered price, so only algo mode follows the live price.
				if (!baseModel.isNormal()) {
					baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
					// 当前价格为0
					if (baseModel.getMI().getNowPrice() == 0) {
						// With a zero price the can-buy figures are cleared and account filtering
						// is skipped.
						baseModel.getAccDisModel().clearCanBuy(baseModel.getAccDisModel().getRoot());
						return;
					}
					// 过滤账户
					baseModel.filterAcc();
				}
			});
		});

		baseModel.normal.addListener(ob -> onNormalChange());
	}

	/**
	 * 切换模式
	 */
	private void onNormalChange() {
		// Normal mode takes price and count from baseModel; algo mode takes the live price and
		// countAlgo. Either way the accounts are refiltered and the distribution recalculated so
		// the tree matches the new mode.
		if (baseModel.isNormal()) {// 标准
			baseModel.getAccDisModel().setPrice(baseModel.getPrice());
			baseModel.getAccDisModel().getRoot().getValue().setCount(baseModel.getCount());
		} else {// 算法
			baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
			baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
		}
		// 过滤账户
		baseModel.filterAcc();
		// 计算分配数量
		baseModel.calCountDistribution();
	}

	/**
	 * 算法总数改变
	 */
	private void onCountAlgoChange() {
		// In normal mode the root count comes from baseModel, so changes to the algo total are
		// ignored.
		if (baseModel.isNormal())
			return;
		baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
		// 当前总数为0
		if (getCountAlgo() == 0) {
			// A total of 0 clears every count in the tree instead of distributing zero.
			baseModel.getAccDisModel().clearCount(baseModel.getAccDisModel().getRoot());
			return;
		}
		// 计算分配数量
		baseModel.calCountDistribution();
		// After distribution, counts are also allocated when the distribution model is inactive
		// and its instruct type is "4".
		if (!baseModel.getAccDisModel().isActive()
				&& baseModel.getAccDisModel().getInstructType().equals("4")) {
			baseModel.getAccDisModel().allocateCount();
		}
	}

	/**
	 * 提交指令
	 * @return	批量提交后外层组件处理结果信息类
	 * @exception	MException	提交异常
	 */
	public synchronized RespResult submitAdvice() throws MException {
		// Builds all requests first, then sends them one by one; a failure on one request is
		// counted with its message and the loop continues with the next account.
		RespResult respResult = new RespResult();
		for (NewInstructionReq req : getOrderAdvices()) {
			try {
				OpStatus status = this.insApi.newInstruction(req);
				// 处理结果
				InstructionSubmitResult submitResult = new InstructionSubmitResult();
				submitResult.setInstructionId(status.getData());
				submitResult.setReason(status.getReason());
				// 下单成功信息输出
				respResult.incrementSuccessed();
			} catch (MException e) {
				// 下单异常
				respResult.incrementFailed(e.getMessage());
			}
		}
		return respResult;
	}

	/**
	 * 审核通过
	 */
	public RespResult submitApprove(ObSimpleInstruction instruction) throws MException {
		return new RespResult();
	}

	public RespResult execute(ObSimpleInstruction ins) {
		// Creates one execution request per entrust from getEntrustList, each holding a single
		// task with a single argument, all tied to the given instruction's id.
		RespResult result = new RespResult();
		for (NewCcsSingleEntrust en : getEntrustList()) {
			try {
				ExecuteTaskReq req = new ExecuteTaskReq();
				req.setInstructionId(ins.getId());
				ExecTask execTask = new ExecTask();
				req.setInstructionId(ins.getId());
				execTask.setInstructionId(ins.getId());
				// Reference item key is security type plus market, followed by market and security
				// code.
				RefItem refItem =	 refMng.getItem(ins.getSecType()+ins.getSecMarket(),ins.getSecMarket(),ins.getSecurityCode());
				TaskArgument taskArg = new TaskArgument();
				taskArg.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
				taskArg.setType("type.googleapis.com/proto.instruction.TaskArgument");
				cms.tmx.http.base.AccountId accountId = new cms.tmx.http.base.AccountId();
				accountId.setCashAccntId(en.getAcc());//新版内部账户
				accountId.setSecAccntId(en.getSecAcc());
				taskArg.setAccountId(accountId);
				Instrument instrument = ins.getOrderDetail().getInstrument();
				// Sets the instrument obtained from the instruction's order detail to the fixed
				// application and market indicator values and to the reference item's level and
				// sub type before it is attached to the argument.
				instrument.setApplId("910");
				instrument.setMarketIndicator("COMMON_STOCK");
				instrument.setSecurityGroup(refItem.getLevelInfo());
				instrument.setSecuritySubType(refItem.getSubSecurityType());
				taskArg.setInstrument(instrument);
				// Maps the reference item's transfer method code to the service's match type
				// value.
				taskArg.setMatchType(MatchType.getMatchTypeByRefKey(refItem.getTransferMethodCode()).getValue());//匹配方式，参考refmng值
				taskArg.setOrderQty(en.getQuantity());
				taskArg.setPrice(en.getPrice());
				List<TaskArgument> args = new ArrayList<>(4);
				args.add(taskArg);
				
				execTask.setArgument(args);
				taskArg.setSide(Side.get(ins.getSide()));//订单方向
				req.getTask().add(execTask);
				// 下单
				insApi.execInstructionTask(req);
				// 下单成功信息输出
				result.incrementSuccessed();
				// 记录操作日志

				TaskLog log = new TaskLog();
				// The log targets the instruction's workflow entry, with the current user and the
				// common execute action.
				log.setWorkflowId(ins.getEntryId());
				log.setOpUser(baseApi.getBaseApi().getUserId());
				log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId);
				List<WorkflowTask> workflowTasks = ins.getWorkflowTasks();
				// Picks the first workflow node whose name contains "执行" and that permits the
				// execute action; if none matches, the log is sent without a node id or name.
				for (WorkflowTask workflowTask : workflowTasks) {
					Node node = workflowTask.getNode();
					if (node.getNodeName().contains("执行") && node.getPermissibleList().contains(
							WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)) {
						log.setNodeId(node.getNodeId());
						log.setNodeName(node.getNodeName());
						break;
					}
				}
				workflowApi.recordTaskLog(log);
			} catch (MException e) {
				// 下单异常
				result.incrementFailed("执行错误："+ e.getCode() + "：" + e.getMessage());
				logger.error("港股指令执行出错"+ e.getCode() + e.getMessage(), e);
			}
		}
		return result;
	}

	
	/**
	 * 提交订单
	 */
	public synchronized RespResult submitOrder() {
		// Each entrust is sent as its own order; a failure is logged and counted, then the next
		// entrust is tried.
		RespResult result = new RespResult();
		for (NewCcsSingleEntrust en : getEntrustList()) {
			try {
				hkOrder(en);
				result.incrementSuccessed();
			} catch (MException e) {
				logger.error(e, e);
				result.incrementFailed(e.getMessage());
			}
		}
		return result;
	}
	
	private void hkOrder(NewCcsSingleEntrust en) throws MException {
		// Builds a single order from the entrust: instrument fields, external cash and securities
		// accounts, investor, side, quantity, price and counter.
		NewOrdersSingle order = new NewOrdersSingle();
		order.setOpUser(baseApi.getHttpOpUser());
		Instrument inst = new Instrument();
		inst.setSecurityId(en.getSec());
		inst.setMarket(en.getMarket());
		inst.setMarketGroup(MarketUtils.getMarketGroup(en.getMarket()));
		inst.setSecurityType(en.getSecType());
		inst.setSymbol(en.getSecName());
		order.setInstrument(inst);
		order.setExtCashAccntId(en.getAcc());// 外部账户
		order.setExtSecAccntId(en.getSecAcc());
		order.setInvestorId(en.getInvestorId());
		// The order's account is the fund account's parent id, which getEntrustList copied onto
		// the entrust's fund account.
		order.setAccount(en.getFundAccount().getParentId());
		order.setSide(en.getSide());
		order.setOrderQty(en.getQuantity());
		order.setPrice(en.getPrice());
		order.setTif(48);// 当日有效
		order.setTradePlatformId(en.getFundAccount().getCounterId());
		order.setOrdType(en.getOrderType() + "");
		order.setExecMode(getExecMode());
		// Serialises the algorithm attachment as JSON; it reads the execution mode set just above,
		// so that call must come first.
		order.setAttachment(new Gson().toJson(getAttachment(order.getExecMode())));
		api.newOrdersSingle(order );
	}

	/**
	 * 下单类型
	 */
	private NewExecMode getExecMode() {
		// The raw algo type must contain '#', otherwise indexing part 1 throws; for raw "a#b" the
		// mode name is "b", while getEntrustList and getOrderAdvices read "a" as the order type.
		String ordType = param.getAlgoTypeNode().getRaw().split("#")[1];
		return new NewExecMode("3",ordType);
	}


	/**
	 * 获取算法参数
	 * Attachment 参数字符串化
	 */
	private Attachment getAttachment(NewExecMode mode) {
		Attachment attachment = new Attachment();
		attachment.setAlgorithmName(mode.getEmName());

		if (mode.getEmName().contains("POV")) {
			// The cast truncates the market percentage, so 12.7 becomes a participation rate of
			// 12; only mode names containing "POV" carry a rate.
			attachment.setParticipationRate((int) param.getMarketPercent());
		}
		// Start and end are both stamped with today's date, so the window always falls on the day
		// of submission.
		String startTime = packDateTime(param.getStartHour(), param.getStartMinute());
		attachment.setStartTime(startTime);
		String endTime = packDateTime(param.getEndHour(), param.getEndMinute());
		attachment.setEndTime(endTime);
		return attachment;
	}

	/**
	 * 打包: 当日日期 + 时:分:00
	 */
	public String packDateTime(int h, int ms) {
		// LocalDate's ISO text without dashes gives yyyyMMdd, so h=9 and ms=5 yield "yyyyMMdd
		// 09:05:00" with today's date.
		StringBuffer dateTime = new StringBuffer();
		dateTime.append(LocalDate.now().toString().replace("-", ""));
		dateTime.append(" ");
		dateTime.append(complement(h));
		dateTime.append(":");
		dateTime.append(complement(ms));
		dateTime.append(":00");
		return dateTime.toString();

	}

	/**
	 * 补零
	 */
	public String complement(Object obj) {
		// A value matching the pattern of at most one digit gets a leading zero, so 5 becomes "05"
		// while 12 stays "12".
		String str = obj.toString();
		if (StringUtils.patternCheck("[0-9]?", str)) {
			str = "0" + str;
		}
		return str;
	}

	/**
	 * 获取交易
	 */
	public List<NewCcsSingleEntrust> getEntrustList() {
		// Walks two levels of the tree: selected fund accounts under the root, then their selected
		// securities accounts with a non-zero count, making one entrust per such pair; e.g. a
		// selected account whose children hold 100 and 0 yields one entrust of 100.
		List<NewCcsSingleEntrust> enList = new LinkedList<>();
		for (TreeItem<CcsAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				NewCcsSingleEntrust en = ef.createNewCcsSingle(acc.getValue().getAcc().getExtAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());
				en.setFundAccount(acc.getValue().getAcc());
				en.setLevelInfo(baseModel.getMI().getRefItem().getLevelInfo());
				en.setMatchType(baseModel.getMI().getRefItem().getTransferMethodCode());
				en.setSecSubType(baseModel.getMI().getRefItem().getSubSecurityType());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.getFundAccount().setParentId(acc.getValue().getAcc().getParentId());
				// Sets acc to the fund account's new cash account id, which hkOrder and execute
				// read as the cash account.
				en.setAcc(acc.getValue().getAcc().getNewCashAccntId());
				en.setMarketIndicate("COMMON_STOCK");
				en.setApplId("800");
				en.setSide(String.valueOf(param.getSide()));
				long count = secAcc.getValue().getCount();
				en.setQuantity(count);
				en.setCanSell(secAcc.getValue().getCanSell());
				// 获取参数
				String ordType = param.getAlgoTypeNode().getRaw().split("#")[0];
				en.setOrderType(Integer.parseInt(ordType));
				en.setPrice(param.getPrice());
				en.setSec(param.getCode());
				en.setSecName(param.getName());
				en.setMarket(param.getMarket());
				en.setSecType(param.getType());

				enList.add(en);
			}
		}
		return enList;
	}
	
	/**
	 * 新建指令
	 * @throws MException 
	 */
	public List<NewInstructionReq> getOrderAdvices() throws MException {
		// Builds one instruction per selected fund account and lists every qualifying securities
		// account as a sub-account; declared to throw MException, which propagates out of
		// submitAdvice before anything is sent.
		List<NewInstructionReq> adviceList = new LinkedList<>();
		for (TreeItem<CcsAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			WorkflowTemplate workflowTemplate = baseModel.getWorkFlowAccountMap().get(acc.getValue().getAcc().getInvestId());
			// Accounts whose investor id has no workflow template are silently left out.
			if (workflowTemplate == null) {
				continue;
			}
			
			NewInstructionReq req = new NewInstructionReq();
	        Instruction<SimpleDetail> ins = new Instruction<>();
	        ins.setName(param.getName());
	        ins.setType("SimpleAlgoDetail");// 条件类型
	        ins.setFlowAttrId(workflowTemplate.getInstanceId());// 流程ID
	        ins.setProductId(acc.getValue().getAcc().getProductId());// 产品ID
	        // Cash freeze, securities freeze and auto approval each apply only when the template
	        // node's flag is exactly "1".
	        if ("1".equals(workflowTemplate.getNode().getFrozenCapital())) {
	        	ins.setDoFreezeCash();
	        }
	        if ("1".equals(workflowTemplate.getNode().getFrozenVouchers())) {
	        	ins.setDoFreezeSec();
	        }
	        if ("1".equals(workflowTemplate.getNode().getFastApprove())) {
	        	ins.setDoAutoApprove();
	        }
	        // Risk check is requested on every instruction regardless of the template.
	        ins.setDoRiskCheck();
	        SimpleDetail detail = new SimpleDetail();
	        detail.setType("type.googleapis.com/proto.instruction.SimpleDetail");
	        detail.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
	    	detail.setTif(TimeInForce.getValue(48));//有效指令
			Instrument instrument = new Instrument();
			instrument.setSecurityType(param.getType());
			instrument.setSecurityId(param.getCode());
			instrument.setSymbol(param.getName());
			instrument.setMarket(param.getMarket());
			instrument.setMarketGroup(MarketUtils.findMarketGrp(param.getMarket()));
			instrument.setSecurityGroup(baseModel.getMI().getRefItem().getLevelInfo());
			instrument.setSecuritySubType(baseModel.getMI().getRefItem().getSubSecurityType());
			instrument.setCurrencyId("HKD");// 港股币种
			instrument.setApplId("910");
			detail.setInstrument(instrument);
			NewExecMode execMode = getExecMode();
			// The instruction text carries the execution mode as JSON and the detail carries the
			// attachment built from that same mode.
			ins.setText(new Gson().toJson(execMode));
			detail.setAttachment(new Gson().toJson(getAttachment(execMode)));
			detail.setSide(Side.get(String.valueOf(param.getSide())));//买卖类型
			String ordType = param.getAlgoTypeNode().getRaw().split("#")[0];
			detail.setOrdType(OrdType.get(ordType));
			// Limit orders use the entered price; any other order type uses the current market
			// price.
			if (OrdType.ORD_TYPE_LIMIT.getValue().equals(ordType)){
				detail.setPrice(param.getPrice());
				detail.setPriceRestriction(2); // 指定价 (cstr_price_type_limited), as the instruction queries read a limit instruction's price
			} else {
				detail.setPrice(baseModel.getMI().getNowPrice());
			}

			// 每个证券包含的子账户信息
			List<AccntSecInfo> list = new ArrayList<>();
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				AccntSecInfo accntSecInfo = new AccntSecInfo();
				AccountId accountID = new AccountId();
				accountID.setCashAccntId(acc.getValue().getAcc().getNewCashAccntId());
				accountID.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				// 当前子账户的委托数量
				long orderQty = secAcc.getValue().getCount();
				accntSecInfo.setAccountId(accountID);
				accntSecInfo.setOrderQty(orderQty);
				// Order amount is quantity times the detail price, e.g. 200 shares at 3.5 gives
				// 700.0.
				accntSecInfo.setOrderAmount(orderQty * detail.getPrice());
				list.add(accntSecInfo);
			}
			detail.setAccntSecInfo(list);
	        ins.setDetail(detail);
	        req.setInstruction(ins);
			adviceList.add(req);
		}
		return adviceList;
	}
	
	/**
	 * 计算金额
	 */
	private double getMoney(AlgoParam item) {
		// Sides 70 and 71 are valued at par: count times par value; e.g. 5 on XSHG gives 5 × 1000
		// = 5000.
		switch (item.getSide()) {
		case 70:
		case 71:
			return item.getCount() * getParValue(item);
		}
		// XSHG bonds multiply count by price and by 10; other items use count times price.
		if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getType())) {
			return item.getCount() * item.getPrice() * 10.0;
		}
		return item.getCount() * item.getPrice();
	}
	/**
	 * 获取面值
	 */
	private int getParValue(AlgoParam item) {
		// XSHG uses ten times the base par value (1000); every other market uses 100.
		return item.getMarket().equals("XSHG") ? 10 * PAR_VALUE : PAR_VALUE;
	}
	
	/**
	 * Base par value shared by all instances.
	 */
	private static int PAR_VALUE = 100;

	/**
	 * Copies baseModel's reference item into param's market info before update applies the new
	 * parameter values.
	 */
	public void setParam(AlgoParam param) {
		this.param.getMI().setRefItem(this.baseModel.getMI().getRefItem());
		this.param.update(param);
	}

	public AlgoParam getParam() {
		return param;
	}


	/**
	 * Delegates to the algorithm parameters' minute property.
	 */
	public IntegerProperty minuteProperty() {
		return param.minuteProperty();
	}


	public final LongProperty countAlgoProperty() {
		return this.countAlgo;
	}


	public final long getCountAlgo() {
		return this.countAlgoProperty().get();
	}


	/**
	 * Changing the value fires onCountAlgoChange once initAlgo has registered its listener.
	 */
	public final void setCountAlgo(final long countAlgo) {
		this.countAlgoProperty().set(countAlgo);
	}



}
