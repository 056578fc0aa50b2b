/*
 * Shows OTC fund executions from an injected model in a table, filtered by search text, a
 * portfolio check list and a side check list, with totals in labels. When the model signals a
 * change, lstnModel copies the model list under that list's lock. On the JavaFX thread it then
 * refills mxList through the predicate pd, re-sorts and recomputes totals. Typing or toggling
 * checks reruns the filter through lstnSearch. Each check list has an ALL entry at index 0 that
 * listeners keep in step with the other items, and portfolioFlag and sideFlag stop one listener's
 * changes from retriggering the others.
 */
package cms.tmx.query.otc.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Portfolio;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.otc.models.OtcFundExecutionModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;

/**
 * OTC基金流水
 *
 */
public class OtcFundExecutionPart extends MxPart
{
    /**
     * Bound to mxList.getList() in createTable, so it shows only the rows that passed pd.
     */
    @FXML protected TableView<ObExecutionOtc> tableExecution;

    @FXML private TableColumn<ObExecutionOtc, String> colPortfolioId;
    @FXML private TableColumn<ObExecutionOtc, String> colPortfolioName;
    @FXML private TableColumn<ObExecutionOtc, String> colSecId;
    @FXML private TableColumn<ObExecutionOtc, String> colSecName;
    @FXML private TableColumn<ObExecutionOtc, SecSubType> colSecType;
    @FXML private TableColumn<ObExecutionOtc, Side> colSide;
    @FXML private TableColumn<ObExecutionOtc, Number> colNet;
    @FXML private TableColumn<ObExecutionOtc, Number> colSec;
    @FXML private TableColumn<ObExecutionOtc, Number> colCash;
    @FXML private TableColumn<ObExecutionOtc, Number> colFee;
    @FXML private TableColumn<ObExecutionOtc, Number> colInterest;
    @FXML private TableColumn<ObExecutionOtc, Number> colChangeAmount;
    @FXML private TableColumn<ObExecutionOtc, String> colTradeDate;
    @FXML private TableColumn<ObExecutionOtc, String> colExecTime;
    @FXML private TableColumn<ObExecutionOtc, String> colUser;
    @FXML private TableColumn<ObExecutionOtc, Object> colConfirmLetter;
    @FXML private TableColumn<ObExecutionOtc, String> colInstructionId;

    @FXML protected TextField searchText;
    @FXML private CheckComboBox<Portfolio> ccmbPort;
    @FXML private Label lbPort;
    @FXML private CheckComboBox<String> ccmbSide;
    @FXML private Label lbSide;
    @FXML private Label lbNum;
    @FXML private Label lbSec;
    @FXML private Label lbCash;
    @FXML private Label lbFee;

    @Inject protected OtcFundExecutionModel model;
    @Inject protected OtcPortfolioAccountModel portfolioModel;

    /**
     * Holds the filtered rows shown in the table; update and filter both take the full model list
     * plus pd.
     */
    protected MxList<ObExecutionOtc> mxList = new MxList<>();
    private static final Logger logger = LogManager.getLogger(OtcFundExecutionPart.class);

    /**
     * False while initPortfolio runs and while a portfolio listener is changing checks itself;
     * lstnPort and lstnPortFirst act only when it is true.
     */
    private boolean portfolioFlag = false;
    /**
     * Sentinel for the ALL row: empty id, ALL as name, index 0 of ccmbPort. premisePortfolio looks
     * for this object among the checked items, and lstnPortAll skips it by its empty id.
     */
    private Portfolio portfolio = new Portfolio();
    /**
     * Ids of the checked real portfolios, rebuilt by lstnPortAll; premisePortfolio consults it
     * only when the ALL row is unchecked.
     */
    private List<String> listPortId = FxUtils.newList();
    /**
     * Same order as the ccmbPort items, so its size gives the index range for adding and removing
     * per-item listeners.
     */
    private List<Portfolio> listPortfolio = new LinkedList<>();
    private List<String> listSide = new LinkedList<>();
    /**
     * Plays the same role as portfolioFlag for the side listeners.
     */
    private boolean sideFlag = false;
    private static final String ALL = "全选";
    private String accStr = "";

    @Inject private MxAlert alert;

