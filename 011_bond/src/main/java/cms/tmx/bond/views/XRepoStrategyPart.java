/*
 * Shows repo strategies from the injected model in a filterable table, lets the user stop the
 * selected ones, and opens a read-only dialog for a single strategy. Events from the model and the
 * reference data are moved onto the JavaFX thread. There a copy of the model list, taken while
 * holding that list's lock, is filtered through the three search fields into the list the table
 * displays. Edits to a search field re-filter the same way. Listeners added in initialize are
 * removed in close, so the model and reference data stop calling back once the part is destroyed.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XRepoStrategyModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.XRepoStrategy;
import cms.tmx.http.utils.RespResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class XRepoStrategyPart extends MxPart {

	/**
	 * Backing list for the table: createTable hands mlist.getList() to the table, so every update
	 * or filter here changes the visible rows directly.
	 */
	private MxList<XRepoStrategy> mlist = new MxList<>();

	@FXML
	private Button btnStop;
	@FXML
	private CheckBox cbxAll;
	
	@FXML
	private TableView<XRepoStrategy> tableStrategy;
	@FXML
	private TableColumn<XRepoStrategy, Boolean> selected;//全选
	@FXML
	private TableColumn<XRepoStrategy, String> errorMsg;//错误描述
	@FXML
	private TableColumn<XRepoStrategy, Object> operate;//操作
	@FXML
	private TableColumn<XRepoStrategy, MxNode> status;//状态
	@FXML
	private TableColumn<XRepoStrategy, String> contextId;//策略ID
	@FXML
	private TableColumn<XRepoStrategy, String> securityId;//产品代码
	@FXML
	private TableColumn<XRepoStrategy, String> name;//产品名称
	@FXML
	private TextField searchText;
	@FXML
	protected TextField searchTextStrategy;//策略代码
	@FXML
	protected TextField searchTextTrader;// 交易员

	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MxAlert alert;
	@Inject
	private IRefDataMng ref;
	
	@FXML
	private Label lbCount;

	@Inject
	private XRepoStrategyModel model;

	/**
	 * A row passes only when all three filters match. Each filter is a case-insensitive substring
	 * test on trimmed input. For example, a search text of "ab " becomes "AB" and matches a
	 * security id "xab01", which uppercases to "XAB01".
	 */
	private Predicate<XRepoStrategy> pd = t -> {
		//left过滤
		String text = searchText.getText().trim().toUpperCase();

		String code = t.getSecurityId().toUpperCase();
		String name = t.getSecurityName().toUpperCase();
		boolean bTxt = code.contains(text) || name.contains(text);

		String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
		String contextId = t.getContextId().toUpperCase();
		boolean bStrategy = contextId.contains(txtStrategy);

		String txtTrader = searchTextTrader.getText().trim().toUpperCase();
		String traderId = t.getTraderId().toUpperCase();
		boolean bTrader = traderId.contains(txtTrader);

		if (!bTxt || !bStrategy || !bTrader) {
			return false;
		}
		return true;
	};

	/**
	 * The same listener instance is kept in a field so it can be removed and added again later
	 * without piling up duplicates.
	 */
	private ChangeListener<? super Boolean> selectedLis=(observable,old,now)->checkBtnStatus();
	
	/**
	 * Runs on the FX thread because model events may arrive from elsewhere; the copy under the
	 * model list's lock keeps a concurrent writer from changing the list while it is read.
	 */
	private InvalidationListener lstnModel = ob->{
		Platform.runLater(()->{
			long start=System.currentTimeMillis();
            List<XRepoStrategy> newList=new ArrayList<>();
			synchronized (model.getList()){
                newList.addAll(model.getList());
            }
			mlist.update(newList,pd);
			checkBtnStatus();
			tableStrategy.sort();
			tableStrategy.refresh();
			// Remove-then-add keeps one registration per strategy, even for objects that survive
			// several refreshes.
			for (XRepoStrategy strategy:mlist.getList()){
				strategy.selectedProperty().removeListener(selectedLis);
				strategy.selectedProperty().addListener(selectedLis);
			}
			logger.debug(new StringBuilder().append("XRepo策略交易刷新时间").append(System.currentTimeMillis()-start).append("毫秒").toString());
		});
	};
	private InvalidationListener listenerStatus=ob->{
		Platform.runLater(()->{
			long start=System.currentTimeMillis();
			checkBtnStatus();
			logger.debug(new StringBuilder().append("checkBtnStatus时间").append(System.currentTimeMillis()-start).append("毫秒").toString());
		});
	};

	/**
	 * Unlike the model listener this runs on the thread that changed the text, then orders rows by
	 * security id ascending before the table re-applies its own sort order.
	 */
	private InvalidationListener lstnSearch = ob -> {
		long start=System.currentTimeMillis();
        List<XRepoStrategy> newList=new ArrayList<>();
		synchronized (model.getList()){
            newList.addAll(model.getList());
        }
        mlist.filter(newList,pd);
        mlist.getList().sort((o1,o2)->o1.getSecurityId().compareTo(o2.getSecurityId()));
        checkBtnStatus();
        tableStrategy.sort();
        tableStrategy.refresh();
        System.err.println(new StringBuilder().append("time:").append(System.currentTimeMillis()-start).append("毫秒").toString());
	};

	/**
	 * A reference-data change only triggers a new query; the rows arrive later through lstnModel
	 * when the model signals a change.
	 */
	private InvalidationListener listener = ob -> refresh();

	private void checkBtnStatus() {

	}

	@FXML
	public void initialize() {
		
		createTable();
		
		model.changedProperty().addListener(lstnModel);
		model.statusChangedProperty().addListener(listenerStatus);
		ref.changedProperty().addListener(listener);
		
		searchText.textProperty().addListener(lstnSearch);
		searchTextStrategy.textProperty().addListener(lstnSearch);
		searchTextTrader.textProperty().addListener(lstnSearch);
		
		refresh();
		
		// Toggles only the rows currently in the table, that is, the ones that pass the search
		// filters, not the whole model list.
		cbxAll.selectedProperty().addListener((ob,old,now)->tableStrategy.getItems().forEach(item->item.setSelected(now)));
	}

	@FXML
	public void stop() {

		List<String> listId = new ArrayList<>();
		String market="";

		// Collects selected rows whose raw status is "1" or "3". market keeps the value of the
		// last matching row, so all ids go in one request. Example: A(selected,"1",X),
		// B(selected,"2"), C(selected,"3",Y) gives ids [A, C] with market Y.
		for (XRepoStrategy strategy : tableStrategy.getItems()) {
			if (strategy.isSelected() && (strategy.getStatus().getRaw().equals("1")
					|| strategy.getStatus().getRaw().equals("3"))) {
				market=strategy.getMarket();
				listId.add(strategy.getContextId());
			}
		}

		if (listId.isEmpty()) {
			alert.check(false, AlertType.INFORMATION, "无可停止的策略！");
			return;
		}

		try {
			RespResult result = model.stopStrategy(market, listId);

			// A successful stop shows nothing; only a failed result or an MException produces an
			// error alert.
			if (result.hasFailed()) {
				alert.alert(AlertType.ERROR, result.getFailedDesc("停止"));
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	@PreDestroy
	public void close() {
		model.changedProperty().removeListener(lstnModel);
		model.statusChangedProperty().removeListener(listenerStatus);
		ref.changedProperty().removeListener(listener);
		
		searchText.textProperty().removeListener(lstnSearch);
		searchTextStrategy.textProperty().removeListener(lstnSearch);
		searchTextTrader.textProperty().removeListener(lstnSearch);
	}
	
	private void createTable() {
		//init cell value handler
		TableUtils.initValueFactory(tableStrategy);
		
		// Each request for a cell value builds a new HBox holding a "查看" button bound to that
		// row's strategy.
		operate.setCellValueFactory(data -> setOperate(data.getValue()));
		tableStrategy.setPlaceholder(new Label());
		tableStrategy.setItems(mlist.getList());
		
	}

	@Override
	protected void afterTableRestore(){
		super.afterTableRestore();
		// Runs after saved table settings are restored, so this descending contextId sort is added
		// to whatever sort order was restored.
		contextId.setSortType(TableColumn.SortType.DESCENDING);
		tableStrategy.getSortOrder().add(contextId);
		tableStrategy.sort();
	}

	public ReadOnlyObjectWrapper<Object> setOperate(XRepoStrategy ap) {

		HBox hBox = new HBox();

		Button btnShow = new Button("查看");
		btnShow.getStyleClass().add("btnOperation");
		btnShow.setOnAction(e -> {
			show(ap);
		});
		hBox.getChildren().add(btnShow);

		return new ReadOnlyObjectWrapper<Object>(hBox);
	}

	public void show(XRepoStrategy strategy) {

		// Creating the dialog content through the object factory lets it receive its injected
		// members before setStrategy is called.
		XRepoStrategyDialog obj = of.create(XRepoStrategyDialog.class);
		obj.setStrategy(strategy);

		MxDialog dialog = df.create(obj, "查看");
		dialog.launch();
	}

	public void refresh() {
		model.query();
	}


}
