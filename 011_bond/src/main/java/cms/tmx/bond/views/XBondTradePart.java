/*
 * Runs the order-entry panel for a single bond. The user picks a fund account and a security code,
 * chooses buy, sell or both, and types clean price, yield and quantity; these fields are bound
 * both ways to the injected XBondTradeModel, which computes yields and submits orders. initialize
 * wires everything in a fixed order: accounts, controls and combo boxes, the two ten-row
 * order-book tables, key handling, event subscriptions, the business-date lookup and the
 * account-derived bindings. A shared MarketItem holds the book for the current security,
 * settlement type and book type. Changes to it, to the unfinished-order list or to the show-own
 * check box rerun resetOwn, which rebuilds both tables.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.SecFormatter;
import cms.tmx.bond.models.XBondTradeModel;
import cms.tmx.bond.models.XBondUnfinishedOrderModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.Formatter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.XBond;
import cms.tmx.http.api.strategy.dto.CalcYieldResp;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.calendar.api.CalendarServiceApi;
import cms.tmx.http.calendar.dto.GetBusinessDateReq;
import cms.tmx.http.calendar.dto.GetBusinessDateResp;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.message.XBondAlertMng;
import cms.tmx.trade.models.UserPreCtrl;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as the model's ICallBack: calcYieldResp is handed this panel, which supplies the settlement
 * date through getSettlDate and redisplays amounts through resetExtraInfo. It is registered with
 * XBondAlertMng from initialize until close.
 */
public class XBondTradePart extends MxPart implements ICallBack {
	private static final Logger logger = LogManager.getLogger(XBondTradePart.class);
	

	@FXML
	private VBox vboxMarket;
	@FXML
	private Line marketLine;
	@FXML
	private CheckBox checkShow;
	@FXML
	private TableView<HandicapInfo> tableMarketSell;
	@FXML
	private TableView<HandicapInfo> tableMarketBuy;
	@FXML
	private TableColumn<HandicapInfo, String> indexBuy;
	@FXML
	private TableColumn<HandicapInfo, String> indexSell;
	@FXML
	private TableColumn<HandicapInfo, String> colSellSettlType;
	@FXML
	private TableColumn<HandicapInfo, String> mktSellPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> mktSellYield;
	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount;
	@FXML
	private TableColumn<HandicapInfo, String> mktBuyPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> mktBuyYield;
	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount;
	@FXML
	private TableColumn<HandicapInfo, String> colBuySettlType;
	@FXML
	private ComboBox<CfetsFundAccount> cmbAccnt;
	@FXML
	private TextField txtCode;
	@FXML
	private Label lbName;
	@FXML
	private Label lbTermToMaturity;
	@FXML
	private Label lbNetVal;
	@FXML
	private Label lbIssrRat;
	@FXML
	private Label lbArrow;
	@FXML
	private GridPane gridPaneExtraInfo;
	@FXML
	private Label lbAccruedInterest;
	@FXML
	private Label lbDirtyPx;
	@FXML
	private Label lbAmt;
	@FXML
	private Label lbAccruedInterestAmt;
	@FXML
	private Label lbSettlementAmt;
	@FXML
	private VBox tradeBoxBuy;
	@FXML
	private VBox tradeBoxSell;
	@FXML
	private RadioButton radioBS;
	@FXML
	private RadioButton radioBuy;
	@FXML
	private RadioButton radioSell;
	@FXML
	private ComboBox<MxNode> cmbMatchTypeBuy;
	@FXML
	private ComboBox<MxNode> cmbMatchTypeSell;
	@FXML
	private ComboBox<MxNode> cmbSettlTypeBuy;
	@FXML
	private ComboBox<MxNode> cmbSettlTypeSell;
	@FXML
	private TextField txtSettlDayBuy;
	@FXML
	private TextField txtSettlDaySell;
	@FXML
	private Spinner<Double> spnPriceBuy;
	@FXML
	private Spinner<Double> spnPriceSell;
	@FXML
	private Spinner<Double> spnYieldBuy;
	@FXML
	private Spinner<Double> spnYieldSell;
	@FXML
	private Spinner<Integer> spnQtyBuy;
	@FXML
	private Spinner<Integer> spnQtySell;
	@FXML
	private Button btnOrder;

	@Inject
	private XBondTradeModel model;
	@Inject
	protected MxAlert alert;
	@Inject
	protected IRefDataMng ref;
	@Inject
	protected MEventService es;
	@Inject
	protected MObjFactory of;
	@Inject
	private MarketDataModel mktModel;
	/**
	 * Ten-level book created in initialize. onRefItemChange, onMatchTypeChange and
	 * onSettlTypeChange copy the matching feed item into it with update, and its change property
	 * drives resetOwn. It must exist before initControls runs, because selecting the buy radio
	 * there already calls onSettlTypeChange.
	 */
	private MarketItem mktItem;

	@Inject
	private MarketDataModel marketDataModel;
	@Inject
	private CalendarServiceApi calendarApi;
	@Inject
	private CcsAccountMap accntMng;
	@Inject
	private XBondAlertMng xbondAlertMng;

	/**
	 * Suggestion source for the code field's autocompletion; it is refilled from the reference
	 * data whenever that data changes.
	 */
	private SecSuggest suggest = new SecSuggest();

	private ToggleGroup group = new ToggleGroup();

	/**
	 * Backing lists of the buy and sell tables; resetOwn replaces their whole contents at once on
	 * the JavaFX thread.
	 */
	private ObservableList<HandicapInfo> listHdicapInfoBuy = FxUtils.newList();
	private ObservableList<HandicapInfo> listHdicapInfoSell = FxUtils.newList();

