/*
 * Builds trade orders of the subtype that matches a market group, filling each with an Instrument
 * and clones of templates made in init. The three message overloads read the instrument market and
 * map it to a group through MarketUtils.getMarketGroup. They then create an empty order for that
 * group and update it from the message. Groups without an order type give null on every path, so
 * callers must check the result.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class OrderFactory {
	private MxNode sideNode;
	private MxNode ordStatusNode;
	private MxNode legModeNode;
	private MxNode ocFlagNode;
	private MxNode shFlagNode;
	@Inject
	protected InstrumentFactory fInstrument;
	@Inject
	protected MObjFactory of;

	@PostConstruct
	public void init() {
		sideNode = MxNodeFactory.create("side", "");
		ordStatusNode = MxNodeFactory.create("ord_status", "");
		legModeNode = MxNodeFactory.create("leg_mode", "");
		ocFlagNode = MxNodeFactory.create("oc_flag", "");
		shFlagNode = MxNodeFactory.create("sh_flag", "");
	}

	/**
	 * Only "CCS" gives a CcsOrder and "FUTURES" a CtpOrder; any other group, "OTC" included,
	 * returns null, and a null group throws NullPointerException.
	 */
	public Order create(String marketGroup) {
		Order order = null;
		if (marketGroup.equals("CCS")) {
			order = this.createCcsOrder();
		} else if (marketGroup.equals("FUTURES")) {
			order = this.createCtpOrder();
		}
		return order;
	}

	public Order create(ExecutionReport pReport) {
		String market = pReport.getReport().getInstrument().getMarket();
		String marketGroup = MarketUtils.getMarketGroup(market);
		Order order = this.create(marketGroup);
		// The null check stops an unsupported market from throwing here, and the caller receives
		// null instead.
		if (order != null) {
			order.update(pReport);
		}
		return order;

	}

	public Order create(POrderService.SingleOrder pOrder) {
		String market = pOrder.getInstrument().getMarket();
		String marketGroup = MarketUtils.getMarketGroup(market);
		Order order =this.create(marketGroup);
		if (order != null) {
			order.update(pOrder);
		}
		return order;

	}
	public Order create(PStrategy.SingleOrder pOrder) {
		String market = pOrder.getInstrument().getMarket();
		String marketGroup = MarketUtils.getMarketGroup(market);
		Order order =this.create(marketGroup);
		if (order != null) {
			order.update(pOrder);
		}
		return order;

	}
	

	
	/**
	 * CCS orders get side, order status and leg mode, but unlike CtpOrder they get no oc_flag or
	 * sh_flag node.
	 */
	public CcsOrder createCcsOrder() {
		CcsOrder item = new CcsOrder();
		item.setInstrument(fInstrument.create());
		item.setSide(sideNode.clone());
		item.setOrdStatus(ordStatusNode.clone());
		item.setLegMode(legModeNode.clone());
		return item;
	}

	/**
	 * Same nodes as createCcsOrder, plus clones of the oc_flag and sh_flag templates.
	 */
	public CtpOrder createCtpOrder() {
		CtpOrder item = new CtpOrder();
		item.setInstrument(fInstrument.create());
		item.setSide(sideNode.clone());
		item.setOrdStatus(ordStatusNode.clone());
		item.setOcFlag(ocFlagNode.clone());
		item.setShFlag(shFlagNode.clone());
		item.setLegMode(legModeNode.clone());

		return item;
	}
}
