package cms.tmx.api.basket.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.basket.INewOrderListApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <b>类名称：NewOrderListApiImpl</b>
 * <b>类描述：篮子下单接口实现类</b>
 *
 */
@Creatable
@Singleton
public class NewOrderListApiImpl extends CallApi implements INewOrderListApi {

	/**
	 * The fields below hold per-call state, which is why submit is synchronized and initPara
	 * resets them.
	 */
	private final static Logger logger = LogManager.getLogger(NewOrderListApiImpl.class);
	
	@Inject
	private TradeServiceDefines.OrderServiceDefine hs;
	
	@Inject
	private BaseApiImpl baseApi;

	@Inject
	private ExecutorService exe;
	
	/**
	 * 交易子账户ID
	 */
	private String subAccntId;

	/**
	 * 分片序号，从1开始
	 */
	private AtomicInteger packIndex;
	
	/**
	 * 返回确认成功的分片数
	 */
	private AtomicInteger cfmPacks;
	
	/**
	 * 异步捕获的异常
	 */
	private AtomicReference<MException> exception;

	/**
	 * 随机生成的篮子交易唯一ID
	 */
	private String uuid;

	/**
	 * 返回的篮子流水号
	 */
	private AtomicReference<String> batchId;
	
	/**
	 * 超时最大时间
	 */
	private static long maxWaitTime = 10000;
	
	@Override
	public synchronized String submit(List<PMessage.ListOrdGrpLeg> newOrderList, String basketId, String basketName, String portfolioId, String referenceId,
			String resourceId,String clListId) throws MException {
		
		long startTime = System.currentTimeMillis();// 耗时统计，开始时间
		Date time = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		logger.info(new StringBuilder("开始下篮子单").append(df.format(time)).toString());
		logger.info(new StringBuilder("篮子笔数").append(newOrderList == null ? 0 : newOrderList.size()).toString());
		
		// Resets the per-call state, including a fresh uuid that all fragments of this basket
		// share.
		initPara();
		if (newOrderList != null && !newOrderList.isEmpty()) {
			// 设置新签订单基本信息
			String extAccntId = newOrderList.get(0).getExtAccntId();
			//是否用子账户下单
			if(!StringUtils.isEmpty(portfolioId)){
				this.subAccntId = newOrderList.get(0).getSubAccntId();
			}
			
			// 多线程切片发送
			PBase.Fragment fragment = baseApi.getFragment(newOrderList.size());
			// The tasks take this call's uuid, sub-account, counter, batch id and failure, so a task
			// still running after a timeout neither reads nor changes those of the next submit.
			final String fragUuid = uuid;
			final String fragSubAccntId = subAccntId;
			final AtomicInteger fragCfmPacks = cfmPacks;
			final AtomicReference<String> fragBatchId = batchId;
			final AtomicReference<MException> fragException = exception;
			int index = 0;
			// Dispatches one task per fragment of up to 150 legs. For example, 320 legs give the
			// ranges 0-149, 150-299 and 300-319.
			while (packIndex.intValue() <= fragment.getTotalFragNum()) {// 此处为1
				int endIndex = index + 150 > fragment.getTotalDataNum() ? fragment.getTotalDataNum() - 1
						: index + 150 - 1;
				final List<PMessage.ListOrdGrpLeg> fragOrderList = newOrderList.subList(index, endIndex + 1);
				final PBase.Fragment fragIndexed = fragment.toBuilder().setIndex(packIndex.intValue()).build();
				// Fragments run in parallel, so send order is not guaranteed; each task carries
				// the packIndex taken when it was queued.
				exe.execute(() -> {
					try {
						fragmentSubmit(fragOrderList, basketId, basketName, portfolioId, extAccntId, fragSubAccntId, fragIndexed
								, referenceId, resourceId,clListId, fragUuid, fragCfmPacks, fragBatchId);
					} catch (MException e) {
						// The failure is recorded here and the polling loop below rethrows it.
						fragException.set(e);
					}
				});
				index += 150;
				packIndex.getAndIncrement();
			}
			// Busy-waits until every fragment is confirmed, a task fails, or maxWaitTime runs out.
			do {
				if (cfmPacks.intValue() >= fragment.getTotalFragNum()) {
					// 耗时计算，反馈运行结束时间
					long endTime = System.currentTimeMillis();
					float excTime = (float) (endTime - startTime) / 1000;
					logger.info(new StringBuilder("篮子提交完成时间：").append(excTime).append("s").toString());
					return batchId.get();
				}
				if (exception.get() != null) {// 捕获到异常即刻抛出
					throw exception.get();
				}
			} while (System.currentTimeMillis() - startTime <= maxWaitTime);
			throw new MException(-1, "超时");
		}
		return "";
	}
	
