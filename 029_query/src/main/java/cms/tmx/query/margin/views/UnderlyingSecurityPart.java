/*
 * Shows underlying securities in a paged table with a search on security id, and offers refresh,
 * copy to the clipboard and Excel export. Refresh and export run on the injected ExecutorService,
 * and errors come back to the FX thread through Platform.runLater as an error alert.
 * createTableView sorts the full list by security id and then binds the table to mxList's page
 * list.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.http.query.margin.ObUnderlyingSecurity;
import cms.tmx.http.query.margin.UnderlyingSecurityQuery;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.margin.models.UnderlyingModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

/**
 * <p>
 * 标的券查询
 * 
 */
public class UnderlyingSecurityPart
        extends
        MxPagePart<UnderlyingSecurityQuery, ObUnderlyingSecurity> {

    @FXML
    private TableView<ObUnderlyingSecurity> tableView;

    @FXML
    private TableColumn<ObUnderlyingSecurity,Number> marginRateFund;

    @FXML
    private TableColumn<ObUnderlyingSecurity,Number> marginRateSec;
    
    @FXML
    protected TextField searchText;

    @Inject
    protected UnderlyingModel model;

    @Inject
    private MxAlert alert;

    @Inject
    private ExecutorService exe;
    /**
     * 刷新
     */
    @FXML
    public void refresh() {
        // model.query() runs off the FX thread. A failing MException is shown on the FX thread and
        // logged.
        exe.execute(() -> {
            try {
                model.query();
            } catch (MException e) {
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR,
                                                      e.getMessage()));
                logger.error(e, e);
            }
        });

    }

    @FXML
    public void copy() {
        // Copies with headers from mxList.getList(), the full list, not just the visible page.
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }

    @FXML
    public void exportExcel() {
        List<UnderlyingSecurityQuery> listOrder = new ArrayList<>();
        // The snapshot is taken under a lock on the list, so the background export works from a
        // fixed list while mxList may keep changing.
        synchronized (mxList.getList()) {
            listOrder.addAll(mxList.getList());
        }

        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listOrder, "标的券查询");
            }
            catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR,
                                                      e.getMessage()));
            }
        });
    }

    @Override
    protected boolean predicate(UnderlyingSecurityQuery data) {
        // A blank search text matches every row, because contains("") is true. The match is
        // case-sensitive and only checks the security id.
        String text=searchText.getText().trim();
        if(data.getSecurityId().contains(text)) {
            return true;
        }
        return false;
    }

    protected List<UnderlyingSecurityQuery> getList() {
        return model.getList();
    }

    @Override
    protected MxModel getModel() {
        return model;
    }

    protected void createTableView() {
       TableUtils.initValueFactory(tableView);
       marginRateFund.setCellFactory(column->new DoubleTableCell());
       marginRateSec.setCellFactory(column->new DoubleTableCell());
        tableView.setPlaceholder(new Label());
        // Sorts ascending by security id with String.compareTo, for example "600000" before
        // "600036". defaultSort uses the same order.
        mxList.getList().sort((o1, o2) -> {
            return o1.getSecurityId().compareTo(o2.getSecurityId());  
          });
        tableView.setItems(mxList.getPageList());
    
    }
        
        
   

    public void defaultSort() {
        mxList.getList().sort((o1, o2) -> {
          return o1.getSecurityId().compareTo(o2.getSecurityId());  
        });
    }



}
