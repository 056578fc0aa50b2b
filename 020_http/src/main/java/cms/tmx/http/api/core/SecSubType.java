/*
 * Maps the sub type strings "PUBLIC" and "PRIVATE" to constants, with UNDEFINED for anything else,
 * and renders each through an MxNode lookup.
 */
package cms.tmx.http.api.core;

import cms.tmx.javafx.MxNode;

public enum SecSubType {
	PUBLIC_TYPE("PUBLIC"),
	PRIVATE_TYPE("PRIVATE"),
	UNDEFINED("");
	
	private String value;

	private SecSubType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Matching is exact, so null, lowercase or unknown text gives UNDEFINED.
	 */
	public static SecSubType get(String type) {
		if ("PUBLIC".equals(type)) {
			return SecSubType.PUBLIC_TYPE;
		} else if ("PRIVATE".equals(type)) {
			return SecSubType.PRIVATE_TYPE;
		} else {
			return SecSubType.UNDEFINED;
		}
	}
	
	@Override
	public String toString(){
		MxNode node = new MxNode().load("sec_sub_type", this.getValue());
		return node.getValue();
	}
	
}
