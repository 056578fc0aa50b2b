/*
 * Leg detail query request for an operating user with a Page. It is filtered by market group, a
 * datahub QueryType and Type, a list of instruction ids, and a begin and end date kept as strings.
 * Every field starts null, and instructionId in particular must be set to a list before elements
 * can be added.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.datahub.QueryType;
import cms.tmx.http.api.datahub.Type;
import java.util.List;

public class GetLegDetailsReq {
	private OpUser opUser;
	private Page page;
	private String marketGroup;
	private QueryType queryType;
	/**
	 * This Type is the datahub one, not the trade dto enum of the same simple name.
	 */
	private Type type;
	private List<String> instructionId;
	private String beginDate;
	private String endDate;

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

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public QueryType getQueryType() {
		return queryType;
	}

	public void setQueryType(QueryType queryType) {
		this.queryType = queryType;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public List<String> getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(List<String> instructionId) {
		this.instructionId = instructionId;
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
}
