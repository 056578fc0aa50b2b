/*
 * Shows historical orders in three tables: spot (CcsOrder), futures (CtpOrder) and block
 * (BlockOrder), each bound to the data list of a page object from the base class and filled by its
 * own service or model. initialize builds all three tables, records each column's id with an
 * export field name in reactMap, and then runs the first query. ccsQuery and ctpQuery override
 * base hooks, and queryAll adds blockQuery on top of the base query. Spot and futures rows are
 * then filtered in place by the market and side check boxes and summed into buy and sell labels on
 * the FX thread. Excel exports run on the injected executor and re-enable their menu item when
 * they finish.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.block.BlockOrderModel;
import cms.tmx.query.history.ICcsOrderHisService;
import cms.tmx.query.history.ICtpOrderHisService;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 委托查询
 *
 */
public class OrderHisCreaterQueryPart extends HisQueryPart<CcsOrder, CtpOrder, BlockOrder> {

	/**
	 * Logs query and export failures; most of these failures are also shown to the user through
	 * alert.
	 */
	private static final Logger logger = LogManager.getLogger(OrderHisCreaterQueryPart.class);

	/**
	 * Spot order table. Its items are pageCcs's data list, so clearing or refilling that list
	 * changes the rows directly.
	 */
	@FXML
	private TableView<CcsOrder> ccsTableOrder;
	@FXML
	private TableColumn<CcsOrder, String> colCcsCode; // 证券代码
	@FXML
	private TableColumn<CcsOrder, String> colCcsName; // 证券名称
	@FXML
	private TableColumn<CcsOrder, MxNode> colCcsMarket; // 交易所
	@FXML
	private TableColumn<CcsOrder, Number> colCcsPrice; // 价格
	@FXML
	private TableColumn<CcsOrder, Number> colCcsAmt; // 申报额
	@FXML
	private TableColumn<CcsOrder, Number> colFrozenAmt; // 冻结资金
	@FXML
	private TableColumn<CcsOrder, Number> colCcsOrderQty; // 委托数量
	@FXML
	private TableColumn<CcsOrder, Number> colCcsCumQty; // 成交数量
	@FXML
	private TableColumn<CcsOrder, Number> colCcsPercent; // 完成比例
	@FXML
	private TableColumn<CcsOrder, Number> colAvgPx; // 成交均价
	@FXML
	private TableColumn<CcsOrder, String> colReference; // 交易编号
	@FXML
	private TableColumn<CcsOrder, String> unit; // 交易单元
	/**
	 * Portfolio column. It is handed, together with the table, to checkPortfolio at the start of
	 * every spot query.
	 */
	@FXML
	private TableColumn<CcsOrder, String> portfolioName;
	@FXML
	private TableColumn<CcsOrder, Number> colCcsRealFee; // 总费用
	@FXML
	private TableColumn<CcsOrder, Number> colCcsCommision; // 佣金
	@FXML
	private TableColumn<CcsOrder, MxNode> side; // 买卖方向
	@FXML
	private TableColumn<CcsOrder, MxNode> ordStatus; // 委托状态
	@FXML
	private TableColumn<CcsOrder, Number> colCcsChgFee; // 过户费
	@FXML
	private TableColumn<CcsOrder, Number> colCcsStampTax; // 印花税
	@FXML
	private TableColumn<CcsOrder, Number> colCcsHandleFee; // 交易规费
	@FXML
	private TableColumn<CcsOrder, Number> colCcsSecAdminFee; // 证管费
	@FXML
	private TableColumn<CcsOrder, Number> colCcsOtherFee; // 其它费用
	/**
	 * Error text column. Its cell also shows the same text as a tooltip.
	 */
	@FXML
	private TableColumn<CcsOrder, String> colInfo;
	@FXML
	private TableColumn<CcsOrder, String> ccsColUserName; // 用户名称
	@FXML
	private TableColumn<CcsOrder, String> colCcsType; // 委托类型
	@FXML
	private TableColumn<CcsOrder, String> orderId; // 委托编号
	@FXML
	private TableColumn<CcsOrder, String> investorId; // 交易账号
	@FXML
	private TableColumn<CcsOrder, String> accName; // 账户名称
	@FXML
	private TableColumn<CcsOrder, String> inverstorSecId; // 股东代码
	@FXML
	private TableColumn<CcsOrder, String> ordDate; // 业务日期
	@FXML
	private TableColumn<CcsOrder, String> ordTime; // 委托时间

