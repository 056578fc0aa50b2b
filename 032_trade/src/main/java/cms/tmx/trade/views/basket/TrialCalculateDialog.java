/*
 * Drives a JavaFX dialog for basket trade trial calculations, with one table of minimum order
 * scale by asset weight and one of order scale against recent daily average volume. create hands
 * the basket items to TrialCalculateModel. The model's changed property, and the buy/sell radio
 * buttons, then fire lstnModel. That listener copies the model's lists into the two MxLists
 * backing the tables, updates the total amount label and re-sorts both tables. The volume trial
 * builds a query from the text fields and the current rows, then writes each returned average back
 * into its row. initialize relies on the injected trialModel already being present.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFilter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AvgQtyQueryParam;
import cms.tmx.entity.trade.DailyAvgQty;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.basket.BasketTrialCalAsset;
import cms.tmx.entity.trade.basket.BasketTrialCalQty;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.models.basket.TrialCalculateModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrialCalculateDialog extends DialogObj {
	private static final Logger logger = LogManager.getLogger(TrialCalculateDialog.class);
	// 按资产比例计算的
	@FXML
	private TableView<BasketTrialCalAsset> tableAssetScale;

	@FXML
	private TableColumn<BasketTrialCalAsset, String> colAsSecId;

	@FXML
	private TableColumn<BasketTrialCalAsset, String> colAsSecName;

	@FXML
	private TableColumn<BasketTrialCalAsset, Number> colWeight;

	@FXML
	private TableColumn<BasketTrialCalAsset, Number> colNowPrice;

	@FXML
	private TableColumn<BasketTrialCalAsset, Number> colMinQty;

	@FXML
	private TableColumn<BasketTrialCalAsset, Number> colOrdAmt;

	@FXML
	private TableColumn<BasketTrialCalAsset, String> colUnit;

	// 按近期日均量比例计算的
	@FXML
	private TableView<BasketTrialCalQty> tableAvgQty;

	@FXML
	private TableColumn<BasketTrialCalQty, String> colAvgSecId;

	@FXML
	private TableColumn<BasketTrialCalQty, String> colAvgSecName;

	@FXML
	private TableColumn<BasketTrialCalQty, Number> colBuyQty;

	@FXML
	private TableColumn<BasketTrialCalQty, Number> colSellQty;

	@FXML
	private TableColumn<BasketTrialCalQty, Number> colAvgCumQty;

	@FXML
	private TableColumn<BasketTrialCalQty, Number> colOrderScale;

	// 调整参数
	// 按资金规模（权重）
	@FXML
	private ComboBox<String> comboStrategy;

	@FXML
	private RadioButton radioBuy;

	@FXML
	private RadioButton radioSell;

	// 试算按钮
	@FXML
	private Button btnTrialAsset;

	@FXML
	private Label lbTotalAmount;

	@Inject
	private TrialCalculateModel trialModel;

	@Inject
	protected IRefDataMng refMng;
	
	@Inject
	private MxAlert alert;
	
	/**
	 * Backs tableAssetScale through getList(); lstnModel replaces its contents in bulk with the
	 * model's rows for the current side.
	 */
	private MxList<BasketTrialCalAsset> minAssetList = new MxList<BasketTrialCalAsset>();
	
	/**
	 * Backs tableAvgQty; trialQty reads and mutates these same row objects, so the values it
	 * writes survive until the next model change replaces them.
	 */
	private MxList<BasketTrialCalQty> minQtyList = new MxList<>();
	
	/**
	 * Wrapped in Platform.runLater so a model change raised on any thread touches controls only on
	 * the FX thread. The total is rounded up and shown blank when zero; for example, 12345.2
	 * becomes "12346.0", because BigDecimal.valueOf(double) keeps one decimal place.
	 */
	protected InvalidationListener lstnModel = ob -> {
		Platform.runLater(() -> {
			minAssetList.update(trialModel.getCalAssetBySide());

			minQtyList.update(trialModel.getMinQtyList());
			
			if(trialModel.isBuy()){
				lbTotalAmount.setText(trialModel.getTotalBuyAmount() == 0? 
						"" : BigDecimal.valueOf(Math.ceil(trialModel.getTotalBuyAmount())).toPlainString());
			}else{
				lbTotalAmount.setText(trialModel.getTotalSellAmount() == 0? 
						"" : BigDecimal.valueOf(Math.ceil(trialModel.getTotalSellAmount())).toPlainString());
			}
			// The tooltip repeats the label text so the full amount can be read even when the
			// label is narrow.
			lbTotalAmount.setTooltip(new Tooltip(lbTotalAmount.getText()));

			// Row values change in place, so cells are redrawn and the sort order is applied again
			// to match the new values.
			tableAssetScale.refresh();
			tableAvgQty.refresh();
			
			tableAssetScale.sort();
			tableAvgQty.sort();
		});
	};
	
	@Override
	public ButtonType[] getTypes() {
		// No standard dialog buttons; every action comes from the controls in the FXML.
		return new ButtonType[] {};
	}
	
	@FXML
	public void initialize() {
		initCtrl();
		
		createAssetScaleTable();
		createAvgQtyTable();
		
		// The weak wrapper stops the model from keeping this dialog alive. The lstnModel field
		// holds the strong reference, so the listener lasts as long as the dialog does.
		trialModel.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
	}
	
	private void initCtrl() {
		// 策略固定为[资金规模（权重）]，不可选择
		ObservableList<String> strategyList = FxUtils.newList();
		strategyList.add("资金规模(权重)");
		comboStrategy.setItems(strategyList);
		comboStrategy.getSelectionModel().select(0);
		comboStrategy.setDisable(true);
		
		// RadioButton
		ToggleGroup group = new ToggleGroup();
		radioBuy.setToggleGroup(group);
		radioSell.setToggleGroup(group);
		// Switching side re-runs lstnModel, which pulls the side-specific asset list and total
		// from the model.
		radioBuy.selectedProperty().addListener(lstnModel);
		radioSell.selectedProperty().addListener(lstnModel);
		radioBuy.setSelected(true);
		
		// 衰减类型
		MxNode node = MxNodeFactory.create("basket_desc_type");
		// Decay type is preset to the second entry and locked; trialQty also sends a fixed weight
		// type instead of reading this combo.
		weightType.setItems(node.getNodes());
		weightType.getSelectionModel().select(1);
		weightType.setDisable(true);
		
		// 文本框
		textDays.setTextFormatter(new TextFormatter<>(new MxFilter("[0-9]*", 2)));
		textDescPer.setTextFormatter(new TextFormatter<>(new MxFilter("[0-9]*", 2)));
		// A decay value of 0 means every day carries equal weight, as the tooltip below explains.
		textDescPer.setText("0");

		// Keeps the model's buy flag and the Buy radio in sync both ways; selecting Sell clears
		// Buy through the toggle group, so the flag becomes false.
		trialModel.buyProperty().bindBidirectional(radioBuy.selectedProperty());
		
		// 计算公式说明
		trialExplain.setTooltip(
						new Tooltip("计算公式说明 ："
									+ "\r\n "
									+ "获取最小委托数量品种： min（权重/最新价）"
									+ "\r\n"
									+ "最小委托资金规模=最小数量品种最新价*100/该品种权重"
									+ "\r\n "
									+ "其他品种委托数量=最小委托资金规模*该品种权重/最新价 (向下取整手)"));
		
		avgQtyTrialExplain
						.setTooltip(new Tooltip("计算公式说明："
									+ "\r\n "
									+ "日均成交量= ∑当日权重*当日成交量 / ∑每日权重 ；"
									+ "\r\n"
									+ "昨日权重（T日）=1 ； T-1日权重=T日权重-递减比例；"
									+ "\r\n "
									+ "默认值0，表示每日权重相等"));
		
		// Only mouse clicks start a trial; these buttons have no action handler set.
		btnTrialAsset.setOnMouseClicked(event->trialAsset());
		btnTrialQty.setOnMouseClicked(event->trialQty());
	}
	
	private void trialAsset(){
		trialModel.trialAsset();
	}
	
	/**
	 * Validates input, queries average volume for every current row, then fills in each row's
	 * average and order scale. On MException it alerts and returns, leaving the rows unchanged.
	 */
	private void trialQty(){
		if(!checkAvgQty()){
			return;
		}
		
		// 拼装入参
		AvgQtyQueryParam avg = new AvgQtyQueryParam();
		avg.setDayNum(StringUtils.parseInt(textDays.getText()));
		avg.setWeight(StringUtils.parseInt(textDescPer.getText()));
		// Weight type is fixed at 2; the number of trading days alone sets the range.
		avg.setWeightType(2); // 权重类型写死，选取了多少个交易日则DayNum数值由多少即可
		
		// 手动设置市场组
		avg.setMarketGrp("CCS");
		
		List<RefItem> refItems = new ArrayList<>();
		// Locks the backing list while reading it; the result loop below uses the same lock.
		synchronized (minQtyList.getList()) {
			minQtyList.getList().forEach(item->{
				refItems.add(item.getRefItem());
			});	
		}
		avg.setItems(refItems);
		
		Map<String, DailyAvgQty> trialQty = null;
		try {
			trialQty = trialModel.trialQty(avg);
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "试算出错");
			logger.error("试算出错", e);
			return;
		}
		
		// 结果
		synchronized (minQtyList.getList()) {
			for (BasketTrialCalQty item : minQtyList.getList()) {
				// Results are keyed by "type,market,code"; a row with type 1, market M and code C
				// looks up "1,M,C". A row without a result keeps its previous values.
				DailyAvgQty result = trialQty.get(
							new StringBuilder(String.valueOf(item.getRefItem().getType()))
								.append(",")
								.append(item.getRefItem().getMarket())
								.append(",")
								.append(item.getRefItem().getCode()).toString());
				if(result != null){
					item.setAvgCumQty(result.getAvgQty());
					// A zero average gives scale 0, avoiding a division by zero. When buyQty is
					// positive the scale is buyQty*100/average; otherwise it is sellQty/average,
					// with no factor of 100.
					item.setOrdScale(item.getAvgCumQty() == 0 ? 0
							: (item.getBuyQty() > 0 ? item.getBuyQty() * 100 / item.getAvgCumQty()
							: item.getSellQty() / item.getAvgCumQty()));
				}
			}
		}
		
		tableAvgQty.sort();
	}
	
	private boolean checkAvgQty(){
		// Days must be non-empty and positive; the decay value is only checked for being
		// non-empty.
		if(StringUtils.isEmpty(textDays.getText()) || StringUtils.parseInt(textDays.getText()) <= 0){
			alert.alert(AlertType.ERROR, "请填写需要试算的交易日数");
			return false;
		}else if(StringUtils.isEmpty(textDescPer.getText())){
			alert.alert(AlertType.ERROR,"请填写衰减系数");
			return false;
		}
		return true;
	}

	/**
	 * The tables are filled later, through the model's change notification, not by this call.
	 */
	public void create(List<BasketTradeItem> basketTradeItems) {
		
		trialModel.create(basketTradeItems);
	}
	
	@FXML
	public void copyAssetScale(){
		TableUtils.copyContentWithHead(tableAssetScale);
	}
	
	@FXML
	public void copyAvgQty(){
		TableUtils.copyContentWithHead(tableAvgQty);
	}
	
	@FXML
	public void refreshAssetScale(){
	}
	
	@FXML
	public void refreshAvgQty(){
	}
	
	@FXML
	public void exportAssetScale(){
		try {
			// Failures are logged and their message is shown to the user.
			ExcelUtils.writeExcel(tableAssetScale, "最小规模试算");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR,e.getMessage());
		}
	}
	
	@FXML
	public void exportAvgQty(){
		try {
			ExcelUtils.writeExcel(tableAvgQty, "均量试算");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR,e.getMessage());
		}
	}
	
	private void createAssetScaleTable() {
		colAsSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colAsSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		colWeight.setCellValueFactory(data -> data.getValue().weightProperty());
		colWeight.setCellFactory(column -> new DoubleTableCell<BasketTrialCalAsset>());
		colNowPrice.setCellValueFactory(data -> data.getValue().nowPriceProperty());
		// Prices are formatted by the security's price unit, looked up per row.
		colNowPrice.setCellFactory(column -> new PriceCell());
		
		colMinQty.setCellValueFactory(data -> data.getValue().minQtyProperty());
		colMinQty.setCellFactory(column -> new ZeroCell<BasketTrialCalAsset>());
		
		colOrdAmt.setCellValueFactory(data -> data.getValue().ordAmountProperty());
		colOrdAmt.setCellFactory(column -> new ZeroDoubleTableCell<BasketTrialCalAsset>());
		
		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());

		tableAssetScale.setItems(minAssetList.getList());
		tableAssetScale.setPlaceholder(new Label());
		
		// Column widths are set after the items, presumably so content can size them.
		TableUtils.orgnizeClmWidth(tableAssetScale);

		// Ascending by minimum quantity is the default sort, and lstnModel re-applies it after
		// each update.
		colMinQty.setSortType(SortType.ASCENDING);
		tableAssetScale.getSortOrder().add(colMinQty);
		tableAssetScale.sort();
	}
	
	private void createAvgQtyTable() {
		colAvgSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colAvgSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		colBuyQty.setCellValueFactory(data -> data.getValue().buyQtyProperty());
		colBuyQty.setCellFactory(cell -> new ZeroCell<BasketTrialCalQty>());
		colSellQty.setCellValueFactory(data -> data.getValue().sellQtyProperty());
		colSellQty.setCellFactory(cell -> new ZeroCell<BasketTrialCalQty>());
		colAvgCumQty.setCellValueFactory(data -> data.getValue().avgCumQtyProperty());
		colAvgCumQty.setCellFactory(cell -> new ZeroCell<BasketTrialCalQty>());
		colOrderScale.setCellValueFactory(data -> data.getValue().ordScaleProperty());
		colOrderScale.setCellFactory(column -> new OrderScaleTableCell<BasketTrialCalQty>());
		
		tableAvgQty.setItems(minQtyList.getList());
		tableAvgQty.setPlaceholder(new Label());
		
		TableUtils.orgnizeClmWidth(tableAvgQty);
		
		// Descending by order scale puts the largest scale at the top.
		colOrderScale.setSortType(SortType.DESCENDING);
		tableAvgQty.getSortOrder().add(colOrderScale);
		tableAvgQty.sort();
	}
	
	/**
	 * Shows five decimals with grouping, for example 1234.5 as "1,234.50000". Zero is blank; a
	 * null value on a non-empty row leaves the text unchanged.
	 */
	public class OrderScaleTableCell<S> extends TableCell<S, Number> {
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00000");
		public OrderScaleTableCell() {
			
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item != null) {
					if (item.doubleValue() == 0.0) {
						setText(null);
					} else {
						setText(sDFPrice.format(item));
					}
				}
			} else {
				setText(null);
			}
		}
	}
	
	/**
	 * The unit field keeps the last unit found. A row with no reference item is formatted with the
	 * previous row's unit, or 0.001 if none was found yet.
	 */
	private class PriceCell extends EditTableCell<BasketTrialCalAsset> {
		double unit = 0.001;
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Rows not yet attached to an item keep whatever text the superclass set.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				
				BasketTrialCalAsset bs = BasketTrialCalAsset.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(bs.getSecType(), bs.getMarket(), bs.getSecId());
				if(refItem != null){
					unit = refItem.getPriceUnit();
				}
				
				setText(StringUtils.toPriceStr(item.doubleValue(), unit));
			}
		}
	}
	
	/**
	 * Integer quantities with thousands separators and no decimals; zero, or a cell with no row
	 * item, shows blank.
	 */
	private class ZeroCell<T> extends EditTableCell<T> {
		public ZeroCell() {

		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null
						|| (item != null && item.longValue() == 0)) {
					setText("");
					return;
				}
				setText(StringUtils.toThousands(String.valueOf(item), 0));
			}
		}
	}
	
	/**
	 * Two fixed decimals, for example 1234.567 as "1234.57"; zero shows blank.
	 */
	public class ZeroDoubleTableCell<S> extends TableCell<S, Number> {
		private DecimalFormat sDFPrice = new DecimalFormat("0.00");
		public ZeroDoubleTableCell() {
			
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item != null) {
					if (item.doubleValue() == 0.0) {
						setText(null);
					} else {
						setText(sDFPrice.format(item));
					}
				}
			} else {
				setText(null);
			}
		}
	}
	/**
	 * Number of trading days to average over; checkAvgQty requires it to be positive.
	 */
	@FXML
	private TextField textDays;
	
	@FXML
	private CheckBox excludeSpecialDay;			//排除特殊日
	
	@FXML
	private ComboBox<MxNode> weightType;		//衰减类型
	
	@FXML
	private TextField textDescPer;				//衰减系数
	
	@FXML
	private Label trialExplain;
	
	@FXML
	private Label avgQtyTrialExplain;
	
	@FXML
	private Button btnTrialQty;
	
	
}
