/*
 * Deal query model for the CCS market group that accepts only Shenzhen (XSHE) and Shanghai (XSHG)
 * executions. Incoming deals are filtered to CcsDeal, priced and post-processed by queryModel.
 * They then replace the whole list or update part of it, followed by a change notice.
 */
package cms.tmx.query.current.models;

import cms.tmx.datatype.message.PMessage;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.Deal;
import cms.tmx.utils.MarketUtils;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CcsDealModel extends DealQueryModel<CcsDeal> {
	public static String baseId = "";
	public static boolean isNormal = false;

	@Override
	@PostConstruct
	public void init() {
		// The market group is set before the parent's init runs.
		this.setMarketGrp("CCS");
		super.init();
	}

	@Override
	protected boolean careReport(PMessage.ExecutionReport report) {
		if (!report.hasExecution()) {
			return false;
		}
		String market = report.getInstrument().getMarket();
		if (!"XSHE".equals(market) && !"XSHG".equals(market)) {
			return false;
		}
		String marketGroup = MarketUtils.getMarketGroup(market);
		if (!marketGroup.equals(this.marketGroup)) {
			return false;
		}
		return true;
	}

	@Override
	protected void updateList(List<Deal> listDeal) {
		List<CcsDeal> list = this.updateDeal(listDeal);
		// The replacement happens under the lock on the backing list, so no other thread holding
		// the same lock sees it half done.
		synchronized (this.list.getList()) {
			this.list.setAll(list);
		}
		this.changed();
	}

	/**
	 * Deals outside XSHG/XSHE, and deals that are not CcsDeal, are dropped; the rest are priced
	 * first and then passed to afterUpdate.
	 */
	public List<CcsDeal> updateDeal(List<Deal> listDeal) {
		List<CcsDeal> list = new LinkedList<CcsDeal>();
		for (Deal deal : listDeal) {
			if ("XSHG".equals(deal.getInstrument().getMarket().getRaw()) || "XSHE".equals(deal.getInstrument().getMarket().getRaw())) {
				if (deal instanceof CcsDeal) {
					CcsDeal ccs = CcsDeal.class.cast(deal);
					queryModel.getDealPrice(deal);
					queryModel.afterUpdate(ccs);
					list.add(ccs);
				}
			}
		}
		return list;
	}

	/**
	 * Skips both the market filter and pricing; only the CcsDeal type check applies.
	 */
	public List<CcsDeal> updateDealWithoutPrice(List<Deal> listDeal) {
		List<CcsDeal> list = new LinkedList<CcsDeal>();
		for (Deal deal : listDeal) {
			if (deal instanceof CcsDeal) {
				CcsDeal ccs = CcsDeal.class.cast(deal);
				queryModel.afterUpdate(ccs);
				list.add(ccs);
			}
		}
		return list;
	}

	@Override
	protected void updateDirty(List<Deal> listDeal) {
		List<CcsDeal> list = this.updateDeal(listDeal);
		this.list.updatePart(list);
		this.changed();
	}
}
