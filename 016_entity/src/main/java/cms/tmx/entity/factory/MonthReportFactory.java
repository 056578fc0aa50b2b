/*
 * Creates MonthReport objects, each with a new Instrument built by the injected InstrumentFactory
 * on that call.
 */
package cms.tmx.entity.factory;

import cms.tmx.entity.trade.MonthReport;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class MonthReportFactory {
    @Inject
    protected InstrumentFactory fInstrument;

    public MonthReport create() {
        MonthReport item = new MonthReport();
        item.setInstrument(fInstrument.create());

        return item;
    }

}
