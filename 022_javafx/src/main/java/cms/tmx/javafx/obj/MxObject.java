package cms.tmx.javafx.obj;

import cms.tmx.javafx.LoggerInterface;

/**
 * update and clear do nothing here; subclasses override the ones they need.
 */
public abstract class MxObject extends LoggerInterface {
	public void update(Object t) {}

	public void clear() {}
}