	/**
	 * Futures order table, bound to pageCtp's data list.
	 */
	@FXML
	private TableView<CtpOrder> ctpTableOrder;
	@FXML
	private TableColumn<Order, String> colCtpCode; // 证券代码
	@FXML
	private TableColumn<CtpOrder, String> colCtpName; // 证券名称
	@FXML
	private TableColumn<CtpOrder, MxNode> colCtpMarket; // 交易所
	@FXML
	private TableColumn<CtpOrder, Number> colCtpPrice; // 价格
	@FXML
	private TableColumn<CtpOrder, Number> colCtpOrderQty; // 委托数量
	@FXML
	private TableColumn<CtpOrder, Number> colCtpCumQty; // 成交数量
	@FXML
	private TableColumn<CtpOrder, MxNode> sideCtp; // 买卖方向
	@FXML
	private TableColumn<CtpOrder, Number> colCtpPercent; // 完成比例
	@FXML
	private TableColumn<CtpOrder, Number> colCtpAvg; // 成交均价
	@FXML
	private TableColumn<CtpOrder, Number> colFroMargin; // 冻结保证金
	@FXML
	private TableColumn<CtpOrder, String> ctpColAcc; // 交易账号
	@FXML
	private TableColumn<CtpOrder, String> ctpColAccName; // 账户名称
	@FXML
	private TableColumn<CtpOrder, String> ctpColAccSec; // 股东账号
	@FXML
	private TableColumn<CtpOrder, String> ctpColReference; // 交易编号
	@FXML
	private TableColumn<CtpOrder, String> ctpColUser; // 用户号
	@FXML
	private TableColumn<CtpOrder, String> ctpColTime; // 委托时间
	@FXML
	private TableColumn<CtpOrder, String> colCtpInfo; // 错误信息
	@FXML
	private TableColumn<CtpOrder, String> ctpColUserName; // 用户名称
	@FXML
	private TableColumn<CtpOrder, String> colCtpType; // 委托类型
	@FXML
	private TableColumn<CtpOrder, String> colCtpOrdDate; // 交易日期
	@FXML
	private TableColumn<CtpOrder, MxNode> colCtpOrdStatus; // 委托状态
	/**
	 * Open/close flag column, exported under the field name "ExOcFlag".
	 */
	@FXML
	private TableColumn<CtpOrder, MxNode> ocFlag; // 开平标志
	@FXML
	private TableColumn<CtpOrder, MxNode> shFlag; // 投机套保标志
	@FXML
	private TableColumn<CtpOrder, String> colCtpOrderId; // 委托编号

	/**
	 * Block order table, bound to pageBlock's data list and paged through blockPagination.
	 */
	@FXML
	private TableView<BlockOrder> blockTableOrder;
	@FXML
	private TableColumn<BlockOrder, String> colSecId; // 证券代码
	@FXML
	private TableColumn<BlockOrder, String> colSecName; // 证券名称
	@FXML
	private TableColumn<BlockOrder, MxNode> colSide; // 买卖方向
	@FXML
	private TableColumn<BlockOrder, MxNode> colType; // 委托类型
	@FXML
	private TableColumn<BlockOrder, Number> colPrice; // 价格
	@FXML
	private TableColumn<BlockOrder, Number> colOrderQty; // 委托数量
	@FXML
	private TableColumn<BlockOrder, String> colUnit; // 交易单元
	@FXML
	private TableColumn<BlockOrder, Number> colDoneVol; // 成交数量
	@FXML
	private TableColumn<BlockOrder, MxNode> colOrdStatus; // 委托状态
	@FXML
	private TableColumn<BlockOrder, String> colOrderId; // 委托编号
	@FXML
	private TableColumn<BlockOrder, String> colOrdTime; // 交易时间
	@FXML
	private TableColumn<BlockOrder, MxNode> colMarket; // 交易所
	@FXML
	private TableColumn<BlockOrder, String> colAccId; // 资金账号
	@FXML
	private TableColumn<BlockOrder, String> colAccName; // 账户名称
	@FXML
	private TableColumn<BlockOrder, String> colSecAcc; // 证券账户
	@FXML
	private TableColumn<BlockOrder, String> colSysTrader;
	@FXML
	private TableColumn<BlockOrder, String> colOurTrader; // 本方交易员
	@FXML
	private TableColumn<BlockOrder, String> colContractNo; // 成交编号
	@FXML
	private TableColumn<BlockOrder, String> colOppositeTradingUnit; // 对方交易单元
	@FXML
	private TableColumn<BlockOrder, String> colOppositeTrader; // 对方交易员
	@FXML
	private TableColumn<BlockOrder, String> colContact; // 联系方式
	@FXML
	private TableColumn<BlockOrder, String> colRemark; // 备注
	@FXML
	private TableColumn<BlockOrder, String> colDate; // 交易日期
	/**
	 * Row index column. It is passed to TableUtils.isAuto and made unsortable, and it gets neither
	 * a value factory nor a reactMap entry in this class.
	 */
	@FXML
	private TableColumn<BlockDeal, String> blockIndex; // 序号

	@Inject
	private MxAlert alert;

	@Inject
	private ICcsOrderHisService ccsOrderHisService;

	@Inject
	private ICtpOrderHisService ctpOrderHisService;

	/**
	 * Loads block orders into pageBlock and supplies the data set used by the block Excel export.
	 */
	@Inject
	protected BlockOrderModel blockModel;

	/**
	 * Maps a column's id to the field name that ExcelUtils.writeExcel uses for that column. All
	 * three tables write into this one HashMap, so if two columns had the same id, the entry put
	 * last would win.
	 */
	private Map<String, String> reactMap = new HashMap<>();
	
