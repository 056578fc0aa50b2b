/*
 * Order-entry form for a bond forward: the user picks a security code from an autocomplete list,
 * then enters a time, buy or sell, a price and a quantity, and these values reach
 * StdBondForwardTradeModel through bindings and listeners. initialize wires the controls first and
 * the key handling second. Enter moves focus from code to time to price to quantity, and Enter in
 * the quantity field calls order. order checks the time and quantity, may ask for confirmation,
 * then submits through the model and reports either success or the MException message.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.SecFormatter;
import cms.tmx.bond.models.StdBondForwardTradeModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.Formatter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.trade.models.UserPreCtrl;
import cms.tmx.trade.views.StdBondEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 国债远期下单
 * 
 *
 */
public class StdBondForwardTradePart extends MxPart {

	private static final Logger logger = LogManager.getLogger(StdBondForwardTradePart.class);
	
	@FXML private TextField txtCode;
	@FXML private Label lbName;
	@FXML private TextField txtTime;
	@FXML private RadioButton buyRadio;
	@FXML private RadioButton sellRadio;
	@FXML private TextField txtPrice;
	@FXML private TextField txtQty;
	@FXML private Button btnOrder;
	
	/**
	 * Makes buy and sell mutually exclusive, so selecting sell clears buy and fires the buy
	 * listener with false.
	 */
	private ToggleGroup group = new ToggleGroup();

	/**
	 * Holds the order being built: time, price, count, buy flag and the chosen security in
	 * refItem. order() submits it.
	 */
	@Inject private StdBondForwardTradeModel model;
	@Inject protected MxAlert alert;
	@Inject protected IRefDataMng ref;
	@Inject protected MEventService es;
	@Inject protected MObjFactory of;
	private StdSecSuggest suggest = new StdSecSuggest();
	/**
	 * Forward securities with status "B", collected in initSecurity and handed to the suggester.
	 */
	private Collection<RefItem> codeList = new ArrayList<>();
	@Inject protected UserPreCtrl preModel;
    @Inject protected DialogFactory df;

	@FXML private void initialize() {
		initControls();
		keyEvent();
	}

