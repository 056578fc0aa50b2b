/*
 * Collects the fund accounts enabled for NEEQ together with their securities accounts, and caches
 * agreement and security pool lookups per account. init copies the shared account map and keeps
 * the NEEQ-enabled fund accounts. It then asks the market service for their session states and
 * drops accounts reported with a status other than X003. Agreement lists are cached under the cash
 * id joined to the sec id, and security pools under the sec id. The get methods fill the cache on
 * a miss, while the query methods always ask the server and overwrite the cache; checkAuth builds
 * on the cached agreements.
 */
package cms.tmx.neeq.model;

import cms.tmx.core.MException;
import cms.tmx.entity.AccountStatus;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.factory.AccountStatusFactory;
import cms.tmx.http.accnt.GetAccntAggreementReq;
import cms.tmx.http.accnt.GetAccntAggreementResp;
import cms.tmx.http.accnt.MarketServiceApi;
import cms.tmx.http.accnt.dto.AccntAggreement;
import cms.tmx.http.accnt.dto.GetAccntSessionResp;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.data.GetSecPoolsReq;
import cms.tmx.http.data.Scope;
import cms.tmx.http.data.SecPoolServiceApi;
import cms.tmx.http.neeq.CreationServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsAccountMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class NeeqAccntAggreementQueryModel extends MxModel {

  @Inject
  private CcsAccountMap accountMap;

  @Inject
  private CreationServiceApi api;

  @Inject
  private SecPoolServiceApi secPoolsApi;

  @Inject
  private HttpBaseApi baseApi;

  @Inject
  private MarketServiceApi newMarketApi;

  @Inject
  private AccountStatusFactory asf;

  /**
   * Snapshot of the fund-to-securities-account map taken in init; getNeeqSecAccntList reads from
   * it.
   */
  private Map<CcsFundAccount, List<SecAccount>> mapAccount;

  private List<CcsFundAccount> neeqs = new LinkedList<>();

  private List<String> neeqIds = new LinkedList<>();

  /**
   * Keyed by the cash account id concatenated with the sec account id with no separator, e.g. C1
   * and S9 give C1S9.
   */
  private Map<String, List<AccntAggreement>> agreementMap = new HashMap<>();

  private Map<String, List<Instrument>> secPoolMap = new HashMap<>();

  @PostConstruct
  private void init() {
    try {

      // Copying into a new HashMap means later additions or removals in the shared map are not
      // seen here.
      mapAccount = new HashMap<>(accountMap.getAccountMap());

      mapAccount.keySet().forEach(item -> {
        if (item.isNeeqEnable()) {
          neeqs.add(item);
          // Parent ids, not the accounts' own ids, are sent to the session query.
          neeqIds.add(item.getParentId());
        }
      });

      // 新三板资金账户登录状态
      ObservableList<AccountStatus> loginStatus = FxUtils.newList();
      GetAccntSessionResp accountLoginStatus = newMarketApi.getAccountLoginStatus(neeqIds);
      // With no session list, loginStatus stays empty and no account is removed below.
      if (accountLoginStatus.getAccntSession() != null ) {
        accountLoginStatus.getAccntSession().stream().forEach(item -> {
          AccountStatus accnt = asf.create();
          accnt.update(item );
          loginStatus.add(accnt);
        });
      }

      // 未登录的新三板资金账户
      LinkedList<String> logoutList = new LinkedList<String>();
      for (AccountStatus accountStatus : loginStatus) {
        // A null status is ignored; any other status than X003 marks that investor as not logged
        // in.
        if (accountStatus.getStatus() != null && !"X003".equals(accountStatus.getStatus().getRaw())) {
          logoutList.add(accountStatus.getInvestorId());
        }
      }

      // Removing through the iterator allows deletion while looping; accounts are matched by their
      // invest id against the session's investor id.
      Iterator<CcsFundAccount> it = neeqs.iterator();
      while (it.hasNext()) {
        CcsFundAccount next = it.next();
        if (logoutList.contains(next.getInvestId())) {
          it.remove();
        }
      }
    } catch (Exception | MException e) {
      logger.error("新三板账号权限查询模型加载失败",e);
    }

  }

  /**
   * 获取证券账户所属的证券池
   * @return
   * @throws MException
   */
  public ObservableList<Instrument> getSecList(String secAccntId) throws MException {
    ObservableList<Instrument> newList = FxUtils.newList();
    // An empty id returns an empty list with no request and nothing cached; a null id throws here.
    if (secAccntId.isEmpty()) {
      return newList;
    }
    GetSecPoolsReq req = new GetSecPoolsReq();
    req.setOpUser(baseApi.getHttpOpUser());
    req.setScopeRef(secAccntId);
    req.setScope(Scope.kScopeSecAccnt);
    List<Instrument> secPools = secPoolsApi.getSecPools(req);
    newList.addAll(secPools);

    // Always replaces the cached pool for this account with the fresh result.
    secPoolMap.put(secAccntId, newList);
    return newList;
  }

  /**
   * 根据资金账户查询权限
   * 
   * @param accntId
   * @return
   * @throws MException
   */
  public ObservableList<AccntAggreement> queryAccntAggreement(String accntId, String secAccntId) throws MException {

    ObservableList<AccntAggreement> newList = FxUtils.newList();
    if (accntId.isEmpty()) {
      return newList;
    }
    GetAccntAggreementReq req = new GetAccntAggreementReq();

    req.setCashAccntId(accntId);
    req.setSecAccntId(secAccntId);
    req.setMarketGroup("CCS");
    req.setApplId("800");
    req.setOpUser(baseApi.getHttpOpUser());
    GetAccntAggreementResp resp = api.getAccntAggreementReq(req);

    if (resp.getData() != null) {
      newList.addAll(resp.getData());
    }

    // Overwrites any cached entry; an empty result is cached too, so getAccntAggreement will not
    // query that pair again.
    agreementMap.put(accntId + secAccntId, newList);
    return newList;
  }

  public List<AccntAggreement> getAccntAggreement(String accntId, String secAccntId) throws MException {

    // A missing entry triggers a query; an empty cached list still counts as a hit.
    if (agreementMap.get(accntId + secAccntId) == null) {
      agreementMap.put(accntId + secAccntId, queryAccntAggreement(accntId, secAccntId));
    }
    return agreementMap.get(accntId + secAccntId);
  }

  public List<Instrument> getSecAccountPool(String secAccountId) throws MException {
    if (secPoolMap.get(secAccountId) == null) {
      secPoolMap.put(secAccountId, getSecList(secAccountId));
    }
    return secPoolMap.get(secAccountId);
  }

  public List<CcsFundAccount> getNeeqAccntList() {
    return neeqs;
  }

  /**
   * 通过资金账号，获取对应的证券账号
   * @param ccsFundAccount
   * @return
   */
  public List<SecAccount> getNeeqSecAccntList(CcsFundAccount ccsFundAccount) {

    List<SecAccount> list = mapAccount.get(ccsFundAccount);
    if (list == null) {
      // Unknown fund accounts yield a new empty list rather than null.
      return new LinkedList<>();
    }
    // Only accounts whose exchange raw value is NEEQ are kept, collected into a new list; the
    // mapped list itself is left unchanged.
    list = list.stream().filter(item -> "NEEQ".equals(item.getExchange().getRaw())).collect(Collectors.toList());
    return list;
  }

  /**
   * 验证一键申购的新三投资者类型，是否具备申购权限
   * @param fundAcc
   * @param sec
   * @param authList
   * @return
   */
  public boolean checkAuth(FundAccount fundAcc, SecAccount sec, List<Integer> authList) {
    List<AccntAggreement> aggreements;
    try {
      // Any MException while fetching makes the check return false.
      aggreements = getAccntAggreement(fundAcc.getNewCashAccntId(), sec.getExtSecAccntId());
    } catch (MException e) {
      logger.error("一键申购获取新三投资权限失败",e);
      return false;
    }
    // initType runs on every agreement before its type is compared.
    aggreements.stream().forEach(aggItem -> {
      aggItem.initType();
    });
    // Returns true on the first agreement whose type is in authList; no agreements or no match
    // give false.
    for (AccntAggreement agg : aggreements) {
      if (authList.contains(agg.getType())) {
        return true;
      }
    }
    return false;
  }
}
