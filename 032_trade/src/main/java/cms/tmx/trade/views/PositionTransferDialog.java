/*
 * Runs a dialog that moves security positions between portfolios in one of three modes (in, out,
 * or out-and-in), chosen by radio buttons that rebuild the form. Choices flow from source
 * portfolio to account to shareholder sub-accounts. Each change asks the model to refill the next
 * selector. Checking sub-accounts starts a pool task that loads source and destination positions,
 * prices the source rows from market data and hands both lists to the tables on the FX thread. On
 * the transfer button, inputs are validated and one request is sent per selected row with a
 * positive count. Progress is tracked in a shared counter, and the summed result is reported
 * before positions are reloaded.
 */
package cms.tmx.trade.views;

import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.cvts.NumberCvt;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.search.StrSuggest;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.Gears;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.Result;
import cms.tmx.entity.SubSecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.models.PositionTransferModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.TextFieldTableCell;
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

@SuppressWarnings("restriction")
public class PositionTransferDialog extends DialogObj{
	
	@Inject private PositionTransferModel model;
	private static final Logger logger = LogManager.getLogger(PositionTransferDialog.class);
	@FXML private TableView<CcsPortfPosition> tableSrc;
	@FXML private TableView<CcsPortfPosition> tableDst;
	@FXML protected TableColumn<CcsPortfPosition, Boolean> selected;
	@FXML private TableColumn<CcsPortfPosition, String> secAcct;
	@FXML private TableColumn<CcsPortfPosition, String> code;
	@FXML private TableColumn<CcsPortfPosition, String> name;
	@FXML private TableColumn<CcsPortfPosition, Number> canSell;
	@FXML private TableColumn<CcsPortfPosition, Number> canTransfer;
	@FXML private TableColumn<CcsPortfPosition, Number> count;
	@FXML private TableColumn<CcsPortfPosition, Number> costPrice;
	@FXML private TableColumn<CcsPortfPosition, Number> total;
	@FXML private TableColumn<CcsPortfPosition, String> flag;
	@FXML private TableColumn<CcsPortfPosition, MxNode> market;
	@FXML private TableColumn<CcsPortfPosition, String> fundAcct;
	@FXML private TableColumn<CcsPortfPosition, String> subFundAcct;
	@FXML private TableColumn<CcsPortfPosition, String> subSecAcct;
	
	@FXML private TableColumn<CcsPortfPosition, String> dstSecAcct;
	@FXML private TableColumn<CcsPortfPosition, String> dstCode;
	@FXML private TableColumn<CcsPortfPosition, String> dstName;
	@FXML private TableColumn<CcsPortfPosition, Number> dstCanSell;
	@FXML private TableColumn<CcsPortfPosition, Number> dstTotal;
	@FXML private TableColumn<CcsPortfPosition, MxNode> dstMarket;
	
	@Inject private IPortfolioApi portApi;
	@Inject private IMarketDataMng mktMng;
	@Inject private IRefDataMng refMng;
	@FXML private VBox vbox;
	@FXML private HBox hboxSrc;
	@FXML private HBox hboxDest;
	@FXML private HBox hboxFund;
	@FXML private HBox hboxCurrency;
	@FXML private HBox hboxSec;
	@FXML private VBox vboxCode;
	
	@FXML private ComboBox<Party> cmbParty;
	@FXML private ComboBox<String> cmbFund;
	@FXML private CheckComboBox<SubSecAccount> checkSecAccnt;
	@FXML private ComboBox<MxNode> cmbCurrency;
	
	@FXML private ComboBox<String> cmbSrc;
	@FXML private ComboBox<String> cmbDest;
	
	@FXML private Label lbDestErr;
	@FXML private Label lbDestErr1;
	
