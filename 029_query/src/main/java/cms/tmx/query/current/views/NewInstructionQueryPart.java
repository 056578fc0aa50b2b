/*
 * Shows new trading instructions in a filterable JavaFX table and gives each row buttons for
 * cancelling, exporting, re-ordering, workflow steps and details. When the model's changed
 * property fires, lstnModel copies the model's list into mxList through the predicate pd. That
 * predicate combines the to-do box, the portfolio and side multi-selects and the search text, and
 * lstnSearch reruns it whenever any of these change. Each multi-select keeps a select-all entry at
 * index 0 in step with the other entries, and portfolioFlag and sideFlag stop the check changes
 * these listeners make themselves from re-entering them. Row actions either call the model, open a
 * dialog and then call the model, or activate another part and put the instruction in an event for
 * INSTRUCTION_SET_ON_PANEL; double-click and the confirm button share that last route through
 * sendEvent.
 */
package cms.tmx.query.current.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.dialog.MxFileChooser;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.TaskLog;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.OtcOrderDetail;
import cms.tmx.http.workflow.dto.CounterPartyAccount;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.CounterPartyMngService;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.query.history.views.InstructionSideCell;
import cms.tmx.query.otc.views.InstructionOtcDialog;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.PdfExportUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

/**
 * Rows reach the table only through mxList, which the listeners rebuild from the model's list; the
 * header box, cbTodo and the two multi-selects only change which of the model's rows get through.
 */
public class NewInstructionQueryPart extends MxPart {
    @FXML
    protected TableView<ObInstruction> tableNewInstruction;
    @FXML
    protected TableColumn<ObInstruction, Boolean> colSelected;
    @FXML
    protected TableColumn<ObInstruction, String> colInsId;
    @FXML
    protected TableColumn<ObInstruction, String> colInsType;
    @FXML
    protected TableColumn<ObInstruction, String> colTradePlatform;
    @FXML
    protected TableColumn<ObInstruction, String> colInsStatus;
    @FXML
    protected TableColumn<ObInstruction,Object> colInsOption;
    @FXML
    protected TableColumn<ObInstruction, Object> colInsDetail;
    @FXML
    protected TableColumn<ObInstruction, String> colSide;
    @FXML
    protected TableColumn<ObInstruction, String> colInsInfo;
    @FXML
    protected TableColumn<ObInstruction, String> colPortfolioId;
    @FXML
    protected TableColumn<ObInstruction, String> colPortfolioName;
    @FXML
    protected TableColumn<ObInstruction, String> colSecId;
    @FXML
    protected TableColumn<ObInstruction, String> colSecName;
    @FXML
    protected TableColumn<ObInstruction, String> colTargetSecId;
    @FXML
    protected TableColumn<ObInstruction, String> colTargetSecName;
    @FXML
    protected TableColumn<ObInstruction, String> colTradeDate;
    @FXML
    protected TableColumn<ObInstruction, Number> colSubscribeAmt;
    @FXML
    protected TableColumn<ObInstruction, Number> colRedeemQty;
    @FXML
    protected TableColumn<ObInstruction, Number> colTransferQty;
    @FXML
    protected TableColumn<ObInstruction, String> colRedeemDate;



    @FXML
    protected TableColumn<ObInstruction, String> colBonusType;

    @FXML
    protected TableColumn<ObInstruction, Number> colBonusAmt;
    @FXML
    protected TableColumn<ObInstruction, Number> colBonusQty;

    @FXML
    protected TableColumn<ObInstruction, String> colOperators;
    @FXML
    protected TableColumn<ObInstruction, String> colBeginTime;
    @FXML
    protected TableColumn<ObInstruction, String> colEndTime;

    @Inject
    protected DialogFactory df;
    @Inject
    protected MObjFactory of;
    @Inject
    protected MxAlert alert;
    @FXML
    protected TextField searchText;

    @FXML
    private CheckComboBox<Portfolio> ccmbPort;
    @FXML
    private Label lbPort;

    @FXML
    private CheckComboBox<String> ccmbSide;
    @FXML
    private Label lbSide;
    @FXML
    private CheckBox cbTodo;

    @FXML
    private Button btnBatchApp;

    @Inject
    protected NewInstructionModel model;
    @Inject
    protected ResourceModel resourceModel;
    @Inject
    protected InstructionExecMng resourceDetailMng;
    @Inject
    protected IUiRightService rightsModel;
    @Inject
    protected IRefDataMng refMng;

    /**
     * Header graphic of colSelected; its selected property drives lstnCheckbox, which ticks or
     * clears rows in bulk.
     */
    protected CheckBox checkBox = new CheckBox();

    /**
     * tableDoubleClickHandler compares the click count with this for equality, so a third click in
     * a row (count 3) opens nothing.
     */
    protected static final int DOUBLE_CLICK_COUNT = 2;

    @Inject
    protected ExecutorService exe;

    @Inject
    private MEventService es;
    @Inject
    private EPartService eps;
    @Inject
    private MxFileChooser fileChooser;
    @Inject
    private IBaseApi baseApi;
    @Inject
    private WorkflowTemplateApi workflowApi;
    @Inject
    private WorkflowTemplateApi workflowTemplateApi;

    @Inject
    private OtcPortfolioAccountModel portfolioModel;


    /**
     * Filtered and sorted copy of the model's list that the table displays; batchApprove and
     * lstnCheckbox act only on the rows currently in it.
     */
    protected MxList<ObInstruction> mxList = new MxList<>();



    /**
     * Re-entrancy guard for the portfolio listeners. It is false while initPortfolio runs and
     * while lstnPort or lstnPortFirst change checks themselves, so the check changes they cause
     * return at once.
     */
    private boolean portfolioFlag = false;
    /**
     * Select-all sentinel placed at index 0 of ccmbPort; initPortfolio gives it an empty id and
     * the ALL label, and premisePortfolio lets every row through while it is checked.
     */
    private Portfolio portfolio = new Portfolio();
    /**
     * Ids of the checked portfolios. lstnPortAll rebuilds it on every check change and
     * premisePortfolio reads it.
     */
    private List<String> listPortId = FxUtils.newList();
    /**
     * Items of ccmbPort in order, sentinel first; close detaches listeners over the same index
     * range that initPortfolio used to attach them.
     */
    private List<Portfolio> listPortfolio = new LinkedList<>();

    /**
     * Items of ccmbSide in order, ALL first; premiseSide reads the combo's checked items instead
     * of this list.
     */
    private List<String> listSide = new LinkedList<>();
    private boolean sideFlag = false;


    /**
     * Label of the select-all entry in both multi-selects; lstnSideAll uses its length to cut it
     * out of the label text.
     */
    private static final String ALL = "全选";
    /**
     * Label text last built by lstnSideAll for lbSide.
     */
    private String accStr = "";

