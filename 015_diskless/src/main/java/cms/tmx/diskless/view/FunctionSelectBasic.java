/*
 * Shows six function buttons as a key-driven menu: arrow keys move focus between them, and Enter
 * on a button sends a digit key 1 to 6 through an AWT Robot, so whatever listens for those digit
 * shortcuts performs the action. initialize wires every button through initHotKey, adds
 * wrap-around Tab handling, and puts focus back on the first button when a close-menu event
 * carries the close-part flag.
 */
package cms.tmx.diskless.view;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.diskless.ContentInterface;

import java.awt.AWTException;
import java.awt.Robot;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FunctionSelectBasic extends MxTabContent implements ContentInterface {

	private final static Logger logger = LogManager.getLogger(FunctionSelectBasic.class);

	@FXML
	private Button btnBuyOrder;
	@FXML
	private Button btnSellOrder;
	@FXML
	private Button btnCancel;
	@FXML
	private Button btnOrdetToday;
	@FXML
	private Button btnStock;
	@FXML
	private Button btnDeal;

	/**
	 * Created lazily by checkRobot and shared by every Enter handler; it stays null if creation
	 * fails.
	 */
	private Robot robot;

	private Class<? extends ContentInterface> clazz;

	@FXML
	public void initialize() {
		// Focus requests go through runLater so they run after the current FX event handling
		// finishes.
		Platform.runLater(() -> { btnBuyOrder.requestFocus(); });
		
		checkRobot();

		// Arguments are the button, then its up, down, left and right neighbours, then its digit;
		// for example, Enter on btnCancel sends 3, and Right from it moves to btnOrdetToday.
		initHotKey(btnBuyOrder, btnStock, btnStock, btnDeal, btnSellOrder, java.awt.event.KeyEvent.VK_1);
		initHotKey(btnSellOrder, btnDeal, btnDeal, btnBuyOrder, btnCancel, java.awt.event.KeyEvent.VK_2);
		initHotKey(btnCancel, btnStock, btnDeal, btnSellOrder, btnOrdetToday, java.awt.event.KeyEvent.VK_3);
		initHotKey(btnOrdetToday, btnStock, btnDeal, btnCancel, btnStock, java.awt.event.KeyEvent.VK_4);
		initHotKey(btnStock, btnBuyOrder, btnBuyOrder, btnOrdetToday, btnDeal, java.awt.event.KeyEvent.VK_5);
		initHotKey(btnDeal, btnSellOrder, btnSellOrder, btnStock, btnBuyOrder, java.awt.event.KeyEvent.VK_6);

		initTabKeyHandler();

		es.subscribe(MxTopic.CLOSE_MENU, event -> { if (event.getBool(MxDict.CLOSE_PART)) Platform.runLater(() -> { btnBuyOrder.requestFocus(); }); } );
	}

	/**
	 * 初始化上下左右键及回车键
	 * @param main 当前焦点
	 * @param up 上定位
	 * @param down 下定位
	 * @param left 左定位
	 * @param right 右定位
	 * @param keyCode 快捷键
	 */
	private void initHotKey(Node main, Node up, Node down, Node left, Node right, int keyCode) {
		// The key-released slot is used so this handler is not replaced by the key-pressed Tab
		// handlers later set on btnBuyOrder and btnDeal.
		main.setOnKeyReleased(event -> {
			if(KeyCode.UP == event.getCode()) {
				Platform.runLater(() -> { up.requestFocus(); });
			} else if(KeyCode.DOWN == event.getCode()) {
				Platform.runLater(() -> { down.requestFocus(); });
			} else if(KeyCode.LEFT == event.getCode()) {
				Platform.runLater(() -> { left.requestFocus(); });
			} else if(KeyCode.RIGHT == event.getCode()) {
				Platform.runLater(() -> { right.requestFocus(); });
			} else if(KeyCode.ENTER == event.getCode()) {
				// 模拟按下对应的快捷键
				checkRobot();
				// If the Robot cannot be created, checkRobot logs the error and Enter does
				// nothing; the next Enter tries to create it again.
				if (robot == null) {
					return;
				}
				robot.keyPress(keyCode);
				robot.keyRelease(keyCode);
			}
		});
	}

	/**
	 * 初始化Tab键焦点循环
	 */
	private void initTabKeyHandler() {
		// Shift+Tab on the first button jumps to the last one, and plain Tab on the last wraps to
		// the first, closing the focus cycle.
		btnBuyOrder.setOnKeyPressed(event -> {
			if(event.isShiftDown() && KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> { btnDeal.requestFocus(); });
			}
		});
		btnDeal.setOnKeyPressed(event -> {
			if(!event.isShiftDown() && KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> { btnBuyOrder.requestFocus(); });
			}
		});
	}


	/**
	 * 初始化敲击键盘精灵
	 */
	private void checkRobot() {
		if (robot == null) {
			try {
				robot = new Robot();
			} catch (AWTException e) {
				logger.error("初始化键盘精灵失败：", e);
				return;
			}
		}
	}

	public Button getbtnBuyOrder() {
		return btnBuyOrder;
	}

	public void setbtnBuyOrder(Button btnBuyOrder) {
		this.btnBuyOrder = btnBuyOrder;
	}

	/**
	 * 重新获取焦点
	 */
	@Override
	public void resetFocus() {
		Platform.runLater(() -> { btnBuyOrder.requestFocus(); });
	}

	@Override
	public String getName() {
		return "功能选择";
	}

	@Override
	public String getHotKeyBook() {
		return "上下左右箭头选中，回车选择。F12：退出，Esc：退出无盘模式";
	}

	@Override
	public void sendMsgToPart(Object obj) {
	}

	@Override
	public void setReturnClass(Class<? extends ContentInterface> clazz) {
		this.clazz = clazz;
	}

	@Override
	public Class<? extends ContentInterface> getReturnClass() {
		return this.clazz;
	}

	@Override
	public void setP(BorderPane p) {
	}
}