	@FXML private TextField txtCode;
	@FXML private Label lbName;
	@FXML private GridPane gridTop;
	@FXML private GridPane gridBottom;
	@FXML private RadioButton radioOut;
	@FXML private RadioButton radioIn;
	@FXML private RadioButton radioOutIn;
	@Inject private MObjFactory of;
	@Inject private MxAlert alert;
	protected StrSuggest spSrc = new StrSuggest();
	protected StrSuggest spAcc = new StrSuggest();
	protected StrSuggest spDest = new StrSuggest();
	private ToggleGroup group = new ToggleGroup();
	@Inject @Named(MxDict.FIXED_QUERY_POOL) protected ExecutorService exe;
	/**
	 * Hold the full result of the last position query. The tables show mxListSrc and mxListDst,
	 * which are rebuilt from these lists together with the code predicate, so a new filter never
	 * needs a new query.
	 */
	private List<CcsPortfPosition> listSrc = new ArrayList<>();
	private List<CcsPortfPosition> listDst = new ArrayList<>();
	/**
	 * Counts finished transfer requests, both successes and failures, from pool threads. Reaching
	 * totalNum marks the end of a batch, and the count drives the progress bar. It is created in
	 * initialize, and isOK depends on that having run.
	 */
	private AtomicInteger cfmPacks;
	private ObservableList<MxNode> listCur = FxUtils.newList();
	/**
	 * Static, so every dialog instance shares it. resetCheckCombobox writes each sub-account's
	 * market into it, so it ends up holding the market of the last sub-account in the list.
	 */
	private static MxNode nodeMarket = MxNodeFactory.create("market_code", "");
	private MxList<CcsPortfPosition> mxListSrc = new MxList<>();
	private MxList<CcsPortfPosition> mxListDst = new MxList<>();
	/**
	 * A row passes when its security id contains the trimmed code text. Empty text keeps every
	 * row, because contains("") is true. For example, the text 600 keeps 600519 and drops 000001.
	 */
	private Predicate<CcsPortfPosition> pdSrc=p ->  {
		String code = txtCode.getText().trim();
		if(!p.getSecId().contains(code)) return false;
		return true;
	};
	/**
	 * Same rule for the destination table, so the one code box filters both tables at once.
	 */
	private Predicate<CcsPortfPosition> pdDst = p->{
		String code = txtCode.getText().trim();
		if(!p.getSecId().contains(code)) return false;
		return true;
	};
	/**
	 * Attached to the code text. After each list is filtered it is sorted by security id in
	 * ascending order, and then TableView.sort() applies any column sort order the user has chosen
	 * on top.
	 */
	protected javafx.beans.InvalidationListener lstnModelBoth = ob->{
		Platform.runLater(()->{
			mxListSrc.update(listSrc,pdSrc);
			Collections.sort(mxListSrc.getList(),(o1,o2)->o1.getSecId().compareTo(o2.getSecId()));
			tableSrc.sort();
		});
		Platform.runLater(()->{
			mxListDst.update(listDst,pdDst);
			Collections.sort(mxListDst.getList(), (o1,o2)->o1.getSecId().compareTo(o2.getSecId()));
			tableDst.sort();
		});
	};
	/**
	 * Rebuilds only the destination table, with the same filter and ordering steps as the
	 * destination half of lstnModelBoth.
	 */
	protected javafx.beans.InvalidationListener lstnModelDst = ob->{
		Platform.runLater(()->{
			mxListDst.update(listDst,pdDst);
			Collections.sort(mxListDst.getList(), (o1,o2)->o1.getSecId().compareTo(o2.getSecId()));
			tableDst.sort();
		});
	};
	/**
	 * Header checkbox of the selected column. Toggling it sets the flag on every row currently in
	 * mxListSrc, so rows hidden by the code filter keep their old selection.
	 */
	private CheckBox checkBox = new CheckBox();
	private SecSuggest spCode = new SecSuggest();
	private static final String INVALID_CODE = "无效代码";
	/**
	 * Mode code sent as the first argument of TransferPosition. onRadioChange keeps it in step
	 * with the radios. It starts as TYPE_OUTIN to match the radio that is preselected.
	 */
	private int type = TYPE_OUTIN;
	/**
	 * Fired when the reference data changes. It rebuilds the code suggestions from the same five
	 * categories loaded in initValues. It is removed only in onFinished, and only on a cancel.
	 */
	InvalidationListener listener = ob -> {
		spCode.clearSuggestions();
		spCode.addPossibleSuggestions(refMng.getItems("STOCK"));
		spCode.addPossibleSuggestions(refMng.getItems("BOND"));
		spCode.addPossibleSuggestions(refMng.getItems("FUND"));
		spCode.addPossibleSuggestions(refMng.getItems("STOCKSHSC"));
		spCode.addPossibleSuggestions(refMng.getItems("STOCKSZSC"));
	};
	/**
	 * These three values are what the back end receives as the transfer mode.
	 */
	private static final Integer TYPE_IN = 0;
	private static final Integer TYPE_OUT = 1;
	private static final Integer TYPE_OUTIN = 2;
	/**
	 * Set in onFundChange for the chosen account, its market group and its first currency. Its
	 * external id goes into every transfer request of a batch.
	 */
	private PAccount.ExtFundAccnt extFundAccnt = null;
	/**
	 * totalNum and curNum are reset at the start of each transfer batch. totalNum is the number of
	 * requests to send. informed guards the closing of the progress dialog and the result alert.
	 */
	private int totalNum = 0;
	private boolean informed = false;
	private int curNum = 0;
	/**
	 * Resolved from the combo selections when a batch starts. In single-sided modes the missing
	 * side is a new Portfolio that only carries the other side's party id.
	 */
	private Portfolio src;
	private Portfolio dst;
	@Inject private DialogFactory df;
	
	/**
	 * 外部设置party
	 */
	public void setParty(Party party) {
		// initialize copies model.getParty() into cmbParty, so the combo shows a party only if it
		// was set before that call.
		model.setParty(party);
	}

	@Override
	public ButtonType[] getTypes() {
		// A single custom button. Its OK_DONE data routes presses to isOK.
		return new ButtonType[] { new ButtonType("划转", ButtonBar.ButtonData.OK_DONE) };
	}

	@FXML
	public void initialize() {
		// Loads the portfolio and account lists before initValues hands them to the combos and the
		// suggestion providers.
		model.queryPortfolio();
		model.queryAccnt();
		// Every edit of the code box re-filters both tables.
		txtCode.textProperty().addListener(lstnModelBoth);
		createTable();
		cmbParty.setValue(model.getParty());
		// Control wiring runs on the same thread as initialize, so the mode radio buttons and
		// listeners exist before the dialog is used.
		initValues();
		checkDest();
		onFocus();
		cfmPacks = new AtomicInteger(0);
	}
	@Focus
	public void onFocus() {
		// Refreshing redraws the cells, so PriceCell recomputes its decimal scale from the current
		// reference data.
		tableSrc.refresh();
		tableDst.refresh();
	}
	private void createTable() {
		// 表头表格
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (obv, old, now) -> {
			// Locks the backing list while it is walked, so the loop is not interleaved with other
			// code that holds the same lock.
			synchronized (mxListSrc.getList()) {
				mxListSrc.getList().forEach((e) -> {
					e.setSelected(now);
				});
			}

		});
		selected.setGraphic(checkBox);