    /**
     * With cbTodo ticked, only rows whose isTodo is true pass; with it unticked, this check passes
     * every row.
     */
    public boolean premise(ObInstruction order) {
        if (cbTodo.isSelected()) {
            return order.isTodo();
        } else {
            return true;
        }
    }

    /**
     * Looks for the sentinel in the checked list, so while select-all is ticked every row passes,
     * even one whose portfolio is not offered in the combo; otherwise the row's portfolio id must
     * be among the ids gathered by lstnPortAll.
     */
    private boolean premisePortfolio(ObInstruction e){
        List<Portfolio> listAccnt = ccmbPort.getCheckModel().getCheckedItems();
        if(listAccnt.contains(portfolio)){
            return true;
        }else{
            return listPortId.contains(e.getPortfolioId());
        }
    }

    /**
     * Same rule for sides: a checked ALL lets every row through, otherwise the row's side name
     * must equal one of the checked labels. With nothing checked, no row passes.
     */
    private boolean premiseSide(ObInstruction e){
        List<String> listSide = ccmbSide.getCheckModel().getCheckedItems();
        if(listSide.contains(ALL)){
            return true;
        }else{
            return listSide.contains(e.getSideName());
        }
    }


    /**
     * Hook for subclasses, consulted by pd only for rows that already match the search text.
     */
    public boolean extend(ObInstruction order){
        return false;
    }

    /**
     * Row filter used when mxList is rebuilt or refiltered, applied in a fixed order: to-do,
     * portfolio, side, then search text. The text is trimmed and matched as a substring of the
     * instruction id or the security code, so an empty box matches every row that passed the
     * earlier checks.
     */
    protected Predicate<ObInstruction> pd = en -> {
        String text = searchText.getText().trim();
        if(!premise(en)){
            return false;
        }

        if (!premisePortfolio(en)) {
            return false;
        }

        if (!premiseSide(en)) {
            return false;
        }

        if (en.getId().contains(text) || en.getSecurityCode().contains(text)) {
            if(extend(en)){
                return true;
            } else {
                return true;
            }

        } else {
            return false;
        }
    };




    /**
     * Deferred to the FX thread with runLater before touching mxList or the table. The model's
     * list is copied while its own lock is held, so the update and sort below work on a snapshot.
     */
    private InvalidationListener lstnModel = (ob) -> Platform.runLater(() -> {
        List<ObInstruction> newList = Collections.synchronizedList(new ArrayList<ObInstruction>());
        synchronized (model.getList().getList()) {
            newList.addAll(model.getList().getList());
        }

        mxList.update(newList, pd);
        // Orders ids as strings, largest first; the comparison is character by character, so "99"
        // comes before "100".
        Collections.sort(mxList.getList(), (o1, o2) -> {
            return o2.getId().compareTo(o1.getId());
        });
        // refresh redraws cells for rows that kept their identity, and sort reapplies the table's
        // sort order, which afterTableRestore sets to id descending.
        tableNewInstruction.refresh();
        tableNewInstruction.sort();
    });

    /**
     * Refilters the model's list into mxList while holding that list's lock. It is attached to the
     * search text and cbTodo, and the multi-select listeners and listener() call it directly with
     * null.
     */
    private InvalidationListener lstnSearch = (ob) -> Platform.runLater(() -> {
        synchronized (model.getList().getList()) {
            mxList.filter(model.getList().getList(), pd);
        }

        tableNewInstruction.refresh();
        tableNewInstruction.sort();
    });

    //全选checkbox
    private ChangeListener<? super Boolean> lstnCheckbox = (obv, old, now) -> {
        // Ticking the header ticks only rows at an approve step and leaves the rest unchanged;
        // unticking clears every row in mxList. Rows filtered out of mxList keep their state
        // either way.
        synchronized (mxList.getList()) {
            mxList.getList().forEach(e -> {
                if (now) {
                    if (e.isIsApproveStep()) {
                        e.setSelected(now);
                    }
                } else {
                    e.setSelected(now);
                }
            });
        }
    };

    //方向CombBox的勾选listener
    private ChangeListener<Boolean> lstnSide = (obv, old, now) -> {
        // Attached to every side item except index 0. The flag is cleared before index 0 is
        // touched, so the lstnSideFirst call that change triggers returns without running checkAll
        // or clearChecks; the flag is restored after the refilter.
        if (sideFlag) {
            sideFlag = false;
            // Unticking any side while ALL is ticked unticks ALL.
            if (!now && ccmbSide.getItemBooleanProperty(0).get()) {
                ccmbSide.getItemBooleanProperty(0).set(false);
            }
            // ALL is ticked when the item count minus the checked count is exactly one; for
            // example, ALL plus three sides gives four items, and three checked gives 4 - 3 = 1.
            if (now && (ccmbSide.getItems().size() - ccmbSide.getCheckModel().getCheckedItems().size()) == 1) {
                ccmbSide.getItemBooleanProperty(0).set(true);
            }
            lstnSearch.invalidated(null);
            sideFlag = true;
        }
    };

    //方向全选与取消全选
    private ChangeListener<Boolean> lstnSideFirst = (obv, old, now) -> {
        // Attached only to the ALL entry: ticking it checks every side and unticking clears every
        // side. A null new value is ignored.
        if (now == null) {
            return;
        }
        if (sideFlag) {
            // With sideFlag false, the per-item lstnSide calls that checkAll or clearChecks cause
            // do nothing, so the list is refiltered once, below.
            sideFlag = false;
            if (now) {
                ccmbSide.getCheckModel().checkAll();
            } else {
                ccmbSide.getCheckModel().clearChecks();
            }
            lstnSearch.invalidated(null);
            sideFlag = true;
        }
    };

    //方向全选监听器
    private InvalidationListener lstnSideAll  = (ob) -> {
        // Builds lbSide from the checked labels' list toString form. For checked ALL, X, Y, that
        // form is '[' + ALL + ", X, Y]". Cutting the first 2 + ALL.length() characters (the
        // bracket, the two-character label and the comma) and the last one leaves " X, Y".
        List<String> listItem = ccmbSide.getCheckModel().getCheckedItems();
        if(listItem.contains(ALL)){
            accStr =  listItem.toString().substring(2 + ALL.length(),listItem.toString().length() - 1);
        }else{
            // Without ALL only the brackets are cut, so "[X, Y]" gives "X, Y" and an empty list
            // gives "".
            accStr =  listItem.toString().substring(1,listItem.toString().length() - 1);
        }
        lbSide.setText(accStr);
        lbSide.setTooltip(new Tooltip(lbSide.getText()));
    };


