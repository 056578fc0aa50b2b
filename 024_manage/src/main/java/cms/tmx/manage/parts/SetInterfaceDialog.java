/*
 * Lists all interfaces in a dialog where the user ticks rows by clicking them and filters by id,
 * name or description; the ticked ids are returned. initialize runs the background load, which
 * reads initList to pre-tick rows, so setInitList has to happen before that read. Interfaces load
 * on the executor into an MxList whose list backs the table, and each change to the search text
 * reapplies the filter predicate. On OK, isOK rebuilds interfaceNumberList from the ticked items,
 * and getInterfaceNumberList returns it.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Interface;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.InterfaceMngModel;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 设置可使用接口
 */
@Creatable
public class SetInterfaceDialog extends DialogObj
{

	@FXML
	private TextField txtSearch;
	@FXML
	private TableView<Interface> tableInterface;
	@FXML
	private TableColumn<Interface, Boolean> selected;
	@Inject
	private InterfaceMngModel interfaceMng;

	@Inject
	private ExecutorService exe;
	//选择的接口号
	private List<String> interfaceNumberList = new LinkedList<>();
	private List<String> initList = new LinkedList<>();
	private MxList<Interface> mList = new MxList<>();
	private List<Interface> filterList = new LinkedList<>();
	private static final Logger logger = LogManager.getLogger(SetInterfaceDialog.class);
	/**
	 * 过滤条件
	 */
	private Predicate<Interface> pd = (inerface) -> {
		String idName = this.txtSearch.getText().trim();
		if (!inerface.getId().toLowerCase().contains(idName.toLowerCase())
				&& !inerface.getName().toLowerCase().contains(idName.toLowerCase())
				&& !inerface.getDes().toLowerCase().contains(idName.toLowerCase())) {
			return false;
		}
		return true;
	};
	/**
	 * On each text change, hands the full loaded list and the predicate to mList.update, then
	 * re-sorts the table by its current sort order.
	 */
	private InvalidationListener interfaceModel = (ob) -> {
		this.mList.update(this.filterList, this.pd);
		this.tableInterface.sort();
	};

	@FXML
	public void initialize() {
		Platform.runLater(() -> txtSearch.requestFocus());
		createTableView();
		initValue();
		addListener();
	}

	/**
	 * @Description 添加事件
	 */
	private void addListener() {
		this.txtSearch.textProperty().addListener(this.interfaceModel);
		// A click anywhere in the table toggles the selected flag of the currently selected row;
		// with no selected row, the click does nothing.
		this.tableInterface.setOnMouseClicked((e) -> {
			// 点击选择或取消
			if (this.tableInterface.getSelectionModel()
					.getSelectedItem() == null) {
				return;
			}

			if (this.tableInterface.getSelectionModel().getSelectedItem()
					.isSelected()) {
				this.tableInterface.getSelectionModel().getSelectedItem()
						.setSelected(false);
			} else {
				this.tableInterface.getSelectionModel().getSelectedItem()
						.setSelected(true);
			}
		});
	}

	private void initValue() {

		this.exe.execute(() -> {
			try {
				// Runs off the FX thread. Ids in initList start ticked and are copied into
				// interfaceNumberList, so closing without OK returns them unchanged; on failure
				// the table placeholder shows the error.
				this.filterList = this.interfaceMng.getAllInterface();
				this.mList.addAll(this.filterList);
				this.mList.getList().stream()
						.filter((item) -> this.initList.contains(item.getId()))
						.forEach(item -> item.setSelected(true));
				this.initList.forEach(item -> this.interfaceNumberList.add(item));
			} catch (MException e) {
				this.tableInterface.setPlaceholder(new Label(e.getMessage()));
				logger.error(e, e);
			}
		});

	}

	private void createTableView() {
		tableInterface.setPlaceholder(new Label());
		// The Selected column reads each Interface's selected property by name.
		selected.setCellValueFactory(new PropertyValueFactory<>("selected"));
		TableUtils.initValueFactory(tableInterface);
		tableInterface.setItems(mList.getList());
	}

	/**
	 * 添加选中的接口号
	 */
	protected boolean isOK(ButtonType bt) {
		// On OK, ids are gathered from the full loaded list rather than just the filtered rows, so
		// ticked items hidden by the search still count, and distinct drops any duplicate ids.
		// true is returned for every button.
		if (bt == ButtonType.OK) {
			this.interfaceNumberList.clear();
			this.filterList.forEach(item -> {
				if (item.isSelected()) {
					this.interfaceNumberList.add(item.getId());
				}
			});
			// 去重
			this.interfaceNumberList = this.interfaceNumberList.stream().distinct().collect(Collectors.toList());
		}

		return true;
	}

	public List<String> getInterfaceNumberList() {
		return interfaceNumberList;
	}

	public void setInterfaceNumberList(List<String> interfaceNumberList) {
		this.interfaceNumberList = interfaceNumberList;
	}

	public List<String> getInitList() {
		return initList;
	}

	public void setInitList(List<String> initList) {
		this.initList = initList;
	}

}
