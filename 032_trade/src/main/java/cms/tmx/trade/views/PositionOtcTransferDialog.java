/*
 * Runs a dialog that moves selected OTC positions between portfolios in one of three modes (out,
 * in, or out-and-in), chosen by radio buttons. The user picks a source portfolio, a fund account
 * and a target portfolio; through the injected model these fill a checkable list of sub-security
 * accounts. Checking accounts loads source and target positions on a worker pool, then publishes
 * them to two tables on the FX thread, where the code text field filters both tables. On the
 * transfer button, isOK validates the form and sends one transfer request per selected row with a
 * positive quantity, each on the pool. A shared counter drives a progress dialog and one final
 * summary alert. initialize must run after injection because it queries the model before wiring
 * the controls to the model's lists.
 */
package cms.tmx.trade.views;

import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.search.StrSuggest;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.datatype.message.PAccount.SubSecAccnt;
import cms.tmx.datatype.proto.portfolio.PPortfolio.PortAccntAssignDetails;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.Result;
import cms.tmx.entity.SubSecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.PositionServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.Delta;
import cms.tmx.http.api.strategy.dto.DstPosAccnt;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetTransferPosReq;
import cms.tmx.http.api.strategy.dto.SrcPosAccnt;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.models.PositionOtcTransferModel;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.INewRefMng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;

/**
 * isOK returns false on every path, including after it has launched the transfers; results are
 * reported through the progress dialog and a summary alert.
 */
public class PositionOtcTransferDialog extends DialogObj {
    @FXML
    private TableView<CcsPortfPosition> tableSrc;

    @FXML
    private TableView<CcsPortfPosition> tableDst;

    /**
     * Bound to each row's selectedProperty; only selected rows with a positive transfer count are
     * sent in isOK, and the header checkbox toggles every visible source row.
     */
    @FXML
    private TableColumn<CcsPortfPosition, Boolean> selected;

    @FXML
    private TableColumn<CcsPortfPosition, String> secAcct;

    @FXML
    private TableColumn<CcsPortfPosition, String> code;

    @FXML
    private TableColumn<CcsPortfPosition, String> name;

    /**
     * canSell and canTransfer both display the same can-volume property of the row.
     */
    @FXML
    private TableColumn<CcsPortfPosition, Number> canSell;

    @FXML
    private TableColumn<CcsPortfPosition, Number> canTransfer;

    /**
     * Editable transfer quantity per source row; WeightCell caps whatever is committed at the
     * row's can-volume, and the value becomes the request quantity in isOK.
     */
    @FXML
    private TableColumn<CcsPortfPosition, Number> count;

    /**
     * Editable price with four decimals; isOK sends it as the delta cost and multiplies it by the
     * quantity to get the amount.
     */
    @FXML
    private TableColumn<CcsPortfPosition, Number> costPrice;

    @FXML
    private TableColumn<CcsPortfPosition, Number> total;

    @FXML
    private TableColumn<CcsPortfPosition, String> flag;

    @FXML
    private TableColumn<CcsPortfPosition, String> market;

    @FXML
    private TableColumn<CcsPortfPosition, String> fundAcct;

    @FXML
    private TableColumn<CcsPortfPosition, String> subFundAcct;

    @FXML
    private TableColumn<CcsPortfPosition, String> subSecAcct;

    @FXML
    private TableColumn<CcsPortfPosition, String> dstSecAcct;

    @FXML
    private TableColumn<CcsPortfPosition, String> dstCode;

    @FXML
    private TableColumn<CcsPortfPosition, String> dstName;

    @FXML
    private TableColumn<CcsPortfPosition, Number> dstCanSell;

    @FXML
    private TableColumn<CcsPortfPosition, Number> dstTotal;

    @FXML
    private TableColumn<CcsPortfPosition, String> dstMarket;

    @FXML
    private VBox vbox;

    @FXML
    private HBox hboxSrc;

    @FXML
    private HBox hboxDest;

    @FXML
    private HBox hboxFund;
    
    @FXML
    private HBox hboxCurrency;

    @FXML
    private HBox hboxSec;

    @FXML
    private VBox vboxCode;

    @FXML
    private ComboBox<Party> cmbParty;

    @FXML
    private ComboBox<String> cmbFund;

    /**
     * After resetCheckCombobox, the first item is a synthetic "select all" entry whose market is
     * ALL_CHECK; every change to the checked items reloads the positions.
     */
    @FXML
    private CheckComboBox<SubSecAccount> checkSecAccnt;

    @FXML
    private ComboBox<MxNode> cmbCurrency;

    @FXML
    private ComboBox<String> cmbSrc;

    @FXML
    private ComboBox<String> cmbDest;

    @FXML
    private Label lbDestErr;

    @FXML
    private Label lbDestErr1;

    @FXML
    private TextField txtCode;

    @FXML
    private Label lbName;

    @FXML
    private GridPane gridTop;

    @FXML
    private GridPane gridBottom;

    /**
     * radioOut, radioIn and radioOutIn share one ToggleGroup, so exactly one mode is active; most
     * handlers branch on which one is selected.
     */
    @FXML
    private RadioButton radioOut;

    @FXML
    private RadioButton radioIn;

    @FXML
    private RadioButton radioOutIn;

    @Inject
    private IPortfolioApi portApi;

    @Inject
    private HttpBaseApi httpApi;

    @Inject
    private INewRefMng refMng;

    @Inject
    private MObjFactory of;

    @Inject
    private MxAlert alert;
    
    /**
     * Receives one TransferPosition call per transferred row, each made from its own pool task.
     */
    @Inject
    private PositionServiceApi transferApi;  
    
