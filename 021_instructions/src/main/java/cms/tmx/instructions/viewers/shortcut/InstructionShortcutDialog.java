/*
 * Shows one trade instruction in a JavaFX dialog, pre-fills an order price and quantity from it,
 * checks them against user-set quantity and amount limits, and on OK executes and submits the
 * order through the trade model. setInst must be called before the FXML loader runs initialize,
 * because initControls and checks read inst at once. setMxDialog must be called before any Enter
 * or Tab in the quantity field. initialize loads the two limits from user properties, fills the
 * controls, registers three error bindings and wires key navigation. The count and price listeners
 * keep the total label current, and the amount check reacts to that label.
 */
package cms.tmx.instructions.viewers.shortcut;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.IntegerFilter;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.core.MProps;
import cms.tmx.data.utils.Gears;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.instructions.models.regular.InstructionShortcutTradeModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstructionShortcutDialog extends DialogObj {
	@FXML
	private Label lbInstId;
	@FXML
	private Label lbCode;
	@FXML
	private Label lbName;
	@FXML
	private Label lbInstPrice;// 指令价格
	@FXML
	private Label lbInstCount;// 指令数量
	@FXML
	private Label lbCanCount;// 可交易数量
	@FXML
	private Label lbMnger;// 经理
	@FXML
	private Label lbFundAccnt;// 基金账号
	@FXML
	private Label lbSecAccnt;// 股东账号
	@FXML
	private Label lbMoney;// 指令金额
	@FXML
	private TextField txtCountLimit;// 数量上限
	@FXML
	private TextField txtAmtLimit;// 金额上限
	@FXML
	private Label lbAllMoney;// 总交易金额
	@FXML
	private TextField txtPrice;// 下单价格
	@FXML
	private TextField txtCount;// 下单数量
	@FXML
	private Label lbPriceErr;
	@FXML
	private Label lbCountErr;
	@FXML
	private Label lbAmtErr;
	/**
	 * The instruction the dialog shows and submits; it is null until setInst, and every fill,
	 * check and submit step dereferences it.
	 */
	private Instruction inst;
	@Inject
	private IMarketDataMng mktMng;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private InstructionShortcutTradeModel tradeModel;
	@Inject
	private MxAlert alert;
	protected transient Logger logger = LogManager
			.getLogger(InstructionShortcutDialog.class);
	@Inject
	private MConfService cs;
	// 对话框
	private MxDialog dialog;
	// 数量上限
	private String countLimit = "";
	// 金额上限
	private String amtLimit = "";

	@FXML
	public void initialize() {
		MProps userProps = cs.getUserProps();
		// ====数量上限
		countLimit = userProps.get("instruction.strategy.count.limit",
				"300000");// 默认300000
		// Empty text is skipped, so clearing the field keeps the last stored limit; because this
		// listener is added before initControls sets the text, that setText writes the loaded
		// value straight back to the user properties.
		txtCountLimit.textProperty().addListener((ChangeListener<String>) (
				ob, old, now) -> {
			if ("".equals(now)) {
				return;
			}
			userProps.setValue("instruction.strategy.count.limit", now);

		});
		// ====金额上限
		amtLimit = userProps.get("instruction.strategy.amt.limit",
				"5000000");// 默认5000000
		txtAmtLimit.textProperty().addListener((ChangeListener<String>) (
				ob, old, now) -> {
			if ("".equals(now)) {
				return;
			}
			userProps.setValue("instruction.strategy.amt.limit", now);
		});
		// 初始化控件
		initControls();
		// 校验
		checks();
		// 键盘监听
		initKeyPressHandler();

		// Deferred so the focus request runs after the current initialization work rather than
		// during it.
		Platform.runLater(() -> {
			txtPrice.requestFocus();
		});
	}

	private void initControls() {
		lbInstId.setText(inst.getId());// 指令编号
		lbCode.setText(inst.getSecurityCode());// 证券编号
		lbName.setText(inst.getOrderObj());// 名称
		lbInstPrice.setText(inst.getInsPrice());// 指令价格
		lbInstPrice.setTooltip(new Tooltip(inst.getInsPrice()));// 指令价格不完整的话显示全
		lbInstCount.setText(String.valueOf(inst.getTotalExpectationQty()));// 指令数量

		// 可交易数量，资源中取
		String avaQty = String.valueOf(inst.getResource().getAvailOrderQty());
		// The same text becomes the initial quantity below, and its length is passed to the
		// quantity filter, e.g. 5000 gives 4.
		lbCanCount.setText(avaQty);// 可交易数量

		lbMnger.setText(inst.getCreatorName());// 经理（指令创建者）

		OrderAdvice advice = inst.getOrderAdvice();

		// 账号有多个，ordadv里面去第一个
		List<AccntSecInfo> listAcc = advice.getAccSecInfoList();
		if (!listAcc.isEmpty()) {
			lbFundAccnt.setText(listAcc.get(0).getInvestorId());// 基金账号
			// The regex strips a trailing run of underscores and capitals, e.g. A1_SH becomes A1;
			// with an empty list neither account label is set here.
			lbSecAccnt.setText(listAcc.get(0).getSecAccntId().replaceAll(
					"[_A-Z]*$", ""));// 股东账号
		}

		lbMoney.setText(String.valueOf(inst.getLeavesAmt()));// 指令金额

		// 限价/对手
		int orderType = advice.getOrdType();
		// Only order types 50 and 99 get an editable price, taken from checkPrice and limited by
		// the security's scale; for any other type the field is cleared and disabled, so getPrice
		// returns empty and the total stays empty.
		if (50 == orderType || 99 == orderType) {
			txtPrice.setText(String.valueOf(checkPrice(inst)));// 委托价格
			int scale = getRefItemByIns(inst).getScale();// 过程数字位数
			txtPrice.setTextFormatter(
					new TextFormatter(new DoubleFilter(true, 6, scale)));
		} else {
			txtPrice.clear();
			txtPrice.setDisable(true);
		}

		// 限制数量：位数由可交易数量决定
		txtCount.setText(avaQty);
		txtCount.setTextFormatter(
				new TextFormatter(new IntegerFilter(true, avaQty.length())));

		// Computed once here, because the listeners below react only to later edits.
		lbAllMoney.setText(allMoney(getCount(), getPrice()));

		// 限制数量上限
		txtCountLimit.setText(countLimit);
		txtCountLimit.setTextFormatter(
				new TextFormatter(new IntegerFilter(true, 1000000)));
		// 限制金额上限
		txtAmtLimit.setText(amtLimit);
		txtAmtLimit.setTextFormatter(
				new TextFormatter(new IntegerFilter(true, 1000000)));

		// ====更新计算表达式，依赖价格数量改变而变化==========
		txtCount.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			if (now == "") {
				return;
			}
			// Uses the new count with the current price; an empty price gives an empty total.
			lbAllMoney.setText(allMoney(now, getPrice()));
		});
		txtPrice.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			if (now == "") {
				return;
			}
			lbAllMoney.setText(allMoney(getCount(), now));
		});
		// 监听错误值
		lbCountErr.visibleProperty().addListener((ChangeListener<Boolean>) (ob,
				oldV, newV) -> {
			System.out.println(lbCountErr.isVisible());
		});
		lbAmtErr.visibleProperty().addListener((ChangeListener<Boolean>) (ob,
				oldV, newV) -> {
			System.out.println(lbAmtErr.isVisible());
		});
	}

	private void checks() {
		OrderAdvice advice = inst.getOrderAdvice();
		// 限价
		int orderType = advice.getOrdType();
		if (50 == orderType) {
			// The binding is true while the price keeps the limit (the error is hidden); limit 1
			// refuses prices above the advice price, limit 4 prices below it, and a parse failure
			// is logged and passes.
			registerCheck(lbPriceErr, Bindings.createBooleanBinding(() -> {
				try {
					// 当该值为空，不校验
					if (txtPrice.getText().isEmpty()) {
						return false;
					}

					int ordType = advice.getOrdType();
					double price = advice.getPrice();
					double priceTxt = Double.valueOf(txtPrice.getText());

					if (50 == ordType) {
						switch (advice.getPriceLimit()) {
						case 1: {
							if (priceTxt > price) {
								return false;
							}
							break;
						}
						case 2: {
							// Under price limit 2, evaluating this check disables the price field
							// and the check passes.
							txtPrice.setDisable(true);
							break;
						}
						case 4: {
							if (priceTxt < price) {
								return false;
							}
							break;
						}
						default:
							break;
						}
					}
				} catch (Exception e) {
					logger.error(e, e);
				}
				return true;
			}, txtPrice.textProperty()));
		} else if (99 == orderType) {// 对手
			// Type 99 only locks the price field; no price check is registered for it.
			txtPrice.setDisable(true);;
		}
		// 数量上限检查
		registerCheck(lbCountErr, Bindings.createBooleanBinding(() -> {
			// Each failure below writes its message into lbCountErr before returning false, except
			// an empty count, which fails without a new message; a parse error is logged and the
			// check passes.
			try {
				// 数量上限非法情况
				if (txtCountLimit.getText().isEmpty()) {
					lbCountErr.setText("\u6570\u91cf\u4e0a\u9650\u4e0d\u80fd\u4e3a\u7a7a");
					return false;
				}
				// 当该值非法，不校验
				if (txtCount.getText().isEmpty()) {
					return false;
				}

				long count = Long.parseLong(txtCount.getText());
				long countLimit = Long.parseLong(txtCountLimit.getText());
				// 输入为0，直接提示
				if (countLimit == 0 || count == 0) {
					lbCountErr.setText("\u6570\u91cf\u8f93\u5165\u6709\u8bef");
					return false;
				}

				// e.g. a count of 400000 against the default limit of 300000 fails here.
				if (count > countLimit) {
					lbCountErr.setText("\u6570\u91cf\u5927\u4e8e\u4e0a\u9650");
					return false;
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
			return true;
		}, txtCount.textProperty(), txtCountLimit.textProperty()));

		// 涉及到金额上限情况
		registerCheck(lbAmtErr, Bindings.createBooleanBinding(() -> {
			// Re-evaluated when the total label or the amount limit changes, so count and price
			// edits reach it through the total label. An empty price passes, while a zero limit or
			// zero total fails without setting a message.
			try {
				// 金额上限非法情况
				System.out.println(txtAmtLimit.getText());
				if (txtAmtLimit.getText().isEmpty()) {
					lbAmtErr.setText("\u8f93\u5165\u7684\u503c\u4e0d\u80fd\u4e3a\u7a7a");
					return false;
				}

				// 当该值非法，不校验
				if (txtPrice.getText().isEmpty()) {
					return true;
				}

				// Only its emptiness is read; the amount is recomputed below from the raw count
				// and price, because the label holds formatted text.
				if (lbAllMoney.getText().isEmpty()) {
					return false;
				}

				double amtLimit = Double.valueOf(txtAmtLimit.getText());
				// Rounded to cents, e.g. 1000 × 12.345 = 12345.00. Multiplied by 10 for bonds,
				// like the shown total.
				double amtAll = Math
						.round(Double.valueOf(getCount()) * Double
								.valueOf(getPrice()) * amountFactor() * 100) / 100.0;

				// 输入为0，直接提示
				if (amtLimit == 0 || amtAll == 0) {
					return false;
				}

				if (amtAll > amtLimit) {
					lbAmtErr.setText("\u91d1\u989d\u5927\u4e8e\u4e0a\u9650");
					return false;
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
			return true;
		}, lbAllMoney.textProperty(), txtAmtLimit.textProperty()));
	}

	/**
	 * Chooses the prefill price by order type. Types 50 and 99 take the advice price. Type 0 reads
	 * a market quote at the advice's bid/ask level: a positive level goes to getBuyPrice, a
	 * negative level to getSellPrice with the negative value, and zero to the latest price. Any
	 * other type takes the latest price. initControls calls it only for 50 and 99.
	 */
	private double checkPrice(Instruction inst) {
		OrderAdvice advice = inst.getOrderAdvice();
		int orderType = advice.getOrdType();
		double price = 0.0;
		switch (orderType) {
		case 0: {
			MarketItem mktItem = getMktItemByIns(inst);
			int ask = advice.getPriceTypeBidAsk();
			if (ask > 0) {
				price = mktItem.getBuyPrice(ask);
			} else if (ask < 0) {
				price = mktItem.getSellPrice(ask);
			} else {
				price = mktItem.getNowPrice();
			}
			break;
		}
		case 50:
		case 99: {
			price = advice.getPrice();
			break;
		}
		default: {
			MarketItem mktItem = getMktItemByIns(inst);;
			price = mktItem.getNowPrice();
			break;
		}
		}
		return price;
	}

	/**
	 * 指令转换为行情服务到refitem
	 */
	private RefItem getRefItemByIns(Instruction inst) {
		// 取证券最新价,行情服务
		String code = inst.getSecurityCode();// 指令里取证券代码
		String market = inst.getMarket();// 指令里取市场
		String type = inst.getSecurityType();// 指令取类型,根据类型去refItem
		// The lookup key is the security type, market and code taken from the instruction.
		RefItem item = refMng.getItem(type, market, code);// refid
		return item;
	}

	/**
	 * Queries the market data manager for this single security with buy and sell gears set, then
	 * reads the item back through getInfo after the query has run.
	 */
	private MarketItem getMktItemByIns(Instruction inst) {
		RefItem item = getRefItemByIns(inst);
		// 需要RefItem(市场+代码+类型)+精度,从marketManager里取
		List<RefItem> listRef = new LinkedList<>();
		listRef.add(item);
		Gears g = new Gears();
		// 只需要设置买一卖一
		g.setBuys();
		g.setSells();
		mktMng.query(listRef, g);
		return mktMng.getInfo(item);
	}

	/**
	 * An empty price or quantity is sent as 0, and execute runs before submit. Only MException is
	 * caught: it moves focus to the quantity field, shows the error alert and returns false. A
	 * parse failure of the field text is not caught here.
	 */
	@Override
	protected boolean isOK(ButtonType bt) {

		// 提交数据到后台
		try {
			String priceStr = txtPrice.getText();// 价格可能为空
			String countStr = txtCount.getText();// 数量可能为空(异常处理)
			double price = priceStr.isEmpty() ? 0.0d : Double.parseDouble(priceStr);
			long count = countStr.isEmpty() ? 0 : Long.parseLong(txtCount.getText());

			tradeModel.execute(inst);

			tradeModel.submit(inst, price, count);
			alert.alert(Alert.AlertType.INFORMATION, "\u6267\u884c\u6210\u529f");
			return true;
		} catch (MException e) {
			logger.error("\u6267\u884c\u5931\u8d25", e);
			// 执行失败，光标定位到数量控件上，便于立即重新输入
			txtCount.requestFocus();
			alert.alert(Alert.AlertType.ERROR, "\u6267\u884c\u5931\u8d25: " + e.getDesc());
			return false;
		}
	}

	/**
	 * In the price field, Shift+Tab, Enter and Down all move focus to the quantity field. In the
	 * quantity field, Shift+Tab is tested before plain Tab, so it returns to the price field;
	 * Enter and Tab are consumed and move focus to the OK button taken from dialog.
	 */
	private void initKeyPressHandler() {
		// 目标：实现enter键盘
		// 给价格框添加：enter,down(->count),shift+tab
		// 给数量框添加：enter,up(->price),tab(-> dialog 默认button)
		txtPrice.setOnKeyPressed(event -> {
			// shift+tab
			if ((event.isShiftDown() && KeyCode.TAB == event.getCode())
			// enter
					|| KeyCode.ENTER == event.getCode()
					// down
					|| KeyCode.DOWN == event.getCode()) {
				Platform.runLater(() -> {
					txtCount.requestFocus();
				});
			}
		});
		txtCount.setOnKeyPressed(event -> {
			// shift+tab
			if ((event.isShiftDown() && KeyCode.TAB == event.getCode())
			// up
					|| KeyCode.UP == event.getCode()) {
				Platform.runLater(() -> {
					txtPrice.requestFocus();
				});
			} else if (
			// enter
			KeyCode.ENTER == event.getCode()
			// tab
					|| KeyCode.TAB == event.getCode()) {
				event.consume();
				Button ok = dialog.getButton(ButtonType.OK);
				Platform.runLater(() -> ok.requestFocus());
			}
		});
	}

	/**
	 * e.g. count 1000 and price 12.345 give 12345 with factor 1, passed to StringUtils.toThousands
	 * with 2 decimals; an XSHG bond multiplies by 10, so 100 × 99.5 becomes 99500.
	 */
	private String allMoney(String count, String price) {
		// 没有数量或价格时金额为空
		if ("".equals(count) || "".equals(price)) {
			return "";
		}
		return StringUtils.toThousands(
				Double.valueOf(count) * Double.valueOf(price) * amountFactor(), 2);
	}

	/**
	 * Returns 10 only when the market is XSHG and the security type is BOND, otherwise 1; both the
	 * shown total and the amount check use it, so the two stay consistent.
	 */
	private int amountFactor() {
		// 如果是国债的话，那么默认金额还要乘以10
		return "XSHG".equals(inst.getMarket())
				&& "BOND".equals(inst.getSecurityType()) ? 10 : 1;
	}

	public void setInst(Instruction inst) {
		this.inst = inst;
	}

	/**
	 * Returns the raw field text, which is empty when the price field was cleared for other order
	 * types.
	 */
	public String getPrice() {
		return txtPrice.getText();
	}

	public String getCount() {
		return txtCount.getText();
	}

	// 设置dialog
	public void setMxDialog(MxDialog dialog) {
		this.dialog = dialog;
	}

}