	/**
	 * Attached to the matching spinners in initControls through ctrl.
	 */
	private DoubleSpinnerCtrl ctrlPriceBuy = new DoubleSpinnerCtrl(true, 6, 4);
	private DoubleSpinnerCtrl ctrlPriceSell = new DoubleSpinnerCtrl(true, 6, 4);
	private DoubleSpinnerCtrl ctrlYieldBuy = new DoubleSpinnerCtrl(false, 6, 4);
	private DoubleSpinnerCtrl ctrlYieldSell = new DoubleSpinnerCtrl(false, 6, 4);
	private IntSpinnerCtrl ctrlCountBuy = new IntSpinnerCtrl(true, 9, 1);
	private IntSpinnerCtrl ctrlCountSell = new IntSpinnerCtrl(true, 9, 1);

	/**
	 * Filled by refreshBusinessDate and null until a calendar call succeeds; onSettlTypeChange
	 * leaves the date fields untouched while they are still null.
	 */
	private String latestBusinessDate = null;
	private String latestNextBusinessDate = null;

	/**
	 * Account choices for cmbAccnt, taken from the values of the CFETS account map.
	 */
	private ObservableList<CfetsFundAccount> obList = FxUtils.newList();

	@Inject
	private XBondUnfinishedOrderModel unfinishedOrderModel;

	/**
	 * Shared listener for unfinished-order changes; market changes and onRefItemChange also call
	 * it directly with a null Observable, so it must not use its argument.
	 */
	private InvalidationListener lstnUnfinish = ob -> {
			resetOwn();
	};
	/**
	 * True after the arrow is clicked to pin the extra-info grid open; while true, hover enter and
	 * exit leave the grid alone.
	 */
	private boolean extraInfoAlwaysShow = false;
	
	/**
	 * Bond reference items used to seed and refresh the code suggestions.
	 */
	private Collection<RefItem> refs = null;
	@Inject
	protected UserPreCtrl preModel;
	@Inject
	protected DialogFactory df;
	@Inject
	private ISecAccountService secAccService;

	/**
	 * Rebuilds both order-book tables from mktItem. It keeps only levels priced above zero and
	 * picks the settlement type of the active direction; in the buy-and-sell mode model.isBuy() is
	 * true, so the buy combo is used. When the show-own box is ticked, it groups unfinished orders
	 * for the same code and settlement type by price, one map per side. It adds as many as still
	 * fit in ten rows, pads each side to ten rows, orders them and publishes them.
	 */
	private void resetOwn() {
		boolean ownShow = checkShow.isSelected();
		// With no book, no sell levels or no selected security, both tables are emptied and
		// nothing else is built.
		if (mktItem == null || mktItem.getListSellHandicap() == null || model.refItem==null) {
			listHdicapInfoBuy.clear();
			listHdicapInfoSell.clear();

			return;
		}

		List<HandicapInfo> listMktBuy = new ArrayList<HandicapInfo>();
		List<HandicapInfo> listMktSell = new ArrayList<HandicapInfo>();

		// Levels with price zero or below are treated as empty and are dropped before own orders
		// are merged in.
		listMktBuy.addAll(mktItem.getListBuyHandicap().filtered(item -> {
			return item.getPrice() > 0;
		}));
		listMktSell.addAll(mktItem.getListSellHandicap().filtered(item -> {
			return item.getPrice() > 0;
		}));

		ComboBox<MxNode> cmdSettType = model.isBuy() ? cmbSettlTypeBuy : cmbSettlTypeSell;
		SettlType type = SettlType.getSettlType(cmdSettType.getSelectionModel().getSelectedItem().getRaw());

		if (ownShow) {
			// 过滤出自己的订单
			// 买入和卖出列表分开使用
			Map<Double, HandicapInfo> mapBuy = new HashMap<Double, HandicapInfo>();
			Map<Double, HandicapInfo> mapSell = new HashMap<Double, HandicapInfo>();
			// Holds the list's monitor while iterating, matching any other code that synchronizes
			// on the same list.
			synchronized (unfinishedOrderModel.getList()) {
				for (SingleOrder order : unfinishedOrderModel.getList()) {
					if (order.getSecurityId().equals(txtCode.getText())
							&& order.getSettlType().toString().equals(type.toString())) {
						// Bid orders go to the buy map; every other side goes to the sell map.
						Map<Double, HandicapInfo> map = order.getSide() == Side.SIDE_BID ? mapBuy : mapSell;
						HandicapInfo info = map.get(order.getPrice());
						if (info == null) {
							info = new HandicapInfo();
							info.setClear(false);
							info.setPrice(order.getPrice());
							info.setPriceStr(StringUtils.toStr(order.getPrice(), 4));
							// Yield is rounded to four decimals: 2.345678 becomes 23456.78, rounds
							// to 23457, then divides back to 2.3457.
							info.setYield(Math.round(order.getYield() * 10000) / 10000D);
							// The row keeps the trader id of the first order seen at this price;
							// PriceCell uses it to colour own rows.
							info.setOrderStr(order.getTraderId());
							map.put(order.getPrice(), info);
						}

						// Orders at the same price merge into one row: two bids at 100.25 with
						// leaves 3 and 2 give a single row with count 5.
						info.setCount((int) (info.getCount() + order.getLeavesQty()));
					}
				}
			}
			List<HandicapInfo> tempSell = new ArrayList<HandicapInfo>(mapSell.values());
			List<HandicapInfo> tempBuy = new ArrayList<HandicapInfo>(mapBuy.values());
			// Sell rows are ordered ascending and buy rows descending, so the prices nearest the
			// market come first. The difference is scaled by 10000 before the int cast, so
			// 100.1234 against 100.1235 compares as 1, and prices closer than 0.0001 compare as
			// equal.
			tempSell.sort((o1, o2) -> {
				return (int) ((o1.getPrice() - o2.getPrice()) * 10000);
			});

			tempBuy.sort((o1, o2) -> {
				return (int) ((o2.getPrice() - o1.getPrice()) * 10000);
			});

			// Room is ten minus the market rows: with 7 market buy levels and 5 own price rows,
			// only the first 3 own rows are added.
			int subIndexBuy = tempBuy.size() > 10 - listMktBuy.size() ? 10 - listMktBuy.size() : tempBuy.size();
			listMktBuy.addAll(tempBuy.subList(0, subIndexBuy));

			int subIndexSell = tempSell.size() > 10 - listMktSell.size() ? 10 - listMktSell.size() : tempSell.size();
			listMktSell.addAll(tempSell.subList(0, subIndexSell));
		}

		// Buy blanks are appended before the descending sort. Sell blanks are inserted at index 0
		// after their descending sort, so they sit above the priced sell rows.
		checkSize10(listMktBuy, true);
		listMktBuy.sort((o1, o2) -> {
			return (int) ((o2.getPrice() - o1.getPrice()) * 10000);
		});

		listMktSell.sort((o1, o2) -> {
			return (int) ((o2.getPrice() - o1.getPrice()) * 10000);
		});
		checkSize10(listMktSell, false);

		// The visible lists are replaced on the JavaFX thread, so resetOwn can be triggered from
		// listeners that fire on other threads.
		Platform.runLater(() -> {
			listHdicapInfoBuy.setAll(listMktBuy);
			listHdicapInfoSell.setAll(listMktSell);
		});
	}

