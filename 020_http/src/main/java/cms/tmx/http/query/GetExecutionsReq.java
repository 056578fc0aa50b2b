/*
 * Query for executions, filtered by opUser, marketGrp, applId, begin and end dates, instructionId
 * and the extCashAccntId and subCashAccntId lists, with a Page for paging. Every field defaults to
 * null and no list is created here, so a caller must set a list before adding to it.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import java.util.List;

public class GetExecutionsReq {
	private OpUser opUser;
	private String marketGrp;
	private String applId;
	/**
	 * Dates are plain strings; this class does not check their format or that begin comes before
	 * end.
	 */
	private String beginDate;
	private String endDate;
	private List<String> extCashAccntId;
	private Page page;
	private String instructionId;
	private List<String> subCashAccntId;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getMarketGrp() {
		return marketGrp;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public List<String> getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(List<String> extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	public List<String> getSubCashAccntId() {
		return subCashAccntId;
	}

	public void setSubCashAccntId(List<String> subCashAccntId) {
		this.subCashAccntId = subCashAccntId;
	}
}
