/*
 * Holds a formula string, a CompareType and a reference value. The only constructor sets formula
 * and refValue through the setters, and compare stays null until setCompare is called.
 */
package cms.tmx.http.api.strategy.dto;

public class StrategyCondition {
	String		formula;
	CompareType	compare;
	double		refValue;
	public StrategyCondition(String formula, double refValue) {
		setFormula(formula);
		setRefValue(refValue);
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public CompareType getCompare() {
		return compare;
	}
	public void setCompare(CompareType compare) {
		this.compare = compare;
	}
	public double getRefValue() {
		return refValue;
	}
	public void setRefValue(double refValue) {
		this.refValue = refValue;
	}
}
