/*
 * Loads margin trading instructions for a set of fund accounts and prepares them for display.
 * query builds one instruction request from the accounts' new cash account IDs. It wraps each
 * returned instruction in an ObSimpleInstruction that carries its creator's name, then passes the
 * whole list to getWorkflow. getWorkflow fetches the current workflow tasks for all entry IDs in
 * one call and copies them onto each instruction. transferField then runs for every instruction,
 * whether or not it has tasks, and derives the step flags, owner text, filled quantity and price
 * text.
 */
package cms.tmx.margin.model.xt;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.instruction.dto.GetInstructionsReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.workflow.api.WorkflowServiceApi;
import cms.tmx.http.workflow.dto.WorkflowTaskListNew;
import cms.tmx.http.workflow.dto.WorkflowTaskNew;
import cms.tmx.query.current.mng.NeeqInstructionMng;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 融资融券信息管理中心
 * 
 */
@Creatable
@Singleton
public class MarginInstructionMng extends NeeqInstructionMng {
	/**
	 * Workflow service that getWorkflow uses for its single batched current-task lookup.
	 */
	@Inject
	private WorkflowServiceApi api;

	/**
	 * An MException from one instruction is caught and logged, so the rest of the list is still
	 * processed. An instruction with no entry ID, or with no entry in the response, still goes
	 * through transferField with whatever tasks it already holds.
	 */
	@Override
	protected void getWorkflow(final List<ObSimpleInstruction> instructionList) throws MException {

		// Entry IDs are gathered in list order, nulls included, so one remote call covers the
		// whole batch.
		final List<String> workflowIds = instructionList.stream().map(item -> item.getEntryId()).collect(Collectors.toList());
		final Map<String, WorkflowTaskListNew> workflowCurrentTasks = api.getWorkflowCurrentTasksNew(workflowIds);
		for (final ObSimpleInstruction ins : instructionList) {
			try {
				if ((ins.getEntryId() == null) || workflowCurrentTasks.get(ins.getEntryId()) == null) {
					transferField(ins);
					continue;
				}
				ins.setCanCancel(workflowCurrentTasks.get(ins.getEntryId()).isCanCancel());
				final List<WorkflowTaskNew> taskList = workflowCurrentTasks.get(ins.getEntryId()).getTaskList();

				final List<WorkflowTask> list = new LinkedList<>();

				// Each new-style task is copied field by field into the WorkflowTask and Node
				// shape that fillTask accepts; the node's base process ID becomes its process ID.
				for (final WorkflowTaskNew newTask : taskList) {
					final WorkflowTask task = new WorkflowTask();
					task.setComments(newTask.getComments());
					task.setPermissibleList(newTask.getPermissibleList());
					task.setTaskId(newTask.getTaskId());
					task.setTaskName(newTask.getTaskName());
					task.setWorkflowId(newTask.getWorkflowId());
					final Node node = new Node();
					node.setDistributionType(newTask.getNode().getDistributionType());
					node.setFastApprove(newTask.getNode().getFastApprove());
					node.setFrozenCapital(newTask.getNode().getFrozenCapital());
					node.setFrozenVouchers(newTask.getNode().getFrozenVouchers());
					node.setInstanceId(newTask.getNode().getInstanceId());
					node.setNodeId(newTask.getNode().getNodeId());
					node.setNodeName(newTask.getNode().getNodeName());
					node.setOrderType(newTask.getNode().getOrderType());
					node.setPermissibleList(newTask.getNode().getPermissibleList());
					node.setProcessId(newTask.getNode().getBaseProcessId());
					node.setSendOa(newTask.getNode().getSendOa());
					node.setSeq(newTask.getNode().getSeq());
					task.setNode(node);
					list.add(task);
				}
				// 填充任务列表
				ins.fillTask(list);
				// Runs after fillTask so that the step flags below come from the tasks just
				// filled.
				transferField(ins);
			}
			catch (final MException e) {
				logger.error(ins.getId() + " 信息转换出错：", e);
			}
		}
	}

	/**
	 * Returns an empty list without any remote call when the account list is null or empty. It
	 * also returns an empty list when the service returns null. Otherwise the list follows the
	 * service's order and has already been enriched by getWorkflow.
	 */
	public List<ObSimpleInstruction> query(final List<FundAccount> list, final String marketGrp) throws MException {

		final List<ObSimpleInstruction> instructionList = new ArrayList<>();
		if ((list != null) && !list.isEmpty()) {

			final GetInstructionsReq req = new GetInstructionsReq();
			req.setMarketGroup(marketGrp);
			// Every request made here carries this same fixed application ID.
			req.setApplId("760");
			final List<String> extCashAccntIds = list.stream().map(item -> item.getNewCashAccntId()).collect(Collectors.toList());

			req.setExtCashAccntId(extCashAccntIds);
			final List<Instruction<?>> instructions = ins.getInstructions(req);
			if (instructions == null) {
				return instructionList;
			}
			for (final Instruction<?> instruction : instructions) {
				final ObSimpleInstruction obIns = new ObSimpleInstruction();
				// 获取用户名称
				instruction.setCreatorName(userService.getCreditUserName(instruction.getCreator()).get());
				obIns.update(instruction);
				instructionList.add(obIns);
			}

			getWorkflow(instructionList);
			return instructionList;
		}
		else {
			return instructionList;
		}
	}

