/*
 * Edits the benchmark settings and validity periods of the portfolio held in PortfolioMngModel,
 * working on a copy made in initialize. initialize wires things in a fixed order: it loads the
 * benchmark lists on the executor, fills the combos, sets up the table, installs listeners and
 * bindings, then adds input formatters. Three benchmark modes, keyed by the cmdBench raw values
 * "1", "2" and "3", each keep their own list (list1, list2, list3), and the table shows the list
 * of the selected mode. add() appends to that list, and saveBasic() validates the input, writes
 * the copy through the service and copies it back into the model.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Benchmark;
import cms.tmx.entity.Portfolio;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.BenchSuggest;
import cms.tmx.manage.models.PortfolioMngModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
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

public class AddPortfolioBench extends MxTabContent {

	@FXML
	private ComboBox<MxNode> cmbType;
	@FXML
	private Label lbTypeErr;
	@FXML
	private Label lbAlert;
	@FXML
	private Label lbBenName;
	@FXML
	private Label labSuccess;
	// 保存按钮
	@FXML
	public Button btnSaveBasic;

	@Inject
	private PortfolioMngModel portfolioMngModel;

	@Inject
	private PortfolioMngServiceImpl portfolioMng;

	@Inject
	private MObjFactory of;

	// 还剩存续期
	@FXML
	private TextField txtPeriod;
	@FXML
	private Label lbValperiod;
	@FXML
	private TextField txtValperiod;
	// 有效期
	@FXML
	private ComboBox<MxNode> cmbPeriod;

	@FXML
	private ComboBox<MxNode> cmdBench;
	@FXML
	private TextField txtSingleSec;

	@FXML
	private ComboBox<Benchmark> cmbCalModel;

	// Table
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

	/**
	 * Working copy of the model's common portfolio: the period fields are bound to it, and
	 * saveBasic sends it to the service before copying it back.
	 */
	private Portfolio portfolioUpdate;

	private BenchSuggest spCode = new BenchSuggest();
	// 存续期选项取值
	private static final String PER_ISDIS = "-1";
	private static final String PER_ISSHOW = "1";
	private static final String PER_DEFAULT = "0";

	/**
	 * Read each time a row's operation cell is built, so changing it only affects rows after
	 * tableBench.refresh() or a new cell value.
	 */
	private boolean deleteFlag = true;
	// Log 4 j
	private static final Logger logger = LogManager.getLogger(UpdatePortfolioBasic.class);

	/**
	 * Type-1 benchmarks, loaded in the background; they feed both the autocompletion suggestions
	 * and the restore of saved single and type-3 selections.
	 */
	private List<Benchmark> singleList = new ArrayList<>();
	private List<Benchmark> singleList2 = new ArrayList<>();
	/**
	 * Backing lists of the three benchmark modes; the cmdBench listener swaps tableBench between
	 * them, so table edits change the mode's own list.
	 */
	private ObservableList<Benchmark> list1 = FxUtils.newList();
	private ObservableList<Benchmark> list2 = FxUtils.newList();
	private ObservableList<Benchmark> list3 = FxUtils.newList();

	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		// The form edits a fresh Portfolio filled from the common one, so the model keeps its
		// values until a save succeeds.
		portfolioUpdate = of.create(Portfolio.class);
		portfolioUpdate.update(portfolioMngModel.getCommonPortfolio());
		// 检查当前用户对此组件的权限
		model.registerCheck(btnAdd, new String[] { "savePortfolioBench" });
		// 删除权限判断
		deleteFlag = model.registerCheck(new String[] { "savePortfolioBench" });

		initBenchmark();
		initValues();
		creatTableView();
		bind();
		addCheck();
	}

	private void creatTableView() {
		TableUtils.initContextMenu(tableBench);
		colCode.setCellValueFactory(data -> data.getValue().codeProperty());
		colName.setCellValueFactory(data -> data.getValue().nameProperty());
		colMarket.setCellValueFactory(data -> data.getValue().exchNameProperty());
		colOpera.setCellValueFactory(data -> setOperate(data.getValue()));
		tableBench.setPlaceholder(new Label());
	}

	/**
	 * Builds the operation cell for one row: a delete label that removes the Benchmark from the
	 * table's current list, which is the selected mode's list. The label is added only for a
	 * non-null row while deleteFlag is true.
	 */
	private ReadOnlyObjectWrapper<HBox> setOperate(Benchmark ap) {

		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);

		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle(
				"-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> {
			tableBench.getItems().remove(ap);
		});
		if (ap != null && deleteFlag)
			hBox.getChildren().add(0, lbIn);

		return new ReadOnlyObjectWrapper<>(hBox);
	}

	private void initBenchmark() {
		lbBenName.setText("");
		// Runs off the FX thread; the combo items, list fills and selection changes that follow
		// reach the UI only through Platform.runLater.
		exe.execute(() -> {
			try {
				singleList.addAll(portfolioMng.getBenchmarkList(1));
				ObservableList<Benchmark> calList = portfolioMng.getBenchmarkList(2);
				Platform.runLater(() -> cmbCalModel.setItems(calList));
				singleList2.addAll(calList);

			} catch (MException e) {
				Platform.runLater(() -> lbAlert.setText(e.getMessage()));

			}
			// Runs after a failed load as well, so suggestions may hold only what was loaded
			// before the exception.
			spCode.setAllSuggestions(singleList);

			// 初始化已选择的基准
			List<String> benchIds = portfolioUpdate.getBenchmarkList();
			int benchType = portfolioUpdate.getBenchmarkType();
			// An empty saved benchmark list leaves every mode list empty and the mode at whatever
			// bind() selected.
			if (benchIds.size() <= 0)
				return;

			// Queued after the runLater that sets cmbCalModel's items, so the type-2 branch sees
			// those items. Each branch matches saved ids against the loaded benchmarks and fills
			// the matching mode list, e.g. benchmarkType 3 with two matching ids puts both in
			// list3 and selects the last mode.
			Platform.runLater(() -> {
			if (benchType == 1) {
				singleList.forEach(item -> {
					for (String id : benchIds) {

						if (id.equals(item.getId())) {
							// 已保存的单基准不可删除
							deleteFlag = false;
							list1.add(item);

						}
					}

				});
				// A saved single benchmark locks the list: the add button is hidden and delete
				// links are no longer built.
				if (list1.size() > 0) {
					btnAdd.setVisible(false);
					deleteFlag = false;
					cmdBench.getSelectionModel().selectFirst();
				}

			} else if (benchType == 2) {
				cmbCalModel.getItems().forEach(item -> {
					for (String id : benchIds) {
						if (id.equals(item.getId())) {

							list2.add(item);

						}
					}

				});
				if (list2.size() > 0) {
					cmdBench.getSelectionModel().select(1);
				}
			} else if (benchType == 3) {
				singleList.forEach(item -> {
					for (String id : benchIds) {

						if (id.equals(item.getId())) {

							list3.add(item);

						}
					}

				});
				if (list3.size() > 0) {
					cmdBench.getSelectionModel().selectLast();
				}
			}
			});

		});

	}

	/**
	 * Sets up the autocompletion, the period bindings and the listeners that switch controls
	 * between modes; the mode combo gets its items here, before its listener and the final
	 * selectFirst.
	 */
	private void bind() {
		Search.bindAutoCompletion(txtSingleSec, spCode, new StringConverter<Benchmark>() {
			@Override
			public Benchmark fromString(String string) {
				return null;
			}

			@Override
			public String toString(Benchmark info) {
				// Suggestions show code, two spaces, name, a tab and exchange name, e.g. "000300
				// name\texch".
				return new StringBuilder("" + info.getCode()).append("  ").append(info.getName()).append("\t")
						.append(info.getExchName()).toString();
			}
		}).changedProperty().addListener((ChangeListener) (ob, oldV, newV) -> onChange());
		txtSingleSec.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]+", 6)));
		txtSingleSec.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtSingleSec.selectAll());

		MxNode node = MxNodeFactory.create("benchmark", "1");
		txtPeriod.textProperty().bindBidirectional(portfolioUpdate.totalPeriodProperty());
		txtValperiod.textProperty().bindBidirectional(portfolioUpdate.valPeriodProperty());
		cmbType.valueProperty().bindBidirectional(portfolioUpdate.typeProperty());
		// Error messages stay until the label loses focus, which is why every error path calls
		// requestFocus on lbAlert after setting text.
		lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue)
				lbAlert.setText("");
		});
		cmdBench.setItems(node.getNodes());

		// 存续期选项
		cmbPeriod.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			if (now != null) {
				if (now.getRaw().equals(PER_ISDIS)) {
					txtPeriod.setVisible(false);
					lbValperiod.setVisible(false);
					txtValperiod.setVisible(false);
				} else if (now.getRaw().equals(PER_ISSHOW)) {
					txtPeriod.setVisible(true);
					lbValperiod.setVisible(true);
					txtValperiod.setVisible(true);
					txtPeriod.textProperty().unbind();
					txtValperiod.textProperty().unbind();
					// On switching to a shown period while the copy still holds "-1", both fields
					// start at "0".
					if (portfolioUpdate.getTotalPeriod().equals(PER_ISDIS)) {

						txtPeriod.setText(PER_DEFAULT);
						txtValperiod.setText(PER_DEFAULT);
					}

				}
			}

		});
		// Initial period state follows the stored total period: "-1" hides the period fields, any
		// other value shows them with the stored values.
		if (portfolioUpdate.getTotalPeriod().equals(PER_ISDIS)) {
			txtPeriod.setVisible(false);
			lbValperiod.setVisible(false);
			txtValperiod.setVisible(false);
			cmbPeriod.getSelectionModel().select(MxNodeFactory.create("portfolioValidityPeriod", "-1"));
		} else {
			txtPeriod.setVisible(true);
			lbValperiod.setVisible(true);
			txtValperiod.setVisible(true);
			cmbPeriod.getSelectionModel().select(MxNodeFactory.create("portfolioValidityPeriod", "1"));
			txtPeriod.setText(portfolioUpdate.getTotalPeriod());
			txtValperiod.setText(portfolioUpdate.getValPeriod());
		}
		// 基准选项
		cmbType.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			if (now != null) {
				selectBench(now);
			}
		});
		cmdBench.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			if (now != null) {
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

		// Selecting the first mode fires the listener above, so the table starts on list1 with the
		// single-search field visible.
		cmdBench.getSelectionModel().selectFirst();

	}

	/**
	 * Maps a portfolio type to defaults: types "2" and "3" select the period option for raw value
	 * "1", every other type the one for "-1". Type "1" selects the first benchmark mode, while
	 * types "2", "3" and "5" select the mode at index 1; other types keep the current mode.
	 */
	private void selectBench(MxNode now) {
		if ("2".equals(now.getRaw()) || "3".equals(now.getRaw())) {
			cmbPeriod.getSelectionModel().select(MxNodeFactory.create("portfolioValidityPeriod", "1"));
		} else {
			cmbPeriod.getSelectionModel().select(MxNodeFactory.create("portfolioValidityPeriod", "-1"));
		}
		if ("1".equals(now.getRaw())) {
			cmdBench.getSelectionModel().selectFirst();
		} else if ("2".equals(now.getRaw()) || "3".equals(now.getRaw()) || "5".equals(now.getRaw())) {
			cmdBench.getSelectionModel().select(1);
		}

	}

	/**
	 * Called when the autocompletion reports a change; the chosen Benchmark is read from the text
	 * field's user data, and the field is then reduced to the code with the name shown in
	 * lbBenName.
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

	private void addCheck() {
		txtPeriod.setTextFormatter(new MxFormatter("[0-9]*", 7));
		txtValperiod.setTextFormatter(new MxFormatter("[0-9]*", 7));
	}

	private void initValues() {
		MxNode nodeType = MxNodeFactory.create("portfolioType", "1");
		MxNode nodePer = MxNodeFactory.create("portfolioValidityPeriod", PER_ISDIS);

		cmbType.setItems(nodeType.getNodes());
		cmbPeriod.setItems(nodePer.getNodes());
	}

	@FXML
	public void add() {
		// The selected mode decides which list receives the benchmark; the text field is visible
		// in modes "1" and "3", the calculation combo in mode "2".
		String raw = (cmdBench.getSelectionModel().getSelectedItem()).getRaw();
		if (txtSingleSec.isVisible()) {
			// Text typed without picking a suggestion leaves no user data, so an error is shown
			// and nothing is added.
			if ((txtSingleSec.getUserData() == null) && (!txtSingleSec.getText().isEmpty())) {
				lbAlert.setText("无效基准");
				lbAlert.requestFocus();
			}
			Benchmark bench = (Benchmark) txtSingleSec.getUserData();

			if (bench != null) {
				if ("1".equals(raw)) {

					if (list1.size() <= 0) {
						list1.add(bench);

					} else {
						lbAlert.setText("只允许一个基准");
						lbAlert.requestFocus();
					}
				} else if ("3".equals(raw)) {
					// Mode "3" takes up to five distinct benchmarks: a sixth or a repeat is
					// refused with a message.
					if (!list3.contains(bench)) {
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
			Benchmark bench = cmbCalModel.getSelectionModel().getSelectedItem();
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

		if (!valid())
			return false;
		txtPeriod.textProperty().unbind();
		txtValperiod.textProperty().unbind();
		if ((cmbPeriod.getSelectionModel().getSelectedItem()).getRaw().equals(PER_ISDIS)) {
			portfolioUpdate.setTotalPeriod(PER_ISDIS);

		} else {
			if (txtPeriod.getText().isEmpty() || txtValperiod.getText().isEmpty()) {
				lbAlert.setText("剩余存续期，存续期不能为空");
				lbAlert.requestFocus();
				return false;
			}

			// Rejects when the txtPeriod value is below the txtValperiod value, e.g. 30 and 45;
			// equal values pass.
			if (Integer.valueOf(txtPeriod.getText()).intValue() < Integer.valueOf(txtValperiod.getText()).intValue()) {
				lbAlert.setText("剩余存续期不能比存续期大");
				lbAlert.requestFocus();
				return false;
			}

		}

		List<String> ids = new LinkedList<>();
		if (tableBench.getItems().size() > 0) {
			// Once the user confirms, the add button and delete links go away before the service
			// call, and stay hidden even if that call fails.
			if (!alert.alert(Alert.AlertType.CONFIRMATION, "基准暂不支持修改,是否继续保存")) {
				return false;
			} else {
				btnAdd.setVisible(false);
				deleteFlag = false;
				tableBench.refresh();
			}
		}
		for (Benchmark b : tableBench.getItems()) {
			ids.add(b.getId());
		}

		// The copy is refreshed from the common portfolio before the benchmark fields are
		// overwritten from the table.
		portfolioUpdate.update(portfolioMngModel.getCommonPortfolio(), false);
		portfolioUpdate.setBenchmarkList(ids);
		// The mode's raw value is stored as the benchmark type, e.g. "3" becomes 3, the same code
		// initBenchmark uses to restore the list.
		int benchType = Integer.valueOf(cmdBench.getSelectionModel().getSelectedItem().getRaw()).intValue();
		portfolioUpdate.setBenchmarkType(benchType);
		try {
			portfolioMng.updatePortfolio(portfolioUpdate);

			portfolioMngModel.getCommonPortfolio().update(portfolioUpdate);
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			return false;
		}

		labSuccess.setVisible(true);
		// A single-cycle timeline hides the success label after 3000 ms.
		Timeline animation = new Timeline(new KeyFrame[] { new KeyFrame(Duration.millis(3000.0), event -> {
			labSuccess.setVisible(false);
		}, new KeyValue[0]) });
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return true;

	}

	public Portfolio getPortfolioUpdate() {
		return portfolioUpdate;
	}

	public void setPortfolioUpdate(Portfolio portfolioUpdate) {
		this.portfolioUpdate = portfolioUpdate;
	}

}
