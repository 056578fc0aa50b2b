/*
 * Builds, for each instruction type, the portfolios and fund accounts the current user may start
 * instructions on, and finds the accounts named by an existing instruction. createAccMap loads the
 * CCS and CTP account maps, the user's role ids and the portfolio lists. It then rebuilds four
 * per-type tables by matching each workflow's distribute steps against the user's roles, post id
 * or user id. The synchronized getters run that build on first use through the finished flag.
 * Workflows met during the build are cached for getWorkflow, and the passive lookups filter the
 * loaded maps by the account and security ids listed in an instruction.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IRoleService;
import cms.tmx.manage.IWorkFlowService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The injector shares one instance, so every caller reads the same tables; the synchronized
 * getters keep a lazy build from running twice at once.
 */
@Creatable
@Singleton
public class InstructionAccountModel extends MxModel {

	@Inject
	private IRoleService roleService;
	@Inject
	private IBaseApi baseApi;
	@Inject
	private PortfolioAccountModel portfolioModel;
	@Inject
	private IWorkFlowService wfService;
	@Inject
	protected CcsAccountMap accMng;
	@Inject
	protected CtpAccountMap ctpAccMng;

	// 用户角色
	private List<String> roleList = new LinkedList<>();
	// 所有组合
	private List<Portfolio> portfolioOrgList = new LinkedList<>();
	// 外部组合
	private List<Portfolio> extPortfolioOrgList = new LinkedList<>();

	// 所有证券账户
	private Map<CcsFundAccount, List<SecAccount>> originAccountMap = new HashMap<>();
	//ctp所有证券账户
	private Map<CtpFundAccount, List<SecAccount>> ctpOriginAccountMap = new HashMap<>();

	// 当前会话可发起交易的组合
	private Map<String, List<Portfolio>> mapPanelPorfolio = new HashMap<>();

	// 邮件类外部组合，含有审批权限的
	private Map<String, List<Portfolio>> mapMailPanelPorfolio = new HashMap<>();

	// 当前会话可发起交易的账户
	private Map<String, Map<CcsFundAccount, List<SecAccount>>> mapPanelFundAccount = new HashMap<>();

	// ctp当前会话可发起交易的账户
	private Map<String, Map<CtpFundAccount, List<SecAccount>>> ctpMapPanelFundAccount = new HashMap<>();

	/**
	 * Portfolio workflows are keyed by portfolio id and account workflows by account id, all in
	 * one map. createAccMap does not clear it, so entries from earlier builds stay until the same
	 * key is written again.
	 */
	private Map<String, WorkFlowDescriptor> mapWorkflow = new HashMap<>();

	private static final Logger logger = LogManager.getLogger(InstructionAccountModel.class);
	/**
	 * Set only at the end of createAccMap and never set back to false here, so the getters build
	 * at most once; a later rebuild needs a direct call to createAccMap.
	 */
	private boolean finished = false;

	@PostConstruct
	public void init() {
	}

	/**
	 * The three loads share one try block, so if one throws, the fields after it keep their
	 * previous values. For example, a failed role lookup leaves roleList empty on the first build,
	 * and steps that target roles then match nothing.
	 */
	public synchronized void createAccMap() {
		try {
			originAccountMap = accMng.getAccountMap();
			// ctp账户
			ctpOriginAccountMap = ctpAccMng.getAccountMap();
			// 用户岗位的角色
			roleList = roleService.getRoleIdListByPost(baseApi.getPostId());
		} catch (MException e) {
			logger.error("查询角色或账号失败", e);
		}

		// The portfolio lists are loaded outside the try block, so they are refreshed even when
		// the account or role lookup failed.
		portfolioOrgList = portfolioModel.getPortfolios();
		this.extPortfolioOrgList = portfolioModel.getExternalPortfolios();

		// Clearing is needed because the putInMap methods add to any list or map already stored
		// under a type. Without it, a second build would keep grants from the first.
		mapPanelPorfolio.clear();
		mapMailPanelPorfolio.clear();
		mapPanelFundAccount.clear();
		ctpMapPanelFundAccount.clear();
		// These builders read roleList, the origin maps and the portfolio lists assigned above, so
		// they must run after the loads.
		createPanelPorfolioMap();
		createPanelFundAccMap();
		createCtpPanelFundAccMap();
		createMailPanelPorfolioMap();
		finished = true;
	}

