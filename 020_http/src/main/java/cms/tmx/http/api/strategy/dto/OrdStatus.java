/*
 * Maps order-status codes, held as strings, to enum constants that each carry a description, and
 * plugs into JSON handling through GsonEnum. serialize writes the code, and deserialize reads back
 * either a code or a constant name. Lookups by code scan values() in declaration order. When
 * nothing matches they fall back to ORD_STATUS_UNDEFINED or to an empty description.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.utils.GsonEnum;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

/**
 * order status enum
 * 
 * 1. http api
 * 
 * 2. strategy service
 * 
 * 3. orderStatus
 * 
 */

public enum OrdStatus implements GsonEnum<OrdStatus> {
	// 0
	ORD_STATUS_UNDEFINED("0", "未定义"),
	// ‘1’-‘4’：废弃
	ORD_STATUS_NEW("48", "已报"), // 2, 首次收到委托
	ORD_STATUS_PARTIALLY_FILLED("49", "部成"), // 1, 部分成交
	ORD_STATUS_FILLED("50", "全成"), ORD_STATUS_DONE_FOR_DAY("51", "确认"), // 3, 当天已经不再发送成交了
	ORD_STATUS_CANCELED("52", "撤单"), // 4, 撤销
	ORD_STATUS_REPLACED("53", "已改"), ORD_STATUS_PENDING_CANCEL("54", "正撤"), ORD_STATUS_STOPPED("55", "55"), ORD_STATUS_REJECTED("56", "被拒"), // 8,
	// 执行机会被交易所引擎拒绝
	ORD_STATUS_SUSPENDED("57", "挂起"), ORD_STATUS_PENDING_NEW("65", "正报"), // ‘A’:废弃
	ORD_STATUS_CALCULATED("66", "资券计算完成"), // 已计算
	ORD_STATUS_EXPIRED("67", "过期"), ORD_STATUS_ACCEPTED_FOR_BIDDING("68", "68"), // 已受理竞价交易
	ORD_STATUS_PENDING_REPLACE("69", "正改"), ORD_STATUS_PARTIALLY_CANCELED("70", "部撤"), ORD_STATUS_INACTIVE("73", "冻结"),

	// MarloweSP0 新增的状态码
	ORD_STATUS_RISKING("87", " 风控中"), ORD_STATUS_RISKED("88", "风控完成"), ORD_STATUS_INVALID("89", "废单"),
	ORD_STATUS_CREATED("90", "已创建");

	private String value;
	private String des;

	private OrdStatus(String value, String des) {
		this.value = value;
		this.des = des;
	}

	/**
	 * An unmatched code such as "99" yields ORD_STATUS_UNDEFINED. A null argument throws
	 * NullPointerException, because equals is called on the argument itself.
	 */
	public static OrdStatus getOrdStatusByValue(String value) {
		for (OrdStatus item : OrdStatus.values()) {
			if (value.equals(item.getValue())) {
				return item;
			}
		}
		return ORD_STATUS_UNDEFINED;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		// The constant is shared across the JVM, so a new value here changes what later code
		// lookups and serialize return everywhere.
		this.value = value;
	}

	/**
	 * @return the des
	 */
	public String getDes() {
		return des;
	}

	/**
	 * @param des
	 *            the des to set
	 */
	public void setDes(String des) {
		this.des = des;
	}

	/**
	 * Works directly on a code, without finding the constant first. A null or unknown code gives
	 * an empty string rather than an exception.
	 */
	public static String getDes(String value) {
		if (value == null) {
			return "";
		}
		for (OrdStatus item : OrdStatus.values()) {
			if (value.equals(item.getValue())) {
				return item.des;
			}
		}

		return "";
	}

	@Override
	public String toString() {
		// The display text comes from an MxNode loaded with the "ord_status" key and this
		// constant's code, not from des.
		MxNode node = new MxNode().load("ord_status", this.getValue());
		return node.getValue();
	}

	@Override
	public String serialize() {
		return getValue();
	}

	@Override
	public OrdStatus deserialize(String jsonEnum) {
		// Text that StringUtils.isNum accepts, or exactly "0", is treated as a code, so "50"
		// becomes ORD_STATUS_FILLED. Any other text must be a constant name, and Enum.valueOf
		// throws IllegalArgumentException for an unknown name.
		if (StringUtils.isNum(jsonEnum) || "0".equals(jsonEnum)) {
			return OrdStatus.getOrdStatusByValue(jsonEnum);
		} else {
			return Enum.valueOf(OrdStatus.class, jsonEnum);
		}
	}

}