    /**
     * Holds the portfolio and account lists bound to the combo boxes, plus the name-to-entity maps
     * used to resolve selections.
     */
    @Inject
    private PositionOtcTransferModel model;
    
    /**
     * spSrc, spAcc and spDest feed auto-completion for the editors of cmbSrc, cmbFund and cmbDest;
     * they are reset whenever the model's lists are rebuilt.
     */
    protected StrSuggest spSrc = new StrSuggest();

    protected StrSuggest spAcc = new StrSuggest();

    protected StrSuggest spDest = new StrSuggest();
    
    private ToggleGroup group = new ToggleGroup();

    /**
     * Suggests codes from refMng items of type "FUND"; the listener field refills it whenever
     * refMng reports a change.
     */
    private SecSuggest spCode = new SecSuggest();

    private static final Logger logger = LogManager.getLogger(PositionOtcTransferDialog.class);

    /**
     * Shown in lbName when txtCode holds text that auto-completion did not resolve to a reference
     * item.
     */
    private static final String INVALID_CODE = "无效代码";
    
    /**
     * Set as the security sub-type on every instrument built in isOK.
     */
    public static final String SECURITY_SUB_TYPE_PUBLIC = "PUBLIC";

    /**
     * Runs position loading and the transfer work; isOK's outer task submits one task per row to
     * this same pool and then waits for them on a latch.
     */
    @Inject
    @Named(MxDict.FIXED_QUERY_POOL)
    protected ExecutorService exe;

    /**
     * listSrc and listDst hold the unfiltered positions from the model; onSecAccntChange reassigns
     * them on a worker thread, and the listeners re-filter them into mxListSrc and mxListDst.
     */
    private List<CcsPortfPosition> listSrc = new ArrayList<>();

    private List<CcsPortfPosition> listDst = new ArrayList<>();

    /**
     * These filtered lists are the item lists of tableSrc and tableDst, so updating them changes
     * the tables directly.
     */
    private MxList<CcsPortfPosition> mxListSrc = new MxList<>();

    private MxList<CcsPortfPosition> mxListDst = new MxList<>();

    /**
     * Counts finished transfer requests, failed ones included, across pool threads; the task that
     * brings it up to totalNum closes the progress dialog and shows the summary.
     */
    private AtomicInteger cfmPacks = new AtomicInteger(0);

    /**
     * Holds one node per currency of the selected fund account; the raw value of the first entry
     * is the currency used to look up sub-security accounts.
     */
    private ObservableList<MxNode> listCur = FxUtils.newList();

    /**
     * Static, so it is shared by every dialog instance; resetCheckCombobox overwrites its raw
     * value.
     */
    private static MxNode nodeMarket = MxNodeFactory.create("market_code", "");

    /**
     * Keeps a row only if its security id contains the trimmed code text and its can-volume is
     * positive; empty text matches every id, e.g. code "00" keeps "000001" with volume 100 but
     * drops it at volume 0.
     */
    private Predicate<CcsPortfPosition> pdSrc = p -> {
        String code = txtCode.getText().trim();
        if (!p.getSecId().contains(code)) {
            return false;
        }
        if (p.getCanVol() <= 0) {
            return false;
        }
        return true;
    };

    /**
     * Applies the same rule to the target rows, so typing a code narrows both tables alike.
     */
    private Predicate<CcsPortfPosition> pdDst = p -> {
        String code = txtCode.getText().trim();
        if (!p.getSecId().contains(code)) {
            return false;
        }
        if (p.getCanVol() <= 0) {
            return false;
        }
        return true;
    };

    /**
     * Registered on txtCode's text: re-filters both lists on the FX thread, sorts each by security
     * id ascending, then reapplies the table's own sort order.
     */
    protected InvalidationListener lstnModelBoth = ob -> {
        Platform.runLater(() -> {
            mxListSrc.update(listSrc, pdSrc);
            Collections.sort(mxListSrc.getList(), (o1, o2) -> o1.getSecId().compareTo(o2.getSecId()));
            tableSrc.sort();
        });
        Platform.runLater(() -> {
            mxListDst.update(listDst, pdDst);
            Collections.sort(mxListDst.getList(), (o1, o2) -> o1.getSecId().compareTo(o2.getSecId()));
            tableDst.sort();
        });
    };

    /**
     * Re-filters and re-sorts only the target table.
     */
    protected InvalidationListener lstnModelDst = ob -> {
        Platform.runLater(() -> {
            mxListDst.update(listDst, pdDst);
            Collections.sort(mxListDst.getList(), (o1, o2) -> o1.getSecId().compareTo(o2.getSecId()));
            tableDst.sort();
        });
    };

    /**
     * The header checkbox of the selected column; toggling it sets every row currently in the
     * filtered source list, and rows hidden by the filter keep their state.
     */
    private CheckBox checkBox = new CheckBox();

    /**
     * Attached to refMng in initValues and detached in onFinished, but only when a cancel-type
     * button ends the dialog.
     */
    InvalidationListener listener = ((ob) -> {
        spCode.clearSuggestions();
        spCode.addPossibleSuggestions(refMng.getItems(new String[] { "FUND" }));
    });

    /**
     * totalNum, informed and curNum are reset at the start of each transfer run in isOK; informed
     * ensures the summary alert is raised once per run.
     */
    private int totalNum = 0;

    private boolean informed = false;

    private int curNum = 0;
    
    /**
     * src and dst are resolved in isOK before the worker starts and are read by the transfer
     * tasks.
     */
    private Portfolio src;
    
    private Portfolio dst;
    
