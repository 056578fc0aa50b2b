/*
 * Defines the record that the notification service stores and pops up: a type label, content and
 * account, plus an optional check type and a park flag. The type constants serve as prompt titles
 * and as filter values. TIPS_MAP pairs seventeen of them with identifier keys in insertion order,
 * and its key set seeds the default list of visible types.
 */
package cms.tmx.notification;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * 用于记录消息提示记录，把提示消息记录并弹窗显示。存放消息类型的常量
 * 
 * 
 *
 */
public interface IMessage {

	String ORDER_APP= "指令审批 ";
	String INST_EXC = "指令异常 ";
	String TRUST_EXC = "委托异常 ";
	String STRATEGY_EXC = "策略异常 ";
	String SYSTEM_EXC = "系统异常 ";
	String NETWORK_EXC = "网络异常 ";
	String RISK_MON = "风险监控 ";
	String ALGO_EXC = "算法异常 ";
	String INST_PLA = "指令下达 ";
	String TRUST_PLA = "委托下达 ";
	String TRUST_DEA = "委托成交 ";
	String USER_LOG = "用户登录 ";
	String MARKET_STA = "市场状态 ";
	String FUNC_PER = "功能权限 ";
	String DATA_PER = "数据权限 ";
	String INST_STA = "指令状态 ";
	String ALGO_STA = "算法状态 ";
	/**
	 * FILE, CANCEL and REPLACE carry no trailing space and are not in TIPS_MAP, so they are absent
	 * from the default visible-type list.
	 */
	String FILE = "文件单";
	String CANCEL = "撤单";
	String REPLACE = "撤单重下";
	
	/**
	 * Keys keep the trailing space of the constants, so a type matches a key only when the exact
	 * string, space included, is used.
	 */
	Map<String, String> TIPS_MAP = new LinkedHashMap<String, String>() {
			private static final long serialVersionUID = 1L;
		{
			put(ORDER_APP,"orderApproval");
			put(INST_EXC,"orderException");
			put(TRUST_EXC,"trustException");
			put(STRATEGY_EXC,"strategyException");
			put(SYSTEM_EXC,"systemException");
			put(NETWORK_EXC,"networkException");
			put(RISK_MON,"riskMonitor");
			put(ALGO_EXC,"algorithmException");
			put(INST_PLA,"orderPlaced");
			put(TRUST_PLA,"trustPlaced");
			put(TRUST_DEA,"trustDealed");
			put(USER_LOG,"userLogin");
			put(MARKET_STA,"marketStatus");
			put(FUNC_PER,"funcPermissions");
			put(DATA_PER,"dataPermissions");
			put(INST_STA,"orderStatus");
			put(ALGO_STA,"algorithmStatus");
		}
	};
	
	String getType();
	String getCont();
	String getAccount();
	/**
	 * Defaults to empty, and the prompt path passes the value through unchanged.
	 */
	default String getCheckType() {
		return "";
	}
	/**
	 * When true, recordShow queues the message for display without counting it against the
	 * five-per-window limit.
	 */
	default boolean isPark() {
		return false;
	}
}
