/*
 * Creates SecuritySummary objects, each given a new Instrument from the injected
 * InstrumentFactory, which carries its own market-code template clone.
 */
package cms.tmx.entity.factory;

import cms.tmx.entity.trade.SecuritySummary;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class SecuritySummaryFactory {
    @Inject
    protected InstrumentFactory fInstrument;

    public SecuritySummary create() {
        SecuritySummary item = new SecuritySummary();
        item.setInstrument(fInstrument.create());
        return item;
    }
}
