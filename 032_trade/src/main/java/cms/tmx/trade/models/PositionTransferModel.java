/*
 * Supplies the data behind a dialog that transfers positions from one portfolio to another within
 * a party. The caller sets the party, then queryPortfolio and queryAccnt fill the name lists and
 * the name-to-entity maps. setFund then narrows the account names to those tied to the chosen
 * source portfolio, and to the destination portfolio too when one is chosen. The getSubSecAccounts
 * overloads match sub securities accounts by investorSecId, and getPosition loads the positions
 * for each matched account. mktGrp, and for one overload accntSelected, must be set before these
 * lookups; remote failures are logged and treated as empty results.
 */
package cms.tmx.trade.models;

import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.api.mng.ISecAccountApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SubSecAccount;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.query.current.models.CcsPortfPositionModel;
import cms.tmx.trade.views.PositionTransferDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/***
 *<pre>
 *描述：   组合转仓数据模型
 *</pre>
 */
@Creatable
public class PositionTransferModel {
	private static final Logger logger = LogManager.getLogger(PositionTransferDialog.class);

	// 页面所用数据
	private ObservableList<String> portfolios = FxUtils.newList(); // 转出组合名集合
	private ObservableList<String> portfoliosDest = FxUtils.newList(); // 转入组合名
	private Map<String, Portfolio> mapPort = new HashMap<>(); // 组合名,实体
	private ObservableList<String> accounts = FxUtils.newList(); // 所有账户
	private ObservableList<String> accountList = FxUtils.newList(); // 交集账户
	private Map<String, Account> mapAcc = new HashMap<>(); // 账号,实体
	@Inject
	private IPortfolioService portfolioMng;
	@Inject
	private IAccountService accountService;
	@Inject
	private IPortfolioApi portApi;
	@Inject
	private CcsPortfPositionModel posiModel;
	@Inject
	private ISecAccountApi secAcctApi;
	@Inject
	private IFundAccountApi fundAcctApi;

	/**
	 * Must be set before queryPortfolio or queryAccnt, which read its id without a null check.
	 */
	private Party party; // 选择的party
	private Account accntSelected = null;
	/**
	 * Passed to every sub-account and position query; it stays null until setMktGrp is called.
	 */
	private String mktGrp = null;

	public void queryPortfolio() {
		try {
			// 根据机构查组合
			List<Portfolio> list = portfolioMng.getPortfoliosByParty(party.getId());
			// Keyed by name, so when two portfolios share a name the later one wins and the name
			// is listed once per call.
			list.forEach(portf -> mapPort.put(portf.getName(), portf));
			// Names come in HashMap key order, not query order, and are appended without clearing
			// what the lists already hold.
			portfolios.addAll(mapPort.keySet());
			portfoliosDest.addAll(mapPort.keySet());
		} catch (MException e) {
			logger.error("根据机构查投组失败：", e);
		}
	}