	/**
	 * 不够十行 就补空行
	 * 
	 * @param list
	 */
	private void checkSize10(List<HandicapInfo> list, boolean buy) {
		// Pads a list to ten rows with new HandicapInfo objects: at the end for buy, at the front
		// for sell. A list of ten rows or more is left as it is.
		if (list.size() == 10) {
			return;
		}

		for (int i = list.size(); i < 10; i++) {
			if (buy) {
				list.add(new HandicapInfo());
			} else {
				list.add(0, new HandicapInfo());
			}
		}
	}
	
	/**
	 * Unregisters the panel from XBondAlertMng when the part is destroyed, pairing with addPart in
	 * initialize.
	 */
	@PreDestroy
	protected void close() {
		xbondAlertMng.removePart(this);
	}

	@FXML
	private void initialize() {
		xbondAlertMng.addPart(this);
		
		// Creates the ten-level book that every later step reads.
		mktItem = mktModel.createItem(10);
		Map<String, CfetsFundAccount> cfetsAccountMap=accntMng.getCfetsAccountMap();
		
		obList.setAll(cfetsAccountMap.values());
		this.cmbAccnt.setItems(obList);
		// Selects the first account at once if any exist. If none exist yet, a listener waits for
		// the account map to change, then reloads the choices and selects the first one.
		if (obList.size() > 0) {
			cmbAccnt.setValue(obList.get(0));
		} else {
			accntMng.changedProperty().addListener((ChangeListener) (ob, old, now) -> {
				obList.clear();
				obList.setAll(accntMng.getCfetsAccountMap().values());
				this.cmbAccnt.setItems(obList);
				if (obList.size() > 0) {
					cmbAccnt.setValue(obList.get(0));
				}
			});
		}
		
		// initControls must run before refreshBusinessDate below, which reads the selected
		// settlement types it sets up.
		initControls();
		createTableview();
		keyEvent();

		mktItem.changedProperty().addListener(ob -> {
			lstnUnfinish.invalidated(null);
		});

		// When another view publishes a MarketItem, the active direction's match-type combo is set
		// to node "9" for book type 2 and "10" otherwise, and its settlement combo to the
		// settlement type's ordinal. The code field is then focused and filled, all on the JavaFX
		// thread.
		es.subscribe(MxTopic.XBOND_REFITEM_CHANGE, event -> {
			if (event.getObj() instanceof MarketItem) {
				MarketItem item = (MarketItem) event.getObj();
				Platform.runLater(() -> {
					if (model.isBuy()) {
						MxNode node = cmbMatchTypeBuy.getSelectionModel().getSelectedItem();
						cmbMatchTypeBuy.getSelectionModel().select(node.getNode(item.getMdBookType() == 2 ? "9" : "10"));

						node = cmbSettlTypeBuy.getSelectionModel().getSelectedItem();
						cmbSettlTypeBuy.getSelectionModel()
								.select(node.getNode(item.getSettlType().ordinal() + ""));
					} else {
						MxNode node = cmbMatchTypeSell.getSelectionModel().getSelectedItem();
						cmbMatchTypeSell.getSelectionModel()
								.select(node.getNode(item.getMdBookType() == 2 ? "9" : "10"));

						node = cmbSettlTypeSell.getSelectionModel().getSelectedItem();
						cmbSettlTypeSell.getSelectionModel()
								.select(node.getNode(item.getSettlType().ordinal() + ""));
					}

					txtCode.requestFocus();
					txtCode.setText(item.getRefItem().getCode());
				});
			}
		});

		// Loads the business dates now and again on every reference-data reload event.
		refreshBusinessDate();
		es.subscribe(MxTopic.AUTO_RELOAD_REFDATA, event -> {
			refreshBusinessDate();
		});

		// Each of these bindings recomputes whenever the account selection changes and pushes the
		// derived id into the model for order submission.
		StringBinding extFundAccntIdBinding = Bindings.createStringBinding(() -> {
			CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
			String extFundAccntId = account.getNewCashAccntId();

			return extFundAccntId;
		}, cmbAccnt.getSelectionModel().selectedItemProperty());
		this.model.extFundAccntIdProperty().bind(extFundAccntIdBinding);
		
		StringBinding investorIdBinding = Bindings.createStringBinding(() -> {
			CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
			String  investorId= account.getInvestId();

			return investorId;
		}, cmbAccnt.getSelectionModel().selectedItemProperty());
		this.model.investorIdProperty().bind(investorIdBinding);

		
        // Looks up the security accounts for the selected fund account and uses the first one's
        // external id. The value stays null when the list is empty or the service throws
        // MException.
        StringBinding extSecAccntIdBinding = Bindings.createStringBinding(() -> {
            CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
            String extSecAccntId = null;
            try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
				
				List<SecAccount> list=mapAccount.get(account);
				logger.error("证券账户数量："+list.size());
				if(list.size()>0) {
					extSecAccntId=list.get(0).getExtSecAccntId();
					logger.error("证券账户第一个："+extSecAccntId);
				}
				
			} catch (MException e) {
				e.printStackTrace();
			}

            return extSecAccntId;
            
        }, cmbAccnt.getSelectionModel().selectedItemProperty());
        this.model.extSecAccntIdProperty().bind(extSecAccntIdBinding);
        
        
        // Same lookup as above, but it takes the first security account's investor security id;
        // failures are logged and give null.
        StringBinding investorsecIdBinding = Bindings.createStringBinding(() -> {
            CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
            String investorsecId = null;
            try {
				Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
				
				List<SecAccount> list=mapAccount.get(account);
				
				logger.error("证券账户数量："+list.size());
				if(list.size()>0) {
					investorsecId=list.get(0).getInverstorSecId();
					logger.error("证券账户第一个："+investorsecId);
				}

				
			} catch (MException e) {
				logger.error("证券账号获取失败",e);
			}

            return investorsecId;
            
        }, cmbAccnt.getSelectionModel().selectedItemProperty());
        this.model.investorsecIdProperty().bind(investorsecIdBinding);
        
