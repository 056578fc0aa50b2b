/*
 * A condition holds both a string value and a double value, with no field saying which one
 * applies. When unset, doubleVal reads as 0 and stringVal as null.
 */
package cms.tmx.http.query;

/**
 * One filter condition of a query: the comparison and the value it compares with.
 */
public class Condition {

	/** Comparison operators. */
	public enum OP {
		EQ, NE, GT, GE, LT, LE
	}

	private OP op;
	private String stringVal;
	private double doubleVal;

	public OP getOp() {
		return op;
	}

	public void setOp(OP op) {
		this.op = op;
	}

	public String getStringVal() {
		return stringVal;
	}

	public void setStringVal(String stringVal) {
		this.stringVal = stringVal;
	}

	public double getDoubleVal() {
		return doubleVal;
	}

	public void setDoubleVal(double doubleVal) {
		this.doubleVal = doubleVal;
	}
}
