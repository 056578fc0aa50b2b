/*
 * Assembles one risk quota row from three separate DTOs, each feeding its own update overload.
 * Quota supplies the name, object type and object id. QuotaThreshold supplies the company and
 * department values with their authors, and QuotaValue supplies the current value. The overloads
 * write disjoint properties, so they can be applied in any order. A row fed only some of them
 * shows the defaults for the rest: empty text or 0.0.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.http.instruction.dto.Quota;
import cms.tmx.http.instruction.dto.QuotaThreshold;
import cms.tmx.http.instruction.dto.QuotaValue;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 风控指标: one risk quota of an instruction, its thresholds and current value.
 */
@Creatable
public class RiskMonitor extends MxObject {
	private StringProperty compAuthor = new SimpleStringProperty("");
	private StringProperty deptAuthor = new SimpleStringProperty("");
	private DoubleProperty compVal = new SimpleDoubleProperty();
	private DoubleProperty deptVal = new SimpleDoubleProperty();
	private StringProperty indexName = new SimpleStringProperty("");
	private DoubleProperty nowVal = new SimpleDoubleProperty();
	private StringProperty objName = new SimpleStringProperty("");
	private StringProperty objType = new SimpleStringProperty("");
	/**
	 * Text form of nowVal, written alongside it by update(QuotaValue), so the two always change
	 * together there.
	 */
	private StringProperty nowValue = new SimpleStringProperty("");

	/**
	 * The quota's object id is stored in objName; nothing here looks up a name for it.
	 */
	public void update(Quota quota) {
		setIndexName(quota.getName());
		setObjType(quota.getObjType());
		setObjName(quota.getObjId());
	}

	public void update(QuotaThreshold threshold) {
		// Both values and both authors are replaced together, with no merge with an earlier
		// threshold.
		setCompVal(threshold.getCompVal());
		setDeptVal(threshold.getDeptVal());
		setCompAuthor(threshold.getCompAuthor());
		setDeptAuthor(threshold.getDeptAuthor());
	}

	/**
	 * Writes the same value twice, as the number nowVal and as its String.valueOf text. If the
	 * value is a double, 0.25 gives "0.25" and 1 gives "1.0".
	 */
	public void update(QuotaValue value) {
		setNowVal(value.getValue());
		setNowValue(String.valueOf(value.getValue()));
	}

	public StringProperty compAuthorProperty() {
		return compAuthor;
	}

	public String getCompAuthor() {
		return compAuthorProperty().get();
	}

	public void setCompAuthor(String compAuthor) {
		compAuthorProperty().set(compAuthor);
	}

	public StringProperty deptAuthorProperty() {
		return deptAuthor;
	}

	public String getDeptAuthor() {
		return deptAuthorProperty().get();
	}

	public void setDeptAuthor(String deptAuthor) {
		deptAuthorProperty().set(deptAuthor);
	}

	public DoubleProperty compValProperty() {
		return compVal;
	}

	public double getCompVal() {
		return compValProperty().get();
	}

	public void setCompVal(double compVal) {
		compValProperty().set(compVal);
	}

	public DoubleProperty deptValProperty() {
		return deptVal;
	}

	public double getDeptVal() {
		return deptValProperty().get();
	}

	public void setDeptVal(double deptVal) {
		deptValProperty().set(deptVal);
	}

	public StringProperty indexNameProperty() {
		return indexName;
	}

	public String getIndexName() {
		return indexNameProperty().get();
	}

	public void setIndexName(String indexName) {
		indexNameProperty().set(indexName);
	}

	public DoubleProperty nowValProperty() {
		return nowVal;
	}

	public double getNowVal() {
		return nowValProperty().get();
	}

	public void setNowVal(double nowVal) {
		nowValProperty().set(nowVal);
	}

	public StringProperty objNameProperty() {
		return objName;
	}

	public String getObjName() {
		return objNameProperty().get();
	}

	public void setObjName(String objName) {
		objNameProperty().set(objName);
	}

	public StringProperty objTypeProperty() {
		return objType;
	}

	public String getObjType() {
		return objTypeProperty().get();
	}

	public void setObjType(String objType) {
		objTypeProperty().set(objType);
	}

	public StringProperty nowValueProperty() {
		return nowValue;
	}

	public String getNowValue() {
		return nowValueProperty().get();
	}

	public void setNowValue(String nowValue) {
		nowValueProperty().set(nowValue);
	}
}
