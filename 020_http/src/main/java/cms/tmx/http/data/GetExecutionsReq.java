/*
 * Request body for querying executions: the operating user, a Fragment, a date range and optional
 * filters by market group, application, instrument, execution id, side, instruction, and lists of
 * portfolio and cash-account ids. It has no logic beyond getters and setters, every field starts
 * null, and nothing here checks or defaults them.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.data.dto.Fragment;

import java.util.List;

public class GetExecutionsReq {
	OpUser opUser;
	Fragment fragment;

	/**
	 * Dates are plain strings and no format is checked here, so the caller must supply the format
	 * the receiving side parses.
	 */
	String beginDate;
	String endDate;
	String marketGroup;
	String applId;
	Instrument instrument;
	String execId;
	Side side;
	String instructionId;
	/**
	 * The three list filters hold many ids each, unlike the single-value filters above.
	 */
	List<String> portfolioId;
	List<String> extCashAccntId;
	List<String> subCashAccntId;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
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
	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	public String getApplId() {
		return applId;
	}
	public void setApplId(String applId) {
		this.applId = applId;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public String getExecId() {
		return execId;
	}
	public void setExecId(String execId) {
		this.execId = execId;
	}
	public Side getSide() {
		return side;
	}
	public void setSide(Side side) {
		this.side = side;
	}
	public String getInstructionId() {
		return instructionId;
	}
	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}
	public List<String> getPortfolioId() {
		return portfolioId;
	}
	/**
	 * The setter stores the caller's list itself, so later changes to that list show up in this
	 * request.
	 */
	public void setPortfolioId(List<String> portfolioId) {
		this.portfolioId = portfolioId;
	}
	public List<String> getExtCashAccntId() {
		return extCashAccntId;
	}
	public void setExtCashAccntId(List<String> extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}
	public List<String> getSubCashAccntId() {
		return subCashAccntId;
	}
	public void setSubCashAccntId(List<String> subCashAccntId) {
		this.subCashAccntId = subCashAccntId;
	}
}
