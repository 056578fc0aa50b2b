/*
 * Creates TradeRecord objects, each with a new Instrument from InstrumentFactory and a clone of
 * the trade type template built in init.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.TradeRecord;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class TradeRecordFactory {
	private MxNode tradeNode ;
    @Inject
    protected InstrumentFactory fInstrument;
    @Inject
    protected MObjFactory of;


    @PostConstruct
    public void init() {
    	// The injector must have run init before create is called, or tradeNode is still null.
    	tradeNode = MxNodeFactory.create("trade_type_table", "");
    }

    public TradeRecord create() {
        TradeRecord item = new TradeRecord();
        item.setInstrument(fInstrument.create());
        item.setTradeType(tradeNode.clone());
        return item;
    }


}
