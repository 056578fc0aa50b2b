/*
 * Observable control setting of a post: the id of the party control it refers to, an integer type,
 * a text value and a boolean flag. It is filled from a protobuf PPost.PostControl or copied from
 * another PostControl; both paths set the same four fields, so either gives a full refresh.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 岗位控制: a control setting of a post.
 */
@Creatable
public class PostControl extends MxObject {
	/**
	 * Holds the message's partyControlId as text; nothing here looks up or checks the party
	 * control it names.
	 */
	private StringProperty partyControlId = new SimpleStringProperty("");
	/**
	 * Starts at 0 and takes the message's option value, a plain number with no dictionary node.
	 */
	private IntegerProperty type = new SimpleIntegerProperty();
	private StringProperty value = new SimpleStringProperty("");
	private BooleanProperty flag = new SimpleBooleanProperty();

	@Override
	public void update(Object obj) {
		if (obj instanceof PostControl) {
			update((PostControl) obj);
		} else if (obj instanceof PPost.PostControl) {
			update((PPost.PostControl) obj);
		}
	}

	/**
	 * The option value becomes type; with only four fields, nothing keeps a stale value after this
	 * call.
	 */
	public void update(PPost.PostControl control) {
		setPartyControlId(control.getPartyControlId());
		setType(control.getOptionValue());
		setValue(control.getValue());
		setFlag(control.getFlag());
	}

	/**
	 * The same four fields as the message path, so copying one control onto another leaves them
	 * equal.
	 */
	public void update(PostControl control) {
		setPartyControlId(control.getPartyControlId());
		setType(control.getType());
		setValue(control.getValue());
		setFlag(control.isFlag());
	}

	public StringProperty partyControlIdProperty() {
		return partyControlId;
	}

	public String getPartyControlId() {
		return partyControlIdProperty().get();
	}

	public void setPartyControlId(String partyControlId) {
		partyControlIdProperty().set(partyControlId);
	}

	public IntegerProperty typeProperty() {
		return type;
	}

	public int getType() {
		return typeProperty().get();
	}

	public void setType(int type) {
		typeProperty().set(type);
	}

	public StringProperty valueProperty() {
		return value;
	}

	public String getValue() {
		return valueProperty().get();
	}

	public void setValue(String value) {
		valueProperty().set(value);
	}

	public BooleanProperty flagProperty() {
		return flag;
	}

	public boolean isFlag() {
		return flagProperty().get();
	}

	/**
	 * Starts false until either update or a caller sets it.
	 */
	public void setFlag(boolean flag) {
		flagProperty().set(flag);
	}
}
