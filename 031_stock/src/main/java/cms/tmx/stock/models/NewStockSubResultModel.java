/*
 * Runs scheduled queries of new-share subscription numbers and results for each account and fills
 * one observable list of results. The fund accounts and their securities accounts are read once at
 * construction: all accounts for the number and result queries, and portfolio sub accounts for the
 * portfolio query. Each query clears the shared list before refilling it, so the list holds only
 * the latest run, and then notifies listeners with changed. A failure on one securities account is
 * printed, and the loop moves on to the next.
 */
package cms.tmx.stock.models;

import cms.tmx.api.trade.INewStockApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.SubResult;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.utils.QueryModel;

import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 多账户申购结果查询
 */
@Creatable
public class NewStockSubResultModel extends MxModel {
	@Inject private CcsAccountMap accMng;
	@Inject private PortfolioAccountModel portfolioModel;
	@Inject private INewStockApi api;
	@Inject private MObjFactory of;	
	@Inject private QueryModel queryModel;
	
	@Inject protected MScheduler sdQuery;
	/**
	 * Passed to the scheduler as its interval in init.
	 */
	private static final int QUERY_INTERVAL = 1000;
	/**
	 * Loaded once in init; if the lookup throws, it stays null.
	 */
	private Map<CcsFundAccount,List<SecAccount>> mapAccount;
	private Map<CcsFundAccount,List<SecAccount>> mapSubAccount;
	private ObservableList<SubResult> list = FxUtils.newList();

	@PostConstruct
	private void init(){
		sdQuery.setInterval(QUERY_INTERVAL);
		try {
			mapAccount = this.getAccountMap();
			mapSubAccount = this.getPortfolioAccountMap();						
		} catch (MException e) {e.printStackTrace();}
	}

	/** 遍历账号查询中签号码 */
	public void queryNumber() {
		// The work runs through the scheduler instead of the caller, and each run replaces the
		// whole list.
		sdQuery.schedule((event) -> {
			list.clear();
			for(CcsFundAccount fund : mapAccount.keySet()){
				for(SecAccount sec : mapAccount.get(fund)){
					try {
						List<PCashService.ApplyNumber> applyList = api
								.getNumber(fund.getExtAccntId(), sec.getExtSecAccntId(), sec.getExchange().getRaw());
						for(PCashService.ApplyNumber apply : applyList){
							SubResult result = of.create(SubResult.class);
							result.update(apply);
							result.setFundAcct(fund.getExtAccntId());
							queryModel.afterUpdate(result);
							list.add(result);
						}
					} catch (MException e) {e.printStackTrace();}
				}
			}
			// Called once after every account, so listeners see the complete list.
			changed();
		});
	}
	
	/** 遍历账号查询中签结果 */
	public void queryResult() {
		// Same loop as queryNumber, but it asks for results instead of numbers.
		sdQuery.schedule((event) -> {
			list.clear();
			for(CcsFundAccount fund : mapAccount.keySet()){
				for(SecAccount sec : mapAccount.get(fund)){
					try {
						List<PCashService.ApplyNumber> applyList = api
								.getResult(fund.getExtAccntId(), sec.getExtSecAccntId(), sec.getExchange().getRaw());
						for(PCashService.ApplyNumber apply : applyList){
							SubResult result = of.create(SubResult.class);
							result.update(apply);
							result.setFundAcct(fund.getExtAccntId());
							queryModel.afterUpdate(result);
							list.add(result);
						}
					} catch (MException e) {e.printStackTrace();}
				}
			}
			changed();
		});
	}
		
	/** 查询投资组合中签结果 */
	public void queryPortfolioResult() {
		sdQuery.schedule((event) -> {
			list.clear();
			for(CcsFundAccount fund : mapSubAccount.keySet()){
				// Only sub fund accounts carry portfolio id and name, so other keys are skipped.
				if(!(fund instanceof CcsSubFundAccount)){
					continue;
				}
				CcsSubFundAccount sub = CcsSubFundAccount.class.cast(fund);
				for(SecAccount sec : mapSubAccount.get(fund)){
					try {
						List<PCashService.ApplyNumber> applyList = api
								.getResult(fund.getExtAccntId(), sec.getExtSecAccntId(), sec.getExchange().getRaw());
						for(PCashService.ApplyNumber apply : applyList){
							SubResult result = of.create(SubResult.class);
							result.update(apply);
							result.setFundAcct(fund.getExtAccntId());
							// Each result is also tagged with its portfolio, so rows from
							// different portfolios can be told apart.
							result.setPortfolioId(sub.getPortfolioId());
							result.setPortfolioName(sub.getPortfolioName());
							queryModel.afterUpdate(result);
							list.add(result);
						}
					} catch (MException e) {e.printStackTrace();}
				}
			}
			changed();
		});
	}

	/////////////////////////ACCOUNT//////////////////////////
	protected Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException {
		// Overridable source of every fund account with its securities accounts.
		return accMng.getAccountMap();
	}
	
	/**
	 * Overridable source of the portfolio sub accounts with their securities accounts.
	 */
	protected Map<CcsFundAccount, List<SecAccount>> getPortfolioAccountMap() throws MException{
		return portfolioModel.getSubFundSecMap();
	}
	
	/////////////////////////GETTER//////////////////////////
	public ObservableList<SubResult> getList() {
		// The list itself is returned, so a bound view follows each clear and refill.
		return list;
	}
	
}
