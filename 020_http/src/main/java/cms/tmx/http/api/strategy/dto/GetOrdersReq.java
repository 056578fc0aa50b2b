/*
 * Filter set for an order query: operating user, market group, instrument, cash account ids, a
 * cancelable flag, begin and end dates, a Fragment, portfolio ids, an application id and an
 * instruction id. Every field is optional as far as this class goes, with null or 0 as its unset
 * value.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.data.dto.Fragment;
import java.util.List;

public class GetOrdersReq {
	private OpUser opUser;
	private String marketGroup;
	private Instrument instrument;
	/**
	 * extCashAccntId and portfolioId start null, unlike the pre-created account list in
	 * GetNewAccountNetReq, so set a list before adding to it.
	 */
	private List<String> extCashAccntId;
	/**
	 * canCancelFlag is an int, not a boolean, so values beyond 0 and 1 can be set, and 0 is also
	 * its unset value.
	 */
	private int canCancelFlag;
	private String beginDate;
	private String endDate;
	private Fragment fragment;
	private List<String> portfolioId;
	private String applId;
	private String instructionId;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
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

	public void setExtCashAccntId(List<String> extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public int getCanCancelFlag() {
		return canCancelFlag;
	}

	public void setCanCancelFlag(int canCancelFlag) {
		this.canCancelFlag = canCancelFlag;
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

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public List<String> getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(List<String> portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}
}
