/*
 * Hosts the diskless mode screen: a BorderPane whose centre shows one ContentInterface screen at a
 * time, with title and hot-key labels. Screens are built on first use through the part's Eclipse
 * context, cached per class, and switched by setContent. Switching is driven by digit keys on the
 * menu screen, by Escape, and by position events that ask to trade. Each screen that is shown is
 * told which class Escape should return to. When global.hotkey is on, a native hook is added: F12
 * iconifies or restores the main stage, and mouse moves in full screen are pulled back to a fixed
 * point.
 */
package cms.tmx.diskless.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.diskless.ContentInterface;
import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.SceneService;
import cms.tmx.query.current.models.CcsAccountMap;

import java.awt.AWTException;
import java.awt.Robot;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeHookException;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;
import org.jnativehook.mouse.NativeMouseEvent;
import org.jnativehook.mouse.NativeMouseMotionListener;

/**
 * 无盘模式
 */
public class DiskLessModelPart extends MxPart {
    private static final Logger logger = LogManager.getLogger(DiskLessModelPart.class);

    @FXML
    private AnchorPane pane;
    @Inject
    private MObjFactory of;
    @Inject
    private MConfService cs;
    private FunctionSelectBasic basic;
    @FXML
    private Label lbTitle;
    @FXML
    private Label lbHotKeyBook;
    @Inject
    private MxAlert alert;

    /**
     * Holds one screen instance per class, built on first use and reused afterwards, so a screen
     * keeps its state between visits. The menu screen is put here in initialize.
     */
    private Map<Class<? extends ContentInterface>, ContentInterface> partMap = new HashMap<>();
    private Robot robot;
    /**
     * This is set only inside setContent's runLater task, so until that task runs it still names
     * the screen shown before.
     */
    private ContentInterface currentContent;

    @Inject
    private CcsAccountMap accountMap;

    @Inject
    private SceneService service;

    /** The part's own context: the contents need the window's scene and stage, which it holds. */
    @Inject
    private IEclipseContext ctxt;

    private NativeKeyListener nativeLis = new NativeKeyListener() {
        @Override
        public void nativeKeyTyped(NativeKeyEvent nativeEvent) {
        }

        @Override
        public void nativeKeyReleased(NativeKeyEvent nativeEvent) {

            // The hook calls its listeners off the JavaFX thread, so the stage is touched inside
            // runLater. F12 restores an iconified stage, iconifies a focused one, and does nothing
            // when the stage is open but unfocused.
            Platform.runLater(() -> {
                // F12
                if (nativeEvent.getKeyCode() == 88) {
                    Stage mainStage = of.getMainStage();
                    if (mainStage.isIconified()) {
                        mainStage.setIconified(false);
                    } else if (mainStage.isFocused()) {
                        mainStage.setIconified(true);
                    }
                }
            });

        }

        @Override
        public void nativeKeyPressed(NativeKeyEvent nativeEvent) {

        }
    };

    NativeMouseMotionListener nativeMouseLis = new NativeMouseMotionListener() {

        @Override
        public void nativeMouseMoved(NativeMouseEvent nativeEvent) {
            checkRobot();
            // This applies only in full screen and when not iconified. Any move that ends anywhere
            // other than a point with y 100 and x above 3000 sends the pointer to (3000, 100).
            if (!of.getMainStage().isIconified() && of.getMainStage().isFullScreen()) {
                if (nativeEvent.getY() != 100 || nativeEvent.getX() <= 3000) {
                    robot.mouseMove(3000, 100);
                }
            }
        }

        @Override
        public void nativeMouseDragged(NativeMouseEvent nativeEvent) {

        }
    };

    /**
     * Opens the buy or sell screen, filled with the event's Position, according to its
     * diskless_side string. Escape from there returns to the position list rather than the menu.
     * Any other side value is ignored, and errors are printed.
     */
    MEventHandler posLisenter = event -> {
        try {
            Position pos = event.getObj(Position.class);
            if ("buy".equals(event.getStr("diskless_side"))) {
                setContent(DisklessTradeBuyPart.class, pos, DisklessPositionPart.class);
            } else if ("sell".equals(event.getStr("diskless_side"))) {
                setContent(DisklessTradeSellPart.class, pos, DisklessPositionPart.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Builds the menu screen through the part's context and shows it with itself as the Escape
     * target. It then adds key filters: the menu keys on the menu's node, and Escape on the whole
     * pane.
     */
    @FXML
    public void initialize() {
        checkRobot();
        basic = ContextInjectionFactory.make(FunctionSelectBasic.class, ctxt);
        partMap.put(FunctionSelectBasic.class, basic);
        setContent(FunctionSelectBasic.class, null, FunctionSelectBasic.class);
        basic.content.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            selectCodeKeyPress(event);
        });
        p.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            codeKeyPress(event);
        });
        es.subscribe(MxTopic.DISKLESS_POS_TRADE, posLisenter);
    }

    private void initGlobalHotKey() {
        Platform.runLater(() -> {
            try {
                GlobalScreen.registerNativeHook();
                // Switches off the hook library's log4j logger, found by GlobalScreen's package
                // name.
                org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(GlobalScreen.class.getPackage().getName());
                logger.setLevel(Level.OFF);
                GlobalScreen.addNativeKeyListener(nativeLis);
                GlobalScreen.addNativeMouseMotionListener(nativeMouseLis);
            } catch (NativeHookException e) {
                logger.error("无盘模式注册全局快捷键失败", e);
            }
        });
    }
    // 在参数注入完成之后

