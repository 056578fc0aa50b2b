/*
 * Singleton model holding an observable list of ETF cross orders for "CCS" fund accounts. It gets
 * data two ways: queryOrder pulls orders for every such account from the order query API, and
 * onPush reacts to server execution reports by refreshing a single order on the JavaFX thread
 * through queryOneOrder. Existing orders are found with a probe CrossOrder carrying only id and
 * order date, so matching depends on CrossOrder equality; matches are updated in place and new
 * ones appended. With flag false data is merged, with flag true the list is replaced, and
 * changed() notifies listeners after each refresh.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.CrossOrderFactory;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.EtfStrategy;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.OrderModel;
import cms.tmx.query.utils.QueryUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class EtfManualMng extends OrderModel<CcsOrder> {
	@Inject
	private ICancelOrderApi cancel;

	@Inject
	private IQueryOrderApi query;

	@Inject
	private CrossOrderFactory of;

	private List<EtfStrategy> strategylist = new ArrayList<EtfStrategy>();

	private ObservableList<CrossOrder> orderList = FxUtils.newList();

	@Inject
	protected IFundAccountService fundMng;

	private static final Logger logger = LogManager.getLogger(EtfManualMng.class);

	@Override
	@PostConstruct
	public void init() {
		// Every server push goes to onPush; events that do not apply are filtered out there.
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
	}

	@Override
	protected void onPush(MEvent event) {
		if (event.getObj() == null)
			return;
		if (event.getObj() instanceof ExecutionReport) {
			ExecutionReport report = ExecutionReport.class.cast(event.getObj());
			// The report type is turned into a string so it can be compared with the listed codes.
			String exe_type = Integer.toString(report.getType());
			// 仅处理以下回报类型
			if ("48".equals(exe_type) ||
					"52".equals(exe_type) ||
					"56".equals(exe_type) ||
					"70".equals(exe_type) ||
					"73".equals(exe_type))
			{
				String crossId = report.getReport().getHostCrossId();
				String accId = report.getReport().getExtAccntId();
				String tradeDate = report.getReport().getTradeDate();
				// The market group is derived from the instrument's market to look up the fund
				// account; a report whose account is not found is ignored.
				String mktGrp = QueryUtils.findMarketGrp(report.getReport().getInstrument().getMarket());
				FundAccount fundAcc = fundMng.getFundAccount(accId, mktGrp);
				if (fundAcc == null) // 没找到相应的FundAccount
				{
					return;
				}
				// Reports without a host cross id are ignored. The refresh runs via
				// Platform.runLater because it changes orderList, an ObservableList; a failure is
				// logged with its message only.
				if (crossId != null && !crossId.isEmpty()) {
					Platform.runLater(() -> {
						try {
							queryOneOrder(crossId, false,fundAcc.getExtAccntId(),tradeDate);
						} catch (MException e) {
							logger.error(e.getMessage());
						}

					});

				}
			}
		}
	}

	/**
	 * With flag false one order is merged into the list by id and date; with flag true the list is
	 * cleared and holds only this order.
	 */
	public void queryOneOrder(String crossId, boolean flag, String extAccntId,String tradeDate) throws MException {

		if (flag == false) {
			// Probe object used only for contains and indexOf lookups.
			CrossOrder crossOrder = (of).create();
			crossOrder.setId(crossId);
			crossOrder.setOrdDate(tradeDate);
			if (orderList.contains(crossOrder)) {

				POrderService.CrossOrder item = query.queryOneEtfOrder(crossId, flag, extAccntId);
				// The element already in the list is updated, so it keeps its position and
				// identity.
				orderList.get(orderList.indexOf(crossOrder)).update(item);

				queryModel.afterUpdate(crossOrder);
				changed();
			} else {
				POrderService.CrossOrder item = query.queryOneEtfOrder(crossId, flag, extAccntId);
				crossOrder.update(item);
				orderList.add(crossOrder);
        queryModel.afterUpdate(crossOrder);
				changed();

			}

		} else if (flag == true) {
			orderList.clear();
			CrossOrder crossOrder = of.create();
			POrderService.CrossOrder item = query.queryOneEtfOrder(crossId, flag, extAccntId);
			crossOrder.update(item);
			queryModel.afterUpdate(crossOrder);
			orderList.add(crossOrder);
			changed();
		}
	}

	// flag==false 输出新数据,flag==true 输出全部数据
	public synchronized List<CrossOrder> queryOrder(boolean flag) throws MException {
		// Gathers raw orders from every account returned for "CCS"; with no accounts the list
		// stays empty, so flag true then leaves orderList empty.
		List<POrderService.CrossOrder> list = new ArrayList<POrderService.CrossOrder>();
		List<FundAccount> fundList = new ArrayList<FundAccount>();
		fundList.addAll(fundMng.getFundAccountList("CCS"));
		if (fundList.size() > 0)
			for (FundAccount fund : fundList)
				list.addAll(query.queryEtfOrders(flag, fund.getExtAccntId()));
		if (!flag) {
			// 已有的订单更新,新的订单加入列表
			list.forEach(newItem -> {
				CrossOrder crossOrder = (of).create();
				crossOrder.setId(newItem.getCrossId());
				crossOrder.setOrdDate(newItem.getOrdDate());
				// Same id-and-date matching as queryOneOrder: known orders are refreshed in place,
				// unknown ones appended.
				if (orderList.contains(crossOrder)) {
					orderList.get(orderList.indexOf(crossOrder)).update(newItem);
				} else {

					crossOrder.update(newItem);
					orderList.add(crossOrder);
				}
			});
		} else if (flag) {
			orderList.clear();
			list.forEach(item -> {
				CrossOrder crossOrder = of.create();
				crossOrder.update(item);
				queryModel.afterUpdate(crossOrder);
				orderList.add(crossOrder);
			});
		}

		changed();

		// Returns the live model list rather than a copy, so callers see later pushes and queries.
		return orderList;
	}

	public int cancelOrder(String accntId, String secAccntId, int buynum, String secId, String market, String secType,
			CrossOrder order) throws MException {

		// The cancel request carries the order's cross id and cross type; the instrument uses a
		// fixed application id of "010", and the API's status code is returned as is.
		POrderService.CrossOrder.Builder ccsBuilder = POrderService.CrossOrder.newBuilder();
		ccsBuilder.setCrossId(order.getId());
		ccsBuilder.setCrossType(order.getCrossType());

		PComponent.Instrument.Builder instBuilder = PComponent.Instrument.newBuilder();
		instBuilder.setSecurityId(secId);
		instBuilder.setMarket(market);
		instBuilder.setSecurityType(secType);
		instBuilder.setApplId("010");

		int status = cancel.etfCancelOrder(accntId, secAccntId, buynum, ccsBuilder.build(), instBuilder.build());
		return status;

	}

	// 只保留状态为1或3的策略
	public List<EtfStrategy> setAutoList(ObservableList<EtfStrategy> list) {

		// filtered returns a FilteredList view backed by the given list, so later changes to that
		// list show through strategylist.
		strategylist = new ArrayList<>();

		strategylist = list.filtered(
				each -> each.getStatus().getRaw().equals("1") || each.getStatus().getRaw().equals("3"));
		return strategylist;
	}

	public List<EtfStrategy> getAutoList() {
		return strategylist;
	}

	public ObservableList<CrossOrder> getOrderList() {
		return orderList;
	}

	/**
	 * Replaces the list wholesale; anyone still holding the old list no longer sees updates.
	 */
	public void setOrderList(ObservableList<CrossOrder> orderList) {
		this.orderList = orderList;
	}

}