	/**
	 * Block tab and its paging controls, which initValue wires to pageBlock through initPage.
	 */
	@FXML
	private Tab blockTab;
	@FXML
	private ComboBox<MxNode> blockPageSize;
	@FXML
	private Pagination blockPagination;
	@FXML
	private Label blockTotalCount;
	@FXML
	private TextField blockJumpPage;
	/**
	 * Market filters. An order whose raw market is "XSHG" is kept only while cbSH is ticked, and
	 * "XSHE" only while cbSZ is ticked. Orders in any other market always pass.
	 */
	@FXML
	protected CheckBox cbSH, cbSZ;
	/**
	 * Side filters. Raw side "49" needs cbBuy and "50" needs cbSell. Any other side code, "71"
	 * included, is never filtered out.
	 */
	@FXML
	protected CheckBox cbBuy, cbSell;
	
	/**
	 * Total labels. Only the lbCcs* and lbCtp* labels are written in this class, by sumNum and
	 * sumCtpNum.
	 */
	@FXML
	protected Label lbBuyCumAmt, lbSellCumAmt, lbBuyOrdAmt, lbSellOrdAmt, lbCcsBuyCumAmt, lbCcsSellCumAmt, lbCcsBuyOrdAmt, lbCcsSellOrdAmt, lbCtpBuyCumAmt, lbCtpSellCumAmt, lbCtpBuyOrdAmt, lbCtpSellOrdAmt;
	/**
	 * Runs the Excel exports so the file writing happens off the FX thread.
	 */
	@Inject
	private ExecutorService exe;
	/**
	 * Export menu items. Each is disabled while its export runs and enabled again on the FX thread
	 * when the task ends, whether it succeeded or failed.
	 */
	@FXML
	private MenuItem ccsExcel, ctpExcel, blockExcel;

	@Override
	@FXML
	protected void initialize() {
		// Set before super.initialize() so the flag is already true while the base initialization
		// runs.
		assetGrp = true;
		super.initialize();

		// The tables get their factories and items lists before query(), so the first results land
		// in fully configured tables.
		creatTableCcs();
		creatTableCtp();
		createTableBlock();
		query();
		// focusRefresh is applied only after each table has its items bound.
		focusRefresh(ccsTableOrder);
		focusRefresh(ctpTableOrder);
		focusRefresh(blockTableOrder);
	}

	@Override
	protected void initValue() {
		super.initValue();
		// Adds the block table's paging to the base setup, linking pageBlock to its pagination,
		// total label, jump field and page size box.
		initPage(blockPagination, blockTotalCount, blockJumpPage, blockPageSize, pageBlock);
	}

	@Override
	protected void tabHide(ObservableList<Account> listAcc) {
		// Gathers market groups from the accounts and from the sub-fund accounts. Duplicates do no
		// harm because only contains is checked. Example: one account whose secExc maps to "CCS"
		// and no sub-funds keeps the spot and block tabs and removes the futures tab.
		List<String> marketGrpList = FxUtils.newList();
		for (Account acct : listAcc) {
			marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
		}
		for (CcsFundAccount acct : subAccMng.getSubFundSecMap().keySet()) {
			marketGrpList.add(acct.getMarketGrp());
		}
		// The block tab is tied to the "CCS" group, so it disappears together with the spot tab.
		if (!marketGrpList.contains("CCS")) {
			tabPane.getTabs().remove(ccsTab);
			tabPane.getTabs().remove(blockTab);
		}
		if (!marketGrpList.contains("FUTURES")) {
			tabPane.getTabs().remove(ctpTab);
		}
	}
	
	/**
	 * Empties the block table and shows one page with a total of "0". blockQuery uses this when
	 * rebuildPagi rejects the query.
	 */
	protected void blockReset() {
		pageBlock.getDataList().clear();
		blockPagination.setPageCount(1);
		blockTotalCount.setText("0");
	}