    @PostConstruct
    public void init() {
        // If loading the FXML fails, the method returns before the centre is set and before any
        // global hook is added.
        try {
            loadFXML();
            resoreTable();
            startRecord();
        } catch (IOException e) {
            return;
        }
        p.setCenter(content);

        // The hook is added only when global.hotkey is true; destroy reads the same flag before
        // removing the listeners.
        if (cs.getValueAsBool("global.hotkey", false)) {
            initGlobalHotKey();
        }
    }

    @PreDestroy
    private void destroy() {
        // Only this part's listeners go; the native hook stays registered for the other parts
        // that use it.
        if (cs.getValueAsBool("global.hotkey", false)) {
            GlobalScreen.removeNativeKeyListener(nativeLis);
            GlobalScreen.removeNativeMouseMotionListener(nativeMouseLis);
        }
    }

    /**
     * Escape goes to the current screen's return class, or to the menu if no screen is current or
     * none was set. The screen it reaches gets the menu as its own return class. Example: buy
     * opened from a position goes back to the position list, and a second Escape then shows the
     * menu.
     */
    public void codeKeyPress(KeyEvent key) {
        if (KeyCode.ESCAPE == key.getCode()) {
            if (currentContent != null && currentContent.getReturnClass() != null) {
                setContent(currentContent.getReturnClass(), null, FunctionSelectBasic.class);
            } else {
                setContent(FunctionSelectBasic.class, null, FunctionSelectBasic.class);
            }
        }
    }

    public void selectCodeKeyPress(KeyEvent key) {
        if (KeyCode.DIGIT1 == key.getCode()) {
            // Buy and sell open only when at least one fund account exists; otherwise a warning is
            // shown and the menu stays.
            if (!checkFund()) {
                return;
            }
            setContent(DisklessTradeBuyPart.class, null, FunctionSelectBasic.class);
        } else if (KeyCode.DIGIT2 == key.getCode()) {
            if (!checkFund()) {
                return;
            }
            setContent(DisklessTradeSellPart.class, null, FunctionSelectBasic.class);
        } else if (KeyCode.DIGIT3 == key.getCode()) {
            setContent(DisklessUnfinishedOrderPart.class, null, FunctionSelectBasic.class);
        } else if (KeyCode.DIGIT4 == key.getCode()) {
            setContent(DisklessOrderPart.class, null, FunctionSelectBasic.class);
        } else if (KeyCode.DIGIT5 == key.getCode()) {
            setContent(DisklessPositionPart.class, null, FunctionSelectBasic.class);
        } else if (KeyCode.DIGIT6 == key.getCode()) {
            setContent(DisklessDealPart.class, null, FunctionSelectBasic.class);
        } else if (KeyCode.F12 == key.getCode()) {
            // Fires a window close request on the main stage, the same event its close button
            // raises, so the stage's close-request handlers run.
            of.getMainStage().fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        } else if (KeyCode.UNDEFINED == key.getCode()) { // CTRL + SPACE
            // Re-sends Ctrl+Space to the system through the Robot, pressing and releasing the keys
            // in nested order. Nothing happens if no Robot could be made.
            checkRobot();
            if (robot == null) {
                return;
            }
            robot.keyPress(java.awt.event.KeyEvent.VK_CONTROL);
            robot.keyPress(java.awt.event.KeyEvent.VK_SPACE);
            robot.keyRelease(java.awt.event.KeyEvent.VK_SPACE);
            robot.keyRelease(java.awt.event.KeyEvent.VK_CONTROL);
        } else if (KeyCode.ESCAPE == key.getCode()) {
            showDiskLess();
        }
    }

    private void showDiskLess() {
        Stage stage = of.getMainStage();
        MEvent event = new MEvent();
        event.put(MxDict.CLOSE_PART, false);
        // This acts only in full screen. It turns off the built-in exit key so that Escape is
        // handled here, sets the hint for the next time full screen is entered, and leaves full
        // screen. It then sends CLOSE_MENU with CLOSE_PART false and restores the cursor and the
        // top and bottom bars.
        if (stage.isFullScreen()) {
            stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
            stage.setFullScreenExitHint("按Esc可退出全屏模式");
            stage.setFullScreen(!stage.isFullScreen());
            es.sendEvent(MxTopic.CLOSE_MENU, event);
            service.enableCursor(stage);
            service.showTopBottom(stage);
        }
    }

    private boolean checkFund() {
        if (accountMap.getFundAccList().size() == 0) {
            alert.alert(Alert.AlertType.WARNING, "无可用资金账号");
            return false;
        }
        return true;
    }

    private void checkRobot() {
        if (robot == null) {
            try {
                robot = new Robot();
            } catch (AWTException e) {
                return;
            }
        }
    }

    /**
     * Makes and caches the screen on its first request. The labels change at once. The centre
     * swap, currentContent, the focus reset, the return class and any message then happen later on
     * the JavaFX thread, in that order. A null obj sends nothing, and errors in that step are
     * printed.
     */
    private void setContent(Class<? extends ContentInterface> partClass, Object obj, Class<? extends ContentInterface> returnClass) {
        if (partMap.get(partClass) == null) {
            ContentInterface part = ContextInjectionFactory.make(partClass, ctxt);
            System.out.println("part create done");
            partMap.put(partClass, part);
        }
        ContentInterface cachePart = partMap.get(partClass);
        cachePart.setP(p);
        lbTitle.setText(cachePart.getName());
        lbHotKeyBook.setText(cachePart.getHotKeyBook());
        Platform.runLater(() -> {
            try {
                p.setCenter(cachePart.getContent());
                System.out.println("setPart part done");
                currentContent = cachePart;
                cachePart.resetFocus();
                cachePart.setReturnClass(returnClass);
                if (obj != null) {
                    cachePart.sendMsgToPart(obj);
                }
                p.layout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
