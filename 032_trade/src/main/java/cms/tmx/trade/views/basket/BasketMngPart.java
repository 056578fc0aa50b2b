/*
 * Drives a JavaFX screen for managing baskets, which are named lists of securities, each with a
 * count, a buy/sell side, a relative weight and a price. The upper table shows baskets from
 * BasketMngModel. Selecting one queries its items on the executor, and the change notices from
 * BasketItemModel refill the item table on the FX thread. Items come from a code field with
 * auto-completion over the reference data, or from an imported Excel file. Any edit clears the
 * basket's unModified flag, which drives the save button and triggers a save prompt when the user
 * switches baskets. Absolute weights are recomputed within each side group, and export writes the
 * item table to an .xls file through POI.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.utils.ImportExcel;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.trade.models.basket.BasketItemModel;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.trade.utils.TradeUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.util.converter.DefaultStringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 *  组合管理界面类
 */
public class BasketMngPart extends MxPart {
	
	/**
	 * Item rows of the selected basket; the table shows mxSecList, which lstnSecModel refills from
	 * secModel.
	 */
	@FXML
	private TableView<BasketItem> tableSecurity;
	/**
	 * Basket rows; a change of selection runs onBskChange, which saves or discards pending edits
	 * and loads the new basket's items.
	 */
	@FXML
	private TableView<Basket> tableBasket;
	/**
	 * Shows each row's 1-based position, computed with indexOf in createStockTableView.
	 */
	@FXML
	private TableColumn<String, String> colIndex;
	@FXML
	private TextField txtCode;
	@FXML
	private Button btnAddSec;
	@FXML
	private Button impBaskt;
	@FXML
	private Button expBaskt;
	@FXML
	private TableColumn<BasketItem, Number> colCount;
	@FXML
	private TableColumn<BasketItem, String> colUnit;
	@FXML
	private TableColumn<BasketItem, Number> colWeight;
	@FXML
	private TableColumn<BasketItem, Number> colAbsWeight;
	@FXML
	private TableColumn<BasketItem, Number> colPrice;
	@FXML
	private TableColumn<BasketItem, MxNode> colMarket;
	@FXML
	private TableColumn<BasketItem, String> colSecId;
	@FXML
	private TableColumn<BasketItem, String> colSecName;
	/**
	 * Cell value is a per-row delete button built by deleteBasket.
	 */
	@FXML
	private TableColumn<Basket, Button> colDelBsk;
	/**
	 * Cell value is a per-row copy button built by copyBsk.
	 */
	@FXML
	private TableColumn<Basket, Button> colCopyBsk;
	@FXML
	private TableColumn<BasketItem, Button> colDel;
	@FXML
	private TableColumn<Basket, String> colBskName;
	/**
	 * Cell value is a per-row ComboBox built by setCombobox, bound both ways to the item's side.
	 */
	@FXML
	private TableColumn<BasketItem, ComboBox<MxNode>> colBs;
	@FXML
	private Button btnSave;
	
	@Inject
	private BasketMngModel model;
	@Inject
	private BasketItemModel secModel;
	@Inject
	private MObjFactory of;
	@Inject
	protected DialogFactory df;
	@Inject
	private MxAlert alert;
	/**
	 * Runs model queries off the FX thread; their results return through the changed-property
	 * listeners, which move back onto the FX thread with Platform.runLater.
	 */
	@Inject
	private ExecutorService exe;
	
	private static final Logger logger = LogManager.getLogger(BasketMngPart.class);
	/**
	 * Backing list of tableBasket, refilled from model.getList() with the model's temporary basket
	 * taken out.
	 */
	private MxList<Basket> mxList = new MxList<Basket>();
	private MxList<BasketItem> mxSecList = new MxList<BasketItem>();
	/**
	 * All reference items loaded by initRefItem; appended to, so lstnRefItem clears it before each
	 * reload.
	 */
	private List<RefItem> refList = new LinkedList<>();
	/**
	 * Reference items keyed by "market,code"; import uses it to check that a row exists and to
	 * find the price scale.
	 */
	private Map<String, RefItem> mapItem = new ConcurrentHashMap<>();
	
	/**
	 * Basket to select on the next lstnModel run; set by create, copy and rename-rollback together
	 * with isNew, which lstnModel resets after one use.
	 */
	private Basket newBsk = null;
	private boolean isNew = false;
	private SecConverter secCvt;
	private SecSuggest spCode = new SecSuggest();
	
	@Inject
	private IRefDataMng refMng;
	/**
	 * Per-side sums of relative weight, shared between changeWeight and listenWeight as the
	 * divisor for absolute weights.
	 */
	private double noWeight;
	private double buyWeight;
	private double sellWeight;
	/**
	 * Suffix counter for default basket names; it keeps growing across calls to newBasket.
	 */
	private int addBasketNum = 1;
	/**
	 * Suffix counter for copy names; copyBasket resets it to 1 on every copy.
	 */
	private int copyBasketNum = 1;
	
	/**
	 * Set from inside a forEach lambda, which cannot assign a local, so it lives as a field.
	 */
	private boolean sameName;
	
	private final String UN_SAVED = "当前篮子有修改，是否保存";
	private final String SAVE = "保存";
	private final String UN_SAVE = "不保存";
	private final String CONFIRM_DELETE_BSK = "是否确定删除篮子";
	private final String CONFIRM_DELETE_SEC = "是否确定删除成份股";
	private final String XLSX = ".xlsx";
	private final String XLS = ".xls";
	private static final String INVALID_CODE = "无效代码";
	private static final String DELIMITER = ",";
	
	/*模型数据监听*/
	private InvalidationListener lstnModel =
			observable -> Platform.runLater(() -> {
				// Order matters: refill and drop the temporary basket first, so that newBsk is
				// already among the table items when it is selected below.
				mxList.update(model.getList());
				mxList.remove(model.getTemporaryBasket());
				tableBasket.sort();
				tableBasket.refresh();
				if(isNew) {
					tableBasket.getSelectionModel().select(newBsk);
					isNew = false;
				}
	});
	
	/*模型的监听*/
	private InvalidationListener lstnSecModel =
			observable -> Platform.runLater(() -> {
				// The count label reads the selected basket's own list size, not the size of
				// secModel's list.
				mxSecList.update(secModel.getSecList());
				this.labSelectedBskName.setText(getSelectedBasket().getName());
				this.labSelectedBskCount.setText(new StringBuilder("总计 ")
						.append(getSelectedBasket().getList().size())
						.append("条").toString());
				tableSecurity.sort();
				tableSecurity.refresh();
	});
	
	/*refitem监听*/
	private InvalidationListener lstnRefItem = 
			observable -> {
				// Clearing all three caches first stops initRefItem's addAll and
				// addPossibleSuggestions from piling up duplicates; this runs on the notifying
				// thread with no runLater.
				refList.clear();
				mapItem.clear();
				spCode.clearSuggestions();
				initRefItem();
	};
	
