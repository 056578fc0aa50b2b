/*
 * Edits the algorithm parameters for a basket adjustment: a trading window given as start and end
 * hour and minute, a slice count, a depth choice, a sweep percentage and a withdraw interval.
 * setAlgoParam has to run before the FXML initialize, because initialize reads the stored param,
 * the read-only flag and the repo flag to prefill fields, disable them and choose the time limits
 * and range text. Any edit to the four time fields recomputes the allowed slice range and resets
 * the slice to a default. Validation bindings are registered only when the dialog is editable. On
 * confirm, isOK copies the field text into the injected AlgoModel, which getParam returns.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.algorithm.models.AlgoConfControls;
import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import java.util.Calendar;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

public class AdjPosAlgoDialog extends DialogObj {

	/**
	 * Replaced by a single close button when setAlgoParam receives a param that already has an
	 * algorithm; getTypes returns whichever array is current, so it has to be read after
	 * setAlgoParam.
	 */
	protected ButtonType[] btnType = new ButtonType[] { 
			new ButtonType("确认", ButtonBar.ButtonData.OK_DONE), ButtonType.CANCEL };

	@FXML public ComboBox<Algorithm> cmbAlgo;
	@FXML public TextField txtStartHour, txtStartMinute;
	@FXML public TextField txtEndHour, txtEndMinute;

	@FXML public Spinner<Integer> spnTimeSlice;
	@FXML protected Label lbSliceErr, lbStartErr, lbEndErr;

	@FXML protected ComboBox<MxNode> cmbDepth;

	@FXML protected Spinner<Integer> spnSweep;
	@FXML protected Label lbSweepErr;

	@FXML protected TextField txtWithdraw;
	@FXML protected Label lbWithdrawErr;

	@Inject protected AlgoModel algo;
	@Inject private AlgoConfControls algoConf;
	
	private AlgoParam param;
	private boolean readOnly = false;
	private boolean isRepo = false;

	protected IntSpinnerCtrl ctrlSlice = new IntSpinnerCtrl(true, 3, 1);
	protected IntSpinnerCtrl ctrlPct = new IntSpinnerCtrl(true, 3, 1);

	/**
	 * Bounds for the slice count, recomputed by sliceChange on each time-field edit and read by
	 * the slice check; both stay 0 until the first edit.
	 */
	protected int sliceMax = 0, sliceMin = 0;

	public ButtonType[] getTypes() { return btnType; }

	@FXML public void initialize() {
		initControls();
		if (param != null) {
			txtStartHour.setText(AlgoModel.complement(param.getStartHour()));
			txtStartMinute.setText(AlgoModel.complement(param.getStartMinute()));
			txtEndHour.setText(AlgoModel.complement(param.getEndHour()));
			txtEndMinute.setText(AlgoModel.complement(param.getEndMinute()));

			// Set after the four time fields because each of their text changes runs sliceChange,
			// which overwrites this editor with a default; setting it earlier would lose the
			// stored slice.
			spnTimeSlice.getEditor().setText(new StringBuilder().append(param.getSlice()).toString());

			MxNode node = MxNodeFactory.create("adj_depth", String.valueOf(param.getDepth()));
			cmbDepth.setValue(node);
			// Stored as a fraction and shown as a percentage, e.g. 0.1 is shown as 10.00 with two
			// decimals; isOK divides by 100 again.
			spnSweep.getEditor().setText(StringUtils.toThousands(param.getPercentDepth()*100, 2));
			txtWithdraw.setText(String.valueOf(param.getDelay()));
		}
		// Checks are registered only after the fields hold their final values, and a read-only
		// dialog gets none.
		if (!readOnly) { checks(); }
	}	

	protected void initControls() {
		cmbAlgo.setDisable(true);

		// Slice:
		ctrlSlice.ctrl(spnTimeSlice);
		spnTimeSlice.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> spnTimeSlice.getEditor().selectAll());
		SpinnerUtils.addIntArrowKeyHandler(spnTimeSlice, 0, 1);

		// Hour fields accept empty, one digit, 00 to 19, or 20 to 23.
		txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
		txtEndHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));

		// Minute fields accept empty, one digit, or 00 to 59.
		txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
		txtEndMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));

		txtStartHour.textProperty().addListener(observable -> sliceChange());
		txtEndHour.textProperty().addListener(observable -> sliceChange());
		txtStartMinute.textProperty().addListener(observable -> sliceChange());
		txtEndMinute.textProperty().addListener(observable -> sliceChange());
		
		// A focus change in either direction calls sliceCheck, which selects on gain and pads on
		// loss.
		txtStartHour.focusedProperty().addListener(observable -> sliceCheck(txtStartHour));
		txtEndHour.focusedProperty().addListener(observable -> sliceCheck(txtEndHour));
		txtStartMinute.focusedProperty().addListener(observable -> sliceCheck(txtStartMinute));
		txtEndMinute.focusedProperty().addListener(observable -> sliceCheck(txtEndMinute));
		
		txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartHour.selectAll());
		txtEndHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndHour.selectAll());
		txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartMinute.selectAll());
		txtEndMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndMinute.selectAll());

		// Uses the isRepo value from setAlgoParam, so the repo limits apply only if that call came
		// first.
		AlgoModel.timeLimit(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute, isRepo);

		SpinnerUtils.arrowsStyle(spnTimeSlice);

		MxNode node = MxNodeFactory.create("adj_depth", "3");
		cmbDepth.setItems(node.getNodes());
		cmbDepth.setValue(node);

		ctrlPct.ctrl(spnSweep);
		// Sweep accepts 0-99 with up to two decimals, or 100 with up to two zero decimals.
		spnSweep
		.getEditor()
		.setTextFormatter(
				new MxFormatter("^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100(\\.0{0,2})?)$",
						6));
		// Defaults of 10 percent sweep and 20 withdraw; initialize overwrites both when a param is
		// supplied.
		spnSweep.getEditor().setText("10");
		SpinnerUtils.arrowsStyle(spnSweep);
		// Withdraw accepts only a positive integer without a leading zero; its upper bound of 3600
		// is enforced by the check, not here.
		txtWithdraw.setTextFormatter(new MxFormatter("^([1-9]{1}\\d*)$",
				4));
		txtWithdraw.setText("20");

		if (readOnly) {
			txtStartHour.setDisable(true);
			txtStartMinute.setDisable(true);
			txtEndHour.setDisable(true);
			txtEndMinute.setDisable(true);
			spnTimeSlice.setDisable(true);
			cmbDepth.setDisable(true);
			spnSweep.setDisable(true);
			txtWithdraw.setDisable(true);
		}

	}

	/**
	 * Derives the slice bounds from the window: the minimum is a tenth of the maximum and the
	 * default a fifth, each raised to 1 when below 2. For example a maximum of 25 gives minimum 2
	 * and default 5, while 15 gives minimum 1 and default 3, and a maximum of 0 gives minimum and
	 * default 1.
	 */
	protected void sliceChange() {

		int startHour = getInt(txtStartHour);
		int startMinute = getInt(txtStartMinute);
		int endHour = getInt(txtEndHour);
		int endMinute = getInt(txtEndMinute);

		sliceMax = AlgoModel.computeSlice(startHour, startMinute, endHour, endMinute);
		sliceMin = sliceMax / 10;
		sliceMin = sliceMin < 2 ? 1 : sliceMin;
		int sliceDef = sliceMax / 5;
		sliceDef = sliceDef < 2 ? 1 : sliceDef;
		spnTimeSlice.getEditor().setText(String.valueOf(sliceDef));

	}

	// Selects on focus gain; on focus loss pads a single digit with a leading zero.
	protected void sliceCheck(TextField tf) {

		if (tf.isFocused()) { tf.selectAll(); return; }
		String slice = tf.getText();
		if (StringUtils.patternCheck("[0-9]?", slice)) { tf.insertText(0, "0"); }

	}

	/**
	 * Each check pairs an error label with a boolean binding, and the lambdas write the message
	 * into the label before returning false. The time-window checks exist only when
	 * algoConf.limitTime() is true.
	 */
	private void checks() {

		if (algoConf.limitTime()) {
			registerCheck(lbStartErr, Bindings.createBooleanBinding(() -> {
				// Minutes since midnight, e.g. 09:30 gives 570; empty fields count as 0 through
				// getInt.
				int start = getInt(txtStartHour)*60 + getInt(txtStartMinute);
				if (!AlgoModel.timeIsValid(start, isRepo)) { lbStartErr.setText(getTimeRange()); return false; }
				return true;
			}, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(), txtEndMinute.textProperty()));

			registerCheck(lbEndErr, Bindings.createBooleanBinding(() -> {
				int start = getInt(txtStartHour)*60 + getInt(txtStartMinute);
				int end = getInt(txtEndHour)*60 + getInt(txtEndMinute);
				if (!AlgoModel.timeIsValid(end, isRepo)) { lbEndErr.setText(getTimeRange()); return false; }
				// Equal start and end also fails, so the window must be at least one minute long.
				if (end <= start) { lbEndErr.setText("结束时间需大于起始时间"); return false; }

				Calendar calender = Calendar.getInstance();
				int hour = calender.get(Calendar.HOUR_OF_DAY);
				int minuter = calender.get(Calendar.MINUTE);
				// Compares against the wall clock, e.g. at 14:10 (850) an end of 14:05 (845)
				// fails; algo.minuteProperty is a dependency, so the binding also recomputes when
				// that property changes, not only on edits.
				if (end < hour*60 + minuter) { lbEndErr.setText("结束时间不能小于当前系统时间"); return false; }

				return true;
			}, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(), txtEndMinute.textProperty(), algo.minuteProperty()));
		}
		
		registerCheck(lbSliceErr, Bindings.createBooleanBinding(() -> {
			int slice = getInt(spnTimeSlice.getEditor());
			// sliceChange updates the bounds before rewriting the slice text, so this binding sees
			// the new range when that text change fires it.
			if (slice > sliceMax || slice < sliceMin) { lbSliceErr.setText(new StringBuilder("请输入时间片数:").append(sliceMin).append("~").append(sliceMax).toString()); return false; }
			return true;
		}, spnTimeSlice.getEditor().textProperty()));

		// Sweep only has to be non-empty; its range is enforced by the editor's formatter.
		registerCheck(lbSweepErr, spnSweep.getEditor().textProperty().isNotEmpty());

		registerCheck(lbWithdrawErr, Bindings.createBooleanBinding(() -> {
			int interval = StringUtils.parseInt(txtWithdraw.getText());
			// Valid withdraw is 1 to 3600; unlike the other checks, no message text is set here.
			if (interval > 3600 || interval <= 0) { return false; }
			return true;
		}, txtWithdraw.textProperty()));

	}

	/**
	 * Empty text counts as 0; any other text goes through StringUtils.parseInt.
	 */
	protected int getInt(TextField txt) {
		return txt.getText().isEmpty() ? 0 : StringUtils.parseInt(txt.getText());
	}

	protected void loseFocus(Boolean val) {}

	/**
	 * Returns true once every field has been written into algo; text is parsed with
	 * Integer.valueOf and Double.valueOf, so the fields must hold numbers by this point.
	 */
	@Override
	public boolean isOK(ButtonType bt) {

		algo.setStartHour(Integer.valueOf(txtStartHour.getText()));
		algo.setStartMinute(Integer.valueOf(txtStartMinute.getText()));
		algo.setEndHour(Integer.valueOf(txtEndHour.getText()));
		algo.setEndMinute(Integer.valueOf(txtEndMinute.getText()));
		// Commas are stripped so grouped text such as 1,200 parses.
		algo.setSlice(Integer.valueOf(spnTimeSlice.getEditor().getText().replaceAll(",", "")));
		algo.setDepth(Integer.valueOf(cmbDepth.getValue().getRaw()));
		// Percentage text becomes a fraction, e.g. 12.5 is stored as 0.125.
		algo.setPercentDepth(Double.valueOf(spnSweep.getEditor().getText())/100);
		algo.setDelay(Integer.valueOf(txtWithdraw.getText()));
		return true;

	}

	/**
	 * Returns the injected model that isOK fills, not the param passed to setAlgoParam.
	 */
	public AlgoParam getParam() { return algo; }

	/**
	 * Must be called before FXML initialize. The repo flag is kept even for a null param, which
	 * leaves the dialog editable with defaults, while a param whose algorithm is set makes it
	 * read-only with one close button.
	 */
	public void setAlgoParam(AlgoParam param, boolean isRepo) {

		this.isRepo = isRepo;

		if (param == null) { return; }
		this.param = param;
		if (param.getAlgorithm() != null) {
			readOnly = true;
			btnType = new ButtonType[] { new ButtonType("关闭", ButtonBar.ButtonData.OK_DONE) };
		}

	}

	/**
	 * Range text shown by the time checks; the repo afternoon window runs to 15:29 instead of
	 * 14:59.
	 */
	public String getTimeRange() {
		return isRepo ? "范围 09:30-11:29 13:00-15:29" : "范围 09:30-11:29 13:00-14:59";
	}

}
