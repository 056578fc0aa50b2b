/*
 * Shows futures positions in a table fed by the injected CtpPositionModel and lets the user close
 * or clear them. initialize attaches listeners, starts a query, binds columns, applies rights
 * checks and the radio default, then fills the account combo. Each model change rebuilds two
 * lists: all rows, and rows with a positive position. Both lists pass through pd, which applies
 * the account combo and the search text. The radio buttons swap the table between the two lists.
 * Close and clear build a confirmation dialog from rows before submitting to the model.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CtpPositionModel;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.query.current.models.FutureCancelFactory;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

/**
 * 期货持仓查询-PART
 */
public class CtpPositionPart extends MxPart
{

    @FXML
    private TextField searchText;
    @FXML
    protected TableView<CtpPosition> tableCtpPosition;
    @FXML
    private TableColumn<CtpPosition, String> colSecId;
    @FXML
    private TableColumn<CtpPosition, String> colSecName;
    @FXML
    private TableColumn<CtpPosition, MxNode> colMarket;
    @FXML
    private TableColumn<CtpPosition, MxNode> colPosiDire;
    @FXML
    private TableColumn<CtpPosition, MxNode> colHedgeFlag;
    @FXML
    private TableColumn<CtpPosition, Number> colTdPosi;
    @FXML
    private TableColumn<CtpPosition, Number> colYdPosi;
    @FXML
    private TableColumn<CtpPosition, Number> colPosi;
    @FXML
    private TableColumn<CtpPosition, Number> colCanClose;
    @FXML
    private TableColumn<CtpPosition, Number> colSecValue;
    @FXML
    private TableColumn<CtpPosition, Number> colPosiProfit;
    @FXML
    private TableColumn<CtpPosition, Number> colUseMargin;
    @FXML
    private TableColumn<CtpPosition, String> colAcc;
    @FXML
    private TableColumn<CtpPosition, String> colSecAcc;
    @FXML
    private MenuItem close;
    @FXML
    private MenuItem clear;

    @Inject
    private CtpPositionModel model;

    @Inject
    protected MEventService es;
    @Inject
    private IUiRightService rightModel;

    @Inject
    private MxAlert alert;

    @Inject
    private ExecutorService exe;

    @Inject
    private MObjFactory of;

    @Inject
    private DialogFactory df;
    @Inject
    private FutureCancelFactory cf;

    @FXML
    private RadioButton allRadio;
    @FXML
    private RadioButton filterRadio;

    /**
     * Shared by allRadio and filterRadio in setRadio, so selecting one deselects the other.
     */
    private ToggleGroup group = new ToggleGroup();

    @FXML
    private ComboBox<String> cmbAccnt;

    /**
     * First entry of the account combo; when it is selected, checkAccnt lets every investor
     * through.
     */
    private static final String ALL = "全部";

    /**
     * Holds every model row that passes pd; the table shows it when allRadio is selected.
     */
    private MxList<CtpPosition> mxList = new MxList<>();
    /**
     * Built only from rows with getPosition() > 0, then filtered by pd; the table shows it when
     * filterRadio is selected, which setRadio makes the default.
     */
    private MxList<CtpPosition> mxFilterList = new MxList<>();

    private static final Logger logger = LogManager.getLogger(CtpPositionPart.class);

    /**
     * Row filter shared by both lists: a row passes only if it matches the selected account and
     * its code or name contains the trimmed search text, ignoring case, e.g. text " rb " becomes
     * "RB" and matches code "rb2405".
     */
    private Predicate<CtpPosition> pd = p -> {
        if (!checkAccnt(p))
        {
            return false;
        }

        String txt = searchText.getText().toUpperCase().trim();

        if (!(p.getSecId().toUpperCase().contains(txt) || p.getSecName().toUpperCase().contains(txt)))
        {
            return false;
        }
        return true;
    };

    // 数据更新的时候的监听
    private InvalidationListener lstnModel = observable -> {
        // 不是可见的时候，不进行表格刷新
        if (!isVisible())
        {
            return;
        }

        // The snapshot is taken while holding the model list's monitor so it is consistent with
        // other code that synchronizes on the same list.
        synchronized (model.getList())
        {
            List<CtpPosition> newList = new ArrayList<>();
            List<CtpPosition> filterList = new ArrayList<>();
            newList.addAll(model.getList());
            filterList.addAll(model.getList().filtered(pos -> {
                return pos.getPosition() > 0;
            }));

            // Both lists get the same predicate, so switching radios keeps the current search and
            // account filter.
            mxList.update(newList, pd);
            mxFilterList.update(filterList, pd);
        }

        // Sorting by lower-cased security code runs outside the lock on the backing lists and
        // gives a default order; tableCtpPosition.sort() then reapplies any column sort the user
        // has chosen.
        Collections.sort(mxList.getList(), (o1, o2) -> {
            return o1.getSecId().toLowerCase().compareTo(o2.getSecId().toLowerCase());
        });

        Collections.sort(mxFilterList.getList(), (o1, o2) -> {
            return o1.getSecId().toLowerCase().compareTo(o2.getSecId().toLowerCase());
        });
        tableCtpPosition.sort();
        tableCtpPosition.refresh();
    };

