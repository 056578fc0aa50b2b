/*
 * Dialog controller that edits the settings held in an AlgoModel: price terms, exceed price, datum
 * quantity and percent, order and cancel intervals, quantities, wave range, order time and a
 * start/end time window. On FXML load, initialize first sets input formatters and defaults on
 * every field, then overwrites those defaults from the injected model, then registers checks that
 * pair an error label with a boolean binding. Hour and minute fields get a leading zero when they
 * lose focus, and the time-window checks are registered only when AlgoConfControls reports
 * limitTime. On confirmation, isOK parses each editor's text back into the model and calls its
 * ready method.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoConfControls;
import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

public class AlgoMiseDefaultDialog extends DialogObj {
	@FXML
	public AnchorPane anchorPane;
	@FXML
	private ComboBox<MxNode> cmbPriceTerms;
	@FXML
	private Spinner<Double> spnExceedPrice;
	@FXML
	private ComboBox<MxNode> cmbDatumQty;
	@FXML
	private Spinner<Integer> spnDatumPercent;
	@FXML
	private Spinner<Integer> spnOrderIntevel;
	@FXML
	private Spinner<Integer> spnCancelIntevel;
	@FXML
	private Spinner<Integer> spnMinitabQty;
	@FXML
	private Spinner<Integer> spnWaveRang;
	@FXML
	private Spinner<Integer> spnMinQty;
	@FXML
	private Spinner<Integer> spnMaxQty;
	@FXML
	private HBox hboxStartTime;
	@FXML
	private TextField txtStartHour;
	@FXML
	private TextField txtStartMinute;
	@FXML
	private HBox hboxEndTime;
	@FXML
	private TextField txtEndHour;
	@FXML
	private TextField txtEndMinute;
	@FXML
	private TextField txtOrderTime;
	@FXML
	private Label lbPriceTermsErr;
	@FXML
	private Label lbDatumPercentErr;
	@FXML
	private Label lbDatumQtyErr;
	@FXML
	private Label lbOrderIntevelErr;
	@FXML
	private Label lbCancelIntevelErr;
	@FXML
	private Label lbMinitabQtyErr;
	@FXML
	private Label lbMinQtyErr;
	@FXML
	private Label lbMaxQtyErr;
	@FXML
	protected Label lbStartErr;
	@FXML
	protected Label lbEndErr;
	@FXML
	private Label lbOrderTimeErr;
	@FXML
	private Label lbWaveRangErr;
	/** 超价幅度 */
	protected DoubleSpinnerCtrl ctrlExceedPrice = new DoubleSpinnerCtrl(true, 2, 2);
	/** 基准量比例 */
	protected IntSpinnerCtrl ctrlDatumPercent = new IntSpinnerCtrl(true, 3, 1);
	/** 下单间隔 */
	protected IntSpinnerCtrl ctrlOrderIntevel = new IntSpinnerCtrl(true, 5, 1);
	/** 撤单间隔 */
	protected IntSpinnerCtrl ctrlCancelPercent = new IntSpinnerCtrl(true, 5, 1);
	/** 单笔量 */
	protected IntSpinnerCtrl ctrlMinitabQty = new IntSpinnerCtrl(true, 7, 1);
	/** 浮动幅度 */
	protected IntSpinnerCtrl ctrlWaveRang = new IntSpinnerCtrl(true, 3, 1);
	/** 单笔最小量 */
	protected IntSpinnerCtrl ctrlMinQty = new IntSpinnerCtrl(true, 7, 1);
	/** 单笔最大量 */
	protected IntSpinnerCtrl ctrlMaxQty = new IntSpinnerCtrl(true, 7, 1);
	@Inject
	protected AlgoModel algo;
	@Inject
	protected MObjFactory of;
	@Inject
	protected AlgoConfControls algoConf;
	/**
	 * Selects which time ranges the start/end checks accept and which range text they show.
	 */
	public boolean isAllRepo;
	/**
	 * Time strings read by setDefTime, split on their first two colons.
	 */
	public String start = "";
	public String end = "";

	/**
	 * Order matters: initParam must follow initControls so model values replace the hard-coded
	 * defaults, and checks comes last so the bindings first evaluate against the final field
	 * texts.
	 */
	@FXML
	public void initialize() {
		initControls();
		initParam();
		checks();
	}

	/**
	 * Writes into each spinner's editor text rather than its value, because isOK and the checks
	 * read the editor text.
	 */
	private void initParam() {
		cmbPriceTerms.getSelectionModel().select(algo.getPriceterms());
		spnExceedPrice.getEditor().setText(algo.getExceedPrice() + "");
		cmbDatumQty.getSelectionModel().select(algo.getDatumQty());
		spnDatumPercent.getEditor().setText(algo.getDatumPercent() + "");
		spnOrderIntevel.getEditor().setText(algo.getOrderIntevel() + "");
		spnCancelIntevel.getEditor().setText(algo.getCancelIntevel() + "");
		spnMinitabQty.getEditor().setText(algo.getMinitabQty() + "");
		spnWaveRang.getEditor().setText(algo.getWaveRang() + "");
		spnMinQty.getEditor().setText(algo.getMinQty() + "");
		spnMaxQty.getEditor().setText(algo.getMaxQty() + "");
		txtOrderTime.setText(algo.getOrderTime() + "");
		txtStartHour.setText(AlgoModel.complement(algo.getStartHour()));
		txtStartMinute.setText(AlgoModel.complement(algo.getStartMinute()));
		txtEndHour.setText(AlgoModel.complement(algo.getEndHour()));
		txtEndMinute.setText(AlgoModel.complement(algo.getEndMinute()));
	}

	private void initControls() {
		// Sorts options by the numeric value of their raw code, so raws "10" and "2" end up as "2"
		// then "10", not in string order; a non-numeric raw would make Integer.valueOf throw.
		MxNode node = of.create(MxNode.class).load("price_terms", "0");
		node.getNodes()
				.sort((o1, o2) -> Integer.valueOf(o1.getRaw()).intValue() - Integer.valueOf(o2.getRaw()).intValue());
		cmbPriceTerms.setItems(node.getNodes());
		ctrlExceedPrice.ctrl(spnExceedPrice);
		// Combines a 0 to 99 whole part with an optional dot and up to two digits, or the literal
		// 100, for the exceed price editor.
		String percent = "^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100)$";
		spnExceedPrice.getEditor().setTextFormatter(new MxFormatter(percent, 5));
		spnExceedPrice.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectDecimal(spnExceedPrice.getEditor()));
		spnExceedPrice.getEditor().setText("0.00");
		node = MxNodeFactory.create("datum_qty", "0");
		node.getNodes()
				.sort((o1, o2) -> Integer.valueOf(o1.getRaw()).intValue() - Integer.valueOf(o2.getRaw()).intValue());
		cmbDatumQty.setItems(node.getNodes());
		ctrlDatumPercent.ctrl(spnDatumPercent);
		percent = "^([0-9]|[1-9][0-9]|100)$";
		spnDatumPercent.getEditor().setTextFormatter(new MxFormatter(percent, 3));
		ctrlOrderIntevel.ctrl(spnOrderIntevel);
		// Accepts a non-negative integer without leading zeros: "60" and "0" pass, "060" does not.
		spnOrderIntevel.getEditor().setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		ctrlCancelPercent.ctrl(spnCancelIntevel);
		spnCancelIntevel.getEditor().setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		spnOrderIntevel.getEditor().setText("60");
		spnCancelIntevel.getEditor().setText("60");
		ctrlMinitabQty.ctrl(spnMinitabQty);
		spnMinitabQty.getEditor().setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 7));
		spnMinitabQty.getEditor().setText("1");
		ctrlWaveRang.ctrl(spnWaveRang);
		spnWaveRang.getEditor().setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 3));
		// This formatter replaces the one set on the previous line, so the wave range editor ends
		// up using the 0 to 100 pattern.
		spnWaveRang.getEditor().setTextFormatter(new MxFormatter(percent, 3));
		spnWaveRang.getEditor().setText("5");
		ctrlMinQty.ctrl(spnMinQty);
		ctrlMaxQty.ctrl(spnMaxQty);
		spnMinQty.getEditor().setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 7));
		spnMaxQty.getEditor().setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 7));
		spnMinQty.getEditor().setText("100");
		spnMaxQty.getEditor().setText("10000");
		// Allows empty text, one digit, 00 to 19 or 20 to 23, so a partly typed hour is accepted
		// while editing.
		txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
		txtEndHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
		// Allows empty text, one digit, or 00 to 59.
		txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
		txtEndMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
		txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartHour.selectAll());
		txtEndHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndHour.selectAll());
		txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartMinute.selectAll());
		txtEndMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndMinute.selectAll());
		// Only when the model has no start hour of 0. The work is deferred with runLater so it
		// reads isAllRepo, start and end after initialize and the current FX event finish, not
		// their initial values.
		if (algo.getStartHour() == 0) {
			Platform.runLater(() -> {
				AlgoModel.timeLimit(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute, isAllRepo);
				setDefTime();
			});
		}
		// Focused state changes both on gaining and losing focus, so sliceCheck runs in both cases
		// and decides which it is.
		txtStartHour.focusedProperty().addListener((InvalidationListener) ob -> sliceCheck(txtStartHour));
		txtEndHour.focusedProperty().addListener((InvalidationListener) ob -> sliceCheck(txtEndHour));
		txtStartMinute.focusedProperty().addListener((InvalidationListener) ob -> sliceCheck(txtStartMinute));
		txtEndMinute.focusedProperty().addListener((InvalidationListener) ob -> sliceCheck(txtEndMinute));
		txtOrderTime.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 4));
		txtOrderTime.setText("10");
		SpinnerUtils.arrowsStyle(spnExceedPrice);
		SpinnerUtils.arrowsStyle(spnDatumPercent);
		SpinnerUtils.arrowsStyle(spnOrderIntevel);
		SpinnerUtils.arrowsStyle(spnCancelIntevel);
		SpinnerUtils.arrowsStyle(spnMinitabQty);
		SpinnerUtils.arrowsStyle(spnWaveRang);
		SpinnerUtils.arrowsStyle(spnMinQty);
		SpinnerUtils.arrowsStyle(spnMaxQty);
	}

	/**
	 * Each binding is true when the field is acceptable; its error label is passed with it to
	 * registerCheck.
	 */
	private void checks() {
		registerCheck(lbPriceTermsErr, cmbPriceTerms.valueProperty().isNotNull());
		registerCheck(lbDatumQtyErr, cmbDatumQty.valueProperty().isNotNull());
		registerCheck(lbWaveRangErr, spnWaveRang.getEditor().textProperty().isNotEmpty());
		// greaterThan compares strings, not numbers: "5" and "10" pass, while "0" and empty text
		// fail. The formatter already limits the text to 0 to 100.
		registerCheck(lbDatumPercentErr, spnDatumPercent.getEditor().textProperty().greaterThan("0"));
		registerCheck(lbDatumPercentErr, spnDatumPercent.getEditor().textProperty().greaterThan("0"));
		// Empty text counts as 0 through getInt, so a cleared field fails the 3 to 86400 range
		// instead of throwing.
		registerCheck(lbOrderIntevelErr, Bindings.createBooleanBinding(() -> {
			int orderIntevel = getInt(spnOrderIntevel.getEditor());
			if ((orderIntevel >= 3) && (orderIntevel <= 86400)) {
				return true;
			}
			return false;
		}, new Observable[] { spnOrderIntevel.getEditor().textProperty() }));
		registerCheck(lbCancelIntevelErr, Bindings.createBooleanBinding(() -> {
			int orderIntevel = getInt(spnCancelIntevel.getEditor());
			if ((orderIntevel >= 3) && (orderIntevel <= 86400)) {
				return true;
			}
			return false;
		}, new Observable[] { spnCancelIntevel.getEditor().textProperty() }));
		registerCheck(lbMinitabQtyErr, Bindings.createBooleanBinding(() -> {
			int orderIntevel = getInt(spnMinitabQty.getEditor());
			if ((orderIntevel >= 1) && (orderIntevel <= 1000000)) {
				return true;
			}
			return false;
		}, new Observable[] { spnMinitabQty.getEditor().textProperty() }));
		// The binding depends on both editors so editing the max re-runs this check. It also picks
		// the label text: min 500 with max 200 is in range but fails with the min-greater-than-max
		// message, while min 50 fails with the range message.
		registerCheck(lbMinQtyErr,
				Bindings.createBooleanBinding(() -> {
					int min = getInt(spnMinQty.getEditor());
					int max = getInt(spnMaxQty.getEditor());
					if ((min >= 100) && (min <= 1000000)) {
						if (min > max) {
							lbMinQtyErr.setText("单笔最小量不能大于单笔最大量");
							return false;
						}
						return true;
					}
					lbMinQtyErr.setText("请输入单笔最小量100-1000000");
					return false;
				}, new Observable[] { spnMinQty.getEditor().textProperty(), spnMaxQty.getEditor().textProperty() }));
		// Mirrors the min check from the max side, so both labels flag a min-greater-than-max pair
		// together.
		registerCheck(lbMaxQtyErr,
				Bindings.createBooleanBinding(() -> {
					int min = getInt(spnMinQty.getEditor());
					int max = getInt(spnMaxQty.getEditor());
					if ((max >= 100) && (max <= 1000000)) {
						if (min > max) {
							lbMaxQtyErr.setText("单笔最大量不能小于单笔最小量");
							return false;
						}
						return true;
					}
					lbMaxQtyErr.setText("请输入单笔最大量100-1000000");
					return false;
				}, new Observable[] { spnMaxQty.getEditor().textProperty(), spnMinQty.getEditor().textProperty() }));
		registerCheck(lbOrderTimeErr, Bindings.createBooleanBinding(() -> {
			int orderIntevel = getInt(txtOrderTime);
			if ((orderIntevel >= 1) && (orderIntevel <= 1000)) {
				return true;
			}
			return false;
		}, new Observable[] { txtOrderTime.textProperty() }));
		if (algoConf.limitTime()) {
			registerCheck(lbStartErr,
					Bindings.createBooleanBinding(() -> {
						// Converts the time to minutes since midnight, for example 09:30 becomes
						// 9*60+30 = 570, the form timeIsValid receives.
						int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
						if (!AlgoModel.timeIsValid(start, isAllRepo)) {
							if (isAllRepo) {
								lbStartErr.setText("范围 09:30-11:29 13:00-15:29");
							} else {
								lbStartErr.setText("范围 09:30-11:29 13:00-14:59");
							}
							return false;
						}
						return true;
					}, new Observable[] { txtStartHour.textProperty(), txtStartMinute.textProperty(),
							txtEndHour.textProperty(), txtEndMinute.textProperty() }));
			registerCheck(lbEndErr,
					Bindings.createBooleanBinding(() -> {
						// Three rules in order: end is inside the allowed ranges, end is not
						// before start, and end is not before the current clock time.
						int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
						int end = getInt(txtEndHour) * 60 + getInt(txtEndMinute);
						if (!AlgoModel.timeIsValid(end, isAllRepo)) {
							if (isAllRepo) {
								lbEndErr.setText("范围 09:30-11:29 13:00-15:29");
							} else {
								lbEndErr.setText("范围 09:30-11:29 13:00-14:59");
							}
							return false;
						}
						if (end < start) {
							lbEndErr.setText("结束时间不能小于起始时间");
							return false;
						}
						// Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE. At 14:10 the
						// current time is 850, so an end of 14:05 (845) fails.
						Calendar calender = Calendar.getInstance();
						int hour = calender.get(11);
						int minuter = calender.get(12);
						if (end < (hour * 60 + minuter)) {
							lbEndErr.setText("结束时间不能小于当前系统时间");
							return false;
						}
						return true;
					}, new Observable[] { txtStartHour.textProperty(), txtStartMinute.textProperty(),
							txtEndHour.textProperty(), txtEndMinute.textProperty(), algo.minuteProperty() }));
		}
	}

	/**
	 * On focus gain it selects all text; on focus loss it pads a short value, so "5" becomes "05".
	 */
	protected void sliceCheck(TextField tf) {
		if (tf.isFocused()) {
			tf.selectAll();
			return;
		}
		String slice = tf.getText();
		if (!StringUtils.patternCheck("[0-9]?", slice)) {
			return;
		}
		// pad a single digit (or nothing) with a leading zero
		tf.insertText(0, "0");
	}

	/**
	 * Assumes the checks have passed: Integer.parseInt or Double.parseDouble on empty or
	 * non-numeric editor text throws NumberFormatException. Fields are written into the model
	 * before ready is called, and true is returned whenever no exception occurs.
	 */
	protected boolean isOK(ButtonType bt) {
		algo.setPriceterms(cmbPriceTerms.getSelectionModel().getSelectedItem());
		algo.setExceedPrice(Double.parseDouble(spnExceedPrice.getEditor().getText()));
		algo.setDatumQty(cmbDatumQty.getSelectionModel().getSelectedItem());
		algo.setDatumPercent(Integer.parseInt(spnDatumPercent.getEditor().getText()));
		algo.setOrderIntevel(Integer.parseInt(spnOrderIntevel.getEditor().getText()));
		algo.setCancelIntevel(Integer.parseInt(spnCancelIntevel.getEditor().getText()));
		algo.setMinitabQty(Integer.parseInt(spnMinitabQty.getEditor().getText()));
		algo.setWaveRang(Integer.parseInt(spnWaveRang.getEditor().getText()));
		algo.setMinQty(Integer.parseInt(spnMinQty.getEditor().getText()));
		algo.setMaxQty(Integer.parseInt(spnMaxQty.getEditor().getText()));
		algo.setStartHour(Integer.valueOf(txtStartHour.getText()));
		algo.setStartMinute(Integer.valueOf(txtStartMinute.getText()));
		algo.setEndHour(Integer.valueOf(txtEndHour.getText()));
		algo.setEndMinute(Integer.valueOf(txtEndMinute.getText()));
		algo.setOrderTime(Integer.parseInt(txtOrderTime.getText()));
		algo.ready();
		return true;
	}

	/**
	 * Empty text maps to 0 so the validation bindings can evaluate cleared fields without
	 * throwing.
	 */
	protected int getInt(TextField txt) {
		return txt.getText().isEmpty() ? 0 : Integer.parseInt(txt.getText());
	}

	protected double getDouble(Spinner<?> spn) {
		String txt = spn.getEditor().getText();
		return txt.isEmpty() ? 0.0D : Double.parseDouble(txt);
	}

	/**
	 * Replaces the injected model; later reads and writes, including those in isOK, go to the
	 * given model.
	 */
	public void setMise(AlgoModel algo) {
		this.algo = algo;
	}

	/**
	 * Does nothing unless both strings are set. Each needs at least two colons: "09:30:00" yields
	 * hour "09" and minute "30", while text with a single colon makes substring throw because the
	 * second indexOf returns -1.
	 */
	public void setDefTime() {
		if ((start.isEmpty()) || (end.isEmpty())) {
			return;
		}
		int first = this.start.indexOf(":");
		int second = this.start.indexOf(":", first + 1);
		this.txtStartHour.setText(this.start.substring(0, first));
		this.txtStartMinute.setText(this.start.substring(first + 1, second));
		first = this.end.indexOf(":");
		second = this.end.indexOf(":", first + 1);
		this.txtEndHour.setText(this.end.substring(0, first));
		this.txtEndMinute.setText(this.end.substring(first + 1, second));
	}
}
