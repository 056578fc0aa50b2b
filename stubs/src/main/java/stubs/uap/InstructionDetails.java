package stubs.uap;

import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.trade.PResourceService;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsOrder;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the instruction service's detail queries and the resource service behind the UAP
 * gateway (not the real services), answered from what UapBook keeps: a basket instruction's
 * securities or an adjust instruction's items (GetInsBasketAdviceReq, from the advice it was instructed with), the check of a
 * (mail) instruction's sells against the positions (CheckAvalidPositionReq: each item selling more
 * than the kept sub positions (SubPosition) of its sub security account hold available, with what
 * they hold), the positions of (mail) sub security accounts (GetSubSecAccntAvalidPositionReq: their kept sub
 * positions) and the resource
 * queries (GetResourcesReq by instruction or by resource id, GetResourceDetailsReq for one
 * resource's legs), and the workflows of an account or a portfolio (GetWorkflowAttrsReq: the request's
 * account_id is the workflow's accnt_id). Every kept instruction has a resource, id "R" and the instruction id; a basket
 * instruction's legs are its basket securities (an adjust one's its items, all available), each with its quantity, and what the kept basket
 * (list) orders that reference the instruction have ordered of it is no longer available (a regular
 * or block instruction's legs are the security accounts of its advice, less what the kept orders on its
 * resource ordered there, a cancelled or rejected one only what it filled); what the orders on the resource that are not done (filled, canceled,
 * rejected) have left is its leaves quantity (their amount at their prices its leaves amount), and once the workflow is all done its status follows
 * their fills (see status); it carries the legs' quantity as its expected quantity, what the orders ordered (a done one what it filled)
 * and their average price, what they filled, paid and their average fill price, the filled share of the expected quantity in
 * percent, and, once all of it filled, the time of its last fill as its end time. A new instruction is kept with its begin time (now, where it has none)
 * and with the descriptor (desc_id) of the workflow it was started on
 * (WorkflowAttr.workflow_desc_id, e.g. 8 for a mail instruction's), as the instruction service
 * fills it, and with an entry id (its number) where it has none; an adjust instruction's items are kept apart
 * from its details, which its queries answer without them (the items have a query of their own). Where that workflow has a step
 * after the one the instruction entered it on, the instruction waits at that step: its
 * transfer_info lists the step's actions, the bits of its enable_action (bit n - 1 for action n,
 * as the workflow screens' step defaults set them: 12 approve 3 and reject 4 at an approval step,
 * 24 reject 4 and execute 5 at an execute step), and its status is in approval (5) at a step
 * offering approval, distributing (17) at one offering distribution (15, 分发), else awaiting order (2). A DoActionReq of one of those actions on its entry
 * id moves it on: approve or execute to the next step, or, after the last one, the workflow ends
 * all done (9); reject ends it denied (6); an ended workflow has its end time, no actions and the
 * acting post as its last post (which may go on executing it from its resource, InstructionMng).
 * Each action, and the submit of a new instruction (its action, 21 下达指令), is kept as a transfer log
 * (step, action name, user and post, time, remark), which GetTransferLogReq lists for the instruction.
 */
final class InstructionDetails {
	private final UapBook book;
	/** the adjust instructions' items as sent, by instruction id */
	private final Map<String, List<PInstruction.AdjustPosSecInst>> adjusted = new ConcurrentHashMap<>();

	InstructionDetails(UapBook book) {
		this.book = book;
	}

