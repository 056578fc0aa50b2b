/*
 * Edits the time window, aggressiveness level and time-slice count of a Mise WAP algorithm held in
 * the injected AlgoModel. initialize runs three steps in order: it sets up formatters and
 * listeners, then copies the model's values into the controls, then registers the validation
 * bindings. The order matters because initParam looks up nodes under the cmbAggress root that
 * initControls sets. Any edit to an hour or minute field recomputes the allowed slice range and
 * overwrites the slice editor with a default. isOK writes the control values back into the model
 * and then calls ready on it.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoConfControls;
import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * Mise策略的WAP算法
 */
public class AlgoMiseWapDialog extends DialogObj {
	// 参与度范围控制参数
	@FXML
	private VBox vbNode;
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
	protected Label lbStartErr;
	@FXML
	protected Label lbEndErr;
	@FXML
	protected Label lbTimeSliceErr;
	@FXML
	protected ComboBox<MxNode> cmbAggress;
	@FXML
	public Spinner<Integer> spnTimeSlice;
	@FXML
	public Label lbHint;
	@Inject
	protected AlgoModel algo;
	@Inject
	protected MObjFactory of;
	@Inject
	protected AlgoConfControls algoConf;
	protected IntSpinnerCtrl ctrlSlice = new IntSpinnerCtrl(true, 3, 1);
	/**
	 * Passed to AlgoModel.timeLimit and timeIsValid; when true, the validation messages show the
	 * afternoon range ending at 15:29 instead of 14:59.
	 */
	public boolean isAllRepo;
	/**
	 * Null leaves lbHint untouched; true shows the upper-limit text and false the lower-limit
	 * text.
	 */
	protected Boolean limitPriceHint; // 是否显示涨停价或跌停价的提示
	/**
	 * sliceMax and sliceMin start at 0 and are changed only by sliceChange; the slice check
	 * rejects any count outside [sliceMin, sliceMax].
	 */
	protected int sliceMax = 0;
	protected int sliceMin = 0;
	/**
	 * start and end are parsed by setDefTime and need two colons, e.g. "09:30:00" gives hour "09"
	 * and minute "30".
	 */
	public String start = "";
	public String end = "";

	@FXML
	public void initialize() {
		initControls();
		initParam();
		checks();
	}

	/**
	 * 将算法参数填入控件
	 */
	private void initParam() {
		txtStartHour.setText(AlgoModel.complement(algo.getStartHour()));
		txtStartMinute.setText(AlgoModel.complement(algo.getStartMinute()));
		txtEndHour.setText(AlgoModel.complement(algo.getEndHour()));
		txtEndMinute.setText(AlgoModel.complement(algo.getEndMinute()));
		// getNode on the root node set in initControls finds the child keyed by the stored aggress
		// number as a string.
		MxNode node = cmbAggress.getValue().getNode(algo.getAggress() + "");
		cmbAggress.getSelectionModel().select(node);
		// The hour and minute setText calls above have already fired sliceChange, so the range
		// here reflects the model's window and the editor holds the default; a stored slice of 0
		// or one outside the range keeps that default.
		if (algo.getSlice() == 0 || algo.getSlice() > sliceMax || algo.getSlice() < sliceMin) {
			return;
		}
		spnTimeSlice.getEditor().setText(algo.getSlice() + "");
	}