	@FXML
	public void initialize() {
		// Stays disabled until a basket is selected; onBskChange then binds it to that basket's
		// unModified flag.
		btnSave.setDisable(true);
		model.changedProperty().addListener(lstnModel);
		secModel.changedProperty().addListener(lstnSecModel);
		createBasketTableView();
		createStockTableView();
		// Done directly because lstnModel only reacts to later changes.
		mxList.update(model.getList());
		mxList.remove(model.getTemporaryBasket());
		
		initTxtCode();
		// Registered after initTxtCode's first load, so later reference-data changes trigger a
		// full reload.
		refMng.changedProperty().addListener(lstnRefItem);
		btnSave.setOnAction(event -> save(getSelectedBasket(), true));
		btnAddSec.setOnMouseClicked(event -> addStock(txtCode.getText()));
		List<Basket> bList = model.getList();
		// Selecting the first basket fires onBskChange, which queries its items and binds the save
		// button.
		if (!bList.isEmpty()) {
			tableBasket.getSelectionModel().select(bList.get(0));
		}
		
	}
	
	/**
	 * 界面关闭事件
	 */
	@PreDestroy
	private void close() {
		// Detaches every listener added in initialize, so the models stop calling into this part
		// once it is closed.
		refMng.changedProperty().removeListener(lstnRefItem);
		model.changedProperty().removeListener(lstnModel);
		secModel.changedProperty().removeListener(lstnSecModel);
	}
	
	/* 获取当前选中行的篮子*/
	private Basket getSelectedBasket() {
		return tableBasket.getSelectionModel().getSelectedItem();
	}
	
