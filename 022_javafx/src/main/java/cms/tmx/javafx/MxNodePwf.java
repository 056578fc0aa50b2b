/*
 * Extends the dictionary node with selected, disabled and default flags as JavaFX boolean
 * properties, all starting false. Its clone builds the same subtype, so a list filled by load
 * holds only these nodes, and the narrowing casts in getNode and getPwfNodes rely on that.
 */
package cms.tmx.javafx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class MxNodePwf extends MxNode {
	
	private BooleanProperty selected = new SimpleBooleanProperty(false);
	private BooleanProperty disable = new SimpleBooleanProperty(false);
	private BooleanProperty defaluted = new SimpleBooleanProperty(false);

	@Override
	public MxNodePwf getNode(String key) {
        return (MxNodePwf)super.getNode(key);
    }

    @Override
	public MxNodePwf clone() {
		// Shares map and listNodes with this node just as the base clone does; raw and the three
		// flags are not copied.
		MxNodePwf node = new MxNodePwf();
		node.map = this.map;
		node.listNodes = this.listNodes;
		return node;
	}

    @Override
	public MxNodePwf load(String key, String raw){
    	return (MxNodePwf)super.load(key, raw);
    }

    @Override
	public boolean is(String raw) {
        return getRaw().equals(raw);
    }

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof MxNode){
			return MxNodePwf.class.cast(obj).is(getRaw());
		}
		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public ObservableList<MxNodePwf> getPwfNodes() {
		return (ObservableList) listNodes;
	}
	
	public BooleanProperty selectedProperty() {
		return selected;
	}
	
	public boolean isSelected() {
		return selectedProperty().get();
	}
	
	public void setSelected(boolean selected) {
		selectedProperty().set(selected);
	}
	
	public BooleanProperty disableProperty() {
		return disable;
	}
	
	public boolean isDisable() {
		return disableProperty().get();
	}
	
	public void setDisable(boolean disable) {
		disableProperty().set(disable);
	}
	
	public BooleanProperty defalutedProperty() {
		return defaluted;
	}
	
	public boolean isDefaluted() {
		return defalutedProperty().get();
	}
	
	public void setDefaluted(boolean defaluted) {
		defalutedProperty().set(defaluted);
	}

	/**
	 * Each call builds a new property holding the value text at that moment.
	 */
	public StringProperty nameProperty() {return new SimpleStringProperty(getValue());}
	
}
