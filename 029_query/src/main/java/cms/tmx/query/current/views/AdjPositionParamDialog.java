/*
 * A read-only dialog that loads and shows the position-adjustment parameters of one basket algo
 * strategy. initialize hands a query to the injected executor, keyed by the strategy's business
 * account and id. It then moves back to the FX thread to fill every control and lock it. The
 * strategy must therefore be set before FXML initialization runs. algoParamSet publishes the
 * loaded parameters as an event, and help opens a separate description dialog.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.basket.AdjPositonParam;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.utils.StringUtils;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdjPositionParamDialog extends DialogObj {

	@FXML
	private Label lbCapital;
	@FXML
	private ComboBox<String> cmbCapital;
	@FXML
	protected ComboBox<MxNode> cmbAdjType;
	@FXML
	protected Label lbBasket;
	@FXML
	private ComboBox<String> cmbDestBasket;
	@FXML
	protected ComboBox<String> cmbAdjScale;
	@FXML
	protected ComboBox<MxNode> cmbAdjWay;
	@FXML
	protected HBox hboxCount;
	@FXML
	protected TextField txtCount;
	@FXML
	private Label qtyMag;
	@FXML
	protected HBox hboxMoney;
	@FXML
	protected TextField txtMoney;
	@FXML
	private Label amtMag;
	@FXML
	protected HBox hboxPct;
	@FXML
	protected Spinner<Double> spnStgPct;
	@FXML
	private Button btnParam;
	@FXML
	private CheckBox cbxAdjMoney;
	@FXML
	private TextField txtAdjMoney;
	@FXML
	private CheckBox cbxControlPercent;
	@FXML
	private TextField txtControlPercent;

	@Inject
	private MEventService es;
	@Inject
	private AlgoStrategyQueryModel mise;
	@Inject
	private ExecutorService exe;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MObjFactory of;
	@Inject
	protected DialogFactory df;

	private BasketAlgoStrategy strategy;
	/**
	 * Null until the background query in initialize succeeds, so algoParamSet called before then
	 * puts null into the event.
	 */
	private AdjPositonParam param;

	private static final Logger logger = LogManager.getLogger(AdjPositionParamDialog.class);

	@FXML
	public void algoParamSet() {
		// Publishes the loaded parameter object under key "algoParam" on topic "adj.algo.dialog";
		// the listening side must expect exactly these names.
		MEvent event = new MEvent();
		event.put("algoParam", param);
		es.sendEvent("adj.algo.dialog", event);
	}

	@FXML
	public void initialize() {

		// The query runs off the FX thread and every control change is posted back with
		// Platform.runLater, because JavaFX nodes may only be touched on the FX thread.
		exe.execute(() -> {
			try {
				param = mise.queryMiseParam(strategy.getBizAcct(), "", "", strategy.getId());
				Platform.runLater(() -> {
					// With an empty account id nothing below runs, and the controls keep their
					// FXML defaults.
					if (!param.getAccntId().isEmpty()) {
						MxNode node;
						ObservableList<String> list = FxUtils.newList();
						String capital = param.getAccntId();

						// 初始化调仓资金，账户/投组
						if (!param.getPortfolioId().isEmpty()) {
							// A non-empty portfolio id takes precedence over the account id, and
							// the label text changes with it.
							lbCapital.setText("交易投组");
							capital = param.getPortfolioId();
						}

						// The combo holds just this one value, preselected and disabled, so it
						// only displays.
						list.add(capital);
						cmbCapital.setItems(list);
						cmbCapital.getSelectionModel().selectFirst();
						cmbCapital.setDisable(true);

						// 调仓类型
						node = MxNodeFactory.create("adj_type", String.valueOf(param.getAdjType()));
						// The node built from the adjustment-type code supplies the combo's items
						// and is itself the selected entry.
						cmbAdjType.setItems(node.getNodes());
						cmbAdjType.getSelectionModel().select(node);
						cmbAdjType.setDisable(true);

						// 根据调仓类型的不同，显示不同的组合篮子名称
						boolean isDerict = node.getRaw().equals("1");
						// Raw code "1" picks the first label text and also triggers removal of the
						// scale row below.
						lbBasket.setText(isDerict ? "标的篮子" : "目标篮子");

						// Removes the scale combo's parent row from its grandparent; this cast
						// assumes the FXML nests combo, then row, then a VBox, and any other
						// layout throws ClassCastException.
						if (isDerict) {
							((VBox) cmbAdjScale.getParent().getParent()).getChildren().remove(cmbAdjScale.getParent());
						}

						// 步长类型
						node = MxNodeFactory.create("adj_way_type", String.valueOf(param.getAdjWay()));
						cmbAdjWay.setItems(node.getNodes());
						cmbAdjWay.getSelectionModel().select(node);
						cmbAdjWay.setDisable(true);

						// All three value rows are hidden and disabled first, then at most one is
						// made visible again for adj-way code "1", "2" or "7"; any other code
						// leaves all three hidden. Shown rows stay disabled, so the values cannot
						// be edited.
						hboxCount.setVisible(false);
						hboxCount.setDisable(true);
						qtyMag.setVisible(false);

						hboxMoney.setVisible(false);
						hboxMoney.setDisable(true);
						amtMag.setVisible(false);

						hboxPct.setVisible(false);
						hboxPct.setDisable(true);

						if ("1".equals(node.getRaw())) {

							hboxCount.setVisible(true);

							qtyMag.setVisible(true);
							// Count mode (code "1") shows the magnitude label next to the count
							// field.
							TextFieldUtils.showMagnitude(qtyMag, txtCount);

							txtCount.setTextFormatter(new TextFormatter<Double>(new DoubleStrConverter(), null,
									new DoubleFilter(true, 9, 2)));
							txtCount.setText("" + param.getAdjWayValue());

						} else if ("2".equals(node.getRaw())) {

							hboxMoney.setVisible(true);
							amtMag.setVisible(true);
							TextFieldUtils.showMagnitude(amtMag, txtMoney);
							// The money magnitude label's visibility is tied to the money row from
							// here on; any later setVisible call on amtMag would throw, because
							// the property is bound.
							amtMag.visibleProperty().bind(hboxMoney.visibleProperty());

							txtMoney.setTextFormatter(new TextFormatter<Double>(new DoubleStrConverter(2), null,
									new DoubleFilter(true, 12, 2)));
							txtMoney.setText("" + param.getAdjWayValue());

						} else if ("7".equals(node.getRaw()) ) {

							hboxPct.setVisible(true);
							// Percentage mode (code "7") writes the value straight into the
							// spinner's editor text.
							spnStgPct.getEditor().setText("" + param.getAdjWayValue());
						}

						// 目标组合名称
						list = FxUtils.newList();
						list.add(param.getBasket().getName());
						cmbDestBasket.setItems(list);
						cmbDestBasket.getSelectionModel().selectFirst();
						cmbDestBasket.setDisable(true);

						// 是否控制调整后现金
						cbxAdjMoney.setSelected(param.isControlMoney());
						// Cash is shown only when cash control is on; otherwise the field is left
						// empty.
						txtAdjMoney.setText(param.isControlMoney() ? StringUtils.toStr(param.getMoney(), 2) : "");

						cbxAdjMoney.setDisable(true);
						txtAdjMoney.setDisable(true);

						// 调仓冲击比例（%）
						cbxControlPercent.setSelected(param.isControlImpact());
						// Unlike the cash field, the impact percent is always shown, whether or
						// not its checkbox is selected.
						txtControlPercent.setText(StringUtils.toStr(param.getPercent(), 2));

						txtControlPercent.setDisable(true);
						cbxControlPercent.setDisable(true);
					}
				});
			} catch (MException e) {
				// On failure nothing is populated; the error is logged and shown in an alert on
				// the FX thread.
				logger.error(e, e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});

	}

	@FXML
	private void help() {
		// The description dialog is built by the object factory and wrapped by the dialog factory
		// with a title before it opens.
		AdjTypeDescDialog obj = of.create(AdjTypeDescDialog.class);

		MxDialog dialog = df.create(obj, "调仓方式说明");

		dialog.launch();
	}

	public BasketAlgoStrategy getStrategy() {
		return strategy;
	}

	public void setStrategy(BasketAlgoStrategy strategy) {
		this.strategy = strategy;
	}

	/**
	 * Builds a minimal strategy carrying only the two fields initialize reads: the sub-account as
	 * business account, and the id.
	 */
	public void setStrategy(AlgoBaseOrder base) {
		this.strategy = new BasketAlgoStrategy();
		strategy.setBizAcct(base.getSubAcct());
		strategy.setId(base.getId());
	}

	@Override
	public ButtonType[] getTypes() {
		// Only an OK button, since the dialog shows values and does not edit them.
		return new ButtonType[] { ButtonType.OK };
	}

}
