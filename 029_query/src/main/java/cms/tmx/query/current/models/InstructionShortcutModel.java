/*
 * Listens to every key press on the main window and, when a shortcut-enabled query part is active
 * and no registered search field has focus, either switches parts or publishes the key. init
 * attaches the filter once injection is done. shortPart reads the active part and uses
 * checkPartstack as a gate. It then maps the key text to a target part id through findPart,
 * activates that part with EPartService and records its id in selectedPart. For a second group of
 * keys, and only while the instruction query part is active, it stores the key in keyCode and
 * calls changed() so listeners can react.
 */
package cms.tmx.query.current.models;

import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxModel;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * 快捷键切换part的model
 *
 */
@Creatable
@Singleton
public class InstructionShortcutModel extends MxModel {

	/**
	 * Filled by injection before init runs; init needs ms and app, and shortPart needs eps.
	 */
	@Inject
	private EPartService eps;
	@Inject
	private EModelService ms;
	@Inject
	private MApplication app;
	/**
	 * 当前快捷键
	 */
	private StringProperty keyCode = new SimpleStringProperty("");
	/** 
	 * 当前选中岛
	 */
	private StringProperty selectedPart = new SimpleStringProperty("");
	
	/**
	 * Views register their search fields here, and while any of them has focus shortcuts are
	 * ignored so typed characters stay in the field. List.remove drops only the first equal entry,
	 * so a field added twice has to be removed twice.
	 */
	private List<TextField> listSearch = new LinkedList<TextField>();

	/**
	 * 初始化过滤事件，在主窗口上监听快捷键
	 */
	@PostConstruct
	public void init() {
		// Takes the first window with the main window id; get(0) throws if the application model
		// holds no such window when this singleton is created.
		MWindow mainWin = ms.findElements(app, MxConf.MAIN_WINDOW_ID, MWindow.class, null).get(0);
		// The filter goes on the whole Stage rather than on one part, so it fires whichever
		// control has focus.
		Stage stage = mainWin.getContext().get(Stage.class);
		// A filter on KeyEvent.KEY_PRESSED sees each keystroke once before any control
		// handles it.
		stage.addEventFilter(KeyEvent.KEY_PRESSED, event -> shortPart(event));
	}

	/**
	 * 切换岛时判断是否可以切换快捷键
	 * 
	 * @param avtivePart
	 *            当前active岛的Id
	 * @return 是否可以切换岛
	 */
	private boolean checkPartstack(String avtivePart) {

		// A focused search field takes priority over every part id, because the key belongs to the
		// text being typed.
		for (TextField txt : listSearch) {
			if (txt.isFocused()) {
				return false;
			}
		}

		// Only these part ids enable shortcuts; for any other active part the method returns false
		// and shortPart leaves the key alone.
		switch (avtivePart) {
		case "cms.tmx.instructions.part.shortcut.instruct.query":
		case "cms.tmx.instructions.part.shortcut.order.query":
		case "cms.tmx.instructions.part.shortcut.deal.query":
		case "cms.tmx.instructions.part.shortcut.position.query":
		case "cms.tmx.instructions.part.shortcut.account.query":
		case "cms.tmx.instructions.part.shortcut.ordersum.query":
		case "cms.tmx.instructions.part.shortcut.basketorder.query":
		case "cms.tmx.instructions.part.shortcut.unfinished.query":
		case "cms.tmx.instructions.cp.shortcut":
			return true;
		}

		return false;
	}

	/**
	 * 查找将要切换的part
	 * 
	 * @param partId
	 *            将要切换的岛id
	 * @param nowId
	 *            当前岛id
	 * @return 将要切换的岛，与当前岛相同时为null
	 */
	private MPart findPart(String partId, String nowId) {
		MPart newPart = null;
		// Returning null for the part already active makes shortPart skip showPart, so pressing
		// "1" while the query part is active does nothing.
		if (!partId.equals(nowId)) {
			newPart = eps.findPart(partId);
		}
		return newPart;
	}

	/**
	 * 监听快捷键并切换part
	 */
	private void shortPart(KeyEvent keyEvent) {

		MPart activePart = eps.getActivePart();
		String nowId = activePart.getElementId();

		if (!checkPartstack(nowId)) return;

		// getText carries the key text of the pressed event; upper-casing makes "c" and "C"
		// equal.
		String key = keyEvent.getText().toUpperCase();
		// newPart is set only by the switching keys and change only by the second key group, so at
		// most one of the two actions runs per key.
		MPart newPart = null;
		boolean change = false;
		// Example: pressing "c" gives "C", which selects the position part; keys not listed leave
		// both newPart and change untouched.
		switch (key) {
		case "1":
			newPart = findPart(MxConf.INSTRUCTION_SHORTCUT_QUERY_PART, nowId);
			break;
		case "2":
			newPart = findPart(MxConf.INSTRUCTION_SHORTCUT_ORDER_PART, nowId);
			break;
		case "3":
			newPart = findPart(MxConf.INSTRUCTION_SHORTCUT_DEAL_PART, nowId);
			break;
		case "C":
			newPart = findPart(MxConf.INSTRUCTION_SHORTCUT_POSITION_PART, nowId);
			break;
		case "4":
			newPart = findPart(MxConf.INSTRUCTION_SHORTCUT_ACCOUNT_PART, nowId);
			break;
		case "T":
			newPart = findPart(MxConf.INSTRUCTION_SHORTCUT_ORDERSUM_PART, nowId);
			break;
		case "S":
			newPart = findPart(MxConf.INSTRUCTION_SHORTCUT_BASKET_PART, nowId);
			break;
		case "5":
			newPart = findPart(MxConf.INSTRUCTION_SHORTCUT_UNFINISHED_PART, nowId);
			break;
		// These keys do not switch parts; they are passed on only when the active part is the
		// instruction query part, found again by its id.
		case "K":
		case "R":
		case "E":
		case "W":
		case "F":
		case "M":
		case "8":
			MPart instQuery = eps.findPart(MxConf.INSTRUCTION_SHORTCUT_QUERY_PART);
			if (activePart.equals(instQuery)) {
				change = true;
			}
			break;
		}

		// selectedPart is updated after showPart, so listeners read the id of the part that was
		// just shown.
		if (newPart != null) {
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
			selectedPart.set(newPart.getElementId());
		}

		// keyCode is set before changed() so observers reading getKeyCode get the new key. A
		// StringProperty set to its current value fires no change, so changed() is what signals a
		// repeated key.
		if (change) {
			keyCode.set(key);
			changed();
		}

	}

	public String getKeyCode() {
		return keyCode.get();
	}

	public StringProperty keyCodeProperty() {
		return keyCode;
	}

	public String getSelectedPart() {
		return selectedPart.get();
	}

	public StringProperty selectedPartProperty() {
		return selectedPart;
	}
	
	public void addSearch(TextField tf) {
		listSearch.add(tf);
	}
	
	public void removeSearch(TextField tf) {
		listSearch.remove(tf);
	}
}
