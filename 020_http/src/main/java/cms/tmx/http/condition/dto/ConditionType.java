/*
 * Condition kinds paired with integer codes, plus a lookup from string codes.
 */
package cms.tmx.http.condition.dto;

public enum ConditionType {
	kCondTypeUndefined(0), 
	kCondTypeTime(1),            //时间条件
	kCondTypePrice(2);          //价格条件
	
	private int value;

	private ConditionType(int value) {
		setValue(value);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
	
	/**
	 * Maps "1" to kCondTypeTime and "2" to kCondTypePrice; any other string, "0" included, yields
	 * kCondTypeUndefined, and null throws.
	 */
	public static ConditionType getObj(String value) {
		switch(value) {
		case "1":
			return kCondTypeTime;
		case "2":
			return kCondTypePrice;
		default:
			return kCondTypeUndefined;
		}
	}
}
