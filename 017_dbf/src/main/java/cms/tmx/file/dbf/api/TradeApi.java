/*
 * Turns parsed DBF order-file records into trading requests and reports per-record outcomes
 * through events. batchEntrust sorts records by type. Orders are grouped by investor id and split,
 * and each part runs on the file-order thread pool through batchOrderByPage, which checks every
 * order and builds one NewOrderBatchRequest. Each cancel runs as its own pool task through
 * cancelOrderSingle. Outcome counts tagged with the file's uuid go to the dbf/file/request/update
 * topic, while rejection text goes to the message-log topic. Accepted client sequence ids and the
 * batch counter live in this singleton, so they carry over from one file to the next.
 */
package cms.tmx.file.dbf.api;

import cms.tmx.api.basket.IBasketCancelOrderApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.file.dbf.entity.DbfOrder;
import cms.tmx.file.dbf.entity.OrderRecord;
import cms.tmx.file.dbf.entity.RecordUpdateEvent;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.trade.entrust.BatchEntrust;
import cms.tmx.utils.ListUtils;

import cmx.tmx.data.IRefDataMng;

import cn.hutool.core.collection.ConcurrentHashSet;
import cn.hutool.core.lang.UUID;

import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TradeApi{
	@Inject
	private IBaseApi apiBase;
	@Inject
	protected IRefDataMng refMng;
	/**
	 * Incremented once per batch and sent as that batch's external account id. It is atomic
	 * because batches build concurrently on the pool.
	 */
	private AtomicInteger count = new AtomicInteger(0);
	@Inject
	private INewOrderSingleApi apiOrder;
	@Inject
	private ICancelOrderApi cancelApi;
	@Inject
	private CcsAccountMap map;
	@Inject
	private MEventService es;
	@Inject
	private BatchEntrust batchEn;
	@Inject
	private MObjFactory of;
	@Inject
	private IBasketCancelOrderApi bsktCancelApi;
	@Inject
	private static IDictMap dmap;
	@Inject
	protected IAccountService accountService;
	@Inject
	protected InstructionAccountModel instrAccModel;
	@Inject
	protected PortfolioAccountModel portfolioAccountModel;// 组合
	/**
	 * Client sequence ids already taken. It is a concurrent set because several pool tasks check
	 * and add at once, and nothing in this class removes entries.
	 */
	private Set<String> clientIdSet = new ConcurrentHashSet<String>();

	@Inject
	@Named(MxDict.FIXED_FILEORDER_POOL)
	protected ExecutorService fixedPool;//线程池

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	
	private ConcurrentHashMap<String,OrderRecord> fileorderMap = new ConcurrentHashMap<String,OrderRecord>();

	private static final Logger logger = LogManager.getLogger(TradeApi.class);

	private static int PAR_VALUE = 100;
	


	protected Message message = null;
	/**
	 * 批量委托
	 * @param orders
	 * */
	public void batchEntrust(List<DbfOrder> orders,String uuid) throws MException{
		List<DbfOrder> batchList = orders.stream()
				.filter(val -> "order".equals(val.getType().toLowerCase()))
				.collect(Collectors.toList());
		List<DbfOrder> cancelList = orders.stream()
				.filter(val -> "cancel".equals(val.getType().toLowerCase()))
				.collect(Collectors.toList());
		List<DbfOrder> errList = orders.stream()
				.filter(val -> !"cancel".equals(val.getType().toLowerCase()) && !"order".equals(val.getType().toLowerCase()))
				.collect(Collectors.toList());
		if(!batchList.isEmpty()){
			logger.error(new StringBuilder("批量下单开始,size:").append(batchList.size()).append(" uuid:").append(uuid).toString());
			// Grouping by investor id means each batch request carries only one investor's orders.
			Map<String, List<DbfOrder>> insMap = batchList.stream()
					.collect(Collectors.groupingBy(t -> t.getInvestId()));
			for(Map.Entry<String, List<DbfOrder>> entry : insMap.entrySet()){
				// Each sub-list from ListUtils.split becomes one pool task and so one batch
				// request.
				List<List<DbfOrder>> averageAssign = ListUtils.split(entry.getValue(), 30);
				for(List<DbfOrder> obInsList : averageAssign){//批量下单
					fixedPool.execute(
							() -> {
								try{
									batchOrderByPage(entry.getKey(), obInsList, uuid);
								}catch(MException | Exception e){
									logger.error("批量执行失败",e);
									sendMsgSuccess(RecordUpdateEvent.UpdateType.FAILED, uuid, obInsList.size());									
								}

							});
				}

			}
		}
		if(!cancelList.isEmpty()){
			logger.error(new StringBuilder("批量撤单开始,size:").append(cancelList.size()).append(" uuid:").append(uuid).toString());
			for(DbfOrder dbfOrder : cancelList){
				// Each cancel is its own task, so a failure reports exactly one FAILED record. A
				// missing fund account is only logged inside cancelOrderSingle and still counts as
				// SUCCESS.
				fixedPool.execute(() -> {
					try{
						cancelOrderSingle(dbfOrder);
						sendMsgSuccess(RecordUpdateEvent.UpdateType.SUCCESS, uuid, 1);
					}catch(MException | Exception e){
						logger.error("撤单执行失败",e);
						sendMsgSuccess(RecordUpdateEvent.UpdateType.FAILED, uuid, 1);
					}

				});

			}
		}
		// Records of any other type count as FAILED. This update is sent on every call, with a
		// count of zero when all types were recognised, and it can arrive before the pool tasks
		// report.
		sendMsgSuccess(RecordUpdateEvent.UpdateType.FAILED, uuid, errList.size());

	}
	/**
	 * Builds a RecordUpdateEvent carrying the file's uuid, the outcome type and the record count,
	 * and sends it on the dbf/file/request/update topic.
	 */
	private void sendMsgSuccess(RecordUpdateEvent.UpdateType updateType, String uuid,int count) {
		MEvent e = new MEvent();
		RecordUpdateEvent event = new RecordUpdateEvent();
		event.setUuid(uuid);
		event.setUpdateType(updateType);
		event.setCount(count);
		e.setObj(event);
		es.sendEvent("dbf/file/request/update", e);
		logger.info(new StringBuilder("[").append(uuid).append("]").append("记录更新到界面完成！ ").toString());
	}

	/**
	 * 同一资金账户的一组委托打包批量下单
	 * @param accountId
	 * @param orders
	 * @param uuid
	 * @throws MException
	 */
	@SuppressWarnings("deprecation")
	void batchOrderByPage(String accountId, List<DbfOrder> orders,String uuid) throws MException{
		// Orders are checked one by one. Rejected ones get a message-log entry where noted and are
		// skipped, and the rest go out as one batch request whose orders share a fresh batch id.
		// The fund account is looked up from each order's own investor id.
		PMessage.NewOrderBatchRequest.Builder nob = PMessage.NewOrderBatchRequest.newBuilder();
		PComponent.Instrument.Builder pi = PComponent.Instrument.newBuilder();
		String reqUuid = UUID.randomUUID().toString();
		pi.setMarketGroup("CCS");
		nob.setInstrument(pi.build());
		// For example, the third batch to increment the counter since start sends "3".
		nob.setExtAccntId(String.valueOf(this.count.incrementAndGet()));
		nob.setOpUser(apiBase.getOpUser());
		for(DbfOrder order:orders){
			// Client sequence numbers must be empty or match the expected format. Non-empty ones
			// must also be unused across every batch in this singleton; the check marks the id as
			// used before the other checks run, so an order rejected later still takes up its id.
			if(!RegexUtils.isCLIENT_SEQ(order.getClOrdId())&&!order.getClOrdId().isEmpty()) {
				sendErrMsgLog(-1, new StringBuilder("前端流水号:").append(order.getClOrdId()).append(" 格式校验不通过").toString());
            	continue;
            }else if(!order.getClOrdId().isEmpty() && !clientIdSet.add(order.getClOrdId())){
            	sendErrMsgLog(-1, new StringBuilder("前端流水号:").append(order.getClOrdId()).append(" 不可重复委托").toString());
            	continue;
            }
            
			String market = order.getMarket();
			// Price, side and quantity are parsed from text. A malformed value throws
			// NumberFormatException, which aborts the whole sub-list and is reported as FAILED by
			// batchEntrust.
			double price = Double.valueOf(order.getPrice());
			int bstype = Integer.valueOf(order.getSide());

			String secCode = order.getSecurity();
			String investorId = order.getInvestId();
			String investorSecId = order.getInvestorSecId();
			long count = Long.valueOf(order.getQuantity());
			// Zero or negative quantities are skipped with only an error log. They still count
			// toward CHECK_ERROR or FAILED but add no message-log entry.
			if(count <= 0){
				logger.error(secCode + "|" + market + "买入数量为0");
				continue;// 数量为0 不下单
			}
			// When reference data is found, it supplies the security type and the GEM flag.
			// Without it, no security type is set.
			RefItem item = refMng.getItem(market, secCode);
			PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
			builderI.setSecurityId(secCode);
			builderI.setMarket(market);
			if(item != null){
				builderI.setSecurityType(item.getType());
			}
			// applId is chosen in this order: XSHG codes starting with 688 get 700 regardless of
			// reference data, then GEM items get GEM, and everything else gets 010. For example,
			// 688001 on XSHG gives 700.
			if("XSHG".equals(market) && secCode.startsWith("688")){
				builderI.setApplId("700");
			}else if(item != null && item.isGem()){
				builderI.setApplId("GEM");
			}else{
				builderI.setApplId("010");
			}
			builderI.setMarketGroup("CCS");
			PComponent.Instrument instrument = builderI.build();

			PMessage.NewOrderSingle.Builder builderO = PMessage.NewOrderSingle.newBuilder();
			builderO.setInstrument(instrument);
			builderO.setOrdTypeValue(50);
			builderO.setSideValue(bstype);
			builderO.setOpUser(apiBase.getOpUser());
			builderO.setOrderQty(count);
			builderO.setPrice(price);
			PComponent.ExecMode.Builder eb = PComponent.ExecMode.newBuilder();
			eb.setEmId(999);
			builderO.setExecMode(eb.build());
			// The client order id sent is prefixed with "file|" and the investor id. For example,
			// investor 1001 with sequence 42 gives "file|1001|42", the same form cancelOrderSingle
			// rebuilds.
			String clOrderId = new StringBuilder("file|").append(investorId).append("|").append(order.getClOrdId()).toString();
			builderO.setClOrdId(clOrderId);
			
			CcsFundAccount fundAcc = map.getFundAcc(investorId);
			SecAccount secAcc = map.getSecAcc(investorSecId, market);
			// The security account must map to the same external account as the fund account. A
			// missing fund account, a missing security account or a mismatch is logged and the
			// order is skipped.
			if(fundAcc != null){
				builderO.setExtAccntId(fundAcc.getExtAccntId());
				if(secAcc != null){
					if(!secAcc.getExtAccntId().equals(fundAcc.getExtAccntId())){
						sendErrMsgLog(-1,new StringBuilder("证券账户:").append(investorSecId).append("与资金账号:").append(investorId).append("不匹配").toString());						
						continue;
					}
					builderO.setExtSecAccntId(secAcc.getExtSecAccntId());
					builderO.setBatchId(reqUuid);
					PMessage.NewOrderSingle newOrd = builderO.build();
					nob.addOrders(newOrd);
				}else{
					sendErrMsgLog(-1,new StringBuilder("证券账户:").append(investorSecId).append(" 无权限").toString());				}
			}else{
				sendErrMsgLog(-1,new StringBuilder("资金账户:").append(investorId).append(" 无权限或者登录失败").toString());
			}
		}
		// Rejected orders are reported first as CHECK_ERROR; for example, 30 in and 27 accepted
		// gives 3. The accepted ones are reported as SUCCESS only after batchSubmit returns.
		if(!nob.getOrdersList().isEmpty()){
			if(nob.getOrdersList().size()<orders.size()){
				//异常拒绝
				sendMsgSuccess(RecordUpdateEvent.UpdateType.CHECK_ERROR, uuid,orders.size()-nob.getOrdersList().size());
			}
			apiOrder.batchSubmit(nob.build());
			sendMsgSuccess(RecordUpdateEvent.UpdateType.SUCCESS, uuid,nob.getOrdersList().size());
		}else{//全部拒绝
			sendErrMsgLog(-1,"没有符合条件的订单委托");
			sendMsgSuccess(RecordUpdateEvent.UpdateType.FAILED, uuid,orders.size());
		}

	}

	/**
	 * Cancels by system order id plus the file-style client id. The instrument is always sent as
	 * market XSHG with applId 010, whatever market the order used. Without a fund account mapping,
	 * only a message-log entry is posted and no exception is thrown.
	 */
	public void cancelOrderSingle(DbfOrder order) throws MException{
		String investorId = order.getInvestId();
		String orderId = order.getSysOrdId();
		String client_seq = order.getClOrdId();
		PMessage.OrderCancelRequest.Builder builder = PMessage.OrderCancelRequest.newBuilder();
		builder.setOpUser(apiBase.getOpUser());
		builder.setOrderId(orderId);
		// The original and new client order ids are both set to the "file|investor|seq" string
		// used when the order was placed.
		client_seq = new StringBuilder("file|").append(investorId).append("|").append(client_seq).toString();
		builder.setOrderId(orderId);
		builder.setOrigClOrdId(client_seq);
		builder.setClOrdId(client_seq);
		PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();
		inst.setApplId("010");// 这个get不到默认 010
		inst.setMarketGroup("CCS");
		inst.setMarket("XSHG");
		CcsFundAccount fundAcc = map.getFundAcc(investorId);
		if(fundAcc != null){
			builder.setExtAccntId(fundAcc.getExtAccntId());
			builder.setInstrument(inst);
			cancelApi.submit(builder.build());
		}else{
			MEvent event = new MEvent();
			event.setDesc(new StringBuilder("资金账户:").append(investorId).append(" 无权限").toString());
			es.postEvent(MxTopic.MESSAGE_LOG, event);
		}
	}

	/**
	 * Posts rejection text with the given code to the message-log topic. Every caller here passes
	 * -1.
	 */
	private void sendErrMsgLog(int code, String message){
		MEvent me = new MEvent();
		me.setCode(code);
		me.setDesc(message);
		 es.postEvent(MxTopic.MESSAGE_LOG, me);
	}

}
