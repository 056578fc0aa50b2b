/*
 * Adapts the deal query screen to the diskless host: it loads the inherited view, hides the
 * refresh button and the reference column, and makes the screen usable by keys alone. Focus moves
 * between the search box and the detail or count table. F5 refreshes, F1 flips between detail and
 * count, and Left/Right scroll the detail table sideways in tenths. The ContentInterface methods
 * supply the content and title, reset focus when the screen is shown, and keep the Escape target;
 * messages and the host pane are ignored.
 */
package cms.tmx.diskless.view;

import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.diskless.ContentInterface;
import cms.tmx.query.current.views.CcsDealPart;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 无盘模式 成交查询
 */
public class DisklessDealPart extends CcsDealPart implements ContentInterface{
    private static final Logger logger = LogManager.getLogger(DisklessDealPart.class);
    @FXML
    private Button refreshBtn;
    private ScrollBar horizontalBar;
    /**
     * The screen class that Escape returns to, set by the host each time this screen is shown.
     */
    private Class<? extends ContentInterface> clazz;

    /**
     * Loads the inherited deal view, then sets up focus, key handling and the hidden controls. On
     * a load error it logs and returns, so the CLOSE_MENU subscription is not made.
     */
    @PostConstruct
    public void init() {
        try {
            loadFXML();
            resoreTable();
            startRecord();
            resetFocus();
            initKeyPressHandler();
            hideControl();
        } catch (IOException e) {
            logger.error("load diskless order fxml error", e);
            return;
        }
        // Focus goes back to the search box when a CLOSE_MENU event carries CLOSE_PART true. The
        // diskless host sends false when it leaves full screen, and that event is ignored here.
        es.subscribe(MxTopic.CLOSE_MENU, event -> {
            if (event.getBool(MxDict.CLOSE_PART)) {
                Platform.runLater(() -> searchText.requestFocus());
            }
        });
    }

    private void hideControl() {
        refreshBtn.setVisible(false);
        colReference.setVisible(false);
    }

    private void initKeyPressHandler() {
        searchText.setOnKeyPressed(event -> {
            // Shift+Tab, Enter or Down leaves the search box: both tables lose their selection and
            // ask for focus in turn. The focus listeners below then select row 0 of whichever
            // table gains focus, if it is not empty.
            if ((event.isShiftDown() && KeyCode.TAB == event.getCode()) || KeyCode.ENTER == event.getCode() || KeyCode.DOWN == event.getCode()) {
                Platform.runLater(() -> {
                    tableDeal.getSelectionModel().clearSelection();
                    tableDeal.requestFocus();
                    tableDealCount.getSelectionModel().clearSelection();
                    tableDealCount.requestFocus();
                });
            }
        });
        tableDeal.setOnKeyPressed(event -> {
            if (KeyCode.F5 == event.getCode()) {
                refresh();
            } else if (KeyCode.TAB == event.getCode() || KeyCode.SHIFT == event.getCode()) {
                Platform.runLater(() -> searchText.requestFocus());
            } else if (KeyCode.RIGHT == event.getCode()) {
                // The horizontal scroll bar is looked up once and then cached; if the table has
                // none yet, the key is ignored.
                if (horizontalBar == null) {
                    Set<Node> allBar = tableDeal.lookupAll(".scroll-bar");
                    for (Node node : allBar) {
                        ScrollBar bar = ScrollBar.class.cast(node);
                        if (bar.getOrientation() == Orientation.HORIZONTAL) {
                            horizontalBar = bar;
                        }
                    }
                    if (horizontalBar == null) {
                        return;
                    }
                }
                // Scrolls by a tenth of the bar's maximum, stopping at the end. With max 200 and
                // value 190, 190 + 20 is not below 200, so the value becomes 200.
                double step = horizontalBar.getMax() / 10;
                if (horizontalBar.getValue() + step < horizontalBar.getMax()) {
                    horizontalBar.setValue(horizontalBar.getValue() + step);
                } else {
                    horizontalBar.setValue(horizontalBar.getMax());
                }
            } else if (KeyCode.LEFT == event.getCode()) {
                if (horizontalBar == null) {
                    Set<Node> allBar = tableDeal.lookupAll(".scroll-bar");
                    for (Node node : allBar) {
                        ScrollBar bar = ScrollBar.class.cast(node);
                        if (bar.getOrientation() == Orientation.HORIZONTAL) {
                            horizontalBar = bar;
                        }
                    }
                    if (horizontalBar == null) {
                        return;
                    }
                }
                // With max 200 and value 15, 15 - 20 is not above 0, so the value is set to 0.
                double step = horizontalBar.getMax() / 10;
                if (horizontalBar.getValue() - step > 0) {
                    horizontalBar.setValue(horizontalBar.getValue() - step);
                } else {
                    horizontalBar.setValue(0);
                }
            } else if (event.getCode() == KeyCode.F1) {
                detailSwitch();
            }

        });

        tableDealCount.setOnKeyPressed(event -> {
            if (KeyCode.F5 == event.getCode()) {
                refresh();
            } else if (KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> searchText.requestFocus());
            } else if (event.getCode() == KeyCode.F1) {
                detailSwitch();
            }
        });
        // When the table gains focus with nothing selected, the first row is selected; an empty
        // table is left alone.
        tableDeal.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (tableDeal.getSelectionModel().getSelectedItem() == null && !tableDeal.getItems().isEmpty()) {
                    tableDeal.getSelectionModel().select(0);
                }
            }
        });
        tableDealCount.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (tableDealCount.getSelectionModel().getSelectedItem() == null && !tableDealCount.getItems().isEmpty()) {
                    tableDealCount.getSelectionModel().select(0);
                }
            }
        });
    }

    /**
     * Flips the detail/count radio choice and focuses the table that matches the new choice.
     */
    private void detailSwitch() {
        Platform.runLater(() -> {
            if (detailRadio.isSelected()) {
                countRadio.setSelected(true);
                tableDealCount.requestFocus();
            } else {
                detailRadio.setSelected(true);
                tableDeal.requestFocus();
            }
        });
    }

    @Override
    protected URL getFXMLLocation() {
        // Falls back to a .fxml file named after the runtime class's simple name, resolved
        // relative to DisklessDealPart's package.
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = DisklessDealPart.class.getResource(this.getClass().getSimpleName() + ".fxml");
        }
        return url;
    }

    @Override
    public Parent getContent() {
        return content;
    }

    @Override
    public void resetFocus() {
        // Runs later on the JavaFX thread. It clears both selections and the search text, focuses
        // the search box, and calls the inherited lstnModel invalidation listener directly.
        Platform.runLater(() -> {
            tableDeal.getSelectionModel().clearSelection();
            tableDealCount.getSelectionModel().clearSelection();
            searchText.requestFocus();
            searchText.clear();
            lstnModel.invalidated(null);
        });
    }

    @Override
    public String getName() {
        return "成交查询";
    }

    @Override
    public String getHotKeyBook() {
        return "ESC：退出无盘模式";
    }

    @Override
    public void sendMsgToPart(Object obj) {
        // do nothing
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
		// do nothing
	}
}
