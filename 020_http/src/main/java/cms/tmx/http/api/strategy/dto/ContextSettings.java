/*
 * Settings for one strategy context: name, algoId, operating user, creation time, run status,
 * text, strategy type, an integer execution mode, a template flag and a details object. name
 * starts as an empty string, while the other references start as null.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

public class ContextSettings {
	String name = "";
	String algoId;
	OpUser opUser;
	String createTime;
	AlgoStatus algoStatus;
	String text;
	StrategyType strategyType;
	int execModeType;
	boolean template;
	/**
	 * details is typed Object, so a reader must know what was stored and cast the value when
	 * reading it.
	 */
	Object details;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlgoId() {
		return algoId;
	}
	/**
	 * The parameter name differs from the field, but this setter writes algoId.
	 */
	public void setAlgoId(String contextId) {
		this.algoId = contextId;
	}
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	public AlgoStatus getAlgoStatus() {
		return algoStatus;
	}
	public void setAlgoStatus(AlgoStatus status) {
		this.algoStatus = status;
	}
	public String getText() {
		return text;
	}
	public void setText(String errorMsg) {
		this.text = errorMsg;
	}
	public StrategyType getStrategyType() {
		return strategyType;
	}
	public void setStrategyType(StrategyType strategyType) {
		this.strategyType = strategyType;
	}
	public int getExecModeType() {
		return execModeType;
	}
	public void setExecModeType(int execModeType) {
		this.execModeType = execModeType;
	}
	public Object getDetails() {
		return details;
	}
	public void setDetails(Object details) {
		this.details = details;
	}
	public boolean isTemplate() {
		return template;
	}
	public void setTemplate(boolean template) {
		this.template = template;
	}
	
	
}