	/**
	 * Key "0" holds every portfolio. Every other key is a step's instruction type, and a portfolio
	 * is listed under it when a step with the distribute flag targets one of the user's roles
	 * ("1"), the post id ("2") or the user id ("3"). Example: a distribute step with instruction
	 * type "5", target "2" and the user's post id in its object ids puts the portfolio under "5".
	 * Steps with other target values grant nothing.
	 */
	private void createPanelPorfolioMap() {
		List<Portfolio> listUndefined = new LinkedList<>();

		// The list is stored first and filled by reference on the next line, so "0" ends up with
		// all portfolios.
		mapPanelPorfolio.put("0", listUndefined);

		listUndefined.addAll(portfolioOrgList);
		// A portfolio without a workflow is listed only under "0". A failed workflow lookup is
		// logged and the loop moves on to the next portfolio.
		nextPortfolio: for (Portfolio portfolio : portfolioOrgList) {
			try {
				WorkFlowDescriptor wf = wfService.getFlowAssignInfoViaAccntId(portfolio.getId(),
						BsDict.INSTRUCT_OBJ_TYPE_PORTFOLIO);
				if (wf != null) {
					mapWorkflow.put(wf.getPortfolioId(), wf);
					List<AccntStepAttribute> stepList = wf.getSteps();
					for (AccntStepAttribute step : stepList) {
						if (!step.isDistributeFlag()) {
							continue;
						}
						switch (step.getTarget().getRaw()) {
						case "1":
							// Several matching roles call putInMap more than once for the same
							// step, and the contains check there keeps the list free of repeats.
							for (String role : roleList) {
								if (step.getObjIds().contains(role)) {
									putInMap(step, portfolio);
								}
							}
							break;
						case "2":
							if (step.getObjIds().contains(baseApi.getPostId())) {
								putInMap(step, portfolio);
							}
							break;
						case "3":
							if (step.getObjIds().contains(baseApi.getOpUser().getUserId())) {
								putInMap(step, portfolio);
							}
							break;
						}
					}
				} else {
					continue nextPortfolio;
				}
			} catch (MException e) {
				logger.error("查询工作流失败", e);
			}

		}

	}

	/**
	 * 邮件外部组合
	 */
	private void createMailPanelPorfolioMap() {

		// Uses the same matching over external portfolios, writing to the mail table. There is no
		// "0" entry here, so getExtActivePortfolios returns null for any type no step granted.
		nextPortfolio: for (Portfolio portfolio : extPortfolioOrgList) {
			try {

				WorkFlowDescriptor wf = wfService.getFlowAssignInfoViaAccntId(portfolio.getId(),
						BsDict.INSTRUCT_OBJ_TYPE_PORTFOLIO);
				if (wf != null) {
					mapWorkflow.put(wf.getPortfolioId(), wf);
					List<AccntStepAttribute> stepList = wf.getSteps();

					for (AccntStepAttribute step : stepList) {
						if (!step.isDistributeFlag()) {
							continue;
						}
						switch (step.getTarget().getRaw()) {
						case "1":
							for (String role : roleList) {
								if (step.getObjIds().contains(role)) {
									putInMailMap(step, portfolio);
								}
							}
							break;
						case "2":
							if (step.getObjIds().contains(baseApi.getPostId())) {
								putInMailMap(step, portfolio);
							}
							break;
						case "3":
							if (step.getObjIds().contains(baseApi.getOpUser().getUserId())) {
								putInMailMap(step, portfolio);
							}
							break;
						}
					}
				} else {
					continue nextPortfolio;
				}
			} catch (MException e) {
				logger.error("查询工作流失败", e);
			}

		}

	}

