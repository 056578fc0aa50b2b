/*
 * Keeps an algorithm definition as JavaFX properties: type, name, level, remark, class and extra
 * info. update(Object) dispatches on the runtime type to copy from another Algorithm or from a
 * PAlgorithmTrade.AlgorithmInfo message, and it silently ignores any other object or null. For the
 * message source, the display name is not read from the message; it is looked up from the numeric
 * type through an "algo_name" node. The algoParam, readOnly and update flags are never touched by
 * either copy path.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxClrObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@SuppressWarnings("restriction")
public class Algorithm extends MxClrObj {
	private IntegerProperty type = new SimpleIntegerProperty();
	private StringProperty name = new SimpleStringProperty("");
	private IntegerProperty level = new SimpleIntegerProperty();
	private StringProperty remark = new SimpleStringProperty("");
	private IntegerProperty clazz = new SimpleIntegerProperty();
	private StringProperty info = new SimpleStringProperty("");//extraInfo
	private AlgoParam algoParam = new AlgoParam();
	private boolean readOnly = false;
	private boolean update = false;// 是否为修改模式

	public Algorithm() {
	}

	public Algorithm(int type, String name) {
		setType(type);
		setName(name);
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public AlgoParam getAlgoParam() {
		return algoParam;
	}

	public void setAlgoParam(AlgoParam algoParam) {
		this.algoParam = algoParam;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Returns the name, which is the empty default until a name is set.
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Any other type, or null, fails both instanceof checks and changes nothing.
	 */
	public void update(Object t) {
		if (t instanceof Algorithm) {
			Algorithm algo = Algorithm.class.cast(t);
			update(algo);
		} else if (t instanceof PAlgorithmTrade.AlgorithmInfo) {
			PAlgorithmTrade.AlgorithmInfo algo = PAlgorithmTrade.AlgorithmInfo.class
					.cast(t);
			update(algo);
		}
	}

	/**
	 * Copies only the six properties; algoParam and the readOnly and update flags keep this
	 * object's own values.
	 */
	public void update(Algorithm algo) {
		this.setType(algo.getType());
		this.setName(algo.getName());
		this.setLevel(algo.getLevel());
		this.setRemark(algo.getRemark());
		this.setClazz(algo.getClazz());
		this.setInfo(algo.getInfo());
	}

	public void update(PAlgorithmTrade.AlgorithmInfo algo) {
		this.setType(algo.getAlgoTypeValue());
		// A fresh node is built on each call and its raw value is the type just set, so this must
		// follow setType; e.g. type 3 gives raw "3", and the name becomes the node's value for
		// that code.
		MxNode node = MxNodeFactory.create("algo_name", "0");
		node.setRaw(String.valueOf(this.getType()));
		this.setName(node.getValue());
		this.setLevel(algo.getAlgoLevelValue());
		this.setRemark(algo.getAlgoRemark());
		this.setClazz(algo.getAlgoClassValue());
		this.setInfo(algo.getExtraInfo());
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final IntegerProperty typeProperty() {
		return this.type;
	}

	public final int getType() {
		return this.typeProperty().get();
	}

	public final void setType(final int type) {
		this.typeProperty().set(type);
	}

	public final IntegerProperty clazzProperty() {
		return this.clazz;
	}

	public final int getClazz() {
		return this.clazzProperty().get();
	}

	public final void setClazz(final int clazz) {
		this.clazzProperty().set(clazz);
	}

	public final StringProperty remarkProperty() {
		return this.remark;
	}

	public final String getRemark() {
		return this.remarkProperty().get();
	}

	public final void setRemark(final String remark) {
		this.remarkProperty().set(remark);
	}

	public final StringProperty infoProperty() {
		return this.info;
	}

	public final String getInfo() {
		return this.infoProperty().get();
	}

	public final void setInfo(final String info) {
		this.infoProperty().set(info);
	}

	public final IntegerProperty levelProperty() {
		return this.level;
	}

	public final int getLevel() {
		return this.levelProperty().get();
	}

	public final void setLevel(final int level) {
		this.levelProperty().set(level);
	}

}
