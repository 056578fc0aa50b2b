/*
 * Quota value request: an operating user, portfolio, product and account ids, one Instrument, and
 * a list of asset group ids. The scalar fields are null until set.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import java.util.ArrayList;
import java.util.List;

public class GetQuotaValueReq {
	private OpUser opUser;
	private String portfolioId;
	private String productId;
	private String accountId;
	private Instrument instrument;
	/**
	 * assetGroupId starts as an empty ArrayList, so callers can add ids at once, and a request
	 * with no ids added still carries an empty list instead of null. setAssetGroupId replaces it,
	 * and can put null in its place.
	 */
	private List<String> assetGroupId = new ArrayList<>();

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public List<String> getAssetGroupId() {
		return assetGroupId;
	}

	public void setAssetGroupId(List<String> assetGroupId) {
		this.assetGroupId = assetGroupId;
	}
}
