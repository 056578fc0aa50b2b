/*
 * Fund variant of the CCS trade model: it fixes the trade type to "FUND" at start-up and creates
 * entrusts through the injected fund entrust factory.
 */
package cms.tmx.fund.models;

import cms.tmx.fund.entrust.FundEntrustFactory;
import cms.tmx.fund.entrust.FundSingleEntrust;
import cms.tmx.trade.models.CcsTradeModel;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FundTradeModel extends CcsTradeModel {
	@Inject
	protected FundEntrustFactory ef;

	@Override
	@PostConstruct
	public void init() {
		// Set before super.init, so the parent's initialization already runs with the fund trade
		// type.
		setTradeType("FUND");
		super.init();
	}

	@Override
	public FundSingleEntrust createEntrust(String acc, String secAcc) {
		return ef.createFundSingle(acc, secAcc);
	}
}
