package cms.tmx.javafx.obj;

import cms.tmx.javafx.LoggerInterface;

/**
 * update, clear and setExtraFields do nothing here; subclasses override the ones they need.
 * unique is the key a list is mapped by; subclasses that are mapped give their own.
 */
public abstract class MxObject extends LoggerInterface {
	public void update(Object t) {}

	public void clear() {}

	public void setExtraFields() {}

	public String unique() {
		return toString();
	}
}