    /**
     * A row must pass premise and the portfolio and side checks, then contain the trimmed search
     * text in its secId or symbol, or be accepted by extend. An empty search text keeps every row
     * that passed the checks, since contains("") is true; text "0001" keeps a row with secId
     * "000123".
     */
    protected Predicate<ObExecutionOtc> pd = deal ->
    {
        String text = searchText.getText().trim();

        // premise and extend are public hooks that here accept and reject every row; overriding
        // them changes which rows pass.
        if (!premise(deal))
        {
            return false;
        }
        // 组合
        if (!premisePortfolio(deal))
        {
            return false;
        }
        // 子方向
        if (!premiseSide(deal))
        {
            return false;
        }
        if (deal.getInstrument().getSecId().contains(text))
        {
            return true;
        }
        if (deal.getInstrument().getSymbol().contains(text))
        {
            return true;
        }
        // 扩展
        if (extend(deal))
        {
            return true;
        }
        return false;
    };

    protected InvalidationListener lstnModel = (ob) ->
    {
        // Snapshot taken while holding the model list's monitor, so the deferred update works on
        // this copy and not on the live list.
        List<ObExecutionOtc> list = Collections.synchronizedList(new ArrayList<ObExecutionOtc>());
        synchronized (model.getList())
        {
            list.addAll(model.getList());
        }
        // Table and label updates are deferred to the JavaFX application thread.
        Platform.runLater(() ->
        {
            mxList.update(list, pd);
            // Reapplies the sort order, instruction id descending as set in createTable, after the
            // rows are replaced.
            tableExecution.sort();

            // Totals are computed from the rows left after filtering.
            lstnExtendOperation(mxList.getList());
        });
    };

    protected InvalidationListener lstnSearch = (ob) ->
    {
        // Unlike lstnModel, this runs on the calling thread and reads the live model list under
        // its lock; the check listeners and listener() call it directly with null.
        synchronized (model.getList())
        {
            mxList.filter(model.getList(), pd);
            lstnExtendOperation(mxList.getList());
        }
    };

    /**
     * Listener on each side item from index 1 on, keeping the ALL item in step.
     */
    private ChangeListener<Boolean> lstnSide = (obv, old, now) ->
    {
        // Clearing the flag first makes lstnSideFirst ignore the ALL change below, so it does not
        // check or clear every item. It also makes this listener ignore any item events that
        // change causes.
        if (sideFlag)
        {
            sideFlag = false;
            // Unchecking any single side means not everything is selected, so ALL is unchecked
            // too.
            if (now == false)
            {
                if (ccmbSide.getItemBooleanProperty(0).get())
                {
                    ccmbSide.getItemBooleanProperty(0).set(false);
                }
            }
            if (now == true)
            {
                // Example: ALL plus two sides gives 3 items; when 2 are checked the difference is
                // 1 and ALL is checked as well.
                if ((ccmbSide.getItems().size()
                        - ccmbSide.getCheckModel().getCheckedItems().size()) == 1)
                {
                    ccmbSide.getItemBooleanProperty(0).set(true);
                }
            }
            // One filter pass per user toggle, run after the ALL item is in step.
            lstnSearch.invalidated(null);
            sideFlag = true;
        }
    };

    private ChangeListener<Boolean> lstnSideFirst = (obv, old, now) ->
    {
        // The null guard returns before the flag is touched.
        if (now == null)
        {
            return;
        }
        if (sideFlag)
        {
            sideFlag = false;
            // With the flag off, the per-item events raised by checkAll or clearChecks are ignored
            // by lstnSide, so only the single filter pass below runs.
            if (now)
            {
                ccmbSide.getCheckModel().checkAll();
            }
            else
            {
                ccmbSide.getCheckModel().clearChecks();
            }
            lstnSearch.invalidated(null);
            sideFlag = true;
        }
    };

    /**
     * Builds the side label from the checked list's toString, which has the form "[A, B]".
     */
    private InvalidationListener lstnSideAll = (ob) ->
    {
        List<String> listItem = ccmbSide.getCheckModel().getCheckedItems();
        if (listItem.contains(ALL))
        {
            // Cuts 2 + ALL.length() characters at the front, which covers the bracket and the ALL
            // entry when it is listed first, plus the closing bracket.
            accStr = listItem.toString().substring(2 + ALL.length(),
                    listItem.toString().length() - 1);
        }
        else
        {
            // Without ALL only the brackets are dropped: "[A, B]" gives "A, B".
            accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
        }

        lbSide.setText(accStr);
        lbSide.setTooltip(new Tooltip(lbSide.getText()));
    };

