/*
 * Lets the user attach benchmarks to the product held in the product model, in one of three modes
 * picked from a combo box, and saves the chosen ids with that mode. initialize copies the common
 * product into productUpdate and reads the rights flag. It then loads the benchmark lists on the
 * executor and pre-fills the list of the stored mode on the FX thread. The mode combo decides
 * which of list1, list2 or list3 the table shows and which input is visible. add appends to that
 * list, and saveBasic writes its ids and the mode through the product service and back into the
 * common product.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Benchmark;
import cms.tmx.entity.Product;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.BenchSuggest;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.ProductMngModel;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddProductBench extends MxTabContent {

	@FXML
	private Label lbAlert;

	@FXML
	private Label lbBenName;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSaveBasic;
	@FXML
	private ComboBox<MxNode> cmdBench;
	@FXML
	private TextField txtSingleSec;

	@FXML
	private ComboBox<Benchmark> cmbCalModel;
	@FXML
	private TableView<Benchmark> tableBench;
	@FXML
	private TableColumn<Benchmark, String> colCode;
	@FXML
	private TableColumn<Benchmark, String> colMarket;
	@FXML
	private TableColumn<Benchmark, String> colName;
	@FXML
	private TableColumn<Benchmark, HBox> colOpera;

	@FXML
	private Button btnAdd;

	@Inject
	private ExecutorService exe;

	@Inject
	private IUiRightService model;
	
	@Inject
	private MxAlert alert;

	@Inject
	private ProductMngModel productMngModel;

	@Inject
	private ProductMngServiceImpl productMng;

	@Inject
	private PortfolioMngServiceImpl portfolioMng;

	@Inject
	private MObjFactory of;

	/**
	 * Working copy that is sent to the service on save and then copied into the model's common
	 * product.
	 */
	private Product productUpdate;

	private BenchSuggest spCode = new BenchSuggest();

	// 删除标志(是否显示按钮)
	private boolean deleteFlag = true;

	private static final Logger logger = LogManager.getLogger(UpdatePortfolioBasic.class);

	// 请求到的基准list
	private List<Benchmark> singleList = new ArrayList<>();
	private List<Benchmark> singleList2 = new ArrayList<>();

	/**
	 * These are the table's item lists for modes "1", "2" and "3". The table shows one of them by
	 * reference, so adds and removes appear at once without resetting the items.
	 */
	private ObservableList<Benchmark> list1 = FxUtils.newList();// 单一基准集合
	private ObservableList<Benchmark> list2 = FxUtils.newList();// 综合基准集合
	private ObservableList<Benchmark> list3 = FxUtils.newList();// 复合基准集合

	@FXML
	public void initialize() {
		// Order matters here: productUpdate must hold the product's ids and type before
		// initBenchmark reads them, and bind's mode listener must exist before its own selectFirst
		// so that the table starts on list1.
		labSuccess.setVisible(false);
		productUpdate = of.create(Product.class);
		productUpdate.update(productMngModel.getCommonProduct());
		model.registerCheck(btnAdd, "saveProductBench");
		// deleteFlag starts from the same right that gates btnAdd, so users without it never get
		// delete labels.
		deleteFlag = model.registerCheck("saveProductBench");
		initBenchmark();
		creatTableView();
		bind();
	}

	private void creatTableView() {
		TableUtils.initContextMenu(tableBench);
		colCode.setCellValueFactory(data -> data.getValue().codeProperty());//代码
		colName.setCellValueFactory(data -> data.getValue().nameProperty());//名称
		colMarket.setCellValueFactory(data -> data.getValue().exchNameProperty());//市场
		colOpera.setCellValueFactory(data -> setOperate(data.getValue()));//删除动作
		tableBench.setPlaceholder(new Label());
	}

	/**
	 * Builds the operation cell for one row: a "删除" label that removes the row's benchmark from
	 * whichever list the table is showing. The label is placed only when the row has a benchmark
	 * and deleteFlag is true at the moment the cell value is computed. Turning the flag off
	 * therefore takes effect when the table recomputes its cells, as saveBasic's refresh does.
	 */
	private ReadOnlyObjectWrapper<HBox> setOperate(Benchmark ap) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> tableBench.getItems().remove(ap));

		if (ap != null && deleteFlag) {
			hBox.getChildren().add(0, lbIn);
		}

		return new ReadOnlyObjectWrapper<>(hBox);
	}

	/**
	 * Loads both benchmark lists on the executor, then fills the list for the stored type on the FX
	 * thread with the entries whose id matches one of the product's ids.
	 */
	private void initBenchmark() {
		lbBenName.setText("");

		// 查询基准列表
		exe.execute(() -> {
			try {
				// The type 1 list feeds the autocompletion and the matching for modes 1 and 3. The
				// type 2 list becomes the calculation combo's items.
				singleList.addAll(portfolioMng.getBenchmarkList(1));
				ObservableList<Benchmark> calList = portfolioMng.getBenchmarkList(2);
				singleList2.addAll(calList);
				// This is posted before the matching runnable below, and runLater runs runnables
				// in posting order. Mode 2 matching therefore sees these combo items.
				Platform.runLater(() -> cmbCalModel.setItems(calList));

			} catch (MException e) {
				Platform.runLater(() -> lbAlert.setText(e.getMessage()));
			}
			// Runs on the FX thread even when a fetch threw; matching then finds nothing in
			// whatever list stayed empty.
			Platform.runLater(() -> {
			spCode.setAllSuggestions(singleList);

			// 获取基准list
			List<String> benchIds = productUpdate.getBenchmarkList();
			// 基准类型
			int benchType = productUpdate.getBenchmarkType();

			// An empty id list leaves every list empty and keeps the mode that bind selected.
			if (benchIds.size() <= 0) {
				return;
			}

			// 单一基准集合迭代
			if (benchType == 1) {
				// Each loaded benchmark is compared with every stored id. A benchmark is added
				// once per matching id, so duplicate ids in the product give duplicate rows.
				singleList.forEach(item -> {
					for (String id : benchIds) {
						if (id.equals(item.getId())) {
							// 此时为查看模式，不允许删除
							deleteFlag = false;
							list1.add(item);
						}
					}
				});

				if (list1.size() > 0) {
					// A product that already has a single benchmark is shown read only: add is
					// hidden and no delete labels are built.
					btnAdd.setVisible(false);
					deleteFlag = false;
					// bind has normally already selected the first mode, so this may not fire the
					// listener. The table already holds list1 by reference, so the matched rows
					// show anyway.
					cmdBench.getSelectionModel().selectFirst();

					return;
				}
			} else if (benchType == 2) {
				// 综合基准集合迭代
				cmbCalModel.getItems().forEach(item -> {
					for (String id : benchIds) {
						if (id.equals(item.getId())) {
							list2.add(item);
						}
					}
				});

				if (list2.size() > 0) {
					// Modes are selected by position (index 1 here, last for mode 3). The listener
					// then picks the table list from the selected node's raw value.
					cmdBench.getSelectionModel().select(1);

					return;
				}
			} else if (benchType == 3) {
				// 复合基准集合迭代
				singleList.forEach(item -> {
					for (String id : benchIds) {
						if (id.equals(item.getId())) {
							list3.add(item);
						}
					}
				});

				if (list3.size() > 0) {
					cmdBench.getSelectionModel().selectLast();

					return;
				}
			}
			});
		});
	}

	/**
	 * Wires the autocompletion, the code input limits and the mode combo. The final selectFirst
	 * runs after the mode listener is added, so it switches the view to the single-code input and
	 * list1.
	 */
	private void bind() {
		// 绑定自动补全
		Search.bindAutoCompletion(txtSingleSec, spCode, new StringConverter<Benchmark>() {
			@Override
			public String toString(Benchmark info) {
				// The suggestion text is the code, two spaces, the name, a tab, then the exchange
				// name; code "A1", name "N" and exchange "X" give "A1  N\tX".
				return new StringBuilder(String.valueOf(info.getCode())).append("  ").append(info.getName()).append("\t").append(info.getExchName())
						.toString();
			}

			@Override
			public Benchmark fromString(String string) {
				// Typed text is never converted back into a Benchmark by this converter.
				return null;
			}
		}).changedProperty().addListener((observable, oldValue, newValue) -> onChange());

		// 单一基准代码输入限制为6位字母或数字
		txtSingleSec.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]+", 6)));

		// 监听鼠标左键单击
		txtSingleSec.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			// Selecting all on click lets a new code replace the old one in one step.
			txtSingleSec.selectAll();
		});

		// 获取基准类型节点
		MxNode node = MxNodeFactory.create("benchmark", "1");

		// 消除提示信息
		lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
			// Alerts call requestFocus, so the text stays until focus leaves the label.
			if (!newValue) {
				lbAlert.setText("");
			}
		});

		//绑定各种基准计算详细内容
		cmdBench.setItems(node.getNodes());
		cmdBench.getSelectionModel().selectedItemProperty().addListener((observable, old, now) -> {
			if (now != null) {
				// Raw "1" and "3" use the code field, and raw "2" uses the calculation combo. Any
				// other raw value leaves the view unchanged.
				if ("1".equals(now.getRaw())) {
					txtSingleSec.setVisible(true);
					lbBenName.setVisible(true);
					cmbCalModel.setVisible(false);
					tableBench.setItems(list1);
				} else if ("2".equals(now.getRaw())) {
					txtSingleSec.setVisible(false);
					lbBenName.setVisible(false);
					cmbCalModel.setVisible(true);
					tableBench.setItems(list2);
				} else if ("3".equals(now.getRaw())) {
					txtSingleSec.setVisible(true);
					lbBenName.setVisible(true);
					cmbCalModel.setVisible(false);
					tableBench.setItems(list3);
				}
			}
		});

		cmdBench.getSelectionModel().selectFirst();
	}

	/**
	 * Runs whenever the completion reports a change. With a Benchmark in the field's user data, it
	 * writes that code into the field and shows the name; otherwise it clears the name.
	 */
	private void onChange() {
		Benchmark bench = (Benchmark) txtSingleSec.getUserData();

		if (bench != null) {
			txtSingleSec.textProperty().set(bench.getCode());
			lbBenName.setText(bench.getName());
		} else {
			lbBenName.setText("");
		}
	}

	@FXML
	public void add() {

		// Assumes a mode is selected, which bind ensures at start.
		String raw = cmdBench.getSelectionModel().getSelectedItem().getRaw();

		// 判断单一和复合基准输入框是否可视
		if (txtSingleSec.isVisible() == true) {
			// 输入框合法性校验，已输入文本但未选中有效基准
			if (txtSingleSec.getUserData() == null && !txtSingleSec.getText().isEmpty()) {
				// There is no return here. With no user data, bench below is null and nothing is
				// added.
				lbAlert.setText("无效基准");
				lbAlert.requestFocus();
			}

			Benchmark bench = (Benchmark) txtSingleSec.getUserData();

			// 根据不同类型的基准提示
			if (bench != null) {
				// 单一基准限制一个
				if ("1".equals(raw)) {
					// Modes "1" and "2" hold at most one benchmark, and a second add only shows an
					// alert.
					if (list1.size() <= 0) {
						list1.add(bench);
					} else {
						lbAlert.setText("只允许一个基准");
						lbAlert.requestFocus();
					}
					// 复合基准，剔除重复基准
				} else if ("3".equals(raw)) {
					// Mode "3" rejects a benchmark already in the list (compared by equals) and
					// caps the list at five. A sixth distinct add only shows an alert.
					if (false == list3.contains(bench)) {
						if (list3.size() < 5) {
							list3.add(bench);
						} else {
							lbAlert.setText("最多五个基准");
							lbAlert.requestFocus();
						}
					} else {
						lbAlert.setText("已存在");
						lbAlert.requestFocus();
					}
				}
			}
		} else {
			// 综合基准
			Benchmark bench = cmbCalModel.getSelectionModel().getSelectedItem();
			// The raw check keeps a combo pick from going into list2 unless mode "2" is selected.
			if (bench != null && "2".equals(raw)) {
				if (list2.size() <= 0) {
					list2.add(bench);
				} else {
					lbAlert.setText("只允许一个基准");
					lbAlert.requestFocus();
				}
			}
		}
	}

	@FXML
	public boolean saveBasic() {
		// 验证数据合法性
		if (!valid()) {
			return false;
		}

		List<String> ids = new LinkedList<>();

		// Only a non-empty table asks for confirmation. An empty table is saved as an empty id
		// list without asking.
		if (tableBench.getItems().size() > 0) {
			if (!alert.alert(Alert.AlertType.CONFIRMATION, "基准暂不支持修改,是否继续保存")) {
				return false;
			}
			// 保存后禁止添加和删除基准
			btnAdd.setVisible(false);
			deleteFlag = false;

			// Rebuilds the cells, so setOperate runs again with deleteFlag false and the delete
			// labels disappear.
			tableBench.refresh();
		}

		for (Benchmark b : tableBench.getItems()) {
			ids.add(b.getId());
		}

		// Copies from the common product again before the benchmark ids and type are overwritten.
		productUpdate.update(productMngModel.getCommonProduct(), false);
		productUpdate.setBenchmarkList(ids);
		// The mode raw value is parsed as an int; a non-numeric raw would throw
		// NumberFormatException.
		int benchType = Integer.valueOf(cmdBench.getSelectionModel().getSelectedItem().getRaw());
		productUpdate.setBenchmarkType(benchType);

		try {
			productMng.updateProduct(productUpdate);
			// The common product is updated only after the service call succeeds.
			productMngModel.getCommonProduct().update(productUpdate);
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			return false;
		}

		// 成功后显示
		labSuccess.setVisible(true);
		// This one-shot timeline hides the success label after 3000 ms.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false)));

		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();

		return true;
	}

	public Product getProductUpdate() {
		return productUpdate;
	}

	/**
	 * initialize assigns a fresh copy, so only a value set after initialize is kept.
	 */
	public void setProductUpdate(Product productUpdate) {
		this.productUpdate = productUpdate;
	}

}
