/*
 * Periodically queries positions for every sub security account known to OtcPortfolioAccountModel
 * and publishes them as ObPosition rows plus a balance lookup. The model is a singleton, and init
 * starts the schedule at once. fullQuerySum gathers account ids, builds one request filtered to
 * market XOTC with empty start and end dates, and pages through PositionNewServiceApi until the
 * response says it is the last page. Each position is then given investor and portfolio fields
 * from the account model, converted, and stored in balanceMap under "portfolioId,securityId"
 * before the list is replaced.
 */
package cms.tmx.query.otc.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.PositionNewServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.http.api.strategy.dto.PositionNew;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.Condition;
import cms.tmx.http.query.QueryFilter;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 持仓数据模型
 *
 */
@Creatable
@Singleton
public class OtcMarketPositionModel extends MxModel{
	private static final Logger logger = LogManager.getLogger(OtcMarketPositionModel.class);
	@Inject
	protected MObjFactory of;
	@Inject
	protected MScheduler sdFullQuery;  //定时器
	@Inject
	private OtcPortfolioAccountModel otcAccountModel;
	
	@Inject
	private IPortfolioApi portFolioApi;
	
	@Inject
	private IBaseApi iba;
	private Map<String,PPortfolio.Portfolio> portFolioMap = new HashMap<>(); //组合Id->组合

	/**
	 * Key is the portfolio id and security id joined by a comma, e.g. "P1,600000"; returns null
	 * when no position was stored under that key.
	 */
	public Double getBalance(String key){
		return balanceMap.get(key);
	}
	
	/**
	 * Rows shown to callers through getSumList, replaced as a whole by updateList.
	 */
	protected MxListDirty<ObPosition> listSum = new MxListDirty<>();
	
	protected static final int FULL_QUERY_INTERVAL = 3000;
	
	private Date date = new Date();

	private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
	private String dateString = "";
	
	
	@Inject
	private HttpBaseApi httpApi;
	
	@PostConstruct
	public void init(){
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		// Starts the periodic query right after injection, so callers need not call query()
		// themselves.
		query();
	}
	
	public void query(){
		sdFullQuery.schedule(i->{
			try{
				fullQuerySum();
			} catch (Exception | MException e){
				logger.error("full query position failed", e);
			}
		});
	}
	
	@Inject
	private PositionNewServiceApi api;
	
		/**
		 * Filled with secAvail on each run; put overwrites entries with the same key, and nothing
		 * in this class removes entries.
		 */
		private Map<String,Double> balanceMap = new HashMap<>();
		private void fullQuerySum() throws MException, IOException{
		// Copies the account model's map values into a separate list before iterating.
		ObservableList<List<SecAccount>> fundList = FxUtils.newList();
		fundList.addAll(otcAccountModel.getSubFundSecMap().values());
		List<ObPosition> listOb = new ArrayList<>();
		Set<String> fundIdSet = new HashSet<>();
		//第一步：先获取下面的所有基金，再获取对应 基金-组合-成交的持仓
		for(List<SecAccount> fund : fundList){
			for(SecAccount secAccount : fund){
				// Only CcsSubSecAccount entries add ids; the set drops duplicates that appear
				// under several funds.
				if(secAccount instanceof CcsSubSecAccount){
					CcsSubSecAccount subSecAccnt = CcsSubSecAccount.class.cast(secAccount);
					fundIdSet.add(subSecAccnt.getSubSecAccntId());
				}
			}
		}
		// With no accounts no request is sent, and the list and balances keep their previous
		// contents.
		if(fundIdSet.size() == 0){
			return;
		}
		//第二部：获取所有历史持仓
		GetPositionsReq reqHis = new GetPositionsReq();
		reqHis.setOpUser(httpApi.getHttpOpUser());
		reqHis.setMarketGroup("CCS");
		reqHis.setApplId("810");
		reqHis.setAccntType(AccntType.ACCNT_TYPE_SEC);
		reqHis.setIncludeZero(true);
		reqHis.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
		reqHis.setAccntId(new ArrayList<>(fundIdSet));
		
		//查询所有历史持仓，设置时间为空
		reqHis.setStartDate("");
		reqHis.setEndDate("");
		
		QueryFilter filter = new QueryFilter();
		Map<String, Condition> arg = new HashMap<>();
		
		// Equality condition that limits the result to the XOTC market.
		Condition market = new Condition();
		market.setStringVal("XOTC");
		market.setOp(Condition.OP.EQ);
		arg.put("market", market);
		
		filter.setArg(arg);
		reqHis.setFilter(filter);
		
		//每次全量获取更新，暂不使用客户端分页
		List<PositionNew> respList = new LinkedList<>();
			// The start row moves forward by one page size per loop, e.g. page size 100 gives
			// start rows 0, 100, 200 until isLast() is true.
			Page httpDefPage = httpApi.getHttpDefPage();
		GetExtPositionsResp res = null;
		boolean flag =false;
		do{
			reqHis.setPage(httpDefPage);
			res = api.getPositions(reqHis);
			respList.addAll(res.getPosData());
			flag = res.isLast();
			if(!flag){
				httpDefPage.setStartRow(httpDefPage.getPageSize()+httpDefPage.getStartRow());
			}
		}while(!flag);
		
		for(PositionNew each : respList){
			if( each.getAccntId() != null){
				// The position's account id is looked up as a parent id; the investor id is filled
				// only when a sub fund account matches.
				CcsSubFundAccount sub = otcAccountModel.getSubFundAccountByParentId(each.getAccntId());
				if(sub != null ){
					each.setInvestorId(sub.getInvestId());
				}
			}
			if(each.getSecAccntId() != null){
				// Lookup needs both the security account id and the instrument's market.
				CcsSubSecAccount sec = otcAccountModel.getSubSecAccountByIdAndMarket(each.getSecAccntId(), each.getInstrument().getMarket());
				if(sec != null){
					each.setInvestorSecId(sec.getInverstorSecId());
					each.setPortfolioId(sec.getPortfolioId());
					each.setPortfolioName(sec.getPortfolioName());
				}
			}
			ObPosition ob = new ObPosition();
			ob.update(each);
			// String.join writes "null" for a null element, so a position with no portfolio id
			// gets a key such as "null,600000".
			String key = String.join(",", ob.getPortfolioId(),ob.getInstrument().getSecurityId());
			balanceMap.put(key, ob.getSecAvail());
			listOb.add(ob);
		}
		
		// MxListDirty.update receives the full result list, then changed() notifies listeners.
		updateList(listOb);
	}
	
	protected void updateList(List<ObPosition> list){
		listSum.update(list);
		changed();
	}
	
	public ObservableList<ObPosition> getSumList() {
		return listSum.getList();
	}

}