	/**
	 * Key "0" holds every CCS fund account with its security accounts. Key "10" holds those whose
	 * invest id contains "@"; an invest id such as "A@B" lands in both. The workflow is looked up
	 * by the account's parent id and cached under the workflow's account id. A step whose
	 * instruction type is "10" adds its accounts into that same multi-center map.
	 */
	private void createPanelFundAccMap() {

		Map<CcsFundAccount, List<SecAccount>> mapUndefined = new HashMap<>();

		mapPanelFundAccount.put("0", mapUndefined);

		// 多中心账户（投资编号含@）
		Map<CcsFundAccount, List<SecAccount>> mapMultiCenter = new HashMap<>();

		mapPanelFundAccount.put("10", mapMultiCenter);

		nextAccount: for (CcsFundAccount ccsFundAccount : originAccountMap.keySet()) {

			mapUndefined.put(ccsFundAccount, originAccountMap.get(ccsFundAccount));

			if (ccsFundAccount.getInvestId().contains("@")) {
				mapMultiCenter.put(ccsFundAccount, originAccountMap.get(ccsFundAccount));
			}

			// Account steps read the post id from the operating user, while portfolio steps use
			// the API's post id.
			try {
				WorkFlowDescriptor wf = wfService.getFlowAssignInfoViaAccntId(ccsFundAccount.getParentId(),
						BsDict.INSTRUCT_OBJ_TYPE_ACCOUNT);
				if (wf != null) {
					mapWorkflow.put(wf.getAccntId(), wf);
					List<AccntStepAttribute> stepList = wf.getSteps();
					for (AccntStepAttribute step : stepList) {
						if (!step.isDistributeFlag()) {
							continue;
						}
						switch (step.getTarget().getRaw()) {
						case "1":
							for (String role : roleList) {
								if (step.getObjIds().contains(role)) {
									putInMap(step, ccsFundAccount);
								}
							}
							break;
						case "2":
							if (step.getObjIds().contains(baseApi.getOpUser().getPostId())) {
								putInMap(step, ccsFundAccount);
							}
							break;
						case "3":
							if (step.getObjIds().contains(baseApi.getOpUser().getUserId())) {
								putInMap(step, ccsFundAccount);
							}
							break;
						}
					}
				} else {
					continue nextAccount;
				}
			} catch (MException e) {
				logger.error("查询工作流失败", e);
			}

		}

	}

	/**
	 * The CTP version of the account build has only the "0" catch-all and no multi-center split.
	 * Its grants go to the CTP overload of putInMap.
	 */
	private void createCtpPanelFundAccMap() {

		Map<CtpFundAccount, List<SecAccount>> ctpMapUndefined = new HashMap<>();

		ctpMapPanelFundAccount.put("0", ctpMapUndefined);

		nextAccount: for (CtpFundAccount fundAccount : ctpOriginAccountMap.keySet()) {
			ctpMapUndefined.put(fundAccount, ctpOriginAccountMap.get(fundAccount));
			try {
				WorkFlowDescriptor wf = wfService.getFlowAssignInfoViaAccntId(fundAccount.getParentId(),
						BsDict.INSTRUCT_OBJ_TYPE_ACCOUNT);
				if (wf != null) {
					mapWorkflow.put(wf.getAccntId(), wf);
					List<AccntStepAttribute> stepList = wf.getSteps();
					for (AccntStepAttribute step : stepList) {
						if (!step.isDistributeFlag()) {
							continue;
						}
						switch (step.getTarget().getRaw()) {
						case "1":
							for (String role : roleList) {
								if (step.getObjIds().contains(role)) {
									putInMap(step, fundAccount);
								}
							}
							break;
						case "2":
							if (step.getObjIds().contains(baseApi.getOpUser().getPostId())) {
								putInMap(step, fundAccount);
							}
							break;
						case "3":
							if (step.getObjIds().contains(baseApi.getOpUser().getUserId())) {
								putInMap(step, fundAccount);
							}
							break;
						}
					}
				} else {
					continue nextAccount;
				}
			} catch (MException e) {
				logger.error("查询工作流失败", e);
			}

		}

	}

