/*
 * Shows a table of futures and custom arbitrage contract quotes for the current user and post, and
 * saves the rows and basket names as JSON in a per-user file. The user adds a row by picking a
 * code in the autocompleting txtCode field, deletes it with its row button, reorders rows by
 * dragging, and double-clicks a row to send it to trade input. Rows live in list, and mlist
 * mirrors it through update() and backs the table. Every add or delete ends in close(), which
 * rewrites the whole file. On startup read() replays the file through onAdd, and contract model
 * changes rename or remove matching rows.
 */
package futures.arbitrage.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxWebDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilterArbitrage;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import futures.arbitrage.models.ArbitrageContractsModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.util.converter.DefaultStringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * 套利行情行
 */
public class FutureArbitrageMarketPart extends MxPart {
	private final String CONFIRM_DELETE_BSK = "是否确定删除列表-";
	/**
	 * Prompt for the delete button built in setOperate; onDelete runs only if the user confirms
	 * it.
	 */
	private final String CONFIRM_DELETE_ARB = "是否确定删除合约?";

	@FXML
	private TextField txtCode;
	/**
	 * Suggestion pool for txtCode, filled in initialize from the "FUT" reference items plus the
	 * contract model's items, and cleared and refilled whenever either source changes.
	 */
	private SecSuggest spCode = new SecSuggest(true);
	private SecConverter secCvt;

	@Inject
	private MObjFactory of;
	@Inject
	private ArbitrageContractsModel contractsModel;
	@Inject
	private MarketDataModel mktMng;

	@FXML
	private TableColumn<String, String> colBskName;
	@FXML
	private TableColumn<String, HBox> colDestroy;
	@FXML
	private TableColumn<String, String> colSpace;

	@FXML
	private TableView<MarketItem> tableSecurity;
	@FXML
	private TableColumn<MarketItem, String> code;
	@FXML
	private TableColumn<MarketItem, String> name;
	@FXML
	private TableColumn<MarketItem, Number> qtyBuy;
	@FXML
	private TableColumn<MarketItem, Number> priceBuy;
	@FXML
	private TableColumn<MarketItem, Number> qtySell;
	@FXML
	private TableColumn<MarketItem, Number> priceSell;
	@FXML
	private TableColumn<MarketItem, Number> qtyNow;
	@FXML
	private TableColumn<MarketItem, Number> priceNow;
	@FXML
	private TableColumn<MarketItem, Object> operate;

	@FXML
	private Label lbName;

	/**
	 * Master row collection, which close() saves. mlist is resynced from it after each change and
	 * is the table's item list, so drag reordering reaches the file only through each item's
	 * index.
	 */
	private MxList<MarketItem> list = new MxList<>();
	private MxList<MarketItem> mlist = new MxList<>();

	/**
	 * Basket names: restored from file entries that have no code, written first by close(), and
	 * extended by newBasket.
	 */
	ObservableList<String> baskets = FxUtils.newList();
	Map<String, List<String>> map = new HashMap<>();

	@Inject
	@Named("base.path")
	private String pathBase;
	// 用户信息
	@Inject
	protected IBaseApi baseApi;

	@Inject
	private DialogFactory df;

	/**
	 * Number for the next default basket name; newBasket resets it to 1 when no baskets exist.
	 */
	private int addBasketNum = 1;

	@Inject
	private MxAlert alert;
	private StringBuilder newName;
	private Gson gson = new Gson();

	@Inject
	protected IRefDataMng refMng;
	private String userId;
	private String postId;
	/**
	 * Scratch lists for newBasket. A three-character name such as 列表1 is sorted apart from longer
	 * ones such as 列表10, so allList lists 列表1 to 列表9 before 列表10.
	 */
	private ObservableList<String> smlList = FxUtils.newList();
	private ObservableList<String> bigList = FxUtils.newList();
	private ObservableList<String> allList = FxUtils.newList();

	@FXML
	private void copy() {

	}

	@FXML
	private void refresh() {

	}

	@FXML
	private void exportExcel() {

	}

