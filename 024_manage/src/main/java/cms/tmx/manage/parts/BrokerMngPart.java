/*
 * Shows brokers in a table that is filtered live by the search box, and opens dialogs to add or
 * update a broker. query() fetches the list from brokerMng on whatever thread calls it, then
 * refills filterList and mlist on the FX thread and sorts the table by the numeric part of the id,
 * highest first. The search text listener narrows mlist with pd over filterList. add() can select
 * the new broker after the refill, because its selection is queued behind it on the FX thread.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Broker;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.BrokerMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrokerMngPart extends MxPart {

	@FXML
	private Button btnUpdate;
	@FXML
	private Button btnAdd;
	@FXML
	private TableView<Broker> tableBroker;
	@FXML
	private TextField txtSearch;
	@FXML
	private Button btnQuery;
	@FXML
	private TableColumn<String, String> index;

	@Inject
	private DialogFactory df;
	@Inject
	private MObjFactory of;
	@Inject
	private ExecutorService exe;
	@Inject
	private BrokerMngServiceImpl brokerMng;
	@Inject
	private IUiRightService model;

	/**
	 * selectTable keeps the last non-null selection; clearing the selection leaves it unchanged.
	 */
	private List<Broker> filterList = new LinkedList<>();
	private Broker selectTable;

	final private static Logger logger = LogManager.getLogger(BrokerMngPart.class);

	private MxList<Broker> mlist = new MxList<>();

	/**
	 * A broker matches when its code, name or full name contains the trimmed search text; empty
	 * text matches all of them.
	 */
	private Predicate<Broker> pd = broker -> {
		String param = txtSearch.getText().trim();
		if (broker.getCode().contains(param) || broker.getName().contains(param)
				|| broker.getFullName().contains(param)) {
			return true;
		}
		return false;
	};

	private InvalidationListener accModel = ob -> {
		mlist.update(filterList, pd);
		tableBroker.sort();
	};

	@FXML
	public void initialize() {
		// The table is bound to mlist before the first query, so the queued refill lands in the
		// list the table shows.
		createTableView();
		bingUI();
		// Runs on the executor; query() itself moves the list changes onto the FX thread with
		// Platform.runLater.
		exe.execute(() -> query());
		checkRights();
	}

	private void checkRights() {
		model.registerCheck(btnAdd, new String[]{"addBrokerControl"});
		model.registerCheck(btnUpdate, new String[]{"updateBrokerControl"});
		model.registerCheck(btnQuery, new String[]{"queryBrokerControl"});
		
	}

	private void bingUI() {
		txtSearch.textProperty().addListener(accModel);
		txtSearch.setTextFormatter(new MxFormatter(32));
		// While nothing is selected the Update button is disabled, so update() normally runs with
		// a selected broker.
		btnUpdate.disableProperty().bind(tableBroker.getSelectionModel().selectedItemProperty().isNull());
		selectTable = null;
		tableBroker.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				selectTable = tableBroker.getSelectionModel().getSelectedItem();
			}
		});
	}

	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableBroker);
	}

	@FXML
	private void rightRefresh() {
		query();
	}

	@FXML
	private void refresh() {
		// Both handlers end in the same query().
		rightRefresh();
	}

	private void query() {
		try {
			List<Broker> brokers = brokerMng.queryBrokerList();
			// The lists back the table and the search, so they are refilled on the FX thread, as
			// the first query runs on the executor.
			Platform.runLater(() -> {
				filterList.clear();
				mlist.clear();
				filterList.addAll(brokers);
				mlist.addAll(filterList);
				// Order by the numeric part of the id (after the first character), highest first
				Collections.sort(mlist.getList(), (o1, o2) -> {
					// Example: ids "B12" and "B3" compare 12 with 3, so "B12" sorts first.
					if (Integer.parseInt(o1.getId().substring(1)) < Integer.parseInt(o2.getId().substring(1))) {
						return 1;
					} else {
						return -1;
					}
				});
			});
		} catch (MException e) {
			// Only the service call can fail here; when it does, no refill is queued and the table
			// keeps its previous rows.
			logger.error("query broker failed", e);
		}
	}

	private void createTableView() {
		addViwer(tableBroker);
		tableBroker.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableBroker);
		tableBroker.setItems(mlist.getList());
	}

	@FXML
	private void add() {
		AddBrokerDialog obj = of.create(AddBrokerDialog.class);
		MxDialog dialog = df.create(obj, "添加经纪商");
		dialog.setFirstNode(obj.getTxtName());
		dialog.setLastNode(obj.getTxtCode());
		if (dialog.launch().equals(ButtonType.OK)) {
			query();
		}
		// Selection is attempted even if the dialog was cancelled, whenever the dialog holds a
		// broker id. If that id is not among the current items (the search text hides it), nothing
		// is selected. It runs after the query's refill, which is queued on the FX thread.
		String brokerId = obj.getBrokerId();
		if(brokerId != null) {
			Platform.runLater(() -> tableBroker.getItems().stream().filter(item -> item.getId().equals(brokerId)).findFirst().ifPresent(tableBroker.getSelectionModel()::select));
		}
	}

	@FXML
	private void update() {
		// item comes from the selection, which the disabled Update button keeps non-null when this
		// runs from that button.
		Broker item = tableBroker.getSelectionModel().getSelectedItem();
		Broker broker = of.create(Broker.class);
		broker.update(item);
		UpdateBrokerDialog obj = of.create(UpdateBrokerDialog.class);
		obj.setBroker(broker);
		MxDialog dialog = df.create(obj, "修改经济商");
		ButtonType bt = dialog.launch();
		// The table reloads only when the dialog returns OK.
		if (bt.equals(ButtonType.OK)) {
			query();
		}
	}
}
