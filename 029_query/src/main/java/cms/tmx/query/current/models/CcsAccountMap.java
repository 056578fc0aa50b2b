/*
 * Keeps lazily built, cached views of the fund and securities accounts returned by the securities
 * account service, filtered by market group and counter id, and answers id lookups from them. Each
 * getX map is filled on first call under the object lock, and is filled again on a later call
 * while it is still empty. After login three handlers call initAccount to build the two flat
 * lookups by investor id. They then post the interbank, NEEQ and HK fund account parent ids on
 * their own topics. A fourth handler answers HK_ACCNT_GET by putting the HK parent ids into the
 * event it receives.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 资金账户-证券账户管理
 */
@Creatable
@Singleton
public class CcsAccountMap extends MxModel {
	@Inject
	private ISecAccountService secAccService;
	@Inject
	private IFundAccountService fundAccountService;
	@Inject
	private MEventService es;

	/**
	 * Filled by getAccountMap only: CCS, non-external fund accounts with their securities
	 * accounts, leaving out three fixed counter ids.
	 */
	private Map<CcsFundAccount, List<SecAccount>> ccsMapAccount = FxUtils.newMap(); // 可用--CCS资金账户-证券账户的映射
	/**
	 * Filled by getHkAccountMap from the full account set: OTC fund accounts whose counter id is
	 * one of three fixed values.
	 */
	private Map<CcsFundAccount, List<SecAccount>> hkMapAccount = FxUtils.newMap(); // 可用--资金账户-证券账户的映射
	/**
	 * Keyed by fund invest id; filled only by initAccount, so getFundAcc returns null until a
	 * login or HK_ACCNT_GET event has run it.
	 */
	private Map<String, CcsFundAccount> mapFundAcc = new ConcurrentHashMap<String, CcsFundAccount>(); // 可用--一级资金账户
	/**
	 * Keyed by investor securities id joined to the exchange raw code, for example "A1" on XSHG
	 * gives "A1XSHG".
	 */
	private Map<String, SecAccount> mapSecAcc = new ConcurrentHashMap<String, SecAccount>(); // 可用--一级证券账户
	private Map<String, CcsFundAccount> ccsAccountMap = FxUtils.newMap(); // 可用--外部账号-CcsFundAccount
	private Map<String, SecAccount> ccsSecAccountMap = FxUtils.newMap(); // 可用--外部账号-SecAccount
	/**
	 * Built from getAllSecAccountMap and not filtered on external assets, unlike ccsAccountMap.
	 */
	private Map<String, CcsFundAccount> ccsAllAccountMap = FxUtils.newMap(); // 可用--外部账号-CcsFundAccount
	/**
	 * Each securities account is stored under both its external id and its new id.
	 */
	private Map<String, SecAccount> ccsAllSecAccountMap = FxUtils.newMap(); // 可用--外部账号-SecAccount
	private static final Logger logger = LogManager.getLogger(CcsAccountMap.class);
	// 登录后发布银行间账户信息
	private MEventHandler handler = event -> {
		initAccount(event);
		MEvent e = new MEvent();
		List<String> cfetsAccount = new ArrayList<String>();
		for (CfetsFundAccount account : this.getCfetsAccountMap().values()) {
			cfetsAccount.add(account.getParentId());
		}
		e.put("CFETS_ACCNT", cfetsAccount);
		es.postEvent(MxTopic.CFETS_ACCNT_SUB, e);
	};
	/**
	 * If getAccountMap throws, the error is logged and the event is still posted, only without the
	 * NEEQ_ACCNT entry.
	 */
	private MEventHandler handlerneeq = event -> {
		initAccount(event);
		MEvent e = new MEvent();
		try {
			List<String> neeqAccount = new ArrayList<String>();
			for (CcsFundAccount account : this.getAccountMap().keySet()) {
				neeqAccount.add(account.getParentId());
			}
			e.put("NEEQ_ACCNT", neeqAccount);
		} catch (MException exception) {
			logger.error(exception, exception);
		}
		es.postEvent(MxTopic.NEEQ_ACCNT_SUB, e);
	};
	/**
	 * Answers a request rather than posting: the HK parent ids are set on the incoming event
	 * object for the sender to read.
	 */
	private MEventHandler hkAccntHander = event -> {
		initAccount(event);
		List<String> hkAccntIds = new ArrayList<String>();
		try {
			Map<CcsFundAccount, List<SecAccount>> hkAccountMap = this.getHkAccountMap();
			for (CcsFundAccount fund : hkAccountMap.keySet()) {
				hkAccntIds.add(fund.getParentId());
			}
			event.setObj(hkAccntIds);
		} catch (MException e) {
			logger.error("获取港股账号失败", e);
		}
	};
	// 创建港股账户信息
	private MEventHandler handlerhk = event -> {
		initAccount(event);
		List<String> hkAccntIds = new ArrayList<String>();
		MEvent e = new MEvent();
		try {
			Map<CcsFundAccount, List<SecAccount>> hkAccountMap = this.getHkAccountMap();
			for (CcsFundAccount fund : hkAccountMap.keySet()) {
				hkAccntIds.add(fund.getParentId());
			}
			e.put("HK_ACCNT", hkAccntIds);
		} catch (MException exception) {
			logger.error(exception, exception);
		}
		es.postEvent(MxTopic.HK_ACCNT_SUB, e);
	};
	private Map<String, CfetsFundAccount> cfetsAccountMap = FxUtils.newMap(); // 用于存储MKTGRP为IB的资金账户信息(外部关系，内部关系)
	private Map<String, SecAccount> cfetsSecAccountMap = FxUtils.newMap(); // 用于存储MKTGRP为IB的证券账户信息(外部关系，内部关系)