    //标的CombBox的勾选listener
    private InvalidationListener lstnPortAll  = (ob) -> {
        // Runs on every change to ccmbPort's checked list: it clears and refills listPortId for
        // premisePortfolio and sets lbPort to the names. Entries with an empty id, including the
        // sentinel, add neither a name nor an id, so with only the sentinel checked the label and
        // listPortId are both empty.
        ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
        List<String> listPortName = FxUtils.newList();
        listPortId.clear();
        for(Portfolio port: checkedItems){
            if(!port.getId().isEmpty()) {
                listPortName.add(port.getName());
                listPortId.add(port.getId());
            }
        }
        String portStr = listPortName.toString();
        // listPortName.toString() gives "[A, B]"; dropping the first and last characters leaves
        // "A, B", and an empty list gives "".
        lbPort.setText(portStr.substring(1,portStr.length() - 1));
        lbPort.setTooltip(new Tooltip(lbPort.getText()));
    };

    //标的CombBox的勾选listener
    private ChangeListener<Boolean> lstnPort = (obv, old, now) -> {
        // Same steps as lstnSide for portfolios: it is attached to every item but the sentinel,
        // keeps the sentinel's tick consistent with the other entries, and refilters, with
        // portfolioFlag cleared meanwhile so lstnPortFirst does not react.
        if (portfolioFlag) {
            portfolioFlag = false;
            if (!now && ccmbPort.getItemBooleanProperty(0).get()) {
                ccmbPort.getItemBooleanProperty(0).set(false);
            }
            if (now && (ccmbPort.getItems().size() - ccmbPort.getCheckModel().getCheckedItems().size()) == 1) {
                ccmbPort.getItemBooleanProperty(0).set(true);
            }
            lstnSearch.invalidated(null);
            portfolioFlag = true;
        }
    };

    //标的全选与取消全选
    private ChangeListener<Boolean> lstnPortFirst = (obv, old, now) -> {
        // Same steps as lstnSideFirst for the sentinel at index 0; with portfolioFlag false during
        // checkAll or clearChecks, lstnPort ignores each item's change.
        if (now == null) {
            return;
        }
        if (portfolioFlag) {
            portfolioFlag = false;
            if (now) {
                ccmbPort.getCheckModel().checkAll();
            } else {
                ccmbPort.getCheckModel().clearChecks();
            }
            lstnSearch.invalidated(null);
            portfolioFlag = true;
        }
    };

    /**
     * Empty focus hook; initialize also calls it last.
     */
    @Focus
    public void onFocus() {
    }

    /**
     * Order matters: listener() attaches listeners and fills the multi-selects, createTable binds
     * the table to mxList, and refresh asks the model to query, whose change notification reaches
     * lstnModel. The refilter that listener() requests is queued with runLater, so it runs after
     * createTable has bound the table.
     */
    @FXML
    public void initialize() {
        listener();
        createTable();
        refresh();
        onFocus();
    }

    @Inject
    private CounterPartyMngService cpService;

    /**
     * Detaches what listener(), initPortfolio and initSide attached, over the same index ranges:
     * the per-item listeners from index 1, and the First and All listeners on index 0 and on the
     * checked list.
     */
    @PreDestroy
    private void close() {
        model.changedProperty().removeListener(getLstnModel());
        searchText.textProperty().removeListener(getLstnSearch());
        //方向
        for(int i=1;i<listSide.size();i++){
            ccmbSide.getItemBooleanProperty(i).removeListener(lstnSide);
        }
        ccmbSide.getItemBooleanProperty(0).removeListener(lstnSideFirst);
        ccmbSide.getCheckModel().getCheckedItems().removeListener(lstnSideAll);
        //标的
        for(int i=1;i<listPortfolio.size();i++){
            ccmbPort.getItemBooleanProperty(i).removeListener(lstnPort);
        }
        ccmbPort.getItemBooleanProperty(0).removeListener(lstnPortFirst);
        ccmbPort.getCheckModel().getCheckedItems().removeListener(lstnPortAll);

    }

    /**
     * listener() and close() both fetch the model and search listeners through these getters, so a
     * subclass override is attached and detached as the same object.
     */
    protected InvalidationListener getLstnModel() {
        return lstnModel;
    }

    protected InvalidationListener getLstnSearch() {
        return lstnSearch;
    }

    /**
     * cbTodo is ticked before its listener is attached, so that change does not refilter; the
     * lstnSearch call at the end applies the initial criteria once.
     */
    protected void listener() {
        model.changedProperty().addListener(getLstnModel());
        searchText.textProperty().addListener(getLstnSearch());
        checkBox.selectedProperty().addListener(getLstnCheckbox());
        cbTodo.setSelected(true);
        cbTodo.selectedProperty().addListener(getLstnSearch());

        // batchApprove acts only on rows that are both ticked and at an approve step.
        btnBatchApp.setOnMouseClicked(event -> {
            batchApprove();
        });
        initPortfolio();
        initSide();
        lstnSearch.invalidated(null);
    }

    /**
     * 视图中标的
     */
    private void initPortfolio() {
        // The empty id keeps the sentinel out of listPortId in lstnPortAll, and the ALL label
        // makes it read as select-all.
        portfolio.setId("");
        portfolio.setName(NewInstructionQueryPart.ALL);
        listPortfolio.add(portfolio);
        // Only portfolios whose getMap result is non-null and non-empty are offered. A portfolio
        // left out here cannot be ticked, so its rows pass only while the sentinel is ticked.
        List<Portfolio> portfolioList = new ArrayList<>(portfolioModel.getPortfolios());
        portfolioList.forEach(item -> {
            if(portfolioModel.getMap(item) != null && !portfolioModel.getMap(item).isEmpty()){
                listPortfolio.add(item);
            }
        });
        ccmbPort.getItems().addAll(listPortfolio);
        // portfolioFlag is still false and no item listener is attached yet, so filling the checks
        // triggers no refilter.
        ccmbPort.getCheckModel().checkAll();
        for(int i=1;i<listPortfolio.size();i++){
            ccmbPort.getItemBooleanProperty(i).addListener(lstnPort);
        }
        ccmbPort.getItemBooleanProperty(0).addListener(lstnPortFirst);
        ccmbPort.getCheckModel().getCheckedItems().addListener(lstnPortAll);
        // Checks all again with every listener attached, then sets the flag so user clicks take
        // effect from here on.
        ccmbPort.getCheckModel().checkAll();
        portfolioFlag = true;
    }

    /**
     * 视图中方向
     */
    private void initSide() {
        // Builds ALL followed by the side names of MxDict.NEW_INSTRUCTION_SIDE_MAP in that map's
        // value iteration order; the listener setup then follows the same steps as initPortfolio.
        listSide.add(ALL);
        Map<String, String> map = MxDict.NEW_INSTRUCTION_SIDE_MAP;
        for(String s: map.values()){
            //过滤掉转入 转出指令
            if("转入".equals(s) || "转出".equals(s)){
                continue;
            }
            listSide.add(s);
        }
        ccmbSide.getItems().addAll(listSide);
        ccmbSide.getCheckModel().checkAll();
        for(int i=1;i<listSide.size();i++){
            ccmbSide.getItemBooleanProperty(i).addListener(lstnSide);
        }
        ccmbSide.getItemBooleanProperty(0).addListener(lstnSideFirst);
        ccmbSide.getCheckModel().getCheckedItems().addListener(lstnSideAll);
        ccmbSide.getCheckModel().checkAll();
        sideFlag = true;
    }

