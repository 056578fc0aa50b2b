/*
 * Builds ClearRecord objects, each given a new instrument from the injected InstrumentFactory; no
 * code-list nodes or init step are involved.
 */
package cms.tmx.entity.factory;

import cms.tmx.entity.trade.ClearRecord;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ClearRecordFactory {
	
	@Inject protected InstrumentFactory fInstrument;

	public ClearRecord create() {
		ClearRecord item = new ClearRecord();
		item.setInstrument(fInstrument.create());
		return item;
	}
}
