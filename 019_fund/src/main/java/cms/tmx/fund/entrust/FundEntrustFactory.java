/*
 * Singleton factory that adds fund single-entrust creation to the inherited entrust factory; the
 * injected object factory builds each instance before its accounts are set.
 */
package cms.tmx.fund.entrust;

import cms.tmx.core.MObjFactory;
import cms.tmx.trade.entrust.CcsEntrustFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class FundEntrustFactory extends CcsEntrustFactory {
	@Inject private MObjFactory of;
	
	public FundSingleEntrust createFundSingle(String acc, String secAcc) {
		FundSingleEntrust entrust = of.create(FundSingleEntrust.class);
		entrust.setAcc(acc);
		entrust.setSecAcc(secAcc);
		return entrust;
	}
}
