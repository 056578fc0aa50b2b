/*
 * Shows a tree of parties (organizations) beside a table of the portfolios that belong to the
 * selected party, and lets the user add, edit, enable or disable them. initialize puts a blank
 * root into the tree, loads the real tree on the executor, then calls query on the FX thread.
 * query fills filterList and mlist, which the table shows. Typing in the search box filters
 * filterList through pd. Rights checks decide which buttons, columns and row actions appear. After
 * each edit, query reloads the selected party and reselects selectTablePortfolio.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.entity.factory.PortfolioFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortfolioMngPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(PortfolioMngPart.class);

	/**
	 * Message and title for the confirmation dialogs shown by enable and disable.
	 */
	private static final String IS_ENABLE_PORTFOLIO = "是否启用该投资组合";
	private static final String IS_DISABLE_PORTFOLIO = "是否停用该投资组合";
	private static final String ALERT = "提示";

	@FXML
	private TreeView<Party> treeParty;
	@FXML
	private TableView<Portfolio> tablePortfolio;
	@FXML
	private TextField txtSearch;
	@FXML
	private TableColumn<String, String> index;
	@FXML
	private TableColumn<Portfolio, MxNode> type;
	@FXML
	private TableColumn<Portfolio, String> validityPeriod;
	@FXML
	private TableColumn<Portfolio, Number> duration;
	@FXML
	private TableColumn<Portfolio, String> benchmark;
	@FXML
	private TableColumn<Portfolio, String> des;
	@FXML
	private TableColumn<Portfolio, String> colOpera;
	@FXML
	private Button btnAdd;
	@FXML
	private Button btnQuery;
	@FXML
	private Button btnFundTransfer;
	@FXML
	private Button btnPosiTransfer;
	@FXML
	private Button btnPosiOtcTransfer;

	/**
	 * Source of the party tree: getRoot is used for the first load and refresh for a reload.
	 */
	@Inject
	private PartyTreeModel partyTree;
	@Inject
	private PartyMngServiceImpl partyMng;
	@Inject
	private PortfolioMngServiceImpl portfolioMng;
	@Inject
	private MObjFactory of;
	@Inject
	private PortfolioFactory pf;
	@Inject
	private DialogFactory df;
	@Inject
	private MxAlert mAlert;
	/**
	 * Runs the first tree load so the slow service call does not block the FX thread.
	 */
	@Inject
	private ExecutorService exe;
	@Inject
	private IUiRightService model;
	@FXML
	private TableColumn<Portfolio, String> creator;
	@FXML
	private TableColumn<Portfolio, String> updater;
	@Inject
	private UserMngServiceImpl userMng;
	@Inject
	private PartyFactory pFactory;
	@FXML
	private TableColumn<Portfolio, String> shares;

	/**
	 * The TreeItem made in initRoot; refresh installs a different root object but leaves this
	 * field unchanged, and afterTableRestore still selects this one.
	 */
	private TreeItem<Party> root;
	/**
	 * Portfolio reselected and scrolled to after each reload; set by table clicks, status clicks
	 * and add, and cleared when a different party is clicked.
	 */
	private Portfolio selectTablePortfolio;
	/**
	 * Party whose portfolios are shown; it stays null until a tree click or afterTableRestore, and
	 * refresh and add skip reloading while it is null.
	 */
	private TreeItem<Party> selectTreeParty;
	private MxList<Portfolio> mlist = new MxList<Portfolio>();
	/**
	 * Unfiltered portfolios of the current party; query refills it and the search listener filters
	 * it again into mlist.
	 */
	private List<Portfolio> filterList = new LinkedList<Portfolio>();

	/**
	 * Case-sensitive substring match on the trimmed search text; empty text matches every
	 * portfolio, and " ab " matches a name "xabc".
	 */
	private Predicate<Portfolio> pd = portfolio -> {
		String name = txtSearch.getText().trim();
		if (portfolio.getName().contains(name)) {
			return true;
		}
		return false;
	};

	/**
	 * Runs on every change to the search text, re-filtering the full list and then reapplying the
	 * table's current column sort.
	 */
	private InvalidationListener portfolioModel = observable -> {
		mlist.update(filterList, pd);
		tablePortfolio.sort();// 输入时排序
	};
	/**
	 * Set in checkRights and read only in the OperaCell constructor, so a later change does not
	 * affect cells already built.
	 */
	private boolean settingFlag = false;
	private boolean statusFlag = false;
	@FXML
	public void initialize() {
		// The root must exist before the background task starts, because initTree fills it in and
		// the queued query reads its id.
		root = initRoot();
		// 取得登录用户的机构树，并在表格中显示该树上各机构下的投资组合
		exe.execute(() -> {
			initTree(root);
			// Posted to the FX thread after initTree's update, so the root id here is whatever
			// initTree copied in; if loading the tree failed, the query uses the id of the blank
			// party from initRoot.
			Platform.runLater(() -> query(root.getValue().getId()));
		});
		bind();
		createTableView();
		checkRights();
	}

	/**
	 * <b>description</b> : 加载机构树
	 */
	private void initTree(TreeItem<Party> root) {
		try {
			final TreeItem<Party> loaded = partyTree.getRoot();
			Platform.runLater(() -> {
				// Updates the existing root in place instead of calling setRoot, so the root field
				// and the tree's root stay the same object.
				root.getValue().update(loaded.getValue());
				root.getChildren().addAll(loaded.getChildren());
			});
		} catch (MException e) {
			// This runs on the executor thread, so the alert is posted to the FX thread.
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败", e);
		} finally {
			// Refresh is posted whether or not loading failed, because the tree was loaded off the
			// UI thread and the view must redraw on the FX thread.
			Platform.runLater(() -> {
				treeParty.refresh();
			});
		}
	}

	private TreeItem<Party> initRoot() {
		// A blank party from pFactory serves as a placeholder, so the tree has a root before
		// loading finishes.
		TreeItem<Party> root = new TreeItem<Party>();
		Party party = pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}

	/**
	 * Runs after createTableView, so removing columns here takes them out of the table that is
	 * already built.
	 */
	private void checkRights() {
		// 查询投资组合权限校验
		model.registerCheck(btnQuery, new String[] { "queryPortfolioControl" });
		// 新增投资组合权限校验
		model.registerCheckAll(btnAdd, new String[] { "addPortfolioControl", "savePortfolioBasic" });
		// 投组资金划转权限校验
		model.registerCheck(btnFundTransfer, new String[] { "fundTransfer" });
		// 头寸划转
		model.registerCheck(btnPosiTransfer, new String[] { "posiTransfer" });
		// 场外头寸划转
		model.registerCheck(btnPosiOtcTransfer, new String[] { "posiOtcTransfer" });
		// 表格权限校验
		statusFlag = model.registerCheck(new String[] { "enablePortfolioControl" });
		settingFlag = model.registerCheck(
				new String[] { "savePortfolioBasic", 
						"lookPortfolioBasic",
						"queryPortfolioAssignAccntControl", 
						"updatePortfolioAssignAccntControl",
						"queryPortfolioWorkFlowControl",
						"updatePortfolioWorkFlowControl",
						"savePortfolioBench",
						"lookPortfolioBench" });
					// The settings action needs both the group of eight rights and
					// updatePortfolioControl.
					settingFlag = settingFlag && model.registerCheck(new String[] { "updatePortfolioControl" });
		boolean flag=model.registerCheck(new String[] { "savePortfolioBench", 
				"lookPortfolioBench" });
		// When the check on the two benchmark rights returns false, the four benchmark-related
		// columns are removed.
		if(!flag) {
			tablePortfolio.getColumns().remove(type);
			tablePortfolio.getColumns().remove(validityPeriod);
			tablePortfolio.getColumns().remove(duration);
			tablePortfolio.getColumns().remove(benchmark);
		}
		// The shares column is removed in every case, whatever the rights.
		tablePortfolio.getColumns().remove(shares);
	}

	@Override
	protected void afterTableRestore() {
		treeParty.getSelectionModel().select(root);
		selectTreeParty = root;
	}

	private void bind() {
		MxNode node = MxNodeFactory.create("post_status", "1");
		node.load("post_status", "1");
		txtSearch.textProperty().addListener(portfolioModel);
		// Search stays disabled while no tree item is selected, because the list it filters
		// belongs to the selected party.
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
				if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
					return true;
				} else {
					return false;
				}
			}, treeParty.getSelectionModel().selectedItemProperty()));
		treeParty.setOnMouseClicked(event -> {
				// Reloads only when a different item is clicked. Clearing selectTablePortfolio
				// keeps the next reselect from looking for the previous party's portfolio.
				if (treeParty.getSelectionModel().getSelectedItem() != null && selectTreeParty != treeParty.getSelectionModel().getSelectedItem()) {
					selectTablePortfolio = null;
					onItemClicked(treeParty.getSelectionModel().getSelectedItem());
				}
			});
		tablePortfolio.setOnMouseClicked(event -> {
				// A click on an empty area keeps the earlier selection, which stays the target of
				// the next reselect.
				if (tablePortfolio.getSelectionModel().getSelectedItem() != null) {
					selectTablePortfolio = tablePortfolio.getSelectionModel().getSelectedItem();
				}
			});
	}

	private void createTableView() {
		addViwer(tablePortfolio);
		tablePortfolio.setPlaceholder(new Label());
		TableUtils.initValueFactory(tablePortfolio);
		// The factories set after initValueFactory give computed values for these columns.
		validityPeriod.setCellValueFactory(data -> setTime(data.getValue()));
		duration.setCellValueFactory(
				cellData -> new SimpleIntegerProperty(Integer.valueOf(cellData.getValue().getValPeriod())));
		des.setCellFactory(data -> new AutoTableCell<>());
		// Joins benchmark names with commas and no trailing comma: for ids [a, b] the result is
		// name(a) + "," + name(b), and an empty list gives "". Names come from the map that query
		// loads first.
		benchmark.setCellValueFactory(data -> {
			final List<String> list = data.getValue().getBenchmarkList();
			final SimpleStringProperty flage = new SimpleStringProperty("");
			
			for (int i = 0; i < list.size(); i++) {
				final String id = list.get(i);
				if (i == list.size() - 1) {
					final String s = flage.get() + portfolioMng.getBenchmarkName(id).get();
					flage.set(s);
				} else {
					final String s = flage.get() + portfolioMng.getBenchmarkName(id).get() + ",";
					flage.set(s);
				}
			}
			return flage;
		});
		// Creator and updater names come from the map that query fills for every creator and
		// updater id it loads.
		creator.setCellValueFactory(data -> userMng.getUserName(data.getValue().getCreator()));
		updater.setCellValueFactory(data -> userMng.getUserName(data.getValue().getUpdater()));
		colOpera.setCellFactory(data -> new OperaCell(stage, tablePortfolio));
		// The table shows mlist's list, so every query and filter change appears directly.
		tablePortfolio.setItems(mlist.getList());
	}
	/**
	 * Ignores the cell item and shows the row portfolio's description, with a tooltip holding the
	 * same text when it is not empty.
	 */
	private class AutoTableCell<S, T> extends TableCell<Portfolio, T> {
		Portfolio portfolio;
		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);                              
				setGraphic(null);                           
				setTooltip(null);
			} else {
					portfolio = Portfolio.class.cast(getTableRow().getItem());	
					if(portfolio==null) {
						return;	
					}
					
					if(!portfolio.getDes().isEmpty()) {
						Tooltip tooltip = new Tooltip();
						tooltip.setText(portfolio.getDes());
						setTooltip(tooltip);
					}else {
						setTooltip(null);
					}
					
					
					setText(portfolio.getDes());
				
			}
		}
	}

	/**
	 * Action column cell; which labels appear is fixed when the cell is built, from settingFlag
	 * and statusFlag.
	 */
	private class OperaCell extends TableCell<Portfolio, String> {
		final Label updateLab = new Label("设置");
		final HBox paddedLabel = new HBox();
		final Label statusLab = new Label("无");

		OperaCell(Stage stage, TableView table) {
			paddedLabel.setSpacing(20);
			updateLab.setStyle("-fx-cursor:hand;");
			statusLab.setStyle("-fx-cursor:hand;");
			updateLab.getStyleClass().add("text-blue");
			statusLab.getStyleClass().add("text-blue");
			if(settingFlag) {
				paddedLabel.getChildren().add(updateLab);
				HBox.setMargin(updateLab, new Insets(0, 0, 0, 15));
			}
			if(statusFlag) {
				paddedLabel.getChildren().add(statusLab);
			}

			updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {

				@Override
				public void handle(MouseEvent mouseEvent) {
					// Selects the row first because update reads the table's selected item, not
					// this cell's row.
					table.getSelectionModel().select(getTableRow().getIndex());
					update();
				}
			});
			statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {

				@Override
				public void handle(MouseEvent mouseEvent) {
					table.getSelectionModel().select(getTableRow().getIndex());
					if (getTableRow().getItem() instanceof Portfolio) {
						Portfolio r = getTableRow().getItem();
						selectTablePortfolio = r;
						// A portfolio whose status is "停用" is enabled and any other is disabled.
						// The label switches to the matching action before the confirmation
						// appears.
						if ("停用".equals(r.getStatus().getValue())) {
							statusLab.setText("启用");
							enable();
						} else {
							statusLab.setText("停用");
							disable();
						}
					}
				}
			});
		}

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// GRAPHIC_ONLY shows just the labels and hides any text value of the column.
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				if (getTableRow() != null && getTableRow().getItem() instanceof Portfolio) {
					Portfolio r = getTableRow().getItem();
					// The label shows the opposite of the current status: "启用" for a portfolio
					// with status "停用", and "停用" for every other status.
					if ("停用".equals(r.getStatus().getValue())) {
						statusLab.setText("启用");
					} else {
						statusLab.setText("停用");
					}
				}
				setGraphic(paddedLabel);
			} else {
				setGraphic(null);
			}
		}
	}

	/**
	 * Shows "永久" unless toPeriod equals "存续交易日", in which case the total period is shown.
	 */
	private StringProperty setTime(Portfolio p) {
		StringProperty s = new SimpleStringProperty("永久");
		if ("存续交易日".equals(p.getToPeriod().getValue())) {
			s.set(p.getTotalPeriod());
		}
		return s;
	}

	/**
	 * <b>description</b> : 树上单击某个非选中的机构，刷新表格中的投资组合
	 */
	private void onItemClicked(TreeItem<Party> item) {
		selectTreeParty = item;
		query(selectTreeParty.getValue().getId());
	}

	/**
	 * <b>description</b> : 表格中填充某机构下的投资组合list
	 */
	private void query(String partyId) {
		try {
			portfolioMng.queryBenchmarkMap();
			final List<Portfolio> listPortfolio = portfolioMng.getPortfoliosByParty(partyId);
			filterList.clear();
			final List<String> listIds = new LinkedList<String>();
			listPortfolio.forEach(item -> {
				filterList.add(item);
				listIds.add(item.getCreator());
				listIds.add(item.getUpdater());
			});
			userMng.queryUserNameMap(listIds);
			mlist.setAll(filterList);
			mlist.update(filterList, pd);
			Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
			tablePortfolio.sort();
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
	}

	@FXML
	public void refresh() {
		try {
			final TreeItem<Party> root = partyTree.refresh();
			treeParty.setRoot(root);
			root.setExpanded(true);
			if (selectTreeParty == null) {
				return;
			}
			if (partyMng.getUserParty().getId().equals(selectTreeParty.getValue().getId())) {
				treeParty.getSelectionModel().select(root);
			} else {
				treeParty.getSelectionModel().select(selectTreeParty);
			}
			query(selectTreeParty.getValue().getId());
			tablePortfolio.getSelectionModel().select(selectTablePortfolio);
			tablePortfolio.scrollTo(selectTablePortfolio);
		} catch (MException e) {
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	// 事件
	@FXML
	public void add() {
		final AddPortfolioDialog obj = of.create(AddPortfolioDialog.class);
		final TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
		if (treeItem == null) {
			obj.setParty(treeParty.getRoot().getValue());
		} else {
			obj.setParty(treeItem.getValue());
		}
		try {
			final MxDialog dialog = df.create(obj, "新增投资组合");
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.launch();
			if (obj.getNewPortfolioId().isEmpty()) {
				return;
			}
			String portfolioId = obj.getNewPortfolioId();
			selectTablePortfolio = portfolioMng.getPortfolioById(portfolioId);
			if (selectTreeParty == null) {
				return;
			}
			query(selectTreeParty.getValue().getId());
			tablePortfolio.getSelectionModel().select(selectTablePortfolio);
			tablePortfolio.scrollTo(selectTablePortfolio);
		} catch (Exception | MException e) {
			logger.error(e, e);
		}
	}

	/**
	 * Does nothing without a table selection. The dialog gets a new object filled by
	 * update(portfolio) instead of the row itself, and the table is reloaded after the dialog
	 * closes.
	 */
	public void update() {
		final UpdatePortfolioDialog obj = of.create(UpdatePortfolioDialog.class);

		final Portfolio portfolio = tablePortfolio.getSelectionModel().getSelectedItem();
		if (portfolio == null) {
			return;
		}
		final Portfolio portfolioSet = pf.create();
		portfolioSet.update(portfolio);
		obj.setPortfolio(portfolioSet);
		try {
			final MxDialog dialog = df.create(obj, "修改投资组合");
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.getButton(ButtonType.CANCEL).setVisible(false);
			dialog.launch();
			query(selectTreeParty.getValue().getId());
			tablePortfolio.getSelectionModel().select(selectTablePortfolio);
			tablePortfolio.scrollTo(selectTablePortfolio);
		} catch (Exception e) {
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * Proceeds only when the confirmation returns true, and acts on the table's selected item,
	 * which OperaCell selects before calling this.
	 */
	public void enable() {
		if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_ENABLE_PORTFOLIO, ALERT)) {
			try {
				portfolioMng.enablePortfolio(true, tablePortfolio.getSelectionModel().getSelectedItem());
				query(selectTreeParty.getValue().getId());
				tablePortfolio.getSelectionModel().select(selectTablePortfolio);
				tablePortfolio.scrollTo(selectTablePortfolio);
			} catch (MException e) {
				mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
				logger.error(e, e);
			}
		}
	}

	/**
	 * Same as enable, but passes false to the service.
	 */
	public void disable() {
		if (mAlert.alert(Alert.AlertType.CONFIRMATION, IS_DISABLE_PORTFOLIO, ALERT)) {
			try {
				portfolioMng.enablePortfolio(false, tablePortfolio.getSelectionModel().getSelectedItem());
				query(selectTreeParty.getValue().getId());
				tablePortfolio.getSelectionModel().select(selectTablePortfolio);
				tablePortfolio.scrollTo(selectTablePortfolio);
			} catch (MException e) {
				mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
				logger.error(e, e);
			}
		}
	}

	@FXML
	public void fundTransfer() {
		final FundTransferDialog obj = of.create(FundTransferDialog.class);
		// 获取登录用户归属的机构
		try {
			obj.setParty(partyMng.getUserParty());
		} catch (MException e) {
			logger.error(e, e);
			e.printStackTrace();
		}
		try {
			final MxDialog dialog = df.create(obj, "投组资金划转");
			if (dialog.launch().equals(ButtonType.OK)) {
				;
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	@FXML
	public void posiTransfer() {
		final MEvent event = new MEvent();
		// 获取登录用户归属的机构
		try {
			event.setObj(partyMng.getUserParty());
		} catch (MException e) {
			logger.error(e, e);
			e.printStackTrace();
		}
		es.postEvent("positionTransferEvent", event);
	}
		
	@FXML
	public void posiOtcTransfer() {
		final MEvent event = new MEvent();
		// 获取登录用户归属的机构
		try {
			event.setObj(partyMng.getUserParty());
		} catch (MException e) {
			logger.error(e, e);
			e.printStackTrace();
		}
		es.postEvent("positionOtcTransferEvent", event);
	}

	@FXML
	private void rightRefresh() {
		refresh();
	}
	
	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tablePortfolio);
	}
}
