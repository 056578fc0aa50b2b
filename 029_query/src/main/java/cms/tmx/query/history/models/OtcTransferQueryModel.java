/*
 * Fetches off-exchange transfer records for a set of portfolios, walking all server pages, and
 * turns them into TransRecord rows with readable source and destination names. The rows go into
 * the full list of a PageModel, which initPagePosi must create first. A toggled property then
 * tells listeners the data changed. query forwards to queryPos without using its cash flag. One
 * instance is shared as a singleton, so the raw record list and the last account name persist
 * between calls.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.TransRecord;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OtcTransferQueryApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.trans.record.GetOtcTransRecordsReq;
import cms.tmx.http.trans.record.GetOtcTransRecordsResp;
import cms.tmx.http.trans.record.OtcTransRecords;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class OtcTransferQueryModel extends MxModel{
	@Inject
	private OtcTransferQueryApi api;
	@Inject
	private MObjFactory of;
	@Inject
	private HttpBaseApi baseApi;
	
	/**
	 * Created only by initPagePosi; queryPos writes into it, so that call must come first.
	 */
	private PageModel<TransRecord> pagePosi;

	/**
	 * 页面更新
	 */
	public BooleanProperty changedPosi = new SimpleBooleanProperty();
	/**
	 * 查询
	 */
	private BooleanProperty done = new SimpleBooleanProperty(false);
	
	protected List<OtcTransRecords> list = new LinkedList<OtcTransRecords>();
	
	@Inject
	private AccountMngServiceImpl accountServiceImpl;
	@Inject
	private PortfolioMngServiceImpl portfolioServiceImpl;
	
	/**
	 * Keeps the account name from the latest fallback lookup in queryPos.
	 */
	public String accntName;
	
	public void query(boolean isCash, String start, String end, List<String> portfolioId) throws MException {
		queryPos(start, end,portfolioId);
	}
	
	/**
	 * 查询场外转移历史记录
	 */
	public void queryPos(String start, String end, List<String> portfolioId) throws MException {
		Page httpDefPage = baseApi.getHttpDefPage();
		GetOtcTransRecordsReq req = new GetOtcTransRecordsReq();
		req.setPortfolioId(portfolioId);
		req.setBeginDate(start);
		req.setEndDate(end);
		req.setPage(httpDefPage);
		// Every request uses market group CCS at sub-account level for security accounts.
		req.setMarketGroup("CCS");
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
		req.setAccntType(AccntType.ACCNT_TYPE_SEC);
		GetOtcTransRecordsResp resp = api.getTransRecords(req);
		
		// The shared raw list is cleared so each call shows only its own records.
		list.clear();
		list.addAll(resp.getData());
		//分页查询场外调书转易历史数据
		int queryTimes = (int) Math.ceil((double) resp.getTotal() / (double) httpDefPage.getPageSize());
		while (--queryTimes > 0) {
			// The next start row is the page size plus the offset the previous response reported,
			// e.g. an offset of 0 gives start row 100.
			httpDefPage.setStartRow(httpDefPage.getPageSize() + resp.getOffset());
			req.setPage(httpDefPage);
			resp = api.getTransRecords(req);
			list.addAll(resp.getData());
		}
		
		List<TransRecord> data = new LinkedList<TransRecord>();
		for(OtcTransRecords cash : list) {
			TransRecord record = of.create(TransRecord.class);
			//转出名称
			if (!(cash.getSrcPortfolioId().isEmpty())) {
				record.setMasterPortName(portfolioServiceImpl.getPortfolioFromCache(cash.getSrcPortfolioId()).getName());
			} else {
				accntName = accountServiceImpl.getAccountNameFromCache(cash.getInvestorId());
				record.setMasterPortName(accntName);
			}
			
			//转入名称
			if(!(cash.getDstPortfolioId().isEmpty())) {
				record.setSlavePortName(portfolioServiceImpl.getPortfolioFromCache(cash.getDstPortfolioId()).getName());
			} else { 
				accntName = accountServiceImpl.getAccountNameFromCache(cash.getInvestorId());
				record.setSlavePortName(accntName);
			}

			record.update(cash);
			data.add(record);
		}
		
		// setAll replaces the page model's full list, which triggers its recount of the total and
		// page count.
		pagePosi.getList().setAll(data);
		
		changedPosi();
	}
	
	public PageModel<TransRecord> initPagePosi() {
		pagePosi = new PageModel<TransRecord>();
		return pagePosi;
	}
	
	public BooleanProperty changedPosiProperty() {
		return changedPosi;
	}
	
	public void changedPosi() {
		// Flipping the value makes every call a change, so listeners react even when the data is
		// the same.
		changedPosi.set(!changedPosi.get());
	}
	
	public final BooleanProperty doneProperty() {
		return done;
	}
	
	public final boolean isDone() {
		return doneProperty().get();
	}
	
	public final void setDone(boolean done) {
		doneProperty().set(done);
	}
	
}
