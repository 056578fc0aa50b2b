/*
 * Shows the XBond trading strategies in a filterable table and lets the user add, remove, start
 * and stop them. The model's list is copied under its lock, filtered by the search predicate into
 * mlist, and shown through the table, whose items are mlist's own list. Model, status, yield,
 * reference-data and search-text listeners refresh the rows, the button states or the layout, and
 * close removes most of them again. Start, stop and remove act on rows whose selected flag is set,
 * not on the table's selection model; strategies run on the injected executor.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondStrategyModel;
import cms.tmx.bond.models.XBondUnfinishedOrderModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.XBondStrategy;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.trade.message.XBondAlertMng;

import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XBondStrategyPart extends MxPart implements IXBondStrategy {

	/**
	 * Filtered view of the model's strategies; createTable hands its list to the table, so
	 * filtering and sorting it changes the rows shown.
	 */
	private MxList<XBondStrategy> mlist = new MxList<>();

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	@FXML private Button btnAdd;
	@FXML private Button btnRemove;
	@FXML private Button btnStart;
	@FXML private Button btnStop;

	@FXML private TableView<XBondStrategy> tableStrategy;
	@FXML private TableColumn<XBondStrategy, Boolean> selected;
	@FXML private TableColumn<XBondStrategy, String> errorMsg;
	@FXML private TableColumn<XBondStrategy, Object> operate;
	@FXML private TableColumn<XBondStrategy, MxNode> status;
	@FXML private TableColumn<XBondStrategy, Number> dealLimit;
	@FXML private TableColumn<XBondStrategy, String> contextId;
	@FXML private TableColumn<XBondStrategy, String> securityId;
	@FXML private TableColumn<XBondStrategy, String> securityName;
	@FXML private TableColumn<XBondStrategy, MxNode> type;
	@FXML private TableColumn<XBondStrategy, String> name;

	@FXML private TableColumn<XBondStrategy, Number> filledQty;
	@FXML private TableColumn<XBondStrategy, MxNode> cancelType;

	@FXML private TableColumn<XBondStrategy, String> yieldBid;
	@FXML private TableColumn<XBondStrategy, String> yieldOffer;
	@FXML private TableColumn<XBondStrategy, String> priceBid;
	@FXML private TableColumn<XBondStrategy, String> priceOffer;

	@FXML private TextField searchText;

	@Inject
	private MObjFactory of;

	@Inject
	private DialogFactory df;
	@Inject
	private MxAlert alert;

	@Inject
	private IRefDataMng ref;

	@FXML private Label lbCount;

	@Inject private XBondStrategyModel model;

	@Inject
	private XBondAlertMng xbondAlertMng;

	/**
	 * Row filter: template rows never pass; the others pass when the upper-cased search text is a
	 * substring of the upper-cased security id or name, so an empty search box shows every
	 * non-template row.
	 */
	private Predicate<XBondStrategy> pd = t ->
	{
		if (t.isTemplate())
			return false;

		String code = t.getSecurityId().toUpperCase();
		String name = t.getName().toUpperCase();
		String txt = searchText.getText().toUpperCase();

		if (!code.contains(txt) && !name.contains(txt))
			return false;

		return true;
	};

	/**
	 * Re-evaluates the button states whenever any row's check box flips.
	 */
	private ChangeListener<? super Boolean> selectedLis = (o, old, now) -> checkBtnStatus();

	/**
	 * Runs on the FX thread because the model may signal from another thread; it takes a snapshot
	 * of the model list while holding the list's monitor and rebuilds mlist from that copy.
	 */
	private InvalidationListener lstnModel = ob ->
	{
		Platform.runLater(() ->
		{
			long s = System.currentTimeMillis();
			List<XBondStrategy> newList = new ArrayList<>();
			synchronized (model.getList())
			{
				newList.addAll(model.getList());
			}
			mlist.update(newList, pd);

			checkBtnStatus();
			tableStrategy.refresh();

			//重新绑定事件
			for (XBondStrategy strategy : mlist.getList()) {
				// Removing before adding leaves each row with exactly one selectedLis, even for
				// rows that were already attached on an earlier refresh.
				strategy.selectedProperty().removeListener(selectedLis);
				strategy.selectedProperty().addListener(selectedLis);
			}
			long e = System.currentTimeMillis();
			logger.debug("XBond策略交易刷新时间" + (e - s) + "毫秒");
		});
	};

	/**
	 * Fires on strategy status changes; only the button states depend on status here, so the rows
	 * are not rebuilt.
	 */
	private InvalidationListener listenerStatus = ob -> {
		Platform.runLater(() -> {
			// 查看是否有正在运行或者暂停的策略
			// 显示停止按钮
			long s = System.currentTimeMillis();
			checkBtnStatus();
			long e = System.currentTimeMillis();
			logger.debug("checkBtnStatus时间" + (e - s) + "毫秒");
		});

	};
	/**
	 * Runs inline on each search-text change; unlike lstnModel it re-filters and then sorts the
	 * visible rows by security id, ascending.
	 */
	private InvalidationListener lstnSearch = ob ->
	{
		long s = System.currentTimeMillis();
		List<XBondStrategy> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mlist.filter(newList, pd);

		mlist.getList().sort((o1, o2) ->
				o1.getSecurityId().compareTo(o2.getSecurityId()));

		checkBtnStatus();
		tableStrategy.refresh();
		long e = System.currentTimeMillis();
		logger.debug("XBond策略模糊搜索时间" + (e - s) + "毫秒");
	};

	/**
	 * A reference-data change re-queries the model through refresh.
	 */
	private InvalidationListener listener = ob -> refresh();

	/**
	 * Yield changes only need a re-layout of the table, done on the FX thread.
	 */
	private InvalidationListener lstnLayout = ob ->
	{
		Platform.runLater(() ->
		{
			tableStrategy.layout();
		});
	};

	@Inject
	private XBondUnfinishedOrderModel unfinishModel;

	@Inject
	private ExecutorService exe;

	private static final Logger logger = LogManager.getLogger(IXBondStrategy.class);

	/**
	 * createTable runs before the listeners are attached so the table is already bound to mlist
	 * when the first model change arrives.
	 */
	@FXML
	public void initialize()
	{
		xbondAlertMng.addPart(this);
		createTable();

		model.changedProperty().addListener(lstnModel);
		model.changedYieldProperty().addListener(lstnLayout);
		model.statusChangedProperty().addListener(listenerStatus);
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
		ref.changedProperty().addListener(listener);

		refresh();

		lbCount.textProperty().bind(XBondStrategyModel.refreshTime);

		// Double-clicking a row subscribes yields for that single strategy.
		TableUtils.doubleClicked(tableStrategy, item ->
		{
			model.subYields(Arrays.asList(item));
			return true;
		});
	}

	/**
	 * Opens the add-strategy dialog; the dialog object gets its MxDialog before launch.
	 */
	@FXML
	public void add()
	{
		AddXBondStrategyDialog obj = of.create(AddXBondStrategyDialog.class);
		MxDialog dialog = df.create(obj, "新增策略");
		obj.setDialog(dialog);
		dialog.launch();
		ButtonType result = ButtonType.OK;
	}

	@FXML
	public void copyNew()
	{
		XBondStrategy strategy = tableStrategy.getSelectionModel()
				.getSelectedItem();
		copyNew(strategy);
	}

	/**
	 * Refuses if any checked row has raw status "1" or "3"; otherwise, after confirmation, each
	 * checked strategy is sent back as a template copy, which the filter pd then hides.
	 */
	@FXML
	public void remove()
	{
		for (XBondStrategy strategy : tableStrategy.getItems())
		{
			if (strategy.isSelected() && (strategy.getStatus().getRaw().equals("1") || strategy.getStatus().getRaw().equals("3")))
			{
				alert.alert(AlertType.ERROR, "请先停止执行中或暂停的策略");
				return;
			}
		}
		boolean bDel = alert.check(false, AlertType.CONFIRMATION, "确认移除勾选的策略？");
		if (bDel)
		{
			StringBuilder builder = new StringBuilder();
			for (XBondStrategy strategy : tableStrategy.getItems())
			{
				if (strategy.isSelected())
				{
					try
					{
						// A copy is flagged, so the row object in the table is not changed before
						// the model accepts it; each failure is collected per context id and
						// reported in one alert.
						XBondStrategy s = new XBondStrategy();
						s.update(strategy);
						s.setTemplate(true);
						model.updateStrategy(s);
					} catch (MException e)
					{
						builder.append(strategy.getContextId() + e.getMessage() + "\n");
					}
				}
			}

			if (!builder.toString().isEmpty())
			{
				alert.alert(AlertType.ERROR, builder.toString());
			}
		}
	}

	/**
	 * Collects checked rows whose raw status is not "1", checks them for leftover unfinished
	 * orders and starts them in the background.
	 */
	@FXML
	public void execute()
	{
		List<String> listId = new ArrayList<>();
		for (XBondStrategy strategy : tableStrategy.getItems())
		{
			if(strategy.isSelected() && !strategy.getStatus().getRaw().equals("1")) {
				listId.add(strategy.getContextId());
			}
		}
		try {
			// Reloads unfinished orders synchronously; on failure it only logs, and the check
			// below uses whatever map the model already holds.
			unfinishModel.fullQuery();
		} catch (IOException | MException ex) {
			logger.error("xbond策略执行，更新未完成委托失败", ex);
		}
		for (String contextId : listId) {
			// Declining the confirmation for any one strategy cancels the start for all of them.
			if (unfinishModel.getMapUnfinish().containsKey(contextId)) {
				String tip = "该策略上次停止后存在未完成的订单，建议先检查一下未完成的订单，并手工撤回。是否继续本次执行？";
				if (!alert.alert(AlertType.CONFIRMATION, tip)) {
					return;
				}
			}
		}
		// startStrategy runs off the FX thread, so every alert it causes is posted back with
		// Platform.runLater.
		exe.execute(()->{
			try
			{
				Map<String, String> failed = model.startStrategy(listId);
				// 返回失败信息
				if (failed.keySet().size() > 0) {
					StringBuilder failMsg = new StringBuilder();
					// For example, two failures give a header with count 2 followed by one
					// "contextId:reason" line per failed strategy.
					failMsg.append("执行失败" + failed.keySet().size() + "笔\n");
					for (String s : failed.keySet()) {
						failMsg.append(s + ":" + failed.get(s) + "\n");
					}

					Platform.runLater(()->{
						alert.alert(AlertType.ERROR, failMsg.toString());
					});
				}
			} catch (MException e)
			{
				Platform.runLater(()->{
					alert.alert(AlertType.ERROR, e.getMessage());
				});
			}
		});
	}

	/**
	 * Stops checked rows with raw status "1" or "3", synchronously on the FX thread.
	 */
	@FXML
	public void stop()
	{
		List<String> listId = new ArrayList<>();
		String market = "";
		for (XBondStrategy strategy : tableStrategy.getItems())
		{
			if(strategy.isSelected() && (strategy.getStatus().getRaw().equals("1") || strategy.getStatus().getRaw().equals("3")))
			{
				// The market is overwritten on each match, so all ids are sent with the market of
				// the last matching row.
				market = strategy.getMarket();
				listId.add(strategy.getContextId());
			}
		}
		if (listId.isEmpty()) {
			alert.check(false, AlertType.INFORMATION, "无可停止的策略！");
			return;
		}
		try
		{
			Map<String, String> failed = model.stopStrategy(market, listId);
			// 返回失败信息
			if (failed.keySet().size() > 0) {
				StringBuilder failMsg = new StringBuilder();
				failMsg.append("停止失败" + failed.keySet().size() + "笔\n");
				for (String s : failed.keySet()) {
					failMsg.append(s + ":" + failed.get(s) + "\n");
				}
				alert.alert(AlertType.ERROR, failMsg.toString());
			}
		} catch (MException e)
		{
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * 停止所有策略
	 */
	@FXML
	public void stopAll()
	{
		List<String> listId = new ArrayList<>();
		String market = "";
		// Takes every row currently visible, checked or not, so an active search limits which
		// strategies are stopped here.
		for (XBondStrategy strategy : tableStrategy.getItems())
		{
			market = strategy.getMarket();
			listId.add(strategy.getContextId());
		}

		// Skipped when the table is empty or the last row's market is empty.
		if (listId.size() > 0 && !market.isEmpty()) {
			try
			{
				Map<String, String> failed = model.stopStrategy(market, listId);
				// 返回失败信息
				if (failed.keySet().size() > 0) {
					StringBuilder failMsg = new StringBuilder();
					failMsg.append("停止失败" + failed.keySet().size() + "笔\n");
					for (String s : failed.keySet()) {
						failMsg.append(s + ":" + failed.get(s) + "\n");
					}
					alert.alert(AlertType.ERROR, failMsg.toString());
				}
			} catch (MException e)
			{
				alert.alert(AlertType.ERROR, e.getMessage());
			}
		}

		try
		{
			// Runs even when the per-row stop above was skipped or failed.
			model.stopAll();
		}
		catch (MException e)
		{
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	@FXML
	public void strategyLib()
	{
		XBondStrategyLibraryDialog lib = of.create(XBondStrategyLibraryDialog.class);
		MxDialog dialog = df.create(lib, "策略库");
		// The library dialog keeps the dialog button that matches its own button type.
		lib.button = dialog.getButton(lib.buttonType);
		ButtonType type = dialog.launch();
		if (type.getText().equals("添加到执行面板"))
		{

		}
	}

	/**
	 * Detaches the listeners attached in initialize, except the yield layout listener, and
	 * unregisters from the alert manager.
	 */
	@PreDestroy
	public void close()
	{
		model.changedProperty().removeListener(lstnModel);
		model.statusChangedProperty().removeListener(listenerStatus);
		searchText.textProperty().removeListener(lstnSearch);
		ref.changedProperty().removeListener(listener);
		xbondAlertMng.removePart(this);
	}

	/**
	 * Binds each column to the matching row property, makes the header check box toggle every
	 * visible row, and attaches mlist's list as the items.
	 */
	private void createTable()
	{
		tableStrategy.setPlaceholder(new Label());

		CheckBox checkBox = new CheckBox();
		selected.setGraphic(checkBox);
		// Setting each row's flag fires selectedLis per row, so the button states follow the
		// header box.
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>)(ob, old, now) -> {
			tableStrategy.getItems().forEach(item -> item.setSelected(now));
		});

		selected.setSortable(false);
		TableUtils.isCheckBox(selected);

		contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
		securityId.setCellValueFactory(cell -> cell.getValue().securityIdProperty());
		securityName.setCellValueFactory(cell -> cell.getValue().securityNameProperty());
		type.setCellValueFactory(cell -> cell.getValue().typeProperty());
		name.setCellValueFactory(cell -> cell.getValue().nameProperty());
		status.setCellValueFactory(data -> data.getValue().statusProperty());
		errorMsg.setCellValueFactory(cell -> cell.getValue().errorMsgProperty());

		dealLimit.setCellValueFactory(cell -> cell.getValue().dealLimitProperty());
		filledQty.setCellValueFactory(cell -> cell.getValue().filledQtyProperty());
		contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		operate.setCellValueFactory(data -> setOperate(data.getValue()));
		cancelType.setCellValueFactory(cell -> cell.getValue().cancelTypeProperty());
		yieldBid.setCellValueFactory(cell -> cell.getValue().yieldBidProperty());
		yieldOffer.setCellValueFactory(cell -> cell.getValue().yieldOfferProperty());
		priceBid.setCellValueFactory(cell -> cell.getValue().priceBidProperty());
		priceOffer.setCellValueFactory(cell -> cell.getValue().priceOfferProperty());

		mlist.getList().sort((o1, o2) ->
				o1.getSecurityId().compareTo(o2.getSecurityId()));

		tableStrategy.setItems(mlist.getList());
	}

	/**
	 * Start is enabled when at least one checked row is not raw "1"; stop is enabled when any
	 * checked row is raw "1" or "3". For example, 3 checked with 1 at "1" and 1 at "3" enables all
	 * three buttons.
	 */
	private void checkBtnStatus()
	{
		btnRemove.setDisable(true);
		btnStart.setDisable(true);
		btnStop.setDisable(true);
		int selectedNum = 0;
		int runningNum = 0;
		int pausingNum = 0;
		for (XBondStrategy s: tableStrategy.getItems()) {
			if (s.isSelected()) {
				selectedNum++;
				switch (s.getStatus().getRaw()) {
					case "1":
						runningNum++;
						break;
					case "3":
						pausingNum++;
						break;
				}
			}
		}

		if(selectedNum > 0)	{
			btnRemove.setDisable(false);
		}
		if(selectedNum - runningNum > 0) {
			btnStart.setDisable(false);
		}
		if (runningNum > 0 || pausingNum > 0) {
			btnStop.setDisable(false);
		}
	}

	@Override
	public MObjFactory getObjFactory()
	{
		return of;
	}

	@Override
	public DialogFactory getDialogFactory()
	{
		return df;
	}

	@Override
	public MxAlert getAlert()
	{
		return alert;
	}

	@Override
	public XBondStrategyModel getModel()
	{
		return model;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public boolean isLibPane()
	{
		return false;
	}

	@Override
	public TableView<XBondStrategy> getTable()
	{
		return tableStrategy;
	}

	/**
	 * Queries the model for the execution pane, since isLibPane is false here.
	 */
	@FXML
	@Override
	public void refresh()
	{
		getModel().query(isLibPane());
	}
}