    @FXML
    public void refresh() {
        model.query();
    }

    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tableNewInstruction);
    }

    @FXML
    public void exportExcel() {
        // Any failure while writing the Excel file is logged and shown in an error alert instead
        // of being passed on.
        try {
            ExcelUtils.writeExcel(tableNewInstruction, "指令查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    protected void createTable() {
        // Cells bind to each row's selectedProperty, so ticking a cell writes to the instruction
        // and bulk changes from lstnCheckbox show at once. The table is made editable because
        // CheckBoxTableCell toggles only in an editable table.
        colSelected.setGraphic(checkBox);
        colSelected.setCellValueFactory((data) -> {
            return data.getValue().selectedProperty();
        });
        colSelected.setCellFactory((cell) -> {
            return new MxCheckBoxTableCellIns();
        });
        colSelected.setSortable(false);
        colSelected.getTableView().setEditable(true);

        colInsId.setCellValueFactory((data) -> {
            return data.getValue().idProperty();
        });

        colInsType.setCellValueFactory((data) -> data.getValue().typeNameProperty());
        colTradePlatform.setCellValueFactory(data -> data.getValue().tradePlatformProperty());

        colInsStatus.setCellValueFactory((data) -> {
            return data.getValue().statusNameProperty();
        });

        colSide.setCellValueFactory((data) -> {
            return data.getValue().sideNameProperty();
        });
        colSide.setCellFactory((cell) -> {
            return new InstructionSideCell<>();
        });


        colPortfolioId.setCellValueFactory((data) -> {
            return data.getValue().portfolioIdProperty();
        });

        colPortfolioName.setCellValueFactory((data) -> {
            return data.getValue().portfolioNameProperty();
        });

        colSecId.setCellValueFactory((data) -> {
            return data.getValue().securityCodeProperty();
        });

        colSecName.setCellValueFactory((data) -> {
            return data.getValue().securityNameProperty();
        });

        colTargetSecId.setCellValueFactory((data) -> {
            return data.getValue().underlyingSecurityCodeProperty();
        });

        colTargetSecName.setCellValueFactory((data) -> {
            return data.getValue().underlyingSecurityNameProperty();
        });


        colTradeDate.setCellValueFactory((data) -> {
            return data.getValue().tradeDateProperty();
        });





        colSubscribeAmt.setCellValueFactory((data) -> {
            return data.getValue().subscribeAmtProperty();
        });
        colSubscribeAmt.setCellFactory((cell) -> {
            return new ZeroDoubleTableCell<>(2);
        });

        colRedeemQty.setCellValueFactory((data) -> {
            return data.getValue().redeemQtyProperty();
        });
        colRedeemQty.setCellFactory((cell) -> {
            return new ZeroDoubleTableCell<>(2);
        });

        colTransferQty.setCellValueFactory((data) -> {
            return data.getValue().transFerQtyProperty();
        });
        colTransferQty.setCellFactory((cell) -> {
            return new ZeroDoubleTableCell<>(2);
        });

        colRedeemDate.setCellValueFactory((data) -> {
            return data.getValue().redeemDateProperty();
        });



        colBonusType.setCellValueFactory((data) -> {
            return data.getValue().bonusTypeNameProperty();
        });

        colBonusAmt.setCellValueFactory((data) -> {
            return data.getValue().bonusAmtProperty();
        });
        colBonusAmt.setCellFactory((cell) -> {
            return new ZeroDoubleTableCell<>(2);
        });

        colBonusQty.setCellValueFactory((data) -> {
            return data.getValue().bonusQtyProperty();
        });
        colBonusQty.setCellFactory((cell) -> {
            return new ZeroDoubleTableCell<>(2);
        });





        colOperators.setCellValueFactory((data) -> {
            return data.getValue().operatorsProperty();
        });

        colBeginTime.setCellValueFactory((data) -> {
            return data.getValue().beginTimeProperty();
        });
        colEndTime.setCellValueFactory((data) -> {
            return data.getValue().endTimeProperty();
        });

        // 操作
        colInsOption.setCellValueFactory((data) -> {
            // Each request for a cell value builds a new HBox of buttons from the row's state at
            // that moment; see setOperate.
            return setOperate(data.getValue());
        });

        colInsDetail.setCellValueFactory((data) -> {
            return setDetail(data.getValue());
        });
        colInsInfo.setCellValueFactory((data) -> {
            return data.getValue().errInfoProperty();
        });
        // Each error-info cell receives this part.
        colInsInfo.setCellFactory((data) -> {
            return new NewInstructionQueryPartErrInfoCell(this);
        });

        // The table shows mxList's own list, so the listeners' changes to mxList appear without
        // resetting the items. An empty Label replaces the default placeholder text.
        tableNewInstruction.setItems(mxList.getList());
        tableNewInstruction.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableNewInstruction);
        tableDoubleClickHandler();
    }

    /**
     * A click count of exactly DOUBLE_CLICK_COUNT passes the selected row to sendEvent; with
     * nothing selected the item is null and sendEvent returns at once.
     */
    protected void tableDoubleClickHandler() {
        tableNewInstruction.addEventHandler(MouseEvent.MOUSE_CLICKED, (event) -> {
            if (event.getClickCount() == DOUBLE_CLICK_COUNT) {
                ObInstruction instruction = tableNewInstruction.getSelectionModel().getSelectedItem();
                sendEvent(instruction);
            }
        });

    }

    /**
     * Approves every row that is both ticked and at an approve step, after one confirmation that
     * lists their ids.
     */
    private void batchApprove() {
        List<ObInstruction> appInsList = mxList.getList().stream().filter(item -> item.isSelected() && item.isIsApproveStep()).collect(Collectors.toList());

        if (appInsList.isEmpty()) {
            alert.alert(AlertType.ERROR, "未选中可审批的指令");
            return;
        }
        // Ids are joined by commas with none after the last, so rows A, B, C give "A,B,C".
        StringBuilder ids = new StringBuilder("");
        for (int i = 0; i < appInsList.size(); i++) {
            ObInstruction obIns = appInsList.get(i);
            if (i == appInsList.size() - 1) {
                ids.append(obIns.getId());
            } else {
                ids.append(obIns.getId()).append(",");

            }
        }
        Boolean tip = alert.alert(AlertType.CONFIRMATION, new StringBuilder("是否对指令").append(ids.toString()).append("进行批量审批").toString());
        // Declining the confirmation returns before any audit call.
        if (!tip) {
            return;
        }

        StringBuilder failIds = new StringBuilder();
        for (ObInstruction obInstruction : appInsList) {
            List<WorkflowTask> workflowTasks = obInstruction.getWorkflowTasks();
            String operation = "";
            WorkflowTask task = null;
            // Every task is scanned and the last one permitting "2" or "6" is kept. Within one
            // task "6" is tested after "2", so a task permitting both is audited with "6".
            for (WorkflowTask workflowTask : workflowTasks) {
                if (workflowTask.getPermissibleList().contains("2")) {
                    task = workflowTask;
                    operation = "2";
                }

                if (workflowTask.getPermissibleList().contains("6")) {
                    task = workflowTask;
                    operation = "6";
                }
            }
            // Instructions with no matching task, or whose audit call fails, are logged and
            // skipped, and are listed together in one alert at the end.
            if (task == null) {
                logger.error(new StringBuilder("指令审批失败，未取到审批任务").append(obInstruction.getId()).toString());
                failIds.append(obInstruction.getId()).append(" ");
                continue;
            }

            try {
                // Each audit passes the chosen id and task with the instruction's current
                // attachments; failIds comes out space separated, for example "A B ".
                model.audit(obInstruction,  operation, task, obInstruction.getAttachments());
            } catch (Exception | MException e) {
                logger.error(new StringBuilder("指令审批失败:").append(obInstruction.getId()).append(e.getMessage()).toString());
                failIds.append(obInstruction.getId()).append(" ");
                continue;
            }
        }
        if (failIds.length() > 0) {
            alert.alert(AlertType.ERROR, new StringBuilder("指令审批失败:").append(failIds.toString()).toString());
        }
    }

    /**
     * After the saved column layout is restored, the two target-security columns are forced
     * visible and the id column is added to the sort order, descending, before sorting.
     */
    @Override
    protected void afterTableRestore() {
        super.afterTableRestore();
        colTargetSecId.setVisible(true);
        colTargetSecName.setVisible(true);
        colInsId.setSortType(SortType.DESCENDING);
        tableNewInstruction.getSortOrder().add(colInsId);
        tableNewInstruction.sort();
    }

    /**
     * Builds the operations cell: fixed buttons decided by instruction flags, side, type and
     * counter id, then one button per action id in each workflow task's comma-separated
     * permissible list.
     */
    protected ReadOnlyObjectWrapper<Object> setOperate(ObInstruction instruction) {
        HBox box = new HBox();
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        // Cancel needs both isCanCancel and isCanCancelOrder to be true.
        if(instruction.isCanCancel() && instruction.isCanCancelOrder()) {
            Button btn = new Button("撤销");
            btn.setMinWidth(100);
            btn.setOnAction(event -> {
                cancel(instruction);
            });
            btn.getStyleClass().add("btnOperation");
            box.getChildren().add(btn);
        }

        // Export is offered only for the three listed side codes; buildDataMap then treats
        // SIDE_REDEEM apart from the other two.
        if("SIDE_CREATION".equals(instruction.getSide()) || "SIDE_REDEEM".equals(instruction.getSide()) || "SIDE_SUBSCRIBE".equals(instruction.getSide())){
            Button btnExport = new Button("导出指令");
            btnExport.setMinWidth(100);
            btnExport.getStyleClass().add("btnOperation");
            btnExport.setOnAction(event -> {
                exportInstruction(instruction);
            });
            box.getChildren().add(btnExport);
        }

        // Re-order needs the FundDetail type and one of the two listed counter ids; reOrder itself
        // acts only for FundDetail.
        if("FundDetail".equals(instruction.getType()) && ("55555-04-01".equals(instruction.getCounterId()) || "99999-04-01".equals(instruction.getCounterId()))){
            Button btnOrder = new Button("重下");
            btnOrder.setMinWidth(100);
            btnOrder.getStyleClass().add("btnOperation");
            btnOrder.setOnAction(event -> {
                reOrder(instruction);
            });
            box.getChildren().add(btnOrder);
        }

        // Without workflow tasks the box holds only the fixed buttons added above.
        if (instruction.getWorkflowTasks() == null) {
            return new ReadOnlyObjectWrapper<>(box);
        }


        for (WorkflowTask task : instruction.getWorkflowTasks()) {
            // An id whose action name is empty gets no button. An id not listed in the switch gets
            // a button showing the enum's name but no action handler.
            for (String action : task.getPermissibleList().split(",")) {
                String actionName = WorkflowOptEnum.getById(action).actionName;

                if (StringUtils.isEmpty(actionName)) {
                    continue;
                }
                Button btn = new Button(actionName);
                btn.setMinWidth(100);
                btn.getStyleClass().add("btnOperation");

                switch (action) {
                    case "1":
                        //合同上传
                        btn.setOnAction(event -> {
                            upLoadAttechment(instruction, action, task);
                        });
                        break;
                    case "2":
                    case "6":
                        //审批
                        btn.setOnAction(event -> {
                            audit(instruction, action, task);
                        });
                        break;
                    case "3":
                    case "7":
                    case "9":
                        //拒绝
                        btn.setOnAction(event -> {
                            reject(instruction, action, task);
                        });
                        break;
                    case "4":
                        //确认
                        btn.setOnAction(event -> {
                            confirm(instruction, action, task);
                        });
                        break;
                    case "0":
                        //上传OA
                        btn.setOnAction(event -> {
                            upLoadOa(instruction, action, task);
                        });
                        break;
                    // Execute ids get no button unless the status is kStatusApproved or
                    // kStatusExecuting, and only the first job is read. A positive available
                    // quantity makes it an execute button, and the later check can replace its
                    // text and handler with a trade cancel. For example, target 100, available 40
                    // and cumulated 60 meet both tests, and the cancel wins if isCanCancelOrder is
                    // true. Without jobs the button keeps the enum's name and has no handler.
                    case "5":
                    case "8":
                        //执行
                        if (!"kStatusApproved".equals(instruction.getStatus()) && !"kStatusExecuting".equals(instruction.getStatus())) {
                            btn = null;
                            break;
                        }
                        if (instruction.getJobs() != null && !instruction.getJobs().isEmpty()) {
                            double availOrderQty = instruction.getJobs().get(0).getAvailOrderQty();
                            double targetQty = instruction.getJobs().get(0).getTargetQty();
                            double cumQty = instruction.getJobs().get(0).getCumQty();
                            if (availOrderQty > 0) {
                                btn.setText("执行");
                                btn.setOnAction(event -> {
                                    executeOrder(instruction);
                                });
                            }

                            if (availOrderQty < targetQty && cumQty < targetQty && instruction.isCanCancelOrder()) {
                                btn.setText("交易撤单");
                                btn.setOnAction(event -> {
                                    orderCancel(instruction);
                                });
                            }

                        }
                        break;

                    default:
                        break;
                }

                // btn is null only when the execute case rejected the status; such an action adds
                // nothing.
                if (null != btn) {
                    box.getChildren().add(btn);
                }
            }
        }


        return new ReadOnlyObjectWrapper<>(box);

    }

    /**
     * Asks for a save path, offering the instruction id plus ".pdf" as the default name;
     * cancelling the chooser returns. The template is read from the classpath at
     * template/OtcInstructionReport.pdf, and if it is missing an error is shown and nothing is
     * written.
     */
    private void exportInstruction(ObInstruction instruction) {
        String fileName = new StringBuilder(String.valueOf(instruction.getId())).append(".pdf").toString();
        FileChooser chooser = new FileChooser();
        ExtensionFilter filter = new ExtensionFilter("pdf files (*.pdf)", "*.pdf");
        chooser.getExtensionFilters().add(filter);
        chooser.setInitialFileName(fileName);
        File file = chooser.showSaveDialog(null);
        if (file == null) {
            return;
        }

        InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream("template/OtcInstructionReport.pdf");
        if(templateStream == null) {
            alert.alert(AlertType.ERROR, "未找到指令模板文件");
            return;
        }

        Map<String, String> dataMap = buildDataMap(instruction);

        PdfExportUtils.exportPdf(templateStream, file.getPath(), dataMap);
    }

    /**
     * Fills string values under fixed keys. The price is formatted by toThousands with 4 decimals
     * and the amount or quantity with 2. For SIDE_REDEEM the order quantity goes under
     * "amountOrQty" with the quantity label; any other side puts the order amount there with the
     * amount label. "date" holds the export day in yyyy-MM-dd, not the trade date.
     */
    private Map<String, String> buildDataMap(ObInstruction instruction) {
        Map<String, String> dataMap = new HashMap<>();

        dataMap.put("side", instruction.getSideName());
        dataMap.put("leader", instruction.getOperators());
        dataMap.put("secId", instruction.getSecurityCode());
        dataMap.put("secName", instruction.getSecurityName());
        dataMap.put("price", StringUtils.toThousands(instruction.getOtcOrderDetail().getPrice(), 4));
        if("SIDE_REDEEM".equals(instruction.getSide())){
            dataMap.put("valueType", "数量（份）");
            dataMap.put("amountOrQty", StringUtils.toThousands(instruction.getOtcOrderDetail().getOrderQty(), 2));
        }else{
            dataMap.put("valueType", "金额（元）");
            dataMap.put("amountOrQty", StringUtils.toThousands(instruction.getOtcOrderDetail().getOrderAmount(), 2));
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        dataMap.put("date", sdf2.format(new Date()));

        return dataMap;
    }

    /**
     * After confirmation, puts the instruction in an event for CANCEL_ORDER_BY_INSTRUCTION, then
     * reads FAIL_COUNT, SUC_COUNT and FAIL_MESSAGE back from that same event object. A failure
     * count above zero turns the summary alert from information to error.
     */
    private void orderCancel(ObInstruction instruction) {
        if(!alert.alert(AlertType.CONFIRMATION, "是否撤销委托？")) {
            return;
        }

        MEvent event = new MEvent();
        event.setObj(instruction);
        es.sendEvent(MxTopic.CANCEL_ORDER_BY_INSTRUCTION, event);
        AlertType type = AlertType.INFORMATION;
        if(event.getInt(MxDict.FAIL_COUNT) > 0) {
            type = AlertType.ERROR;
        }
        alert.check(false, type, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔\n" + event.get(MxDict.FAIL_MESSAGE));
    }

    /**
     * Shows an order confirmation dialog built from the row's OtcOrderDetail and portfolio name,
     * and executes only on OK. After execution a task log is recorded. An MException from either
     * step shows an error and skips the success alert.
     */
    private void executeOrder(ObInstruction instruction) {
        NewInstructionReq newInsReq = new NewInstructionReq();
        Instruction<OtcOrderDetail> ins = new Instruction<>();
        ins.setPortfolioName(instruction.getPortfolioName());
        newInsReq.setInstruction(ins);
        ins.setDetail(instruction.getOtcOrderDetail());
        InstructionOtcFundDialog obj = of.create(InstructionOtcFundDialog.class);
        // detail is read back through the request after setDetail; the counterparty name set on it
        // is part of what obj.setDialog receives.
        OtcOrderDetail detail = (OtcOrderDetail) newInsReq.getInstruction().getDetail();
        // When a party is present, every counter bank whose counterparty id equals the party id
        // sets the name, so the last match wins; with no match the name is left as it was.
        if(instruction.getOtcOrderDetail().getParty() != null){
            List<CounterPartyAccount> counterBanks = cpService.getCounterBanks();
            for(CounterPartyAccount counterPartyAccount:counterBanks){
                if(counterPartyAccount.getCounterParty().getId().equals(instruction.getOtcOrderDetail().getParty().getPartyId())){
                    detail.setCounterPartyName(counterPartyAccount.getCounterParty().getName());
                }
            }
        }

        obj.setDialog(newInsReq);
        MxDialog dialog = df.create(obj, "下单确认");
        if (dialog.launch() != ButtonType.OK) {
            return;
        }
        try {

            // Execution comes before logging, so if recordTaskLog throws, the instruction has
            // already been executed while the error alert shows.
            model.execInsTask(instruction);
            TaskLog log = new TaskLog();
            List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
            // The first task whose node permits an execute action is logged. If no node permits
            // one, no log is recorded, but the success alert is still shown.
            boolean found = false;
            // Within one node the execute id is tested before the common execute id.
            for(WorkflowTask workflowTask : workflowTasks){
                Node node = workflowTask.getNode();
               if(node.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_EXECUTE.actionId)){
                   log.setNodeId(node.getNodeId());
                   log.setNodeName(node.getNodeName());
                   log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_EXECUTE.actionId);
                   found = true;
                   break;
               }
                if(node.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)){
                    log.setNodeId(node.getNodeId());
                    log.setNodeName(node.getNodeName());
                    log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId);
                    found = true;
                    break;
                }
            }
            if (found) {
                log.setWorkflowId(instruction.getEntryId());
                log.setOpUser(baseApi.getUserId());
                workflowApi.recordTaskLog(log);
            }
        } catch (MException e) {
            alert.alert(AlertType.ERROR, new StringBuilder("执行失败").append(e).toString());
            return;
        }

        logger.info(new StringBuilder("指令执行成功,id:").append(instruction.getId()).toString());
        alert.alert(AlertType.INFORMATION, "指令执行成功");
    }

    private void cancel(ObInstruction instruction) {
        // The model is called only after confirmation. An MException is logged with the id and
        // shown; on success the id is logged and a confirmation alert follows.
        if (alert.alert(AlertType.CONFIRMATION, "是否撤销")) {

            try {
                model.cancel(instruction);
            } catch (MException e) {
                logger.error(new StringBuilder("指令撤销失败,id:").append(instruction.getId()).toString(),
                        e);
                alert.alert(AlertType.ERROR, new StringBuilder("指令撤销失败").append(" ").append(e.getMessage()).toString());
                return;
            }
            logger.info(new StringBuilder("指令撤销成功,id:").append(instruction.getId()).toString());
            alert.alert(AlertType.INFORMATION, "指令撤销成功");
        }
    }

    /**
     * Selects the row, then passes it through sendEvent, the same route a double click takes.
     */
    private void confirm(ObInstruction instruction, String action, WorkflowTask task) {
        selectRow(instruction);
        sendEvent(instruction);
    }

    /**
     * Selects the row, asks for confirmation, then calls model.reject with the action id, the task
     * and null as the fourth argument. An MException is logged and shown, and no success message
     * follows.
     */
    private void reject(ObInstruction instruction, String action, WorkflowTask task) {
        selectRow(instruction);
        if (!alert.alert(AlertType.CONFIRMATION, "审批拒绝该指令")) {
            return;
        }
        try {
            model.reject(instruction, action, task, null);
        } catch (MException e) {
            logger.error(new StringBuilder("指令审批拒绝失败,id:").append(instruction.getId()).toString(),
                    e);
            alert.alert(AlertType.ERROR,
                    new StringBuilder("审批拒绝失败").append(" ").append(e.getMessage()).toString());
            return;
        }
        logger.info(new StringBuilder("指令审批拒绝成功,id:").append(instruction.getId()).toString());
        alert.alert(AlertType.INFORMATION, "审批拒绝成功");


    }


    /**
     * A FundDetail instruction goes to the OTC approve part, which is activated first; if that
     * part is not found, nothing happens. Other types open the audit dialog, whose own OK and
     * Cancel are hidden and handed to obj to control. Only an OK result triggers model.audit with
     * the instruction's attachments.
     */
    private void audit(ObInstruction instruction, String action, WorkflowTask task) {
        selectRow(instruction);
        MEvent eCall = new MEvent();
        MPart newPart = null;
        if ("FundDetail".equals(instruction.getType())) {
            newPart = eps.findPart(MxConf.NEW_INSTRUCTION_OTC_APPROVE_PART);
            if (newPart == null) {
                return;
            }
            eps.showPart(newPart, PartState.ACTIVATE);
            eCall.put("instruction", instruction);
            es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
            return;
        }

        NewInstructionAuditDialog obj = of.create(NewInstructionAuditDialog.class);

        MxDialog dialog = df.create(obj, "指令审批");
        dialog.getButton(ButtonType.OK).setVisible(false);
        dialog.getButton(ButtonType.CANCEL).setVisible(false);
        obj.setOk(dialog.getButton(ButtonType.OK));
        obj.setCancel(dialog.getButton(ButtonType.CANCEL));
        obj.setInstruction(instruction);
        ButtonType bt = dialog.launch();

        if (bt.equals(ButtonType.OK)) {

            try {
                model.audit(instruction, action, task, instruction.getAttachments());
            } catch (MException e) {
                alert.alert(AlertType.ERROR, new StringBuilder("审批失败").append(e.getMessage()).toString());
                return;
            }
            alert.alert(AlertType.INFORMATION, "指令审批成功");
            logger.info(new StringBuilder("指令审批成功,id:").append(instruction.getId()).toString());

        }
    }

    /**
     * Same steps as audit's FundDetail branch, but with the place part and an extra
     * "otcPartTypeInstruction" key in the event; other types only get their row selected.
     */
    private void reOrder(ObInstruction instruction) {
        selectRow(instruction);
        MEvent eCall = new MEvent();
        MPart newPart = null;
        if ("FundDetail".equals(instruction.getType())) {
            newPart = eps.findPart(MxConf.NEW_INSTRUCTION_OTC_PLACE_PART);
            if (newPart == null) {
                return;
            }
            eps.showPart(newPart, PartState.ACTIVATE);
            eCall.put("instruction", instruction);
            eCall.put("otcPartTypeInstruction", "otcPartTypeInstruction");
            es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
            return;
        }
        return;
    }

    /**
     * Opens the upload dialog in "contract" mode. On OK the returned attachments pass through a
     * HashSet, which drops entries that are equal by equals. The resulting list replaces the
     * instruction's attachments before complateTask runs, so a failed call still leaves the new
     * list on the instruction.
     */
    private void upLoadAttechment(ObInstruction instruction, String action, WorkflowTask task) {
        Set<WorkflowAttachment> attachments = new HashSet<>();
        InstructionUploadDialog obj = of.create(InstructionUploadDialog.class);
        obj.setInstruction(instruction);
        obj.setUploadType("contract");
        obj.initialValues();

        MxDialog dialog = df.create(obj, new StringBuilder("上传附件").append(instruction.getId()).toString());
        if (ButtonType.OK.equals(dialog.launch())) {
            attachments.addAll(obj.getAttachmentList());

            List<WorkflowAttachment> newAttachments = new ArrayList<>(attachments);
            instruction.setAttachments(newAttachments);
            try {
                model.complateTask(instruction.getId(), instruction.getEntryId(), action, task, newAttachments);
            } catch (MException e) {
                logger.error("上传附件失败", e);
                alert.alert(AlertType.ERROR, new StringBuilder("上传附件失败").append(e.getMessage()).toString());
                return;
            }
            // This success line is logged only when complateTask succeeded.
            logger.info(new StringBuilder("上传附件成功,id:").append(instruction.getId()).toString());

        }
    }

    /**
     * Same flow as upLoadAttechment, with upload type "oa" and its own messages.
     */
    private void upLoadOa(ObInstruction instruction, String action, WorkflowTask task) {
        Set<WorkflowAttachment> attachments = new HashSet<>();
        InstructionUploadDialog obj = of.create(InstructionUploadDialog.class);
        obj.setInstruction(instruction);
        obj.setUploadType("oa");
        obj.initialValues();


        MxDialog dialog = df.create(obj, new StringBuilder("上传OA").append(instruction.getId()).toString());
        if (ButtonType.OK.equals(dialog.launch())) {
            attachments.addAll(obj.getAttachmentList());


            List<WorkflowAttachment> newAttachments = new ArrayList<>(attachments);
            instruction.setAttachments(newAttachments);

            try {
                model.complateTask(instruction.getId(), instruction.getEntryId(), action, task, newAttachments);
            } catch (MException e) {
                logger.error("上传oa失败", e);
                alert.alert(AlertType.ERROR, new StringBuilder("上传oa失败").append(e.getMessage()).toString());
                return;
            }
            logger.info(new StringBuilder("上传oa成功,id:").append(instruction.getId()).toString());

        }
    }

    /**
     * Returns null when no file is picked, when the file is over 65,535,000 bytes, or when the
     * upload throws; a file of exactly that size is accepted. Otherwise the uploaded attachment
     * comes back tagged with type.
     */
    private WorkflowAttachment chooserFile(String type) {
        WorkflowAttachment attachment = null;
        File file = fileChooser.get();
        if (file == null) {
            return null;
        }

        if (file.length() > 65535000L) {
            alert.alert(AlertType.ERROR, "文件上传失败,超过大小限制：64M");
            return null;
        }

        try {
            attachment = workflowTemplateApi.uploadAttachment(file);
            attachment.setType(type);
            return attachment;


        } catch (MException e) {
            alert.alert(AlertType.ERROR, new StringBuilder("文件上传失败,").append(e.getMessage()).toString());
            return null;
        }
    }

    /**
     * First, any task permitting "5" or "8" on an approved or executing instruction whose first
     * job has a positive available quantity opens executeOrder and returns. Otherwise the row must
     * be at an order step or an approve step, or a warning is shown.
     */
    protected void sendEvent(ObInstruction instruction) {
        if (instruction == null) {
            return;
        }

        if(instruction.getWorkflowTasks() != null){
            for(WorkflowTask task : instruction.getWorkflowTasks()){
                for(String action : task.getPermissibleList().split(",")){
                if("8".equals(action) || "5".equals(action)){
                    //执行任务不为空时
                    if(("kStatusApproved".equals(instruction.getStatus()) || "kStatusExecuting".equals(instruction.getStatus()))
                        && instruction.getJobs() != null && !instruction.getJobs().isEmpty()){
                        double availOrderQty = instruction.getJobs().get(0).getAvailOrderQty();
                        if (availOrderQty > 0) {
                            executeOrder(instruction);
                            return;
                        }
                    }
                }
                }
            }
        }

        if(!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
            alert.alert(AlertType.WARNING, "双击操作无效，请确认指令状态");
            return;
        }

        MEvent eCall = new MEvent();
        // For FundDetail the order step comes first and activates the confirm part; otherwise the
        // approve part is activated. Other types activate no part, but the instruction is still
        // put in an event for INSTRUCTION_SET_ON_PANEL.
        if ("FundDetail".equals(instruction.getType())) {
            MPart newPart = null;
            if(instruction.getIsOrderStep()) {
                newPart = eps.findPart(MxConf.NEW_INSTRUCTION_OTC_CONFIRM_PART);
            } else if(instruction.isIsApproveStep()) {
                newPart = eps.findPart(MxConf.NEW_INSTRUCTION_OTC_APPROVE_PART);
            } else {
                return;
            }

            eps.showPart(newPart, PartState.ACTIVATE);
        }
        eCall.put("instruction", instruction);

        es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);

    }

    protected void selectRow(ObInstruction instruction) {
        tableNewInstruction.getSelectionModel().select(instruction);
    }

    /**
     * Builds a new box holding one details button each time it is called; the box's toString
     * returns the button label instead of the default node description.
     */
    protected ReadOnlyObjectWrapper<Object> setDetail(ObInstruction instruction) {
        HBox box = new HBox() {
            @Override
            public String toString() {
                return "详情";
            }
        };
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        Button detail = new Button("详情");
        detail.getStyleClass().add("btnOperation");
        detail.setOnAction(event -> {
            showDetail(instruction);
        });
        box.getChildren().addAll(detail);
        return new ReadOnlyObjectWrapper<Object>(box);
    }

    /**
     * Selects the row and opens InstructionOtcDialog, whose values are set up by initialValues
     * after the instruction is set; the result of launch is ignored.
     */
    protected void showDetail(ObInstruction instruction) {
        selectRow(instruction);
        InstructionOtcDialog obj = of.create(InstructionOtcDialog.class);
        obj.setObInstruction(instruction);
        obj.initialValues();
        MxDialog dialog = df.create(obj, new StringBuilder("指令详情").append(instruction.getId()).toString());
        dialog.launch();
    }

    @Inject
    private LoadPartModel load;

    /**
     * Falls back when the superclass finds no FXML. The file name comes from the runtime class's
     * direct superclass and is resolved relative to LoadPartModel's class. A subclass of this part
     * gets NewInstructionQueryPart.fxml, and this class itself gets MxPart.fxml.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass()
                    .getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");

        }

        return url;
    }

    /**
     * Check-box cell that puts the "mselected" pseudo-class on its row while ticked and marks the
     * instruction as manually selected when the user clicks the box.
     */
    @SuppressWarnings("unchecked")
    private class MxCheckBoxTableCellIns extends CheckBoxTableCell<ObInstruction, Boolean> {
        private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
        private CheckBox checkbox;

        public MxCheckBoxTableCellIns() {
        }

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {

                // The inner CheckBox of CheckBoxTableCell is private, so reflection reads it on
                // each non-empty update. getClass().getSuperclass() is CheckBoxTableCell only
                // because this inner class extends it directly.
                try {
                    // 通过反射取父类中私有的checkBox
                    Field field = getClass().getSuperclass().getDeclaredField("checkBox");
                    field.setAccessible(true);
                    checkbox = (CheckBox) field.get(this);
                    // The listener is added once per check box, not on every update of a reused cell.
                    if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
                        checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                            getTableRow().pseudoClassStateChanged(MXSELECTED, now);
                        });
                    }
                    // Empty or detached rows stop here, after the change listener is already in
                    // place.
                    if (getTableRow() == null || getTableRow().getItem() == null) {
                        return;
                    }

                    ObInstruction instruction = ObInstruction.class.cast(getTableRow().getItem());

                    // Attached once per box, like the listener above. The handler looks the row
                    // item up at click time, so a reused cell marks whichever instruction it shows
                    // when clicked.
                    if (checkbox.getProperties().putIfAbsent("mselectedClick", Boolean.TRUE) == null) {
                        checkbox.addEventHandler(MouseEvent.MOUSE_CLICKED, (event) -> {
                            if (getTableRow() == null || getTableRow().getItem() == null) {
                                return;
                            }

                            ObInstruction inst = ObInstruction.class.cast(getTableRow().getItem());
                            inst.setApprManualSelected(true);
                        });
                    }

                    // Syncs the row's pseudo-class with the box on every update, because the
                    // listener fires only on a change and a reused row may still carry the
                    // previous item's state.
                    getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
                } catch (Exception e) {
                    // Reflection or cast failures are printed, and the cell stays as
                    // CheckBoxTableCell left it.
                    e.printStackTrace();
                }
            } else {
                // Empty cells clear their text and graphic.
                setText(null);
                setGraphic(null);
            }
        }
    }

    /**
     * listener() attaches whatever this returns at that moment; replacing the field through the
     * setter afterwards does not detach the listener already on checkBox.
     */
    public ChangeListener<? super Boolean> getLstnCheckbox() {
        return lstnCheckbox;
    }

    public void setLstnCheckbox(ChangeListener<? super Boolean> lstnCheckbox) {
        this.lstnCheckbox = lstnCheckbox;
    }

}
