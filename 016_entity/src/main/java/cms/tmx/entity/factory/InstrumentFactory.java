/*
 * Produces Instrument objects, each carrying a clone of one market-code template. Several other
 * factories here take their instruments from it. The template is built in init, which the injector
 * runs after field injection, so create must come after it.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class InstrumentFactory {
    private MxNode nodeMarket;
    @Inject
    private MObjFactory of;

    @PostConstruct
    public void init() {
        nodeMarket = MxNodeFactory.create("market_code", "");
    }

    public Instrument create() {
        Instrument item = new Instrument();
        item.setMarket(nodeMarket.clone());
        return item;
    }

}