	private void initControls() {
		// The hour pattern accepts empty text, one digit, 00-19 or 20-23; the minute pattern
		// accepts up to one digit or 00-59.
		txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
		txtEndHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
		txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
		txtEndMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
		// Selecting all on click makes the next keystrokes replace the whole value.
		txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartHour.selectAll());
		txtEndHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndHour.selectAll());
		txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartMinute.selectAll());
		txtEndMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndMinute.selectAll());
		// Both hours being 0 marks an unset window. runLater defers the default fill, so values of
		// start, end and isAllRepo assigned after initialize returns are still seen.
		if (algo.getStartHour() == 0 && algo.getEndHour() == 0) {
			Platform.runLater(() -> {
				if ("".equals(start) && "".equals(end)) {
					AlgoModel.timeLimit(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute, isAllRepo);
				} else {
					setDefTime();
				}
			});
		}
		txtStartHour.textProperty().addListener((ob) -> sliceChange());
		txtEndHour.textProperty().addListener((ob) -> sliceChange());
		txtStartMinute.textProperty().addListener((ob) -> sliceChange());
		txtEndMinute.textProperty().addListener((ob) -> sliceChange());
		// The focus listener fires on both gain and loss; sliceCheck tells the two apart.
		txtStartHour.focusedProperty().addListener((ob) -> {
			sliceCheck(txtStartHour);
		});
		txtEndHour.focusedProperty().addListener((ob) -> {
			sliceCheck(txtEndHour);
		});
		txtStartMinute.focusedProperty().addListener((ob) -> {
			sliceCheck(txtStartMinute);
		});
		txtEndMinute.focusedProperty().addListener((ob) -> {
			sliceCheck(txtEndMinute);
		});
		// The root node's children become the items, and the root itself is kept as the value so
		// initParam can look up children through it.
		MxNode node = MxNodeFactory.create("agress_level", "0");
		cmbAggress.setItems(node.getNodes());
		cmbAggress.setValue(node);
		// 时间片数量
		ctrlSlice.ctrl(spnTimeSlice);
		spnTimeSlice.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> spnTimeSlice.getEditor().selectAll());
		SpinnerUtils.addIntArrowKeyHandler(spnTimeSlice, 0, 1);
		final String limitUpHint = "限价价格取各成分股上限价格，若不设置则不进行限价控制";
		final String limitLowHint = "限价价格取各成分股下限价格，若不设置则不进行限价控制";
		if (limitPriceHint != null) {
			lbHint.setVisible(true);
			lbHint.setDisable(false);
			lbHint.setText(limitPriceHint ? limitUpHint : limitLowHint);
		}
	}

	private void checks() {
		// 时间设置校验
		if (algoConf.limitTime()) {
			// The binding is true when the value is valid. The start is counted in minutes since
			// midnight, e.g. 09:30 gives 570.
			registerCheck(lbStartErr, Bindings.createBooleanBinding(() -> {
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
			}, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(), txtEndMinute.textProperty()));
			// Checks run in order: valid range, then not before start (equal times pass), then not
			// before the current clock time. The binding also re-evaluates when
			// algo.minuteProperty changes, not only on edits.
			registerCheck(lbEndErr, Bindings.createBooleanBinding(() -> {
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
				//获取当前时间
				Calendar calender = Calendar.getInstance();
				int hour = calender.get(Calendar.HOUR_OF_DAY);
				int minuter = calender.get(Calendar.MINUTE);
				// E.g. an end of 10:00 (600) is rejected when the clock reads 10:05 (605).
				if (end < hour * 60 + minuter) {
					lbEndErr.setText("结束时间不能小于当前系统时间");
					return false;
				}
				return true;
			}, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(), txtEndMinute.textProperty(), algo.minuteProperty()));
		}
		// 时间片数量校验
		registerCheck(lbTimeSliceErr, Bindings.createBooleanBinding(() -> {
			// sliceMin and sliceMax are plain fields, so this binding re-evaluates only when the
			// editor text changes; sliceChange writes that text, which triggers the check.
			int slice = getInt(spnTimeSlice.getEditor());
			if (slice > sliceMax || slice < sliceMin) {
				lbTimeSliceErr.setText("请输入时间片数:" + sliceMin + "~" + sliceMax);
				return false;
			}
			return true;
		}, spnTimeSlice.getEditor().textProperty()));
	}

	/**
	 * Worked example: if computeSlice returns 25, then min = 2 and the default is 5. If it returns
	 * 15, then min = 1 and the default is 3. If it returns 0, both become 1, and the check then
	 * fails because 1 > 0. Any slice the user typed is overwritten.
	 */
	protected void sliceChange() {
		int startHour = getInt(txtStartHour);
		int startMinute = getInt(txtStartMinute);
		int endHour = getInt(txtEndHour);
		int endMinute = getInt(txtEndMinute);
		sliceMax = AlgoModel.computeSlice(startHour, startMinute, endHour, endMinute);
		// 计算最小数值
		sliceMin = sliceMax / 10;
		sliceMin = sliceMin < 2 ? 1 : sliceMin;
		// 更新时间片数量
		int sliceDef = sliceMax / 5;
		sliceDef = sliceDef < 2 ? 1 : sliceDef;
		spnTimeSlice.getEditor().setText(String.valueOf(sliceDef));
	}

	/**
	 * On focus gain the text is selected. On focus loss, text matching [0-9]? gets a leading 0, so
	 * "9" becomes "09", and that edit fires sliceChange again.
	 */
	protected void sliceCheck(TextField tf) {
		if (tf.isFocused()) {
			tf.selectAll();
			return;
		}
		String slice = tf.getText();
		if (StringUtils.patternCheck("[0-9]?", slice)) {
			tf.insertText(0, "0");
		}
	}

	protected boolean isOK(ButtonType bt) {
		algo.setStartHour(Integer.valueOf(txtStartHour.getText()));
		algo.setStartMinute(Integer.valueOf(txtStartMinute.getText()));
		algo.setEndHour(Integer.valueOf(txtEndHour.getText()));
		algo.setEndMinute(Integer.valueOf(txtEndMinute.getText()));
		algo.setAggress(Integer.valueOf(cmbAggress.getValue().getRaw()));
		// Commas are stripped from the slice editor text before parsing. ready is called only
		// after every setter has run.
		algo.setSlice(Integer.valueOf(spnTimeSlice.getEditor().getText().replaceAll(",", "")));
		algo.ready();
		return true;
	}

	protected int getInt(TextField txt) {
		// Empty text counts as 0; any other non-numeric text makes parseInt throw.
		return txt.getText().isEmpty() ? 0 : Integer.parseInt(txt.getText());
	}

	protected double getDouble(Spinner<?> spn) {

		String txt = spn.getEditor().getText();
		return txt.isEmpty() ? 0 : Double.parseDouble(txt);
	}

	/**
	 * Replaces the injected model; later reads, including isOK, use this instance.
	 */
	public void setMise(AlgoModel algo) {
		this.algo = algo;
	}

	public void setLimitPriceHint(Boolean isLimitUp) {
		this.limitPriceHint = isLimitUp;
	}

	/**
	 * 自动填写时间
	 */
	public void setDefTime() {
		// Does nothing unless both strings are non-empty; otherwise the hour is the text before
		// the first colon and the minute the text between the first and second colons.
		if (start.isEmpty() || end.isEmpty()) {
			return;
		}
		int first = start.indexOf(":");
		int second = start.indexOf(":", first + 1);
		txtStartHour.setText(start.substring(0, first));
		txtStartMinute.setText(start.substring(first + 1, second));
		first = end.indexOf(":");
		second = end.indexOf(":", first + 1);
		txtEndHour.setText(end.substring(0, first));
		txtEndMinute.setText(end.substring(first + 1, second));
	}

	// 设置是否可以编辑
	public void setDisable(boolean isDisable) {
		// Disabling vbNode blocks every control in it. Only the start and end error labels are
		// hidden; lbTimeSliceErr stays as it is.
		vbNode.setDisable(isDisable);
		if (isDisable) {
			lbStartErr.setVisible(false);
			lbEndErr.setVisible(false);
		}
	}
}
