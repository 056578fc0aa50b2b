/*
 * Mutable request bean for querying individual orders. It carries the operator, market group,
 * instrument, cash account ids, paging, side, fragment, a cancellable-only flag, a date range,
 * application id, resource id and reference. Accessors store and return values unchanged.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import cms.tmx.http.data.dto.Fragment;

import java.util.List;

public class GetSingleOrdersReq {
	private OpUser opUser;
	/**
	 * marketGrp and marketGroup are two separate fields, each with its own accessor pair; setting
	 * one does not change the other.
	 */
	private String marketGrp;
	private Instrument instrument;
	private List<String> extCashAccntId;
	private Page page;
	private Side side;
	private Fragment fragment;
	/**
	 * Defaults to 0, meaning no restriction. Values other than 0 and 1 are stored as given,
	 * because nothing here checks them.
	 */
	private int canCancelFlag = 0;// 1返回可以撤单的委托 0不限制
	private String beginDate;
	private String endDate;
	private String applId;
	/**
	 * resourceId, reference and marketGroup are package-private, unlike the private fields above,
	 * so classes in this package can read them without the accessors.
	 */
	String resourceId;
	String reference;
	String marketGroup;

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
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

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}


	public String getMarketGrp() {
		return marketGrp;
	}


	/**
	 * Writes only marketGrp; getMarketGroup still returns whatever setMarketGroup stored.
	 */
	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}

	

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}


	public Instrument getInstrument() {
		return instrument;
	}


	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}


	public int getCanCancelFlag() {
		return canCancelFlag;
	}

	public void setCanCancelFlag(int canCancelFlag) {
		this.canCancelFlag = canCancelFlag;
	}


	public String getApplId() {
		return applId;
	}


	public void setApplId(String applId) {
		this.applId = applId;
	}

	public List<String> getExtCashAccntId() {
		return extCashAccntId;
	}


	public void setExtCashAccntId(List<String> extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}


	public Side getSide() {
		return side;
	}


	public void setSide(Side side) {
		this.side = side;
	}


	public String getResourceId() {
		return resourceId;
	}


	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}


	public String getReference() {
		return reference;
	}


	public void setReference(String reference) {
		this.reference = reference;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
