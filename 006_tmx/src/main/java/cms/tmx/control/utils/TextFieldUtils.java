/*
 * Static helpers that fit JavaFX text fields with input limits, validity bindings and selection of
 * price digits. Range limits work by pairing two listeners: a text listener that puts back the
 * previous text whenever the new text fails a StringUtils check, and a focus listener that
 * rewrites the text to two decimals when focus leaves. The binding helpers recompute on every text
 * change, so controls bound to them follow the field live. The selection helpers read the text at
 * call time and keep no state.
 */
package cms.tmx.control.utils;

import cms.tmx.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * 
 * @Description: 文本类型筛选
 */
public class TextFieldUtils {

	/**
	 * Selector value that selectTwoOrNoPriceDecimal uses to pick the last-two-digits selection.
	 */
	private static final int DOUBLE_CLICKED = 2;
	private static final String POINT = ".";
	/** 邮箱格式正则匹配规则 */
	private static Pattern pattern = Pattern.compile("^[A-Za-z0-9]+([-_.][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$");

	/**
	 * @Description: (小于100,保留两位小数)
	 * @method setLess100
	 * @param textField
	 * @return void
	 */
	public static void setLess100(TextField textField) {
		// On focus loss, non-empty text is parsed and rewritten with locale grouping and two
		// decimals, e.g. "12.5" becomes "12.50"; text that is not a number makes
		// Double.parseDouble throw.
		textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				if (textField.getText().length() > 0) {
					textField.setText(String.format("%1$,.2f", Double.parseDouble(textField.textProperty().get())));
				}
			}
		});		
		// A rejected edit is undone by restoring oldValue, which fires this listener once more
		// with that earlier text.
		textField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (null != newValue && !newValue.isEmpty()) {
				if (!StringUtils.isLessThan100(newValue, 2)) {
					textField.setText(oldValue);
				}
			}
		});
	}
	/**
	 * @Description: (小于10000w,元)
	 * @method setLess100Million
	 * @param textField
	 * @return void
	 */
	public static void setLess100Million(TextField textField) {
		textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				if (textField.getText().length() > 0) {
					// Focus-loss formatting to two decimals without grouping, e.g. "1000000" becomes
					// "1000000.00".
					textField.setText(String.format("%1$.2f", Double.parseDouble(textField.textProperty().get())));
				}
			}
		});		
		// Same revert-on-reject rule as setLess100, checked against StringUtils.isLessThan10000M
		// instead.
		textField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (null != newValue && !newValue.isEmpty()) {
				if (!StringUtils.isLessThan10000M(newValue, 2)) {
					textField.setText(oldValue);
				}
			}
		});
	}
	/**
	 * 验证邮箱格式
	 * 
	 * @param str
	 *            待验证的邮箱字符串。
	 * @return
	 */
	public static boolean isEmail(String str) {
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * 验证字符串是否非空
	 * @param textField
	 * @return
	 */
	public static BooleanBinding isNotEmpty(TextField textField) {
		// Text that is only spaces, e.g. "   ", trims to empty and gives false.
		return Bindings.createBooleanBinding(() -> textField.textProperty().get().trim().isEmpty() ? false : true, textField.textProperty());
	}
	
	/**
	 * 密码校验(不能含有中文)
	 * @param textField
	 * @return
	 */
	public static BooleanBinding isPwd(TextField textField) {
		return Bindings.createBooleanBinding(() -> StringUtils.isPwd(textField.textProperty().get()), textField.textProperty());
	}
	
	/**
	 * 选中价格小数业务
	 * @param textField
	 */
	public static void selectPriceDecimal (TextField textField){
		// indexOf returns -1 when there is no point, so the range starts at 0 and the whole text
		// is selected; "12.34" selects range 3 to 5, the digits "34".
		String text = textField.getText();
		int index = text.indexOf(POINT);
		textField.selectRange(index+1, text.length());
	}
	
	/**
	 * 选中价格小数点位后两位
	 * @param textField
	 */
	public static void selectTwoPriceDecimal(TextField textField){
		// With no point the last two characters are selected, e.g. "1234" selects "34"; with two
		// or more characters after the point the last two are selected, e.g. "12.345" selects
		// "45"; otherwise the last three are selected, e.g. "12.3" selects range 1 to 4.
		String text = textField.getText();
		if (!text.contains(POINT)) {
			textField.selectRange(text.length()-2, text.length());
		}else {
			int index = text.indexOf(POINT);
			if ((index+2)<text.length()) {
				textField.selectRange(text.length()-2, text.length());
			}else {
				textField.selectRange(text.length()-3, text.length());
			}
		}
	}
	
	/**
	 * 选中价格小数点位后两位或全选
	 * @param textField
	 */
	public static void selectTwoOrAllPriceDecimal(boolean chooseAll, TextField textField){
		// true selects the whole text; false applies the same three cases as
		// selectTwoPriceDecimal.
		if (chooseAll) {
			textField.selectAll();
		}else {
			String text = textField.getText();
			if (!text.contains(POINT)) {
				textField.selectRange(text.length()-2, text.length());
			}else {
				int index = text.indexOf(POINT);
				if ((index+2)<text.length()) {
					textField.selectRange(text.length()-2, text.length());
				}else {
					textField.selectRange(text.length()-3, text.length());
				}
			}
		}
		
	}
	
	/**
	 * @Description:(全部选中或者点后面的数字)
	 * @method selectTwoOrNoPriceDecimal
	 * @param chooseAll
	 * @param textField
	 * @returntype void
	 */
	public static void selectTwoOrNoPriceDecimal(int chooseAll, TextField textField){
		// 2 selects by the last-two-digits rules, 1 selects all, 3 selects the digits after the
		// first point, and any other value leaves the selection unchanged.
		switch (chooseAll) {
			case DOUBLE_CLICKED:
				String text = textField.getText();
				if (!text.contains(POINT)) {
					textField.selectRange(text.length()-2, text.length());
				}else {
					int index = text.indexOf(POINT);
					if ((index+2)<text.length()) {
						textField.selectRange(text.length()-2, text.length());
					}else {
						textField.selectRange(text.length()-3, text.length());
					}
				}
				break;
			case 1:
				textField.selectAll();
				break;
			case 3:
				String text1 = textField.getText();
				if (text1.contains(POINT)) {
					int index = text1.indexOf(POINT);
					// A point in the first position, as in ".5", leaves the selection unchanged.
					if (index > 0) {
						textField.selectRange(index + 1, text1.length());
					}
				}
				break;
			default:

		}
	}
	
	/**
	 * @Description: 展示量级
	 * @method showMagnitude
	 * @param label
	 * @param field
	 * @return void
	 */
	public static void showMagnitude(Label label, TextField field) {
		field.textProperty().addListener((observable, oldValue, newValue) -> {
				// The label shows getMagnitude's result and is cleared when the text is null or
				// empty or when that result is empty.
				if (null != newValue && !"".equals(newValue) && !"".equals(StringUtils.getMagnitude(newValue))) {
					label.setText(StringUtils.getMagnitude(newValue));
				} else {
					label.setText("");
				}
			});
	}
	/**
	 * 选中第一个小数点以后的位数
	 * @param textField
	 */
	public static void selectDecimal(TextField textField){
		// Works as selectPriceDecimal does: with no point the whole text is selected.
		String text = textField.getText();
		int index = text.indexOf(POINT);
		textField.selectRange(index+1, text.length());
	}	
	
	/**
	 * 纯字符或者数字  或者数字和字符结合组成的最大位数
	 * @param textField
	 * @return
	 */
	public static BooleanBinding isAccntPwd(TextField textField) {
		return Bindings.createBooleanBinding(() -> StringUtils.isAccntPwd(textField.textProperty().get()), textField.textProperty());
	}
}