		selected.setCellValueFactory(data-> data.getValue().selectedProperty());
		selected.setCellFactory(column->new MxCheckBoxTableCell());
		selected.setSortable(false);
		// Makes the source table editable, which the checkbox, count and price cells need in order
		// to accept input.
		selected.getTableView().setEditable(true);
		
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());// 绑定值
		code.setCellValueFactory(data -> data.getValue().secIdProperty());
		name.setCellValueFactory(data -> data.getValue().secNameProperty());
		market.setCellValueFactory(data -> data.getValue().marketProperty());
		total.setCellValueFactory(data -> data.getValue().totalVolProperty());
		canSell.setCellValueFactory(data -> data.getValue().canVolProperty());
		// Shows the same available volume as canSell. WeightCell later uses this value as the
		// upper limit for the transfer count.
		canTransfer.setCellValueFactory(data -> data.getValue().canVolProperty());
		// Bound to priceNow, which onSecAccntChange fills from market data. The user can edit it
		// through PriceCell.
		costPrice.setCellValueFactory(data -> data.getValue().priceNowProperty());
		costPrice.setCellFactory(column-> new PriceCell());
		flag.setCellValueFactory(data -> new SimpleStringProperty("多"));

		count.setCellValueFactory(data -> data.getValue().transferCountProperty());
		// The transfer count edits through WeightCell with scale 0, which keeps it to whole units
		// and at most canVol.
		count.setCellFactory(column -> new WeightCell(0));
         
		
		//股东代码
		secAcct.setCellFactory(column -> new FormatCell<CcsPortfPosition>());
		// Shows the shareholder code through FormatCell, which cuts off the market suffix.
		secAcct.setCellValueFactory(data -> data.getValue().extSecAccIdProperty());
		//资金id
		fundAcct.setCellValueFactory(data -> data.getValue().extAccIdProperty());
		subFundAcct.setCellValueFactory(data -> data.getValue().subAccntIdProperty());
		subSecAcct.setCellValueFactory(data -> data.getValue().subSecAccntIdProperty());
		
		// An empty Label as placeholder makes an empty table show nothing instead of the default
		// text.
		tableSrc.setPlaceholder(new Label());
		tableSrc.setItems(mxListSrc.getList());
		dstSecAcct.setCellValueFactory(data -> data.getValue().extSecAccIdProperty());
		dstSecAcct.setCellFactory(column -> new FormatCell<CcsPortfPosition>());
		dstCode.setCellValueFactory(data -> data.getValue().secIdProperty());
		dstName.setCellValueFactory(data -> data.getValue().secNameProperty());
		dstMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		dstTotal.setCellValueFactory(data -> data.getValue().totalVolProperty());
		dstCanSell.setCellValueFactory(data -> data.getValue().canVolProperty());
		tableDst.setPlaceholder(new Label());
		tableDst.setItems(mxListDst.getList());
	}
	private void getPortfoliosByFundAndSetDest() {
		// Used only in the in mode. It lists the destination portfolios that the selected account
		// has been assigned to, and returns silently when the typed account is not known.
		String investorId = cmbFund.getSelectionModel().getSelectedItem();
		Account acc = model.getMapAcc().get(investorId);
		if(acc == null) return;
		try {
			ObservableList<String> listRelate = FxUtils.newList();
			List<PPortfolio.PortAccntAssignDetails> details = portApi.getPortfolioIdsByAccntId(acc.getId());
			// Only details with assign status 1 are kept, as the existing comment there notes.
			for(PPortfolio.PortAccntAssignDetails detail : details) {//1：已经分配
				if(detail.getAssignStatus() == 1) listRelate.add(detail.getPortfolioId());
			}
			//添加已分配给该账户的投组，划出划入时不包含源投组本身
			cmbDest.getItems().clear();
			spDest.clearSuggestions();
			// The loop walks model.getPortfolios() in order and keeps the names whose id appears
			// in the assigned list, so the combo follows the model's order and not the order the
			// back end returned. nowSrc is read inside the loop but does not change between
			// iterations.
			for (String src : model.getPortfolios()) {
				String nowSrc = cmbSrc.getSelectionModel().getSelectedItem();
				if(radioOutIn.isSelected() && (src.equals(nowSrc))) continue;
				Portfolio po = model.getMapPort().get(src);
				if(listRelate.contains(po.getId())) {
					cmbDest.getItems().add(src);
				}
			}
		} catch (MException e) {
			// The query runs before cmbDest is cleared, so if it throws, the destination combo
			// keeps its earlier items.
			e.printStackTrace();
			logger.error("根据账户查投组失败：",e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	private void checkDest() {
		// Each binding is recomputed when its selection changes, and its result is handed to
		// registerCheck together with the label that shows the error.
		registerCheck(lbDestErr,Bindings.createBooleanBinding(()->{
			return true;
		},cmbFund.getSelectionModel().selectedItemProperty()));
		registerCheck(lbDestErr1,Bindings.createBooleanBinding(()->{
			lbDestErr1.setText("请选择目标投组");
			// Invalid only when an account is chosen but no destination is: an account with no
			// destination fails, while no account at all passes.
			if(cmbDest.getSelectionModel().getSelectedItem()==null &&
					cmbFund.getSelectionModel().getSelectedItem() != null){
				return false;
			}
			return true;
		},cmbDest.getSelectionModel().selectedItemProperty()));
		
	}
	private void initValues() {
		
		radioIn.setToggleGroup(group);
		radioOut.setToggleGroup(group);
		radioOutIn.setToggleGroup(group);
		// The radio is selected before the listener is added, so onRadioChange does not run for
		// the first selection.
		radioOutIn.setSelected(true);
		group.selectedToggleProperty().addListener((ChangeListener<Toggle>) (ob, old, now) -> onRadioChange());
		// 2.代码
		refMng.changedProperty().addListener(listener);
		// The code box accepts only letters and digits, using the pattern and limit given to
		// SecFilter.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		spCode.addPossibleSuggestions(refMng.getItems("STOCK"));
		spCode.addPossibleSuggestions(refMng.getItems("BOND"));
		spCode.addPossibleSuggestions(refMng.getItems("FUND"));
		spCode.addPossibleSuggestions(refMng.getItems("STOCKSHSC"));
		spCode.addPossibleSuggestions(refMng.getItems("STOCKSZSC"));
		// When autocompletion reports a change, the chosen RefItem sits in the text field's user
		// data. The name label shows its name, is blank for empty text, and shows the invalid-code
		// text for anything else.
		Search.bindAutoCompletion(txtCode, spCode, of.create(SecConverter.class)).changedProperty()
				.addListener((ChangeListener<String>) (ob, old, now) -> {
					RefItem refItem = (RefItem) txtCode.getUserData();
					if (refItem != null) {
						lbName.setText(refItem.getName());
					} else {
						if ("".equals(txtCode.getText())) {
							lbName.setText("");
						} else {
							lbName.setText(INVALID_CODE);
						}
					}
				});
		// 3.源投组
		cmbSrc.setItems(model.getPortfolios());
		spSrc.addPossibleSuggestions(model.getPortfolios());
		Search.bindAutoCompletion(cmbSrc.getEditor(), spSrc).setPrefWidth(150);
		// Typing into the editor selects the typed text right away and closes the popup, so a
		// later validation compares exactly what was typed.
		cmbSrc.getEditor().textProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			cmbSrc.getSelectionModel().select(now);
			cmbSrc.hide();
		});
		cmbSrc.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			// A cleared selection is ignored, so the account list built for the previous source
			// stays in place.
			if(now == null) return;
			onSrcChange(now);
		});
		// 7.关联账户
		Search.bindAutoCompletion(cmbFund.getEditor(), spAcc).setPrefWidth(150);
		cmbFund.getEditor().textProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			cmbFund.getSelectionModel().select(now);
			cmbFund.hide();
		});
		cmbFund.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			// null is passed on as well; onFundChange treats it as clearing both tables.
			onFundChange(now);
		});
		cmbFund.setItems(model.getAccountList());
		
		//8.股东代码
		checkSecAccnt.getCheckModel().getCheckedItems().addListener((javafx.beans.InvalidationListener) ob->{
			onSecAccntChange();
		});
		
		checkSecAccnt.setConverter(new StringConverter<SubSecAccount>() {
			@Override
			public String toString(SubSecAccount object) {
				// An item is shown as its investor sec id, followed by "__" and the market name
				// when MarketUtils knows the market. A null item shows as an empty string.
				if(object != null) {
					if(MarketUtils.getMarketNameById(object.getMarket()) == null) {
						return object.getInvestorSecId();
					}else {
						return object.getInvestorSecId() + "__" + MarketUtils.getMarketNameById(object.getMarket());
					}
				}
				return "";
			}

			@Override
			public SubSecAccount fromString(String string) {
				return null;
			}
		});

		// 8.目标投组
		Search.bindAutoCompletion(cmbDest.getEditor(), spDest).setPrefWidth(150);
		cmbDest.getEditor().textProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			cmbDest.getSelectionModel().select(now);
			cmbDest.hide();
		});
		// The combo shares model.getPortfoliosDest(), so onRadioChange refills it in place.
		cmbDest.setItems(model.getPortfoliosDest());
		spDest.addPossibleSuggestions(model.getPortfoliosDest());
		cmbDest.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super String>) (ob, old, now) -> {
			// 改变目标投组
			onDestChange(now);
		});
		
	}
	private void onRadioChange() {
		// Clears the code, the name, the checks and the layout before rebuilding the form for the
		// new mode. The order of nodes in list becomes the top-to-bottom order of the form.
		lbName.setText("");
		if(!checkSecAccnt.getItems().isEmpty()) checkSecAccnt.getCheckModel().clearChecks();
		txtCode.setText("");
		vbox.getChildren().clear();
		List<Node> list = new LinkedList<>();
		if(radioIn.isSelected()){
			list.add(gridTop);
			list.add(hboxFund);
			list.add(hboxDest);
			list.add(hboxSec);
			list.add(vboxCode);
			cmbFund.getEditor().clear();
			cmbDest.getEditor().clear();
			// The in mode has no source portfolio to narrow the accounts, so every account from
			// model.getAccounts() is offered.
			model.getAccountList().clear();
			
			model.getAccountList().addAll(model.getAccounts());
			spAcc.setAllSuggestions(model.getAccountList());
			type = TYPE_IN;
		}else{
			// Both the out mode and the out-and-in mode take this branch, resetting the
			// destination list to every portfolio.
			model.getPortfoliosDest().setAll(model.getPortfolios());
			spDest.setAllSuggestions(model.getPortfoliosDest());
		}
		if(radioOut.isSelected()){
			list.add(gridTop);
			list.add(hboxSrc);
			list.add(hboxFund);
			list.add(hboxSec);
			list.add(vboxCode);
			cmbSrc.getEditor().clear();
			type = TYPE_OUT;
		}
		if(radioOutIn.isSelected()){
			list.add(gridTop);
			list.add(hboxSrc);
			list.add(hboxDest);
			list.add(hboxFund);
			list.add(hboxSec);
			list.add(vboxCode);
			cmbSrc.getEditor().clear();
			cmbDest.getEditor().clear();
			type = TYPE_OUTIN;
		}
		vbox.getChildren().addAll(list);
		// Validation checks registered for the earlier mode are dropped. The destination checks
		// are registered again in every mode except out, which has no destination.
		mapValid.clear();
		if(!radioOut.isSelected())checkDest();
		// The error labels are hidden by opacity, so they keep their space in the layout.
		lbDestErr.setOpacity(0);
		lbDestErr1.setOpacity(0);
	}
	private void onSrcChange(String now) {
		if(now == null) {
			mxListSrc.clear();
			listSrc.clear();
		}
		try {
			// The out mode asks the model with an empty destination, and the out-and-in mode with
			// the current destination. Both then reset the account suggestions from the model's
			// account list.
			if (radioOut.isSelected()) {
				model.setFund(now, "");
			}
			if(radioOutIn.isSelected()){
				model.setFund(now,cmbDest.getSelectionModel().getSelectedItem());
			}
			spAcc.setAllSuggestions(model.getAccountList());
		} catch (MException e) {
			e.printStackTrace();
			logger.error("根据投组id查一级账户失败：",e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	private void onDestChange(String now) {
		if(now != null && !now.isEmpty()){
			if(radioIn.isSelected()){
				// In the in mode the sub-accounts depend on the selected account, the new
				// destination and the first currency. listCur is filled in onFundChange, so an
				// account must be chosen first.
				List<SubSecAccount> listBoth = model.getSubSecAccounts(model.getAccntSelected(), now,listCur.get(0).getRaw());
				resetCheckCombobox(listBoth);
			}else if(radioOutIn.isSelected()){
				try {
					model.setFund(cmbSrc.getSelectionModel().getSelectedItem(),now);
					spAcc.setAllSuggestions(model.getAccountList());
				} catch (MException e) {
					e.printStackTrace();
					logger.error("根据投组id查一级账户失败：",e);
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				}
			}
		}else{//目标投组置空
			// Clearing the destination also empties the destination table and unchecks the
			// sub-accounts.
			mxListDst.clear();//清空列表
			listDst.clear();
			//清除股东代码勾选
			if(!checkSecAccnt.getItems().isEmpty()) checkSecAccnt.getCheckModel().clearChecks();
		}
	}
	
	private void onFundChange(String now) {
		
		// Old sub-accounts are removed first, so an unknown account leaves the sub-account combo
		// empty.
		if(!checkSecAccnt.getItems().isEmpty()) checkSecAccnt.getCheckModel().clearChecks();
		checkSecAccnt.getItems().clear();
		
		model.setAccntSelected(model.getMapAcc().get(now));
		// Reached when the typed text matches no account, including null. All four position lists
		// are then emptied.
		if(model.getAccntSelected() == null) {
			mxListSrc.clear();
			mxListDst.clear();
			listSrc.clear();
			listDst.clear();
			return;
		}
		
		// 初始化该账户附属市场组别
		String mktGrp = MarketUtils.getMarketGroup(model.getAccntSelected().getSecExc().get(0));//目前只用一个市场
		model.setMktGrp(mktGrp);//市场组
		listCur.clear();
		for (String str : model.getAccntSelected().getCurrency()) {
			// Each node is created with the same default value and then given one of the account's
			// currencies as its raw value. Later code uses only the raw value of the first node.
			MxNode node = MxNodeFactory.create("currency_type", "CNY");
			node.setRaw(str);
			listCur.add(node);
		}
		// Requires the account to have at least one currency, because listCur.get(0) is read here.
		extFundAccnt = model.getExtFundAccnt(model.getAccntSelected(), mktGrp, listCur.get(0).getRaw());
		
		
		if(radioOut.isSelected()){
			List<SubSecAccount> listBoth = model.getSubSecAccounts(model.getAccntSelected(), cmbSrc.getSelectionModel().getSelectedItem(),listCur.get(0).getRaw());
			resetCheckCombobox(listBoth);
		}
		if(radioOutIn.isSelected()){
			// In the out-and-in mode the sub-accounts are looked up by source and destination
			// portfolio names rather than by the account.
			List<SubSecAccount> listBoth = model.getSubSecAccounts(cmbSrc.getSelectionModel().getSelectedItem(),cmbDest.getSelectionModel().getSelectedItem(),listCur.get(0).getRaw());
			resetCheckCombobox(listBoth);
		}
		if(radioIn.isSelected()){
			getPortfoliosByFundAndSetDest();
		}
	}
	public void onFinished(ButtonType bt) {
		if (bt.getButtonData().isCancelButton()) {
			// Only a cancel detaches the reference data listener.
			refMng.changedProperty().removeListener(listener);
		}
	}
	@Override
	public boolean isOK(ButtonType bt) {
		// Stops here when validation fails. Otherwise the batch runs asynchronously and the method
		// returns before it finishes.
		if(!checkValid()) return false;
		//下面开始划转
		Result result = new Result();
		PositionTransferProgress obj = of.create(PositionTransferProgress.class);
		MxDialog dialog = df.create(obj, "划转任务");
		// The close controls of the progress dialog are hidden and disabled, so it closes only
		// when the batch completes.
		dialog.getCtrl().getBtnClose().setVisible(false);
		dialog.getButton(ButtonType.CLOSE).setDisable(true);
		dialog.getButton(ButtonType.CLOSE).setVisible(false);
		exe.execute(()->{
			// Launching is posted back to the FX thread, because the pool task runs elsewhere.
			Platform.runLater(()->dialog.launch());
		});
		exe.execute(() -> {
			cfmPacks.set(0);
			totalNum = 0;
    		informed = false;
    		curNum = 0;
			//算出包的数量
			for(CcsPortfPosition posi : tableSrc.getItems()) {
				if(posi.isSelected() && posi.getTransferCount() > 0) {
					++totalNum;
				}
			}
			String srcName = cmbSrc.getSelectionModel().getSelectedItem();
			src = model.getMapPort().get(srcName);
			String dstName = cmbDest.getSelectionModel().getSelectedItem();
			dst = model.getMapPort().get(dstName);
			// The in mode has no source portfolio, and the out mode has no destination. The
			// missing side becomes a placeholder carrying the other side's party id, and its id is
			// later sent as an empty string.
			if(src == null){
				src = of.create(Portfolio.class);
				src.setPartyId(dst.getPartyId());
			}
			if(dst == null){
				dst = of.create(Portfolio.class);
				dst.setPartyId(src.getPartyId());
			}
			// Sized to the number of requests. Each request counts down in its finally block, so
			// await returns once all have ended, whether they succeeded or failed.
			CountDownLatch latch = new CountDownLatch(totalNum);
			//交易获取请求
			for(CcsPortfPosition posi : tableSrc.getItems()) {
				if(posi.isSelected() && posi.getTransferCount() > 0) {
					++curNum;
					PCashService.TransPositionElem.Builder builder = PCashService.TransPositionElem.newBuilder();
					builder.setSecAccntId(posi.getExtSecAccId());
					builder.setMic(posi.getMarket().getRaw());
					builder.setSecurityId(posi.getSecId());
					builder.setSymbol(posi.getSecName());
				    builder.setQuantity(posi.getTransferCount());
				    builder.setCostPrice(posi.getPriceNow());
				    
				    builder.setSymbol(posi.getSecName());
				    builder.setSecurityType(posi.getSecType());
				    // A non-empty restricted type marks the security as restricted and sends its
				    // subtype, circulation type and listing year.
				    if(!"".equals(posi.getRestrictedSecurityType())){
				    	builder.setIsRestricted(1);
				    	builder.setSecuritySubType(posi.getRestrictedSecurityType());
				    	builder.setCirculationType(posi.getCirculationType());
				    	builder.setListingYear(posi.getListingYear());
				    }

					// Each request runs as its own pool task with the builder it captured, so
					// requests can finish in any order.
					exe.execute(()->{
						try {
							portApi.TransferPosition(type, extFundAccnt.getExtAccntId(), radioIn.isSelected() ? "" : src.getId(), src.getPartyId(),
									radioOut.isSelected() ? "":dst.getId(), dst.getPartyId(), builder.build());
							result.operate(true);
							cfmPacks.getAndIncrement();
						} catch (MException e) {
							e.printStackTrace();
							logger.error("证券划转失败：",e);
							// Failure lines cut the shareholder code at its first underscore when
							// that is not the first character. For example, ACC_MKT is reported as
							// ACC.
							if(posi.getExtSecAccId() != null && posi.getExtSecAccId().indexOf("_")>0) {//去掉市场后缀
								result.getReason().append("\n" + posi.getExtSecAccId().substring(0, posi.getExtSecAccId().indexOf("_")) + " " + posi.getSecId() + ": " + e.getMessage());
							}else {
								result.getReason().append("\n" + posi.getExtSecAccId() + " " + posi.getSecId() + ": " + e.getMessage());
							}
							result.operate(false);
							cfmPacks.getAndIncrement();
						}finally {
							Platform.runLater(()->{
								// The fraction of finished requests, 3 of 4, shows as 0.75 with
								// the label reading 3/4.
								obj.progressBar.setProgress((double)cfmPacks.intValue()/totalNum);
								obj.label.setText("正在为您划转…("+cfmPacks.intValue()+"/"+totalNum+")");
							});
							// After the last request, the progress dialog is closed. An error
							// alert is shown if any request failed, otherwise an information
							// alert, both carrying the result summary and the collected reasons.
							// The header checkbox is then cleared.
							if(cfmPacks.intValue() == totalNum && !informed) {
									informed = true;
									Platform.runLater(()->dialog.close());
									Platform.runLater(()->{
										if (result.failed > 0) {
											alert.alert(Alert.AlertType.ERROR, result.getDesc("划转") + (Object)result.getReason());
										} else {
											alert.alert(Alert.AlertType.INFORMATION, result.getDesc("划转") + (Object)result.getReason());
										}
										checkBox.setSelected(false);
									});
							}
							latch.countDown();
						}
					});
				}
			}
			try {
				// Reloading waits until every request has finished, so the positions it fetches
				// include the transfers.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The reload resets every transfer count to the available volume and clears the row
			// selections.
			onSecAccntChange();//刷新一遍数据
		});
		// Always returns false, so the main dialog stays open for further transfers.
		return false;
	}
	private boolean checkValid(){
		
		if(radioOutIn.isSelected() || radioOut.isSelected()){
			//匹配一下，看输入的是否是正确的数据
			String srcName = cmbSrc.getEditor().getText();
			Portfolio src = model.getMapPort().get(srcName);
			if(src == null){
				alert.alert(Alert.AlertType.ERROR,"请选择正确的源投组");
				return false;
			}
		}
		//匹配一下，看输入的是否是正确的数据
		String investorId = cmbFund.getEditor().getText();
		// Every mode needs an account whose id is a key in the account map.
		Account acc = model.getMapAcc().get(investorId);
		if(acc == null) {
			alert.alert(Alert.AlertType.ERROR,"请选择正确的资金账号");
			return false;
		}
		if(radioOutIn.isSelected() || radioIn.isSelected()){
			String destName = cmbDest.getEditor().getText();
			// In the in mode cmbDest holds only the portfolios assigned to the account, so the
			// destination must be one of those.
			if(!cmbDest.getItems().contains(destName)){
				alert.alert(Alert.AlertType.ERROR,"请选择正确的目标投组");
				return false;
			}
		}
		
		// Rows are checked in two steps: at least one row must be selected, and at least one
		// selected row must have a positive count. For example, two selected rows with count 0
		// give the error for all counts being zero.
		int selectedNum = 0,validNum = 0;
		for(CcsPortfPosition posi : tableSrc.getItems()) {
			if(posi.isSelected()) {
				++selectedNum;
				if(posi.getTransferCount()>0) ++validNum;
			}
		}
		if(selectedNum == 0) {
			alert.alert(Alert.AlertType.ERROR,"请勾选要划转的持仓");
			return false;
		}
		if(validNum == 0){
			alert.alert(Alert.AlertType.ERROR,"划转数量全部为零");
			return false;
		}
		return true;
	}
	//加载根据各个账户，产品，交易所查出的股东代码
	private void resetCheckCombobox(List<SubSecAccount> secAccs) {
		// Old checks and items are dropped first, so no earlier check survives a reload.
		if(!checkSecAccnt.getItems().isEmpty()) checkSecAccnt.getCheckModel().clearChecks();
		checkSecAccnt.getItems().clear();
		for (SubSecAccount se : secAccs) {
			nodeMarket.setRaw(se.getMarket());
		}
		// An extra entry with only its investor sec id set is put first. The caller's list is
		// changed in place. distinct then removes duplicates according to SubSecAccount equality.
		SubSecAccount sec  = new SubSecAccount();
		sec.setInvestorSecId("全选");
		secAccs.add(0,sec);
		secAccs = secAccs.stream().distinct().collect(Collectors.toList());
		checkSecAccnt.getItems().setAll(secAccs);
		// A new CheckComboBoxModel is built over the combo and initialised after the items are
		// set.
		CheckComboBoxModel<SubSecAccount> checkComboBoxModel = new CheckComboBoxModel<SubSecAccount>(checkSecAccnt);
		checkComboBoxModel.init();
	}
	
	private void onSecAccntChange() {
		// Runs on the pool, so the position and market-data queries do not block the FX thread.
		// Table updates are posted back with runLater.
		exe.execute(() -> {
			ObservableList<SubSecAccount> checkedItems = checkSecAccnt.getCheckModel().getCheckedItems();
			if (radioIn.isSelected()) {
				// The in mode has no source portfolio, so source positions are asked for with an
				// empty portfolio id. Other modes use the id of the selected source.
				listSrc = model.getPosition("", checkedItems);
			} else {
				String portName = cmbSrc.getSelectionModel().getSelectedItem();
				String id = model.getMapPort().get(portName).getId();
				listSrc = model.getPosition(id, checkedItems);
			}
			for (CcsPortfPosition po : listSrc) {
				po.setTransferCount(po.getCanVol());
			}
			// 获取行情
			List<RefItem> refList = new ArrayList<>();
			RefItem ref;
			for (CcsPortfPosition position : listSrc) {
				// For the SHSC and SZSC markets the reference key is the security type plus the
				// market. For example, STOCK and SHSC give STOCKSHSC, one of the categories loaded
				// for code suggestions.
				if("SHSC".equals(position.getMarket().getRaw()) || "SZSC".equals(position.getMarket().getRaw())){
					ref = refMng.getItem(position.getSecType()+position.getMarket().getRaw(),position.getMarket().getRaw(),position.getSecId());
				}else{
					ref = refMng.getItem(position.getSecType(), position.getMarket().getRaw(), position.getSecId());
				}
				// Only references that have no market info yet are collected, so a single query
				// fetches the missing quotes.
				if (ref != null && mktMng.getInfo(ref) == null) {
					refList.add(ref);
				}
			}
			mktMng.query(refList, new Gears());
			for (CcsPortfPosition position : listSrc) {
				position.setTransferCount(position.getCanVol());
				
				if("SHSC".equals(position.getMarket().getRaw()) || "SZSC".equals(position.getMarket().getRaw())){
					ref = refMng.getItem(position.getSecType()+position.getMarket().getRaw(),position.getMarket().getRaw(),position.getSecId());
				}else{
					ref = refMng.getItem(position.getSecType(), position.getMarket().getRaw(), position.getSecId());
				}
				if (ref != null && mktMng.getInfo(ref) != null) {
					// A positive current price is used. Otherwise the close price is used, for
					// example when no trade has happened yet.
					if(mktMng.getInfo(ref).getNowPrice() > 0) {
						position.setPriceNow(mktMng.getInfo(ref).getNowPrice());
					}else {
						position.setPriceNow(mktMng.getInfo(ref).getClosePrice());
					}
				}
			}
			Platform.runLater(()->{
				mxListSrc.update(listSrc,pdSrc);
				
				// Each visible row starts with its full available volume and unselected, before
				// sorting by security id.
				for(CcsPortfPosition po : mxListSrc.getList()) {
					po.setTransferCount(po.getCanVol());
					po.setSelected(false);
				}
				Collections.sort(mxListSrc.getList(),(o1,o2)->o1.getSecId().compareTo(o2.getSecId()));
				tableSrc.sort();
				tableSrc.refresh();
			});
			// The out mode has no destination portfolio, so destination positions use an empty id.
			// With no known destination, the task ends and the destination table keeps its old
			// rows.
			if (radioOut.isSelected()) {
				listDst = model.getPosition("", checkedItems);
			} else {
				String portName = cmbDest.getSelectionModel().getSelectedItem();
				if(portName == null || model.getMapPort().get(portName) == null)return;
				String id = model.getMapPort().get(portName).getId();
				listDst = model.getPosition(id, checkedItems);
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
	 * Caps a committed count at the row's available volume. With canVol 500, an entry of 800
	 * commits 500, while 300 commits 300 unchanged.
	 */
	private class WeightCell extends EditTableCell<CcsPortfPosition> {
		WeightCell(int scale) {
			super(scale);
		}
		@Override
		public void commitEdit(Number newValue) {
			CcsPortfPosition po = this.getTableRow().getItem();
			// A cell with no row item cannot be checked against a volume, so it shows an error and
			// commits nothing.
			if(po == null) {
				alert.alert(Alert.AlertType.ERROR, "获取行记录为空");
				return;
			}
			long newVal = po.getCanVol();
			// When not editing and the value changed, the cell fires the commit event itself with
			// the capped value, so the column handlers see the same number the cell stores.
			if (!isEditing() && !newValue.equals(getItem())) {
				
				TableView<CcsPortfPosition> table = getTableView();
				if (table != null) {
					TableColumn<CcsPortfPosition, Number> col = getTableColumn();
					if(newValue.intValue() > newVal) {
						TableColumn.CellEditEvent<CcsPortfPosition, Number> event = new TableColumn.CellEditEvent<>(table,
								new TablePosition<CcsPortfPosition, Number>(table, getIndex(), col), TableColumn
									.<CcsPortfPosition, Number>editCommitEvent(), newVal);
						Event.fireEvent(col, event);
					}
					else {
						TableColumn.CellEditEvent<CcsPortfPosition, Number> event = new TableColumn.CellEditEvent<>(table,
								new TablePosition<CcsPortfPosition, Number>(table, getIndex(), col), TableColumn
									.<CcsPortfPosition, Number>editCommitEvent(), newValue);
						Event.fireEvent(col, event);
					}
				}
			}
			if(newValue.intValue() > newVal) {
				super.commitEdit(newVal);
			}
			else {
				super.commitEdit(newValue);
			}
		}
	}
	/**
	 * Shows and edits the price with one more decimal than the security's reference scale, or 3
	 * decimals when no reference is found. For example, a scale of 2 shows 10.125.
	 */
	private class PriceCell extends TextFieldTableCell<CcsPortfPosition, Number>{
	    protected TextField textField;
	    protected List<ChangeListener<String>> listLstns=new LinkedList<>();
	    private NumberConvert cvt= new NumberConvert();
	    private DoubleFilter df = new DoubleFilter(true,8,3);
	    RefItem refItem;
	    /**
	     * Leaving the editor commits its text as a double, so a focus change counts as confirming
	     * the edit.
	     */
	    protected ChangeListener<Boolean> lstnFocus=(ob,old,now)->{
	    	if (!now && textField!=null) {
	    		commitEdit(Double.valueOf(textField.getText()));
		    }
	    };
	    {
	    	// Installs the scaled converter for this cell.
	    	setConverter(cvt);
	    }
	    @Override
	    public void updateItem(Number item,boolean empty) {
	    	super.updateItem(item, empty);
	    	if (!empty) {
	    		// Rows not yet attached to an item keep the text set by the base class.
	    		if(this.getTableRow() == null || this.getTableRow().getItem() == null){
	    			return;
	    		}
	    		CcsPortfPosition order = CcsPortfPosition.class.cast(this.getTableRow().getItem());
	    		if("SHSC".equals(order.getMarket().getRaw()) || "SZSC".equals(order.getMarket().getRaw())){
	    			refItem = refMng.getItem(order.getSecType()+order.getMarket().getRaw(),order.getMarket().getRaw(),order.getSecId());
	    		}else{
	    			refItem = refMng.getItem(order.getSecType(), order.getMarket().getRaw(), order.getSecId());
	    		}
	    		int scale = 3;
	    		if (refItem != null) {
	    			scale = refItem.getScale() + 1;
	    		}
	    		cvt.setScale(scale);
	    		df.setScale(scale);
	    		System.err.println(scale+ " "+item.doubleValue());
	    		setText(StringUtils.toStr(item.doubleValue(), scale));
		    }
	    }
	    @Override
	    public void startEdit() {
	    	super.startEdit();
	        try {
	            // Reads the private textField declared by EditTableCell's superclass through
	            // reflection, then attaches the focus commit, the decimal filter and any extra
	            // listeners to it. Errors are logged and editing continues without these
	            // additions.
	            Field field=EditTableCell.class.getSuperclass().getDeclaredField("textField");
	            field.setAccessible(true);
	        	this.textField=(TextField) field.get(this);
	        	if (textField!=null) {
		        	this.textField.focusedProperty().addListener(lstnFocus);
		        	this.textField.setTextFormatter(new TextFormatter<Object>(this.df));
		        	for (ChangeListener<String> lstn:this.listLstns) this.textField.textProperty().addListener(lstn);
		        	if(this.getTableRow() == null || this.getTableRow().getItem() == null){
		    			return;
		    		}
	        		// On each edit the scale is worked out again from reference data. Text with
	        		// more decimals than the scale is rewritten through StringUtils.toStr at that
	        		// scale.
	        		textField.textProperty().addListener((ob,old,now)->{
	        			CcsPortfPosition order = CcsPortfPosition.class.cast(this.getTableRow().getItem());
	        			if("SHSC".equals(order.getMarket().getRaw()) || "SZSC".equals(order.getMarket().getRaw())){
	        				refItem = refMng.getItem(order.getSecType()+order.getMarket().getRaw(),order.getMarket().getRaw(),order.getSecId());
		    			}else{
		    				refItem = refMng.getItem(order.getSecType(), order.getMarket().getRaw(), order.getSecId());
		    			}
		    			int scale = (refItem==null)?3:refItem.getScale()+1;
		    			cvt.setScale(scale);
		    			df.setScale(scale);
		    			if(!"".equals(now) && !StringUtils.isDouble(now, scale)) {
		    				((StringProperty)ob).setValue(StringUtils.toStr(Double.parseDouble(now),scale));	
		    			}
	        		});
		        }
	        } catch (Exception e) {
	            logger.error(e,e);
	        }
	    }
	    @Override
	    public void commitEdit(Number newValue) {
	        if (!isEditing() && !newValue.equals(getItem())) {
	            TableView<CcsPortfPosition> table = getTableView();
	            CcsPortfPosition position = this.getTableRow().getItem();
	            // A changed price also marks its row as selected, so the edited row takes part in
	            // the next transfer.
	            position.setSelected(true);
	            if (table != null) {
	                TableColumn<CcsPortfPosition, Number> col = getTableColumn();
	                TableColumn.CellEditEvent<CcsPortfPosition, Number> event = new TableColumn.CellEditEvent<>(table, new TablePosition<>(table,
	                        getIndex(), col), TableColumn.<CcsPortfPosition, Number>editCommitEvent(), newValue);
	                Event.fireEvent(col, event);
	            }
	        }
	        super.commitEdit(newValue);
	    }
	}
	private class FormatCell<S> extends TableCell<S, String> {
		public FormatCell() {
		}
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Shareholder codes show only the part before the first underscore; a code with no
				// underscore is shown whole.
				if(item != null && item.indexOf('_')>=0) {
					setText(item.substring(0,item.indexOf('_')));
				} else {
					setText(item);
				}
			} else {
				// Empty cells are set to blank, so reused cells do not keep text from an earlier
				// row.
				setText("");
			}
		}
	}
	/**
	 * Formats numbers at a scale set by PriceCell.
	 */
	private class NumberConvert extends NumberCvt {
		private Integer scale;
		public NumberConvert() {
			super();
		}
		@Override
		public String toString(Number num) {
			// Returns an empty string until a scale has been set, or when the number is null.
			return (num!=null && scale!=null)?StringUtils.toStr(num.doubleValue(),scale):"";
		}
		public void setScale(int scale) {
			this.scale = scale;
		}
		
	}
}