    /**
     * Keeps listPortId and the label in line with the checked portfolios; it does not rerun the
     * filter itself.
     */
    private InvalidationListener lstnPortAll = (ob) ->
    {
        ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
        List<String> listPortName = FxUtils.newList();
        listPortId.clear();
        for (Portfolio port : checkedItems)
        {
            // The ALL sentinel is the entry with an empty id, so it is left out of both names and
            // ids.
            if (port.getId().isEmpty())
            {
                continue;
            }
            listPortName.add(port.getName());
            listPortId.add(port.getId());
        }
        String portStr = listPortName.toString();
        lbPort.setText(portStr.substring(1, portStr.length() - 1));
        lbPort.setTooltip(new Tooltip(lbPort.getText()));
    };

    /**
     * Mirrors lstnSide for portfolio items from index 1 on.
     */
    private ChangeListener<Boolean> lstnPort = (obv, old, now) ->
    {
        if (portfolioFlag)
        {
            portfolioFlag = false;
            if (now == false)
            {
                if (ccmbPort.getItemBooleanProperty(0).get())
                {
                    ccmbPort.getItemBooleanProperty(0).set(false);
                }
            }
            if (now == true)
            {
                if ((ccmbPort.getItems().size()
                        - ccmbPort.getCheckModel().getCheckedItems().size()) == 1)
                {
                    ccmbPort.getItemBooleanProperty(0).set(true);
                }
            }
            lstnSearch.invalidated(null);
            portfolioFlag = true;
        }
    };
    /**
     * Mirrors lstnSideFirst for the portfolio ALL item.
     */
    private ChangeListener<Boolean> lstnPortFirst = (obv, old, now) ->
    {
        if (now == null)
        {
            return;
        }
        if (portfolioFlag)
        {
            portfolioFlag = false;
            if (now)
            {
                ccmbPort.getCheckModel().checkAll();
            }
            else
            {
                ccmbPort.getCheckModel().clearChecks();
            }
            lstnSearch.invalidated(null);
            portfolioFlag = true;
        }
    };

    @Inject protected DialogFactory df;
    @Inject protected MObjFactory of;

    @FXML
    public void initialize()
    {
        // Listeners and check lists are set up first, then the columns, then a model query whose
        // results arrive through lstnModel.
        this.listener();
        this.createTable();
        this.refresh();

        this.onFocus();
    }

    protected void listener()
    {
        model.changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(lstnSearch);

        // 组合
        initPortfolio();

        // 集中子方向
        initSide();

        // Runs one filter so the table and totals reflect what the model already holds before any
        // change notice.
        lstnSearch.invalidated(null);
    }

    /**
     * 组合和资金账户
     */
    private void initPortfolio()
    {
        portfolio.setId("");
        portfolio.setName(ALL);
        listPortfolio.add(portfolio);

        List<Portfolio> portfolioList = new ArrayList<>(portfolioModel.getPortfolios());
        portfolioList.forEach(item ->
        {
            // Portfolios whose map from portfolioModel is null or empty are left out of the combo
            // and can never be selected.
            if (portfolioModel.getMap(item) == null || portfolioModel.getMap(item).isEmpty())
            {
                return;
            }
            listPortfolio.add(item);
        });
        ccmbPort.getItems().addAll(listPortfolio);
        // Checking everything before any listener is attached triggers neither the filter nor
        // lstnPortAll.
        ccmbPort.getCheckModel().checkAll();
        // Item indices match listPortfolio positions: lstnPort goes on 1..n, lstnPortFirst on the
        // ALL item at 0.
        for (int i = 1; i < listPortfolio.size(); i++)
        {
            ccmbPort.getItemBooleanProperty(i).addListener(lstnPort);
        }
        ccmbPort.getItemBooleanProperty(0).addListener(lstnPortFirst);
        ccmbPort.getCheckModel().getCheckedItems().addListener(lstnPortAll);
        // portfolioFlag is still false here, so any item events from this call are ignored by
        // lstnPort and lstnPortFirst; the flag is set only afterwards.
        ccmbPort.getCheckModel().checkAll();
        portfolioFlag = true;
    }

