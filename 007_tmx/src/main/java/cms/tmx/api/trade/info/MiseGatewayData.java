/*
 * Holds the gateway data fields for an algorithm order and renders them as one '#'-joined string
 * in a fixed order, with user and post first and reference last.
 */
package cms.tmx.api.trade.info;

import cms.tmx.datatype.proto.PBase;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The gateway data of an algorithm order's extra fields: who sends it, in which currency, for
 * which portfolio and investor, under which resource and instruction. toString gives the
 * '#'-separated gateway_data that the order readers (AlgoBaseOrder, BasketAlgoStrategy,
 * AlgoStrategyDetails) split, the instruction reference the seventh field.
 */
public class MiseGatewayData {
	private String user_id;
	private String post_id;
	private String currency_id;
	private String portfolio_id;
	private String investor_id;
	private String resource_id;
	private String reference;

	public MiseGatewayData(PBase.OpUser user, String currencyId, String portfolioId, String investorId,
			String resourceId, String reference) {
		// A null user yields empty user and post ids, so both positions stay present in the joined
		// string.
		this.user_id = user == null ? "" : user.getUserId();
		this.post_id = user == null ? "" : user.getPostId();
		this.currency_id = currencyId;
		this.portfolio_id = portfolioId;
		this.investor_id = investorId;
		this.resource_id = resourceId;
		this.reference = reference;
	}

	@Override
	public String toString() {
		// Nulls become empty strings, so the result always has seven fields and six '#'. For
		// example, a null user with currency CNY and nothing else gives ##CNY####.
		return Stream.of(user_id, post_id, currency_id, portfolio_id, investor_id, resource_id, reference)
				.map(v -> v == null ? "" : v).collect(Collectors.joining("#"));
	}
}
