/*
 * Assembles a Quote from several factories. The item comes from of.create with the Quote class,
 * then gets an Instrument, a CFETS routing group, buy and sell legs, buy and sell delivery type
 * options, and clones of five templates built in init.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.Quote;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class QuoteFactory {
	private MxNode anonymousIndicatorNode;
	private MxNode quoteTypeNode;
	private MxNode contingencyIndicatiorNode;
	private MxNode quoteStatusNode;
	private MxNode errorCodeNode;
	@Inject
	private MObjFactory of;
	@Inject
	protected InstrumentFactory insFactory;
	@Inject
	private CfetsRoutingGrpFactory crgf;
	@Inject
	private CfetsLegFactory clf;
	@Inject
	private DeliveryTypeOptionFactory dtof;
	

	@PostConstruct
	public void init() {
		anonymousIndicatorNode = MxNodeFactory.create("anonymous_indicator", "");
		quoteTypeNode = MxNodeFactory.create("quote_type", "");
		contingencyIndicatiorNode = MxNodeFactory.create("contingency_indicatior", "");
		quoteStatusNode = MxNodeFactory.create("quote_status", "");
		errorCodeNode = MxNodeFactory.create("cfets_error_code", "");
	}
	public Quote create() {
		Quote item = this.of.create(Quote.class);
		item.setInstrument(insFactory.create());
		item.setCfetsRoutingGrp(crgf.create());
		// clf.create is called once per side, so the buy and sell legs receive separate results;
		// the delivery type options below follow the same pattern with dtof.
		item.setBuyLeg(clf.create());
		item.setSellLeg(clf.create());
		item.setBuyDto(dtof.create());
		item.setSellDto(dtof.create());
		item.setAnonymousIndicator(anonymousIndicatorNode.clone());
		item.setQuoteType(quoteTypeNode.clone());
		item.setContingencyIndicatior(contingencyIndicatiorNode.clone());
		item.setQuoteStatus(quoteStatusNode.clone());
		item.setErrorCode(errorCodeNode.clone());
		return item;
	}	
}