	/**
	 * 
	 * <p>
	 * 方法名 ：fragmentSubmit
	 * </p>
	 * <p>
	 * 描述：篮子分片提交方法
	 * </p>
	 * 
	 * @param fragOrderList
	 *            篮子分片
	 * @param basketId
	 *            实际篮子ID
	 * @param basketName
	 *            篮子名称
	 * @param portfolioId
	 *            投资组合ID
	 * @param extAccntId
	 *            交易账户ID
	 * @param subAccntId
	 *            交易子账户ID
	 * @param fragment
	 *            分片信息
	 * @param referenceId
	 *            交易标识
	 * @param resourceId
	 *            资源ID
	 * @param clListId
	 * @param uuid
	 *            本次提交的篮子交易唯一ID
	 * @param cfmPacks
	 *            本次提交确认成功的分片数
	 * @param batchId
	 *            本次提交返回的篮子流水号
	 * @throws MException
	 *             下单过程中异常抛出
	 * @return
	 */
	private PMessage.NewOrderListResp fragmentSubmit(List<PMessage.ListOrdGrpLeg> fragOrderList, String basketId, String basketName,
			String portfolioId, String extAccntId, String subAccntId, PBase.Fragment fragment,String referenceId,String resourceId,String clListId,
			String uuid, AtomicInteger cfmPacks, AtomicReference<String> batchId) throws MException {

		MEvent event = new MEvent();
		
		PMessage.NewOrderList.Builder builder = PMessage.NewOrderList.newBuilder();
		builder.setOpUser(baseApi.getOpUser()); // 用户登入信息采用默认登录信息
		builder.setExtAccntId(extAccntId);
		if(!StringUtils.isEmpty(portfolioId)){
			builder.setPortfolioId(portfolioId);
			builder.setSubAccntId(subAccntId);
		}
		
		if(!StringUtils.isEmpty(clListId)){
			builder.setClListId(clListId);
		}
		
		builder.setBatchId(uuid);
		builder.setBasketId(basketId);
		builder.setBasketName(basketName);
		builder.setReference(referenceId);
		builder.setResourceId(resourceId);
		// The list order type is sent as the raw value 2.
		builder.setListOrdTypeValue(2);
		PMessage.ListOrdGrp.Builder builderGrp = PMessage.ListOrdGrp.newBuilder();
		builderGrp.addAllOrdLeg(fragOrderList);
		PMessage.ListOrdGrp listOrdGrp = builderGrp.build();
		builder.setOrders(listOrdGrp);
		// The market group is always sent as "CCS", whatever the caller passed.
		builder.setMarketGrp("CCS");

		PBase.Fragment.Builder frageBuilder = fragment.toBuilder();
		// Uses the index set on the fragment when the task was queued.
		frageBuilder.setIndex(fragment.getIndex());
		fragment = frageBuilder.build();
		builder.setFragment(fragment);// 添加分片信息
		
		builder.getExecModeBuilder().setEmId(1);
		
		PMessage.NewOrderList order = builder.build();
		event.setObj(order);
		action(hs, "276", event); // 调用接口
		checkStatus(PMessage.NewOrderListResp.class.cast(event.getObj()).getStatus()); // 校验返回状态
		// 未抛出异常说明下篮子单成功
		PMessage.NewOrderListResp resp = event.getObj(PMessage.NewOrderListResp.class); // 返回结果转换为结构体
		// Each confirmed fragment overwrites the batch id of its submit, so submit returns whichever
		// was written last.
		batchId.set(resp.getBatchId()); //获取到批次号，即系统确认篮子成功
		// Counted only after checkStatus passes, so a failed fragment never counts toward
		// completion.
		cfmPacks.getAndIncrement();
		return resp;
	}

	/**
	 * 
	 * <p>方法名 ：initPara</p>
	 * <p>描述：预处理方法</p>
	 */
	private void initPara(){
		subAccntId = "";
		packIndex = new AtomicInteger(1);
		cfmPacks = new AtomicInteger(0);
		exception = new AtomicReference<>();
		batchId = new AtomicReference<>();
		uuid = UUID.randomUUID().toString();
	}

}
