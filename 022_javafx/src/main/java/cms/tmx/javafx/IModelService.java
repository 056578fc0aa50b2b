package cms.tmx.javafx;

import javafx.beans.property.BooleanProperty;

/**
 * the model service interface.
 *
 */
public interface IModelService {

	/**
	 * getter of the property of changed.
	 * 
	 * @return the BooleanProperty instance
	 */
	public BooleanProperty changedProperty();

}
