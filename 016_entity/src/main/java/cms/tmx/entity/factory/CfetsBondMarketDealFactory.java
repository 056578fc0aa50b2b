/*
 * Assembles CfetsBondMarketDeal objects from three injected factories and six static prototype
 * nodes. The instrument, stipulation and delivery-type option are requested from
 * InstrumentFactory, StipulationFactory and DeliveryTypeOptionFactory. Trade method, side, settle
 * type, exec type, clearing method and market are clones of the prototypes. init reassigns the
 * static prototypes on every call, with no null guard.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.CfetsBondMarketDeal;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 银行间成交对象工厂
 * 
 */
@Creatable
@Singleton
public class CfetsBondMarketDealFactory {
	@Inject private MObjFactory of;
	@Inject private StipulationFactory lsf;
	@Inject protected InstrumentFactory insFactory;
	@Inject private DeliveryTypeOptionFactory dtof;
	private static MxNode tradeMethodNode;
	private static MxNode sideNode;
	private static MxNode settlTypeNode;
	private static MxNode execTypeNode;
	private static MxNode clearingMethodNode;
	private static MxNode marketNode;

	@PostConstruct
	public void init() {
		// All six lists start with an empty default.
		tradeMethodNode = MxNodeFactory.create("trade_method", "");
		sideNode = MxNodeFactory.create("side", "");
		settlTypeNode = MxNodeFactory.create("settl_type", "");
		execTypeNode = MxNodeFactory.create("exec_type", "");
		clearingMethodNode = MxNodeFactory.create("clearing_method", "");
		marketNode = MxNodeFactory.create("market_code", "");
	}
	
	public CfetsBondMarketDeal create() {
		CfetsBondMarketDeal item = new CfetsBondMarketDeal();
		item.setInstrument(insFactory.create());
		item.setTradeMethod(tradeMethodNode.clone());
		item.setSide(sideNode.clone());
		item.setSettlType(settlTypeNode.clone());
		item.setExecType(execTypeNode.clone());
		item.setClearingMethod(clearingMethodNode.clone());
		item.setMarket(marketNode.clone());
		// The nested stipulation and delivery option are requested inside each create call, after
		// the clones are set.
		item.setStipulation(lsf.create());
		item.setDeliveryTypeOption(dtof.create());
		return item;
	}
}
