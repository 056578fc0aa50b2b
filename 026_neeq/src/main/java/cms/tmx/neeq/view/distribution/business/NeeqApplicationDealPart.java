/*
 * Lists distribution subscription results for a chosen date range. The date pickers start on a
 * default one-month window ending today. Refresh rejects wider ranges, hands the dates to the
 * injected NeeqCreationModel as compact strings and queries it. The base page part then shows the
 * model's list, filtered by predicate against the search box. The table is ordered newest trade
 * time first, and copy and Excel export both work from the full held list rather than the visible
 * page.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObCreationNeeq;
import cms.tmx.http.neeq.Creation;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.neeq.model.NeeqCreationModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

/**
 * 当前页面主要用于查询 分销申购结果
 * 
 *
 */
public class NeeqApplicationDealPart extends MxPagePart<Creation , ObCreationNeeq> {

    @FXML
    private TableColumn<ObCreationNeeq, Number> avgPx;
    
    @FXML
    private TableColumn<ObCreationNeeq, Number> cumQty;
    
    @Inject
    private NeeqCreationModel model;
    
    @Inject
    private MxAlert alert;
    
    /**
     * 起始日期
     */
    @FXML
    private DatePicker startDate;
    
    /**
     * 结束日期
     */
    @FXML
    private DatePicker endDate;
    
    protected static final String FORMAT = "yyyyMMdd";

    protected static DateFormat df = new SimpleDateFormat(FORMAT);
    
    /**
     * The date pickers get their limits, display format and default range before the base
     * initialisation runs.
     */
    protected void initialize() {
        setDate();
        super.initialize();
    }
    
    /**
     * 
     * 功能描述: 设置日期控件
     *
     */
    protected void setDate() {
        DatePickerUtils.setDateLimit(startDate, endDate, true, true, true);
        DatePickerUtils.setFormat(startDate, FORMAT);
        DatePickerUtils.setFormat(endDate, FORMAT);
        // The default range ends today and starts the day after the same date one month earlier,
        // which stays inside the one-month query limit checked in refresh.
        LocalDate ldEnd = LocalDate.now();
        LocalDate ldBegin = ldEnd.minusMonths(1).plusDays(1);
        startDate.setValue(ldBegin);
        endDate.setValue(ldEnd);
    }
    
    @FXML
    protected void refresh() {
        try {
            LocalDate startValue = startDate.getValue();
            LocalDate endValue = endDate.getValue();
            
            // Period counts whole months plus leftover days. A start on the 5th and an end on the
            // 5th of the next month gives one month and zero days and passes, while an end on the
            // 6th gives one month and one day and is rejected. An empty picker makes
            // Period.between throw, which the catch below turns into an error alert.
            Period between = Period.between(startValue, endValue);
            if (between.toTotalMonths() > 1 || (between.toTotalMonths() == 1 && between.getDays() > 0)) {
                // 查询范围不得超过一个月
                alert.alert(Alert.AlertType.ERROR, "只允许查询一个月的申购结果");
                return;
            }
            
            // LocalDate.toString yields the ISO form with hyphens, so removing them gives the same
            // yyyyMMdd layout as FORMAT.
            model.setStartDate(startValue.toString().replaceAll("-", ""));
            model.setEndDate(endValue.toString().replaceAll("-", ""));
            
            model.query();
            tableView.refresh();
        } catch (Exception | MException e) {
            // The error dialog is queued on the JavaFX application thread, while the failure is
            // logged with its stack trace.
            Platform.runLater(() -> {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
            });
            logger.error(e.getMessage(), e);
        }

    }

    @FXML
    private void copy() {
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }
    
    @Override
    protected boolean predicate(Creation data) {
        // 该判断中用来确认 申购单 是否需要在界面展示
        String text = searchText.getText().trim().toUpperCase();

        String instrumentId = data.getInstrument().getSecurityId();
        String name = data.getInstrument().getSymbol().toUpperCase();

        // The underlying's security id is checked only when an underlying exists, then the
        // instrument's own id and upper-cased symbol are checked.
        if (data.getUnderlying() != null) {
            String code = data.getUnderlying().getSecurityId().toUpperCase();
            if (code.contains(text) ) {
                return true;
            }
        }
        
        if (instrumentId.contains(text) || name.contains(text)) {
            return true;
        } 
        
        return false;
    }


    @Override
    protected List<Creation> getList() {
        return model.getList();
    }


    @Override
    protected MxModel getModel() {
        return model;
    }

    @Override
    protected void createTableView() {
        TableUtils.initValueFactory(tableView);
        cumQty.setCellFactory(column -> (TableCell) new NumberTableCell());
        avgPx.setCellFactory(column -> new DoubleTableCell());
        tableView.setPlaceholder(new Label());
        // Each pair is compared second against first, so the newest trade time comes first;
        // defaultSort applies the same order.
        mxList.getList().sort((o1, o2) -> o2.getTradeTime().compareTo(o1.getTradeTime()));
        tableView.setItems(mxList.getPageList());
    }

    /**
     * 
     * 功能描述: 导出excel
     *
     */
    public void exportExcel() {
        List<Creation> listOrder = new ArrayList<Creation>();
        synchronized (mxList.getList()) { // 新建数组填充，防止本地数据变动产生异步影响
            listOrder.addAll(mxList.getList());
        }
        // The workbook is written on the executor so the UI thread is not held. A failure in this
        // worker is logged and its alert is posted back through Platform.runLater.
        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listOrder, "申购结果查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> {
                    alert.alert(Alert.AlertType.ERROR, e.getMessage());
                });
            }

        });
    }

    public void defaultSort() {
        mxList.getList().sort((o1, o2) -> o2.getTradeTime().compareTo(o1.getTradeTime()));
    }
}