	/**
	 * Creates the list on first use of a type. Later calls add the portfolio only if it is not
	 * already present by equals, so a portfolio granted by two steps of the same type appears
	 * once.
	 */
	private void putInMap(AccntStepAttribute step, Portfolio portfo) {
		String type = step.getInstructType().getRaw();
		if (mapPanelPorfolio.get(type) == null) {
			List<Portfolio> portfolioList = new LinkedList<>();
			portfolioList.add(portfo);
			mapPanelPorfolio.put(type, portfolioList);
		} else if (!mapPanelPorfolio.get(type).contains(portfo)) {
			mapPanelPorfolio.get(type).add(portfo);
		}

	}

	/**
	 * Same rule as the portfolio putInMap, applied to the mail table.
	 */
	private void putInMailMap(AccntStepAttribute step, Portfolio portfo) {
		String type = step.getInstructType().getRaw();
		if (mapMailPanelPorfolio.get(type) == null) {
			List<Portfolio> portfolioList = new LinkedList<>();
			portfolioList.add(portfo);
			mapMailPanelPorfolio.put(type, portfolioList);
		} else if (!mapMailPanelPorfolio.get(type).contains(portfo)) {
			mapMailPanelPorfolio.get(type).add(portfo);
		}

	}

	/**
	 * The value stored is the account's security list looked up in originAccountMap. Putting the
	 * same account twice replaces the entry, so repeat grants collapse into one.
	 */
	private void putInMap(AccntStepAttribute step, CcsFundAccount ccsFundAccount) {

		String type = step.getInstructType().getRaw();
		if (mapPanelFundAccount.get(type) == null) {
			Map<CcsFundAccount, List<SecAccount>> fundAccList = new HashMap<>();
			fundAccList.put(ccsFundAccount, originAccountMap.get(ccsFundAccount));
			mapPanelFundAccount.put(type, fundAccList);
		} else {
			mapPanelFundAccount.get(type).put(ccsFundAccount, originAccountMap.get(ccsFundAccount));
		}

	}

	private void putInMap(AccntStepAttribute step, CtpFundAccount ctpFundAccount) {

		String type = step.getInstructType().getRaw();
		if (ctpMapPanelFundAccount.get(type) == null) {
			Map<CtpFundAccount, List<SecAccount>> fundAccList = new HashMap<>();
			fundAccList.put(ctpFundAccount, ctpOriginAccountMap.get(ctpFundAccount));
			ctpMapPanelFundAccount.put(type, fundAccList);
		} else {
			ctpMapPanelFundAccount.get(type).put(ctpFundAccount, ctpOriginAccountMap.get(ctpFundAccount));
		}

	}

	/**
	 * Builds the tables on first call, then returns the stored map for the type. The result is
	 * null when no entry exists, and it is the internal map itself, so changes made by a caller
	 * show up in later calls.
	 */
	public synchronized Map<CcsFundAccount, List<SecAccount>> getActiveAccMap(String instructType) {
		if (!finished) {
			createAccMap();
		}
		return mapPanelFundAccount.get(instructType);
	}

	public synchronized Map<CtpFundAccount, List<SecAccount>> getCtpActiveAccMap(String instructType) {
		if (!finished) {
			createAccMap();
		}
		return ctpMapPanelFundAccount.get(instructType);
	}

	public synchronized List<Portfolio> getActivePortfolios(String instructType) {
		if (!finished) {
			createAccMap();
		}
		return mapPanelPorfolio.get(instructType);
	}

	public synchronized List<Portfolio> getExtActivePortfolios(String instructType) {
		if (!finished) {
			createAccMap();
		}
		return mapMailPanelPorfolio.get(instructType);
	}

