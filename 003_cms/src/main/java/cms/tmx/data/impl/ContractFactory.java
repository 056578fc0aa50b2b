/*
 * Builds CtpContract objects whose instrument already comes from the injected InstrumentFactory,
 * so callers only need to fill them with update.
 */
package cms.tmx.data.impl;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.entity.factory.InstrumentFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ContractFactory {
	
	@Inject protected InstrumentFactory fInstrument;
	@Inject protected MObjFactory of;

	public CtpContract createCtpContract() {
		CtpContract item = new CtpContract();
		item.setInstrument(fInstrument.create());
		return item;
	}
}
