/*
 * Pairs a price-condition kind with a Condition. The kind can be given as a Type or as a string
 * code, where "1", "2" and "3" pick the three defined kinds and any other code falls back to
 * kTypeUndefined.
 */
package cms.tmx.http.condition.dto;

import cms.tmx.http.query.Condition;

public class PriceCondition {
	Type type;
	Condition cond;

	public static enum Type{
		kTypeUndefined(0),
		kTypeLastPrice(1),
		kTypeIncrease(2),
		kTypeDrop(3),
		;
	    private int value;

	    private Type(int val) {
	        setValue(val);
	    }

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	};

	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	/**
	 * Switching on a String calls its hashCode, so a null string throws NullPointerException; an
	 * unknown code such as "4" gives kTypeUndefined.
	 */
	public void setType(String typeString) {
		switch (typeString) {
			case "1": setType(Type.kTypeLastPrice); break;
			case "2": setType(Type.kTypeIncrease); break;
			case "3": setType(Type.kTypeDrop); break;
			default:
				setType(Type.kTypeUndefined);
				break;
		}
	}
	public Condition getCond() {
		return cond;
	}
	public void setCond(Condition cond) {
		this.cond = cond;
	}
}
