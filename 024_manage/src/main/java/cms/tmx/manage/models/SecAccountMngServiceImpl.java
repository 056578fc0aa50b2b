/*
 * Loads and caches the securities accounts of fund accounts and creates or deletes securities
 * accounts. It merges legacy records from ISecAccountApi with new-framework records from
 * AccountServiceApi. querySecAccountList does the per-fund work. The synchronized getters fill
 * three cached maps on their first successful call and return the same map objects afterwards. The
 * add and delete methods translate a SecAccount into a PAccount.ExtSecAccnt message and choose its
 * market group.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.ISecAccountApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.Account;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.secaccnt.dto.GetExtSecAccntsReq;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.utils.MarketUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SecAccountMngServiceImpl implements ISecAccountService {

	private static final Logger logger = LogManager.getLogger(SecAccountMngServiceImpl.class);

	/**
	 * Set once both allMapSecAccount and mapSecAccount are loaded.
	 */
	private AtomicBoolean bInit = new AtomicBoolean(false);

	private AtomicBoolean allInit = new AtomicBoolean(false);

	/**
	 * Set once allMapMarginSecAccount is loaded.
	 */
	private AtomicBoolean marginInit = new AtomicBoolean(false);

	@Inject
	private FundAccountMngServiceImpl fundService;

	@Inject
	private ISecAccountApi secApi;

	@Inject
	private MObjFactory of;

	@Inject
	private MConfService cs;

	/**
	 * Holds only the funds from fundService.getFundAccountList, with their lists taken from
	 * allMapSecAccount.
	 */
	private Map<FundAccount, List<SecAccount>> mapSecAccount = FxUtils.newMap();

	private Map<FundAccount, List<SecAccount>> allMapSecAccount = FxUtils.newMap();

	private Map<FundAccount, List<SecAccount>> allMapMarginSecAccount = FxUtils.newMap();

	@Inject
	private HttpBaseApi baseApi;

	@Inject
	private AccountServiceApi newAccntApi;

	@Override
	public List<SecAccount> querySecAccountList(FundAccount fund) throws MException {
		PAccount.ExtFundAccnt.Builder fundBuilder = PAccount.ExtFundAccnt.newBuilder();
		fundBuilder.setMarketGrp(fund.getMarketGrp());
		fundBuilder.setExtAccntId(fund.getExtAccntId());
		// Each legacy record whose group is CCS, IB, OTC or FUTURES becomes an entity below.
		// Records with any other group are dropped.
		List<PAccount.ExtSecAccnt> secList = secApi.getSecAccountList(fundBuilder.build());
		ObservableList<SecAccount> list = FxUtils.newList();
		List<SecAccnt> extSecAccnts = null;
		GetExtSecAccntsReq getSecAccReq = new GetExtSecAccntsReq();
		getSecAccReq.setExtAccntId(fund.getParentId());
		getSecAccReq.setMarketGroup(fund.getMarketGrp());
		// New-framework records are fetched only for non-FUTURES funds, keyed by the fund's parent
		// id. If the call fails, the error is logged and the records are treated as absent, so the
		// method still returns the legacy accounts.
		if (!"FUTURES".equals(fund.getMarketGrp())) {
			try {
				extSecAccnts = newAccntApi.getExtSecAccnts(getSecAccReq);
			} catch (MException e) {
				logger.error("查询新框架证券账号失败", e);
			}
		}
		for (PAccount.ExtSecAccnt ext : secList) {
			if (ext.getMarketGrp().equals("CCS") || ext.getMarketGrp().equals("IB") || ext.getMarketGrp().equals("OTC")) {
				SecAccount account = of.create(SecAccount.class);
				account.update(ext);
				// A new-framework fund enriches the account from every record with the same
				// investor sec id. A NEEQ-enabled fund does so only when both the record's market
				// and the account's exchange are NEEQ.
				if ((FundAccount.isNewFrame(fund) || fund.isNeeqEnable()) && extSecAccnts != null && !extSecAccnts.isEmpty()) {
					for (SecAccnt secAcc : extSecAccnts) {
						if (fund.isNeeqEnable() && !"NEEQ".equals(secAcc.getMarket())) {
							continue;
						}
						if (fund.isNeeqEnable()) {
							if ("NEEQ".equals(account.getExchange().getRaw()) && account.getInverstorSecId().equals(secAcc.getInvestorSecId())) {
								account.update(secAcc);
							}
						} else {
							if (account.getInverstorSecId().equals(secAcc.getInvestorSecId())) {
								account.update(secAcc);
							}
						}
					}
				}
				// Runs for every fund that has records. It needs both the market and the investor
				// sec id to match. When several records match, the last one's id wins.
				if (extSecAccnts != null && !extSecAccnts.isEmpty()) {
					for (SecAccnt secAcc : extSecAccnts) {
						if (secAcc.getMarket().equals(account.getExchange().getRaw()) && account.getInverstorSecId().equals(secAcc.getInvestorSecId())) {
							account.setNewSecAccntId(secAcc.getSecAccntId());
						}
					}
				}
				list.add(account);
			} else if (ext.getMarketGrp().equals("FUTURES")) {
				CtpSecAccount ctpSecAcc = of.create(CtpSecAccount.class);
				ctpSecAcc.update(ext);
				list.add(ctpSecAcc);
			}
		}
		logger.error(fund.getInvestId() + "对应的证券账户有：" + list);
		// FUTURES funds return the unfiltered list. Other funds get a filtered view of it, so any
		// FUTURES accounts in them are dropped along with CCS accounts whose category is neither A
		// nor H.
		if ("FUTURES".equals(fund.getMarketGrp())) {
			return list;
		}
		ObservableList<SecAccount> filterList = list.filtered(e -> (("CCS".equals(e.getMarketGrp()) && (e.getCategory().getRaw().equals("A") || e.getCategory().getRaw().equals("H"))) || "IB".equals(e.getMarketGrp()) || "OTC".equals(e.getMarketGrp()))); // CCS 仅保留A股或港股账户，IB、OTC 全部保留
		logger.error(fund.getInvestId() + "对应的过滤后的证券账户有：" + filterList);
		return filterList;
	}

	/**
	 * 根据参数请求新框架接口，返回证券账户编号
	 */
	public String getNewFrameSecAccntId(String parentId, String marketGrp, String investorSecId) {
		GetExtSecAccntsReq getSecAccReq = new GetExtSecAccntsReq();
		getSecAccReq.setExtAccntId(parentId);
		getSecAccReq.setMarketGroup(marketGrp);
		List<SecAccnt> extSecAccnts = null;
		try {
			extSecAccnts = newAccntApi.getExtSecAccnts(getSecAccReq);
		} catch (MException e) {
			logger.error("查询新框架证券账号失败", e);
		}
		if (extSecAccnts != null && !extSecAccnts.isEmpty()) {
			for (SecAccnt secAcc : extSecAccnts) {
				if (investorSecId.equals(secAcc.getInvestorSecId())) {
					return secAcc.getSecAccntId();
				}
			}
		}
		return "";
	}

	@Override
	public synchronized Map<FundAccount, List<SecAccount>> getSecAccountMap() throws MException {
		// The flag is set only after the load returns, so an MException leaves it false and the
		// next call retries. The cached map itself is returned, and callers see later reloads
		// through it.
		if (!allInit.get()) {
			queryAllSecAccountMap();
			allInit.getAndSet(true);
		}
		return mapSecAccount;
	}

	@Override
	public synchronized Map<FundAccount, List<SecAccount>> getAllSecAccountMap() throws MException {
		// Shares allInit with getSecAccountMap, so whichever of the two runs first loads both
		// maps.
		if (!allInit.get()) {
			queryAllSecAccountMap();
			allInit.getAndSet(true);
		}
		logger.error("所有资金证券账户：" + allMapSecAccount);
		return allMapSecAccount;
	}

	/**
	 * Order matters: allMapSecAccount must be filled before mapSecAccount is built from it by
	 * FundAccount key lookup. A fund present only in getFundAccountList gets whatever get returns
	 * for that key.
	 */
	private synchronized void queryAllSecAccountMap() throws MException {
		allMapSecAccount.clear();
		List<FundAccount> fundList = fundService.getExtAssetFundAccs();
		logger.error("所有资金账户：" + fundList);
		for (FundAccount fund : fundList) {
			this.allMapSecAccount.put(fund, this.querySecAccountList(fund));
		}
		this.mapSecAccount.clear();
		List<FundAccount> ccsFundList = fundService.getFundAccountList();
		for (FundAccount fund : ccsFundList) {
			this.mapSecAccount.put(fund, this.allMapSecAccount.get(fund));
		}
	}

	@Override
	public synchronized Map<FundAccount, List<SecAccount>> getMarginSecAccountMap() throws MException {
		// Same lazy pattern as the other getters, guarded by its own flag. A failed load is
		// retried on the next call.
		if (!marginInit.get()) {
			this.queryMarginSecAccountMap();
			marginInit.getAndSet(true);
		}
		return this.allMapMarginSecAccount;
	}

	private synchronized Map<FundAccount, List<SecAccount>> queryMarginSecAccountMap() throws MException {
		allMapMarginSecAccount.clear();
		List<FundAccount> fundList = fundService.getMarginFundAccountList();
		for (FundAccount fund : fundList) {
			logger.info("查询融资融券的证券账号：" + fund);
			this.allMapMarginSecAccount.put(fund, this.querySecAccountList(fund));
		}
		return this.allMapMarginSecAccount;
	}

	@Override
	public PBase.OpStatus addSecAccount(SecAccount sec, Account account) throws MException {
		// The nested record is always created with status 1 and empty open, close and close-reason
		// fields.
		PAccount.SecAccnt.Builder secAccnt = PAccount.SecAccnt.newBuilder();
		secAccnt.setOpenTime("");
		secAccnt.setCloseTime("");
		secAccnt.setCloseReason("");
		secAccnt.setStatus(1);
		PAccount.ExtSecAccnt.Builder extSecAccnt = PAccount.ExtSecAccnt.newBuilder();
		extSecAccnt.setExtAccntId(sec.getExtAccntId());
		extSecAccnt.setExtSecAccntId(sec.getExtSecAccntId());
		// Category H rewrites the market and forces the currency to HKD. For example, exchange
		// XSHG becomes SHSC, XSHE becomes SZSC, and any other exchange keeps its raw code.
		if ("H".equals(sec.getCategory().getRaw())) {
			if ("XSHG".equals(sec.getExchange().getRaw())) {
				extSecAccnt.setMarket("SHSC");
			} else if ("XSHE".equals(sec.getExchange().getRaw())) {
				extSecAccnt.setMarket("SZSC");
			} else {
				extSecAccnt.setMarket(sec.getExchange().getRaw());
			}
			extSecAccnt.setCurrencyId("HKD");
		} else {
			extSecAccnt.setMarket(sec.getExchange().getRaw());
			extSecAccnt.setCurrencyId(sec.getCurrency().getRaw());
		}
		extSecAccnt.setInvestorSecId(sec.getInverstorSecId());
		extSecAccnt.setInvestorId(sec.getInverstorId());
		extSecAccnt.setExtSecAccntName(sec.getExtSecAccntId());
		// The group starts from MarketUtils for the exchange. It is overridden to CCS for XOTC
		// accounts whose account trade platform id equals the literal below.
		String type = MarketUtils.getMarketGroup(sec.getExchange().getRaw());
		if ("XOTC".equals(sec.getExchange().getRaw()) && "99999-01-01".equals(account.getTradePlatformId())) {
			type = "CCS";
		}
		if (type.equals("CCS")) {
			extSecAccnt.setSubMarket(sec.getCategory().getRaw());
		} else if (type.equals("FUTURES")) {
			// Assumes a FUTURES-group account is a CtpSecAccount; any other SecAccount subtype
			// throws ClassCastException here.
			CtpSecAccount ctpSec = CtpSecAccount.class.cast(sec);
			extSecAccnt.setMemberId(ctpSec.getMemberId());
			extSecAccnt.setClientId(ctpSec.getClientId());
			extSecAccnt.setPurpose(ctpSec.getHedgeFlag());
		} else if (type.equals("IB")) {
			extSecAccnt.setCustodianInstitutionName(sec.getCustodianInstitutionName().getValue());
			extSecAccnt.setSecuritiesAccountName(sec.getSecuritiesAccountName());
			extSecAccnt.setCustodianEntityCode(sec.getCustodianInstitutionName().getRaw());
		}
		extSecAccnt.setMarketGrp(type);
		extSecAccnt.setSecAccnt(secAccnt);
		// The group and the raw exchange are passed next to the message so the API can route the
		// call.
		PBase.OpStatus status = secApi.addSecAccount(extSecAccnt.build(), type, sec.getExchange().getRaw());
		return status;
	}

	@Override
	public PBase.OpStatus delSecAccount(SecAccount sec, Account account) throws MException {
		PAccount.ExtSecAccnt.Builder extSecAccnt = PAccount.ExtSecAccnt.newBuilder();
		extSecAccnt.setMarket(sec.getExchange().getRaw());
		// Deletion identifies the record by the old external sec account id, not the current one.
		extSecAccnt.setExtSecAccntId(sec.getOldExtSecAccntId());
		extSecAccnt.setMarketGrp(sec.getMarketGrp());
		// Applies the same XOTC platform override as addSecAccount, so a record added under CCS is
		// deleted under CCS.
		if ("XOTC".equals(sec.getExchange().getRaw()) && "99999-01-01".equals(account.getTradePlatformId())) {
			extSecAccnt.setMarketGrp("CCS");
		}
		PBase.OpStatus status = secApi.delSecAccount(extSecAccnt.build());
		return status;
	}
}
