/*
 * Shows bond forward positions in a table whose rows are filtered by a case-insensitive search on
 * security id. Whenever the model's changed property fires, the model's list is copied on the
 * JavaFX thread while locked, pushed into the local MxList with the filter, re-filtered and
 * re-sorted. Typing in the search box re-filters the same model list. listener() runs before
 * refresh() in initialize, so the model's change property is already watched when the first query
 * is issued.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XswapBondForwardPositionModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XswapBondForwardPositionPart extends MxPart {
    private final Logger logger = LogManager.getLogger(XswapBondForwardPositionPart.class);

    private MxList<ObPosition> list = new MxList<>();

    @FXML
    private TableView<ObPosition> tablePosition;
    @FXML
    private TableColumn<ObPosition, String> code, side;
    @FXML
    private TableColumn<ObPosition, Number> secBalance, secAvail;
    @FXML
    private TextField searchText;

    @Inject
    private XswapBondForwardPositionModel model;
    @Inject
    private MxAlert alert;

    /**
     * Upper-cases and trims the search text, then does a substring match, so an empty box matches
     * every row; for example " ab1 " becomes "AB1" and matches "XAB12".
     */
    private Predicate<ObPosition> pd = (t) -> {
        String text = searchText.getText().trim().toUpperCase();
        String code = t.getSecurityId().toUpperCase();
        if (code.contains(text)) {
            return true;
        }
        return false;
    };

    @FXML
    private void initialize() {
        listener();
        createTable();
        refresh();
    }

    /**
     * Holds the model list's monitor while filtering so the read does not overlap other code that
     * locks the same list.
     */
    private InvalidationListener listenerSearch = (ob) -> {
        synchronized (model.getObList()) {
            list.filter(model.getObList(), pd);
        }
        tablePosition.refresh();
    };

    private void listener() {
        model.changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(listenerSearch);
    }

    /**
     * The snapshot is taken inside runLater, on the FX thread under the list lock, so list.update
     * and the table sort work on a stable copy rather than the live model list.
     */
    private InvalidationListener lstnModel = (ob) -> {
        List<ObPosition> newList = new ArrayList<>();
        Platform.runLater(() -> {
            synchronized (model.getObList()) {
                newList.addAll(model.getObList());
            }
            list.update(newList, pd);
            // Re-runs the search filter directly so the current search text is applied to the new
            // data before sorting.
            listenerSearch.invalidated(null);
            tablePosition.sort();
        });
    };

    /**
     * Detaches both listeners so the model's property does not keep this part reachable after it
     * is destroyed.
     */
    @PreDestroy
    private void close() {
        model.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(listenerSearch);
    }

    private void createTable() {
        code.setCellValueFactory(data -> data.getValue().securityIdProperty());
        side.setCellValueFactory(data -> data.getValue().sideProperty());
        secBalance.setCellValueFactory(data -> data.getValue().secBalanceProperty());
        secBalance.setCellFactory(cell -> new CountCell<>());
        secAvail.setCellValueFactory(data -> data.getValue().secAvailProperty());
        secAvail.setCellFactory(cell -> new CountCell<>());
        tablePosition.setPlaceholder(new Label());
        tablePosition.setItems(list.getList());
    }

    /**
     * Shows a Number scaled down by 10,000,000, formatted by StringUtils.toStr with 3.
     */
    public class CountCell<T> extends TableCell<T, Number> {
        private Label label = new Label();

        @Override
        public void updateItem(Number value, boolean empty) {
            super.updateItem(value, empty);
            try {
                if (value == null || empty) {
                    setGraphic(null);
                    return;
                }

                // Integer division truncates toward zero, so 129,999,999 becomes 12 and
                // 250,000,000 becomes 25.
                int i = (int) (value.longValue() / 10000000L);
                label.setText(StringUtils.toStr(i, 3));

                setGraphic(label);
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
            }
        }

    }

    @FXML
    public void refresh() {
        try {
            this.model.query();
        } catch (IOException | MException e) {
            Platform.runLater(() -> {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
            });
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }
    }

    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tablePosition);
    }

    @FXML
    public void exportExcel() {
        try {
            ExcelUtils.writeExcel(tablePosition, "持仓查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

}
