package cms.tmx.api.trade.info;

import cms.tmx.datatype.proto.PBase;

import com.google.gson.Gson;

/**
 * The gateway data of an algorithm order's extra fields: who sends it, in which currency, for
 * which portfolio and investor, under which resource and instruction. toString gives the JSON
 * that goes into gateway_data, like the other Mise* fields.
 */
public class MiseGatewayData {
	private String user_id;
	private String currency_id;
	private String portfolio_id;
	private String investor_id;
	private String resource_id;
	private String reference;

	public MiseGatewayData(PBase.OpUser user, String currencyId, String portfolioId, String investorId,
			String resourceId, String reference) {
		this.user_id = user == null ? "" : user.getUserId();
		this.currency_id = currencyId;
		this.portfolio_id = portfolioId;
		this.investor_id = investorId;
		this.resource_id = resourceId;
		this.reference = reference;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
