/*
 * Injectable singleton that returns a new MonthReportDate on each create call, with no defaults
 * set.
 */
package cms.tmx.entity.factory;

import cms.tmx.entity.trade.MonthReportDate;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class MonthReportDateFactory {

    public MonthReportDate create() {
        return new MonthReportDate();
    }

}