	/**
	 * All three login handlers call initAccount; it only overwrites entries under the same keys,
	 * so running it more than once is harmless.
	 */
	@PostConstruct
	public void init() {
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, handler);
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, handlerneeq);
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, handlerhk);
		es.subscribe(MxTopic.HK_ACCNT_GET, hkAccntHander);
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxTopic.STAGE_AFTER_LOGIN, handler);
		es.unSubscribe(MxTopic.STAGE_AFTER_LOGIN, handlerneeq);
		es.unSubscribe(MxTopic.STAGE_AFTER_LOGIN, handlerhk);
		es.unSubscribe(MxTopic.HK_ACCNT_GET, hkAccntHander);
	}

	/**
	 * Fund accounts with a null or empty securities list are skipped, so they can be found neither
	 * by getFundAcc nor through their securities accounts; a failure is logged and leaves both
	 * lookups as they were.
	 */
	private void initAccount(MEvent event) {
		try {
			Map<CcsFundAccount, List<SecAccount>> mapAcc = this.getAccountMap();
			for (CcsFundAccount fund : mapAcc.keySet()) {
				if (mapAcc.get(fund) == null || mapAcc.get(fund).size() == 0) {
					continue;
				}
				mapFundAcc.put(fund.getInvestId(), fund);
				for (SecAccount sec : mapAcc.get(fund)) {
					mapSecAcc.put(sec.getInverstorSecId() + sec.getExchange().getRaw(), sec);
				}
			}
		} catch (MException e) {
			logger.error(e, e);
		}
	}

	/**
	 * Synchronized so that two first callers cannot fill the cache at the same time; if the
	 * service returns no matching accounts, the next call queries again.
	 */
	public synchronized Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException {
		if (ccsMapAccount.isEmpty()) {
			logger.info("create account map");
			Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
			mapAccount.keySet().forEach(account -> {
				if (!"99999-02-01".equals(account.getCounterId()) && !"99999-02-02".equals(account.getCounterId())
						&& !"99999-02-03".equals(account.getCounterId()) && account.getMarketGrp().equals("CCS")
						&& account instanceof CcsFundAccount && !account.isExternalAsset()) {
					CcsFundAccount ccsAccount = CcsFundAccount.class.cast(account);
					ccsMapAccount.put(ccsAccount, mapAccount.get(account));
				}
			});
		}
		return ccsMapAccount;
	}

	/**
	 * 获取港股账号
	 */
	public synchronized Map<CcsFundAccount, List<SecAccount>> getHkAccountMap() throws MException {
		if (hkMapAccount.isEmpty()) {
			logger.info("create account map");
			Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
			mapAccount.keySet().forEach(account -> {
				if (account.getMarketGrp().equals("OTC")
						&& ("66668-01-01".equals(account.getCounterId()) || "99988-01-01".equals(account.getCounterId())
								|| "99988-01-02".equals(account.getCounterId()))
						&& account instanceof CcsFundAccount) {
					CcsFundAccount ccsAccount = CcsFundAccount.class.cast(account);
					hkMapAccount.put(ccsAccount, mapAccount.get(account));
				}
			});
		}
		return hkMapAccount;
	}

	public CcsFundAccount getFundAcc(String fundAccId) {
		return mapFundAcc.get(fundAccId);
	}

	/**
	 * With no market given, the XSHE entry is tried first and the XSHG entry is used only when it
	 * is missing: for "A1" the keys are "A1XSHE", then "A1XSHG".
	 */
	public SecAccount getSecAcc(String secAccId, String market) {
		if (StringUtils.isEmpty(market)) {
			SecAccount xsheSec = mapSecAcc.get(secAccId + "XSHE");
			return xsheSec == null ? mapSecAcc.get(secAccId + "XSHG") : xsheSec;
		} else {
			return mapSecAcc.get(secAccId + market);
		}
	}

	/**
	 * A new list is built on each call, so callers may change it freely.
	 */
	public List<String> getFundAccList() {
		List<String> list = new ArrayList<String>();
		mapFundAcc.keySet().forEach(each -> list.add(each));
		return list;
	}

	public List<String> getExtAccList() throws MException {
		List<String> list = new ArrayList<String>();
		this.getAccountMap().keySet().forEach(each -> list.add(each.getExtAccntId()));
		return list;
	}

	public List<String> getParentId() throws MException {
		List<String> list = new ArrayList<String>();
		this.getAccountMap().keySet().forEach(each -> list.add(each.getParentId()));
		return list;
	}

	/**
	 * Returns an empty list when the invest id is unknown to the lookup filled by initAccount.
	 */
	public List<String> getSecAccIdList(String fundAccId) throws MException {
		List<String> list = new ArrayList<String>();
		CcsFundAccount account = getFundAcc(fundAccId);
		if (account == null) {
			return list;
		}
		for (SecAccount sec : this.getAccountMap().get(account)) {
			list.add(sec.getInverstorSecId());
		}
		return list;
	}

	/**
	 * Gives an empty list instead of null when the account is not in the CCS map.
	 */
	public List<SecAccount> getSecAccntsByFundAccnt(FundAccount accnt) throws MException {
		List<SecAccount> secAccnts = this.getAccountMap().get(accnt);
		if (secAccnts == null) {
			return new ArrayList<SecAccount>();
		} else {
			return secAccnts;
		}
	}

	/**
	 * Keyed by external account id; unlike getAccountMap, it keeps accounts whatever their counter
	 * id.
	 */
	public synchronized Map<String, CcsFundAccount> getCcsAccountMap() {
		if (ccsAccountMap.isEmpty()) {
			try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
				mapAccount.keySet().forEach(account -> {
					if (account.getMarketGrp().equals("CCS") && account instanceof CcsFundAccount && !account.isExternalAsset()) {
						CcsFundAccount ccsAccount = CcsFundAccount.class.cast(account);
						ccsAccountMap.put(ccsAccount.getExtAccntId(), ccsAccount);
					}
				});
			} catch (MException e) {
				logger.error("获取一级资金账号map失败", e);
			}
		}
		return ccsAccountMap;
	}

	/**
	 * 获取cfetsAccountMap
	 */
	public synchronized Map<String, CfetsFundAccount> getCfetsAccountMap() {
		if (cfetsAccountMap.isEmpty()) {
			try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
				mapAccount.keySet().forEach(account -> {
					if (account.getMarketGrp().equals("IB") && (Object) account instanceof CfetsFundAccount && !account.isExternalAsset()) {
						CfetsFundAccount ccsAccount = CfetsFundAccount.class.cast(account);
						cfetsAccountMap.put(ccsAccount.getExtAccntId(), ccsAccount);
					}
				});
			} catch (MException e) {
				logger.error("获取一级资金账号map失败", e);
			}
		}
		return cfetsAccountMap;
	}

	/**
	 * 获取cfetsSecAccountMap
	 */
	public synchronized Map<String, SecAccount> getCfetsSecAccountMap() {
		if (cfetsSecAccountMap.isEmpty()) {
			try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
				mapAccount.keySet().forEach(account -> {
					if (account.getMarketGrp().equals("IB") && (Object) account instanceof CfetsFundAccount && !account.isExternalAsset()) {
						List<SecAccount> secList = mapAccount.get(account);
						secList.forEach(sec -> {
							cfetsSecAccountMap.put(sec.getExtSecAccntId(), sec);
						});
					}
				});
			} catch (MException e) {
				logger.error("获取getCfetsSecAccountMap失败", e);
			}
		}
		return cfetsSecAccountMap;
	}

	/**
	 * A set, so an investor securities id shared by several accounts appears once.
	 */
	public Set<String> getInvestorSecIds() {
		Collection<SecAccount> secAccs = getCcsSecAccountMap().values();
		Set<String> ids = new HashSet<String>();
		for (SecAccount sec : secAccs) {
			ids.add(sec.getInverstorSecId());
		}
		return ids;
	}

	/**
	 * With no market arguments every account is kept; otherwise only accounts whose exchange raw
	 * code is listed, so getNewSecAccntIds("XSHG") leaves out the XSHE ones.
	 */
	public Set<String> getNewSecAccntIds(String... market) {
		Collection<SecAccount> secAccs = getCcsSecAccountMap().values();
		Set<String> ids = new HashSet<String>();
		for (SecAccount sec : secAccs) {
			if (market.length != 0 && !Arrays.asList(market).contains(sec.getExchange().getRaw())) {
				continue;
			}
			ids.add(sec.getNewSecAccntId());
		}
		return ids;
	}

	/**
	 * Unlike getCcsAccountMap, this includes securities accounts of external asset fund accounts.
	 */
	public synchronized Map<String, SecAccount> getCcsSecAccountMap() {
		if (ccsSecAccountMap.isEmpty()) {
			try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
				mapAccount.forEach((account, secList) -> {
					if (account.getMarketGrp().equals("CCS") && account instanceof CcsFundAccount) {
						secList.forEach(sec -> ccsSecAccountMap.put(sec.getExtSecAccntId(), sec));
					}
				});
			} catch (MException e) {
				logger.error("获取一级证券账号map失败", e);
			}
		}
		return ccsSecAccountMap;
	}

	public synchronized Map<String, CcsFundAccount> getAllCcsAccountMap() {
		if (ccsAllAccountMap.isEmpty()) {
			try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
				mapAccount.keySet().forEach(account -> {
					if (account.getMarketGrp().equals("CCS") && account instanceof CcsFundAccount) {
						CcsFundAccount ccsAccount = CcsFundAccount.class.cast(account);
						ccsAllAccountMap.put(ccsAccount.getExtAccntId(), ccsAccount);
					}
				});
			} catch (MException e) {
				logger.error("获取一级资金账号map失败", e);
			}
		}
		return ccsAllAccountMap;
	}

	public synchronized Map<String, SecAccount> getAllCcsSecAccountMap() {
		if (ccsAllSecAccountMap.isEmpty()) {
			try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
				mapAccount.forEach((account, secList) -> {
					if (account.getMarketGrp().equals("CCS") && account instanceof CcsFundAccount) {
						secList.forEach(sec -> {
							ccsAllSecAccountMap.put(sec.getExtSecAccntId(), sec);
							ccsAllSecAccountMap.put(sec.getNewSecAccntId(), sec);
						});
					}
				});
			} catch (MException e) {
				logger.error("获取一级证券账号map失败", e);
			}
		}
		return ccsAllSecAccountMap;
	}

	/**
	 * Falls back to the external id itself when there is no match or the invest id is empty.
	 */
	public String getCcsInvestId(String extAccntId) {
		CcsFundAccount account = getCcsAccountMap().get(extAccntId);
		if ((account != null) && !account.getInvestId().isEmpty()) {
			return account.getInvestId();
		} else {
			return extAccntId;
		}
	}

	public String getCcsInverstorSecId(String extSecAccntId) {
		SecAccount account = getCcsSecAccountMap().get(extSecAccntId);
		if ((account != null) && !account.getInverstorSecId().isEmpty()) {
			return account.getInverstorSecId();
		} else {
			return extSecAccntId;
		}
	}

	/**
	 * On the fallback path "_CNY" is removed, so "X_CNY" with no match comes back as "X".
	 */
	public String getAllCcsInvestId(String extAccntId) {
		CcsFundAccount account = getAllCcsAccountMap().get(extAccntId);
		if ((account != null) && !account.getInvestId().isEmpty()) {
			return account.getInvestId();
		} else {
			if (extAccntId.contains("_CNY")) {
				extAccntId = extAccntId.replace("_CNY", "");
			}
			return extAccntId;
		}
	}

	/**
	 * Returns an empty string when the account is unknown or has an empty name.
	 */
	public String getCcsExtAccntName(String extAccntId) {
		Account account = fundAccountService.getAccountMap().get(extAccntId);
		if (account != null && !account.getName().isEmpty()) {
			return account.getName();
		}
		return "";
	}

	public String getAllCcsInverstorSecId(String extSecAccntId) {
		SecAccount account = getAllCcsSecAccountMap().get(extSecAccntId);
		if ((account != null) && !account.getInverstorSecId().isEmpty()) {
			return account.getInverstorSecId();
		} else {
			if (extSecAccntId.contains("_CNY")) {
				extSecAccntId = extSecAccntId.replace("_CNY", "");
			}
			return extSecAccntId;
		}
	}

	/**
	 * Replacing the map with a non-empty one stops getCfetsSecAccountMap from loading from the
	 * service.
	 */
	public void setCfetsSecAccountMap(Map<String, SecAccount> cfetsSecAccountMap) {
		this.cfetsSecAccountMap = cfetsSecAccountMap;
	}

	/**
	 * 获取getCfetsInverstorSecId
	 */
	public String getCfetsInverstorSecId(String extSecAccntId) {
		SecAccount account = getCfetsSecAccountMap().get(extSecAccntId);
		if ((account != null) && !account.getInverstorSecId().isEmpty()) {
			return account.getInverstorSecId();
		} else {
			if (extSecAccntId.contains("_CNY")) {
				extSecAccntId = extSecAccntId.replace("_CNY", "");
			}
			return extSecAccntId;
		}
	}
}
