/*
 * Keeps a shared list of top-speed instructions in step with the server and drives one-click
 * execution and cancellation of them. Pushed TopSpeedInstructionReport events are merged into the
 * list by instruction id, and each merge schedules changed() through a short-interval scheduler. A
 * REQUERY_DATA event instead schedules a full reload after a delay. batchTopSpeedExe turns
 * selected instructions into workflow actions, places per-account order batches on the fixed pool
 * and sends the actions asynchronously. Cancelling either submits a cancel request keyed by the
 * client instruction id, or looks up the instruction's orders page by page and posts the
 * cancellable ones as an event.
 */
package cms.tmx.instructions.models.topspeed;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PComponent.Instrument;
import cms.tmx.datatype.message.PInstruction.Instruction;
import cms.tmx.datatype.message.PMessage.NewOrderBatchRequest;
import cms.tmx.datatype.message.PMessage.NewOrderSingle;
import cms.tmx.datatype.message.PMessage.OrderCancelRequest;
import cms.tmx.datatype.message.POrderService.SingleOrder;
import cms.tmx.datatype.proto.PInstruction.ActionStatus;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.Action;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.ExecuteActionReq;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.notice.TopSpeedInstructionReport;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.ObTopSpeedInstruction;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.TopSpeedInstructionMng;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.query.utils.QueryByPage;
import cms.tmx.utils.ListUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import cn.hutool.core.lang.UUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TopSpeedInstructionModel extends MxModel {
	/**
	 * Scheduler for full reloads, given a 3000 interval in init; sdChanged gets 20 and carries the
	 * changed() notifications.
	 */
	@Inject
	protected MScheduler sdFullQuery;
	@Inject
	protected MScheduler sdChanged;
	@Inject
	private ResourceModel resourceModel;
	@Inject
	private IInstructionApi insApi;

	@Inject
	private IRefDataMng refMng;

	/**
	 * Each batch request takes the next value of this counter as its ext account id, so successive
	 * batches from this model get 1, 2, 3 and so on.
	 */
	private AtomicInteger count = new AtomicInteger(0);

	@Inject
	private IBaseApi baseApi;
	@Inject
	private INewOrderSingleApi orderApi;
	@Inject
	private IQueryOrderApi apiOrderQuery;
	@Inject
	private TopSpeedInstructionMng insMng;

	@Inject
	private ICancelOrderApi cancelApi;
	@Inject
	private IBaseApi apiBase;
	@Inject
	private MObjFactory of;

	/**
	 * Ids already handled by batchTopSpeedExe. Entries are only ever added, so an instruction is
	 * executed at most once and cancelled at most once for the life of this singleton.
	 */
	private Set<String> executedIds = new HashSet();
	private Set<String> canceledIds = new HashSet();

	private MxList<ObTopSpeedInstruction> list = new MxList<ObTopSpeedInstruction>();
	private static final int FULL_QUERY_INTERVAL = 3000;
	private static final int CHANGE_INTERVAL = 20;

	@Inject
	protected MEventService es;

	@Inject
	private ScheduledExecutorService ses;
	@Inject
	protected OrderFactory ftOrder;

	@Inject
	@Named(MxDict.FIXED_FILEORDER_POOL)
	protected ExecutorService fixedPool;

	/**
	 * Kept in a field so the same handler instance is the one subscribed to the server topic.
	 */
	private MEventHandler handler = event -> onPush(event);

	@PostConstruct
	public void init() {
		// Intervals are set before subscribing, so the first push already schedules with the
		// intended throttle.
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdChanged.setInterval(CHANGE_INTERVAL);
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, handler);
		// A requery request does not reload at once: query() runs 30*8 = 240 seconds after the
		// event.
		es.subscribe(MxTopic.REQUERY_DATA, event -> ses.schedule(() -> {
			query();
		}, 30 * 8, TimeUnit.SECONDS));

	}

	/**
	 * Events whose object is not a TopSpeedInstructionReport are ignored. A report with an empty
	 * instruction list still triggers change().
	 */
	private void onPush(MEvent event) {
		if (event.getObj() instanceof TopSpeedInstructionReport) {
			final TopSpeedInstructionReport report = TopSpeedInstructionReport.class.cast(event.getObj());
			logger.info(new StringBuilder("topspeed instruction push:").append(report.getReport().getInstructionList().size()).toString());
			for (Instruction ins : report.getReport().getInstructionList()) {
				ObTopSpeedInstruction obTopIns = new ObTopSpeedInstruction();

				logger.info(new StringBuilder("topspeed instruction push id:").append(ins.getInstructionId()).
						append("|").append(ins.getActionStatusValue()).toString());
				obTopIns.setId(ins.getInstructionId());
				// Looks up the existing entry with a probe object that carries only the id. If
				// none is found, the probe itself is filled and becomes the new entry.
				ObTopSpeedInstruction obTopSpeedInstruction = getList().get(obTopIns);
				if (obTopSpeedInstruction == null) {
					obTopIns.update(ins);
					insMng.transferField(obTopIns);
					getList().add(obTopIns);// 新增
				} else {
					obTopSpeedInstruction.update(ins);// 修改
					insMng.transferField(obTopSpeedInstruction);
				}
			}
			// One notification per report, not per instruction.
			change();
			return;
		}
	}

	private void change() {
		sdChanged.schedule(event -> changed());
	}

	/**
	 * Failures are logged and not rethrown, because the work runs inside the scheduler callback.
	 */
	public void query() {
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (Exception | MException e) {
				logger.error("instruction query failed", e);
			}
		});
	}

	private void fullQuery() throws MException {
		// Replaces the list contents with the server's current set and notifies directly, without
		// going through sdChanged.
		getList().update(insMng.query());
		changed();
	}

	public MxList<ObTopSpeedInstruction> getList() {
		return list;
	}

	/**
	 * 一键执行
	 *
	 */
	public void batchTopSpeedExe( List<ObTopSpeedInstruction> exeList,  List<ObTopSpeedInstruction> cancelList) {
		final ExecuteActionReq.Builder eb = ExecuteActionReq.newBuilder();
		List<ObTopSpeedInstruction> ordList = new ArrayList();
		for (ObTopSpeedInstruction obTopSpeedInstruction : exeList) {
			if (executedIds.contains(obTopSpeedInstruction.getId())) {
				continue;
			} else {
				executedIds.add(obTopSpeedInstruction.getId());
			}
			if ("1".equals(obTopSpeedInstruction.getExeStatus())) {
				Action.Builder ab = Action.newBuilder();
				ab.setInstructionId(obTopSpeedInstruction.getId());
				ab.setStatus(ActionStatus.kExecutedOrder);
				eb.addAction(ab);
				eb.setFlowAttrId(obTopSpeedInstruction.getFlowAttrId());
				ordList.add(obTopSpeedInstruction);
			}
		}
		newOrder(ordList);

		for (ObTopSpeedInstruction obTopSpeedInstruction : cancelList) {
			if (canceledIds.contains(obTopSpeedInstruction.getId())) {
				continue;
			} else {
				canceledIds.add(obTopSpeedInstruction.getId());
			}
			if ("3".equals(obTopSpeedInstruction.getExeStatus())) {
				Action.Builder ab = Action.newBuilder();
				ab.setInstructionId(obTopSpeedInstruction.getId());
				ab.setStatus(ActionStatus.kExecutedCancel);
				eb.addAction(ab);
				eb.setFlowAttrId(obTopSpeedInstruction.getFlowAttrId());
				cancelResourceAndOrder(obTopSpeedInstruction);
			}
		}

		// With no actions there is nothing to report to the instruction API.
		if (eb.getActionCount() == 0)
			return;

		// The action report runs on the pool, so callers are not blocked by it and do not see its
		// failures.
		fixedPool.execute(() -> {
			try {
				this.insApi.executeAction(eb);
			} catch (MException e) {
				logger.error("快捷键执行失败", e);
			}
		});
	}

	/**
	 * Exceptions raised while grouping, such as an instruction with no account info, are logged
	 * here instead of aborting the cancel loop.
	 */
	void newOrder(List<ObTopSpeedInstruction> ordList) {
		if (ordList.size() == 0)
			return;
		try {
			newOrderBatch(ordList);
		} catch (Exception e) {
			logger.error("极速指令快捷执行失败", e);
		}
	}

	private void cancelResourceAndOrder(ObTopSpeedInstruction instruction) {
		// The resource cancel and the order cancel are separate pool tasks with no ordering
		// between them, and each logs its own failure.
		fixedPool.execute(() -> {
			try {
				resourceModel.cancelResource(instruction);
			} catch (MException e) {
				logger.error("极速指令快捷执行撤销资源失败", e);
			}
		});
		fixedPool.execute(() -> {
			try {
				orderCancel(instruction);
			} catch (MException e) {
				logger.error("极速指令快捷执行撤销委托失败", e);
			}
		});
	}

	/**
	 * 指令Id查订单，进而撤指令委托
	 * 
	 * @param instruction
	 * @throws MException
	 */

	public void orderCancel(ObTopSpeedInstruction instruction) throws MException {
		if (StringUtils.isEmpty(instruction.getClInstructionId())) { // 根据指令ID 查询委托，遍历查询结果撤单，撤单采用异步
			Set<Order> ccsOrderList = queryInstrustion(instruction.getMarketGrp(),
					instruction.getOrderAdvice().getAccSecInfoList().get(0).getAccntId(), "", instruction.getResourceId(), instruction.getId());
			List<CcsOrder> orderList = new ArrayList<>();
			for (Order ccsOrder : ccsOrderList) {
				if (ccsOrder instanceof CcsOrder && ccsOrder.isCanCancel()) {
					orderList.add(CcsOrder.class.cast(ccsOrder));
				}
			}
			MEvent event = new MEvent();
			if(orderList.size()>0) {
				event.setObj(orderList);
				es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
			}
			return;
		}
		Instrument.Builder inst = Instrument.newBuilder();
		String clInstructionId = instruction.getClInstructionId();
		OrderCancelRequest.Builder builder = OrderCancelRequest.newBuilder();
		builder.setOpUser(apiBase.getOpUser());
		builder.setOrigClOrdId(clInstructionId);
		builder.setClOrdId(clInstructionId);
		inst.setApplId("010");
		inst.setMarketGroup("CCS");
		inst.setMarket("XSHG");
		builder.setExtAccntId(instruction.getOrderAdvice().getAccSecInfoList().get(0).getAccntId());
		builder.setInstrument(inst);
		try {
			cancelApi.submit(builder.build());
		} catch (MException e) {
			// The submit failure is logged without the exception and is not rethrown, so callers
			// see success.
			logger.error("根据前端流水号撤指令单失败");
		}
	}

	/**
	 * 指令报单
	 */
	private void newOrderBatch(List<ObTopSpeedInstruction> instructions) {
		// Grouping uses the first account of each instruction. The orders still go to every
		// account in its list, while the batch key is just that first one.
		Map<String, List<ObTopSpeedInstruction>> insMap = instructions.stream()
				.collect(Collectors.groupingBy(t -> t.getOrderAdvice().getAccSecInfoList().get(0).getAccntId())); // 按账户分组
		 for(Entry<String, List<ObTopSpeedInstruction>> entry:insMap.entrySet()) {
			// Each sublist that ListUtils.split returns becomes its own batch task on the fixed
			// pool, so batches of one account can run concurrently.
			List<List<ObTopSpeedInstruction>> averageAssign = ListUtils.split(entry.getValue(), 60);
			for (List<ObTopSpeedInstruction> obInsList : averageAssign) {   // 按单个账户维度分批次报单
				fixedPool.execute(() -> {
					try {
						batchOrderByPage(entry.getKey(), obInsList);
					} catch (MException e) {
						logger.error("批量执行失败", e);
					}
				});
			}
		}


	}

	/**
	 * 指令报单
	 */
      void batchOrderByPage(String accountId, List<ObTopSpeedInstruction> instructions) throws MException {
		// Builds one NewOrderBatchRequest per call. All its orders share one random batch id, and
		// the request-level instrument sets only the CCS market group.
		NewOrderBatchRequest.Builder nob = NewOrderBatchRequest.newBuilder();

		Instrument.Builder pi = Instrument.newBuilder();
		String uuid = UUID.randomUUID().toString();
		pi.setMarketGroup("CCS");
		nob.setInstrument(pi.build());
		nob.setExtAccntId(String.valueOf(count.incrementAndGet()));
		nob.setOpUser(baseApi.getOpUser());

		for (ObTopSpeedInstruction instruction : instructions) {
			
			List<AccntSecInfo> accSecInfoList = instruction.getOrderAdvice().getAccSecInfoList();
			// One NewOrderSingle per account/security-account entry. Entries with a zero or
			// negative quantity are skipped. If all are skipped, an empty batch is still
			// submitted.
			for (AccntSecInfo accntSecInfo : accSecInfoList) {
				String market = instruction.getOrderAdvice().getMarket();
				double price = instruction.getOrderAdvice().getPrice();
				int bstype = instruction.getOrderAdvice().getSide();

				String sec_code = instruction.getOrderAdvice().getSec();
				// This local count shadows the batch counter field of the same name.
				long count = accntSecInfo.getOrderQty();
				if (count <= 0) {
					continue;
				}

				// A missing reference item leaves the security type unset and rules out the GEM
				// case below.
				RefItem item = refMng.getItem(market, sec_code);
				Instrument.Builder builderI = Instrument.newBuilder();
				builderI.setSecurityId(sec_code);
				builderI.setMarket(market);

				if (item != null) {
					builderI.setSecurityType(item.getType());
				}

				// APPLID
				if ("XSHG".equals(market) && sec_code.startsWith("688")) {
					builderI.setApplId("700");
				} else if (item != null && item.isGem()) {
					builderI.setApplId("GEM");
				} else {
					builderI.setApplId("010");
				}

				builderI.setMarketGroup("CCS");
				Instrument instrument = builderI.build();

				NewOrderSingle.Builder builderO = NewOrderSingle.newBuilder();
				builderO.setInstrument(instrument);

				// 指令单为50
				builderO.setOrdTypeValue(50);
				builderO.setSideValue(bstype);

				builderO.setOpUser(apiBase.getOpUser());
				builderO.setOrderQty(count);
				builderO.setPrice(price);
				// The client instruction id becomes the client order id, which is the value
				// orderCancel later uses as the original client order id.
				builderO.setClOrdId(instruction.getClInstructionId());
				builderO.setExtAccntId(accntSecInfo.getAccntId());
				builderO.setExtSecAccntId(accntSecInfo.getSecAccntId());
				builderO.setInstructionId(instruction.getId());
				// The instruction id also goes into reference, the field that queryInstrustion
				// matches on when cancelling.
				builderO.setReference(instruction.getId());
				// 资源ID
				builderO.setResourceId(instruction.getResourceId());

				builderO.setBatchId(uuid);
				NewOrderSingle order = builderO.build();
				nob.addOrders(order);
			}
		}

		orderApi.batchSubmit(nob.build());
	}

	/**
	 * 根据指令ID查询
	 *
	 * @param marketGrp
	 * @param extAccntId
	 * @param subAccId
	 * @param resourceId
	 * @param instructionId instructionId ccs写到Reference field里了
	 * @return
	 * @throws MException
	 */
	private Set<Order> queryInstrustion(String marketGrp, String extAccntId, String subAccId, String resourceId, String instructionId)
			throws MException {
		return queryByPage(marketGrp, extAccntId, subAccId, resourceId, instructionId, false);
	}

	/**
	 * The page callback fills each page through queryOrdersInTurn and converts its results into
	 * one synchronized set, which is returned once QueryByPage has finished. queryInstrustion
	 * passes false for isUnfinishedOrder and the instruction id as reference.
	 */
	private Set<Order> queryByPage(String marketGrp, String extAccntId, String subAccId, String resourceId, String reference,
			 boolean isUnfinishedOrder) throws MException {
		Set<Order> setOrder = Collections.synchronizedSet(new HashSet<Order>());
		QueryByPage<String, String, SingleOrder> query = of.create(QueryByPage.class);
		query.queryByPage(page -> {
			apiOrderQuery.queryOrdersInTurn(page, marketGrp, extAccntId, subAccId, resourceId, reference, isUnfinishedOrder);
			transferOrder(setOrder, page);
		});
		return setOrder;
	}

	/**
	 * Each SingleOrder is turned into an Order by the factory. Because the target is a set, equal
	 * orders from different pages are kept once.
	 */
	private void transferOrder(Set<Order> setOrder, IPageInTurn<String, String, SingleOrder> page) throws MException {
		for (SingleOrder pOrder : page.getResList()) {
			Order order = ftOrder.create(pOrder);
			setOrder.add(order);
		}
	}
}
