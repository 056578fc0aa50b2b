/*
 * Keeps the list of portfolio orders on the SHSC and SZSC markets for the CCS market group.
 * fullQuery takes each fund account from portfAccntModel and gets or creates that account's
 * OrderMng through getQuery. It passes each account's orders to update, which filters them in
 * updateOrder and merges them into the shared list. updateDirty applies changes to single orders,
 * and getList shows only orders that carry a portfolio id. getPortfolioNameById caches portfolio
 * lookups in portFolioMap.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 交易查询 : 沪港组合委托
 */
@Creatable
@Singleton
public class HkwolunPortfOrderModel extends OrderQueryModel<CcsOrder> {
	@Inject
	private IPortfolioApi portfolioApi;

	protected final static Logger logger = LogManager.getLogger(HkwolunPortfOrderModel.class);

	/**
	 * Cache from portfolio id to portfolio, filled on demand by getPortfolioNameById.
	 */
	private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<>();

	@Inject
	protected PortfolioAccountModel portfAccntModel;

	@Override
	@PostConstruct
	public void init() {
		// Set before super.init, because getQuery compares each fund account's group against this
		// value.
		setMarketGrp("CCS");
		super.init();
	}

	/**
	 * 重写父类查询方法----重新获取订单(全、未成交)
	 *
	 * @throws MException
	 */
	@Override
	protected void fullQuery() throws MException {
		// The list is cleared only when the first account returns a result, so old rows stay until
		// fresh data arrives and later accounts add to the list instead of replacing it.
		AtomicBoolean first = new AtomicBoolean(true);
		querying.set(true);
		try {
			// The loop runs over this copy of the fund accounts.
			ObservableList<CcsSubFundAccount> fundList = FxUtils.newList();
			fundList.addAll(portfAccntModel.getFundAccounts());

			for (CcsSubFundAccount fund : fundList) {
				OrderMng orderMng = getQuery(fund);
				if (orderMng == null) {
					continue;
				}

				List<Order> listOrder = new LinkedList<>();

				Set<Order> setQuery = null;

				try {
					// isUnfinishedOrder picks unfinished orders or all orders; on a failed query
					// the error is logged and only that account is skipped.
					setQuery = orderMng.queryPortf(isUnfinishedOrder);
				} catch (MException e) {
					logger.error("query fund account order failed: ", e);
				}

				if (setQuery == null) {
					continue;
				}

				if (first.get()) {
					synchronized (list.getList()) {
						list.clear();
						first.set(false);
					}
				}

				listOrder.addAll(setQuery);

				// 将获取到的订单更新到列表
				update(listOrder);
			}
		} finally {
			// Reset in finally, so an exception that escapes still ends the querying state.
			querying.set(false);
		}
	}

	/**
	 * 是否关心该订单，由子类进行过滤
	 *
	 * @param report
	 * @return
	 */
	@Override
	protected boolean careReport(PMessage.ExecutionReport report) {
		// A report counts only if it has a sub-account id and a single order, and its market is
		// SHSC or SZSC.
		if (StringUtils.isEmpty(report.getSubAccntId())) {
			return false;
		}

		if (!report.hasSingleOrder()) {
			return false;
		}

		// 只关注沪股通，深股通
		if (!"SHSC".equals(report.getInstrument().getMarket()) && !"SZSC".equals(report.getInstrument().getMarket())) {
			return false;
		}

		return true;
	}

	/**
	 * 获取OrderMng， 按资金账户获取
	 *
	 * @param fund
	 * @return
	 */
	public synchronized OrderMng getQuery(CcsSubFundAccount fund) {
		if (fund == null) {
			return null;
		}

		// Accounts from another market group get no OrderMng, and fullQuery's loop skips them.
		if (!fund.getMarketGrp().equals(getMarketGrp())) {
			return null;
		}

		// Keyed by fund, so each account keeps one OrderMng; the method is synchronized so two
		// threads cannot create two for the same fund.
		if (mapQuery.containsKey(fund)) {
			return mapQuery.get(fund);
		}

		OrderMng query = of.create(OrderMng.class);
		query.setFund(fund);
		query.setSubAccId(fund.getSubAccntId());
		mapQuery.put(fund, query);

		return query;
	}

	@Override
	public ObservableList<CcsOrder> getList() {
		FilteredList list;
		synchronized (this.list.getList()) {
			// The filtered view is built under the list lock and hides orders whose portfolio id
			// is the empty string.
			list = this.list.getList().filtered(each -> !"".equals(each.getPortfolioId()));
		}

		return list;
	}

	/**
	 * 更新订单列表
	 *
	 * @param listOrder
	 *            订单列表
	 */
	@Override
	protected void update(List<Order> listOrder) {
		// The new orders come first, then every order already in the list is appended, and the
		// combined list goes to list.update.
		List<CcsOrder> listCcsOrder = updateOrder(listOrder);

		synchronized (list.getList()) {
			listCcsOrder.addAll(list.getList());
		}

		list.update(listCcsOrder);

		changed();
	}

	/**
	 * Drops orders outside SHSC and SZSC and orders that are not CcsOrder. afterUpdate and
	 * getOrderPrice run on every remaining order, even one that is then left out because its
	 * portfolio id is empty.
	 */
	protected List<CcsOrder> updateOrder(List<Order> listOrder) {
		List<CcsOrder> listCcsOrder = new LinkedList<>();

		for (Order order : listOrder) {
			// 只处理沪股通和深股通的
			if (!"SHSC".equals(order.getInstrument().getMarket().getRaw())
					&& !"SZSC".equals(order.getInstrument().getMarket().getRaw())) {
				continue;
			}

			// 只处理CcsOrder类
			if (!(order instanceof CcsOrder)) {
				continue;
			}

			CcsOrder ccs = CcsOrder.class.cast(order);

			queryModel.afterUpdate(ccs);
			queryModel.getOrderPrice(ccs);
			// 只展示组合订单
			if (!"".equals(ccs.getPortfolioId())) {
				listCcsOrder.add(ccs);
			}
		}

		return listCcsOrder;
	}

	/**
	 * 更新列表中的订单
	 *
	 * @param listOrder
	 *            订单列表
	 */
	@Override
	protected void updateDirty(List<Order> listOrder) {
		List<CcsOrder> listCcsOrder = updateOrder(listOrder);

		for (CcsOrder order : listCcsOrder) {
			if (!"SHSC".equals(order.getInstrument().getMarket().getRaw())
					&& !"SZSC".equals(order.getInstrument().getMarket().getRaw())) {
				continue;
			}

			// In unfinished-only mode, an order that can still be cancelled is updated in place,
			// and one that cannot is removed if the list holds it. Otherwise every order is
			// updated.
			if (isUnfinishedOrder) {
				if (order.isCanCancel()) {
					// 未完成
					list.updatePart(order);
				} else {
					// 已完成
					if (list.getListMap().get(order) != null) {
						list.remove(order);
					}
				}
			} else {
				list.updatePart(order);
			}
		}

		changed();
	}

	protected String getPortfolioNameById(String portfolioId) throws MException {
		// On a miss, every portfolio returned is stored under its own id; if none matches, "" is
		// returned and the next call queries again.
		if (!portFolioMap.containsKey(portfolioId)) {
			portfolioApi.getPortfoliosByIds(Arrays.asList(portfolioId))
					.forEach(item -> portFolioMap.put(item.getPortfolio().getPortfolioId(), item.getPortfolio()));
		}

		return portFolioMap.containsKey(portfolioId) ? portFolioMap.get(portfolioId).getPortfolioName() : "";
	}
}
