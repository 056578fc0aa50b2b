/*
 * Builds bond single-entrust objects through the injected MObjFactory and sets the given account
 * and security account before returning them.
 */
package cms.tmx.bond.entrust;

import cms.tmx.core.MObjFactory;
import cms.tmx.trade.entrust.CcsEntrustFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BondEntrustFactory extends CcsEntrustFactory {
	@Inject
	private MObjFactory of;

	public BondSingleEntrust createBondSingle(String acc, String secAcc) {
		BondSingleEntrust entrust = of.create(BondSingleEntrust.class);
		entrust.setAcc(acc);
		entrust.setSecAcc(secAcc);
		return entrust;
	}
}