		// The unfinished-order list is queried only when it is empty; otherwise its current
		// contents and later change events feed resetOwn.
		unfinishedOrderModel.changedProperty().addListener(lstnUnfinish);
        if (unfinishedOrderModel.getList().isEmpty()) {
            unfinishedOrderModel.query();
        }
		gridPaneExtraInfo.setVisible(false);
		FxUtils.makePC(lbArrow, "left", true);
		// A click flips the pinned state. The arrow's style is set from the old value first, and
		// the amounts are refreshed only when the grid becomes pinned.
		lbArrow.setOnMouseClicked(event -> {
			FxUtils.makePC(lbArrow, "left", extraInfoAlwaysShow);
			gridPaneExtraInfo.setVisible(extraInfoAlwaysShow = !extraInfoAlwaysShow);
			if (extraInfoAlwaysShow) {
				resetExtraInfo();
			}
		});
		// Hovering shows the grid for the moment and recomputes its amounts, unless it is already
		// pinned.
		lbArrow.setOnMouseEntered(event -> {
			if (extraInfoAlwaysShow) {
				return;
			}

			gridPaneExtraInfo.setVisible(true);
			resetExtraInfo();
		});

		lbArrow.setOnMouseExited(event -> {
			if (extraInfoAlwaysShow) {
				return;
			}
			gridPaneExtraInfo.setVisible(false);
		});
		
		// Amounts scale with quantity, so quantity edits refresh them directly; price and yield
		// edits go through calcYieldResp, which calls back into resetExtraInfo.
		model.countBuyProperty().addListener(ob->{
			resetExtraInfo();
		});
		
