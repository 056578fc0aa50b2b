/*
 * Holds a set of controls with no duplicates and applies visibility, opacity or enabled state to
 * all of them at once. The varargs setters treat the given controls as the chosen ones: those get
 * the on state and every other member gets the off state.
 */
package cms.tmx.javafx;

import cms.tmx.javafx.utils.FxUtils;

import java.util.Arrays;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.Control;

public class MxGroup {

	private ObservableList<Control> list = FxUtils.newList();
	
	public MxGroup(){
	}
	
	public MxGroup(ObservableList<Control> list) {
		this.list = list;
	}
	
	public MxGroup add(Control ... cs) {
		for(Control c : cs) {
			filter(c);
		}
		return this;
	}
	
	public MxGroup add(List<Control> list) {
		for(Control c : list) {
			filter(c);
		}
		return this;
	}

	/**
	 * Skips controls already present, so adding the same control twice keeps one entry.
	 */
	private void filter(Control c) {
		if(!list.contains(c)){
			list.add(c);
		}
	}
	
	public void setVisible(Control ... cs) {
		List<Control> conts = Arrays.asList(cs);
		for(Control e : list) {
			e.setVisible(conts.contains(e));
		}
	}
	
	public void setVisible(boolean bool) {
		for(Control e : list) {
			e.setVisible(bool);
		}
	}

	public void setOpacity(Control ... cs) {
		List<Control> conts = Arrays.asList(cs);
		for(Control c : list) {
			// E.g. group {a,b,c} and setOpacity(b): b gets 1, while a and c get 0 but still take
			// layout space.
			c.setOpacity(conts.contains(c) ? 1 : 0);
		}
	}
	
	public void setEnabled(Control ... cs) {
		List<Control> conts = Arrays.asList(cs);
		for(Control c : list) {
			c.setDisable(!conts.contains(c));
		}
	}
	
	public void setEnabled(Boolean bool) {
		for(Control c : list) {
			c.setDisable(!bool);
		}
	}
	
	public ObservableList<Control> getList() {
		return list;
	}

	public void remove(Control e) {
		list.remove(e);
	}
	
	public void clear(Control e) {
		list.clear();
	}

}