	/*代码输入框输入事件*/
	private void initTxtCode() {
		// The code below expects the chosen RefItem in txtCode's user data; it reads it from there
		// to fill the name label and to build items.
		secCvt = of.create(SecConverter.class);
		initRefItem();
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty()
		.addListener((ChangeListener<String>) (observable,oldValue,newValue)
				-> onSecurityChange(newValue));
		txtCode.focusedProperty().addListener((observable, oldValue, newValue)
				-> loseFocus(newValue));
		// Accepts only ASCII letters and digits; the pattern and 6 are passed to SecFilter.
		txtCode.setTextFormatter(new TextFormatter<SecFilter>(new SecFilter("[A-Za-z0-9]*", 6)));
		txtCode.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				addStock(txtCode.getText());
			}
		});
	}
	
	/**
	 * 初始化证券数据
	 */
	private void initRefItem() {
		// Loads stock, fund, bond and the two SC types in one call; the results are appended to
		// refList.
		Collection<RefItem> items = refMng.getItems("STOCK", "FUND", "BOND", "STOCKSHSC", "STOCKSZSC");
		refList.addAll(items);
		spCode.addPossibleSuggestions(refList);
		for (RefItem item : refList) {
			// Key example: market "XSHE", code "000001" gives "XSHE,000001"; when two items share
			// a key, the first one seen is kept.
			String key = String.join(DELIMITER, item.getMarket(), item.getCode());
			RefItem ref = mapItem.get(key);
			if (ref == null) {
				mapItem.put(key, item);
			}
		}
	}
	
	/**
	 * 代码输入框状态改变处理事件
	 * @param newText 证券代码名字
	 */
	protected void onSecurityChange(String newText) {
		// Later steps overwrite earlier ones: a matching name first, then the invalid-code text
		// once 6 or more characters have no named match, then blank when the field is empty. For
		// example, 5 unmatched characters leave the label unchanged.
		RefItem ref = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			ref = RefItem.class.cast(obj);
		}
		if (ref != null) {
			labName.setText(ref.getName());
		}
		if (newText.length() >= 6 && (ref == null || "".equals(ref.getName()))) {
			labName.setText(INVALID_CODE);
		}
		if (txtCode.getText().length() == 0) {
			labName.setText("");
		}
	}
	
	@FXML
	private Label labName;
	@FXML
	private Label labSelectedBskName;
	@FXML
	private Label labSelectedBskCount;
	/*
	 * 失去焦点事件处理函数
	 */
	private void loseFocus(Boolean val) {
		// Acts only when focus is lost and the field is not empty; then it flags the code as
		// invalid if no named RefItem is attached.
		RefItem ref;
		if (!val && txtCode.getText().length() > 0) {
			ref = null;
			Object obj = txtCode.getUserData();
			if (obj instanceof RefItem) {
				ref = RefItem.class.cast(obj);
			}
			if(ref == null || "".equals(ref.getName())) {
				labName.setText(INVALID_CODE);
			}
		}	
	}
	
	/**
	 * 添加成份股处理事件
	 * @param strStock 证券代码名字
	 */
	private void addStock(String strStock) {
		// Flow: require a selected basket, build the item from the attached RefItem, reject
		// unknown or duplicate codes, add it with default values, recompute weights and notify.
		if (getSelectedBasket() == null) {
			this.alert.alert(AlertType.WARNING, "请选择篮子");
			return;
		}
		if (strStock == null || "".equals(strStock.trim())) {
			return;
		}
		RefItem ref = null;
		BasketItem basketItem = new BasketItem();
		Object obj = txtCode.getUserData();
		// The id comes from the argument even when no RefItem matches; the market and name checks
		// below then reject such an item.
		basketItem.setSecurityId(strStock);
		if (obj instanceof RefItem) {
			ref = RefItem.class.cast(obj);
			// Copies the RefItem fields only when the field text equals its code, so a RefItem
			// left over from an earlier pick cannot fill in data for a different code.
			if (txtCode.getText().equals(ref.getCode())) {
				basketItem.getMarket().setRaw(ref.getMarket());
				basketItem.setSecurityName(ref.getName());
				basketItem.setSecurityType(ref.getType());
				basketItem.setUnit(TradeUtils.getUnitBySecTypeAndMarket(
						basketItem.getSecurityType(), basketItem.getMarket().getRaw())
					);
			}
		}
		if(StringUtils.isEmpty(basketItem.getMarket().getValue())
				||StringUtils.isEmpty(basketItem.getSecurityName())) {
			alert.alert(AlertType.ERROR, "证券代码不合法或行情不正常");
			return;
		}
		// Duplicates are matched on code, market and security type together.
		if (getItem(strStock, basketItem.getMarket().getRaw(), basketItem.getSecurityType()) != null) {
			this.alert.alert(AlertType.WARNING, "不允许添加重复成份股");
			txtCode.setText("");
			labName.setText("");
			return;
		}
		
		/*设置默认数量*/
		boolean isStar = ref != null && ref.getCode().startsWith("688");
		final boolean isHk = ref != null && ("SHSC".equals(ref.getMarket()) || "SZSC".equals(ref.getMarket())) ;
			// Defaults: count 100, side "0" (shown blank on copy and export), weight 1, and id
			// equal to the new 1-based list position.
			basketItem.setCount(100);
			basketItem.getBs().setRaw("0");
			basketItem.setWeight(1);
			basketItem.setId(secModel.getSecList().size()+1);
			secModel.getSecList().add(basketItem);
			// Weights are recomputed before secModel.changed() so that the refreshed table already
			// shows the new absolute weights.
			changeWeight();
			secModel.changed();
			getSelectedBasket().setUnModified(false);
			txtCode.setText("");
			labName.setText("");
			// The count is changed after the add; the count column reads the item's property, so
			// the cell picks up the new value.
			if (isStar) {
				basketItem.setCount(200);
				this.alert.alert(AlertType.INFORMATION, "您添加的是科创板股票，根据科创板最小交易数量为200股的规定，默认样本数量为200，"
						+ "您可以手工调整样本数量");
			}
			if (isHk) {
				basketItem.setCount(ref.getBuyUnit());
				this.alert.alert(AlertType.INFORMATION, new StringBuilder("您添加的是港股通股票，根据当前股票最小交易数量为")
						.append(ref.getBuyUnit())
						.append("股的规定，默认样本数量为").append(ref.getBuyUnit())
						.append("，您可以手工调整样本数量").toString());
			}
			
	 }
	 
	/**
	 * 找包含代码 市场别 类型的股票
	 * @param code 代码
	 * @param market 市场别
	 * @param type 类型
	 * @return 篮子股票
	 */
	public BasketItem getItem(String code, String market, String type) {
		// Linear scan that returns the first item matching code, market and type, or null.
		for (BasketItem item : secModel.getSecList()) {
			if (item.getSecurityId().equals(code)
					&& item.getMarket().getRaw().equals(market)
					&& type.equals(item.getSecurityType())) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * 设置相对权重
	 */
	public void changeWeight() {
		// Two passes: first sum the relative weights per side group ("49", "50", everything else),
		// then set abs = round(weight*10000)/(sum*100). Example: buy weights 1 and 3 give sum 4,
		// so the results are 10000/400 = 25 and 30000/400 = 75. A group whose sum is 0 keeps its
		// old absolute weights.
		noWeight = 0;
		buyWeight = 0;
		sellWeight = 0;
		secModel.getSecList().forEach(item -> {
			switch (item.getBs().getRaw()) {
				case "49":
					buyWeight += item.getWeight();
					break;
				case "50":
					sellWeight += item.getWeight();
					break;
				default:
					noWeight += item.getWeight();
					break;
			}
		});
		secModel.getSecList().forEach(item -> {
			switch (item.getBs().getRaw()) {
			case "49":
				if (buyWeight != 0 ) {
					double abs = Math.round(item.getWeight()*10000) / ((buyWeight*100));
					item.setAbsWeight(abs);
				}
				break;
			case "50":
				if (sellWeight != 0) {
					double abs = Math.round(item.getWeight()*10000)/((sellWeight*100));
					item.setAbsWeight(abs);
				}
				break;
			default :
				if (noWeight != 0) {
					double abs = Math.round(item.getWeight()*10000)/((noWeight*100));
					item.setAbsWeight(abs);
				}
			}
			
			// Listeners on weight and side make any later edit recompute every absolute weight
			// through listenWeight.
			item.weightProperty().addListener(observable -> listenWeight(secModel.getSecList()));
			item.bsProperty().addListener((InvalidationListener) observable -> {listenWeight(secModel.getSecList());});
		
		});
	}
	
	
	/**
	 * 监听权重和买卖方向的变化
	 * @param list 篮子股票
	 */
	private void listenWeight(List<BasketItem> list) {
		// Same calculation as changeWeight, but a group whose sum is 0 sets its absolute weights
		// to 0, and no listeners are added. Example: every sell item set to weight 0 gives
		// sellWeight 0, so each sell item shows 0.
		noWeight = 0;
		buyWeight = 0;
		sellWeight = 0;
		list.forEach(item -> {
			switch (item.getBs().getRaw()) {
				case "49":
					buyWeight += item.getWeight();
					break;
				case "50":
					sellWeight += item.getWeight();
					break;
				default:
					noWeight += item.getWeight();
					break;
			}
		});
		list.forEach(item -> {
			switch (item.getBs().getRaw()) {
				case "49":
					if (buyWeight != 0) {
						double abs = Math.round(item.getWeight()*10000)/((buyWeight *100));
						item.setAbsWeight(abs);
					} else {
						item.setAbsWeight(0);
					}
					break;
				case "50":
					if (sellWeight != 0) {
						double abs = Math.round(item.getWeight()*10000)/((sellWeight *100));
						item.setAbsWeight(abs);
					}else {
						item.setAbsWeight(0);
					}
					break;
				default :
					if (noWeight != 0) {
						double abs = Math.round(item.getWeight()*10000)/((noWeight*100));
						item.setAbsWeight(abs);
					}else {
						item.setAbsWeight(0);
					}
					break;
			}	
		});
	}
	
	/**
	 * 创建篮子
	 */
	@FXML
	public void newBasket() {
		try {
			Basket basket = new Basket();
			// Example: with addBasketNum at 1 the name ends in 1 and the counter becomes 2; if a
			// basket already has that name, the suffix becomes 2 and the counter 3. The list is
			// checked in a single pass.
			name = new StringBuilder("自定义篮子").append(addBasketNum++);
			List<Basket> bList = model.getList();
			bList.forEach((each) -> {
				if (name.toString().equals(each.getName())) {
					name = new StringBuilder("自定义篮子").append(addBasketNum++);
				}
			});
			basket.setName(name.toString());
			// isNew makes lstnModel select the created basket once the model sends its change
			// notice.
			newBsk = model.createBasket(basket);
			isNew = true;
		} catch (MException e) {
			
			// The error is shown through runLater, so the alert goes up on the FX thread.
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, "自定义篮子失败");
				logger.error(new StringBuilder("自定义篮子篮子失败")
						.append(e.getMessage())
						.toString(),e);
			});
		}
	}
	
	/**
	 * 创建篮子列表
	 */
	private void createBasketTableView() {
		tableBasket.setEditable(true);
		colBskName.setCellFactory(column -> {
			return new MxEditTableCell<>();
		});
		colBskName.setCellValueFactory(data -> data.getValue().nameProperty());
		colBskName.setEditable(true);
		// A new button is built each time the table asks for the cell value.
		colDelBsk.setCellValueFactory(data -> deleteBasket(data));
		colCopyBsk.setCellValueFactory(data -> copyBsk(data));
		tableBasket.setItems(mxList.getList());
		tableBasket.setPlaceholder(new Label());
		tableBasket.getSelectionModel().selectedItemProperty()
		.addListener((ChangeListener<Basket>) (observable, oldValue, newValue)
				-> onBskChange(oldValue, newValue));
		// Name edits: an empty name shows an error, a name of 20 or more chars is dropped without
		// a message, a duplicate is rolled back to the old name, and any other name is saved
		// through model.update.
		colBskName.addEventHandler(TableColumn.<Basket, String>editCommitEvent(), event -> {
			String newValue = event.getNewValue().toString().trim();
			String oldValue = event.getOldValue().toString();
			Basket bskt = event.getRowValue();
			// The exception is thrown and caught on the spot only to carry the message to the
			// alert and the log.
			if (newValue.chars().count() == 0) {
				try {
					throw new MException(0,"篮子名称不能为空");
				} catch (MException e) {
					Platform.runLater(() -> {
						alert.alert(AlertType.ERROR, e.getMessage());
						logger.error(e.getMessage(), e);
					});
					return;
				}
			}
			if (bskt == null || newValue.chars().count() <= 0
					|| newValue.chars().count() >= 20) {
				return;
			}
			List<Basket> bList = model.getList();
			sameName = false;
			bList.forEach((each) -> {
				// The identity test lets a basket keep its own current name.
				if (newValue.equals(each.getName()) && bskt != each) {
					try {
						sameName = true;
						throw new MException(0,"篮子名称重复，请修改篮子名称");
					} catch (MException e) {
						Platform.runLater(() -> {
							alert.alert(AlertType.ERROR, e.getMessage());
							logger.error(e.getMessage(), e);
							try {
								// Restores the old name and marks the basket for reselection, so
								// it stays selected once the model update comes back.
								bskt.setName(oldValue);
								newBsk = bskt;
								isNew = true;
								model.update(bskt);
							} catch (MException e1) {
								alert.alert(AlertType.ERROR, e.getMessage());
								logger.error(e.getMessage(), e);
							}
						});
					}
				}
			});
			if (!sameName) {
				try {
					bskt.setName(newValue);
					model.update(bskt);
				} catch (MException e) {
					// On a failed update the in-memory name goes back to the old value, so the
					// table does not show a name that was never stored.
					bskt.setName(oldValue);
					Platform.runLater(() -> {
						alert.alert(AlertType.ERROR, e.getMessage());
						logger.error(e.getMessage(), e);
					});
				}
		
			}
		}); 
	}
		
	/*篮子切换点击时的处理事件
	 *@param oldBsk ，newBsk 是选中的
	 */
	private void onBskChange(Basket oldBsk, Basket newBsk) {
		// Asks whether to save the old basket's edits; its flag is reset whichever button is
		// chosen, so discarded edits do not prompt again.
		if (oldBsk != null) {
			if(!oldBsk.isUnModified()) {
				// save writes whatever secModel's list holds, and that list still holds the old
				// basket's items here, because the query for the new basket is started afterwards.
				if (alert.alert(AlertType.CONFIRMATION, UN_SAVED, SAVE, UN_SAVE)) {
					save(oldBsk, false);
				} 
				oldBsk.setUnModified(true);
			}
		}
		if (newBsk != null) {
			exe.execute(() -> {
				try {
					secModel.queryItems(newBsk);
				} catch (MException e) {
					logger.error("查询成份股失败", e);
				}
			});	
		}
		// With nothing selected, both the table and mxSecList are cleared, so no rows from the
		// earlier basket remain.
		if (getSelectedBasket() == null) {
			tableSecurity.getItems().clear();
			mxSecList.clear();
			return;
		}
		if (oldBsk != null) {
			// Passes the old and the new unModified properties to MxBindings so that the save
			// button follows the new basket; the first selection binds directly.
			MxBindings.bindBidirectionalBoolean(btnSave.disableProperty(),
					oldBsk.unModifiedProperty(),
					getSelectedBasket().unModifiedProperty());
		} else {
			btnSave.disableProperty().bindBidirectional(
					getSelectedBasket().unModifiedProperty());
		}
	}
			
	private void createStockTableView() {
		tableSecurity.setPlaceholder(new Label());
		tableSecurity.setItems(mxSecList.getList());
		// Example: the third item in the table shows "3".
		colIndex.setCellValueFactory(data -> new ReadOnlyStringWrapper(String.valueOf(tableSecurity.getItems().indexOf(data.getValue())+1)));
		colSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		colSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
		colBs.setCellValueFactory(data -> setCombobox(data));
		colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		colPrice.setCellFactory(column -> {
		    return new PriceCell();
		});
		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		colAbsWeight.setCellValueFactory(data -> data.getValue().absWeightProperty());
		colAbsWeight.setCellFactory(column -> {return new AbsWeightCell();});
		colCount.setCellValueFactory(data -> data.getValue().countProperty());
		colCount.setCellFactory(column -> {return new NumberCell(0);});
		colWeight.setCellValueFactory(data -> data.getValue().weightProperty());
		// Passes 0 to NumberCell (above) and 4 to Weight as their EditTableCell argument.
		colWeight.setCellFactory(column -> {return new Weight(4);});
		colDel.setCellValueFactory(data -> deleteBtn(data));
		tableSecurity.setEditable(true);
		// The weight, count and price commit handlers mark the basket as modified only when the
		// committed value differs from the old one.
		colWeight.addEventHandler(TableColumn.<BasketItem, Number>editCommitEvent(),
				event -> {
					double newValue = (Double) (event)
							.getNewValue();
					double oldValue = (Double) (event)
							.getOldValue();
					if (newValue != oldValue) {
						getSelectedBasket().setUnModified(false);
					}
				});
		colCount.addEventHandler(TableColumn.<BasketItem, Number>editCommitEvent(),
				event -> {
					// Count values go through toString and parseDouble, so any Number subtype
					// compares as a long.
					long newValue = (long) Double.parseDouble(event
							.getNewValue().toString());
					long oldValue = (long) Double.parseDouble(event
							.getOldValue().toString());
					if (newValue != oldValue) {
						getSelectedBasket().setUnModified(false);
					}
				});
		colPrice.addEventHandler(TableColumn.<BasketItem, Number>editCommitEvent(),
				event -> {
					double newValue = (Double) (event)
							.getNewValue();
					double oldValue = (Double) (event)
							.getOldValue();
					if (newValue != oldValue) {
						getSelectedBasket().setUnModified(false);
					}
				});
	}
	
	/*保存篮子内容*/
	private void save(Basket bsk, boolean isOld) {	
		// Rejects mixed setups: either every side is "0" or none is, and either every price is 0
		// or none is. Example: 3 items with one side "0" gives undefinedCount 1, which is not 3,
		// so a warning is shown.
		try {
			if (bsk == null) {
				this.alert.alert(AlertType.WARNING, "请选择篮子");
				return;
			}
			int undefinedCount = 0;
			int priceCount = 0;
			for (BasketItem item : secModel.getSecList()) {
				if ("0".equals(item.getBs().getRaw())) {
					undefinedCount++;
				}
				if (item.getPrice() == 0) {
					priceCount++;
				}
			}
			if (undefinedCount > 0 && undefinedCount != secModel.getSecList().size()) { 
				this.alert.alert(AlertType.WARNING, "成份股买卖方向请全部限定或全部不限定");
				return;
			}
			if (priceCount > 0 && priceCount != secModel.getSecList().size()) { 
				this.alert.alert(AlertType.WARNING, "指定价格交易模式需指定全部品种价格");
				return;
			}
			// Stores secModel's current list under bsk and then notifies the basket model.
			secModel.updateItems(bsk, secModel.getSecList());
			model.changed();
			for (Basket basket : model.getList()) {
				if (bsk.getId().equals(basket.getId())) {
					exe.execute(() -> {
						try {
							secModel.queryItems(basket);
						} catch (MException e) {
							logger.error("查询成份股失败", e);
						}
					});
				}
			}
		
			// Cleared only after the update succeeds; the catch below sets the flag back to false
			// so the save button is enabled again.
			bsk.setUnModified(true);
			if (isOld) {
				exe.execute(()-> {
					try {
						secModel.queryItems(bsk);
					} catch (MException e) {
						logger.error("查询成份股失败", e);
					}
				});
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			bsk.setUnModified(false);
			logger.error(e.getMessage(), e);
		}	
	}
	
	/*刷新篮子*/
	@FXML
	public void refreshBsk() {
		// Only starts the query; lstnModel refreshes the table when the model reports the change.
		exe.execute(() -> {
			try {
				model.query();
			} catch (MException e) {
				logger.error("查询篮子失败", e);
			}
		});
	}
	
	/*拷贝股票*/
	@FXML
	public void copySec() {
		// Builds tab-separated text: one header row of column titles, then one row per item, with
		// a tab after each field before the newline.
		if (tableSecurity.getItems() == null) {
			this.alert.alert(AlertType.WARNING, "成份股为空");
			return;
		}
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(new StringBuilder(String.valueOf(colSecId.getText()))
				.append("\t")
				.append(colSecName.getText())
				.append("\t")
				.append(colMarket.getText())
				.append("\t")
				.append(colCount.getText())
				.append("\t")
				.append(colUnit.getText())
				.append("\t")
				.append(colBs.getText())
				.append("\t")
				.append(colWeight.getText())
				.append("\t")
				.append(colAbsWeight.getText())
				.append("\t")
				.append(colPrice.getText())
				.append("\t")
				.append('\n').toString());
		for (BasketItem item : tableSecurity.getItems()) {
			// Side codes are written as "buy", "sell" or blank.
			String side = item.getBs().getRaw();
			if ("49".equals(side)) {
				side = "buy";
			} else if ("50".equals(side)) {
				side = "sell";
			} else if ("0".equals(side)) {
				side = "";
			}
			clipboardString.append(new StringBuilder(String.valueOf(item.getSecurityId()))
					.append("\t")
					.append(item.getSecurityName())
					.append("\t")
					.append(item.getMarket().getRaw())
					.append("\t")
					.append(item.getCount())
					.append("\t")
					.append(item.getUnit())
					.append("\t")
					.append(side)
					.append("\t")
					.append(item.getWeight())
					.append("\t")
					.append(item.getAbsWeight())
					.append("\t")
					.append(item.getPrice())
					.append("\t")
					.append('\n').toString());
		}
		final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	
	}
	
	/*刷新成份股*/
	@FXML
	public void refreshSec() {
		// With no baskets listed, the refresh is only logged and no alert is shown.
		if (tableBasket.getItems().size() == 0) {
			logger.error("无篮子，不刷新成分股。");
			return;
		}
		if(getSelectedBasket() == null) {
			this.alert.alert(AlertType.WARNING, "请选择篮子");
			return;
		}
		exe.execute(() -> {
			try {
				secModel.queryItems(getSelectedBasket());
			} catch (MException e) {
				logger.error("查询成份股失败", e);
			}
		});
	}
	
	/*导出篮子*/
	@FXML
	public void exportBasket() {
		// Export needs a selected basket with no unsaved edits, so the file matches the stored
		// items.
		if (getSelectedBasket() == null) {
			this.alert.alert(AlertType.WARNING, "请选择篮子");
			return;
		}
		if (!getSelectedBasket().isUnModified()) {
			this.alert.alert(AlertType.WARNING, "请先保存篮子");
			return;
		}
		if (tableSecurity.getItems() == null) {
			this.alert.alert(AlertType.WARNING, "成份股为空");
			return;
		}
		try {
			// Passes columns 1 to size-2, which skips the first and the last table column.
			boolean isSuccess = writeMxNodeExcel(tableSecurity, getSelectedBasket().getName(), 1,
					tableSecurity.getColumns().size() -2);
			if(isSuccess) {
				this.alert.alert(AlertType.INFORMATION, "导出成功");	
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			this.alert.alert(AlertType.ERROR, e.getMessage());
		}
	}
	
	/**
	 * @param table 表格
	 * @param name  文件名
	 * @param from  起始列
	 * @param to    结束列
	 * @return      true:导出成功   false:未选择文件
	 * @throws Exception
	 */
	public static <T> boolean writeMxNodeExcel(TableView<T> table, String name, int from, int to) throws Exception {	
		// Builds the whole workbook before asking for a file, so cell errors show up before the
		// dialog opens. Returns false when the user cancels. Example: from=1 and to=9 give sheet
		// columns 0 to 8, with the header in row 0 and items from row 1.
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet spreadsheet = workbook.createSheet();
		HSSFRow row =null;	
		row = spreadsheet.createRow(0);
		HSSFCellStyle cellStyleText = workbook.createCellStyle();
		HSSFDataFormat format = workbook.createDataFormat();
		// Gives every exported column the "@" text format by default.
		cellStyleText.setDataFormat(format.getFormat("@"));
		for (int i = 0; i < to - from + 1; i++) {
			spreadsheet.setDefaultColumnStyle(i, cellStyleText);
		}
		for (int j = from; j < to + 1; j++) {
			row.createCell(j - from).setCellValue(table.getColumns().get(j).getText());
		}
		for (int i=1; i< table.getItems().size() + 1; i++){
			row = spreadsheet.createRow(i);
			for (int j=from; j < to + 1; j++){
				Object ob = table.getColumns().get(j).getCellData(i-1);
				// Any null cell stops the export with an exception.
				if (ob == null) {
					throw new Exception("表格不能有空白列");
				}
				// Matches exact classes, so values of any other class are written with toString.
				if (ob.getClass().equals(Button.class)){
					row.createCell(j - from).setCellValue(((Button) ob).getText());		
				} else if (ob.getClass().equals(ComboBox.class)){
					// A side ComboBox becomes "buy", "sell" or blank, the same as in copySec.
					String value = ((MxNode) ((ComboBox) ob).getValue()).getRaw();
					if ("49".equals(value)) {
						value = "buy";
					} else if ("50".equals(value)){
						value = "sell";
					} else if ("0".equals(value)) {
						value = "";
					}
					row.createCell(j - from).setCellValue(value);
				} else if (ob.getClass().equals(MxNode.class)){
					row.createCell(j - from).setCellValue(((MxNode) ob).getRaw());
				} else if (ob.getClass().equals(Double.class)) {
					row.createCell(j - from).setCellValue(((Double) ob).doubleValue());
				} else {
					row.createCell(j - from).setCellValue(ob.toString());
				}
			}
		}
		FileChooser chooser = new FileChooser();
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("excel files (*.xls)", ".xls");
		chooser.getExtensionFilters().add(filter);
		chooser.setInitialFileName(name);
		// Opens the save dialog without an owner window.
		File file = chooser.showSaveDialog(null);
		boolean isSuccess = false;
		FileOutputStream out = null;
		try {
			if (file != null) {
				out = new FileOutputStream(file);
			    workbook.write(out);
			    workbook.close();
			    isSuccess = true;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null) {
				out.close();
			}
			if (workbook != null) {
				workbook.close();
			}
		}
		return isSuccess;
	}
 	
	/*留作使用说明*/
	@FXML
	public void basketInstructions() {
		BasketInstructionsDialog obj = of.create(BasketInstructionsDialog.class);
		MxDialog dialog = df.create(obj, "使用说明");
		dialog.launch();
	}
	
	private void copyBasket() {
		// Copy name: base name plus a counter that restarts at 1, bumped once if the name is
		// taken. Example: "A" becomes "A1", or "A2" when "A1" exists.
		if (getSelectedBasket() == null) {
			this.alert.alert(AlertType.WARNING, "请选择篮子");
			return;
		}
		try {
			Basket baseBasket =getSelectedBasket();
			Basket subBasket = new Basket();
			copyBasketNum = 1;
			name = new StringBuilder(baseBasket.getName()).append(copyBasketNum++);
			List<Basket> bList = model.getList();
			bList.forEach((each) -> {
				if (name.toString().equals(each.getName())) {
					name = new StringBuilder(baseBasket.getName()).append(copyBasketNum++);
				}
			});
			subBasket.setName(name.toString());
			newBsk = model.createBasket(subBasket);
			isNew = true;
			// Copies the base basket's own item list, not secModel's, into the new basket; the
			// query below then loads it.
			secModel.updateItems(newBsk, baseBasket.getList());
			for (Basket basket : model.getList()) {
				if (newBsk.getId().equals(basket.getId())) {
					exe.execute(() -> {
						try {
							secModel.queryItems(basket);
						} catch (MException e) {
							logger.error("查询成份股失败", e);
						}
					});
				}
			}
		} catch (MException e) {
			
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, "拷贝篮子失败");
				logger.error(new StringBuilder("拷贝篮子失败")
						.append(e.getMessage())
						.toString(),e);
			});
		}
	}
	
	@FXML
	public void importBasket() {
		try {
			if (getSelectedBasket() == null) {
				this.alert.alert(AlertType.WARNING, "请选择篮子");
				return;
			}
	        FileChooser chooser = new FileChooser();
	        File file = chooser.showOpenDialog(null);
	        if (file == null) {
	        	return;
	        }
			// The imported rows replace the table items but are not stored until the user saves;
			// the basket is marked modified to show that.
			checkAndImport(file);
			getSelectedBasket().setUnModified(false);
			this.alert.alert(AlertType.INFORMATION, "导入成功");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			this.alert.alert(AlertType.ERROR, e.getMessage());
		}
		// Runs on success and on failure, so the table redraws in either case.
		tableSecurity.refresh();
	}
	
	/**
	 * Excel表格文件检查和导入到篮子数据类型
	 * @param file Excel文件
	 * @throws Exception
	 */
	private void checkAndImport(File file) throws Exception  {
		// Only the extension is checked here; ImportExcel.read must also return a list.
		if (!file.getPath().endsWith(XLSX) && !file.getPath().endsWith(XLS)) {
			throw new Exception("篮子导入失败，文件格式不正确");
		}
		List<List<String>> basketItemList = ImportExcel.read(file.getPath());
		if (basketItemList == null) {
			throw new Exception("篮子导入失败，文件内容错误");
		}
		if (!basketItemList.isEmpty()) {
			// Drops the header row; the row numbers in messages therefore use j+2, e.g. the first
			// data row is reported as row 2.
			basketItemList.remove(0);
		}	
		Set<String> stkCodeSet = new HashSet<>();
		Basket basket = of.create(Basket.class);
		int nullRows = 0;
		// Rows whose cells are all blank are counted in nullRows and skipped. Column mapping: 0
		// code, 2 market, 3 count, 5 side, 6 weight, 8 price; other columns are ignored.
		int num = 1;
		for (int j = 0; j < basketItemList.size();j++) {
			int nullRow = 0;
			for (String str : basketItemList.get(j)) {
				if (str == null || "".equals(str.trim())) {
					nullRow++;
				}
			}
			if (nullRow != basketItemList.get(j).size()) {
				BasketItem item = new BasketItem();
				item.getBs().setRaw("0");
				item.setId(num++);
				for (int i =0; i< basketItemList.get(j).size(); i++) {
					String value = basketItemList.get(j).get(i);
					switch (i) {
						case 0: 
							if ("".equals(value.trim())) {
								throw new Exception(new StringBuilder("导入失败，第")
										.append(j+2)
										.append("行证券代码为空").toString());	
							} 
							if (!StringUtils.isNumeric(value)) {
								throw new Exception(new StringBuilder("导入失败 ，第")
										.append(j+2)
										.append("行证券代码 ")
										.append(value)
										.append("错误").toString());
								
							}
							item.setSecurityId(value);
							break;
						// Needs the code from column 0, which is read before it, to build the
						// "market,code" lookup key; only the four listed markets are accepted.
						case 2 :
							boolean flag = ("".equals(value) || 
									(!"XSHG".equals(value) && !"XSHE".equals(value) && !"SHSC".equals(value) && !"SZSC".equals(value)));
							if (flag) {
								throw new Exception(new StringBuilder("导入失败 ，第")
										.append(j+2)
										.append("行市场代码错误")
										.toString());
							} 
							String key = String.join(DELIMITER, value, item.getSecurityId());
							RefItem ref = mapItem.get(key);
							if (ref == null) {
								throw new Exception(new StringBuilder("导入失败 ，第")
										.append(j+2)
										.append("行").append(item.getSecurityId())
										.append(value)
										.append("该品种不存在")
										.toString());
							}
							item.getMarket().setRaw(value);
							item.setSecurityType(ref.getType());
							item.setUnit(TradeUtils.getUnitBySecTypeAndMarket(ref.getType(), ref.getMarket()));
							item.setSecurityName(ref.getName());
							stkCodeSet.add(new StringBuilder(String.valueOf(item.getSecurityId())).append("_").append(value).toString());
							break;
						case 3: 
							if ("".equals(value)) {
								value = "0";
							}
							// Count rules: blank means 0, the value must parse as BigDecimal,
							// fractions are rejected (12.5 % 1 = 0.5 > 0), and more than 9 digits
							// are rejected (e.g. "1234567890").
							BigDecimal b1 = null;
							try {
								b1 = new BigDecimal(value);
							} catch (Exception e) {
								logger.error("import failed", e);
								throw new Exception(new StringBuilder("导入失败 ，第").append(j+2)
										.append("行").append(item.getSecurityId())
										.append(" 成份股数量必须为整数，且不大于9位")
										.toString());
							}
							value = b1.toString();
							boolean isDouble = StringUtils.isDouble(value);
							if (isDouble) {
								if (Double.parseDouble(value) % 1 > 0) {
									isDouble = false;
								}
								value = String.valueOf(StringUtils.parseLong(value));
							}
							boolean ntn = StringUtils.isInt(value);
							boolean len = value.length()>9;
							if (!isDouble || len || !ntn) {
								throw new Exception(new StringBuilder("导入失败 ，第")
										.append(j+2)
										.append("行").append(item.getSecurityId())
										.append(" 成份股数量必须为整数，且不大于9位")
										.toString());
								
							}
							item.setCount(StringUtils.parseLong(value));
							break;
						case 5 :
							if ("".equals(value)) {
								value = "0";
							}
							// Maps "buy" to "49", "sell" to "50", and blank or "0" to "0"; any
							// other text fails the import.
							if ("buy".equals(value)) {
								value = "49";
							} else if ("sell".equals(value)) {
								value = "50";
							} else if ("0".equals(value)) {
								value = "0";
							} else {
								throw new Exception(new StringBuilder("导入失败 ，第")
										.append(j+2)
										.append("行").append(item.getSecurityId())
										.append(" 买卖方向必须为(buy)、(sell)、(\"\")")
										.toString());
							}
							item.getBs().setRaw(value);
							break;
						case 6: 
							if ("".equals(value)) {
								value = "0";
							}
							if (!StringUtils.isDouble(value)) {
								throw new Exception(new StringBuilder("导入失败 ，第")
									.append(j+2)
									.append("行").append(item.getSecurityId())
									.append(" 成份股相对权重必须为数值")
									.toString());
							}
							// Weights with more than 4 decimals are rejected, e.g. "0.12345"; the
							// value is then stored through toStr with 4 decimals.
							if (StringUtils.getScale(value) > 4) {
								throw new Exception(new StringBuilder("导入失败 ，第")
										.append(j+2)
										.append("行").append(item.getSecurityId())
										.append(" 成份股相对权重超过4位小数")
										.toString());
							}
							item.setWeight(StringUtils.parseDouble(
									StringUtils.toStr(Double.valueOf(value).doubleValue(), 4)));
							break;
						case 8 :
							if ("".equals(value)) {
								value = "0";
							}
							if (!StringUtils.isDouble(value)) {
								throw new Exception(new StringBuilder("导入失败 ，第")
										.append(j+2)
										.append("行").append(item.getSecurityId())
										.append(" 成份股价格必须为数字")
										.toString());
							}
								// The price is rounded to the scale of the reference item found by
								// the row's market and code.
								String key1 = String.join(DELIMITER, item.getMarket().getRaw(), item.getSecurityId());
								RefItem ref1 = mapItem.get(key1);
								item.setPrice(StringUtils.parseDouble(
										StringUtils.toStr(Double.valueOf(value).doubleValue(), ref1.getScale())));
							break;	
							default :
								break;
						}
					}
				basket.getList().add(item);
				} else {
					nullRows++;
				}
			} 
		// Duplicate test: 3 non-blank rows with two sharing a code and market give a set of size
		// 2, and 2 < 3 fails. The current items are replaced only after every row passes.
		if (stkCodeSet.size() < basketItemList.size() - nullRows) {
			throw new Exception("篮子导入失败 成份股重复");	
		}
		secModel.getSecList().clear();
		secModel.getSecList().addAll(basket.getList());
		changeWeight();
		secModel.changed();
	}
	
	
	/**
	 *  表格控件成分股指定买卖方向
	 * @param data BasketItem
	 * @return MxNode中包含买卖方向
	 */
	private ReadOnlyObjectWrapper<ComboBox<MxNode>> setCombobox(
			TableColumn.CellDataFeatures<BasketItem,ComboBox<MxNode>> data){
		// Options come from the current side node's getNodes(); the two-way binding writes the
		// user's choice back to the item's side, which also runs listenWeight.
		ComboBox<MxNode> cmbBs= new ComboBox<MxNode>();
		BasketItem basketItem = data.getValue();
		cmbBs.setItems(basketItem.bsProperty().get().getNodes());
		cmbBs.valueProperty().bindBidirectional(basketItem.bsProperty());
		cmbBs.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			// A right click closes the popup.
			if (MouseButton.SECONDARY.equals(event.getButton())) {
				cmbBs.hide();
			}
		});
		// Any change of selection marks the selected basket as modified.
		cmbBs.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) 
		(observable, oldValue, newValue) -> getSelectedBasket().setUnModified(false));
		return new ReadOnlyObjectWrapper<ComboBox<MxNode>>(cmbBs);
	}
	
	
	/* 在删除篮子的列设置删除按钮
	删除按钮触发用户点击事件，删除对应行的篮子
	*/
	private ReadOnlyObjectWrapper<Button> deleteBasket(CellDataFeatures<Basket, Button> basketData) {
		Button delBskBtn = new Button();
		delBskBtn.setText("删除");
		delBskBtn.getStyleClass().add("btnOperation");
		delBskBtn.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent actionEvent) {	
				// Selects the row first, which runs onBskChange and any save prompt, before asking
				// to confirm the delete.
				tableBasket.getSelectionModel().select(basketData.getValue());
				if (alert.alert(AlertType.CONFIRMATION, CONFIRM_DELETE_BSK)) {
					if (basketData != null) {
						try {
							model.delete(basketData.getValue().getId());
							// The deleted basket is marked unmodified so that leaving it does not
							// prompt a save for a basket that no longer exists.
							basketData.getValue().setUnModified(true);
							exe.execute(() -> {
								try {
									model.query();
								} catch (MException e) {
									logger.error("查询篮子失败", e);
								}
							});
						} catch (MException e) {
							logger.error("删除篮子失败", e);
						}
					}
				}
			} 
		});
		return new ReadOnlyObjectWrapper<Button>(delBskBtn);
	}
	
	
	private ReadOnlyObjectWrapper<Button> copyBsk(CellDataFeatures<Basket, Button> basketData) {
		Button copyBskBtn = new Button();
		copyBskBtn.setText("拷贝");
		copyBskBtn.getStyleClass().add("btnOperation");
		copyBskBtn.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent actionEvent) {
				// copyBasket works on the selected basket, so the clicked row is selected first.
				tableBasket.getSelectionModel().select(basketData.getValue());
				if (basketData != null) {
						copyBasket();
				}
			} 
		});
		return new ReadOnlyObjectWrapper<Button>(copyBskBtn);
	}
	/* 在删除成份股的列设置删除按钮
	删除按钮触发用户点击事件，删除对应行的成份股
	*/
	private ReadOnlyObjectWrapper<Button> deleteBtn(CellDataFeatures<BasketItem, Button> itemData) {
		Button delButton = new Button();
		delButton.setText("删除");
		delButton.getStyleClass().add("btnOperation");
		delButton.setOnAction(new EventHandler<ActionEvent>() {
			
			int i = 0;
			
			@Override
			public void handle(ActionEvent actionEvent) {	
				if (alert.alert(AlertType.CONFIRMATION, CONFIRM_DELETE_SEC)) {
					if(itemData != null) {
						// After removing the item, recomputes weights, reassigns ids from the
						// handler's own counter, notifies the table and marks the basket modified.
						secModel.getSecList().remove(itemData.getValue());
						changeWeight();
						secModel.getSecList().forEach(item -> item.setId(++i));
						secModel.changed();
						getSelectedBasket().setUnModified(false);
					}
				}
			} 
		});
		return new ReadOnlyObjectWrapper<Button>(delButton);
	}
	
	/* 下载成份股excel模板文件*/
	@FXML
	private void download() {
		BasketTempleteDownloadDialog obj = of.create(BasketTempleteDownloadDialog.class);
		MxDialog dialog = df.create(obj, "模板下载");
		dialog.launch();
	}
	
	
	/**
	 * Adds focus-loss commit and an input filter to the built-in text cell by reading the
	 * superclass's private textField with reflection the first time an edit starts.
	 */
	private class MxEditTableCell<S> extends TextFieldTableCell<S, String> {
		private TextField textField;
		
		public MxEditTableCell() {
			this.setConverter(new DefaultStringConverter());
		}
		
		@Override
        public void startEdit() {
		    super.startEdit();
			    try {
			    	if (textField == null) {
			    	Field field = getClass().getSuperclass().getDeclaredField("textField");
					field.setAccessible(true);
					textField = (TextField) field.get(this);
					if (textField != null) {
						textField.focusedProperty().addListener(lstnFocus);
						// Allows letters, digits, underscore, CJK ideographs and hyphen; 19 is
						// passed to MxFormatter.
						textField.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 19));
			    	    }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		@Override
	    public void cancelEdit() {
	        super.cancelEdit();
	        this.setText(getItem());
	        this.setGraphic(null);
	    }

	    @Override
	    public void commitEdit(String newValue) {
	        // When the edit has already ended (for example after focus loss) and the value
	        // changed, fires editCommitEvent on the column by hand so the rename handler in
	        // createBasketTableView still runs.
	        if (!isEditing() && !newValue.equals(getItem())) {
	            final TableView<S> table = getTableView();
	            if (table != null) {
	               final TableColumn<S, String> col = getTableColumn();
	               final CellEditEvent<S, String> event = new CellEditEvent<>(table, new TablePosition<S, String>(table, getIndex(), col),
	                       TableColumn.<S, String>editCommitEvent(), newValue);
	               Event.fireEvent(col, event);
	            } 
	        } 
	        super.commitEdit(newValue);
	    }
	    
	    @Override
	    public void updateItem(String item, boolean empty) {
	    	// Editing rows show the text field with the current value; other rows show plain text,
	    	// and null shows as "".
	    	super.updateItem(item, empty);
	        if (empty) {
	            this.setText(null);
	            this.setGraphic(null);
	        } else {
	            if (this.isEditing()) {
	                if (this.textField != null) {
	                	this.textField.setText(this.getString());
	                	this.textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
	                }
	                this.setText(null);
	                this.setGraphic(textField);
	            } else {
	            	this.setText(this.getString());
	            	this.setGraphic(null);
	            }
	        }
	    }
	    
	    private String getString() {
	        return getItem() == null ? "" : getItem().toString();
	    }
	    	
	    /**
	     * Commits the field's text when it loses focus, so clicking away saves the name instead of
	     * dropping it.
	     */
	    private ChangeListener<Boolean> lstnFocus = (observable, oldValue, newValue) -> {
			if (!newValue && textField != null) {
				this.commitEdit(textField.getText());
			}
	    };
	}
	
	/**
	 * Last accepted count, shared by every NumberCell; used to restore a count that is too long.
	 */
	private long  oldCount = 0;
	private class NumberCell extends EditTableCell<BasketItem>{

		NumberCell (int i) {
			super(i);
		}
		
		@Override
	    public void updateItem(Number item, boolean empty) {
	        super.updateItem(item, empty);
	        if(!empty) {
	        	// Only rows that have an item and a matching reference entry are checked; a count
	        	// with more than 9 digits is reverted to oldCount and a message is shown.
	        	if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
					return;
				}
		        BasketItem bskItem = BasketItem.class.cast(this.getTableRow().getItem());
		        RefItem ref = refMng.getItem(bskItem.getSecurityType(), bskItem.getMarket().getRaw(), bskItem.getSecurityId());
		        if (ref != null) {
		        	String value = Long.toString(item.longValue());
		        	if (value.length() > 9) {
		        		bskItem.setCount(oldCount);
		        		super.commitEdit(oldCount);
		            	Platform.runLater(() -> alert.alert(AlertType.INFORMATION, "成份股数量必须为整数，且不大于9位"));
		                return;
		        	}
		        	oldCount = item.longValue();
		        	super.commitEdit(bskItem.getCount());
		        }
	        }
	    }
	}	

	
	
	private class PriceCell extends EditTableCell<BasketItem> {
	/**
	 * Default decimal places; replaced by the reference item's scale when one is found.
	 */
	int scale = 3;
	
	@Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);
        if(!empty) {
        	// Negative prices skip the scale formatting below.
        	if (this.getTableRow() == null || this.getTableRow().getItem() == null || item.doubleValue() < 0) {
				return;
			}
	        BasketItem bskItem = BasketItem.class.cast(this.getTableRow().getItem());
	        RefItem refItem = refMng.getItem(bskItem.getSecurityType(), bskItem.getMarket().getRaw(),
	        		bskItem.getSecurityId());
	        if (refItem != null) {
	        	scale = refItem.getScale();
	        }
	        super.setNum(scale);
	        // Example: scale 2 gives the format "%1$,.2f".
	        super.setFormat(new StringBuilder("%1$,.").append(scale).append("f").toString());
	        super.setText(StringUtils.toStr(item.doubleValue(), scale));
        }
	}
	
	@Override
	public void startEdit() {
		 super.startEdit();
		 try {
			 if (super.getTextField() != null) {
			    	super.getTextField().textProperty().addListener((ChangeListener<String>)
			    			(observable, oldValue, newValue) -> {
			        // Puts back the previous text when the new text is not a number within scale
			        // decimals; empty text is allowed.
			        if (!"".equals(newValue) && !StringUtils.isDouble(newValue, scale)) {
			            ((StringProperty) observable).setValue(oldValue);
			        }
			    });
			    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	}
	/**
	 * Name being built by newBasket and copyBasket; a field because their forEach lambdas reassign
	 * it.
	 */
	private StringBuilder name ;
	
	private class Weight extends EditTableCell<BasketItem> {

		Weight(int scale) {
			super(scale);
		}
		@Override
	    public void updateItem(Number item, boolean empty) {
	        super.updateItem(item, empty);
       }
	}

	private class AbsWeightCell extends DoubleTableCell<BasketItem> {
		/**
		 * Absolute weights are displayed through StringUtils.toStr with 4 decimals.
		 */
		int scale = 4;
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
					return;
				}
				super.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
}