	/** The answer to a basket advice or resource query; null for any other request. */
	Message answer(Message req) throws InvalidProtocolBufferException {
		if (req instanceof PInstructionManagement.GetInsBasketAdviceReq) {
			PInstructionManagement.GetInsBasketAdviceReq r = (PInstructionManagement.GetInsBasketAdviceReq) req;
			PInstruction.Instruction ins = instruction(r.getInstructionId());
			List<PInstruction.BasketSecurityInst> items = ins == null ? List.of() : items(ins, null);
			List<PInstruction.BasketSecurityInst> shown = ListOrders.slice(items, r.getPage());
			List<PInstruction.AdjustPosSecInst> adjust = ins == null ? List.of() : adjusts(ins);
			List<PInstruction.AdjustPosSecInst> adjusts = ListOrders.slice(adjust, r.getPage());
			return PInstructionManagement.GetInsBasketAdviceResp.newBuilder()
					.setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK)).addAllBasketSecurityInst(shown).addAllAdjustPosInst(adjusts)
					.setPage(ListOrders.answered(r.getPage(), shown.size() + adjusts.size(), items.size() + adjust.size())).build();
		}
		if (req instanceof PInstructionManagement.CheckAvalidPositionReq) {
			PInstructionManagement.CheckAvalidPositionResp.Builder resp = PInstructionManagement.CheckAvalidPositionResp
					.newBuilder().setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK));
			for (PInstructionManagement.CheckItem item : ((PInstructionManagement.CheckAvalidPositionReq) req).getCheckItemList()) {
				double avail = avail(item);
				if (item.getOrderQty() > avail) {
					resp.addCheckResult(PInstructionManagement.CheckResult.newBuilder().setMarket(item.getMarket())
							.setSecurityId(item.getSecurityId()).setSecurityType(item.getSecurityType())
							.setOrderQty((int) item.getOrderQty()).setAvalidPos((int) avail));
				}
			}
			return resp.build();
		}
		if (req instanceof PInstructionManagement.GetSubSecAccntAvalidPositionReq) { // the kept sub positions of the asked sub security accounts
			PInstructionManagement.GetAvalidPositionResp.Builder resp = PInstructionManagement.GetAvalidPositionResp.newBuilder()
					.setOpStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK));
			for (Message m : book.list(PPositionService.SubPosition.getDescriptor().getFullName())) {
				PPositionService.SubPosition p = (PPositionService.SubPosition) m;
				if (((PInstructionManagement.GetSubSecAccntAvalidPositionReq) req).getSubSecAccntsList().contains(p.getSubSecAccntId())) {
					resp.addResults(PInstructionManagement.GetPositionResult.newBuilder().setMarket(p.getMarket())
							.setSecurityId(p.getInstrument()).setSecurityType(p.getSecurityType()).setSubSecAccntId(p.getSubSecAccntId()));
				}
			}
			return resp.build();
		}
		if (req instanceof PResourceService.GetResourcesReq) {
			PResourceService.GetResourcesResp.Builder resp = PResourceService.GetResourcesResp.newBuilder()
					.setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK));
			for (PResourceService.ResourceMeta meta : ((PResourceService.GetResourcesReq) req).getMetaList()) {
				PInstruction.Instruction ins = instruction(meta.getReference().isEmpty()
						? meta.getResourceId().replaceFirst("^R", "") : meta.getReference());
				if (ins != null) {
					resp.addResource(resource(ins));
				}
			}
			return resp.setPage(PBase.Page.newBuilder().setStartRow(1).setPageSize(resp.getResourceCount())
					.setTotalRow(resp.getResourceCount())).build();
		}
		if (req instanceof PWorkflow.GetWorkflowAttrsReq) { // asked by account_id, kept under accnt_id
			PWorkflow.GetWorkflowAttrsReq r = (PWorkflow.GetWorkflowAttrsReq) req;
			PWorkflow.GetWorkflowAttrsResp.Builder resp = PWorkflow.GetWorkflowAttrsResp.newBuilder()
					.setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK));
			for (Message m : book.list(PWorkflow.WorkflowAttr.getDescriptor().getFullName())) {
				PWorkflow.WorkflowAttr w = (PWorkflow.WorkflowAttr) m;
				if ((r.getAccountId().isEmpty() || r.getAccountId().equals(w.getAccntId()))
						&& (r.getPortfolioId().isEmpty() || r.getPortfolioId().equals(w.getPortfolioId()))) {
					resp.addAttr(w);
				}
			}
			return resp.build();
		}
		if (req instanceof PInstructionManagement.GetTransferLogReq) { // the kept logs of the instruction
			PInstructionManagement.GetTransferLogResp.Builder resp = PInstructionManagement.GetTransferLogResp.newBuilder()
					.setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK));
			for (Message m : book.list(PInstructionManagement.TransferLog.getDescriptor().getFullName())) {
				if (((PInstructionManagement.TransferLog) m).getInstructionId().equals(((PInstructionManagement.GetTransferLogReq) req).getInstrutionId())) {
					resp.addTransferLog((PInstructionManagement.TransferLog) m);
				}
			}
			return resp.build();
		}
		if (req instanceof PWorkflow.DoActionReq) {
			act((PWorkflow.DoActionReq) req);
			return null; // answered with its status as any other request
		}
		if (req instanceof PResourceService.GetResourceDetailsReq) {
			PResourceService.GetResourceDetailsReq r = (PResourceService.GetResourceDetailsReq) req;
			PResourceService.GetResourceDetailsResp.Builder resp = PResourceService.GetResourceDetailsResp.newBuilder()
					.setStatus(PBase.OpStatus.newBuilder().setStatus(UapBook.OK));
			PInstruction.Instruction ins = instruction(r.getResourceId().replaceFirst("^R", ""));
			if (ins == null || !r.getResourceId().startsWith("R")) {
				return resp.setPage(PBase.Page.newBuilder().setStartRow(1)).build(); // no such resource: no legs
			}
			PResource.ResourceDetails.Builder details = PResource.ResourceDetails.newBuilder()
					.setPortfolioId(ins.getPortfolioId());
			List<PResource.LegDetails> legs = legs(ins, details);
			List<PResource.LegDetails> shown = ListOrders.slice(legs, r.getPage()); // the total counts them all
			return resp.setResource(resource(ins)).setDetails(details.addAllLeg(shown))
					.setPage(ListOrders.answered(r.getPage(), shown.size(), legs.size())).build();
		}
		return null;
	}

	/**
	 * A new instruction (no transfer info yet) with its workflow's descriptor, an entry id and the
	 * step that follows the one it entered on (see the class comment); any other record as it is.
	 */
	Message described(Message m) {
		if (!(m instanceof PInstruction.Instruction) || ((PInstruction.Instruction) m).hasTransferInfo()) {
			return m;
		}
		PInstruction.Instruction.Builder ins = ((PInstruction.Instruction) m).toBuilder();
		PInstruction.AdjustPosAlgoOrderAdvice adjust = null;
		try {
			adjust = ins.getDetails().is(PInstruction.AdjustPosAlgoOrderAdvice.class) ? ins.getDetails().unpack(PInstruction.AdjustPosAlgoOrderAdvice.class) : null;
		} catch (InvalidProtocolBufferException e) {
			// not an adjust advice
		}
		if (adjust != null && adjust.getAdjustPosSecInstCount() > 0) { // its items, asked apart (GetInsBasketAdviceReq), not in its details
			adjusted.put(ins.getInstructionId(), adjust.getAdjustPosSecInstList());
			ins.setDetails(Any.pack(adjust.toBuilder().clearAdjustPosSecInst().build()));
		}
		if (ins.getBeginTime().isEmpty()) { // begun now, as the history query and the detail models parse it
			ins.setBeginTime(now());
		}
		PWorkflow.WorkflowAttr flow = flow(ins.getFlowAttrId());
		if (flow == null) {
			return ins.build();
		}
		ins.setDescId(ins.getDescId() != 0 ? ins.getDescId() : flow.getWorkflowDescId());
		if (ins.getEntryId() == 0 && ins.getInstructionId().matches("\\d+")) {
			ins.setEntryId(Long.parseLong(ins.getInstructionId()));
		}
		PWorkflow.StepAttr next = next(flow, ins.getStepAttrId());
		return next != null ? at(ins, flow, next) : ins.build();
	}

	/** The kept workflow of the id; null for none. */
	private PWorkflow.WorkflowAttr flow(String workflowAttrId) {
		for (Message w : book.list(PWorkflow.WorkflowAttr.getDescriptor().getFullName())) {
			if (((PWorkflow.WorkflowAttr) w).getWorkflowAttrId().equals(workflowAttrId) && !workflowAttrId.isEmpty()) {
				return (PWorkflow.WorkflowAttr) w;
			}
		}
		return null;
	}

	/** The step of the workflow that follows the step of the id (by step_desc_id); null after the last or for none. */
	private static PWorkflow.StepAttr next(PWorkflow.WorkflowAttr flow, String stepAttrId) {
		PWorkflow.StepAttr step = flow.getStepList().stream().filter(s -> s.getStepAttrId().equals(stepAttrId)).findFirst()
				.orElse(null);
		if (step == null) {
			return null;
		}
		PWorkflow.StepAttr next = null;
		for (PWorkflow.StepAttr s : flow.getStepList()) {
			if (s.getStepDescId() > step.getStepDescId() && (next == null || s.getStepDescId() < next.getStepDescId())) {
				next = s;
			}
		}
		return next;
	}

	/** The instruction waiting at the step: the step's actions and the status they make. */
	private static PInstruction.Instruction at(PInstruction.Instruction.Builder ins, PWorkflow.WorkflowAttr flow,
			PWorkflow.StepAttr step) {
		PInstruction.TransferInfo.Builder t = PInstruction.TransferInfo.newBuilder().setInstructionId(ins.getInstructionId())
				.setEntryId(ins.getEntryId()).setWorkflowAttrId(flow.getWorkflowAttrId()).setCurrentStepId(step.getStepDescId());
		for (int action = 1; action < Integer.SIZE; action++) {
			if ((step.getEnableAction() & 1 << (action - 1)) != 0) {
				t.addActionInfo(PInstruction.ActionInfo.newBuilder().setActionId(action)
						.setActionName(BsDict.INSTRUCTION_TYPE_MAP.getOrDefault(String.valueOf(action), "")));
			}
		}
		boolean approval = (step.getEnableAction() & 1 << (MxDict.WORKFLOW_APPROVE - 1)) != 0;
		boolean distribute = (step.getEnableAction() & 1 << (BsDict.INST_OPRT_TYPE_DISTRIBUTE - 1)) != 0;
		return ins.setStepAttrId(step.getStepAttrId()).setTransferInfo(t).setStatusValue(approval ? 5
				: distribute ? Integer.parseInt(BsDict.INSTRUCTION_STATUS_DISTRIBUTING) : 2).build();
	}

	/** Moves the instruction waiting for the action on its entry id on (see the class comment). */
	private void act(PWorkflow.DoActionReq req) {
		List<Message> kept = book.list(PInstruction.Instruction.getDescriptor().getFullName());
		for (Message m : kept) {
			PInstruction.Instruction ins = (PInstruction.Instruction) m;
			if (ins.getEntryId() != req.getEntryId() || ins.getTransferInfo().getActionInfoList().stream()
					.noneMatch(a -> a.getActionId() == req.getActionId())) {
				continue;
			}
			log(ins.getInstructionId(), ins.getStepAttrId(), req.getActionId(), req.getOpUser(), req.getRemark());
			PInstruction.Instruction.Builder b = ins.toBuilder();
			PWorkflow.WorkflowAttr flow = flow(ins.getFlowAttrId());
			PWorkflow.StepAttr next = flow == null ? null : next(flow, ins.getStepAttrId());
			if (next != null && req.getActionId() != MxDict.WORKFLOW_REJECT) {
				kept.set(kept.indexOf(m), at(b, flow, next));
				return;
			}
			// the end of the workflow: denied on a reject, else all done by the acting post
			b.getTransferInfoBuilder().clearActionInfo();
			kept.set(kept.indexOf(m), b.setStatusValue(req.getActionId() == MxDict.WORKFLOW_REJECT ? 6 : 9)
					.setEndTime(now())
					.setLastPostId(req.getOpUser().getPostId()).build());
			return;
		}
	}

	/** Keeps the transfer log of an action (by its dictionary name) on the instruction at the step, by the user, with the remark. */
	void log(String instructionId, String step, int action, PBase.OpUser user, String remark) {
		book.keep(PInstructionManagement.TransferLog.newBuilder().setInstructionId(instructionId).setStepDesc(step)
				.setActionName(BsDict.INSTRUCTION_TYPE_MAP.getOrDefault(String.valueOf(action), "")).setCaller(user.getUserId())
				.setPostId(user.getPostId()).setTime(now()).setIp(user.getIp()).setMac(user.getMac()).setInfo(remark).build());
	}

	/** The time now as the instruction service writes an instruction's begin and end times. */
	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
	}

	private PInstruction.Instruction instruction(String id) {
		for (Message m : book.list(PInstruction.Instruction.getDescriptor().getFullName())) {
			if (((PInstruction.Instruction) m).getInstructionId().equals(id) && !id.isEmpty()) {
				return (PInstruction.Instruction) m;
			}
		}
		return null;
	}

	private PResource.Resource resource(PInstruction.Instruction ins) throws InvalidProtocolBufferException {
		double qty = 0;
		double left = 0;
		for (PResource.LegDetails leg : legs(ins, PResource.ResourceDetails.newBuilder())) {
			qty += leg.getOrderQty();
			left += leg.getAvailOrderQty();
		}
		double filled = 0;
		double open = 0; // what the orders not yet done have left
		double ordered = 0; // what they ordered, a done one only what it filled (as the legs count it)
		double priced = 0; // that at their prices
		double paid = 0; // their fills at their fill prices
		double amount = 0; // what their fills paid
		double openAmt = 0; // what the orders not yet done have left, at their prices
		List<String> orders = new ArrayList<>();
		for (Message m : book.list(POrderService.SingleOrder.getDescriptor().getFullName())) {
			POrderService.SingleOrder o = (POrderService.SingleOrder) m;
			if (o.getResourceId().equals("R" + ins.getInstructionId())) {
				double q = UapBook.done(o) ? o.getCumQty() : o.getOrderQty(); // a done one has nothing left
				filled += o.getCumQty();
				open += q - o.getCumQty();
				ordered += q;
				priced += q * o.getPrice();
				paid += o.getCumQty() * o.getAvgPx();
				amount += o.getTradeAmount();
				openAmt += CcsOrder.calAmountByMarketAndSecType(o.getInstrument().getMarket(), o.getInstrument().getSecurityType(), q - o.getCumQty(), o.getPrice());
				orders.add(o.getOrderId());
			}
		}
		int status = status(ins, qty, left, filled);
		String end = ""; // all filled: the time of its last fill
		for (Message m : status == Integer.parseInt(BsDict.INSTRUCTION_STATUS_TRADEDONE)
				? book.list(POrderService.Execution.getDescriptor().getFullName()) : List.<Message>of()) {
			POrderService.Execution e = (POrderService.Execution) m;
			end = orders.contains(e.getOrderId()) && e.getExecDatetime().compareTo(end) > 0 ? e.getExecDatetime() : end;
		}
		return PResource.Resource.newBuilder().setResourceId("R" + ins.getInstructionId())
				.setReference(ins.getInstructionId()).setTypeValue(ins.getType()).setStatusValue(status)
				.setAvailOrderQty((long) left).setLeavesQty(open).setTotalExpectationQty((long) qty).setOrderQty((long) ordered)
				.setCumQty((long) filled).setRatio(qty > 0 ? filled / qty * 100 : 0).setTradeAmount(amount)
				.setAvgPx(filled > 0 ? paid / filled : 0).setOrderAvg(ordered > 0 ? priced / ordered : 0)
				.setLeavesAmt(String.valueOf(openAmt)).setEndTime(end).build();
	}

	/**
	 * The resource's status: its instruction's while the workflow runs; once it is all done (9), the
	 * dictionary's (instruction_status) state of its orders: 2 awaiting order while none is placed,
	 * 4 done once the orders on the resource have filled the whole quantity, else 3 executing.
	 */
	private static int status(PInstruction.Instruction ins, double qty, double left, double filled) {
		if (ins.getStatusValue() != Integer.parseInt(BsDict.INSTRUCTION_STATUS_ALLDONE)) {
			return ins.getStatusValue();
		}
		return Integer.parseInt(left >= qty ? BsDict.INSTRUCTION_STATUS_ALLOCATED
				: qty > 0 && filled >= qty ? BsDict.INSTRUCTION_STATUS_TRADEDONE : BsDict.INSTRUCTION_STATUS_EXECUTING);
	}

	/**
	 * The legs of a basket instruction (its basket id set on the details), or of a regular or block one
	 * (a single order or trade capture report advice: one a security account, less what the kept orders
	 * on its resource ordered on that account (a portfolio's: on its sub fund account), a cancelled or rejected one only what it filled); none for other ones.
	 */
	private List<PResource.LegDetails> legs(PInstruction.Instruction ins, PResource.ResourceDetails.Builder details)
			throws InvalidProtocolBufferException {
		List<PResource.LegDetails> legs = new ArrayList<>();
		PInstruction.SingleOrderAdvice advice = ins.getDetails().is(PInstruction.SingleOrderAdvice.class)
				? ins.getDetails().unpack(PInstruction.SingleOrderAdvice.class) : null;
		if (ins.getDetails().is(PInstruction.TradeCaptureReportAdvice.class)) { // a block one: the same legs
			PInstruction.TradeCaptureReportAdvice t = ins.getDetails().unpack(PInstruction.TradeCaptureReportAdvice.class);
			advice = PInstruction.SingleOrderAdvice.newBuilder().setSecurityId(t.getSecurityId()).setSecurityName(t.getSecurityName())
					.setMarket(t.getMarket()).setSecurityType(t.getSecurityType()).setAccntLevel(t.getAccntLevel())
					.setSide(t.getSide()).addAllAccntSecInfo(t.getAccntSecInfoList()).build();
		}
		if (advice != null) {
			boolean sub = advice.getAccntLevel() == PBase.AccntLevel.ACCNT_LEVEL_SUB;
			for (PInstruction.AccntSecInfo a : advice.getAccntSecInfoList()) {
				double ordered = 0;
				for (Message m : book.list(POrderService.SingleOrder.getDescriptor().getFullName())) {
					POrderService.SingleOrder o = (POrderService.SingleOrder) m;
					// at the sub level, the order's sub fund account (in its extra) is the leg's
					String on = sub && o.getObject().is(PCcsExtra.CcsSingleOrderExtra.class)
							? o.getObject().unpack(PCcsExtra.CcsSingleOrderExtra.class).getSubAccntId() : o.getExtSecAccntId();
					if (o.getResourceId().equals("R" + ins.getInstructionId()) && on.equals(sub ? a.getAccntId() : a.getSecAccntId())) {
						ordered += UapBook.done(o) ? o.getCumQty() : o.getOrderQty();
					}
				}
				PResource.LegDetails.Builder leg = PResource.LegDetails.newBuilder().setInstrument(PComponent.Instrument
						.newBuilder().setSecurityId(advice.getSecurityId()).setSymbol(advice.getSecurityName())
						.setMarket(advice.getMarket()).setSecurityType(advice.getSecurityType())).setSideValue(advice.getSide())
						.setOrderQty(a.getOrderQty()).setExpectationQty(a.getOrderQty())
						.setAvailOrderQty(Math.max(a.getOrderQty() - ordered, 0)).setLeavesQty(ordered);
				legs.add((sub ? leg.setSubAccntId(a.getAccntId()).setSubSecAccntId(a.getSecAccntId())
						: leg.setExtAccntId(a.getAccntId()).setExtSecAccntId(a.getSecAccntId())).build());
			}
		}
		for (PInstruction.BasketSecurityInst s : items(ins, details)) {
			double ordered = ordered(ins.getInstructionId(), s);
			legs.add(PResource.LegDetails.newBuilder().setInstrument(PComponent.Instrument.newBuilder()
					.setSecurityId(s.getSecurityId()).setSymbol(s.getSymbol()).setMarket(s.getMarket())
					.setSecurityType(s.getSecurityType())).setSideValue(s.getSide()).setOrderQty(s.getOrderQty())
					.setExpectationQty(s.getOrderQty()).setAvailOrderQty(Math.max(s.getOrderQty() - ordered, 0))
					.setLeavesQty(ordered).setExtAccntId(s.getExtAccntId()).setExtSecAccntId(s.getExtSecAccntId())
					.setSubAccntId(s.getSubAccntId()).setSubSecAccntId(s.getSubSecAccntId()).build());
		}
		for (PInstruction.AdjustPosSecInst a : adjusts(ins)) { // an adjust one's: each item's buy (else sell) quantity, all of it available
			long qty = a.getBuyOrderQty() != 0 ? a.getBuyOrderQty() : a.getSellOrderQty();
			legs.add(PResource.LegDetails.newBuilder().setInstrument(PComponent.Instrument.newBuilder().setSecurityId(a.getSecurityId())
					.setSymbol(a.getSymbol()).setMarket(a.getMarket()).setSecurityType(a.getSecurityType())).setSideValue(a.getBuyOrderQty() != 0 ? 49 : 50)
					.setOrderQty(qty).setExpectationQty(qty).setAvailOrderQty(qty).setExtAccntId(a.getExtAccntId()).setExtSecAccntId(a.getExtSecAccntId())
					.setSubAccntId(a.getSubAccntId()).setSubSecAccntId(a.getSubSecAccntId()).build());
		}
		return legs;
	}

	/**
	 * The securities of a basket (or basket algorithm) instruction's advice, its basket id set on the
	 * details where given; none for other instructions.
	 */
	private static List<PInstruction.BasketSecurityInst> items(PInstruction.Instruction ins,
			PResource.ResourceDetails.Builder details) throws InvalidProtocolBufferException {
		if (ins.getDetails().is(PInstruction.BasketOrderAdvice.class)) {
			PInstruction.BasketOrderAdvice advice = ins.getDetails().unpack(PInstruction.BasketOrderAdvice.class);
			if (details != null) {
				details.setBasketId(advice.getBasketId());
			}
			return advice.getBasketSecurityInstList();
		}
		if (ins.getDetails().is(PInstruction.BasketAlgoOrderAdvice.class)) {
			PInstruction.BasketAlgoOrderAdvice advice = ins.getDetails().unpack(PInstruction.BasketAlgoOrderAdvice.class);
			if (details != null) {
				details.setBasketId(advice.getBasketId());
			}
			return advice.getBasketSecurityInstList();
		}
		return List.of();
	}

	/** An adjust instruction's items: those of its advice, as sent (kept apart, see described); none for other instructions. */
	private List<PInstruction.AdjustPosSecInst> adjusts(PInstruction.Instruction ins) {
		return adjusted.getOrDefault(ins.getInstructionId(), List.of());
	}

	/** The available quantity of the item's security in the kept positions of its sub security account. */
	private double avail(PInstructionManagement.CheckItem item) throws InvalidProtocolBufferException {
		double avail = 0;
		for (Message m : book.list(PPositionService.SubPosition.getDescriptor().getFullName())) {
			PPositionService.SubPosition p = (PPositionService.SubPosition) m;
			if (p.getSubSecAccntId().equals(item.getSubSecAccntId()) && p.getInstrument().equals(item.getSecurityId())
					&& p.getMarket().equals(item.getMarket()) && p.getObject().is(PCcsExtra.CcsSubPositionExtra.class)) {
				avail += p.getObject().unpack(PCcsExtra.CcsSubPositionExtra.class).getPosition().getAvail();
			}
		}
		return avail;
	}

	/** What the kept list orders on the instruction ordered of the security on its account. */
	private double ordered(String instructionId, PInstruction.BasketSecurityInst s) {
		double qty = 0;
		for (Message m : book.list(POrderService.ListOrder.getDescriptor().getFullName())) {
			POrderService.ListOrder order = (POrderService.ListOrder) m;
			for (POrderService.ListOrderLeg leg : order.getLegsList()) {
				if (order.getReference().equals(instructionId) && leg.getInstrument().getSecurityId().equals(s.getSecurityId())
						&& leg.getInstrument().getMarket().equals(s.getMarket())
						&& leg.getSubSecAccntId().equals(s.getSubSecAccntId())) {
					qty += leg.getOrderQty();
				}
			}
		}
		return qty;
	}
}