	/**
	 * Flags are only ever set to true here. A task whose permissions include the common execute
	 * action marks an order step; otherwise a task containing "2" or "6" marks an approve step.
	 * Across several tasks, both flags can end up set.
	 */
	@Override
	protected void transferField(final ObSimpleInstruction ins) throws MException {
		final List<WorkflowTask> workflowTasks = ins.getWorkflowTasks();
		for (final WorkflowTask workflowTask : workflowTasks) {
			if (workflowTask.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)) {
				ins.setIsOrderStep(true);
			}
			else if (workflowTask.getPermissibleList().contains("2") || workflowTask.getPermissibleList().contains("6")) {
				ins.setIsApproveStep(true);
			}
		}

		// Without order detail only the step flags are set, and the owner, quantity and price text
		// stay as they were.
		if (ins.getOrderDetail() == null) {
			return;
		}
		final String marketGrp = MarketUtils.getMarketGroup(ins.getSecMarket());

		// 根据现金账户设置委托名称

		if (!ins.getOrderDetail().getAccntSecInfo().isEmpty()) {
			// Only the first account entry is used. If no fund account is found the investor ID
			// stays empty, so product "P" shows as "P()"; with investor 123 it shows "P(123)". No
			// owner text is set when there is no product ID.
			final AccountId accountId = ins.getOrderDetail().getAccntSecInfo().get(0).getAccountId();
			final FundAccount fundAcc = fundService.getFundAccountNew(accountId.getCashAccntId(), marketGrp);
			String investorId = "";
			if (fundAcc != null) {
				investorId = fundAcc.getInvestId();
			}
			if ((ins.getProductId() != null) && !ins.getProductId().isEmpty()) {
				ins.setBelongTo(productService.getProductDetailFromCache(ins.getProductId()).getName() + "(" + investorId + ")");
			}
		}

		// Filled quantity is amount divided by average price, e.g. 1000 / 12.5 = 80. A zero
		// average price yields 0 instead of dividing by zero.
		if (ins.getAvgPx() != 0) {
			ins.setCumQty(ins.getCumAmount() / ins.getAvgPx());
		}
		else {
			ins.setCumQty((double) 0);
		}

		// Handicap orders take precedence over the order type. The stored level is reduced by 11
		// in place, so 12 becomes 1, and that reduced value stays in the detail and serves as the
		// dictionary key. The order type is then set to undefined.
		if (ins.getOrderDetail().getPlateLevels() != 0) {

			// 是盘口委托
			ins.getOrderDetail().setPlateLevels(ins.getOrderDetail().getPlateLevels() - 11);
			ins.setInsPriceStr("盘口-" + dictMap.get("instr_handicap", ins.getOrderDetail().getPlateLevels()));
			ins.getOrderDetail().setOrdType(OrdType.ORD_TYPE_UNDEFINED);
		}
		else if ("49".equals(ins.getOrderDetail().getOrdType().getValue())) {
			// 市价
			if (ins.getOrderDetail().getTif() != null) {

				// Price text appears only when a time-in-force is present. The dictionary key is
				// built from the time-in-force, the maximum price levels and the security market.
				final String neeqMarketPriceType = MarketUtils.getNormalMarketPriceType(
						ins.getOrderDetail().getTif().getValue(), ins.getOrderDetail().getMaxPriceLevels(),
						ins.getSecMarket());
				ins.setInsPriceStr("市价-" + dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, neeqMarketPriceType));
			}
		}
		else if ("50".equals(ins.getOrderDetail().getOrdType().getValue())) {
			// 限价
			if (ins.getOrderDetail().getPrice() > 0 && !"3".equals(Integer.toString(ins.getOrderDetail().getPriceRestriction()))) {
				// With a positive price and a restriction other than 3, the label is followed by
				// the price passed through StringUtils.toStr with argument 3. Otherwise only the
				// restriction label is shown.
				ins.setInsPriceStr(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderDetail().getPriceRestriction()) + "-"
						+ StringUtils.toStr(ins.getOrderDetail().getPrice(), 3));
			}
			else {
				ins.setInsPriceStr(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderDetail().getPriceRestriction()));
			}
		}
		else if ("80".equals(ins.getOrderDetail().getOrdType().getValue())) {
			// The price is appended with Java's default double-to-string conversion, not the
			// formatting used in the limit branch.
			ins.setInsPriceStr("盘后固定价-" + ins.getOrderDetail().getPrice());
		}
		// Pledge-in and pledge-out instructions always end with empty price text, whichever branch
		// ran above.
		if ((MarketIndicator.KCREDIT_PLEGDE_IN.getDesc().equals(ins.getMarketIndicate()))
				|| (MarketIndicator.KCREDIT_PLEGDE_OUT.getDesc().equals(ins.getMarketIndicate()))) {
			ins.setInsPriceStr("");
		}
	}
}