    /**
     * 赎回和申购
     */
    private void initSide()
    {
        listSide.add(ALL);
        // Side texts come from the dictionary values in map iteration order; the entry equal to
        // the "转换" literal is skipped.
        Map<String, String> map = MxDict.NEW_INSTRUCTION_SIDE_MAP;
        for (String str : map.values())
        {
            if ("转换".equals(str))
            {
                continue;
            }
            listSide.add(str);
        }
        ccmbSide.getItems().addAll(listSide);
        ccmbSide.getCheckModel().checkAll();
        for (int i = 1; i < listSide.size(); i++)
        {
            ccmbSide.getItemBooleanProperty(i).addListener(lstnSide);
        }
        ccmbSide.getItemBooleanProperty(0).addListener(lstnSideFirst);
        ccmbSide.getCheckModel().getCheckedItems().addListener(lstnSideAll);
        ccmbSide.getCheckModel().checkAll();
        sideFlag = true;
    }

    /**
     * Sums quantity, amount and fee over the given rows; an empty list gives zero totals and a
     * count of 0.
     */
    public void lstnExtendOperation(List<ObExecutionOtc> list)
    {
        double sec = 0.0;
        double cash = 0.0;
        double fee = 0.0;
        for (ObExecutionOtc exec : list)
        {
            sec += exec.getLastQty();
            cash += exec.getLastAmount();
            fee += exec.getExecFee();
        }
        // Each sum is formatted through StringUtils.toThousands with 2 as its second argument.
        lbSec.setText(StringUtils.toThousands(Double.valueOf(sec), 2));
        lbCash.setText(StringUtils.toThousands(Double.valueOf(cash), 2));
        lbFee.setText(StringUtils.toThousands(Double.valueOf(fee), 2));
        lbNum.setText(StringUtils.toThousands(Integer.valueOf(list.size())));
    }

    @PreDestroy
    private void close()
    {
        model.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);

        // Loop bounds use the same list sizes as initSide and initPortfolio, so each listener
        // added by index is removed from the same item.
        for (int i = 1; i < listSide.size(); i++)
        {
            ccmbSide.getItemBooleanProperty(i).removeListener(lstnSide);
        }
        ccmbSide.getItemBooleanProperty(0).removeListener(lstnSideFirst);
        ccmbSide.getCheckModel().getCheckedItems().removeListener(lstnSideAll);