	@FXML
	private void initialize() {
		// Both ids form the data file name used by write and read, so they are set before read is
		// queued.
		userId = baseApi.getOpUser().getUserId();
		postId = baseApi.getPostId();
		// Loading is queued on this thread to run after the table is built; read() calls
		// onAdd, which updates mlist, the list backing the table.
		Platform.runLater(() -> read());
		// Binds mlist to the table before the queued read fills it.
		createTableView();
		// 証券コード
		secCvt = of.create(SecConverter.class);
		// 証券名称リスト候補 = refManagerの候補 + 合約モデルの候補
		spCode.addPossibleSuggestions(refMng.getItems("FUT"));

		spCode.addPossibleSuggestions(contractsModel.getListRefItem());
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilterArbitrage()));
		// Clearing first stops suggestions from piling up as duplicates each time reference data
		// changes.
		refMng.changedProperty().addListener((InvalidationListener) ob -> {
			// 证券代码
			spCode.clearSuggestions();
			spCode.addPossibleSuggestions(refMng.getItems("FUT"));
			spCode.addPossibleSuggestions(contractsModel.getListRefItem());
		});
		// The contract model reports either an updated id or a deleted id. An update renames only
		// rows with an empty market, meaning contracts built locally by onAdd. A delete removes
		// every row with that code. Either way the input field is cleared on the FX thread.
		contractsModel.changedProperty().addListener((InvalidationListener) ob -> {
			if (!StringUtils.isEmpty(contractsModel.getUpdConId())) {
				for (MarketItem item : list.getList()) {
					if (contractsModel.getUpdConId().equals(item.getRefItem().getCode())) {
						if (item.getRefItem().getMarket().isEmpty()) {
							item.getRefItem().setName(contractsModel.getUpdConName());
							Platform.runLater(() -> {
								txtCode.setText("");
								lbName.setText("");
							});

							logger.error(new StringBuilder("marketPart更新合约：").append(contractsModel.getUpdConId()).toString());
						}
					}
				}

			} else if (!StringUtils.isEmpty(contractsModel.getDelConId())) {
				// Removing through the iterator avoids a ConcurrentModificationException while
				// scanning list.
				for (Iterator<MarketItem> iterator = list.getList().iterator(); iterator.hasNext();) {
					MarketItem item = iterator.next();
					if (contractsModel.getDelConId().equals(item.getRefItem().getCode())) {
						iterator.remove();
						Platform.runLater(() -> {
							txtCode.setText("");
							lbName.setText("");
						});
						logger.error(new StringBuilder("marketPart删除合约：").append(contractsModel.getDelConId()).toString());
					}
				}
			}
			// Runs after both branches so the table's list matches list again.
			mlist.update(list.getList());
			tableSecurity.refresh();

			// 删除 更新 都设置合约列表
			spCode.clearSuggestions();
			spCode.addPossibleSuggestions(refMng.getItems("FUT"));
			spCode.addPossibleSuggestions(contractsModel.getListRefItem());
		});

		// The listener passes the field's previous value, so the empty-string checks in
		// onSecurityChange test that previous value.
		Search.bindAutoCompletion(this.txtCode, spCode, secCvt).changedProperty()
				.addListener((ChangeListener<String>) (ob, oldV, newV) -> onSecurityChange(oldV));
		// 拖动效果
		this.tableSecurity.setRowFactory(tv -> {
			TableRow<MarketItem> row = new TableRow<>();
			// -X拖动检测 --- 开始拖动
			row.setOnDragDetected(event -> {
				if (!row.isEmpty()) {
					Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
					ClipboardContent cc = new ClipboardContent();
					cc.putString(row.getItem().getRefItem().getCode());
					db.setContent(cc);
				}
			});
			// -X放下区域的拖动经过效果处理
			row.setOnDragOver(event -> {
				event.getDragboard();
				// Every row, including empty filler rows below the data, accepts drops.
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			});
			// -X完成放下动作
			row.setOnDragDropped(event -> {
				event.getDragboard();
				String code = event.getDragboard().getString();
				MarketItem s = null;
				// Finds the dragged item by code. If two rows share a code, the last one wins.
				for (MarketItem item : mlist.getList()) {
					if (item.getRefItem().getCode().equals(code)) {
						s = item;
					}
				}

				if (s != null) {
					// 目标行
					int dropIndex = row.getIndex();

					// Clamps drops past the end. With 5 items, a drop on empty row 7 becomes index
					// 4, and after the removal leaves 4 items, add(4, s) appends the row.
					if (dropIndex >= tableSecurity.getItems().size()) {
						dropIndex = tableSecurity.getItems().size() - 1;
					}
					tableSecurity.getItems().remove(s);
					tableSecurity.getItems().add(dropIndex, s);
					tableSecurity.getSelectionModel().select(s);
					// 在排入新位置的index,从0开始。不要忘记建数据的顺序也要排
					for (int i = 0; i < mlist.getList().size(); i++) {
						mlist.getList().get(i).setIndex(i);
					}

				}
				// The drop is marked complete even when no row matched the code.
				event.setDropCompleted(true);
				event.consume();
			});
			return row;
		});
	}

	// 创建证券列表
	private void createTableView() {
		this.code.setCellValueFactory(data -> data.getValue().getRefItem().codeProperty());
		this.name.setCellValueFactory(data -> data.getValue().getRefItem().nameProperty());

		// Buy and sell columns read entry 0 of each handicap list, so every item needs at least
		// one level there or get(0) throws.
		this.qtyBuy.setCellValueFactory(
				data -> data.getValue().getListBuyHandicap().get(0).countProperty());
		this.priceBuy.setCellValueFactory(
				data -> data.getValue().getListBuyHandicap().get(0).priceProperty());
		this.priceBuy.setCellFactory(data -> new PriceCell());
		this.qtySell.setCellValueFactory(
				data -> data.getValue().getListSellHandicap().get(0).countProperty());
		this.priceSell.setCellValueFactory(
				data -> data.getValue().getListSellHandicap().get(0).priceProperty());
		this.priceSell.setCellFactory(data -> new PriceCell());
		this.priceNow.setCellValueFactory(data -> data.getValue().nowPriceProperty());
		this.priceNow.setCellFactory(d -> new PriceCell());
		this.qtyNow.setCellValueFactory(data -> data.getValue().volumeProperty());
		// Each call builds a new HBox holding the row's delete button.
		this.operate.setCellValueFactory(data -> setOperate(data.getValue()));

		TableUtils.orgnizeClmWidth(tableSecurity);

		tableSecurity.setPlaceholder(new Label());
		tableSecurity.setItems(mlist.getList());

		tableDoubleClick();
	}

	/**
	 * テーブルでダブルクリックするとイベント
	 */
	protected void tableDoubleClick() {
		// A filter sees the double click before the table handles it. It sends the selected row,
		// not the clicked position, with its RefItem and current price under key "0". With nothing
		// selected it does nothing.
		tableSecurity.addEventFilter(MouseEvent.MOUSE_CLICKED, (MouseEvent event) -> {
			if (event.getClickCount() == 2) {
				MarketItem item = tableSecurity.getSelectionModel().getSelectedItem();
				if (item != null) {
					MEvent mEvent = new MEvent();
					mEvent.setObj(item.getRefItem());
					mEvent.put("0", item.getNowPrice());
					es.sendEvent(MxDict.INPUT_FUTURES_ARB_TRADE, mEvent);
				}
			}
		});
	}

	/**
	 * Drops the text up to and including the first underscore. "A_B_C" gives "B_C", and a code
	 * with no underscore is returned unchanged.
	 */
	private String getArbCode(String code) {
		if (code.contains("_")) {
			String beforeId = code.substring(0, code.indexOf("_"));
			String realContractId = code.substring(beforeId.length() + 1, code.length());

			return realContractId;
		} else {
			return code;
		}

	}

	@FXML
	public void arbitrageLib() {
		FutureArbitrageLibraryDialog lib = of.create(FutureArbitrageLibraryDialog.class);
		String url = "/custom-contract";

		lib.setUrl(url);
		MxWebDialog dialog = df.createWeb(lib, "合约库", 1550, 750);
		dialog.launch();
		// The browser is disposed only after launch returns, and then the close event is broadcast
		// with no payload.
		dialog.disposeBrowser();

		es.sendEvent(MxDict.SETTINGS_DIALOG_CLOSE, null);
	}

	/**
	 * 証券コードが変わるイベント
	 */
	private void onSecurityChange(String newCode) {
		RefItem item = null;
		// The selected RefItem is read from the field's user data. Anything else, or null, clears
		// the name label and adds nothing.
		Object obj = txtCode.getUserData();

		if (obj instanceof RefItem) {
			item = RefItem.class.cast(obj);
		}
		if (item == null) {
			lbName.setText("");
			return;
		}
		lbName.setText(item.getName());

		if (!"".equals(newCode)) { // check dup
			// A row is a duplicate only when both code and market match.
			for (MarketItem it : mlist.getList()) {
				if (item.getCode().equals(it.getRefItem().getCode())
						&& it.getRefItem().getMarket().equals(item.getMarket())) {
					return;
				}
			}
		}

		if (!"".equals(newCode)) {
			// An empty market marks a custom arbitrage contract, which is rebuilt from its fields.
			// Other items are added as the RefItem itself, with an empty conId that onAdd writes
			// into it.
			if (item.getMarket().isEmpty()) {
				onAdd(item.getCode(), item.getConId(), item.getName(), "", "secTypeArbitrage", -1, null);
			} else {
				onAdd("", "", "", "", "", -1, item);
			}
		}
	}

	/**
	 * 銘柄を追加するメソッド
	 */
	private void onAdd(String code, String conId, String name, String market, String secType, int index, RefItem item) {
		// Builds the row and fills its reference data, colour via dye, and position. It then
		// appends the row to list, resyncs the table, and saves the file at once.
		MarketItem mktItem = mktMng.createItem(10);

		if (item == null) {
			// Locally built contracts always get type secTypeArbitrage and scale 3, whatever
			// secType argument was passed.
			RefItem refItem = new RefItem();
			refItem.setCode(code);
			refItem.setConId(conId);
			refItem.setName(name);
			refItem.setType("secTypeArbitrage");
			refItem.setScale(3);

			mktItem.setRefItem(refItem);
		} else {
			// Writes conId into the given RefItem, which may be the shared instance from the
			// reference manager.
			item.setConId(conId);
			mktItem.setRefItem(item);
		}

		mktMng.dye(mktItem);
		// A negative index means append. With 3 rows shown, the new row gets index 3.
		if (index >= 0) {
			mktItem.setIndex(index);
		} else {
			mktItem.setIndex(mlist.getList().size());
		}

		list.add(mktItem);
		mlist.update(list.getList());
		close();
	}

	/**
	 * 証券銘柄削除
	 */
	public void onDelete(MarketItem strategy) {
		// Removes from both lists and rewrites the file.
		list.remove(strategy);
		mlist.remove(strategy);
		close();
	}

	/**
	 * 新しいバスケット
	 */
	@FXML
	public void newBasket() {
		if (baskets.isEmpty()) {
			addBasketNum = 1;
		}
		// Takes the current number, then advances the counter.
		newName = new StringBuilder("列表").append(addBasketNum++);

		baskets.forEach(each -> {
			if (each.toString().length() == 3) {
				smlList.add(each);
			} else {
				bigList.add(each);
			}
		});
		// 列表排序
		Collections.sort(smlList);
		Collections.sort(bigList);

		// 加到一起
		allList.clear();
		allList.addAll(smlList);
		allList.addAll(bigList);
		// Walks the sorted names once, bumping on each clash. With 列表1 and 列表2 present and the
		// counter at 1: 列表1 clashes and becomes 列表2, which then clashes and becomes 列表3.
		allList.forEach(each -> {
			if (newName.toString().equals(each)) {
				newName = new StringBuilder("列表").append(addBasketNum++);
			}
		});
		String newBsk = newName.toString();
		baskets.add(newName.toString());

		baskets.indexOf(newBsk);
	}

	/**
	 * Also called after every add and delete. Basket names go first as name-only entries, then one
	 * entry per row with code, conId, name, market, type and index. read() tells them apart by an
	 * empty code.
	 */
	@PreDestroy
	private void close() {
		List<Market> codes = new ArrayList<>();
		for (String basket : baskets) {
			codes.add(new Market(basket));
		}
		for (MarketItem item : list.getList()) {
			codes.add(new Market(item.getBasket(), item.getRefItem().getCode(),
					item.getRefItem().getConId(), item.getRefItem().getName(), item.getRefItem().getMarket(),
					item.getRefItem().getType(), item.getIndex()));
		}

		String json = gson.toJson(codes);
		write(json);
		System.out.println();
	}

	private void write(String json) {
		// File is <base.path>/data/<userId>-<postId>-market.txt; read() builds the same path.
		String path = new StringBuilder(Paths.get(pathBase, "data").toString()).append("/").append(userId).append("-")
				.append(postId).append("-").append("market.txt").toString();
		File file = new File(path);
		try {
			// Replaces the whole file. getBytes and read's new String both use the platform
			// default charset.
			FileOutputStream fileStream = new FileOutputStream(file);
			byte[] array = json.getBytes();
			fileStream.write(array);
			fileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}

	}

	public void read() {
		String path = new StringBuilder(Paths.get(pathBase, "data").toString()).append("/").append(userId).append("-")
				.append(postId).append("-").append("market.txt").toString();
		File file = new File(path);
		try {
			if (file.exists()) {
				LinkedList<Market> codes = new LinkedList<>();

				FileInputStream fileStream = null;
				fileStream = new FileInputStream(file);
				// Sizes the buffer from available() and decodes the JSON in one pass.
				byte[] array = new byte[fileStream.available()];

				fileStream.read(array);

				String json = new String(array);
				Type type = new TypeToken<LinkedList<Market>>() {
				}.getType();

				codes = gson.fromJson(json, type);
				for (Market code : codes) {
					// Entries without a code are basket names.
					if (StringUtils.isEmpty(code.getCode())) {
						baskets.add(code.getBasket());
					} else {
						// Rows with an empty market are rebuilt from their saved fields. Others
						// must still exist in the reference manager under their secType, market
						// and code, or they are logged and skipped. Because onAdd saves, a skipped
						// entry is missing from the rewritten file.
						if (code.getMarket().isEmpty()) {
							onAdd(code.getCode(), code.getConId(), code.getName(), code.getMarket(),
									code.getSecType(), code.getIndex(), null);
						} else {
							RefItem item = refMng.getItem(code.getSecType(), code.getMarket(), code.getCode());
							if (item != null) {
								onAdd(code.getCode(), code.getConId(), code.getName(), code.getMarket(),
										code.getSecType(), code.getIndex(), item);
							} else {
								logger.error(new StringBuilder("ref item is null").append(code.getMarket())
										.append(code.getCode()).toString());
							}
						}
					}

				}

				fileStream.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			logger.error(e1.getMessage());
		}
	}

	/**
	 * 銘柄単位表示＋削除
	 */
	public ReadOnlyObjectWrapper<Object> setOperate(MarketItem item) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		// The blank placeholder text is replaced by the "删除" label before the button is shown.
		Button btnUpdate = new Button("      ");
		btnUpdate.getStyleClass().add("btnOperation");
		btnUpdate.setText("删除");
		btnUpdate.setOnAction((event) -> {
			if (alert.alert(Alert.AlertType.CONFIRMATION, CONFIRM_DELETE_ARB)) {
				this.onDelete(item);
			}
		});
		hBox.getChildren().add(0, btnUpdate);
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	protected class PriceCell extends DoubleTableCell<MarketItem> {
		/**
		 * Prices are always shown with 3 decimals. A null value on a non-empty cell leaves the
		 * text set by the superclass.
		 */
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item != null) {
					setText(StringUtils.toStr(item.doubleValue(), this.scale));
				}
			} else {
				setText(null);
			}
		}
	}

	// 修改列表名
	private class MxEditTableCell<S> extends TextFieldTableCell<S, String> {

		private TextField textField;

		public MxEditTableCell() {
			this.setConverter(new DefaultStringConverter());
		}

		@Override
		public void startEdit() {
			super.startEdit();
			try {
				if (this.textField == null) {
					// getSuperclass() is TextFieldTableCell, whose private editor field is read by
					// reflection once, on the first edit, to attach the focus listener and input
					// formatter.
					Field field = this.getClass().getSuperclass().getDeclaredField("textField");
					field.setAccessible(true);
					this.textField = (TextField) field.get(this);
					if (this.textField != null) {
						this.textField.focusedProperty().addListener(lstnFocus);
						// The pattern allows ASCII letters, digits, underscore, hyphen and the CJK
						// range 一-龥.
						this.textField.setTextFormatter(new MxFormatter("[A-Za-z0-9_一-龥\\-]*", 19));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			this.setText(this.getItem());
			this.setGraphic(null);
		}

		@Override
		public void commitEdit(String newValue) {
			// TableCell.commitEdit returns early when the cell is not editing, so a changed value
			// committed then is fired to the column as an edit-commit event by hand.
			if (!this.isEditing() && !newValue.equals(this.getItem())) {
				TableView<S> table = this.getTableView();
				if (table != null) {
					TableColumn<S, String> col = this.getTableColumn();
					TableColumn.CellEditEvent<S, String> event = new TableColumn.CellEditEvent<>(table,
							new TablePosition<>(table, this.getIndex(), col),
							TableColumn.editCommitEvent(), newValue);
					Event.fireEvent(col, event);
				}
			}

			super.commitEdit(newValue);
		}

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);

			if (empty) {
				this.setText(null);
				this.setGraphic(null);
			} else {
				// While editing, the editor replaces the text and is refreshed with the current
				// value and width.
				if (this.isEditing()) {
					if (this.textField != null) {
						this.textField.setText(getString());
						this.textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
					}
					this.setText(null);
					this.setGraphic(this.textField);
				} else {
					this.setText(getString());
					this.setGraphic(null);
				}
			}
		}

		private String getString() {
			return this.getItem() == null ? "" : this.getItem().toString();
		}

		// The Listenerダイアログの編集後フォーカス、txtイベントを強制的に確定します(補足。)
		private ChangeListener<Boolean> lstnFocus = (ob, old, now) -> {
			if (!now && this.textField != null) {
				commitEdit(this.textField.getText());
			}
		};
	}
}
