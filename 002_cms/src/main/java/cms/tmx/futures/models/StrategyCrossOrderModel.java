/*
 * Loads the operator's cross orders from the server into an observable list. Query is called
 * directly by callers, and also once 60 seconds after each REQUERY_DATA event, on the scheduler
 * thread. The server call runs on the calling thread; only the list rebuild and the change notice
 * run on the JavaFX thread.
 */
package cms.tmx.futures.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IFutureMarketMakingApi;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.StrategyCrossOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class StrategyCrossOrderModel extends MxModel {

	/**
	 * Rebuilt by query on each call, never patched item by item.
	 */
	private ObservableList<StrategyCrossOrder> list = FxUtils.newList();

	@Inject
	private IFutureMarketMakingApi api;

	@Inject
	private IBaseApi baseApi;

	@Inject
	private MObjFactory of;
	
	@Inject
	protected MEventService es;
	
	@Inject
	protected ScheduledExecutorService ses ;

	public ObservableList<StrategyCrossOrder> getList() {
		return list;
	}
	
	@PostConstruct
	private void init(){
		//订阅requery_data, 60秒后重新加载交易的数据。
		es.subscribe(MxTopic.REQUERY_DATA, event->{
			ses.schedule(()->{
				try {
					query();
				} catch (MException e) {
					logger.error("StrategyCrossOrder query failed:" , e);
				}
			} , 60 , TimeUnit.SECONDS);
		});
	}

	/**
	 * 查询下单对锁
	 * 
	 * @throws MException
	 */
	public void query() throws MException {

		PStrategy.GetCrossOrdersReq.Builder builder = PStrategy.GetCrossOrdersReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());

		// The server is asked before anything is queued, so an MException here reaches the caller
		// and leaves the list as it was.
		List<PStrategy.CrossOrder> listCross = api.getCrossOrder(builder.build());

		// 更新显示列表
		// The list backs the table, so it is refilled on the FX thread, whichever thread ran the
		// query (the requery runs on the scheduler).
		Platform.runLater(() -> {
			// Cleared before refilling, so orders missing from the latest reply disappear from the
			// list.
			list.clear();
			for (PStrategy.CrossOrder c : listCross) {

				// Each row is made by the object factory and filled from the server message by
				// update.
				StrategyCrossOrder s = of.create(StrategyCrossOrder.class);

				s.update(c);

				list.add(s);
			}

			changed();
		});
	}
}
