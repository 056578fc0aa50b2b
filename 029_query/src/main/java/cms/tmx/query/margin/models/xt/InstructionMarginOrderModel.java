/*
 * Holds the list of today's orders for one instruction from the Xt margin order service.
 * query(instr) fetches every page for the instruction's first account, fills in display fields on
 * each order, wraps each one in an ObSingleOrderMargin and notifies listeners. Events on the
 * "uap.push.OrdEvent" topic only trigger a notification; the list itself changes only in query.
 * init subscribes and destory unsubscribes with the same handler instance, and changed() always
 * goes through sdPushChange.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.query.marginxt.XtGetOrdersReq;
import cms.tmx.http.query.marginxt.XtGetOrdersResp;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.http.query.marginxt.api.XtOrderServiceApi;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionMarginOrderModel extends MxModel {

	@Inject
	private XtOrderServiceApi orderApi;

	@Inject
	protected MScheduler sdPushChange;

	@Inject
	private HttpBaseApi httpBase;

	@Inject
	private MEventService es;

	@Inject
	protected IUserService userService;

	@Inject
	private IFundAccountService fundApi;

	@Inject
	private CcsAccountMap accntMap;

	@Inject
	protected ScheduledExecutorService ses;

	protected MxList<ObSingleOrderMargin> list = new MxList<ObSingleOrderMargin>();

	private static final int FULL_PUSH_CHANGE_INTERVAL = 1000;

	/**
	 * Kept in a field so that destory can unsubscribe the exact instance that init subscribed.
	 */
	private MEventHandler handler = event -> {
		onPush(event);
	};

	protected Gson gson = new Gson();

	private ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<String, Integer>();

	private ObSimpleInstruction instruction;

	/**
	 * Casts the payload to JsonObject, so any other payload type throws ClassCastException. Every
	 * order event leads to a scheduled notification, whichever instruction it concerns.
	 */
	protected void onPush(MEvent event) {
		JsonObject obj = (JsonObject) event.getObj();
		OrdEvent event1 = gson.fromJson(obj, OrdEvent.class);
		changed();
	};

	/**
	 * Runs super.changed() as a task on sdPushChange, whose interval init sets, instead of
	 * notifying listeners on the calling thread.
	 */
	@Override
	public void changed() {
		sdPushChange.schedule(e -> {
			super.changed();
		});
	};

	private Integer getStatusNo(SingleOrder order) {
		if (order.getCanCancelFlag() != 1) {
			return 99999999;
		}
		if (order.getOrdStatus() == null) {
			return -1;
		}

		if (order.getOrdStatus().getValue().equals("87")) {
			return 0;
		}

		if (order.getOrdStatus().getValue().equals("65")) {
			return 1;
		}

		if (order.getOrdStatus().getValue().equals("48")) {
			return 2;
		}

		if (order.getOrdStatus().getValue().equals("49")) {
			return (int) (1000.0 + order.getCumQty());
		}

		return -1;
	}

	@PostConstruct
	protected void init() {
		sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);

		es.subscribe("uap.push.OrdEvent", handler);
	}

	@PreDestroy
	private void destory() {
		es.unSubscribe("uap.push.OrdEvent", handler);
	}

	public void query(ObSimpleInstruction instr) throws IOException, MException {
		List<XtSingleOrder> listOrder = new ArrayList<XtSingleOrder>();
		try {
			XtGetOrdersReq req = new XtGetOrdersReq();

			Page httpDefPage = httpBase.getXtHttpDefPage();

			// Begin and end are both today's date in yyyyMMdd form, so only orders from the
			// current day are requested.
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
			String date = LocalDate.now().format(formatter);

			req.setBeginDate(date);
			req.setEndDate(date);
			// Uses only the first account entry of the instruction; an empty account list throws
			// here, outside the MException handler.
			AccountId accountId = instr.getOrderDetail().getAccntSecInfo().get(0).getAccountId();
			req.setCapitalAccountIds(Arrays.asList(accountId.getCashAccntId()));
			req.setInstructionId(instr.getId());
			req.setPageSize(httpDefPage.getPageSize());
			req.setPageNum(1);

			XtGetOrdersResp resp = orderApi.getOrderList(req);
			// The list is cleared only after the first page has arrived. If that first call throws
			// MException, the old list is kept, nothing is added and listeners are still notified.
			// If a later page fails, the pages already fetched are shown.
			list.clear();

			Page pageResp = resp.getPage();
			listOrder.addAll(resp.getOrder());

			// Page count with the first page already fetched. For example, 45 rows with a page
			// size of 20 give ceil(2.25) = 3. queryTimes becomes 2, so the loop asks for page 3 -
			// 2 + 1 = 2 and then page 3. With 0 rows queryTimes becomes -1 and the loop is
			// skipped.
			int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
			int total = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
			queryTimes += -1;
			while (queryTimes > 0) {
				req.setPageSize(httpDefPage.getPageSize());
				req.setPageNum(total - queryTimes + 1);
				XtGetOrdersResp res = orderApi.getOrderList(req);
				listOrder.addAll(res.getOrder());
				queryTimes--;
			}

		} catch (MException e) {
			logger.error("讯投融资融券指令委托查询失败：", e);
		}

		for (XtSingleOrder or : listOrder) {
			or.setErrInfo(or.transferErrInfo());

			// Only sets the flag to true; orders whose status is not in CAN_CANCEL_STATUS keep
			// whatever value XtSingleOrder already holds.
			if (XtSingleOrder.CAN_CANCEL_STATUS.contains(or.getOrdStatus().getValue())) {
				or.setCanCancel(true);
			}
			or.setExtraFields();
			or.setUnit(QueryUtils.getUnit(or.getInstrument().getSecurityType(), or.getInstrument().getMarket()));
			// 交易员名称
			or.setUserName(userService.getUserName(or.getUserId()).get());

			// Each order is copied into a new wrapper, so the list holds ObSingleOrderMargin
			// objects rather than the response objects.
			ObSingleOrderMargin ob = new ObSingleOrderMargin();
			ob.update(or);
			list.add(ob);
		}
		changed();
	}

	public List<ObSingleOrderMargin> getList() {
		return this.list.getList();
	}

	public ObSimpleInstruction getInstruction() {
		return instruction;
	}

	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}
}