    @Inject
    private DialogFactory df;  // 注入弹框
    
    /**
     * onDestChange in out-and-in mode resets srcflag and dstflag, and onSecAccntChange sets
     * dstflag to true whenever target positions are taken from a named portfolio.
     */
    boolean srcflag = false;
    
    boolean dstflag = false;

    /**
     * initialize copies the model's party into cmbParty, so a party set before initialize runs is
     * shown there.
     */
    public void setParty(Party party) {
        model.setParty(party);
    }

    /**
     * Supplies a single transfer button whose button data is OK_DONE.
     */
    @Override
    public ButtonType[] getTypes() {
        return new ButtonType[] {
            new ButtonType("划转", ButtonBar.ButtonData.OK_DONE)
        };
    }
    
    @FXML
    public void initialize() {
        // The model's portfolio and account queries come first because initValues binds the combo
        // boxes and suggestions to the lists they fill.
        model.queryPortfolio();
        model.queryAccnt();
        txtCode.textProperty().addListener(lstnModelBoth);

        createTable();
        cmbParty.setValue(model.getParty());
        // checkDest runs after initValues, so its validation bindings see combo boxes that already
        // hold their items.
        initValues();
        checkDest();

        onFocus();
    }

    @Focus
    public void onFocus() {
        tableSrc.refresh();
        tableDst.refresh();
    }

    private void createTable() {
        // Synchronizes on the filtered list while setting every row, because the worker tasks in
        // onSecAccntChange also replace that list's contents through the FX thread.
        checkBox.selectedProperty().addListener((obv, old, now) -> {
            synchronized(mxListSrc.getList()) {
                mxListSrc.getList().forEach(e -> {
                    e.setSelected(now);
                });
            }
        });
        selected.setGraphic(checkBox);
        selected.setCellValueFactory(data -> data.getValue().selectedProperty());
        selected.setCellFactory(column -> {
            return new MxCheckBoxTableCell();
        });
        selected.setSortable(false);
        // Makes the source table editable; without this, the count and costPrice cells could not
        // enter edit mode.
        selected.getTableView().setEditable(true);

        code.setCellValueFactory(data -> data.getValue().secIdProperty());
        name.setCellValueFactory(data -> data.getValue().secNameProperty());
        market.setCellValueFactory(data -> data.getValue().otcMarketProperty());
        total.setCellValueFactory(data -> data.getValue().totalDoubleOTCProperty());
        canSell.setCellValueFactory(data -> data.getValue().canVolDoubleOTCProperty());
        canTransfer.setCellValueFactory(data -> data.getValue().canVolDoubleOTCProperty());
        costPrice.setCellValueFactory(data -> data.getValue().priceNowProperty());
        costPrice.setCellFactory(column -> new EditTableCell<CcsPortfPosition>(4));
        flag.setCellValueFactory(data -> new SimpleStringProperty("多"));   // 默认多头仓位

        count.setCellValueFactory(data -> data.getValue().transferCountProperty());
        // Two decimals are shown, and WeightCell clamps the committed quantity to the row's
        // can-volume.
        count.setCellFactory(column -> new WeightCell(2) );
        canTransfer.setCellFactory(column -> new WeightCell(2) );
        canTransfer.setEditable(false);

        canSell.setCellFactory(column -> new WeightCell(2) );
        canSell.setEditable(false);
        total.setCellFactory(column -> new WeightCell(2) );
        total.setEditable(false);

        secAcct.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        fundAcct.setCellValueFactory(data -> data.getValue().extAccIdProperty());
        subFundAcct.setCellValueFactory(data -> data.getValue().subAccntIdProperty());
        subSecAcct.setCellValueFactory(data -> data.getValue().subSecAccntIdProperty());
        
        tableSrc.setPlaceholder(new Label());
        tableSrc.setItems(mxListSrc.getList());

        dstSecAcct.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        dstCode.setCellValueFactory(data -> data.getValue().secIdProperty());
        dstName.setCellValueFactory(data -> data.getValue().secNameProperty());
        dstMarket.setCellValueFactory(data -> data.getValue().otcMarketProperty());
        dstTotal.setCellValueFactory(data -> data.getValue().totalDoubleOTCProperty());
        dstCanSell.setCellValueFactory(data -> data.getValue().canVolDoubleOTCProperty());
        dstTotal.setCellFactory(column -> new WeightCell(2) );
        dstTotal.setEditable(false);
        dstCanSell.setCellFactory(column -> new WeightCell(2) );
        dstCanSell.setEditable(false);
        tableDst.setPlaceholder(new Label());
        tableDst.setItems(mxListDst.getList());
    }

