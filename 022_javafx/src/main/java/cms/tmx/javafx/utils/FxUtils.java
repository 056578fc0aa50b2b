/*
 * Helpers for JavaFX controls: factories for observable collections over a new LinkedList,
 * ArrayList or hash map, and a pseudo-class toggle by name. It also wires an Enter key hook that
 * moves focus to a button, and combo box handlers that keep the window on top while the dropdown
 * is open.
 */
package cms.tmx.javafx.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * FXML控件工具类
 *
 */
public class FxUtils {
	/**
	 * @return 可观察的链表 <T>
	 */
	public static <T> ObservableList<T> newList() {
		// Each call wraps a fresh LinkedList, so callers never share the backing list.
		return FXCollections.observableList(new LinkedList<T>());
	}

	/**
	 * @return 可观察的数组列表 <T>
	 */
	public static <T> ObservableList<T> newArrayList() {
		return FXCollections.observableList(new ArrayList<T>());
	}

	/**
	 * @return 可观察的哈希表 <K,V>
	 */
	public static <K, V> ObservableMap<K, V> newMap() {
		return FXCollections.<K, V> observableHashMap();
	}

	/**
	 * 设置PseudoClass状态
	 */
	public static void makePC(Node node, String ps, boolean bFlag) {
		PseudoClass pc = PseudoClass.getPseudoClass(ps);
		node.pseudoClassStateChanged(pc, bFlag);
	}

	public static void focusBtnSure(Button btnSure, Node... nodes) {
		List<Node> conts = Arrays.asList(nodes);
		conts.forEach(node -> {
			// setOnKeyPressed replaces any earlier key-pressed handler on the node; keys other
			// than Enter are ignored.
			node.setOnKeyPressed(e -> {
				KeyCode code = e.getCode();
				if (KeyCode.ENTER.equals(code)) {
					btnSure.requestFocus();
				}
			});
		});
	}

	/**
	 * 下拉框展开时将所在窗口置顶，收起时取消置顶
	 */
	public static <T> void initComboBox(ComboBox<T> comboBox) {
		comboBox.setOnShowing(event -> {
			// Only a Stage window is lifted; other window types are left alone. The combo box must
			// be in a scene when the popup shows.
			if (comboBox.getScene().getWindow() instanceof Stage) {
				Stage stage = Stage.class.cast(comboBox.getScene().getWindow());
				stage.setAlwaysOnTop(true);
				System.err.println("stage:" + stage + " onTop:" + stage.isAlwaysOnTop());
			}
		});
		comboBox.setOnHiding(event -> {
			if (comboBox.getScene().getWindow() instanceof Stage) {
				Stage stage = Stage.class.cast(comboBox.getScene().getWindow());
				// Hiding always sets always-on-top to false, even if the stage had it on before
				// the dropdown opened.
				stage.setAlwaysOnTop(false);
				System.err.println("stage:" + stage + " onTop:" + stage.isAlwaysOnTop());
			}
		});
	}
}