    /**
     * Runs when the search text or account changes: re-filters both lists from the model's current
     * rows with pd, without the visibility check or the re-sort that lstnModel does.
     */
    protected InvalidationListener lstnSearch = observable -> {
        synchronized (model.getList()) {
            mxList.filter(model.getList(), pd);
            mxFilterList.filter(model.getList().filtered(pos -> {
                return pos.getPosition() > 0;
            }), pd);
        }
    };

    /**
     * Listeners are attached before refresh() starts the model query, so a change the query
     * reports reaches lstnModel; createTable sets mxList as items before setRadio, whose
     * setSelected(true) switches the table to mxFilterList.
     */
    @FXML
    public void initialize()
    {
        listener();

        refresh();

        createTable();

        onFocus();

        check();

        setRadio();
        // Single-click handling: double clicks are skipped here and handled in createTable; with a
        // row selected, its code is posted on INPUT_CTP_FUTURE_TRADE only when the grandparent id,
        // with dashes turned into dots, equals the position part id.
        tableCtpPosition.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2)
            {
                return;
            }
            CtpPosition position = tableCtpPosition.getSelectionModel().getSelectedItem();
            if (position == null)
            {
                return;
            }
            if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.future.part.position"))
            {
                MEvent e = new MEvent();
                e.put("code", position.getSecId());
                es.postEvent(MxTopic.INPUT_CTP_FUTURE_TRADE, e);
            }
        });
        // Called last; until then the combo has no selection, and checkAccnt returns true for a
        // null selection, so pd lets every account through.
        initCmbAccnt();
    }

    /**
     * Fills the combo with ALL followed by one entry per fund in the form investId__accountName,
     * e.g. 8001__Main; checkAccnt later splits on "__" and compares the first part with the row's
     * investor id. Any selection change reruns lstnSearch.
     */
    private void initCmbAccnt()
    {
        ObservableList<String> listAccnt = FxUtils.newArrayList();
        listAccnt.add(ALL);
        model.getFundsList()
                .forEach(fund -> listAccnt.add(new StringBuilder().append(fund.getInvestId()).append("__").append(fund.getAccountName()).toString()));
        cmbAccnt.setItems(listAccnt);
        cmbAccnt.getSelectionModel().select(ALL);
        cmbAccnt.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> lstnSearch.invalidated(null));
    }

    private void listener()
    {
        // 监听表格数据更新
        model.changedProperty().addListener(lstnModel);

        searchText.textProperty().addListener(lstnSearch);
    }

    /**
     * Runs on disposal and detaches the two listeners added in listener(), so model changes and
     * typing no longer call into this part.
     */
    @PreDestroy
    private void close()
    {
        model.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);

    }

    /**
     * Selecting filterRadio swaps the table to mxFilterList, and choosing allRadio swaps it back
     * to mxList; both lists are kept current by the same listeners, so switching needs no new
     * query.
     */
    private void setRadio()
    {
        allRadio.setToggleGroup(group);
        filterRadio.setToggleGroup(group);
        filterRadio.selectedProperty().addListener((observable, oldVal, newVal) -> {
            if (newVal)
            {
                tableCtpPosition.setItems(mxFilterList.getList());

            }
            else
            {
                tableCtpPosition.setItems(mxList.getList());
            }
        });
        filterRadio.setSelected(true);
    }

    /**
     * Hides the close and clear menu items when registerCheck fails for their right keys.
     */
    private void check()
    {
        // 检查按钮
        if (!rightModel.registerCheck("cms.tmx.future.part.position_close"))
        {
            close.setVisible(false);
        }

        if (!rightModel.registerCheck("cms.tmx.future.part.position_clear"))
        {
            clear.setVisible(false);
        }
    }

    /**
     * @param deal
     * @return 是否属于当前选中的账户（选中全部或未选中时为true）
     */
    private boolean checkAccnt(CtpPosition deal)
    {
        String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
        if (accntNow == null)
        {
            return true;
        }
        // Example: the selection "8001__Main" splits to ["8001", "Main"], and a row passes only if
        // its investor id equals "8001"; for ALL the first test fails, so split[0] is never
        // compared.
        String[] split = accntNow.split("__");

        if (!ALL.equals(accntNow) && !deal.getInvestorId().equals(split[0]))
        {
            return false;
        }

        return true;
    }

    /**
     * Needed because lstnModel ignores changes while the part is hidden; revisiting replays it so
     * the table catches up.
     */
    @Override
    public void onVisit()
    {
        // 用原来的值触发监听，刷新表格
        lstnModel.invalidated(null);
    }

    @Focus
    public void onFocus()
    {
        // 获取焦点时刷新表格
        tableCtpPosition.refresh();
    }

    /*
     * 创建表格
     */
    private void createTable()
    {
        final int clickCount = 2;

        // A double click with a selected row sends its code, position count, direction, hedge
        // flag, trading account, market and the grandparent id as parent_id on
        // CTPTRADE_PANEL_SET_CODE.
        tableCtpPosition.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == clickCount)
            {
                CtpPosition pos = tableCtpPosition.getSelectionModel().getSelectedItem();
                if (pos != null)
                {
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, pos.getSecId());
                    eCall.put(MxDict.COUNT, pos.getPosition());
                    eCall.put("parent_id", p.getParent().getParent().getId());
                    eCall.put(MxDict.SIDE_SELL, pos.getPosiDirection().getRaw());
                    eCall.put("hedgeFlag", pos.getHedgeFlag().getRaw()); // 期货的投机套利标识
                    eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId()); // 期货的交易账户

                    eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());

                    es.sendEvent(MxDict.CTPTRADE_PANEL_SET_CODE, eCall);
                }
            }
        });

        // Each column binds to the matching CtpPosition property; quantity columns use
        // NumberTableCell, money columns DoubleTableCell, and direction uses SideCell for styled
        // text.
        colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
        colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
        colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
        colPosiDire.setCellValueFactory(data -> data.getValue().posiDirectionProperty());
        colPosiDire.setCellFactory(cell -> new SideCell());
        colHedgeFlag.setCellValueFactory(data -> data.getValue().hedgeFlagProperty());
        colTdPosi.setCellValueFactory(data -> data.getValue().tdPositionProperty());
        colTdPosi.setCellFactory(cell -> new NumberTableCell());
        colYdPosi.setCellValueFactory(data -> data.getValue().ydPositionProperty());
        colYdPosi.setCellFactory(cell -> new NumberTableCell());
        colPosi.setCellValueFactory(data -> data.getValue().positionProperty());
        colPosi.setCellFactory(cell -> new NumberTableCell());
        colCanClose.setCellValueFactory(data -> data.getValue().canCloseProperty());
        colCanClose.setCellFactory(cell -> new NumberTableCell());
        colSecValue.setCellValueFactory(data -> data.getValue().secValueProperty());
        colSecValue.setCellFactory(cell -> new DoubleTableCell());
        colPosiProfit.setCellValueFactory(data -> data.getValue().positionProfitProperty());
        colPosiProfit.setCellFactory(cell -> new DoubleTableCell());
        colUseMargin.setCellValueFactory(data -> data.getValue().useMarginProperty());
        colUseMargin.setCellFactory(cell -> new DoubleTableCell());
        colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());

        // An empty label replaces the default placeholder text when no rows are shown.
        tableCtpPosition.setPlaceholder(new Label());

        // Initial items only; setRadio later switches the table to mxFilterList.
        tableCtpPosition.setItems(mxList.getList());
        TableUtils.orgnizeClmWidth(tableCtpPosition);

    }

    @FXML
    public void refresh()
    {
        model.query();
    }

    @FXML
    public void copy()
    {
        TableUtils.copyContentWithHead(tableCtpPosition);
    }

    @FXML
    public void exportExcel()
    {
        try
        {
            // A failure is logged and shown as an error alert instead of propagating out of the UI
            // action.
            ExcelUtils.writeExcel(tableCtpPosition, "持仓查询");
        }
        catch (Exception e)
        {
            logger.error("导出EXCEL异常", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    public void closePosi()
    {
        CtpPosition position = tableCtpPosition.getSelectionModel().getSelectedItem();

        if (position == null)
        {
            alert.alert(AlertType.ERROR, "请选中一行进行平仓");
            return;
        }

        // 可平数量为0
        if (position.getCanClose() == 0L)
        {
            alert.alert(AlertType.ERROR, "可平数量为0，无法平仓");
            return;
        }

        List<CtpPosition> posList = new LinkedList<>();
        posList.add(position);
        // createDialog returns true when the user did not confirm, so true means abort.
        if (createDialog(posList))
        {
            return;
        }

        MEvent event = model.close(position);

        int countSuc = event.getInt(MxDict.SUC_COUNT);
        if (countSuc == 1)
        {
            alert.alert(AlertType.INFORMATION, "平仓提交成功");
        }
        else
        {
            alert.alert(AlertType.ERROR, event.getDesc());
        }

    }

    @FXML
    public void clearPosi()
    {
        if (tableCtpPosition.getItems().size() < 1)
        {
            alert.alert(AlertType.WARNING, "清仓失败：\n表格中没有数据！");
            return;
        }

        // Copied into a new ArrayList because filtered() gives a live view; the background task
        // then works on a fixed list that later table updates cannot change.
        List<CtpPosition> posList = new ArrayList<>(tableCtpPosition.getItems().filtered(pos -> {
            return pos.getCanClose() > 0;
        }));
        if (posList.size() == 0)
        {
            alert.alert(AlertType.WARNING, "无可清仓数据");
            return;
        }

        if (createDialog(posList))
        {
            return;
        }

        exe.execute(() -> clear(posList));
    }

    /**
     * 创建期货平仓确认框
     */
    @SuppressWarnings("unchecked")
    private boolean createDialog(List<CtpPosition> posList)
    {

        FutureReplaceConfirmDialog obj = of.create(FutureReplaceConfirmDialog.class);
        List<FutureCancelEntrust> enList = new LinkedList<>();

        model.queryMarketItem(posList);

        for (CtpPosition po : posList)
        {
            FutureCancelEntrust en = cf.createSingle(po.getExtAccId(), po.getExtSecAccId());
            en.setSec(po.getSecId());
            en.setSecName(po.getSecName());
            en.setAcc(po.getInvestorId()); // 账户
            en.setSecAcc(po.getInverstorSecId()); // 交易账户
            en.setSecType(po.getSecType());
            en.setMarket(po.getMarket().getRaw());
            en.setOrderType(50);
            en.setQuantity(po.getCanClose()); // 可平数量
            // A direction other than "1" or "2" leaves the side unset on the entrust.
            if ("1".equals(po.getPosiDirection().getRaw()))
            {
                en.setSide(MxNodeFactory.create("side", Integer.toString(50))); // 卖出
            }
            else if ("2".equals(po.getPosiDirection().getRaw()))
            {
                en.setSide(MxNodeFactory.create("side", Integer.toString(49))); // 买入
            }

            // A failed quote does not drop the row; the row stays in the list with a tip and no
            // price or amount set here, and the dialog still opens.
            try
            {
                // 获取该合约最新行情
                en.setPrice(model.getNewPrice(po));
                po.setNewPrice(en.getPrice());

                // 预估金额
                en.setAmt(model.getAmt(po, en.getPrice(), en.getQuantity()));
            }
            catch (MException e)
            {
                en.setTip("行情获取失败，不下单");
                logger.error("平仓获取行情失败", e);
            }
            enList.add(en);
        }

        // 制作数据传递bean
        obj.setList(enList);
        obj.setDialogType("平仓");

        MxDialog dialog = df.create(obj, "操作确认");

        // 弹出dialog框
        if (dialog.launch() != ButtonType.OK)
        {
            return true;
        }
        return false;
    }

    /**
     * Runs on an exe thread, where model.clear is called. The result alert goes back through
     * Platform.runLater because JavaFX controls must be touched on the FX thread. It reports
     * SUC_COUNT and FAIL_COUNT, e.g. 3 submitted and 1 failed.
     */
    private void clear(List<CtpPosition> list)
    {
        MEvent event = model.clear(list);
        Platform.runLater(
                () -> alert.alert(AlertType.INFORMATION, new StringBuilder("清仓提交成功：").append(event.getInt(MxDict.SUC_COUNT)).append("笔\n失败：")
                        .append(event.getInt(MxDict.FAIL_COUNT)).append("笔").toString()));
    }

    /**
     * Renders the direction as a styled label. Code 1 keeps the text with rise styling, and code 2
     * indents it by four spaces with fall styling. Any other code keeps the plain text with fall
     * styling.
     */
    private class SideCell extends TableCell<CtpPosition, MxNode>
    {

        private Label label;

        private SideCell()
        {
            this.label = new Label();
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(MxNode value, boolean empty)
        {
            // Empty rows clear the graphic so a reused cell does not keep showing a previous row's
            // label.
            if (empty)
            {
                this.setGraphic(null);
                return;
            }

            // The parsed raw code only picks the style; the displayed text comes from getValue().
            int side = StringUtils.parseInt(value.getRaw());
            label.setText(value.getValue());
            switch (side)
            {
                case 1:
                    // 买入
                    label.setText(value.getValue());
                    CssUtils.makeRise(label);
                    break;
                case 2:
                    // 卖出
                    label.setText(new StringBuilder("    ").append(value.getValue()).toString());
                    CssUtils.makeFall(label);
                    break;
                default:
                    CssUtils.makeFall(label);
                    break;
            }
            this.setGraphic(label);
        }
    }
}
