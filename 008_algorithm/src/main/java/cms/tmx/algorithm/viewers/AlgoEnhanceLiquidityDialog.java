/*
 * Builds the JavaFX form for entering, editing or viewing an "enhance liquidity" algorithm order,
 * then writes the entered values back into the shared algo object. The static side flag must be
 * set before the form is created, because both the depth combo and the buy/sell labels read it.
 * The rise checkbox picks one of two price modes: a fixed limit price, or a percentage rise
 * measured from a base price. The mode is recorded as the base-price node "0" or "1". On open,
 * saved parameters fill the fields; on confirm, isOK converts the text back to numbers and either
 * submits or updates through the model.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoEnhanceLiquidityDialog extends AlgoDialog {

	private static final Logger logger = LogManager.getLogger(AlgoEnhanceLiquidityDialog.class);

	@FXML
	private ComboBox<MxNode> cmbBasePrice, cmbDepth;
	@FXML
	private Spinner<Double> spnMostPrice;

	@FXML
	private TextField txtRise, txtPercent, txtDelay;

	@FXML
	private Label lbMaxQty, lbCanPrice, lbPercentErr, lbMaxPriceErr, lbRiseErr, lbBasePriceErr, lbDepthErr, lbDelayErr, labStop;
	@FXML
	private CheckBox cboxRise;
	@FXML
	private Label labUnitMaxBuy;

	@Inject
	private CcsAccountMap accountMap;

	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 0);

	/**
	 * Static, so one value is shared by every dialog instance. It is read only while the form is
	 * being built, so setBuy has to run before the FXML is loaded.
	 */
	public static boolean isBuy = true;

	@FXML
	public void initialize() {

		// Runs before the read-only check, because initParam later looks up child nodes under the
		// combo values set here.
		initValues();
		if (algo.getAlgorithm().isReadOnly()) {
			// A read-only dialog fills its fields and locks the grid without calling
			// super.initialize, so the extra controls and validation checks are skipped.
			initParam();
			gridPane.setDisable(true);
			return;
		}
		super.initialize();
		if (!algo.getAlgorithm().isClear()) initParam();

		if (algo.getAlgorithm().isUpdate()) disable(cmbFundAcc, cmbSecAcc, txtCode, rdoSell, rdoBuy, spnQuantity);
	}

	private void initValues() {
		MxNode node = MxNodeFactory.create("base_price", "0");
		cmbBasePrice.setItems(node.getNodes());
		cmbBasePrice.setValue(node);
		cmbBasePrice.setDisable(true);

		// The depth list comes from the opposite side of the book: a buy uses sell-side depth, and
		// a sell uses buy-side depth.
		String depth_type = isBuy ? "depth_sell" : "depth_buy";
		node = MxNodeFactory.create(depth_type, "1");
		cmbDepth.setItems(node.getNodes());
		cmbDepth.setValue(node);
	}

	@Override
	protected void initControls() {

		super.initControls();
		rdoBuy.setDisable(true);
		rdoSell.setDisable(true);
		group.selectToggle(isBuy ? rdoBuy : rdoSell);
		lbQty.setText(isBuy ? "买入数量" : "卖出数量");
		lbMaxQty.setText(isBuy ? "可买数量" : "可卖数量");
		lbCanPrice.setText(isBuy ? "最高买价" : "最低卖价");
		lbMaxPriceErr.setText(isBuy ? "请输入最高买价" : "请输入最低卖价");

		ctrlPrice.ctrl(spnMostPrice);

		spnMostPrice.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			TextFieldUtils.selectPriceDecimal(spnMostPrice.getEditor());
		});

		SpinnerUtils.addIntArrowKeyHandler(spnQuantity, 0, 100);
		SpinnerUtils.addDoubleArrowKeyHandler(spnMostPrice, 0, 0.01);
		SpinnerUtils.arrowsStyle(spnQuantity);
		SpinnerUtils.arrowsStyle(spnMostPrice);

		txtPercent.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			txtPercent.selectAll();
		});

		txtDelay.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			txtDelay.selectAll();
		});

		// Accepts an empty string or a whole number from 0 to 100 with no leading zero, for
		// example "5" or "100" but not "05".
		String percent = "^(([0-9]|([1-9][0-9])|(100)))?$";

		txtPercent.setTextFormatter(new MxFormatter(percent, 3));

		// Accepts "0" or a whole number with no leading zero. The delay check later rejects 0.
		txtDelay.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));

		txtPercent.setText("100");
		txtDelay.setText("3");

		cboxRise.setText(isBuy ? "最高上涨比例" : "最低下浮比例");
		lbRiseErr.setText(isBuy ? "请输入最高上涨比例" : "请输入最低下浮比例");

		txtRise.setDisable(true);
		// Accepts 0 to 99 with at most two decimals, such as "12.5", or exactly 100.
		txtRise.setTextFormatter(new MxFormatter("^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100)$", 5));
		// Ticking the box switches to rise mode: the rise field and base price are enabled, the
		// fixed price is locked, and the base-price node is moved.
		cboxRise.selectedProperty().addListener((observable, oldValue, newValue) -> {
			txtRise.setDisable(!newValue);
			cmbBasePrice.setDisable(!newValue);
			spnMostPrice.setDisable(newValue);
			optionChange(newValue);
		});
	}

	@Override
	protected void checks() {
		super.checks();

		registerCheck(lbMaxPriceErr, Bindings.createBooleanBinding(() -> {
			// The limit price is required only in fixed-price mode, and there it must parse and
			// must not be zero.
			if (!cboxRise.isSelected()) {
				if (!StringUtils.isDouble(spnMostPrice.getEditor().getText())) return false;
				if (getDouble(spnMostPrice) == 0) return false;
			}
			return true;
		}, spnMostPrice.getEditor().textProperty(), cboxRise.selectedProperty()));

		registerCheck(lbRiseErr, Bindings.createBooleanBinding(() -> {
			if (cboxRise.isSelected()) {
				if (!StringUtils.isDouble(txtRise.getText())) return false;
			}
			return true;
		}, txtRise.textProperty(), cboxRise.selectedProperty()));

		// Both checks share one error label, so empty text and "0" are each reported there.
		registerCheck(lbPercentErr, txtPercent.textProperty().isNotEmpty());
		registerCheck(lbPercentErr, txtPercent.textProperty().isNotEqualTo("0"));

		registerCheck(lbDelayErr, Bindings.createBooleanBinding(() -> {

			// Valid only for values from 1 through 86400.
			int delay = getInt(txtDelay);
			if (delay > 0 && delay <= 86400) return true;
			return false;
		}, txtDelay.textProperty()));
	}

	@Override
	protected void onSecurityChange() {
		super.onSecurityChange();
		// Quantity and price are cleared whenever the security changes, so old values never carry
		// over to the new security. The price spinner then takes on the new security's scale.
		spnQuantity.getEditor().clear();
		spnMostPrice.getEditor().clear();
		lbQtyErr.setOpacity(0);
		lbMaxPriceErr.setOpacity(0);
		ctrlPrice.setScale(getScale());
	}

	public boolean isOK(ButtonType bt) {

		// A read-only dialog saves nothing and closes as accepted.
		if (algo.getAlgorithm().isReadOnly()) return true;

		algo.setBuy(rdoBuy.isSelected());
		algo.setFundAccId(accountMap.getFundAcc(cmbFundAcc.getEditor().getText()).getExtAccntId());
		algo.setSecAccId(accountMap.getSecAcc(cmbSecAcc.getEditor().getText(), "").getExtSecAccntId());
		// Grouping commas are stripped before parsing, so "1,200" becomes 1200.
		algo.setCount(Integer.parseInt(spnQuantity.getEditor().getText().replaceAll(",", "")));
		if (cboxRise.isSelected()) {
			// Percentages are entered in whole-number form and stored as fractions, so "12.5" is
			// stored as 0.125. The limit price is zeroed so only the rise applies.
			algo.setPercentRise(Double.parseDouble(txtRise.getText()) / 100f);
			algo.setBasePrice(Integer.parseInt(cmbBasePrice.getValue().getRaw()));
			algo.setPriceMost(0.0);
		} else {
			// In fixed-price mode the rise is zeroed and the spinner price is used instead.
			algo.setPercentRise(0.0);
			algo.setBasePrice(Integer.parseInt(cmbBasePrice.getValue().getRaw()));
			algo.setPriceMost(getDouble(spnMostPrice));
		}
		algo.setDepth(Integer.parseInt(cmbDepth.getValue().getRaw()));
		// A depth percentage of "100" is stored as 1.0.
		algo.setPercentDepth(Double.parseDouble(txtPercent.getText()) / 100f);
		algo.setDelay(Integer.parseInt(txtDelay.getText()));
		// An existing order is updated and a new one is submitted. A model error is logged and
		// shown in an alert, and the method returns true either way.
		try {
			if (algo.getAlgorithm().isUpdate()) {
				model.update(algo);
			} else {
				model.submit(algo);
			}
		} catch (MException e) {
			logger.error(e, e);
			alert.alert(Alert.AlertType.ERROR, e.getDesc());
		}
		return true;
	}

	/**
	 * Removes or restores the "0" child of the base-price node and selects "1" in rise mode or "0"
	 * in fixed mode. initParam later relies on "0" meaning fixed price.
	 */
	public void optionChange(boolean flag) {

		MxNode node = cmbBasePrice.getValue();

		node.clear();

		if (flag) {
			node.removeNode("0");
			node = node.getNode("1");
		} else {
			node.addNode("0");
			node = node.getNode("0");
		}
		cmbBasePrice.setValue(node);
	}

	public static void setBuy(boolean deal) {
		isBuy = deal;
	}

	private void initParam() {
		// Shadows the static flag, so labels and radio buttons follow the saved order's own side
		// rather than the shared setting.
		boolean isBuy = algo.getAlgorithm().getAlgoParam().isBuy();
		lbQty.setText(isBuy ? "买入数量" : "卖出数量");
		lbMaxQty.setText(isBuy ? "可买数量" : "可卖数量");
		lbCanPrice.setText(isBuy ? "最高买价" : "最低卖价");
		cboxRise.setText(isBuy ? "最高上涨比例" : "最低下浮比例");
		rdoBuy.setSelected(isBuy);
		rdoSell.setSelected(!isBuy);
		cmbFundAcc.getEditor().setText(algo.getFundAccId());
		cmbSecAcc.getEditor().setText(algo.getSecAccId());

		String type = algo.getAlgorithm().getAlgoParam().getType();
		String market = algo.getAlgorithm().getAlgoParam().getMarket();
		String code = algo.getAlgorithm().getAlgoParam().getCode();
		String name = algo.getAlgorithm().getAlgoParam().getName();

		txtCode.setText(code);
		lbCode.setText(name);

		RefItem item = refMng.getItem(type, market, code);
		if (!algo.getAlgorithm().isClear()) {
			if (item != null) {
				txtCode.setText(code);
				lbCode.setText(name);
				txtCode.setUserData(item);
				// Calls onSecurityChange, which clears quantity and price. That is why both are
				// filled in after this block rather than before.
				onSecurityChange();
			}
		} else {
			txtCode.setText(code);
			lbCode.setText(name);
			lbCanQty.setText("");
		}
		spnQuantity.getEditor().setText(String.valueOf(algo.getCount()));
		if (algo.getAlgorithm().isUpdate()) {
			// When updating, only the part not yet dealt is shown: a count of 1000 with 300 dealt
			// shows 700.
			spnQuantity.getEditor().setText(String.valueOf(algo.getCount() - algo.getAlgorithm().getAlgoParam().getDealCount()));
		}

		MxNode node = cmbBasePrice.getValue().getNode(String.valueOf(algo.getBasePrice()));
		cmbBasePrice.getSelectionModel().select(node);
		if (node.getRaw().equals("0")) {
			double price = algo.getPriceMost();
			// Falls back to a scale of 3 when the security cannot be found.
			int scale = item == null ? 3 : item.getScale();
			spnMostPrice.getEditor().setText(StringUtils.toStr(price, scale));
		} else {
			cboxRise.setSelected(true);
			// Reverses the fraction stored by isOK, rounding to two places and dropping trailing
			// zeros, so 0.125 is shown as "12.5".
			txtRise.setText(BigDecimal.valueOf(algo.getPercentRise() * 100).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
		}

		node = cmbDepth.getValue().getNode(String.valueOf(algo.getDepth()));
		cmbDepth.getSelectionModel().select(node);
		// Shown with no decimals, so 0.5 is shown as "50".
		txtPercent.setText(String.format("%.0f", algo.getPercentDepth() * 100));
		txtDelay.setText(String.valueOf(algo.getDelay()));

		String unit = QueryUtils.getUnit(type, market);
		lbUnit.setText(unit);
	}
}