	/**
	 * Not synchronized and does not start the build. Before createAccMap has run, portfolioOrgList
	 * is still empty, so the result is an empty list. Otherwise it is a new list of every
	 * portfolio whose id equals portId.
	 */
	public List<Portfolio> getPassivePortfolios(String portId) {
		List<Portfolio> list = new LinkedList<>();
		for (Portfolio portfolio : portfolioOrgList) {
			if (portfolio.getId().equals(portId)) {
				list.add(portfolio);
			}
		}
		return list;
	}

	public List<Portfolio> getPassiveExtPortfolios(String portId) {
		List<Portfolio> list = new LinkedList<>();
		for (Portfolio portfolio : extPortfolioOrgList) {
			if (portfolio.getId().equals(portId)) {
				list.add(portfolio);
			}
		}
		return list;
	}

	/**
	 * 获取被动指令股东账号
	 */
	public Map<CcsFundAccount, List<SecAccount>> getPassiveAccMap(Instruction instruction) {
		// Types "3" and "9" resolve through the portfolio's sub accounts, and types "2" and "8"
		// resolve through the loaded CCS accounts by external id. Types "3" and "2" read the order
		// advice, "9" and "8" read the algo parameters, and any other type gives null.
		if ("3".equals(instruction.getType().getRaw())) {
			return createPassiveSecMap(instruction.getOrderAdvice());
		}
		if ("9".equals(instruction.getType().getRaw())) {
			return createPassiveSecMap(instruction.getAlgoParam());
		}
		if ("2".equals(instruction.getType().getRaw())) {
			return createPassiveFstMap(instruction.getOrderAdvice());
		}
		if ("8".equals(instruction.getType().getRaw())) {
			return createPassiveFstMap(instruction.getAlgoParam());
		}

		return null;
	}

	/**
	 * 获取被动指令基金账号（ctp）
	 */
	public Map<CtpFundAccount, List<SecAccount>> getCtpPassiveAccMap(Instruction instruction) {
		// Only instruction type "64" is resolved, from the order advice; every other type returns
		// null.
		if ("64".equals(instruction.getType().getRaw())) {
			return createCtpPassiveFstMap(instruction.getOrderAdvice());
		}
		return null;

	}

	/**
	 * For each listed account/security pair, every loaded CCS fund account whose external id
	 * equals the pair's account id collects the security accounts whose external id equals the
	 * pair's security id. Pairs accumulate: two pairs with the same account id and different
	 * security ids give one entry with both securities. A matching account with no matching
	 * security still gets an entry with an empty list.
	 */
	private Map<CcsFundAccount, List<SecAccount>> createPassiveFstMap(OrderAdvice advice) {

		Map<CcsFundAccount, List<SecAccount>> map = new HashMap<>();
		if (originAccountMap == null) {
			return null;
		}

		for (AccntSecInfo info : advice.getAccSecInfoList()) {

			for (CcsFundAccount fundAcc : originAccountMap.keySet()) {

				if (fundAcc.getExtAccntId().equals(info.getAccntId())) {

					List<SecAccount> secList = map.get(fundAcc) == null ? new LinkedList<>() : map.get(fundAcc);

					originAccountMap.get(fundAcc).forEach(secAcc -> {
						if (info.getSecAccntId().equals(secAcc.getExtSecAccntId())) {
							secList.add(secAcc);
						}
					});
					map.put(fundAcc, secList);
				}
			}

		}
		return map;
	}

	/**
	 * Same matching as the order-advice version, with the pairs taken from the algo parameters.
	 */
	private Map<CcsFundAccount, List<SecAccount>> createPassiveFstMap(AlgoParam advice) {

		Map<CcsFundAccount, List<SecAccount>> map = new HashMap<>();
		if (originAccountMap == null) {
			return null;
		}

		for (AccntSecInfo info : advice.getAccSecInfoList()) {

			for (CcsFundAccount fundAcc : originAccountMap.keySet()) {

				if (fundAcc.getExtAccntId().equals(info.getAccntId())) {

					List<SecAccount> secList = map.get(fundAcc) == null ? new LinkedList<>() : map.get(fundAcc);

					originAccountMap.get(fundAcc).forEach(secAcc -> {
						if (info.getSecAccntId().equals(secAcc.getExtSecAccntId())) {
							secList.add(secAcc);
						}
					});
					map.put(fundAcc, secList);
				}
			}

		}
		return map;
	}

