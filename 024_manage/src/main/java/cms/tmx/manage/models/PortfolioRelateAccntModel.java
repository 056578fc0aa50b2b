/*
 * Holds the state for assigning one fund account's securities accounts to the selected portfolio,
 * and sends selection changes to the back end. getSecAccounts lists every securities account under
 * an account and marks those the portfolio already holds with status 1. submitNew compares the old
 * and new selections and then does one of three things: remove the sub account, create a new sub
 * account, or add or update sub fund and sub securities accounts with status 1 or 0. fillExtMap
 * and fillSubMap load lookup maps keyed by concatenated id strings, and addOrUpdateSubFund and
 * addOrUpdateSubSec read those maps, so the maps must be filled first. selectPortfolio must be
 * set, and map must hold the Account for each submitted id; resetOldAssetMap reloads the
 * assignment cache after each submit.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.mng.ISecAccountApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount.ExtFundAccnt;
import cms.tmx.datatype.message.PAccount.ExtSecAccnt;
import cms.tmx.datatype.message.PAccount.SubFundAccnt;
import cms.tmx.datatype.message.PAccount.SubSecAccnt;
import cms.tmx.datatype.proto.common.PCommon.Operation;
import cms.tmx.datatype.proto.portfolio.PPortfolio.PortAccntAssignDetails;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.MarketUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PortfolioRelateAccntModel {

	@Inject
	private PortfolioMngServiceImpl portfolioMng;

	@Inject
	private IFundAccountApi fundAccountApi;
	@Inject
	private FundAccountMngServiceImpl fundService;
	@Inject
	private SecAccountMngServiceImpl secAccountMng;
	@Inject
	private AccountServiceApi newAccApi;

	@Inject
	private ISecAccountApi secAccountApi;
	@Inject
	private MConfService cs;
	private static final Logger logger = LogManager.getLogger(PortfolioRelateAccntModel.class);
	// 当前选中的组合
	private Portfolio selectPortfolio;
	// 原有的资金账号分配得证券账号
	private Map<String, PortAccntAssignDetails> oldAssMap = new HashMap<>();
	/**
	 * Full Account objects keyed by account id, supplied through setMap; the submit paths read the
	 * account from here with map.get(account.getId()) instead of using the passed argument
	 * directly.
	 */
	private Map<String, Account> map = new HashMap<>();
	/**
	 * Ids of parent accounts whose type 2 assignment currently has status 1; getSecAccounts uses
	 * it to decide whether to look for existing selections.
	 */
	private ObservableSet<String> oldAccnts = FXCollections.observableSet(new HashSet<>());

	/**
	 * Keyed by parentAccntId + currencyId + marketGrp + investorId; extSecMap uses the same key
	 * for that fund account's securities accounts.
	 */
	private Map<String, ExtFundAccnt> extFundMap = new HashMap<>();
	/**
	 * Holds only the securities accounts whose investorSecId + market appears in the list last
	 * passed to fillExtMap.
	 */
	private Map<String, List<ExtSecAccnt>> extSecMap = new HashMap<>();
	/**
	 * subFundMap and subSecMap share one key: extAccntId + portfolioId + currencyId +
	 * parentExtAccntId + parentSubAccntId + investorId.
	 */
	private Map<String, SubFundAccnt> subFundMap = new HashMap<>();
	private Map<String, List<SubSecAccnt>> subSecMap = new HashMap<>();

	@Deprecated
	public void submit() throws MException {
	}

	/**
	 * Requires selectPortfolio to be non-null. Both caches are cleared first so records removed on
	 * the back end do not linger.
	 */
	public void resetOldAssetMap() throws MException {
		oldAccnts.clear();
		oldAssMap.clear();
		List<PortAccntAssignDetails> accnts = portfolioMng.getAccntIdoByPortfolio(selectPortfolio.getId());
		for (PortAccntAssignDetails a : accnts) {
			// Only active type 2 records mark an account as selected, but every record goes into
			// oldAssMap; a later record for the same parent id overwrites an earlier one.
			if (a.getAccntType() == 2 && a.getAssignStatus() == 1) {
				oldAccnts.add(a.getParentId());
			}
			oldAssMap.put(a.getParentId(), a);
		}
	}

	public Portfolio getSelectPortfolio() {
		return selectPortfolio;
	}

	public void setSelectPortfolio(Portfolio selectPortfolio) {
		this.selectPortfolio = selectPortfolio;
	}

	public Map<String, PortAccntAssignDetails> getOldAssMap() {
		return oldAssMap;
	}

	public void setOldAssMap(Map<String, PortAccntAssignDetails> oldAssMap) {
		this.oldAssMap = oldAssMap;
	}

	public Map<String, Account> getMap() {
		return map;
	}

	public void setMap(Map<String, Account> map) {
		this.map = map;
	}

	public ObservableSet<String> getOldAccnts() {
		return oldAccnts;
	}

	public void setOldAccnts(ObservableSet<String> oldAccnts) {
		this.oldAccnts = oldAccnts;
	}

	/**
	 * 子账号下有持有的子证券账号，并且和选择的扩展证券账号最新的相同
	 * 
	 * @param a
	 * @throws MException
	 */
	private void addOrUpdateSubFund(Account a, String subId, int status) throws MException {
		// 获取证券账号后处理
		String m = MarketUtils.getMarketGroup(a.getSecExc().get(0));
		// Reloads the sub maps for this account and sub id, so the lookups below see the current
		// back-end state rather than data from an earlier call.
		fillSubMap(a, subId);

		// The fund key is built in the same order as the extFundMap key; a currency with no
		// matching ext fund account is skipped.
		for (String cur : a.getCurrency()) {
			ExtFundAccnt fund = extFundMap.get(a.getId() + cur + m + a.getInvestorId());
			if (fund != null) {
				List<ExtSecAccnt> secs = extSecMap.get(fund.getParentAccntId() + fund.getCurrencyId()
						+ fund.getMarketGrp() + fund.getInvestorId());
				// 找到子账号，看持有的子证券账号是否在新的选择证券账号中
				SubFundAccnt sf = subFundMap.get(fund.getExtAccntId() + selectPortfolio.getId() + cur + a.getId()
						+ subId + a.getInvestorId());
				// For an existing sub fund, its sub securities accounts are updated first and then
				// its status. Otherwise the sub fund is created first, because the new sub
				// securities accounts need the id it returns.
				if (sf != null) {
					addOrUpdateSubSec(a, subId, cur, fund, secs, sf.getSubAccntId(), status);
					// 修改子资金账号状态
					portfolioMng.updateSubFundAccnt(sf, m, status, selectPortfolio.getIsVerifyFund());
				} else {
					// 生成子资金账户
					String subAccnt = portfolioMng.addSubFundAccnt(fund.getExtAccntId(), selectPortfolio.getId(),
							a.getId(), a.getInvestorId(), subId, cur, m, selectPortfolio.getIsVerifyFund());
					addOrUpdateSubSec(a, subId, cur, fund, secs, subAccnt, status);
				}
			}
		}
	}

	private void addOrUpdateSubSec(Account a, String subId, String cur, ExtFundAccnt fund, List<ExtSecAccnt> secs,
			String subAccnt, int status) throws MException {
		// A null secs means fillExtMap found no fund account for this key, so nothing is changed.
		List<SubSecAccnt> subS = subSecMap.get(fund.getExtAccntId() + selectPortfolio.getId() + cur + a.getId() + subId
				+ a.getInvestorId());
		if (secs != null) {
			if (subS != null) {
				Map<String, SubSecAccnt> subMap = new HashMap<>();
				for (SubSecAccnt ss : subS) {
					// Existing subs are matched on ext securities account id + portfolio id.
					// Example: secs holds A and B and the existing subs hold A, so A is updated to
					// the given status and B is added; existing subs not in secs are left
					// untouched.
					subMap.put(ss.getExtSecAccntId() + ss.getPortfolioId(), ss);
				}
				List<SubSecAccnt> inSubs = new LinkedList<>();
				List<ExtSecAccnt> addSubs = new LinkedList<>();
				// Holds the market group of the last matched account, and stays empty when nothing
				// matched.
				String m = "";
				for (ExtSecAccnt ss : secs) {
					SubSecAccnt inSs = null;
					if ((inSs = subMap.get(ss.getExtSecAccntId() + selectPortfolio.getId())) != null) {
						inSubs.add(inSs);
						m = MarketUtils.getMarketGroup(ss.getMarket());
					} else {
						addSubs.add(ss);
					}
				}
				portfolioMng.updateSubSecAccnts(inSubs, selectPortfolio.getIsVerifySecu(), status, m);
				// 更新证券账号后，需要在新加一下
				portfolioMng.addSubSecAccnt(a, addSubs, subId, subAccnt, selectPortfolio.getId(),
						selectPortfolio.getIsVerifySecu(), status);
			} else {
				portfolioMng.addSubSecAccnt(a, secs, subId, subAccnt, selectPortfolio.getId(),
						selectPortfolio.getIsVerifySecu(), status);
			}

		}
	}

	/**
	 * Precondition: accnt.getSecExc() is non-empty, since its first exchange picks the market
	 * group for the fund account query.
	 */
	private void fillExtMap(Account accnt, List<SecAccount> secs) throws MException {
		extFundMap.clear();
		extSecMap.clear();
		List<String> secAccntIds = new LinkedList<>();
		for (SecAccount secAccount : secs) {
			// The filter key is investor securities id + raw exchange, which must match
			// ExtSecAccnt investorSecId + market below.
			secAccntIds.add(secAccount.getInverstorSecId() + secAccount.getExchange().getRaw());
		}
		// 初始化资金账号对应的资金账号、证券账号
		List<ExtFundAccnt> fs = fundAccountApi.getFundAccountList(accnt.getId(),
				MarketUtils.getMarketGroup(accnt.getSecExc().get(0)));
		for (ExtFundAccnt f : fs) {
			extFundMap.put(
					f.getParentAccntId() + f.getCurrencyId() + f.getMarketGrp() + f.getInvestorId(), f);
			List<ExtSecAccnt> ss = secAccountApi.getSecAccountList(f);
			List<ExtSecAccnt> filterSs = new LinkedList<>();
			for (ExtSecAccnt s : ss) {
				// Restricts each fund account's securities accounts to the ones passed in, so a
				// submit touches only the added or removed accounts.
				if (secAccntIds.contains(s.getInvestorSecId() + s.getMarket())) {
					filterSs.add(s);
				}
			}
			extSecMap.put(
					f.getParentAccntId() + f.getCurrencyId() + f.getMarketGrp() + f.getInvestorId(),
					filterSs);
		}

	}

	/**
	 * Both maps are cleared on each call, so they reflect only this account, sub id and
	 * selectPortfolio.
	 */
	public void fillSubMap(Account accnt, String subId) throws MException {
		subFundMap.clear();
		subSecMap.clear();
		// 设置选择的分区
		String grp = MarketUtils.getMarketGroup(accnt.getSecExc().get(0));
		// 获取新的子资金 及证券账号
		SubFundAccnt.Builder b = SubFundAccnt.newBuilder();
		b.setPortfolioId(selectPortfolio.getId());
		b.setParentExtAccntId(accnt.getId());
		b.setParentSubAccntId(subId);
		// 1.资金账号
		List<SubFundAccnt> subSs = fundAccountApi.getSubFundAccountList(grp, b.build());
		// 2.证券账号
		for (SubFundAccnt subSn : subSs) {
			SubSecAccnt.Builder ssb = SubSecAccnt.newBuilder();
			ssb.setSubAccntId(subSn.getSubAccntId());
			List<SubSecAccnt> subSecAccounts = secAccountApi.getSubSecAccounts(grp, ssb.build());
			subFundMap.put(
					subSn.getExtAccntId() + subSn.getPortfolioId() + subSn.getCurrencyId() + subSn.getParentExtAccntId()
					+ subSn.getParentSubAccntId() + subSn.getInvestorId(),
					subSn);
			subSecMap.put(subSn.getExtAccntId() + subSn.getPortfolioId() + subSn.getCurrencyId()
					+ subSn.getParentExtAccntId() + subSn.getParentSubAccntId() + subSn.getInvestorId(), subSecAccounts);
		}

	}

	/**
	 * 要的是这个资金账号下分给组合的证券账号
	 * 
	 * @param account
	 * @return
	 * @throws MException
	 * @throws Exception
	 */
	public List<SecAccount> getSecAccounts(Account account) throws MException, Exception {
		// First gathers every securities account under all of the account's fund accounts, each
		// unselected.
		List<SecAccount> secList = FxUtils.newList();
		List<SubSecAccnt> oSs = FxUtils.newList();
		List<FundAccount> fundAccounts = fundService.queryFundAccountList(account.getId(), account.getSecExc());
		for (FundAccount fundAccount : fundAccounts) {
			List<SecAccount> secAccounts = secAccountMng.querySecAccountList(fundAccount);
			secList.addAll(secAccounts);
		}
		// 如果不是选中的，还回去
		if (!oldAccnts.contains(account.getId())) {
			// An account without an active assignment has nothing preselected.
			return secList;
		}
		PortAccntAssignDetails ass = oldAssMap.get(account.getId());
		// 如果没有分配过下面子账号，也不走以下逻辑了
		if (ass == null) {
			return secList;
		}
		if (ass.getParentId().equals(account.getId())) {
			// 为之前欲有的，先找父账号的子账号
			// 设置选择的分区
			String grp = MarketUtils.getMarketGroup(account.getSecExc().get(0));
			// 获取新的子资金 及证券账号
			SubFundAccnt.Builder b = SubFundAccnt.newBuilder();
			b.setPortfolioId(selectPortfolio.getId());
			b.setParentExtAccntId(account.getId());
			// The assigned sub account id filters for the sub fund accounts created under that sub
			// account in this portfolio.
			b.setParentSubAccntId(ass.getAccountId());
			// 1.资金账号
			List<SubFundAccnt> subSs = fundAccountApi.getSubFundAccountList(grp, b.build());
			// 2.证券账号
			for (SubFundAccnt subSn : subSs) {
				SubSecAccnt.Builder ssb = SubSecAccnt.newBuilder();
				ssb.setSubAccntId(subSn.getSubAccntId());
				List<SubSecAccnt> subSecAccounts = secAccountApi.getSubSecAccounts(grp, ssb.build());
				if (subSecAccounts != null) {
					oSs.addAll(subSecAccounts);
				}
			}
		}
		// 选择原来的
		Map<String, SubSecAccnt> a = new HashMap<>();
		for (SubSecAccnt s : oSs) {
			// The key investorSecId + market lines up with SecAccount inverstorSecId + raw
			// exchange in the loop below.
			a.put(s.getInvestorSecId() + s.getMarket(), s);
		}
		for (SecAccount sAccount : secList) {
			// Only status 1 sub accounts count as selected; status 0 entries were deactivated by
			// an earlier deselect and stay unselected.
			if (a.get(sAccount.getInverstorSecId() + sAccount.getExchange().getRaw()) != null
					&& a.get(sAccount.getInverstorSecId() + sAccount.getExchange().getRaw()).getStatus() == 1) {
				sAccount.setSelected(true);
			}
		}
		return secList;
	}

	public void submitNew(Account account, List<SecAccount> oldSecAccounts, List<SecAccount> nowSecAccounts,
			int totalSecSize) throws MException {
		boolean haveException = false;
		// Collects one line per failed account, so a single MException reports every failure at
		// the end.
		MEvent event = new MEvent(1999, "");

		List<SecAccount> listAdd = new LinkedList<>();
		List<SecAccount> listDelete = new LinkedList<>();

		for (SecAccount secAccount : nowSecAccounts) {
			// Membership uses SecAccount.equals, so listAdd is now minus old and listDelete is old
			// minus now.
			if (oldSecAccounts.contains(secAccount)) {
				continue;
			}
			listAdd.add(secAccount);
		}
		for (SecAccount secAccount : oldSecAccounts) {
			if (nowSecAccounts.contains(secAccount)) {
				continue;
			}
			listDelete.add(secAccount);
		}
		// 判断是否直接删除标记了
		if (totalSecSize == listDelete.size() && listAdd.size() == 0) {
			// 说明是要删除已经选的了
			PortAccntAssignDetails ass = oldAssMap.get(account.getId());
			// Reached when every listed account was deselected and none added, for example
			// totalSecSize 3, old 3, now 0. Only an active type 2 assignment is torn down: its sub
			// fund and securities accounts are set to status 0 and the sub account is then deleted
			// from the portfolio.
			if (ass != null && ass.getAccntType() == 2 && ass.getAssignStatus() == 1) {
				try {
					fillExtMap(map.get(account.getId()), listDelete);
					addOrUpdateSubFund(map.get(account.getId()), ass.getAccountId(), 0);
					// 从组合中删除子账号
					portfolioMng.AssignAccntToPortfolio(selectPortfolio.getId(), map.get(account.getId()),
							ass.getAccountId(), Operation.OP_DELETE);
				} catch (MException e) {
					logger.error(e, e);
					event.setDesc(
							event.getDesc() + map.get(account.getId()).getInvestorId() + e.getDesc() + "\n");
					haveException = true;
				}

			}
			// The cache is reloaded even when an error occurred, before the exception is thrown.
			resetOldAssetMap();
			if (haveException) {
				throw new MException(event);
			}
			return;

		}
		// 不是直接删除的逻辑
		if (oldAssMap.get(account.getId()) != null) {
			// 将新增加的 下面证券账号处理掉
			if (!listAdd.isEmpty()) {
				// Existing assignment: added accounts get status 1, and addOrUpdate also re-adds a
				// sub account whose assignment status is 2.
				haveException = addOrUpdate(account, listAdd, event, 1, haveException, false);
			}

			// 将新去掉的 下面证券账号状态改为不可用
			if (!listDelete.isEmpty()) {
				boolean ops = false;
				// Deselecting every previously selected account also removes the sub account
				// from the portfolio.
				if (nowSecAccounts.size() == 0) {
					// Emptying the selection makes addOrUpdate also delete the sub account from
					// the portfolio.
					ops = true;
				}
				haveException = addOrUpdate(account, listDelete, event, 0, haveException, ops);
			}
		} else {

			try {
				// No assignment record yet: here the ext maps are built from the passed account
				// rather than the one in map.
				fillExtMap(account, listAdd);
				String grp = MarketUtils.getMarketGroup(map.get(account.getId()).getSecExc().get(0));
				boolean haveExtSecAccnt = false;
				// A new sub account is created only if at least one currency has a filtered
				// securities account; otherwise error 1998 is recorded for this account.
				for (String cur : map.get(account.getId()).getCurrency()) {
					List<ExtSecAccnt> secAccounts = extSecMap.get(map.get(account.getId()).getId() + cur
							+ grp + map.get(account.getId()).getInvestorId());
					if (secAccounts != null && secAccounts.size() > 0) {
						haveExtSecAccnt = true;
						break;
					}
				}
				if (haveExtSecAccnt) {
					// 生成一个子账号
					String subId = portfolioMng.addSubAccnt(account.getId(), 2);
					// The sub fund and securities accounts are created with status 1 before the
					// sub account is assigned to the portfolio.
					addOrUpdateSubFund(map.get(account.getId()), subId, 1);
					portfolioMng.AssignAccntToPortfolio(selectPortfolio.getId(), map.get(account.getId()),
							subId, Operation.OP_ADD);
					oldAccnts.add(account.getId());
				} else {
					throw new MException(1998, "选择的资金账号：" + map.get(account.getId()).getInvestorId() + "下无证券账号");
				}
			} catch (MException e) {
				logger.error(e, e);
				event.setDesc(event.getDesc() + map.get(account.getId()).getInvestorId() + e.getDesc() + "\n");
				haveException = true;
			}

		}
		resetOldAssetMap();
		if (haveException) {
			throw new MException(event);
		}

	}

	/**
	 * 按状态增加或去掉证券账号
	 * 
	 * @param account
	 * @param list
	 * @param event
	 * @param status
	 * @param haveException
	 * @param isDeleteAll
	 * @return
	 */
	private boolean addOrUpdate(Account account, List<SecAccount> list, MEvent event, int status, boolean haveException,
			boolean isDeleteAll) {
		// Called only when oldAssMap has an entry for the account, so ass is non-null here.
		try {
			PortAccntAssignDetails ass = oldAssMap.get(account.getId());
			fillExtMap(map.get(account.getId()), list);
			addOrUpdateSubFund(map.get(account.getId()), ass.getAccountId(), status);
			// Removes the sub account only on a full deselect of an active assignment, and drops
			// the parent from oldAccnts so later reads treat it as unselected.
			if (isDeleteAll && status == 0 && ass.getAssignStatus() == 1) {
				// 删除子账号
				portfolioMng.AssignAccntToPortfolio(selectPortfolio.getId(), map.get(account.getId()),
						ass.getAccountId(), Operation.OP_DELETE);
				oldAccnts.remove(ass.getParentId());
			}
			// Assignment status 2 means the sub account had been taken out of the portfolio;
			// adding securities accounts assigns it again.
			if (status == 1 && ass.getAssignStatus() == 2) {
				// 重新分配子账号到组合
				portfolioMng.AssignAccntToPortfolio(selectPortfolio.getId(), map.get(account.getId()),
						ass.getAccountId(), Operation.OP_ADD);
				oldAccnts.add(ass.getParentId());
			}
		} catch (MException e) {
			logger.error(e, e);
			event.setDesc(event.getDesc() + map.get(account.getId()).getInvestorId() + e.getDesc() + "\n");
			haveException = true;
		}
		// Returns true on failure, otherwise the value passed in, so errors accumulate across
		// calls.
		return haveException;
	}

}
