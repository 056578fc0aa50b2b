/*
 * Funds query reply bundling a Page, an OpStatus and two result lists: FundInfo rows under fund
 * and StockInfo rows under stock. None of the fields is pre-created, so each one reads null when
 * the reply leaves it out.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.security.dto.StockInfo;
import java.util.List;

public class GetFundsResp {
	private Page page;
	private List<FundInfo> fund;
	private OpStatus status;
	private List<StockInfo> stock;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<FundInfo> getFund() {
		return fund;
	}

	public void setFund(List<FundInfo> fund) {
		this.fund = fund;
	}

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<StockInfo> getStock() {
		return stock;
	}

	public void setStock(List<StockInfo> stock) {
		this.stock = stock;
	}
}
