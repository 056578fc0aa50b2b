/*
 * Loads the operator's single orders from the server into an observable list that callers get
 * through getList. Query clears and rebuilds the list and then calls changed; unlike the
 * cross-order model it does this on whichever thread calls it, with no Platform.runLater.
 */
package cms.tmx.futures.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IFutureMarketMakingApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.entity.trade.StrategySingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@SuppressWarnings("restriction")
public class StrategySingleOrderModel extends MxModel {
       
	private ObservableList<StrategySingleOrder> list = FxUtils.newList();
	
	@Inject
	private IFutureMarketMakingApi api;
	
	@Inject
	private IBaseApi baseApi;
	
	@Inject 
	private MObjFactory of;
	
	public ObservableList<StrategySingleOrder> getList() {
		return list;
	}
	
	 /**
     * 查询单笔下单
     * @throws MException
     */
	public void query() throws MException {
		
		PStrategy.GetSingleOrdersReq.Builder builder = PStrategy.GetSingleOrdersReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());

		// If this call throws, the method stops before clearing, so the previous rows stay.
		List<PStrategy.SingleOrder>listCross = api.getSingleOrder(builder.build());

		// 更新显示列表
		list.clear();
		// Rows come from the object factory and are filled from each server message, in reply
		// order.
		for (PStrategy.SingleOrder c : listCross) {

			StrategySingleOrder s = of.create(StrategySingleOrder.class);

			s.update(c);

			list.add(s);
		}

		changed();
		
	}
}
