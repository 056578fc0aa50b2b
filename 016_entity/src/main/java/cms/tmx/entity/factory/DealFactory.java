/*
 * Turns order-service executions and asset-service execution summaries into Deal objects. The
 * concrete type is picked by the market group that MarketUtils derives from the instrument's
 * market. "CCS" yields a CcsDeal or CcsDealSum, "FUTURES" yields a CtpDeal or CtpDealSum with the
 * extra flag nodes, and any other group yields null. Each object gets a new instrument and cloned
 * prototype nodes, then update copies in the message data.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsDealSum;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.CtpDealSum;
import cms.tmx.entity.trade.Deal;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 成交工厂
 */
@Creatable
@Singleton
public class DealFactory {

	private MxNode side;
	private MxNode market;
	// 开平标志
	private MxNode ocFlag;
	// 套保/投机
	private MxNode shFlag;
	// 成交类型
	private MxNode dealType;
	
	@Inject
	protected MObjFactory of;
	@Inject
	protected InstrumentFactory insFactory;

	@PostConstruct
	public void init() {
		side = MxNodeFactory.create("side", "");
		market = MxNodeFactory.create("market_code", "");
		ocFlag = MxNodeFactory.create("oc_flag", "");
		shFlag = MxNodeFactory.create("sh_flag", "");
		dealType = MxNodeFactory.create("deal_type", "");
	}


	/** 成交创建 */
	public Deal create(POrderService.Execution pDeal) {
		// If the derived group were null, the equals call inside create(String) would throw a
		// NullPointerException.
		String marketGroup = MarketUtils.getMarketGroup(pDeal.getInstrument().getMarket());
		Deal d = create(marketGroup);
		// An unmatched group returns null, so no update runs and the caller must handle null.
		if (d != null)
			d.update(pDeal);
		return d;
	}
	
	/** 汇总成交创建 */
	public Deal create(PAssetService.ExecutionsCollect pDeal) {
		String marketGroup = MarketUtils.getMarketGroup(pDeal.getInstrument().getMarket());
		Deal d = null;
		// Summaries build their objects here instead of going through create(String), and the
		// futures summary gets no deal type node, unlike createCtp.
		if (marketGroup.equals("CCS")) {
			CcsDealSum d2 = new CcsDealSum();
			d2.setSide(side.clone());
			d2.setMarket(market.clone());
			d2.setInstrument(insFactory.create());
			
			d = d2;
		} else if (marketGroup.equals("FUTURES")) {
			CtpDealSum d2 = new CtpDealSum();
			d2.setSide(side.clone());
			d2.setMarket(market.clone());
			d2.setOcFlag(ocFlag.clone());
			d2.setShFlag(shFlag.clone());
			d2.setInstrument(insFactory.create());
			
			d = d2;
		}
			
		if (d != null)
			d.update(pDeal);
		return d;
	}

	/** 创建成交 */
	public Deal create(String marketGroup) {
		Deal d = null;
		// For example, "CCS" goes to createCcs, "FUTURES" goes to createCtp, and any other string
		// leaves the result null.
		if (marketGroup.equals("CCS")) {
			d = createCcs();
		} else if (marketGroup.equals("FUTURES")) {
			d = createCtp();
		}
		return d;
	}

	private CcsDeal createCcs() {
		CcsDeal d = new CcsDeal();
		d.setSide(side.clone());
		d.setMarket(market.clone());
		d.setInstrument(insFactory.create());
		return d;
	}

	private CtpDeal createCtp() {
		CtpDeal d = new CtpDeal();
		d.setSide(side.clone());
		d.setMarket(market.clone());
		d.setOcFlag(ocFlag.clone());
		d.setShFlag(shFlag.clone());
		d.setDealType(dealType.clone());
		d.setInstrument(insFactory.create());
		return d;
	}

}