		model.countSellProperty().addListener(ob->{
			resetExtraInfo();
		});
	}

	/**
	 * Asks the calendar service for today's business dates (yyyyMMdd, market XCFE, group IB) and
	 * blocks the calling thread until it answers. Each side's date field gets the latest business
	 * date when its settlement type is CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE and the next business
	 * date for any other type. On failure it logs the error and shows an alert on the JavaFX
	 * thread.
	 */
	private void refreshBusinessDate() {
		GetBusinessDateReq bizDateReq = new GetBusinessDateReq();
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		String today = format.format(new Date());
		bizDateReq.setDate(today);
		bizDateReq.setMarket("XCFE");
		bizDateReq.setMarketGrp("IB");

		try {
			GetBusinessDateResp resp = calendarApi.GetBusinessDate(bizDateReq);
			latestBusinessDate = resp.getLatestBusinessDate();
			latestNextBusinessDate = resp.getLatestNextBusinessDate();

			MxNode node = cmbSettlTypeBuy.getSelectionModel().getSelectedItem();
			SettlType type = SettlType.getSettlType(node.getRaw());
			if (type == SettlType.CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE) {
				txtSettlDayBuy.setText(latestBusinessDate);
			} else {
				txtSettlDayBuy.setText(latestNextBusinessDate);
			}

			node = cmbSettlTypeSell.getSelectionModel().getSelectedItem();
			type = SettlType.getSettlType(node.getRaw());
			if (type == SettlType.CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE) {
				txtSettlDaySell.setText(latestBusinessDate);
			} else {
				txtSettlDaySell.setText(latestNextBusinessDate);
			}

		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "获取交易日失败：" + e.getMessage()));
		}
	}

	// 创建行情列表
	private void createTableview() {
		// Row labels are the side prefix plus the Chinese numeral of the level index; index 0
		// shows the prefix alone.
		indexSell.setCellValueFactory((cellData) -> {
			int index = cellData.getValue().getIndex();
			StringBuilder builder = new StringBuilder("卖");
			if (index != 0) {
				builder.append(StringUtils.numToChinese(index)).toString();
			}

			return new ReadOnlyStringWrapper(builder.toString());
		});

		indexBuy.setCellValueFactory((cellData) -> {
			int index = cellData.getValue().getIndex();
			StringBuilder builder = new StringBuilder("买");
			if (index != 0) {
				builder.append(StringUtils.numToChinese(index)).toString();
			}

			return new ReadOnlyStringWrapper(builder.toString());
		});

		mktSellYield.setCellValueFactory((cellData) -> {
			return cellData.getValue().yieldProperty();
		});

		mktSellPrice.setCellValueFactory((cellData) -> {
			return cellData.getValue().priceStrProperty();
		});

		mktBuyPrice.setCellValueFactory((cellData) -> {
			return cellData.getValue().priceStrProperty();
		});

		mktBuyYield.setCellValueFactory((cellData) -> {
			return cellData.getValue().yieldProperty();
		});

		colSellCount.setCellValueFactory((cellData) -> {
			return cellData.getValue().countProperty();
		});

		colBuyCount.setCellValueFactory((cellData) -> {
			return cellData.getValue().countProperty();
		});

		// Every row's settlement column is bound to the book's single settlement-type name;
		// SettlTypeCell hides it on blank rows.
		colSellSettlType.setCellValueFactory((data) -> {
			return mktItem.settlTypeNameProperty();
		});

		colBuySettlType.setCellValueFactory((data) -> {
			return mktItem.settlTypeNameProperty();
		});

		colSellSettlType.setCellFactory(cell -> new SettlTypeCell());
		colBuySettlType.setCellFactory(cell -> new SettlTypeCell());
		colSellCount.setCellFactory(cell -> new HandicapCountCell());
		colBuyCount.setCellFactory(cell -> new HandicapCountCell());
		// The sell-price column gets PriceCell(true) and the buy-price column PriceCell(false);
		// that flag picks the fall or rise style.
		mktSellPrice.setCellFactory(cell -> new PriceCell(true));
		mktBuyPrice.setCellFactory(cell -> new PriceCell(false));
		mktSellYield.setCellFactory(cell -> new YieldCell());
		mktBuyYield.setCellFactory(cell -> new YieldCell());
		tableMarketSell.setPlaceholder(new Label());
		tableMarketBuy.setPlaceholder(new Label());

		// Clicking a buy level switches to selling at that price, and clicking a sell level
		// switches to buying at that price.
		tableMarketBuy.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (ob, old, now) -> onItemSelected(true, (HandicapInfo) now));
		tableMarketSell.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (ob, old, now) -> onItemSelected(false, (HandicapInfo) now));

		tableMarketBuy.setItems(listHdicapInfoBuy);
		tableMarketSell.setItems(listHdicapInfoSell);
	}

	/**
	 * Switches direction with the radio button, which runs the toggle listener, then copies the
	 * clicked price into the opposite side. The selection is cleared later on the JavaFX thread,
	 * so the selection model is not changed while it is still notifying, and the same row can be
	 * clicked again.
	 */
	private void onItemSelected(boolean buy, HandicapInfo now) {
		if (now == null)
			return;
		if (buy) {
			radioSell.setSelected(true);
			model.setPriceSell(now.getPrice());
		} else {
			radioBuy.setSelected(true);
			model.setPriceBuy(now.getPrice());
		}

		Platform.runLater(() -> {
			clearSelection();
		});
	}

	private void clearSelection() {
		tableMarketBuy.getSelectionModel().clearSelection();
		tableMarketSell.getSelectionModel().clearSelection();
	}

	/**
	 * Uses the model's last yield response. It does nothing while the grid is hidden and blanks
	 * every label when there is no response. Otherwise it takes the buy price and quantity when
	 * model.isBuy() is true, including the buy-and-sell mode, and the sell ones in all other
	 * cases.
	 */
	@Override
	public void resetExtraInfo() {
		CalcYieldResp resp = model.getResp();
		if (!gridPaneExtraInfo.isVisible()) {
			return;
		}

		if (resp == null) {
			lbAccruedInterest.setText("");
			lbDirtyPx.setText("");
			lbAmt.setText("");
			lbAccruedInterestAmt.setText("");
			lbSettlementAmt.setText("");
			return;
		}

		double clean = model.isBuy() ? model.getPriceBuy() : model.getPriceSell();
		double qty = model.isBuy() ? model.getCountBuy() : model.getCountSell();

		double dirty = resp.getDirtyPx();
		double interest = resp.getAccruedAmount();
		// Each amount is price times quantity times 100000: a clean price of 99.5 and a quantity
		// of 2 give 19,900,000.00, and accrued interest of 1.2345 with the same quantity gives
		// 2,469,000.00.
		double amt = clean * qty * 10000000 / 100;
		double interestAmt = interest * qty * 10000000 / 100;
		double settlementAmt = dirty * qty * 10000000 / 100;

		lbAccruedInterest.setText(StringUtils.toThousands(interest, 4) + " 元");
		lbDirtyPx.setText(StringUtils.toThousands(dirty, 4) + " 元");
		lbAmt.setText(StringUtils.toThousands(amt, 2) + " 元");
		lbAccruedInterestAmt.setText(StringUtils.toThousands(interestAmt, 2) + " 元");
		lbSettlementAmt.setText(StringUtils.toThousands(settlementAmt, 2) + " 元");
	}

	// 初始化控件
	private void initControls() {
		initSecurity();
		txtCode.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*", 12));

		// 显示自己的行情
		checkShow.selectedProperty().addListener((InvalidationListener) ob -> {
			resetOwn();
		});

		radioBS.setToggleGroup(group);
		radioBuy.setToggleGroup(group);
		radioSell.setToggleGroup(group);

		// 切换买卖 方向
		group.selectedToggleProperty().addListener((ChangeListener) (ob, old, now) -> {

			if (radioBS.isSelected()) {
				model.setBuy(true);
				model.setSell(true);
				tradeBoxBuy.setDisable(false);
				tradeBoxSell.setDisable(false);
			}
			if (radioBuy.isSelected()) {
				model.setBuy(true);
				model.setSell(false);
				tradeBoxBuy.setDisable(false);
				tradeBoxSell.setDisable(true);
				
				onSettlTypeChange(cmbSettlTypeBuy.getSelectionModel().getSelectedItem());
				model.calcYieldResp("PRICE", this);
			}
			if (radioSell.isSelected()) {
				model.setBuy(false);
				model.setSell(true);
				tradeBoxBuy.setDisable(true);
				tradeBoxSell.setDisable(false);
				onSettlTypeChange(cmbSettlTypeSell.getSelectionModel().getSelectedItem());
				model.calcYieldResp("PRICE", this);
			}
		});

		// 买入 成交方式 挂上model
		MxNode node = new MxNode().load("match_type", "9");
		cmbMatchTypeBuy.valueProperty().bindBidirectional(model.matchTypeBuyProperty());
		cmbMatchTypeBuy.setItems(node.getNodes());
		cmbMatchTypeBuy.setValue(node);
		cmbMatchTypeBuy.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (ob, old, now) -> onMatchTypeChange((MxNode) now));

		// 卖出
		node = new MxNode().load("match_type", "9");
		cmbMatchTypeSell.valueProperty().bindBidirectional(model.matchTypeSellProperty());
		cmbMatchTypeSell.setItems(node.getNodes());
		cmbMatchTypeSell.setValue(node);
		cmbMatchTypeSell.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (ob, old, now) -> onMatchTypeChange((MxNode) now));

		// 买入 结算方式
		node = new MxNode().load("settl_type", "2");
		cmbSettlTypeBuy.valueProperty().bindBidirectional(model.settlTypeBuyProperty());
		cmbSettlTypeBuy.setItems(node.getNodes());
		cmbSettlTypeBuy.setValue(node);
		// A new settlement type updates the book and the date, then clears the price. If the old
		// price parsed to a different value, that edit triggers a PRICE calculation.
		cmbSettlTypeBuy.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, old, now) -> {
			onSettlTypeChange((MxNode) now);
			spnPriceBuy.getEditor().clear();
		});
        
		// 卖出 结算方式 沿用买入的节点列表
		new MxNode().load("settl_type", "2");
		
		// The sell settlement combo takes the item list and initial node loaded for the buy combo.
		cmbSettlTypeSell.valueProperty().bindBidirectional(model.settlTypeSellProperty());
		cmbSettlTypeSell.setItems(node.getNodes());
		cmbSettlTypeSell.setValue(node);
		cmbSettlTypeSell.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, old, now) -> {
			onSettlTypeChange((MxNode) now);
			spnPriceSell.getEditor().clear();
		});

		radioBuy.setSelected(true);

		// 绑定
		MxBindings.bindSD(spnPriceBuy.getEditor().textProperty(), model.priceBuyProperty());
		MxBindings.bindSD(spnPriceSell.getEditor().textProperty(), model.priceSellProperty());
		MxBindings.bindSD(spnQtyBuy.getEditor().textProperty(), model.countBuyProperty());
		MxBindings.bindSD(spnQtySell.getEditor().textProperty(), model.countSellProperty());

		MxBindings.bindSD(spnYieldBuy.getEditor().textProperty(), model.yieldBuyProperty());
		MxBindings.bindSD(spnYieldSell.getEditor().textProperty(), model.yieldSellProperty());

		// Accepts 0 or an integer without a leading zero, with up to four decimals: "99.1234"
		// passes, while "01" and "99.12345" are rejected. Quantities allow two decimals.
		spnPriceBuy.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$", 10));
		spnPriceBuy.getEditor().setText("");
		spnPriceSell.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$", 10));
		spnPriceSell.getEditor().setText("");

		spnQtyBuy.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$", 10));
		spnQtyBuy.getEditor().setText("");
		spnQtySell.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$", 10));
		spnQtySell.getEditor().setText("");

		ctrlPriceBuy.ctrl(spnPriceBuy);
		ctrlPriceSell.ctrl(spnPriceSell);
		ctrlYieldBuy.ctrl(spnYieldBuy);
		ctrlYieldSell.ctrl(spnYieldSell);
		ctrlCountBuy.ctrl(spnQtyBuy);
		ctrlCountSell.ctrl(spnQtySell);

		// 买入 价格
		spnPriceBuy.getEditor().textProperty().addListener((ChangeListener) (ob, old, now) -> {
			if (StringUtils.parseDouble((String) old) != StringUtils.parseDouble((String) now)) {
				model.calcYieldResp("PRICE", this);
			}
		});

		// 买入 收益率
		spnYieldBuy.getEditor().textProperty().addListener((ChangeListener) (ob, old, now) -> {
			if (StringUtils.parseDouble((String) old) != StringUtils.parseDouble((String) now)) {
				model.calcYieldResp("YIELD", this);
			}
		});

		// 卖出 价格
		spnPriceSell.getEditor().textProperty().addListener((ChangeListener) (ob, old, now) -> {
			if (StringUtils.parseDouble((String) old) != StringUtils.parseDouble((String) now)) {
				model.calcYieldResp("PRICE", this);
			}
		});

		// 卖出 收益率
		spnYieldSell.getEditor().textProperty().addListener((ChangeListener) (ob, old, now) -> {
			if (StringUtils.parseDouble((String) old) != StringUtils.parseDouble((String) now)) {
				model.calcYieldResp("YIELD", this);
			}
		});
	}

	/**
	 * Maps the match-type raw value "9" to book type 2 and anything else to 107, and stores it on
	 * the book even when no security is chosen. With a security, it builds the key as market +
	 * code + settlement type name + book type and copies that feed item into the book.
	 */
	private void onMatchTypeChange(MxNode now) {
		int mdBookType = now.getRaw().equals("9") ? 2 : 107;
		mktItem.setMdBookType(mdBookType);

		RefItem ref = model.refItem;
		if (ref == null)
			return;

		SettlType type;
		if (model.isBuy()) {
			type = SettlType.getSettlType(cmbSettlTypeBuy.getSelectionModel().getSelectedItem().getRaw());
		} else {
			type = SettlType.getSettlType(cmbSettlTypeSell.getSelectionModel().getSelectedItem().getRaw());
		}
		String key = ref.getMarket() + ref.getCode() + type.name() + mdBookType;

		MarketItem item = marketDataModel.getMapInfo().get(ref).get(key);

		mktItem.update(item);
	}

	/**
	 * Finds which combo fired by comparing against each combo's selected node, and writes that
	 * side's date only for the two known settlement types and only once the date is known. With a
	 * security, it then reloads the book using the active direction's match type.
	 */
	private void onSettlTypeChange(MxNode now) {
		SettlType type = SettlType.getSettlType(now.getRaw());
		mktItem.setSettlType(type);

		if (now == cmbSettlTypeBuy.getSelectionModel().getSelectedItem()) {
			if (type == SettlType.CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE && latestBusinessDate != null) {
				txtSettlDayBuy.setText(latestBusinessDate);
			}

			if (type == SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1 && latestNextBusinessDate != null) {
				txtSettlDayBuy.setText(latestNextBusinessDate);
			}
		}
		if (now == cmbSettlTypeSell.getSelectionModel().getSelectedItem()) {
			if (type == SettlType.CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE && latestBusinessDate != null) {
				txtSettlDaySell.setText(latestBusinessDate);
			}

			if (type == SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1 && latestNextBusinessDate != null) {
				txtSettlDaySell.setText(latestNextBusinessDate);
			}
		}

		RefItem ref = model.refItem;
		if (ref == null)
			return;

		int mdBookType;
		if (model.isBuy()) {
			mdBookType = cmbMatchTypeBuy.getSelectionModel().getSelectedItem().getRaw().equals("9") ? 2 : 107;
		} else {
			mdBookType = cmbMatchTypeSell.getSelectionModel().getSelectedItem().getRaw().equals("9") ? 2 : 107;
		}

		String key = ref.getMarket() + ref.getCode() + type.name() + mdBookType;
		MarketItem item = marketDataModel.getMapInfo().get(ref).get(key);

		mktItem.update(item);
	}

	// 一些输入控件 键盘输入监听
	private void keyEvent() {
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			codeKeyPress(event);
		});

		spnQtyBuy.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			qtyKeyPress(event);
		});

		spnPriceBuy.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			priceKeyPress(event, spnQtyBuy);
		});

		spnQtySell.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			qtyKeyPress(event);
		});

		spnPriceSell.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			priceKeyPress(event, spnQtySell);
		});
	}

	/**
	 * Enter in the code field is swallowed so the field's own Enter handling never runs.
	 */
	private void codeKeyPress(KeyEvent key) {
		if (KeyCode.ENTER == key.getCode()) {
			key.consume();
		}
	}

	/**
	 * Enter in a price field moves focus to that side's quantity field.
	 */
	private void priceKeyPress(KeyEvent key, Spinner<?> spnQty) {
		if (KeyCode.ENTER == key.getCode()) {
			spnQty.getEditor().requestFocus();
			key.consume();
		}
	}

	/**
	 * Tab in a quantity field jumps back to the code field, and Enter there validates and submits
	 * the order.
	 */
	private void qtyKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			order();
			key.consume();
		}
	}

	// 查找合约
	private void initSecurity() {
		refs = ref.getItems("BONDXcfeXBond");

		ref.changedProperty().addListener((ChangeListener) (ob, old, now) -> {
			refs = ref.getItems("BONDXcfeXBond");
			suggest.setAllSuggestions(refs);
		});

		suggest.addPossibleSuggestions(refs);

		// 自动完成
		AutoCompletion<RefItem> auto = Search.bindAutoCompletion(txtCode, (Callback) suggest,
				(StringConverter) of.create(SecConverter.class));
		auto.changedProperty().addListener((ChangeListener) (ob, old, now) -> {
			// The chosen security is read back from the code field's user data and cast to XBond.
			// Null means no valid code, and all price, yield and quantity editors are then
			// cleared.
			this.model.refItem = (XBond) txtCode.getUserData();
			if (model.refItem != null) {
				lbName.setText(model.refItem.getName());
				lbTermToMaturity.setText(model.refItem.getTermToMaturityString());
				String netVal = String.format("%.4f", model.refItem.getNetVal());
				String yldRat = String.format("%.4f", model.refItem.getYldRat());
				lbNetVal.setText(netVal + " / " + yldRat);
				lbIssrRat.setText(model.refItem.getIssrRat() + " / " + model.refItem.getRatLvl());
			} else {
				lbName.setText("");
				lbTermToMaturity.setText("-");
				lbNetVal.setText("-");
				lbIssrRat.setText("-");
				spnPriceBuy.getEditor().clear();
				spnYieldBuy.getEditor().clear();
				spnQtyBuy.getEditor().clear();
				spnPriceSell.getEditor().clear();
				spnYieldSell.getEditor().clear();
				spnQtySell.getEditor().clear();
			}
			// Every change of security, including a change to none, resubscribes the book and
			// recalculates.
			onRefItemChange(); // 重订行情
		});

		txtCode.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*", 12));
	}

	// 订阅行情
	private void onRefItemChange() {

		if (model.refItem != null) {
			RefItem ref = model.refItem;

			SettlType type;
			int mdBookType;
			if (model.isBuy()) {
				type = SettlType
						.getSettlType(cmbSettlTypeBuy.getSelectionModel().getSelectedItem().getRaw());
				mdBookType = cmbMatchTypeBuy.getSelectionModel().getSelectedItem().getRaw().equals("9") ? 2 : 107;
			} else {
				type = SettlType
						.getSettlType(cmbSettlTypeSell.getSelectionModel().getSelectedItem().getRaw());
				mdBookType = cmbMatchTypeSell.getSelectionModel().getSelectedItem().getRaw().equals("9") ? 2 : 107;
			}
			String key = ref.getMarket() + ref.getCode() + type.name() + mdBookType;
			Map<String, MarketItem> map = marketDataModel.getMapInfo().get(ref);

			if (map == null) {
				marketDataModel.subMarketItem(model.refItem);
			}

			MarketItem item = marketDataModel.getMapInfo().get(ref).get(key);

			mktItem.setRefItem(model.refItem);
			mktItem.setSettlType(type);
			mktItem.setMdBookType(mdBookType);

			mktItem.update(item);

			// The tables are emptied at once, so rows for the previous security do not show until
			// resetOwn's deferred update arrives.
			listHdicapInfoBuy.clear();
			listHdicapInfoSell.clear();

			lstnUnfinish.invalidated(null);
		} else {
			mktItem.clear();
		}

		model.calcYieldResp("PRICE", this);
	}

	// 提交校验
	private boolean valid() {
		if (cmbAccnt.getSelectionModel().getSelectedItem() == null) {
			alert.alert(Alert.AlertType.ERROR, "请选择资金账号");
			return false;
		}

		if (model.refItem == null) {
			alert.alert(Alert.AlertType.ERROR, "输入的代码无效");
			return false;
		}

		if (model.isBuy() && model.getPriceBuy() == 0) {
			alert.alert(Alert.AlertType.ERROR, "请输入净价");
			return false;
		}
		
		if (model.isSell() && model.getPriceSell() == 0) {
			alert.alert(Alert.AlertType.ERROR, "请输入净价");
			return false;
		}

		if (model.isBuy() && model.getCountBuy() == 0) {
			alert.alert(Alert.AlertType.ERROR, "请输入买入券面总额");
			return false;
		}

		if (model.isSell() && model.getCountSell() == 0) {
			alert.alert(Alert.AlertType.ERROR, "请输入卖出券面总额");
			return false;
		}

		if (model.isBuy() && Double.valueOf(spnQtyBuy.getEditor().getText().replace(",", "")) > 100) { 
			alert.alert(Alert.AlertType.ERROR, "买入数量不能超过100(千万)");
			return false;
		}
		
		
		if (model.isSell() && Double.valueOf(spnQtySell.getEditor().getText().replace(",", "")) > 100) {
			alert.alert(Alert.AlertType.ERROR, "卖出数量不能超过100(千万)");
			return false;
		}

		return true;
	}

	// 提交
	@FXML
	public void order() {
		if (!valid()) {
			return;
		}

		// 下单前询问
		if(preModel.isPopBeforeOrder()) {
	        XBondConfirmDialog obj = of.create(XBondConfirmDialog.class);
	        obj.setRefItem(model.refItem);
	        obj.setUnit("张");
	        obj.setList(model.getEntrustList());
	        MxDialog dialog = df.create(obj, "下单确认");
	        if(dialog.launch() != ButtonType.OK) {
	            return;
	        }
		}
		
		try {
			model.submit();
		} catch (MException e) {
			 alert.alert(Alert.AlertType.ERROR, e.getMessage());
			 logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 实现ICallBack 
	 */
	@Override
	public String getSettlDate() {
		return radioBuy.isSelected() ? txtSettlDayBuy.getText() : txtSettlDaySell.getText();
	}

	/**
	 * Shows the count except on empty cells, on placeholder rows whose count is -1, on rows
	 * flagged clear, and when the row has no item.
	 */
	class HandicapCountCell extends TableCell<HandicapInfo, Number> {
        private static final int INVALID_COUNT = -1; // 占位行的数量

        @Override
        public void updateItem(Number item, boolean empty) {
            if (!empty && item.longValue() != INVALID_COUNT) {
                HandicapInfo handiInfo = getTableRow().getItem();
                if (handiInfo != null) {
                    if (!handiInfo.isClear()) {
                        setText(String.valueOf(item));
                        return;
                    }
                }
            }

            setText(null);
        }
    }

    /*
	 * 买一~卖一
	 * */
    public class PriceCell extends TableCell<HandicapInfo, String> {

        private boolean buy = false;

        PriceCell(boolean buy) {
            CssUtils.priceTag(this);
            this.buy = buy;
        }

		@Override
		public void updateItem(String item, boolean empty) {
			if (empty == false && item.isEmpty() == false) {
				HandicapInfo handiInfo = getTableRow().getItem();
				if (handiInfo != null) {
					if (!handiInfo.isClear()) {
						double price = Double.parseDouble(item);
						String traderId = handiInfo.getOrderStr();

						if (handiInfo.getIndex() == 0 && !StringUtils.isEmpty(traderId)) {
							if (TraderModel.traderId.equals(traderId)) {
								CssUtils.makePink(this);
							} else {
								CssUtils.makeYellow(this);
							}
						} else {
							if(buy) {
								CssUtils.makeFall(this);
							}else {
								CssUtils.makeRise(this);
							}
						}

						if (price > 0) {
							String txt = String.format("%.4f", price);
							setText(txt);
							return;
						}
					}
				}
			}

			setText(null);
		}
    }
    
	/**
	 * Shows the book's settlement-type name only on rows that are not flagged clear and have a
	 * positive price or count, which keeps padding rows blank.
	 */
	public class SettlTypeCell extends TableCell<HandicapInfo, String> {
		@Override
		public void updateItem(String item, boolean empty) {
			if (empty == false && item.isEmpty() == false) {
				HandicapInfo handiInfo = getTableRow().getItem();
				if (handiInfo != null) {
					if (!handiInfo.isClear() && (handiInfo.getPrice() > 0 || handiInfo.getCount() > 0)) {
						setText(item);
						return;
					}
				}
			}

			setText(null);
		}
	}

    /**
     * Shows yields above zero with four decimals on rows that are not flagged clear; zero,
     * negative and empty cells stay blank.
     */
    public class YieldCell extends TableCell<HandicapInfo, Number> {

        @Override
        public void updateItem(Number item, boolean empty) {
            if (empty == false && item.doubleValue() > 0) {
                HandicapInfo handiInfo = getTableRow().getItem();
                if (handiInfo != null) {
                    if (!handiInfo.isClear()) {
                        setText(StringUtils.toStr(item.doubleValue(), 4));
                        return;
                    }
                }
            }

            setText(null);
        }
    }
}