	public void queryAccnt() {
		try {
			// Both the direct accounts (GET_ONE) and the descendant accounts (GET_OFFSPRING) are
			// merged; keying by investorId keeps one entry for an account returned by both
			// queries.
			List<Account> list = new LinkedList<>();
			// 获取机构下所有一级账户
			list.addAll(accountService.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
					PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
			list.addAll(accountService.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
					PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
			list.forEach(accnt -> mapAcc.put(accnt.getInvestorId(), accnt));
			accounts.addAll(mapAcc.keySet());
		} catch (MException e) {
			e.printStackTrace();
			logger.error("获取机构下所有一级账户失败：", e);
		}
	}

	/**
	 * Fills accountList with the investor ids whose account id is a parent id of a qualifying
	 * assignment of the source portfolio and, if a destination is named, of the destination as
	 * well; accounts must already hold keys of mapAcc.
	 */
	public void setFund(String portName, String portNameDest) throws MException {
		// Cleared first so each call replaces the earlier result, even when it returns early for
		// an unknown source name.
		accountList.clear();
		Portfolio port = getMapPort().get(portName);
		if (port == null)
			return;
		List<String> listParent = new ArrayList<>();
		List<PPortfolio.PortAccntAssignDetails> details = portApi.getAccntsByPortfolioIds(port.getId());
		for (PPortfolio.PortAccntAssignDetails detail : details) {
			// Only details with type 2 and status 1 give their parent id; the rest are ignored.
			if (detail.getAccntType() == 2 && detail.getAssignStatus() == 1) {
				listParent.add(detail.getParentId());
			}
		}

		Portfolio portDest = getMapPort().get(portNameDest);
		// An unknown or unselected destination name filters by the source portfolio alone.
		if (portDest == null) {
			for (String investorId : getAccounts()) {
				Account acc = getMapAcc().get(investorId);
				if (listParent.contains(acc.getId())) {
					getAccountList().add(investorId);
				}
			}
			return;
		} else {
			List<String> listParentDest = new ArrayList<>();
			List<PPortfolio.PortAccntAssignDetails> detailsDest = portApi.getAccntsByPortfolioIds(portDest.getId());
			for (PPortfolio.PortAccntAssignDetails detail : detailsDest) {
				if (detail.getAccntType() == 2 && detail.getAssignStatus() == 1) {
					listParentDest.add(detail.getParentId());
				}
			}
			for (String investorId : getAccounts()) {
				Account acc = getMapAcc().get(investorId);
				// Intersection, e.g. source parents [A, B] and destination parents [B, C] keep
				// only the investor whose account id is B.
				if (listParent.contains(acc.getId()) && listParentDest.contains(acc.getId())) {
					getAccountList().add(investorId);
				}
			}
		}
	}

	/***
	 * 返回组合与总账的交集
	 */
	public List<SubSecAccount> getSubSecAccounts(Account accnt, String port, String currency) {
		PAccount.SubSecAccnt.Builder newBuilder = PAccount.SubSecAccnt.newBuilder();
		// 查询所有该账号下的二级证券账号
		newBuilder.setExtAccntId(accnt.getInvestorId() + "_" + currency);
		newBuilder.setIsZeroAccnt(1);
		List<PAccount.SubSecAccnt> listTemp = new ArrayList<>();
		try {
			// If this fails, listTemp stays empty, so the method returns an empty list.
			listTemp = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
		} catch (MException e3) {
			e3.printStackTrace();
			logger.error("查询二级证券账号失败：", e3);
		}
		// 查询组合对应的二级证券账号
		newBuilder = PAccount.SubSecAccnt.newBuilder();
		// port must be a name loaded by queryPortfolio; otherwise get returns null and getId
		// throws.
		String portId = getMapPort().get(port).getId();
		newBuilder.setPortfolioId(portId);
		newBuilder.setExtAccntId(accnt.getInvestorId() + "_" + currency);
		List<PAccount.SubSecAccnt> listPort = new ArrayList<>();
		try {
			listPort = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
		} catch (MException e3) {
			e3.printStackTrace();
			logger.error("查询二级证券账号失败：", e3);
		}
		// 组合对应二级证券账号在所有该投资者二级证券账号中
		List<SubSecAccount> listBoth = new ArrayList<>();
		// Nested scan keeps each portfolio-side record whose investorSecId also appears in the
		// account-wide list; a record matched twice is added twice.
		for (PAccount.SubSecAccnt sub : listTemp) {
			for (PAccount.SubSecAccnt sec : listPort) {
				if (sub.getInvestorSecId().equals(sec.getInvestorSecId())) {
					SubSecAccount s = new SubSecAccount();
					s.update(sec);
					listBoth.add(s);
				}
			}
		}
		return listBoth;
	}

	/***
	 * 返回两个组合对应二级证券账号的交集
	 */
	public List<SubSecAccount> getSubSecAccounts(String portSrc, String portDest, String currency) {
		// 查询源组合对应的二级证券账号
		PAccount.SubSecAccnt.Builder newBuilder = PAccount.SubSecAccnt.newBuilder();
		String portId = getMapPort().get(portSrc).getId();
		newBuilder.setPortfolioId(portId);
		// accntSelected must be set before this overload is called.
		newBuilder.setExtAccntId(accntSelected.getInvestorId() + "_" + currency);
		List<PAccount.SubSecAccnt> listSrc = new ArrayList<>();
		try {
			listSrc = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
		} catch (MException e3) {
			e3.printStackTrace();
			logger.error("查询二级证券账号失败：", e3);
		}
		// 查询目标组合对应的二级证券账号
		newBuilder = PAccount.SubSecAccnt.newBuilder();
		portId = getMapPort().get(portDest).getId();
		newBuilder.setPortfolioId(portId);
		newBuilder.setExtAccntId(accntSelected.getInvestorId() + "_" + currency);
		List<PAccount.SubSecAccnt> listDest = new ArrayList<>();
		try {
			listDest = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
		} catch (MException e3) {
			e3.printStackTrace();
			logger.error("查询二级证券账号失败：", e3);
		}
		// 两个组合共有的二级证券账号
		List<SubSecAccount> listBoth = new ArrayList<>();
		for (PAccount.SubSecAccnt sub : listSrc) {
			for (PAccount.SubSecAccnt sec : listDest) {
				if (sub.getInvestorSecId().equals(sec.getInvestorSecId())) {
					SubSecAccount s = new SubSecAccount();
					// Entries are built from the destination record of each matching pair.
					s.update(sec);
					listBoth.add(s);
				}
			}
		}
		return listBoth;
	}

	/***
	 * 根据二级账户获取持仓信息
	 */
	public synchronized List<CcsPortfPosition> getPosition(String portId, List<SubSecAccount> subSecAccounts) {
		List<CcsPortfPosition> list = new ArrayList<>();
		for (SubSecAccount sec : subSecAccounts) {
			// Null entries and the "全选" entry, used as a select-all item, are skipped.
			if (sec != null && !sec.getInvestorSecId().equals("全选")) {
				// 根据组合和二级证券账号和总账单元过滤二级证券账号
				PAccount.SubSecAccnt.Builder newBuilder = PAccount.SubSecAccnt.newBuilder();
				newBuilder.setExtSecAccntId(sec.getExtSecAccntId());
				// An empty portId switches the filter to the isZeroAccnt flag; portId must not be
				// null.
				if (portId.isEmpty()) {
					newBuilder.setIsZeroAccnt(1);
				} else {
					newBuilder.setPortfolioId(portId);
				}
				List<PAccount.SubSecAccnt> listTemp = new ArrayList<>();
				try {
					listTemp = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
				} catch (MException e3) {
					e3.printStackTrace();
					logger.error("查询二级资金账号失败：", e3);
				}
				// No matching record means no positions for this entry.
				if (listTemp.size() == 0)
					continue;
				String subSecAccntId = "";
				// The last record whose portfolioId equals portId wins; if none match, the id
				// stays empty and the position queries run with "" and "_rs".
				for (PAccount.SubSecAccnt sub : listTemp) {
					if (sub.getPortfolioId().equals(portId)) {
						subSecAccntId = sub.getSubSecAccntId();
					}
				}
				List<CcsPortfPosition> listTmp = new ArrayList<>();
				// Two passes: pass 0 uses the id itself, pass 1 appends "_rs", e.g. "S1" then
				// "S1_rs"; both results are appended.
				for (int i = 0; i <= 1; i++) {
					listTmp.clear();
					if (i < 1) {
						listTmp = posiModel.getPositionByFund("", subSecAccntId, mktGrp);
					} else {
						listTmp = posiModel.getPositionByFund("", subSecAccntId + "_rs", mktGrp);
					}
					list.addAll(listTmp);
				}
			}
		}
		return list;
	}

	/**
	 * The mktGrp parameter, not the field, is used here; null is returned when the lookup fails.
	 */
	public PAccount.ExtFundAccnt getExtFundAccnt(Account account, String mktGrp, String currency) {
		PAccount.ExtFundAccnt accnt1 = null;
		try {
			accnt1 = fundAcctApi.getFundAccount(account.getId(), mktGrp, currency);
		} catch (MException e1) {
			e1.printStackTrace();
			logger.error("根据一级账号查一级资金账号失败：", e1);
		}
		return accnt1;
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public ObservableList<String> getPortfolios() {
		return portfolios;
	}

	public void setPortfolios(ObservableList<String> portfolios) {
		this.portfolios = portfolios;
	}

	public ObservableList<String> getPortfoliosDest() {
		return portfoliosDest;
	}

	public void setPortfoliosDest(ObservableList<String> portfoliosDest) {
		this.portfoliosDest = portfoliosDest;
	}

	public Map<String, Portfolio> getMapPort() {
		return mapPort;
	}

	public void setMapPort(Map<String, Portfolio> mapPort) {
		this.mapPort = mapPort;
	}

	public Map<String, Account> getMapAcc() {
		return mapAcc;
	}

	public void setMapAcc(Map<String, Account> mapAcc) {
		this.mapAcc = mapAcc;
	}

	public ObservableList<String> getAccounts() {
		return accounts;
	}

	public void setAccounts(ObservableList<String> accounts) {
		this.accounts = accounts;
	}

	public ObservableList<String> getAccountList() {
		return accountList;
	}

	public void setAccountList(ObservableList<String> accountList) {
		this.accountList = accountList;
	}

	public Account getAccntSelected() {
		return accntSelected;
	}

	/**
	 * Read by the portfolio-to-portfolio getSubSecAccounts overload.
	 */
	public void setAccntSelected(Account accntSelected) {
		this.accntSelected = accntSelected;
	}

	public String getMktGrp() {
		return mktGrp;
	}

	public void setMktGrp(String mktGrp) {
		this.mktGrp = mktGrp;
	}
}
