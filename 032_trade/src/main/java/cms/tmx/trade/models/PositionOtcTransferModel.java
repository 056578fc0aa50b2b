/*
 * Backs a screen for moving OTC positions between portfolios of one party. It loads the party's
 * portfolios and primary accounts into observable lists and lookup maps, then setFund narrows the
 * accounts to those assigned to both the source and destination portfolios. The getSubSecAccounts
 * overloads find secondary securities accounts shared by two queries, and getPosition pages
 * through the position service to build CcsPortfPosition rows. Call setParty before queryPortfolio
 * or queryAccnt, and call setAccntSelected before the String-only getSubSecAccounts. The mktGrp
 * field is passed to every secondary-account lookup, and investorSecIdMap is filled by getPosition
 * and read by getInvestorSecId.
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
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SubSecAccount;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.PositionNewServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.PositionNew;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@SuppressWarnings("restriction")
public class PositionOtcTransferModel extends MxModel {
  // 投组列表
  private ObservableList<String> portfolios = FxUtils.newList();
  /**
   * Receives the same portfolio names as portfolios, so the source and destination choosers each
   * get their own list.
   */
  private ObservableList<String> portfoliosDest = FxUtils.newList();
  /**
   * Keyed by portfolio name. When two portfolios share a name, the one later in the query result
   * replaces the earlier one, and only one entry per name reaches the lists.
   */
  private Map<String, Portfolio> mapPort = new HashMap<>();
  // 一级账户列表
  private ObservableList<String> accounts = FxUtils.newList();
  /**
   * Holds the subset of investor ids chosen by setFund. It is rebuilt on every setFund call.
   */
  private ObservableList<String> accountList = FxUtils.newList();
  /**
   * Keyed by investor id and filled by queryAccnt. setFund expects every id in accounts to be a
   * key here.
   */
  private Map<String, Account> mapAcc = new HashMap<>();
  @Inject
  private IPortfolioService portfolioMng;
  @Inject
  private IAccountService accountService;
  @Inject
  private IPortfolioApi portApi;
  @Inject
  private OtcPortfolioAccountModel otcAccountModel;
  @Inject
  private ISecAccountApi secAcctApi;
  @Inject
  private IFundAccountApi fundAcctApi;

  /**
   * Must be set before queryPortfolio or queryAccnt, because both read party.getId() without a
   * null check.
   */
  private Party party;
  private Account accntSelected = null;
  /**
   * Passed unchanged to every secAcctApi.getSubSecAccounts call, and stays null until setMktGrp is
   * called.
   */
  private String mktGrp = null;

  /**
   * 根据机构查投组
   */
  public void queryPortfolio() {
    try {
      // Neither mapPort nor the two lists are cleared first, so a second call appends the whole
      // key set again.
      List<Portfolio> list = portfolioMng.getPortfoliosByParty(party.getId());
      list.forEach(port -> mapPort.put(port.getName(), port));
      portfolios.addAll(mapPort.keySet());
      portfoliosDest.addAll(mapPort.keySet());
    } catch (MException e) {
      // On failure the lists keep whatever they already held, and the error is only logged.
      logger.error("根据机构查投组失败：", e);
    }
  }

  /**
   * 根据机构查所有一级账户
   */
  public void queryAccnt() {
    // 根据机构id获取下面所有账户
    try {
      List<Account> list = new LinkedList<>();
      // Merges two lookups for the same party, the GET_ONE and the GET_OFFSPRING options. Accounts
      // returned by both collapse to one entry when keyed by investor id below.
      list.addAll(accountService.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
          PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
      list.addAll(accountService.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
          PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
      list.forEach(accnt -> mapAcc.put(accnt.getInvestorId(), accnt));
      // Appends rather than replaces, as in queryPortfolio, so repeated calls repeat investor ids
      // in accounts.
      accounts.addAll(mapAcc.keySet());
    } catch (MException e) {
      e.printStackTrace();
      logger.error("获取机构下所有一级账户失败：", e);
    }
  }


  /**
   * 根据源投组和目标投组筛选共同关联的一级账户
   *
   * @param portName 投组名字
   * @param portNameDest 目标投组名字
   * @throws MException
   */
  public void setFund(String portName, String portNameDest) throws MException {
    // Cleared before any lookup, so an unknown source name leaves the list empty instead of
    // showing stale accounts.
    accountList.clear();
    // 根据portName查询投组id
    Portfolio port = getMapPort().get(portName);
    if (port == null) {
      return;
    }
    List<String> listParent = new ArrayList<>();
    // Keeps only the parent ids of assignments with account type 2 and assign status 1. These are
    // later compared with Account.getId, not with investor ids.
    List<PPortfolio.PortAccntAssignDetails> details = portApi.getAccntsByPortfolioIds(port.getId());
    for (PPortfolio.PortAccntAssignDetails detail : details) {
      // 只取账户类型为2且分配状态为1的记录
      if (detail.getAccntType() == 2 && detail.getAssignStatus() == 1) {
        listParent.add(detail.getParentId());
      }
    }

    // When the destination name is not in mapPort, for example because nothing is chosen yet, the
    // list falls back to accounts linked to the source portfolio alone.
    Portfolio portDest = getMapPort().get(portNameDest);
    if (portDest == null) {
      for (String investorId : getAccounts()) {
        Account acc = getMapAcc().get(investorId);
        if (listParent.contains(acc.getId())) {
          getAccountList().add(investorId);
        }
      }

      return;
    }

    List<String> listParentDest = new ArrayList<>();
    List<PPortfolio.PortAccntAssignDetails> detailsDest = portApi.getAccntsByPortfolioIds(portDest.getId());
    for (PPortfolio.PortAccntAssignDetails detail : detailsDest) {
      // 只取账户类型为2且分配状态为1的记录
      if (detail.getAccntType() == 2 && detail.getAssignStatus() == 1) {
        listParentDest.add(detail.getParentId());
      }
    }

    // Intersection step: with source parents {A, B} and destination parents {B, C}, only the
    // investor id whose account id is B is added. Output order follows accounts.
    for (String investorId : getAccounts()) {
      Account acc = getMapAcc().get(investorId);
      if (listParent.contains(acc.getId()) && listParentDest.contains(acc.getId())) {
        getAccountList().add(investorId);
      }
    }
  }

  /**
   * 获取二级证券账户
   *
   * @param accnt 一级账户
   * @param port 投组
   * @param currency 币种
   * @return
   */
  public List<SubSecAccount> getSubSecAccounts(Account accnt, String port, String currency) {
    // The first query asks for zero accounts under the external id built as investor id,
    // underscore, currency, for example INV1_CNY.
    PAccount.SubSecAccnt.Builder newBuilder = PAccount.SubSecAccnt.newBuilder();
    newBuilder.setExtAccntId(accnt.getInvestorId() + "_" + currency);
    newBuilder.setIsZeroAccnt(1);
    List<PAccount.SubSecAccnt> listTemp = new ArrayList<>();
    try {
      // If the call throws, listTemp stays empty and the method returns an empty list.
      listTemp = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
    } catch (MException e) {
      logger.error("查询二级证券账号失败：", e);
    }
    // 查这个投资组合下的二级证券账户
    String portId = getMapPort().get(port).getId();
    newBuilder = PAccount.SubSecAccnt.newBuilder();
    newBuilder.setPortfolioId(portId);
    newBuilder.setExtAccntId(accnt.getInvestorId() + "_" + currency);
    List<PAccount.SubSecAccnt> listPort = new ArrayList<>();
    try {
      listPort = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
    } catch (MException e) {
      e.printStackTrace();
      logger.error("查询二级证券账号失败：", e);
    }
    List<SubSecAccount> listBoth = new ArrayList<>();
    // Keeps the portfolio-scoped records whose investorSecId also appears among the zero accounts.
    // A repeated investorSecId on either side yields repeated output entries.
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

  /**
   * Cache of portfolio id to portfolio proto used only by getPortfolioNameById. Entries are never
   * removed, and ids that fail to load are fetched again on each call.
   */
  private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<>();
  @Inject
  private HttpBaseApi httpApi;
  @Inject
  private PositionNewServiceApi api;

  /**
   * 从投资组合ID中获取组合名称
   *
   * @param portfolioId 投组ID
   * @return 投组名称
   */
  public String getPortfolioNameById(String portfolioId) {
    if (!portFolioMap.containsKey(portfolioId)) {
      try {
        portApi.getPortfoliosByIds(Arrays.asList(portfolioId)).forEach(item -> portFolioMap
            .put(item.getPortfolio().getPortfolioId(), item.getPortfolio()));
      } catch (MException e) {
        logger.error("根据投组id查询投组信息失败" + e.getMessage());
      }
    }

    // Returns an empty string when the id could not be loaded, whether because the call failed or
    // because no portfolio came back.
    return portFolioMap.containsKey(portfolioId) ? portFolioMap.get(portfolioId).getPortfolioName()
        : "";
  }

  /**
   * 获取源投组和目标投组共有的二级证券账户
   *
   * @param portSrc 投组源
   * @param portDest 投组目标
   * @param currency 币种
   * @return
   */
  public List<SubSecAccount> getSubSecAccounts(String portSrc, String portDest, String currency) {
    // 查源投资组合二级证券账户
    PAccount.SubSecAccnt.Builder newBuilder = PAccount.SubSecAccnt.newBuilder();
    // Both names must be keys of mapPort and accntSelected must be set, otherwise this throws
    // NullPointerException.
    String portId = getMapPort().get(portSrc).getId();
    newBuilder.setPortfolioId(portId);
    newBuilder.setExtAccntId(accntSelected.getInvestorId() + "_" + currency);
    List<PAccount.SubSecAccnt> listSrc = new ArrayList<>();
    try {
      listSrc = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
    } catch (MException e) {
      e.printStackTrace();
      logger.error("查询二级证券账号失败：", e);
    }
    // 查目标投组二级证券账户
    newBuilder = PAccount.SubSecAccnt.newBuilder();
    portId = getMapPort().get(portDest).getId();
    newBuilder.setPortfolioId(portId);
    newBuilder.setExtAccntId(accntSelected.getInvestorId() + "_" + currency);
    List<PAccount.SubSecAccnt> listDest = new ArrayList<>();
    try {
      listDest = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
    } catch (MException e) {
      e.printStackTrace();
      logger.error("查询二级证券账号失败：", e);
    }

    // 查两个投资组合二级证券账户交集
    List<SubSecAccount> listBoth = new ArrayList<>();
    // Same nested-loop intersection as the other overload, but both sides are portfolio-scoped.
    // The result is built from the destination-side records.
    for (PAccount.SubSecAccnt sub : listSrc) {
      for (PAccount.SubSecAccnt sec : listDest) {
        if (sub.getInvestorSecId().equals(sec.getInvestorSecId())) {
          SubSecAccount s = new SubSecAccount();
          s.update(sec);
          listBoth.add(s);
        }
      }
    }
    return listBoth;
  }

  /**
   * Maps a sub-securities-account id to its investor securities id. It is filled by getPosition
   * and never cleared, so lookups can return entries recorded by earlier calls.
   */
  private HashMap<String, String> investorSecIdMap = new HashMap<>();

  /**
   * 查询所有的头寸
   *
   * @return 查询到的头寸
   */
  public synchronized List<CcsPortfPosition> getPosition(String portId,
      List<SubSecAccount> subSecAccounts) {
    List<CcsPortfPosition> listTmp = new ArrayList<>();
    Set<String> secIds = new HashSet<>();
    for (SubSecAccount sec : subSecAccounts) {
      // 只处理OTC市场的二级证券账户
      if (sec == null || sec.getInvestorSecId().equals("全选")
          || !"XOTC".equals(sec.getMarket())) {
        continue;
      }
      investorSecIdMap.put(sec.getSubSecAccntId(), sec.getInvestorSecId());
      PAccount.SubSecAccnt.Builder newBuilder = PAccount.SubSecAccnt.newBuilder();
      newBuilder.setExtSecAccntId(sec.getExtSecAccntId());
      // An empty portId asks for zero accounts, while any other value restricts the lookup to that
      // portfolio. A null portId throws here.
      if (portId.isEmpty()) {
        newBuilder.setIsZeroAccnt(1);
      } else {
        newBuilder.setPortfolioId(portId);
      }
      List<PAccount.SubSecAccnt> listTemp = new ArrayList<>();
      try {
        listTemp = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
      } catch (MException e) {
        e.printStackTrace();
        logger.error("查询二级资金账号失败：", e);
      }
      // An account with no matching sub accounts adds nothing to secIds.
      if (listTemp.size() == 0) {
        continue;
      }
      for (PAccount.SubSecAccnt sub : listTemp) {
        investorSecIdMap.put(sub.getSubSecAccntId(), sub.getInvestorSecId());
        // 判断当前投组是否为空
        if (portId.isEmpty()) {
          // 当前投组为空时全部都查
          secIds.add(sub.getSubSecAccntId());
        } else {
          // 当前投组不为空时只查相同投组的
          if (!sub.getPortfolioId().equals(portId)) {
            continue;
          }
          secIds.add(sub.getSubSecAccntId());
        }
      }
    }
    // With no ids collected, the position service is not called and an empty list is returned.
    if (secIds.isEmpty()) {
      return listTmp;
    }

    // 分页查询所有头寸
    GetPositionsReq reqHis = new GetPositionsReq();
    reqHis.setOpUser(httpApi.getHttpOpUser());
    reqHis.setMarketGroup("CCS");// 固定填ccs
    reqHis.setApplId("810");// 固定填810
    reqHis.setAccntType(AccntType.ACCNT_TYPE_SEC);
    reqHis.setIncludeZero(true);
    reqHis.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
    reqHis.setAccntId(new ArrayList<>(secIds));
    // Empty start and end dates are sent as given.
    reqHis.setStartDate("");
    reqHis.setEndDate("");
    List<PositionNew> respList = new LinkedList<>();
    // Paging advances the start row by the page size after each non-last page, for example 0, then
    // 100, then 200 with a page size of 100, until the response reports isLast.
    Page httpDefPage = httpApi.getHttpDefPage();
    GetExtPositionsResp res = null;
    boolean flag = false;
    do {
      reqHis.setPage(httpDefPage);
      try {
        // If any page fails, the error is logged and an empty list is returned rather than a
        // partial one.
        res = api.getPositions(reqHis);
      } catch (MException | IOException e) {
        e.printStackTrace();
        logger.error("分页查询头寸失败：", e);
        return listTmp;
      }
      // Rows from every page are gathered before any are converted, so conversion only starts once
      // all pages have loaded.
      respList.addAll(res.getPosData());
      flag = res.isLast();
      if (!flag) {
        httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
      }
    } while (!flag);

    // 处理查询结果
    for (PositionNew position : respList) {
      // The investor id comes from the sub fund account looked up by the position's account id,
      // and is left untouched when none is found.
      if (position.getAccntId() != null) {
        CcsSubFundAccount sub = otcAccountModel.getSubFundAccountByParentId(position.getAccntId());
        if (sub != null) {
          position.setInvestorId(sub.getInvestId());
        }
      }
      position.setLinkSubAccntId(position.getSubAccntId());

      if (position.getSecAccntId() != null) {
        // Portfolio id and name come from the OTC account model's sub securities account matched
        // by id and instrument market, not from the portId argument.
        CcsSubSecAccount sec = otcAccountModel.getSubSecAccountByIdAndMarket(
            position.getSecAccntId(), position.getInstrument().getMarket());
        if (sec != null) {
          position.setInvestorSecId(sec.getInverstorSecId());
          position.setPortfolioId(sec.getPortfolioId());
          position.setPortfolioName(sec.getPortfolioName());
        }
      }
      CcsPortfPosition ob = new CcsPortfPosition();
      ob.update(position);
      // Overrides the investor securities id with the value recorded during collection, which is
      // null when that account id was never recorded.
      ob.setInverstorSecId(investorSecIdMap.get(position.getSecAccntId()));
      // Every row gets a current price of 1.
      ob.setPriceNow(1d);
      listTmp.add(ob);
    }
    return listTmp;
  }

  /**
   * 加载所选证券账户 归属投组
   *
   * @param isZero 是否为零证券账户
   * @param checkedItems list
   * @return list
   */
  public List<PAccount.SubSecAccnt> getSubSecs(boolean isZero,
      ObservableList<SubSecAccount> checkedItems) {
    List<PAccount.SubSecAccnt> secs = new ArrayList<>();
    for (SubSecAccount sec : checkedItems) {
      // Skips null entries and entries whose market is ALL_CHECK.
      if (sec == null || "ALL_CHECK".equals(sec.getMarket())) {
        continue;
      }
      PAccount.SubSecAccnt.Builder newBuilder = PAccount.SubSecAccnt.newBuilder();
      newBuilder.setExtSecAccntId(sec.getExtSecAccntId());
      // isZero chooses between a zero-account lookup and a lookup restricted to the selected
      // account's own portfolio.
      if (isZero) {
        newBuilder.setIsZeroAccnt(1);
      } else {
        newBuilder.setPortfolioId(sec.getPortfolioId());
      }
      List<PAccount.SubSecAccnt> listTemp = new ArrayList<>();
      try {
        listTemp = secAcctApi.getSubSecAccounts(mktGrp, newBuilder.build());
      } catch (MException e) {
        logger.error("查询二级资金账号失败：", e);
      }
      // A failed or empty lookup adds nothing for that entry.
      if (listTemp.size() == 0) {
        continue;
      }
      for (PAccount.SubSecAccnt sub : listTemp) {
        if (isZero) {
          secs.add(sub);
        } else {
          // 只取与所选账户相同投组的二级证券账户
          if (sub.getPortfolioId().equals(sec.getPortfolioId())) {
            secs.add(sub);
          }
        }
      }
    }
    return secs;
  }

  /**
   * 根据一级账号查一级资金账号
   *
   * @param account 一级账号
   * @param mktGrp 市场组
   * @param currency 币种
   * @return ExtFundAccnt
   */
  public PAccount.ExtFundAccnt getExtFundAccnt(Account account, String mktGrp, String currency) {
    // Returns null when the lookup throws, so callers must handle a null result. The mktGrp
    // parameter here hides the field.
    PAccount.ExtFundAccnt accnt = null;
    try {
      accnt = fundAcctApi.getFundAccount(account.getId(), mktGrp, currency);
    } catch (MException e) {
      e.printStackTrace();
      logger.error("根据一级账号查一级资金账号失败：", e);
    }
    return accnt;
  }

  /**
   * Returns null for ids that getPosition has not recorded.
   */
  public String getInvestorSecId(String secAccntId) {
    return investorSecIdMap.get(secAccntId);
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

  /**
   * Replacing the map does not refresh portfolios or portfoliosDest, so names in those lists may
   * no longer resolve.
   */
  public void setMapPort(Map<String, Portfolio> mapPort) {
    this.mapPort = mapPort;
  }

  public Map<String, Account> getMapAcc() {
    return mapAcc;
  }

  /**
   * Replacing the map without updating accounts can leave ids that setFund cannot resolve.
   */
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

  public void setAccntSelected(Account accntSelected) {
    this.accntSelected = accntSelected;
  }

  public String getMktGrp() {
    return mktGrp;
  }

  /**
   * Should be set before any secondary-account lookup, since those pass this value as given,
   * including null.
   */
  public void setMktGrp(String mktGrp) {
    this.mktGrp = mktGrp;
  }
}
