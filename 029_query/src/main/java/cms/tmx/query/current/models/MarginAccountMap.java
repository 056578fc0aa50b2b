/*
 * Caches margin (CCS) fund accounts with their securities accounts and translates between internal
 * and external account ids. getAccountMap builds marginMapAccount from the account service on
 * first use, keeping non-external CcsFundAccount entries for three counter ids, and posts their
 * parent ids on MARGIN_ACCNT_SUB. After login, initAccount reads that map and fills four lookup
 * maps keyed by internal and external ids. getCcsAccountMap and getCcsSecAccountMap build two more
 * maps keyed by external ids on first use. Most translation methods fall back to the id they were
 * given when no match is found.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginAccountMap extends MxModel {
	@Inject
	private ISecAccountService secAccService;
	
	/**
	 * Keyed by CcsFundAccount, so every get on this map depends on that type's equals and
	 * hashCode; once non-empty it is treated as built and is not reloaded.
	 */
	private Map<CcsFundAccount,List<SecAccount>> marginMapAccount = FxUtils.newMap(); //主控账号，证券账号
	
	
	/** 一级资金账号map */
	private Map<String, CcsFundAccount> mapFundAcc = new HashMap<>();
	/** 证券账号map<investSecId,SecAccount> */
	private Map<String, SecAccount> mapSecAcc = new HashMap<>();
	
	/**
	 * Maps the external cash account id (getNewCashAccntId) to the fund account; filled by
	 * initAccount together with mapFundAcc.
	 */
	private Map<String, CcsFundAccount> mapExtFundAcc = new HashMap<>();
	/** 外部证券账号 ,SecAccount */
	private Map<String, SecAccount> mapExtSecAcc = new HashMap<>();
	
	/** 一级资金账号map */
	private Map<String, CcsFundAccount> marginAccountMap = FxUtils.newMap();
	
	/**	证券账号map */
	private Map<String, SecAccount> marginSecAccountMap = FxUtils.newMap();
	

	private static final Logger logger = LogManager.getLogger(CcsAccountMap.class);
	
	/**
	 * Kept in a field so that close() unsubscribes the same handler instance that init subscribed.
	 */
	private MEventHandler handler = event -> initAccount(event);
	
	@Inject
	private FundAccountMngServiceImpl fundService;
	@Inject
	private AccountServiceApi secServiceApi;
	@Inject
	private HttpBaseApi apiBase;
	@Inject
	private MEventService es;
	
	@PostConstruct
	public void init() {
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, handler);
	}
	
	@PreDestroy
	private void close() {
		es.unSubscribe(MxTopic.STAGE_AFTER_LOGIN, handler);
	}
	
	/**
	 * Runs on STAGE_AFTER_LOGIN and from getMarginInvestorSec; the event is never read, so null is
	 * accepted. Entries are only added, never removed, so a later run overwrites equal keys and
	 * keeps the rest. An MException from getAccountMap is logged before any map is touched.
	 */
	private void initAccount(MEvent event) {
		try {
			Map<CcsFundAccount,List<SecAccount>> mapAcc = getAccountMap();
			for (CcsFundAccount fund : mapAcc.keySet()) {
				// A fund account with a null or empty securities list is skipped, so getFundAcc
				// and getFundAccList never see it, although getAccountMap still holds it.
				if (mapAcc.get(fund)==null || mapAcc.get(fund).size()==0) {
					continue;
				}
				
				mapFundAcc.put(fund.getInvestId(), fund);
				mapExtFundAcc.put(fund.getNewCashAccntId(), fund);
				
				for (SecAccount sec : mapAcc.get(fund)) {
					// When two securities accounts share an id, the one visited last replaces the
					// earlier one.
					mapSecAcc.put(sec.getInverstorSecId(), sec);
					mapExtSecAcc.put(sec.getExtSecAccntId(), sec);
				}
			}
		} catch (MException e) {
			logger.error(e, e);
		}
	}
	
	/**
	 * 查询出账号信息，头控带对应证券账号
	 * @return map<一级资金账号，证券账号集合>
	 * @throws MException
	 */
	public synchronized Map<CcsFundAccount,List<SecAccount>> getAccountMap() throws MException {
		LinkedList<String> list = new LinkedList<>();
		//对账户map初始化
		if(marginMapAccount.isEmpty()) {
			logger.info("create margin account map");
			
			Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getMarginSecAccountMap();
			mapAccount.keySet().forEach(account->{
				// The three checks differ only in the counter id; each qualifying account is
				// stored with its securities list and its parent id is added to the list once.
				if ("99999-02-01".equals(account.getCounterId()) && "CCS".equals(account.getMarketGrp()) 
						&& account instanceof CcsFundAccount &&!account.isExternalAsset()) {
					CcsFundAccount ccsAccount = CcsFundAccount.class.cast(account);
					marginMapAccount.put(ccsAccount, mapAccount.get(account));
					list.add(ccsAccount.getParentId());
				}
				if ("99999-02-02".equals(account.getCounterId()) && "CCS".equals(account.getMarketGrp()) 
						&& account instanceof CcsFundAccount &&!account.isExternalAsset()) {
					CcsFundAccount ccsAccount = CcsFundAccount.class.cast(account);
					marginMapAccount.put(ccsAccount, mapAccount.get(account));
					list.add(ccsAccount.getParentId());
				}
				if ("99999-02-03".equals(account.getCounterId()) && "CCS".equals(account.getMarketGrp()) 
						&& account instanceof CcsFundAccount &&!account.isExternalAsset()) {
					CcsFundAccount ccsAccount = CcsFundAccount.class.cast(account);
					marginMapAccount.put(ccsAccount, mapAccount.get(account));
					list.add(ccsAccount.getParentId());
				}
			});
			
			// 发布事件
			MEvent event = new MEvent();
			// Subscribers find the parent ids under MARGIN_ACCNT; accounts sharing a parent add
			// that parent more than once.
			event.put("MARGIN_ACCNT", list);
			es.postEvent(MxTopic.MARGIN_ACCNT_SUB, event);
		}
		
		return marginMapAccount;
	}
	
	/**
	 * 根据一级资金账号主键，获得 {@link CcsFundAccount}
	 * 
	 * @param investorId
	 *            一级资金账号主键
	 * @return {@link CcsFundAccount}
	 */
	public CcsFundAccount getFundAcc(String investorId){
		// Returns null until initAccount has run, and for fund accounts skipped because they had
		// no securities accounts.
		return mapFundAcc.get(investorId);
	}
	
	/**
	 * 根据二级账号主键，获得 {@link SecAccount}
	 * 
	 * @param investorSecId
	 *            二级资金账号主键
	 * @return {@link SecAccount}
	 */
	public SecAccount getSecAcc(String investorSecId){
		return mapSecAcc.get(investorSecId);
	}
	
	/**
	 * 获取一级资金账号
	 * @return
	 */
	public List<String> getFundAccList(){
		List<String> list = new ArrayList<String>();
		mapFundAcc.keySet().forEach(each->list.add(each));
		return list;
	};
	
	/**
	 * 获取外部资金账号
	 * @return
	 * @throws MException 
	 */
	public List<String> getExtAccList() throws MException{
		List<String> list = new ArrayList<String>();
		// Unlike getFundAccList, this reads getAccountMap, so it builds the map on demand and
		// includes accounts that have no securities accounts.
		getAccountMap().keySet().forEach(each->list.add(each.getNewCashAccntId()));
		return list;
	};
	
	/**
	 * 根据一级资金账号获取证券账号列表
	 * @param fundAccId 内部资金账号
	 */
	public List<String> getSecAccIdList(String fundAccId) throws MException {
		List<String> list = new ArrayList<String>();
		CcsFundAccount account = getFundAcc(fundAccId);
		List<SecAccount> secList = getAccountMap().get(account);
		// A missing fund account or an unmapped one both end here and give an empty list instead
		// of null.
		if (secList == null) {
			return list;
		}
		for (SecAccount sec : secList) {
			list.add(sec.getInverstorSecId());
		}
		
		return list;
	}
	
	/**
	 * 根据资金账户获取所有证券账户
	 * @param accnt
	 * @return
	 * @throws MException
	 */
	public List<SecAccount> getSecAccntsByFundAccnt(FundAccount accnt) throws MException {
		// Returns the cached list itself when one is found, and a new empty list otherwise.
		List<SecAccount> secAccnts = getAccountMap().get(accnt);
		if (secAccnts == null) {
			return new ArrayList<SecAccount>();
		}
		
		return secAccnts;
	}
	
	/**
	 * 根据资金账户和交易所获取证券账户
	 * @param accnt
	 * @param market
	 * @return
	 * @throws MException
	 */
	public SecAccount getSecAccntByFundAccnt(FundAccount accnt, String market) throws MException {
		List<SecAccount> secAccnts = getAccountMap().get(accnt);
		if (secAccnts == null) {
			return new SecAccount();
		}
		
		for (SecAccount secAccount : secAccnts) {
			// The market code is compared with the raw exchange value, and the first matching
			// account is returned. When nothing matches, a new blank SecAccount is returned
			// instead of null, so callers check its fields rather than testing for null.
			if (market.equals(secAccount.getExchange().getRaw())) {
				return secAccount;
			}
		}
		
		return new SecAccount();
	}
	
	/**
	 * 将外部一级资金账号作为key，生成map<br>
	 * 该map用于展示和匹配： ccs
	 * @return
	 */
	synchronized public Map<String,CcsFundAccount> getCcsAccountMap(){
		// Built from getSecAccountMap rather than the margin variant and keyed by external cash
		// account id. An MException is logged and leaves the map empty, so the next call tries
		// again.
		if(marginAccountMap.isEmpty()) {
			try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
				mapAccount.keySet().forEach(account->{
					if(account.getMarketGrp().equals("CCS") && account instanceof CcsFundAccount && !account.isExternalAsset()) {
						CcsFundAccount ccsAccount = CcsFundAccount.class.cast(account);
						//只匹配外部资金账号
						marginAccountMap.put(ccsAccount.getNewCashAccntId(),ccsAccount);
					}
				});
			} catch (MException e) {
				logger.error("获取一级资金账号map失败",e);
			}
		}
		return marginAccountMap;
	}
	
	/**
	 * 将外部证券账号作为key，生成map<br>
	 * 该map用于展示和匹配： ccs
	 * @return
	 */
	synchronized public Map<String,SecAccount> getCcsSecAccountMap(){
		if(marginSecAccountMap.isEmpty()) {
			try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getMarginSecAccountMap();
				mapAccount.keySet().forEach(account->{
					if(account.getMarketGrp().equals("CCS") && account instanceof CcsFundAccount && !account.isExternalAsset()) {
						List<SecAccount> secList = mapAccount.get(account);
						// Every securities account of a qualifying fund account is keyed by its
						// external securities id.
						secList.forEach(sec->marginSecAccountMap.put(sec.getExtSecAccntId(), sec));
					}
				});
				
			} catch (MException e) {
				logger.error("获取一级证券账号map失败",e);
			}
		}
		return marginSecAccountMap;
	}
	
	
	/**
	 * 外部号码转内部
	 * @param extAccntId 外部一级资金账号
	 * @return
	 */
	public String getCcsInvestId(String extAccntId) {
		// Example: a known external id whose investId is non-empty returns that investId; an
		// unknown id, or one with an empty investId, is returned unchanged.
		CcsFundAccount account = getCcsAccountMap().get(extAccntId);
		if(account!=null && !account.getInvestId().isEmpty()) {
			return account.getInvestId();
		}
		return extAccntId;
	}
	
	/**
	 * 外部号码转内部
	 * @param extSecAccntId 外部证券账号
	 * @return
	 */
	public String getCcsInverstorSecId(String extSecAccntId) {
		SecAccount account = getCcsSecAccountMap().get(extSecAccntId);
		if(account!=null && !account.getInverstorSecId().isEmpty()) {
			return account.getInverstorSecId();
		}
		return  extSecAccntId;
	}
	
	/**
	* <p>
	* 获取所有证券账号，该方法用于提供证券账号过滤选项
	*/
	public Set<String> getInvestorSecIds(){
		// Collected into a set, so accounts sharing an internal securities id give one entry.
		Collection<SecAccount> secAccs = this.getCcsSecAccountMap().values();
		Set<String> ids = new HashSet<>();
		for(SecAccount sec:secAccs) {
			ids.add(sec.getInverstorSecId());
		}
		return ids;
	}
	
	private MxList<SecAccount> listNewSecAccnt = new MxList<SecAccount>();
	
	/**
	* <p>根据内部码获取外部证券账号，找不到时返回空串
	*/
	public String getExtSecAccntId(String investorSecId) {
		// Reads mapSecAcc, which initAccount fills, so until then every call returns the empty
		// string.
		SecAccount account = getSecAcc(investorSecId);
		if(account!=null && !account.getExtSecAccntId().isEmpty()) {
			return account.getExtSecAccntId();
		}
		return "";
	}
	
	public String getMarginInvestorSec(String extSecAccntId) {
		// Loads the lookup maps on demand when nothing is loaded yet, for example before the login
		// event; if initAccount still adds nothing, the next call tries again.
		if(mapExtSecAcc.isEmpty()) {
			initAccount(null);
		}
		SecAccount account = mapExtSecAcc.get(extSecAccntId);
		if(account!=null && !account.getInverstorSecId().isEmpty()) {
			return account.getInverstorSecId();
		}
		return extSecAccntId;		
	}
	
	public List<String> getParentId() throws MException {
		List<String> list = new ArrayList<String>();
		// Builds the account map if needed and lists one parent id per fund account, duplicates
		// kept.
		getAccountMap().keySet().forEach(each -> list.add(each.getParentId()));
		return list;
	}
}