	/**
	 * The order advice supplies its portfolio id through getPortfolioId, while the algo version
	 * below uses getPortfolio.
	 */
	private Map<CcsFundAccount, List<SecAccount>> createPassiveSecMap(OrderAdvice advice) {
		return createPassiveSecMap(advice.getPortfolioId(), advice.getAccSecInfoList());

	}

	private Map<CcsFundAccount, List<SecAccount>> createPassiveSecMap(AlgoParam advice) {
		return createPassiveSecMap(advice.getPortfolio(), advice.getAccSecInfoList());

	}

	/**
	 * Matches against the portfolio's own account map and returns null when the portfolio model
	 * has none for this id. Only sub fund account keys are checked, matched by sub account id, and
	 * only sub security accounts are collected, matched by sub security id; all other keys and
	 * values are skipped. Entries accumulate across pairs as in the external-id version.
	 */
	private Map<CcsFundAccount, List<SecAccount>> createPassiveSecMap(String portfolioId,
			List<AccntSecInfo> accSecInfoList) {
		Map<CcsFundAccount, List<SecAccount>> map = new HashMap<>();

		Map<CcsFundAccount, List<SecAccount>> originMap = portfolioModel.getMap(portfolioId);

		if (originMap == null) {
			return null;
		}

		for (AccntSecInfo info : accSecInfoList) {

			for (CcsFundAccount fundAcc : originMap.keySet()) {

				if (fundAcc instanceof CcsSubFundAccount) {
					CcsSubFundAccount subfundAcc = CcsSubFundAccount.class.cast(fundAcc);
					if (subfundAcc.getSubAccntId().equals(info.getAccntId())) {

						List<SecAccount> secList = map.get(subfundAcc) == null ? new LinkedList<>()
								: map.get(subfundAcc);

						originMap.get(subfundAcc).forEach(secAcc -> {
							if (secAcc instanceof CcsSubSecAccount) {
								CcsSubSecAccount subsecAcc = CcsSubSecAccount.class.cast(secAcc);
								if (info.getSecAccntId().equals(subsecAcc.getSubSecAccntId())) {
									secList.add(subsecAcc);
								}

							}

						});
						map.put(subfundAcc, secList);
					}
				}
			}

		}
		return map;
	}

	/**
	 * Repeats the external-id matching over the loaded CTP accounts, so a matched account with no
	 * matching security still appears with an empty list.
	 */
	private Map<CtpFundAccount, List<SecAccount>> createCtpPassiveFstMap(OrderAdvice advice) {

		Map<CtpFundAccount, List<SecAccount>> map = new HashMap<>();
		if (ctpOriginAccountMap == null) {
			return null;
		}

		for (AccntSecInfo info : advice.getAccSecInfoList()) {

			for (CtpFundAccount fundAcc : ctpOriginAccountMap.keySet()) {

				if (fundAcc.getExtAccntId().equals(info.getAccntId())) {

					List<SecAccount> secList = map.get(fundAcc) == null ? new LinkedList<>() : map.get(fundAcc);

					ctpOriginAccountMap.get(fundAcc).forEach(secAcc -> {
						if (info.getSecAccntId().equals(secAcc.getExtSecAccntId())) {
							secList.add(secAcc);
						}
					});
					map.put(fundAcc, secList);
				}
			}

		}
		return map;
	}

	// getter

	public WorkFlowDescriptor getWorkflow(String id) {

		// Returns null until a build has cached a workflow under this id, whether that id belongs
		// to a portfolio or an account.
		return mapWorkflow.get(id);
	}

}
