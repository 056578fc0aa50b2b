/*
 * Instruction query request: who asks (OpUser), a Page, and many optional filters. The filters are
 * market group, application id, instruction type, a datahub Type, a begin and end date, a security
 * id and a keyword, plus id lists for cash accounts, instructions and portfolios. All fields start
 * null. The three lists aren't created here, so a caller must set a list before adding to it.
 * beginDate and endDate are plain strings, so nothing here checks their format or that begin comes
 * before end.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.datahub.Type;
import java.util.List;

public class GetInstructionsReq {
	private String marketGroup;
	private List<String> extCashAccntId;
	private List<String> instructionId;
	private String applId;
	private OpUser opUser;
	private Page page;
	private List<String> portfolioId;
	private String instructionType;
	/**
	 * type is the Type from the datahub package, not cms.tmx.http.api.trade.dto.Type, which has
	 * the same simple name. Imports must pick the right one.
	 */
	private Type type;
	private String beginDate;
	private String endDate;
	private String securityId;
	private String keyword;

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public List<String> getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(List<String> extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public List<String> getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(List<String> instructionId) {
		this.instructionId = instructionId;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<String> getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(List<String> portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getInstructionType() {
		return instructionType;
	}

	public void setInstructionType(String instructionType) {
		this.instructionType = instructionType;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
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

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