    private void getPortfoliosByFundAndSetDest() {
        // The account is looked up by the name shown in cmbFund; if no account matches, cmbDest
        // keeps its current items.
        String investorId = cmbFund.getSelectionModel().getSelectedItem();
        Account acc = model.getMapAcc().get(investorId);
        if ( acc == null ) {
            return;
        }
        try {
            ObservableList<String> listRelate = FxUtils.newList();
            List<PortAccntAssignDetails> details = portApi.getPortfolioIdsByAccntId(acc.getId());
            for ( PortAccntAssignDetails detail : details ) {
                // Only assignments with status 1 count as linked portfolios.
                if ( detail.getAssignStatus() == 1 ) {
                    listRelate.add(detail.getPortfolioId());
                }
            }
            cmbDest.getItems().clear();
            spDest.clearSuggestions();
            // Offers as targets the model portfolios whose id is linked to the account; in
            // out-and-in mode the current source portfolio is skipped, so source and target cannot
            // be the same.
            for ( String src : model.getPortfolios() ) {
                String nowSrc = cmbSrc.getSelectionModel().getSelectedItem();
                if ( radioOutIn.isSelected() && src.equals(nowSrc) ) {
                    continue;
                }
                Portfolio po = model.getMapPort().get(src);
                if ( listRelate.contains(po.getId()) ) {
                    cmbDest.getItems().add(src);
                }
            }
        } catch (MException e) {
            e.printStackTrace();
            logger.error("根据账户查投组失败：", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    private void checkDest() {
        // registerCheck comes from DialogObj; lbDestErr's binding returns true for every fund
        // selection, so it never reports an error.
        registerCheck(lbDestErr, Bindings.createBooleanBinding(()->{
                return true;
            }, cmbFund.getSelectionModel().selectedItemProperty()));
        // Fails only when a fund account is chosen but no target portfolio is selected; the
        // binding depends only on cmbDest's selection and reads the fund selection at the moment
        // it re-evaluates.
        registerCheck(lbDestErr1, Bindings.createBooleanBinding(()->{
                lbDestErr1.setText("请选择目标投组");
                if ( cmbDest.getSelectionModel().getSelectedItem() == null &&
                     cmbFund.getSelectionModel().getSelectedItem() != null ) {
                    return false;
                }
                return true;
            }, cmbDest.getSelectionModel().selectedItemProperty()));
    }

    private void initValues() {
        radioIn.setToggleGroup(group);
        radioOut.setToggleGroup(group);
        radioOutIn.setToggleGroup(group);
        // radioOutIn is selected before the group listener is attached, so onRadioChange does not
        // run for this initial selection.
        radioOutIn.setSelected(true);

        group.selectedToggleProperty().addListener((ChangeListener<Toggle>) (ob, old, now) -> {
            onRadioChange();
        });

        refMng.changedProperty().addListener(listener);
        // Limits the code field to text matching the pattern [A-Za-z0-9]* with the given SecFilter
        // settings.
        txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 20)));
        spCode.addPossibleSuggestions(refMng.getItems(new String[]{"FUND"}));
        Search.bindAutoCompletion(txtCode, spCode,
                of.create(SecConverter.class)).changedProperty().addListener((ChangeListener) (ob, oldV, newV) -> {
            // After each auto-completion change, lbName shows the resolved item's name, is cleared
            // for empty text, and otherwise shows INVALID_CODE.
            RefItem refItem = (RefItem) txtCode.getUserData();
            if (refItem != null) {
                lbName.setText(refItem.getName());
            } else if ("".equals(txtCode.getText())) {
                lbName.setText("");
            } else {
            	lbName.setText(INVALID_CODE);
            }
        });

        cmbSrc.setItems(model.getPortfolios());
        spSrc.addPossibleSuggestions(model.getPortfolios());
        Search.bindAutoCompletion(cmbSrc.getEditor(), spSrc).setPrefWidth(150);
        // Typing in the editor selects the typed text and hides the popup, so editor text and
        // selection stay in step without opening the list.
        cmbSrc.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            cmbSrc.getSelectionModel().select(now);
            cmbSrc.hide();
        });
        cmbSrc.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            // A cleared selection is ignored here, so onSrcChange only receives non-null names
            // from this listener.
            if ( now == null) {
            	return;
            }
            onSrcChange(now);
        });

        Search.bindAutoCompletion(cmbFund.getEditor(), spAcc).setPrefWidth(150);
        cmbFund.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            cmbFund.getSelectionModel().select(now);
            cmbFund.hide();
        });
        cmbFund.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            onFundChange(now);
        });
        cmbFund.setItems(model.getAccountList());

        // Every change to the checked sub-security accounts, including clearChecks, reloads
        // positions through onSecAccntChange.
        checkSecAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            onSecAccntChange();
        });
        // Shows the investor security id, followed by "__" and the market name when MarketUtils
        // knows the market; for example, id A1 with market name M is shown as "A1__M".
        checkSecAccnt.setConverter(new StringConverter<SubSecAccount>() {
            @Override
            public String toString(SubSecAccount object) {
                if (object != null) {
                    if (MarketUtils.getMarketNameById(object.getMarket()) == null) {
                        return object.getInvestorSecId();
                    } else {
                        return object.getInvestorSecId() + "__" + MarketUtils.getMarketNameById(object.getMarket());
                    }
                } else {
                    return "";
                }
            }

            @Override
            public SubSecAccount fromString(String string) {
                // Items are only picked from the list, never parsed from text, so no conversion
                // back is given.
                return null;
            }
        });

        Search.bindAutoCompletion(cmbDest.getEditor(), spDest).setPrefWidth(150);
        cmbDest.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            cmbDest.getSelectionModel().select(now);
            cmbDest.hide();
        });
        // cmbDest shows the model's target list; onRadioChange and getPortfoliosByFundAndSetDest
        // change it.
        cmbDest.setItems(model.getPortfoliosDest());
        spDest.addPossibleSuggestions(model.getPortfoliosDest());
        cmbDest.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            onDestChange(now);
        });
    }

    private void onRadioChange() {
        // Switching mode clears the code, the name label and any checked accounts before
        // rebuilding the layout for the new mode.
        lbName.setText("");
        if(!checkSecAccnt.getItems().isEmpty()) {
            checkSecAccnt.getCheckModel().clearChecks();
    	}
        
        txtCode.setText("");
        vbox.getChildren().clear();

        List<Node> list = new LinkedList<>();

        // "In" mode shows no source row and refills the fund-account list with all of the model's
        // accounts, because no source portfolio narrows it.
        if ( radioIn.isSelected() ) {
            list.add(gridTop);
            list.add(hboxFund);
            list.add(hboxDest);
            list.add(hboxSec);
            list.add(vboxCode);

            cmbFund.getEditor().clear();
            cmbDest.getEditor().clear();
            
            model.getAccountList().clear();
            model.getAccountList().addAll(model.getAccounts());
            spAcc.setAllSuggestions(model.getAccountList());
        } else {
            // Every other mode offers all portfolios as targets; in out-and-in mode
            // getPortfoliosByFundAndSetDest is not used.
            model.getPortfoliosDest().setAll(model.getPortfolios());
            spDest.setAllSuggestions(model.getPortfoliosDest());
        }
        // Out mode shows no target row, because the target portfolio is not chosen there.
        if ( radioOut.isSelected() ) {
            list.add(gridTop);
            list.add(hboxSrc);
            list.add(hboxFund);
            list.add(hboxSec);
            list.add(vboxCode);

            cmbSrc.getEditor().clear();
            cmbFund.getEditor().clear();
        }
        if ( radioOutIn.isSelected() ) {
            list.add(gridTop);
            list.add(hboxSrc);
            list.add(hboxDest);
            list.add(hboxFund);
            list.add(hboxSec);
            list.add(vboxCode);

            cmbSrc.getEditor().clear();
            cmbDest.getEditor().clear();
        }
        vbox.getChildren().addAll(list);
        // Clears the inherited validation registrations and re-registers the target checks except
        // in out mode, so out mode has no target validation.
        mapValid.clear();
        if (!radioOut.isSelected()){
        checkDest();
        }
        // Both error labels start hidden after a mode switch.
        lbDestErr.setOpacity(0);
        lbDestErr1.setOpacity(0);
    }

    private void onSrcChange(String now) {
        if ( now == null ) {
            mxListSrc.clear();
            listSrc.clear();
        }
        try {
            // Out mode asks the model for the fund accounts of the source alone; out-and-in mode
            // passes the current target too, so the list depends on both choices.
            if ( radioOut.isSelected() ) {
                model.setFund(now, "");
            }
            if ( radioOutIn.isSelected() ) {
                model.setFund(now, cmbDest.getSelectionModel().getSelectedItem());
            }
            // The fund suggestions are refreshed from the account list the model just rebuilt.
            spAcc.setAllSuggestions(model.getAccountList());
        } catch (MException e) {
            e.printStackTrace();
            logger.error("根据投组id查一级账户失败：", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    private void onDestChange(String now) {
        // A cleared target empties the target table and the account checks, which in turn triggers
        // a position reload that ends early because nothing is checked.
        if ( now == null || now.isEmpty() ) {
            mxListDst.clear();
            listDst.clear();
            if (!checkSecAccnt.getItems().isEmpty()) {
            checkSecAccnt.getCheckModel().clearChecks();
           }
            return;
        }

        if ( radioIn.isSelected() ) {
            // In "in" mode the sub-accounts are looked up for the chosen fund account, the new
            // target portfolio and the first currency of that account. Nothing is looked up until
            // a fund selection has filled listCur.
            if ( listCur.isEmpty() ) {
                return;
            }
            // The currency is the first one of the selected account, as filled by onFundChange.
            List<SubSecAccount> listBoth = model.getSubSecAccounts(model.getAccntSelected(), now, listCur.get(0).getRaw());
            resetCheckCombobox(listBoth);
        }
        else if ( radioOutIn.isSelected() ) {
        	// In out-and-in mode, a new target re-queries the fund accounts for the source and
        	// target pair, the same way onSrcChange does when the source changes.
        	srcflag = false;
            dstflag = false;
            try {
                model.setFund(cmbSrc.getSelectionModel().getSelectedItem(), now);
                spAcc.setAllSuggestions(model.getAccountList());
            } catch (MException e) {
                e.printStackTrace();
                logger.error("根据投组id查一级账户失败：", e);
                alert.alert(AlertType.ERROR, e.getMessage());
            }
        }
    }

    private void onFundChange(String now) {
    	// Checks and items are cleared first so that stale sub-accounts of the previous fund never
    	// stay checked.
    	if (!checkSecAccnt.getItems().isEmpty()) {
            checkSecAccnt.getCheckModel().clearChecks();
    	}
    	checkSecAccnt.getItems().clear();
        model.setAccntSelected(model.getMapAcc().get(now));
        // An unknown fund name clears the currencies and all position lists, so neither table
        // keeps data from the previous fund.
        if ( model.getAccntSelected() == null ) {
            listCur.clear();
        	mxListSrc.clear();
            mxListDst.clear();
            listSrc.clear();
            listDst.clear();
            return;
        }
        // Assumes the account lists at least one exchange and one currency, since element 0 is
        // read from both lists.
        String mktGrp = MarketUtils.getMarketGroup(model.getAccntSelected().getSecExc().get(0));
        model.setMktGrp(mktGrp);
        listCur.clear();
        for ( String str : model.getAccntSelected().getCurrency() ) {
            // Each node is created with a fixed display value and then given the account's own
            // currency as its raw value.
            MxNode node = MxNodeFactory.create("currency_type", "CNY");
            node.setRaw(str);
            listCur.add(node);
        }

        // Out mode looks up sub-accounts by account and source portfolio; out-and-in mode by
        // source and target portfolio names; "in" mode only fills the target list, and its
        // sub-accounts are looked up once a target is chosen in onDestChange.
        if ( radioOut.isSelected() ) {
            List<SubSecAccount> listBoth = model.getSubSecAccounts(model.getAccntSelected(), cmbSrc.getSelectionModel().getSelectedItem(),
                    listCur.get(0).getRaw());
            resetCheckCombobox(listBoth);
        }
        if ( radioOutIn.isSelected() ) {
            List<SubSecAccount> listBoth = model.getSubSecAccounts(cmbSrc.getSelectionModel().getSelectedItem(), cmbDest.getSelectionModel().getSelectedItem(),
                    listCur.get(0).getRaw());
            resetCheckCombobox(listBoth);
        }
        if ( radioIn.isSelected() ) {
            getPortfoliosByFundAndSetDest();
        }
    }
    
    @Override
    public void onFinished(ButtonType bt) {
        // The reference listener is removed only when the dialog ends through a cancel-type
        // button.
        if (bt.getButtonData().isCancelButton()) {
            refMng.changedProperty().removeListener(listener);
        }
    }
    
    @Override
    public boolean isOK(ButtonType bt) {
        // Nothing is sent unless checkValid passes; it reports its own error alert.
        if (!checkValid()) {
            return false;
        }
        Result result = new Result();
        PositionTransferProgress obj = of.create(PositionTransferProgress.class);
        MxDialog dialog = df.create(obj, "划转任务");
        // Hides and disables every close control so the progress dialog can be closed only by the
        // code when all requests have finished.
        dialog.getCtrl().getBtnClose().setVisible(false);
        dialog.getButton(ButtonType.CLOSE).setDisable(true);
        dialog.getButton(ButtonType.CLOSE).setVisible(false);
      
        String srcName = cmbSrc.getSelectionModel().getSelectedItem();
		src = model.getMapPort().get(srcName);
		String dstName = cmbDest.getSelectionModel().getSelectedItem();
		dst = model.getMapPort().get(dstName);
	      
        // In "in" mode there is no source portfolio, so an empty Portfolio carrying the target's
        // party id is used in its place.
        if (src == null) {
       	  src = of.create(Portfolio.class);
       	  src.setPartyId(dst.getPartyId());
        }
        if (dst == null && !radioOut.isSelected()) {
       	  alert.alert(AlertType.ERROR, "未找到目标投组");
       	  return false;
        }
        
        ObservableList<SubSecAccount> checkedItems = checkSecAccnt.getCheckModel().getCheckedItems();
        List<SubSecAccnt> subZeroSecs = new ArrayList<>();
        List<SubSecAccnt> subSecs = new ArrayList<>();
        // Out mode collects target sub-security accounts from the getSubSecs(true, ...) variant;
        // the other modes use getSubSecs(false, ...); each row's target account is matched against
        // the collected list.
        if (radioOut.isSelected()) {
            subZeroSecs.addAll(model.getSubSecs(true, checkedItems));
        } else {
        	subSecs.addAll(model.getSubSecs(false, checkedItems));
        }
        
        // The progress dialog is opened on the FX thread while the whole transfer run goes to the
        // pool.
        Platform.runLater(() -> dialog.launch());
        exe.execute(() -> {
            informed = false;
            cfmPacks.set(0);
            totalNum = 0;
            curNum = 0;
            // Counts rows by the same rule as validNum in checkValid, so totalNum is at least one
            // here; the latch waits for that many request tasks.
            totalNum = tableSrc.getItems().stream().filter(pos -> {
                    return pos.isSelected() && pos.getTransferCount() > 0 ;
                }).collect(Collectors.toList()).size();
            CountDownLatch latch = new CountDownLatch(totalNum);
            for ( CcsPortfPosition posi : tableSrc.getItems() ) {
                if ( posi.isSelected() && posi.getTransferCount() > 0 ) {
                    curNum++;
                    GetTransferPosReq req = new GetTransferPosReq();
                    req.setOpUser(httpApi.getHttpOpUser());
                    req.setMarketGroup("CCS");
                    
                    Delta delta = new Delta();
                    Instrument inst = new Instrument();
                    inst.setSecurityId(posi.getSecId());
                    inst.setSymbol(posi.getSecName());
                    inst.setMarket("XOTC");
                    inst.setMarketGroup("CCS");
                    inst.setCurrencyId("CNY");
                    inst.setSecurityType(posi.getSecType());
                    inst.setSecuritySubType(SECURITY_SUB_TYPE_PUBLIC);
                    delta.setInstrument(inst);
                    // Quantity and cost come from the row's editable count and price columns; for
                    // example, cost 1.25 and quantity 200 give an amount of 250.
                    delta.setQty(posi.getTransferCount());
                    delta.setCost(posi.getPriceNow());
                    delta.setAmt(delta.getCost() * posi.getTransferCount());
                    req.setDelta(delta);
                    
                    SrcPosAccnt srcPos = new SrcPosAccnt();
                    srcPos.setAccntType(AccntType.ACCNT_TYPE_SEC);
                    srcPos.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
                    // The source is the row's sub-account level security account; a portfolio id
                    // is added only in out and out-and-in modes.
                    srcPos.setAccntId(posi.getExtAccId());
                    srcPos.setLinkSubAccntId(posi.getLinkSubAccntId());
                    srcPos.setSecAccntId(posi.getSubSecAccntId());
                    if ( radioOut.isSelected() || radioOutIn.isSelected() ) {
                       if (src != null) {
                       srcPos.setPortfolioId(src.getId());
                       }
                    }
                    req.setSrcPosAccnt(srcPos);
                    
                    DstPosAccnt dstPos = new DstPosAccnt();
                    dstPos.setAccntType(AccntType.ACCNT_TYPE_SEC);
                    dstPos.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);
                    // The target uses the same account id as the source; a portfolio id is added
                    // only in "in" and out-and-in modes.
                    dstPos.setAccntId(posi.getExtAccId());
                    if ( radioIn.isSelected() || radioOutIn.isSelected() ) {
                        if (dst != null) {                        
                       dstPos.setPortfolioId(dst.getId());
                        }
                    }
                    // 根据投资者Id将subSecId遍历查找;
                    if (radioOut.isSelected()) {
                    // Picks the target sub-security account whose investor security id matches the
                    // one behind the row's sub-account; if several match, the last one wins, and
                    // if none match, no target account id is set.
                    for (SubSecAccnt subSecAccnt : subZeroSecs) {
                        if (subSecAccnt.getInvestorSecId().equals(model.getInvestorSecId(posi.getSubSecAccntId()))) {
                            dstPos.setSecAccntId(subSecAccnt.getSubSecAccntId());
                        }
                    }
                    }
                    else {
                        for (SubSecAccnt subSecAccnt : subSecs) {
                            if (subSecAccnt.getInvestorSecId().equals(model.getInvestorSecId(posi.getSubSecAccntId()))) {
                                dstPos.setSecAccntId(subSecAccnt.getSubSecAccntId());
                            }
                        }  
                    }
                    req.setDstPosAccnt(dstPos);

                    // Each row's request runs in its own pool task; success or failure both record
                    // into result and count once in cfmPacks.
                    exe.execute(() -> {
                        try {
                            GetExtPositionsResp resp = transferApi.TransferPosition(req);
                            resp.getStatus();
                            result.operate(true);
                            cfmPacks.getAndIncrement();
                        } catch (MException | IOException e1) {
                            logger.error("证券划转失败：", e1);
                            // The failure line names the security account up to its first "_" when
                            // that character is present past the start, so "ABC_1" becomes "ABC";
                            // otherwise the full id is used.
                            if (posi.getExtSecAccId() != null && posi.getExtSecAccId().indexOf("_") > 0) {
                            result.getReason().append("\n").append(posi.getExtSecAccId().substring(0, posi.getExtSecAccId().indexOf("_"))).append(" ").append(posi.getSecId())
                                .append(": ").append(e1.getMessage());
                            } else {
                            result.getReason().append("\n").append(posi.getExtSecAccId()).append(" ").append(posi.getSecId())
                            .append(": ").append(e1.getMessage());
                            }
                            result.operate(false);
                            cfmPacks.getAndIncrement();
                        } finally {
                            Platform.runLater(() -> {
                                // Progress is the ratio of finished requests to totalNum, e.g. 3
                                // of 4 gives 0.75.
                                obj.progressBar.setProgress(((double) cfmPacks.intValue() / totalNum));
                                obj.label.setText("正在为您划转…(" + cfmPacks.intValue() + "/" + totalNum + ")");
                            });
                            // When the count reaches totalNum, the progress dialog is closed and
                            // an error or information alert shows the summary, depending on
                            // whether any request failed.
                            if (cfmPacks.intValue() == totalNum && !informed) {
                                informed = true;
                                Platform.runLater(() -> dialog.close());
                                Platform.runLater(() -> {
                                    if ( result.failed > 0 ) {
                                        alert.alert(AlertType.ERROR, result.getDesc("划转") + result.getReason());
                                    } else {
                                        alert.alert(AlertType.INFORMATION, result.getDesc("划转") + result.getReason());
                                    }
                                    // Unticking the header checkbox deselects every visible source
                                    // row after the run.
                                    checkBox.setSelected(false);
                                });
                            } 
                            // Counted down in finally, so a failed request still releases the
                            // waiting outer task.
                            latch.countDown();
                        }
                    });
                }
            }
            try {
                // Waits at most 30 seconds, then reloads the positions whether or not every
                // request has finished.
                latch.await(30000,TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            onSecAccntChange();
        });
        
        // The return value is false on every path.
        return false;
    }

    // 划转
    private boolean checkValid() {
        // Validates against the editors' text rather than the selections, in this order: source
        // (out and out-and-in), fund account, target (in and out-and-in), then the selected rows.
        if ( radioOutIn.isSelected() || radioOut.isSelected() ) {
            String srcName = cmbSrc.getEditor().getText();
            Portfolio src = model.getMapPort().get(srcName);
            if ( src == null ) {
                alert.alert(AlertType.ERROR, "请选择正确的源投组");
                return false;
            }
        }
        String investorId = cmbFund.getEditor().getText();
        Account acc = model.getMapAcc().get(investorId);
        if ( acc == null) {
            alert.alert(AlertType.ERROR, "请选择正确的资金账号");
            return false;
        }
        if ( radioOutIn.isSelected() || radioIn.isSelected() ) {
            String destName = cmbDest.getEditor().getText();
            if ( !cmbDest.getItems().contains(destName) ) {
                alert.alert(AlertType.ERROR, "请选择正确的目标投组");
                return false;
            }
        }
        // selectedNum counts ticked rows and validNum counts those with a positive quantity; these
        // give separate errors for no selection and for all-zero quantities.
        int selectedNum = 0;
        int validNum = 0;
        for ( CcsPortfPosition posi : tableSrc.getItems() ) {
            if ( posi.isSelected() ) {
                selectedNum++;
                if ( posi.getTransferCount() > 0 ) {
                    validNum++;
                }
            }
        }
        if ( selectedNum == 0 ) {
            alert.alert(AlertType.ERROR, "请勾选要划转的持仓");
            return false;
        }
        if ( validNum == 0 ) {
            alert.alert(AlertType.ERROR, "划转数量全部为零");
            return false;
        }
        return true;
    }

    private void resetCheckCombobox(List<SubSecAccount> secAccs) {
    	if (!checkSecAccnt.getItems().isEmpty()) {
            checkSecAccnt.getCheckModel().clearChecks();
    	}
        checkSecAccnt.getItems().clear();
        // Leaves nodeMarket holding the market of the last account in the list.
        for ( SubSecAccount se : secAccs ) {
            nodeMarket.setRaw(se.getMarket());
        }
        
        // The synthetic "select all" entry is inserted at index 0 of the caller's list, so that
        // list is changed as well.
        SubSecAccount sec = new SubSecAccount();
        // 设置全选的行情为ALL_CHECK
        sec.setMarket("ALL_CHECK");
        sec.setInvestorSecId("全选");
        secAccs.add(0, sec);
        // 下拉框仅展示OTC市场的证券
        secAccs = secAccs.stream().filter(item -> {
            return ("XOTC".equals(item.getMarket()) || "ALL_CHECK".equals(item.getMarket()));
        }).distinct().collect(Collectors.toList());

        checkSecAccnt.getItems().setAll(secAccs);
        // The wrapper is created only after the items are set, so it sees the final list including
        // the "select all" entry.
        CheckComboBoxModel<SubSecAccount> checkComboBoxModel = new CheckComboBoxModel<>(checkSecAccnt);
        checkComboBoxModel.init();

    }

    private void onSecAccntChange() {
        // Positions are fetched on the pool; with no checked accounts it returns and both tables
        // keep their contents.
        exe.execute(() -> {
            ObservableList<SubSecAccount> checkedItems = checkSecAccnt.getCheckModel().getCheckedItems();
            if ( checkedItems.size() == 0 ) {
                return;
            }

            // "In" mode loads source positions with an empty portfolio id; other modes use the
            // selected source portfolio's id and keep the old list if that name is unknown.
            if ( radioIn.isSelected() ) {
                listSrc = model.getPosition("", checkedItems);
            } else {
                String portName = cmbSrc.getSelectionModel().getSelectedItem();
                if  (model.getMapPort().get(portName) != null) {  
                String id = model.getMapPort().get(portName).getId();
                listSrc = model.getPosition(id, checkedItems);
                }
            }
            // Each row's transfer quantity starts at its full can-volume, e.g. volume 300 gives a
            // quantity of 300.
            for ( CcsPortfPosition po : listSrc ) {
                po.setTransferCount(po.getCanVolDouble());
            }
            // After filtering, every visible row again gets its full can-volume and is deselected,
            // so each reload starts unticked.
            Platform.runLater(() -> {
                mxListSrc.update(listSrc, pdSrc);
                for (CcsPortfPosition po : mxListSrc.getList()) {
                    po.setTransferCount(po.getCanVolDouble());
                    po.setSelected(false);
                }
                tableSrc.sort();
            });
            // Out mode loads target positions with an empty portfolio id; other modes need a known
            // target portfolio, and otherwise they return without updating the target table.
            if ( radioOut.isSelected() ) {
            	dstflag = false;
                listDst = model.getPosition("", checkedItems);
            } else {
            	dstflag = true;
                String portName = cmbDest.getSelectionModel().getSelectedItem();
                if(portName == null) {
                	return; 
                }
                if  (model.getMapPort().get(portName) != null) {  
                String id = model.getMapPort().get(portName).getId();
                listDst = model.getPosition(id, checkedItems);
                }
                else {
                return;  
                }
            }
            Platform.runLater(() -> {
                mxListDst.update(listDst, pdDst);
                Collections.sort(mxListDst.getList(), (o1, o2) -> o1.getSecId().compareTo(o2.getSecId()));
                tableDst.sort();
                tableDst.refresh();
            });
        });
    }

    /**
     * An editable number cell that never lets a committed value exceed the row's can-volume.
     */
    private class WeightCell extends EditTableCell<CcsPortfPosition> {
        WeightCell(int decimals) {
            super(decimals);
        }

        @Override
        public void commitEdit(Number newValue) {
            CcsPortfPosition po = getTableRow().getItem();
            if (po == null) {
                alert.alert(AlertType.ERROR, "获取行记录为空");
                return ;
            }
            // The can-volume is the ceiling used for the clamp.
            long newVal = po.getCanVol();
            // When not editing and the value changed, an edit-commit event carrying the clamped
            // value is fired on the column, so its commit handlers see the same number the cell
            // keeps.
            if (!isEditing() && !newValue.equals(getItem())) {
                TableView<CcsPortfPosition> table = getTableView();
                if (table != null) {
                    TableColumn<CcsPortfPosition,Number> col = getTableColumn();
                    if (newValue.intValue() > newVal) {
                        TableColumn.CellEditEvent<CcsPortfPosition,Number> event = new TableColumn.CellEditEvent<>(table, new TablePosition<>(table,getIndex(),col),
                                TableColumn.editCommitEvent(),newVal);
                        Event.fireEvent(col, event);
                    } else {
                        TableColumn.CellEditEvent<CcsPortfPosition,Number> event = new TableColumn.CellEditEvent<>(table, new TablePosition<>(table,getIndex(),col),
                                TableColumn.editCommitEvent(),newValue);
                        Event.fireEvent(col, event);
                    }
                }
            }
            // Commits the can-volume instead of any larger entry; with volume 500, typing 800
            // commits 500 and typing 300 commits 300.
            if (newValue.intValue() > newVal) {
                super.commitEdit(newVal);
            } else {
                super.commitEdit(newValue);
            }
        }
    }

}
