/*
 * Loads historical security summaries into a HisQueryPage and fills in display names. query picks
 * the ext-account or sub-account summary call by the page's dimension, wraps each result through
 * SecuritySummaryFactory, then resolves security names from reference data before handing the list
 * to the page. getAllCcsData reuses query twice on a fresh page copied from the caller's filters
 * to gather every row into one page.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.ISecuritySummaryHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.SecuritySummaryFactory;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.SecuritySummary;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.ISecuritySummaryHisService;

import cmx.tmx.data.IRefDataMng;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SecuritySummaryHisServiceImpl implements ISecuritySummaryHisService{

	@Inject
	private ISecuritySummaryHisQueryApi<SecuritySummary> securityHisQueryApi;

	@Inject
	private SecuritySummaryFactory factory;

	@Inject
	private PortfolioAccountModel portfModel;

	@Inject
	private IRefDataMng refMng;

	@Override
	public void query(HisQueryPage<SecuritySummary> queryPage) throws MException {
		List<SecuritySummary> list = new LinkedList<SecuritySummary>();

		String dimension = queryPage.getDimension();
		// Any dimension other than "3" or "2" leaves the list empty, and the page is still updated
		// with it.
		if (dimension.equals("3")) {						// 账户
			List<PCashService.ExtAccntSecuritySummary> listInfo = securityHisQueryApi.queryHisSummary(queryPage, 0);
			for (PCashService.ExtAccntSecuritySummary info : listInfo) {
				SecuritySummary security = factory.create();
				security.update(info);
				list.add(security);
			}
		} else if (dimension.equals("2")) {					// 投组
			List<PCashService.SubAccntSecuritySummary> listInfo = securityHisQueryApi.querySubHisSummary(queryPage, 0);
			for (PCashService.SubAccntSecuritySummary info : listInfo) {
				SecuritySummary security = factory.create();
				security.update(info);
				// The portfolio field first holds the id set by update and is then replaced with
				// its name from PortfolioAccountModel.
				security.setPortfolio(portfModel.getPortfolioNameById(security.getPortfolio()));
				list.add(security);
			}
		}
		getSecName(list);
		queryPage.updateData(list);
	}

	@Override
	public HisQueryPage<SecuritySummary> getAllCcsData(HisQueryPage<SecuritySummary> pageCcs) throws MException {
		HisQueryPage<SecuritySummary> page=new HisQueryPage<SecuritySummary>();
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		page.setProductIdList(pageCcs.getProductIdList());
		page.setMarketGrp(pageCcs.getMarketGrp());
		page.setDimension(pageCcs.getDimension());
		page.setPortfolioIdList(pageCcs.getPortfolioIdList());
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

	/**
	 * 获取证券简称
	 * @param securityList
	 */
	private void getSecName(List<SecuritySummary> securityList) {
		for (SecuritySummary t : securityList) {
			RefItem item = refMng.getItem(t.getInstrument().getSecType(), t.getInstrument().getMarket().getRaw(),t.getSecId());
			// SHSC、SZSC市场改用secType+市场作为类型查询
			if("SHSC".equals(t.getInstrument().getMarket().getRaw()) || "SZSC".equals(t.getInstrument().getMarket().getRaw())){
				item = refMng.getItem(t.getInstrument().getSecType()+t.getInstrument().getMarket().getRaw(), t.getInstrument().getMarket().getRaw(), t.getSecId());
			}
			// When no reference item matches, the security id becomes the symbol; secName then
			// copies whichever symbol was set.
			if (item != null) {
				t.getInstrument().setSymbol(item.getName());
			} else {
				t.getInstrument().setSymbol(t.getSecId());
			}
			t.setSecName(t.getInstrument().getSymbol());
		}
	}
}
