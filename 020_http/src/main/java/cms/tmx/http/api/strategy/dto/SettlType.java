/*
 * Enumerates settlement types, parsed from code strings and displayed through an MxNode lookup.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.MxNode;

public enum SettlType {
	REGULAR,
	CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE,
	NEXT_DAY_OR_TOM_OR_T_PLUS_1,
	T_PLUS_2,
	T_PLUS_3,
	T_PLUS_4;
	
	/**
	 * Codes "0" to "5" follow declaration order, e.g. "3" gives T_PLUS_2; any other string gives
	 * null, and a null argument throws NullPointerException from the string switch.
	 */
	public static SettlType getSettlType(String v) {
		String tv = v;
		switch (tv) {
		case "0": return REGULAR;
		case "1": return CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE;
		case "2": return NEXT_DAY_OR_TOM_OR_T_PLUS_1;
		case "3": return T_PLUS_2;
		case "4": return T_PLUS_3;
		case "5": return T_PLUS_4;
		default:
			return null;
		}
	}
	
	public String toString() {
		// Keys the lookup by ordinal, the same number that getSettlType parses.
		MxNode node = new MxNode().load("settl_type", String.valueOf(this.ordinal()));
		return node.getValue();
	}

}