        for (int i = 1; i < listPortfolio.size(); i++)
        {
            ccmbPort.getItemBooleanProperty(i).removeListener(lstnPort);
        }
        ccmbPort.getItemBooleanProperty(0).removeListener(lstnPortFirst);
        ccmbPort.getCheckModel().getCheckedItems().removeListener(lstnPortAll);
    }

    @Focus
    public void onFocus()
    {
        // Rebuilds the visible cells so they redraw from current row values when the part gets
        // focus.
        tableExecution.refresh();
    }

    @FXML
    public void copy()
    {
        TableUtils.copyContentWithHead(tableExecution);
    }

    @FXML
    public void exportExcel()
    {
        try
        {
            // Failures are logged and shown in an error alert rather than propagated.
            ExcelUtils.writeExcel(tableExecution, "成交查询");
        }
        catch (Exception e)
        {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    public void refresh()
    {
        // Only starts the query; rows reach the table through lstnModel once the model's changed
        // property is invalidated.
        model.query();
    }

    public boolean premise(ObExecutionOtc e)
    {
        return true;
    }

    private boolean premisePortfolio(ObExecutionOtc e)
    {
        // If the ALL sentinel is checked, every row passes; otherwise the row's portfolio id must
        // be in listPortId.
        List<Portfolio> listAccnt = ccmbPort.getCheckModel().getCheckedItems();
        if (listAccnt.contains(portfolio))
        {
            return true;
        }
        else
        {
            return listPortId.contains(e.getPortfolioId());
        }
    }

    private boolean premiseSide(ObExecutionOtc e)
    {
        // This local list shadows the field. A row matches only if its side's toString equals one
        // of the checked display strings.
        List<String> listSide = ccmbSide.getCheckModel().getCheckedItems();
        if (listSide.contains(ALL))
        {
            return true;
        }
        else
        {
            return listSide.contains(e.getSide().toString());
        }
    }

    public boolean extend(ObExecutionOtc e)
    {
        return false;
    }

    /**
     * 创建表格，扩展中参与做表格的置初和设值
     */
    protected void createTable()
    {
        colPortfolioId.setCellValueFactory(cellData -> cellData.getValue().portfolioIdProperty());
        colPortfolioName.setCellValueFactory(
                cellData -> cellData.getValue().portfolioNameProperty());

        colSecId.setCellValueFactory(
                cellData -> cellData.getValue().getInstrument().secIdProperty());
        colSecName.setCellValueFactory(
                cellData -> cellData.getValue().getInstrument().symbolProperty());
        colSecType.setCellValueFactory(
                cellData -> cellData.getValue().secSubTypeProperty());
        colSide.setCellValueFactory(cellData -> cellData.getValue().sideProperty());
        colNet.setCellValueFactory(cellData -> cellData.getValue().lastPxProperty());
        // Net value shows 4 decimals through DoubleTableCell(4); the other numeric columns use the
        // default constructor.
        colNet.setCellFactory(column -> new DoubleTableCell(4));
        colSec.setCellValueFactory(cellData -> cellData.getValue().lastQtyProperty());
        colSec.setCellFactory(column -> new DoubleTableCell());
        colCash.setCellValueFactory(cellData -> cellData.getValue().lastAmountProperty());
        colCash.setCellFactory(column -> new DoubleTableCell());
        colChangeAmount.setCellValueFactory(
                cellData -> cellData.getValue().changeAmountProperty());
        colChangeAmount.setCellFactory(column -> new DoubleTableCell());
        colFee.setCellValueFactory(cellData -> cellData.getValue().execFeeProperty());
        colFee.setCellFactory(column -> new DoubleTableCell());
        colInterest.setCellValueFactory(cellData -> cellData.getValue().interestProperty());
        colInterest.setCellFactory(column -> new DoubleTableCell());
        colTradeDate.setCellValueFactory(cellData -> cellData.getValue().execDateProperty());
        colExecTime.setCellValueFactory(cellData -> cellData.getValue().execTimeProperty());
        colUser.setCellValueFactory(cellData -> cellData.getValue().userIdProperty());
        // The cell value is a node that setOperation builds for each row.
        colConfirmLetter.setCellValueFactory(cellData -> this
                .setOperation(cellData.getValue()));

        colInstructionId.setCellValueFactory(
                cellData -> cellData.getValue().instructionIdProperty());

        // An empty label as placeholder means an empty table shows no message text.
        tableExecution.setPlaceholder(new Label());
        tableExecution.setItems(mxList.getList());
        TableUtils.orgnizeClmWidth(tableExecution);
        // Sets the default sort, instruction id descending, which lstnModel reapplies after each
        // update.
        colInstructionId.setSortType(TableColumn.SortType.DESCENDING);
        tableExecution.getSortOrder().add(colInstructionId);
    }

    protected void selectRow(ObExecutionOtc execution)
    {
        tableExecution.getSelectionModel().select(execution);
    }

    protected ReadOnlyObjectWrapper<Object> setOperation(ObExecutionOtc execution)
    {
        // toString gives the cell's text form: empty for rows whose instrument applId equals the
        // "810" literal, otherwise the button caption. This matches whether the button is added
        // below.
        HBox box = new HBox()
        {
            @Override
            public String toString()
            {
                if ("810".equals(execution.getInstrument().getApplId()))
                {
                    return "";
                }
                return "附件";
            }
        };
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        Button button = new Button("附件");
        button.getStyleClass().add("btnOperation");
        // The button opens the attachment dialog for this row's execution.
        button.setOnAction(event -> showOperation(execution));
        if (!"810".equals(execution.getInstrument().getApplId()))
        {
            box.getChildren().addAll(button);
        }
        return new ReadOnlyObjectWrapper<>(box);
    }

    private void showOperation(ObExecutionOtc execution)
    {
        // Selects the row first so the table highlights the execution whose attachments are shown.
        selectRow(execution);

        // The content object gets the execution before initialValues runs, then is wrapped in a
        // dialog and launched.
        ExecutionDownDialog obj = of.create(ExecutionDownDialog.class);
        obj.setExecution(execution);
        obj.initialValues();

        MxDialog dialog = df.create(obj, "附件详情");
        dialog.launch();
    }
}
