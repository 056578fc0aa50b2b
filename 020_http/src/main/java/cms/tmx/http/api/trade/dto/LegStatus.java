/*
 * Leg status codes with display names: each constant holds an int, and every getName variant turns
 * a code into a decimal string key of STATUS_NAME_MAP.
 */
package cms.tmx.http.api.trade.dto;

import cms.tmx.http.instruction.dto.LightingInsStatus;

import java.util.HashMap;

public enum LegStatus {
	kUndef(0), kNormal(1), kRejected(2);

	private int value;

	public final static HashMap<String, String> STATUS_NAME_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("0", "");
			put("1", "正常");
			put("2", "被拒");
		}
	};

	private LegStatus(int value) {
		setValue(value);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getName() {
		return STATUS_NAME_MAP.get(String.valueOf(this.getValue()));
	}

	/**
	 * Looks up the code of a LightingInsStatus in this enum's map; codes other than 0, 1 or 2 give
	 * null.
	 */
	public static String getName(LightingInsStatus status) {
		return STATUS_NAME_MAP.get(String.valueOf(status.getValue()));
	}
	
	public static String getName(int value) {
		return STATUS_NAME_MAP.get(String.valueOf(value));
	}
}
