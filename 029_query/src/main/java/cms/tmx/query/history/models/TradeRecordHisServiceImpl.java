/*
 * Loads historical trade records into a HisQueryPage. query wraps each record from the history API
 * through TradeRecordFactory, passes it through the query model's afterUpdate and price setting,
 * and hands the list to the page. getAllCcsData builds a fresh page from the caller's filters and
 * reuses query to gather every row into one page.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.ITradeRecordHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.entity.factory.TradeRecordFactory;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.TradeRecord;
import cms.tmx.query.history.ITradeRecordHisService;
import cms.tmx.query.utils.QueryModel;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class TradeRecordHisServiceImpl implements ITradeRecordHisService {
	@Inject
	protected ITradeRecordHisQueryApi<TradeRecord> tradeHisQueryApi;

	@Inject
	protected MObjFactory of;

	@Inject
	protected QueryModel model;
	
	@Inject
	private TradeRecordFactory factory;
	
	@Override
	public void query(HisQueryPage<TradeRecord> queryPage) throws MException {
		List<TradeRecord> list = new LinkedList<TradeRecord>();
		List<PComponent.TradeRecord> listInfo = tradeHisQueryApi.queryHisRecords(queryPage, 0);
		
		for(PComponent.TradeRecord info : listInfo) {
			TradeRecord trade = factory.create();
			trade.update(info);
			// Each record is fully updated from its source record before the query model is
			// applied to it.
			model.afterUpdate(trade);
			model.setTradeRecordPrice(trade);
			list.add(trade);
		}
		queryPage.updateData(list);
	}
	
	@Override
	public HisQueryPage<TradeRecord> getAllCcsData(HisQueryPage<TradeRecord> pageCcs) throws MException {
		HisQueryPage<TradeRecord> page=new HisQueryPage<TradeRecord>();
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		page.setExtAccntIdList(pageCcs.getExtAccntIdList());
		page.setMarketGrp(pageCcs.getMarketGrp());
		page.setTradeTypeList(pageCcs.getTradeTypeList());
		page.setSecurityId(pageCcs.getSecurityId());
		query(page);
		int pageCount=page.getPageCount();
		if(pageCount>1) {
			page.setPageSize(page.getTotalCount());
			page.setDefaultQuerySize(200);
			page.setCurrentPage(1);
			query(page);
		}
		return page;
	}
}
