/*
 * Queries deal summaries over HTTP in fragments of 200 and converts each raw SummarizedOrder into
 * an ObSummarizedOrder for display. queryDealSum builds the request from the page's filters and
 * loops until the page reports no next fragment. It then derives the summary date, incurred amount
 * and unit for each row before storing the rows in the page. The raw rows stay in the list field,
 * which is cleared at the start of every call. getAllCcsSumData queries once with a one-row copy
 * of the caller's filters, then again with the page size set to the total count when more than one
 * page exists.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.ObSummarizedOrder;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.SummarizedService;
import cms.tmx.http.api.strategy.dto.AssetGroupType;
import cms.tmx.http.api.strategy.dto.GetOrderSummariesReq;
import cms.tmx.http.api.strategy.dto.GetOrderSummariesResp;
import cms.tmx.http.api.strategy.dto.SummarizedOrder;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.query.history.IDealSumNewHisService;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新HTTP的成交汇总查询，调用成交汇总方法
 */
@Creatable
public class DealSumNewHisServiceImpl implements IDealSumNewHisService {

  @Inject
  protected MObjFactory of;
  @Inject
  protected QueryModel model;
  // 结果集，需要先add
  private List<SummarizedOrder> list = new ArrayList<>();
  @Inject
  private SummarizedService api;
  @Inject
  private HttpBaseApi baseApi;


  @Override
  public void queryDealSum(HisQueryPage<ObSummarizedOrder> queryPage) throws MException, IOException {
    // 拼接报文
    GetOrderSummariesReq req = new GetOrderSummariesReq();
    // The operating user comes from the shared HTTP base API rather than from the page.
    req.setOpUser(baseApi.getHttpOpUser());
    req.setMarketGroup(queryPage.getMarketGrp());
    Instrument instrument = new Instrument();
    instrument.setSecurityId(queryPage.getSecurityId());
    req.setInstrument(instrument);
    // 根据维度选择持仓账户、组合、策略组
    String dimension = queryPage.getDimension();
    // 其他维度报文上传空，没有与之相关的账户和组合以及策略组
    if (dimension.equals("1")) {
      // 账户
      req.setExtCashAccntId(queryPage.getAccountIdList());
    } else if (dimension.equals("2")) {
      // 组合
      req.setPortfolioId(queryPage.getPortfolioIdList());
      // Portfolio queries still send the account list, so results stay limited to the selected
      // accounts.
      req.setExtCashAccntId(queryPage.getAccountIdList());
    } else if (dimension.equals("7")) {
      // 策略组
      req.setAssetGroupType(AssetGroupType.kPortfolio.getValue());
      req.setExtCashAccntId(queryPage.getAccountIdList());
      req.setPortfolioId(queryPage.getPortfolioIdList());
      // Strategy-group queries send all three id lists together with the portfolio asset-group
      // type.
      req.setAssetGroupId(queryPage.getAssetsGrpIdList());
    }
    // 成交日期
    req.setBeginDate(queryPage.getBeginDate());
    req.setEndDate(queryPage.getEndDate());
    // 这里是按区间汇总，设置维度为委托日期
    if (queryPage.isInverval()) {
      // Without this, the server sums over the whole date range and returns no per-date split.
      req.setDimension(GetOrderSummariesReq.Dimension.kDimensionOrderDate.getValue());
    }
    // 初始化分页信息
    queryPage.initParam();
    // 拼接分页信息
    Fragment fragment = new Fragment();
    // Offset starts at one and the size is fixed at 200. updatePage moves the fragment on for each
    // request, based on the page's own paging state.
    fragment.setOffset(1);
    fragment.setSize(200);
    // 报文
    GetOrderSummariesResp res = null;
    List<ObSummarizedOrder> listSrc = new LinkedList<>();
    // Clearing here makes getList reflect only this call. Because getAllCcsSumData calls this
    // method twice, getList then holds the second run's rows.
    list.clear();
    // 分页查询
    do {
      queryPage.updatePage(fragment);
      req.setFragment(fragment);
      res = api.getNewDeals(req);
      list.addAll(res.getData());
    } while (queryPage.hasNext(res.getTotal()));
    // 遍历拼成model的list
    for (SummarizedOrder exe : list) {
      // 设置额外字段
      exe.setExtraFields();
      ObSummarizedOrder ob = new ObSummarizedOrder();
      ob.update(exe);
      // 若不是区间，则设置日期为from-to的格式，否则是委托交易日期
      if (!queryPage.isInverval()) {
        // A range summary is labelled begin-end, for example B-E for begin date B and end date E.
        // Per-date rows keep the date set by update.
        ob.setSumDate(queryPage.getBeginDate() + "-" + queryPage.getEndDate());
      }
      // 发生金额
      ob.setIncurredAmt(getIncurredAmt(ob));
      // 设置单位
      ob.setUnit(QueryUtils.getUnit(ob.getSecType(), ob.getMarket().getRaw()));
      listSrc.add(ob);
    }
    queryPage.updateData(listSrc);
  }

  /**
   * 发生金额计算
   * 
   * @param o
   * @return
   */
  private double getIncurredAmt(ObSummarizedOrder o) {
    // Settlement amount 10000 with fee 5 gives 10005 for the listed side codes and 9995 for any
    // other side.
    double amt = 0.00;
    // The raw side string is parsed to an int, and the switch picks the sign of the fee from it.
    int side = StringUtils.parseInt(o.getSide().getRaw());
    switch (side) {
      case 49:
      case 71:
      case 80:
      case 83:
      case 201:
        // 计算余额= 结算金额+ 手续费
        amt = o.getSettlCurrAmt() + o.getRealFee();
        break;
      default:
        // 计算余额= 结算金额 – 手续费
        amt = o.getSettlCurrAmt() - o.getRealFee();
        break;
    }
    return amt;
  }

  /**
   * 从前置获取数据
   */
  @Override
  public HisQueryPage<ObSummarizedOrder> getAllCcsSumData(HisQueryPage<ObSummarizedOrder> pageCcs)
      throws MException, IOException {
    HisQueryPage<ObSummarizedOrder> page = new HisQueryPage<>();
    page.setCurrentPage(1); // 默认从1查询
    page.setPageSize(1);
    page.setBeginDate(pageCcs.getBeginDate());
    page.setEndDate(pageCcs.getEndDate());
    // 账户、组合、策略组
    page.setAccountIdList(pageCcs.getAccountIdList());
    page.setPortfolioIdList(pageCcs.getPortfolioIdList());
    page.setAssetsGrpIdList(pageCcs.getAssetsGrpIdList());
    page.setMarketGrp(pageCcs.getMarketGrp());
    page.setDimension(pageCcs.getDimension());
    page.setSecurityId(pageCcs.getSecurityId());
    page.setInverval(pageCcs.isInverval()); // 是否按区间查询
    queryDealSum(page);
    int pageCount = page.getPageCount();
    if (pageCount > 1) {
      // For example, a total count of 450 turns the second query into one page of 450 rows,
      // fetched 200 at a time.
      page.setPageSize(page.getTotalCount());
      page.setDefaultQuerySize(200);
      page.setCurrentPage(1);
      queryDealSum(page);
    }
    return page;
  }

  // 获得原始汇总数据
  public List<SummarizedOrder> getList() {
    // Returns the live field, not a copy. The next queryDealSum clears and refills it.
    return list;
  }
}
