/*
 * Collects the filters for fetching executions, from the requesting user and instrument through
 * accounts, dates and ids to paging. All of them are plain fields with getters and setters and no
 * validation.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetExecutionsReq {
	OpUser opUser;
	Instrument instrument;
	/**
	 * A primitive int, so it reads 0 when never set, whereas the other filters stay null.
	 */
	int side;
	String product;
	/**
	 * A single string, while extCashAccntId is a list of strings, so several cash accounts can be
	 * passed at once.
	 */
	String extAccntId;
	List<String> extCashAccntId;
	String extSecAccntId;
	/**
	 * Plain strings; neither their format nor their order relative to each other is enforced here.
	 */
	String beginDate;
	String endDate;
	String marketGrp;
	String execId;
	String instructionId;
	/**
	 * applId is private while the other fields are package-private. Classes in this package can
	 * read those fields directly but reach applId only through its accessors.
	 */
	private String applId;
	Page page;
	
	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public List<String> getExtCashAccntId() {
		return extCashAccntId;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up in this request.
	 */
	public void setExtCashAccntId(List<String> extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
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

	public String getMarketGrp() {
		return marketGrp;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}

	public String getExecId() {
		return execId;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}
}