	private void creatTableCcs() {
		// Runs first, so any factory it assigned to a column is replaced by the explicit
		// setCellValueFactory calls below.
		TableUtils.initValueFactory(ccsTableOrder);
		colCcsCode.setCellValueFactory(cellData -> cellData.getValue().getInstrument().secIdProperty());
		colCcsName.setCellValueFactory(cellData -> cellData.getValue().getInstrument().symbolProperty());
		colCcsMarket.setCellValueFactory(cellData -> cellData.getValue().getInstrument().marketProperty());
		// Values wrapped in a new Simple*Property are read once when the cell asks for them. The
		// instrument columns above bind to the instrument's own properties instead.
		colCcsPrice.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getPrice()));
		colCcsPrice.setCellFactory(column -> new PriceCell<CcsOrder>());
		colCcsOrderQty.setCellValueFactory(cellData -> new SimpleIntegerProperty(cellData.getValue().getOrderQty()));
		colCcsOrderQty.setCellFactory(column -> new NumberTableCell<>());
		colCcsCumQty.setCellValueFactory(cellData -> new SimpleIntegerProperty(cellData.getValue().getCumQty()));
		colCcsCumQty.setCellFactory(column -> new NumberTableCell<>());
		colCcsAmt.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getOrderAmt()));
		colCcsAmt.setCellFactory(column -> new PriceCell<CcsOrder>());
		colFrozenAmt.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getFrozenMargin()));
		colFrozenAmt.setCellFactory(column -> new PriceCell<CcsOrder>());
		colCcsPercent.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getDonePercent()));
		colCcsPercent.setCellFactory(column -> new DoubleTableCell());
		colAvgPx.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getAvgPx()));
		colAvgPx.setCellFactory(column -> new AvgPriceCell<CcsOrder>());
		colReference.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getReference()));
		portfolioName.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getPortfolioName()));
		colCcsCommision.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getCommision()));
		colCcsCommision.setCellFactory(column -> new DoubleTableCell());
		colCcsChgFee.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getChgOwnerFee()));
		colCcsChgFee.setCellFactory(column -> new DoubleTableCell());
		colCcsStampTax.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getStampTax()));
		colCcsStampTax.setCellFactory(column -> new DoubleTableCell());
		colCcsHandleFee.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getHandleFee()));
		colCcsHandleFee.setCellFactory(column -> new DoubleTableCell());
		colCcsSecAdminFee.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getSecAdminFee()));
		colCcsSecAdminFee.setCellFactory(column -> new DoubleTableCell());
		colCcsOtherFee.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getOtherFee()));
		colCcsOtherFee.setCellFactory(column -> new DoubleTableCell());
		colCcsRealFee.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getRealFee()));
		colCcsRealFee.setCellFactory(column -> new DoubleTableCell());
		ccsColUserName.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getUserName()));
		colCcsType.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdTypeDesc()));
		colInfo.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getErrInfo()));
		// Empty rows have no item, so the tooltip returns null rather than reading errInfo from a
		// missing order.
		colInfo.setCellFactory(column -> new TooltipTableCell<CcsOrder, String>() {
			@Override
			public String tooltip() {
				if (getTableRow().getItem() != null) {
					return getValue().getErrInfo();
				} else {
					return null;
				}
			}
		});
		side.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getSide()));
		side.setCellFactory(column -> new SideCell<>());
		unit.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getUnit()));
		ordStatus.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getOrdStatus()));
		orderId.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrderId()));
		investorId.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getInvestorId()));
		accName.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAccName()));
		inverstorSecId.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getInverstorSecId()));
		ordDate.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdDate()));
		ordTime.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdTime()));
		// Because the table shares pageCcs's list, ccsQuery and cbCcsFiltrate refresh the rows by
		// editing that list, with no further setItems call.
		ccsTableOrder.setItems(pageCcs.getDataList());
		ccsTableOrder.setPlaceholder(new Label());

		// Pairs each spot column id with the field name used when exporting. For example, side
		// exports as "ExSide" and ordStatus as "ExOrdStatus".
		reactMap.put(colCcsCode.getId(), "SecId");
		reactMap.put(side.getId(), "ExSide");
		reactMap.put(ordDate.getId(), "OrdDate");
		reactMap.put(ordTime.getId(), "OrdTime");
		reactMap.put(unit.getId(), "Unit");
		reactMap.put(orderId.getId(), "OrderId");
		reactMap.put(investorId.getId(), "InvestorId");
		reactMap.put(accName.getId(), "InvestorName");
		reactMap.put(inverstorSecId.getId(), "InverstorSecId");
		reactMap.put(ordStatus.getId(), "ExOrdStatus");
		reactMap.put(colCcsName.getId(), "SecName");
		reactMap.put(colCcsMarket.getId(), "Market");
		reactMap.put(colCcsPrice.getId(), "Price");
		reactMap.put(colCcsOrderQty.getId(), "OrderQty");
		reactMap.put(colCcsCumQty.getId(), "CumQty");
		reactMap.put(colCcsAmt.getId(), "OrderAmt");
		reactMap.put(colFrozenAmt.getId(), "FrozenMargin");
		reactMap.put(colCcsPercent.getId(), "DonePercent");
		reactMap.put(colAvgPx.getId(), "AvgPx");
		reactMap.put(colReference.getId(), "Reference");
		reactMap.put(portfolioName.getId(), "PortfolioName");
		reactMap.put(colCcsCommision.getId(), "Commision");
		reactMap.put(colCcsChgFee.getId(), "ChgOwnerFee");
		reactMap.put(colCcsStampTax.getId(), "StampTax");
		reactMap.put(colCcsHandleFee.getId(), "HandleFee");
		reactMap.put(colCcsSecAdminFee.getId(), "SecAdminFee");
		reactMap.put(colCcsOtherFee.getId(), "OtherFee");
		reactMap.put(colCcsRealFee.getId(), "RealFee");
		reactMap.put(colInfo.getId(), "ErrInfo");
		reactMap.put(ccsColUserName.getId(), "UserName");
		reactMap.put(colCcsType.getId(), "OrdTypeDesc");
	}

	private void createTableBlock() {
		// An empty Label as placeholder means an empty result shows a blank table rather than
		// JavaFX's default placeholder text.
		blockTableOrder.setPlaceholder(new Label());
		TableUtils.isAuto(blockIndex);
		// The index column is excluded from sorting.
		blockIndex.setSortable(false);

		// Block columns bind directly to the order's own properties, so a cell follows changes to
		// a BlockOrder already in the list. The spot and futures snapshot wrappers do not.
		colSecId.setCellValueFactory(cellData -> cellData.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(cellData -> cellData.getValue().getInstrument().symbolProperty());
		colSide.setCellValueFactory(cellData -> cellData.getValue().sideProperty());
		colSide.setCellFactory(column -> new SideCell<BlockOrder>());
		colType.setCellValueFactory(cellData -> cellData.getValue().typeProperty());
		colPrice.setCellValueFactory(cellData -> cellData.getValue().priceProperty());
		colPrice.setCellFactory(column -> new PriceCell<BlockOrder>());
		colOrderQty.setCellValueFactory(cellData -> cellData.getValue().orderQtyProperty());
		colOrderQty.setCellFactory(column -> new NumberTableCell<>());
		colUnit.setCellValueFactory(cellData -> cellData.getValue().unitProperty());
		colDoneVol.setCellValueFactory(cellData -> cellData.getValue().dealQtyProperty());
		colDoneVol.setCellFactory(column -> new NumberTableCell<>());
		colOrdStatus.setCellValueFactory(cellData -> cellData.getValue().statusProperty());
		colOrderId.setCellValueFactory(cellData -> cellData.getValue().orderIdProperty());
		colOrdTime.setCellValueFactory(cellData -> cellData.getValue().timeProperty());
		colMarket.setCellValueFactory(cellData -> cellData.getValue().getInstrument().marketProperty());
		colAccId.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());
		colAccName.setCellValueFactory(cellData -> cellData.getValue().investorNameProperty());
		colSecAcc.setCellValueFactory(cellData -> cellData.getValue().inverstorSecIdProperty());
		colSysTrader.setCellValueFactory(cellData -> cellData.getValue().sysTraderProperty());
		colContractNo.setCellValueFactory(cellData -> cellData.getValue().contractNoProperty());
		colOppositeTradingUnit.setCellValueFactory(cellData -> cellData.getValue().oppositeTradingUnitProperty());
		colOppositeTrader.setCellValueFactory(cellData -> cellData.getValue().oppositeTraderProperty());
		colContact.setCellValueFactory(cellData -> cellData.getValue().contactProperty());
		colRemark.setCellValueFactory(cellData -> cellData.getValue().remarkProperty());
		colDate.setCellValueFactory(cellData -> cellData.getValue().dateProperty());
		colRemark.setCellFactory(column -> new TooltipTableCell<BlockOrder, String>() {
			@Override
			public String tooltip() {
				// A null cell value gives no tooltip; otherwise the tooltip is the order's remark.
				return getValue() == null ? null : getValue().getRemark();
			}
		});
		// Sharing pageBlock's list lets blockQuery and blockReset change the rows in place.
		blockTableOrder.setItems(pageBlock.getDataList());

		// Block export names. Some differ from the spot ones, for example "DealQty", "Time" and
		// "Type".
		reactMap.put(colSecId.getId(), "SecId");
		reactMap.put(colSecName.getId(), "SecName");
		reactMap.put(colSide.getId(), "ExSide");
		reactMap.put(colOrdStatus.getId(), "ExOrdStatus");
		reactMap.put(colMarket.getId(), "Market");
		reactMap.put(colType.getId(), "Type");
		reactMap.put(colPrice.getId(), "Price");
		reactMap.put(colOrderQty.getId(), "OrderQty");
		reactMap.put(colUnit.getId(), "Unit");
		reactMap.put(colDoneVol.getId(), "DealQty");
		reactMap.put(colOrderId.getId(), "OrderId");
		reactMap.put(colOrdTime.getId(), "Time");
		reactMap.put(colAccId.getId(), "InvestorId");
		reactMap.put(colAccName.getId(), "InvestorName");
		reactMap.put(colSecAcc.getId(), "InverstorSecId");
		reactMap.put(colSysTrader.getId(), "SysTrader");
		reactMap.put(colContractNo.getId(), "ContractNo");
		reactMap.put(colOppositeTradingUnit.getId(), "OppositeTradingUnit");
		reactMap.put(colOppositeTrader.getId(), "OppositeTrader");
		reactMap.put(colContact.getId(), "Contact");
		reactMap.put(colDate.getId(), "Date");
	}

	private void creatTableCtp() {
		// As in the spot table, the explicit factories below replace whatever this call assigned
		// for the same columns.
		TableUtils.initValueFactory(ctpTableOrder);
		colCtpCode.setCellValueFactory(cellData -> cellData.getValue().getInstrument().secIdProperty());
		colCtpName.setCellValueFactory(cellData -> cellData.getValue().getInstrument().symbolProperty());
		colCtpMarket.setCellValueFactory(cellData -> cellData.getValue().getInstrument().marketProperty());
		colFroMargin.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getFrozenMargin()));
		colFroMargin.setCellFactory(column -> new PriceCell<CtpOrder>());
		colCtpPrice.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getPrice()));
		colCtpPrice.setCellFactory(column -> new PriceCell<CtpOrder>());
		colCtpPercent.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getDonePercent()));
		colCtpPercent.setCellFactory(column -> new DoubleTableCell());
		colCtpAvg.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getAvgPx()));
		colCtpAvg.setCellFactory(column -> new PriceCell<CtpOrder>());
		colCtpOrderQty.setCellValueFactory(cellData -> new SimpleIntegerProperty(cellData.getValue().getOrderQty()));
		colCtpOrderQty.setCellFactory(column -> new NumberTableCell<>());
		colCtpCumQty.setCellValueFactory(cellData -> new SimpleIntegerProperty(cellData.getValue().getCumQty()));
		colCtpCumQty.setCellFactory(column -> new NumberTableCell<>());
		sideCtp.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getSide()));
		sideCtp.setCellFactory(column -> new SideCell<CtpOrder>());
		ctpColAcc.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getInvestorId()));
		ctpColAccName.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAccName()));
		ctpColAccSec.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getInverstorSecId()));
		ctpColReference.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getReference()));
		ctpColUser.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getUserId()));
		ctpColUserName.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getUserName()));
		ctpColTime.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdTime()));
		colCcsType.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdTypeDesc()));
		ocFlag.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getOcFlag()));
		shFlag.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getShFlag()));
		colCtpInfo.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getErrInfo()));
		// Same rule as the spot error column: rows with no item return null and show no tooltip.
		colCtpInfo.setCellFactory(column -> new TooltipTableCell<CtpOrder, String>() {
			@Override
			public String tooltip() {
				if (getTableRow().getItem() != null) {
					return getValue().getErrInfo();
				} else {
					return null;
				}
			}
		});
		colCtpOrdDate.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdDate()));
		colCtpOrdStatus.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getOrdStatus()));
		colCtpOrderId.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrderId()));
		colCtpType.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrdTypeDesc()));
		// The futures table shares pageCtp's list, so ctpQuery and cbCtpFiltrate update rows by
		// editing it.
		ctpTableOrder.setItems(pageCtp.getDataList());
		ctpTableOrder.setPlaceholder(new Label());

		// Futures status is exported as "OrdStatus", while the spot table exports its status
		// column as "ExOrdStatus".
		reactMap.put(colCtpCode.getId(), "SecId");
		reactMap.put(colCtpName.getId(), "SecName");
		reactMap.put(colCtpMarket.getId(), "Market");
		reactMap.put(colFroMargin.getId(), "FrozenMargin");
		reactMap.put(colCtpPrice.getId(), "Price");
		reactMap.put(colCtpPercent.getId(), "DonePercent");
		reactMap.put(colCtpAvg.getId(), "AvgPx");
		reactMap.put(colCtpOrderQty.getId(), "OrderQty");
		reactMap.put(colCtpCumQty.getId(), "CumQty");
		reactMap.put(sideCtp.getId(), "ExSide");
		reactMap.put(ctpColAcc.getId(), "InvestorId");
		reactMap.put(ctpColAccName.getId(), "InvestorName");
		reactMap.put(ctpColAccSec.getId(), "InverstorSecId");
		reactMap.put(ctpColReference.getId(), "Reference");
		reactMap.put(ctpColUser.getId(), "UserId");
		reactMap.put(ocFlag.getId(), "ExOcFlag");
		reactMap.put(shFlag.getId(), "ExShFlag");
		reactMap.put(ctpColTime.getId(), "OrdTime");
		reactMap.put(colCtpInfo.getId(), "ErrInfo");
		reactMap.put(colCtpOrdDate.getId(), "OrdDate");
		reactMap.put(colCtpOrdStatus.getId(), "OrdStatus");
		reactMap.put(colCtpOrderId.getId(), "OrderId");
		reactMap.put(ctpColUserName.getId(), "UserName");
		reactMap.put(colCtpType.getId(), "OrdTypeDesc");
	}

	@Override
	protected void ccsQuery() {
		// The portfolio check runs before the paging check, so it happens even when the query is
		// then abandoned.
		checkPortfolio(ccsTableOrder, portfolioName);
		// When rebuildPagi returns false, the table is reset and the service is not called.
		if (!rebuildPagi(pageCcs, ccsChangeExtAcc)) {
			ccsReset();
			return;
		}

		try {
			// Cleared before the service call, so the flag is false even if the query throws.
			ccsChangeExtAcc = false;
			// query fills pageCcs in place, and cbCcsFiltrate then trims that same list by the
			// check boxes.
			ccsOrderHisService.query(pageCcs);
			cbCcsFiltrate(pageCcs);
		} catch (MException e) {
			logger.error("现货查询" + e.getMessage(), e);
			Platform.runLater(() -> alert.alert(AlertType.ERROR, "现货查询" + e.getMessage()));
		} catch (IOException e) {
			logger.error("现货查询" + e.getMessage(), e);
			Platform.runLater(() -> alert.alert(AlertType.ERROR, "现货查询" + e.getMessage()));
		}
		// Returns to the first row and reapplies the table's current sort to the refreshed rows.
		ccsTableOrder.scrollTo(0);
		ccsTableOrder.sort();
	}
	
	private void cbCcsFiltrate(HisQueryPage<CcsOrder> pageCcsOrder) {
		// Copies the rows into a separate MxList first. The loop then reads from the copy while
		// pageCcs's list, which is also the table's items, is cleared and refilled.
		MxList<CcsOrder> dataList = new MxList<>();
		dataList.addAll(pageCcsOrder.getDataList());
		pageCcs.getDataList().clear();
		for (CcsOrder deal : dataList.getList()) { 
			// Example: with cbSZ ticked and cbSell unticked, an order with raw market "XSHE" and
			// side "50" passes both market checks but is dropped at the sell check.
			if ("XSHG".equals(deal.getInstrument().getMarket().getRaw()) && !cbSH.isSelected()) {
				continue;
			}
			if ("XSHE".equals(deal.getInstrument().getMarket().getRaw()) && !cbSZ.isSelected()) {
				continue;
			}
			if ("49".equals(deal.getSide().getRaw()) && !cbBuy.isSelected()) {
				continue;
			}
			if ("50".equals(deal.getSide().getRaw()) && !cbSell.isSelected()) {
				continue;
			}
			pageCcs.getDataList().add(deal);
		}

		// Totals are computed from the rows that survived the filter, not from everything the
		// service returned.
		sumNum(pageCcs.getDataList());
	}

	@Override
	protected void ctpQuery() {
		// 组合维度/资产组维度，不可查询期货委托。
		if (isPortDimension() || isAssetGrpDimension()) {
			ctpReset();
			return;
		}
		// The table is also reset when the page has no external account ids, so the service is
		// never queried with an empty account list.
		if (!rebuildPagi(pageCtp, ctpChangeExtAcc) || pageCtp.getExtAccntIdList().isEmpty()) {
			ctpReset();
			return;
		}

		try {
			// Cleared before the service call, in the same way as in ccsQuery.
			ctpChangeExtAcc = false;
			ctpOrderHisService.query(pageCtp);
			cbCtpFiltrate(pageCtp);
		} catch (MException e) {
			logger.error("期货查询" + e.getMessage(), e);
			Platform.runLater(() -> alert.alert(AlertType.ERROR, "期货查询" + e.getMessage()));
		}
		// Runs after success or failure, reapplying the current sort to whatever rows are present.
		ctpTableOrder.scrollTo(0);
		ctpTableOrder.sort();
	}
	
	private void cbCtpFiltrate(HisQueryPage<CtpOrder> pageCtpOrder) {
		// Same copy, clear and refill pattern as the spot filter, with the same market and side
		// rules. Here it is applied to pageCtp, followed by the futures totals.
		MxList<CtpOrder> dataList = new MxList<>();
		dataList.addAll(pageCtpOrder.getDataList());
		pageCtp.getDataList().clear();
		for (CtpOrder deal : dataList.getList()) { 
			if ("XSHG".equals(deal.getInstrument().getMarket().getRaw()) && !cbSH.isSelected()) {
				continue;
			}
			if ("XSHE".equals(deal.getInstrument().getMarket().getRaw()) && !cbSZ.isSelected()) {
				continue;
			}
			if ("49".equals(deal.getSide().getRaw()) && !cbBuy.isSelected()) {
				continue;
			}
			if ("50".equals(deal.getSide().getRaw()) && !cbSell.isSelected()) {
				continue;
			}
			pageCtp.getDataList().add(deal);
		}
		
		sumCtpNum(pageCtp.getDataList());
	}
	@FXML
	protected void queryAll() {
		// After the base queryAll, the block page is queried too. blockChangeExtAcc is cleared
		// again because blockQuery's reset path returns before clearing it. Both sets of totals
		// are then recomputed from the current lists.
		super.queryAll();
		blockQuery();
		blockChangeExtAcc = false;
		sumNum(pageCcs.getDataList());
		sumCtpNum(pageCtp.getDataList());
	}
	protected void blockQuery() {
		// When rebuildPagi returns false, the block table is emptied through blockReset and
		// blockModel is not called.
		if (!rebuildPagi(pageBlock, blockChangeExtAcc)) {
			blockReset();
			return;
		}
		try {
			// Cleared before the model call, so it is false even if the query throws.
			blockChangeExtAcc = false;
			blockModel.query(pageBlock);
		} catch (MException | Exception e) {
			logger.error("查询大宗委托失败" + e.getMessage(), e);
			Platform.runLater(() -> alert.alert(AlertType.ERROR, "查询大宗委托失败" + e.getMessage()));
		}
		blockTableOrder.scrollTo(0);
		blockTableOrder.sort();
	}

	@FXML
	private void blockCopy() {
		// Copies the block table's contents, header row included, using TableUtils.
		TableUtils.copyContentWithHead(blockTableOrder);
	}

	@FXML
	private void blockRefresh() {
		// Reruns the block query with the page's current settings.
		blockQuery();
	}

	@FXML
	public void ccsRefresh() {
		ccsQuery();
	}

	@FXML
	public void ccsCopy() {
		TableUtils.copyContentWithHead(ccsTableOrder);
	}

	@FXML
	public void ctpRefresh() {
		ctpQuery();
	}

	@FXML
	public void ctpCopy() {
		TableUtils.copyContentWithHead(ctpTableOrder);
	}
	
	/**
	 * saveFile is given a default name. A null result returns without disabling the menu item or
	 * starting any work.
	 */
	@FXML private void blockExportExcel() {
		try {
			File file = ExcelUtils.saveFile("大宗委托查询");
			if (file == null) {
				return;
			}
			// Disabled before the task is queued, so the item cannot start a second block export
			// while one is running.
			blockExcel.setDisable(true);
			exe.execute(() -> {
				try {
					// Writes the page returned by getAllBlockData, not the rows currently shown.
					// Column order comes from blockTableOrder and field names from reactMap.
					HisQueryPage<BlockOrder> page = blockModel.getAllBlockData(pageBlock);
					ExcelUtils.writeExcel(blockTableOrder, page.getDataList(), reactMap, file);
					// Re-enabling goes through Platform.runLater because this code runs on an
					// executor thread.
					Platform.runLater(() -> blockExcel.setDisable(false));
				} catch (Exception | MException e) {
					logger.error("导出EXCEL异常", e);
					Platform.runLater(()->{
						blockExcel.setDisable(false);
						alert.alert(AlertType.ERROR, e.getMessage());
					});
				}
			});
		}catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	};
	@FXML private void ccsExportExcel() {
		try {
			// Same flow as the block export, with data from ccsOrderHisService.getAllCcsData and
			// columns from ccsTableOrder.
			File file = ExcelUtils.saveFile("委托查询");
			if (file == null) {
				return;
			}
			// Disabled before queuing, so only one spot export can run from this item at a time.
			ccsExcel.setDisable(true);
			exe.execute(() -> {
				try {
					HisQueryPage<CcsOrder> page = ccsOrderHisService.getAllCcsData(pageCcs);
					ExcelUtils.writeExcel(ccsTableOrder, page.getDataList(), reactMap, file);
					Platform.runLater(() -> ccsExcel.setDisable(false));
				} catch (Exception | MException e) {
					logger.error("导出EXCEL异常", e);
					// On failure the item is enabled again and the exception message is shown,
					// both on the FX thread.
					Platform.runLater(()->{
						ccsExcel.setDisable(false);
						alert.alert(AlertType.ERROR, e.getMessage());
					});
				}
			});
		}catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	};
	@FXML private void ctpExportExcel() {
		try {
			// Same flow again, with data from ctpOrderHisService.getAllCcsData and columns from
			// ctpTableOrder.
			File file = ExcelUtils.saveFile("委托查询");
			if (file == null) {
				return;
			}
			// Disabled before queuing, so only one futures export can run from this item at a
			// time.
			ctpExcel.setDisable(true);
			exe.execute(() -> {
				try {
					HisQueryPage<CtpOrder> page = ctpOrderHisService.getAllCcsData(pageCtp);
					ExcelUtils.writeExcel(ctpTableOrder, page.getDataList(), reactMap, file);
					Platform.runLater(() -> ctpExcel.setDisable(false));
				} catch (Exception | MException e) {
					logger.error("导出EXCEL异常", e);
					Platform.runLater(()->{
						ctpExcel.setDisable(false);
						alert.alert(AlertType.ERROR, e.getMessage());
					});
				}
			});
		}catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	};
	
	
	
	/**
	 * The whole sum runs inside Platform.runLater, so the labels are written on the FX thread. The
	 * list is read when that task runs, not when sumNum is called.
	 */
	private void sumNum(ObservableList<CcsOrder> dataList) {
		Platform.runLater(() -> {
			double orderSellAmt = 0;
			double orderBuyAmt = 0;
			double cumSellAmt = 0;
			double cumBuyAmt = 0;
			for (CcsOrder order : dataList) {
				// Side "49" or "71" counts toward buy and "50" toward sell; other codes count
				// toward neither. Example: two "49" orders with totalValue 1000 and 2500.5 give
				// cumBuyAmt 3500.5, while their orderAmt values sum separately into orderBuyAmt.
				if ("49".equals(order.getSide().getRaw()) || "71".equals(order.getSide().getRaw())) {
					cumBuyAmt += order.getTotalValue();
					orderBuyAmt += order.getOrderAmt();
				}

				if ("50".equals(order.getSide().getRaw())) {
					cumSellAmt += order.getTotalValue();
					orderSellAmt += order.getOrderAmt();
				}
			}
			// Each total is formatted by StringUtils.toThousands with 2 as the second argument.
			lbCcsBuyCumAmt.setText(StringUtils.toThousands(cumBuyAmt, 2));
			lbCcsSellCumAmt.setText(StringUtils.toThousands(cumSellAmt, 2));
			lbCcsBuyOrdAmt.setText(StringUtils.toThousands(orderBuyAmt, 2));
			lbCcsSellOrdAmt.setText(StringUtils.toThousands(orderSellAmt, 2));
		});
	}

	/**
	 * Same summing rules as sumNum, written to the futures labels and also posted to the FX
	 * thread.
	 */
	private void sumCtpNum(ObservableList<CtpOrder> dataList) {
		Platform.runLater(() -> {
			double orderSellAmt = 0;
			double orderBuyAmt = 0;
			double cumSellAmt = 0;
			double cumBuyAmt = 0;
			for (CtpOrder order : dataList) {
				// Same buy codes ("49" and "71") and sell code ("50") as the spot totals.
				if ("49".equals(order.getSide().getRaw()) || "71".equals(order.getSide().getRaw())) {
					cumBuyAmt += order.getTotalValue();
					orderBuyAmt += order.getOrderAmt();
				}

				if ("50".equals(order.getSide().getRaw())) {
					cumSellAmt += order.getTotalValue();
					orderSellAmt += order.getOrderAmt();
				}
			}
			lbCtpBuyCumAmt.setText(StringUtils.toThousands(cumBuyAmt, 2));
			lbCtpSellCumAmt.setText(StringUtils.toThousands(cumSellAmt, 2));
			lbCtpBuyOrdAmt.setText(StringUtils.toThousands(orderBuyAmt, 2));
			lbCtpSellOrdAmt.setText(StringUtils.toThousands(orderSellAmt, 2));
		});
	}
}
