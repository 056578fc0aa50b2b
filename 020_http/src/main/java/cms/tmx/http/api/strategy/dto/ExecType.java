/*
 * Names the execution states of an order, each tied to the string code that getValue returns. This
 * enum has no lookup from a code back to a constant.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * FIX标准交易状态
 */
public enum ExecType {

    EXEC_TYPE_NEW("48"), //交易已委托

    EXEC_TYPE_CANCELED("52"), //委托已撤销

    EXEC_TYPE_PENDING_CANCEL("54"), //委托正在撤单

    EXEC_TYPE_PENDING_NEW("65"), //委托等待中

    EXEC_TYPE_REJECTED("56"), //委托已拒绝

    EXEC_TYPE_TRADE("70"), //委托已成交

    EXEC_TYPE_CANCEL_REJECTED("77"); //撤单拒绝

 	private String value;
	public String getValue() {return value;}
	public void setValue(String value) {this.value = value;}
	ExecType(String value) {
		this.value = value;
	}
}