	private void initControls() {

		initSecurity();

		txtCode.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*", 12));
		
		buyRadio.setToggleGroup(group);
		sellRadio.setToggleGroup(group);
		
		// The listener is added before setSelected(true), so the initial selection already sets
		// the button text, its style and the model's buy flag.
		buyRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			onBSChange(old, now);
		});
		buyRadio.setSelected(true);

		// Bound both ways, so the default "19:00" set below and every normalised time reach the
		// model.
		txtTime.textProperty().bindBidirectional(model.timeProperty());
		
		MxBindings.bindSD(txtPrice.textProperty(), model.priceProperty());
		MxBindings.bindSD(txtQty.textProperty(), model.countProperty());
		
		// 仅支持最多4位小数的非负数
		txtPrice.setTextFormatter((TextFormatter<?>) new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$", 10));
		txtPrice.setText("");

		// 仅支持最多2位小数的非负数
		txtQty.setTextFormatter((TextFormatter<?>) new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$", 10));
		txtQty.setText("");
		
		// 时间默认19:00
		txtTime.setText("19:00");
		
		// While typing, the field accepts up to five digits and ASCII or full-width colons. The
		// full time format is checked only when focus leaves the field.
		txtTime.setTextFormatter((TextFormatter<?>) new Formatter("^[0-9:：]{0,5}$", 5));
		txtTime.focusedProperty().addListener((ob, old, now) -> {
			if (!now) {
				String txt = txtTime.getText();
				txt = txt.replace("：", ":");
				// The hour may be empty, one digit, 00–19 or 20–23, and the minute may be empty,
				// one digit or 00–59. So "24:00", "9:60" and "1900" fail, and the text is left as
				// typed.
				if (!StringUtils.patternCheck("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3])):(([0-9]{0,1})|([0-5][0-9]))$", txt)) {
					alert.alert(Alert.AlertType.ERROR, "有效时间格式不正确, 例 19:00");
					return;
				}
				// An empty hour or minute counts as 0, e.g. ":30" becomes "00:30" and "9:" "09:00".
				String hourTxt = txt.substring(0, txt.indexOf(":"));
				String minuteTxt = txt.substring(txt.indexOf(":") + 1, txt.length());
				int hour = hourTxt.isEmpty() ? 0 : Integer.valueOf(hourTxt);
				int minute = minuteTxt.isEmpty() ? 0 : Integer.valueOf(minuteTxt);
				// Example: "7:5" gives hour 7 and minute 5, which are padded to "07:05".
				String hourStr = hour + "";
				if (hour < 10) {
					hourStr = "0" + hourStr;
				}
				String minuteStr = minute + "";
				if (minute < 10) {
					minuteStr = "0" + minuteStr;
				}
				txtTime.setText(hourStr + ":" + minuteStr);
			}
		});
	}

	/**
	 * Filters run before a field's own key handling, and consuming the event keeps Enter or Tab
	 * from reaching it.
	 */
	private void keyEvent() {
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
				codeKeyPress(event);
		});
		txtQty.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			qtyKeyPress(event);
		});
		txtTime.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			timeKeyPress(event);
		});
		txtPrice.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			priceKeyPress(event);
		});
	}
	
	private void codeKeyPress(KeyEvent key) {
		if (KeyCode.ENTER == key.getCode()) {
			txtTime.requestFocus();
			key.consume();
		}
	}
	
	private void timeKeyPress(KeyEvent key) {
		if (KeyCode.ENTER == key.getCode()) {
			txtPrice.requestFocus();
			key.consume();
		}
	}
	
	private void priceKeyPress(KeyEvent key) {
		if (KeyCode.ENTER == key.getCode()) {
			txtQty.requestFocus();
			key.consume();
		}
	}

	/**
	 * Tab wraps focus back to the code field instead of leaving the form, and Enter places the
	 * order.
	 */
	private void qtyKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		} else if ( KeyCode.ENTER == key.getCode()) {
			order();
			key.consume();
		}
	}

	public static void main(String[] args) {
		String txt = "09:02";
		int hour = Integer.valueOf(txt.substring(0, txt.indexOf(":")));
		int minute = Integer.valueOf(txt.substring(txt.indexOf(":") + 1, txt.length()));
		System.out.println(hour);
		System.out.println(minute);
	}
	
	private void initSecurity() {
        // Tries the FORWARD category first and falls back to SBFWD only when FORWARD yields
        // nothing. Of those items, only StdBondForward instances with status "B" become
        // suggestions.
        Collection<RefItem> refs = ref.getItems(new String[]{"FORWARD"});
        if (refs.isEmpty()) {
            refs = ref.getItems(new String[]{"SBFWD"});
        }
        for ( RefItem ref : refs ) {
        	if (ref instanceof StdBondForward) {
        		StdBondForward std = (StdBondForward) ref;
        		if (std.getStatus().equals("B")) {
		        	codeList.add(ref);
        		}
        	}
        }
		suggest.addPossibleSuggestions(codeList);

		AutoCompletion<RefItem> auto = Search.bindAutoCompletion(txtCode, suggest, of.create(SecConverter.class));
		auto.setPrefWidth(350.0);
		// Each completion change copies the code field's user data into model.refItem, cast to
		// StdBondForward.
		auto.changedProperty()
				.addListener((ob, old, now) -> model.refItem = (StdBondForward) txtCode.getUserData());
		
		// 目前只支持最多12为字符
		txtCode.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*", 12));
	}
	
	/**
	 * Buy shows 买入 with the red style and sell shows 卖出 without it. now is passed to the model as
	 * the buy flag.
	 */
	protected void onBSChange(Boolean old, Boolean now) {
		if (now) {
			btnOrder.setText("买入");
			CssUtils.addStyleClass(btnOrder, "btnRed");
		} else {
			btnOrder.setText("卖出");
			CssUtils.removeStyleClass(btnOrder, "btnRed");
		}
		model.setBuy(now);
	}

	@FXML
	public void order() {
		// Checks the time again with the same pattern as the focus listener, because order can be
		// reached by Enter in quantity while the time text is still invalid.
		if (!StringUtils.patternCheck("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3])):(([0-9]{0,1})|([0-5][0-9]))$", txtTime.getText())) {
			alert.alert(Alert.AlertType.ERROR, "有效时间格式不正确, 例 19:00");
			return;
		}
		// Quantity is in units of ten million, so 99 is the maximum. An empty quantity is
		// rejected first.
		if (txtQty.getText() == null || txtQty.getText().isEmpty()) {
			alert.alert(Alert.AlertType.ERROR, "请输入买卖数量");
			return;
		}
		// Example: "99" passes and "99.5" is rejected.
		if (Double.valueOf(txtQty.getText()) > 99) {
			alert.alert(Alert.AlertType.ERROR, "买卖数量不能超过99(千万)");
			return;
		}
		// When the user preference asks for it, a dialog lists the model's entrust entries with
		// unit 元. Any answer other than OK returns without submitting.
		if (preModel.isPopBeforeOrder()) {
			StdBondEntrustConfirmDialog obj = of.create(StdBondEntrustConfirmDialog.class);
			obj.setRefItem(model.refItem);
			obj.setUnit("元");
			obj.setList(model.getEntrustList());
			MxDialog dialog = df.create(obj, "下单确认");
			if (dialog.launch() != ButtonType.OK) {
				return;
			}
		}
		// An MException from submit is shown to the user and logged. The form fields are not
		// cleared on either outcome.
		try {
			model.submit();
			alert.alert(Alert.AlertType.INFORMATION, "下单成功");
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e.getMessage(), e);
		}
	}

}
