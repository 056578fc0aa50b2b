/*
 * Lets a dialog pair each validity condition with a marker node that is hidden while the condition
 * holds and shown while it fails. registerCheck keeps the marker in step with every change.
 * valid() refreshes markers in map order and stops at the first failing condition.
 */
package cms.tmx.control.dialog;

import java.util.Map;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;

public interface BaseValid {

	Map<ObservableBooleanValue, Node> getValids();

	default boolean valid() {
		for (Map.Entry<ObservableBooleanValue, Node> e : getValids().entrySet()) {
			checkNode(e.getValue(), e.getKey());
			
			if(e.getKey().get() == false) {
				return false;
			}
		}
		return true;
	}
	
	default void registerCheck(Node node, ObservableBooleanValue cond) {
		getValids().put(cond, node);
		
		cond.addListener( obs -> checkNode(node, cond) );
	}

	default void checkNode(Node node, ObservableBooleanValue cond) {
		if(cond.get() == true) {
			node.setOpacity(0);
		} else {
			node.setOpacity(1);
		}
	}

}
