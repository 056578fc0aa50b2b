/*
 * Holds the user's trading preferences for a margin trade panel and connects them to a
 * MarginTradePart. These preferences are confirmation flags, arrow-key step sizes, default price
 * gear and adjustment, and four shortcut quantities, amounts and percentages. After injection,
 * init() fills every field and property array with defaults through initSet. Once setPart has
 * supplied the view, doSet or initControls binds the view's labels to those arrays and installs
 * click handlers that push the chosen value back into the part. getDefPrice turns the configured
 * gear and adjustment into an order price using the part's market item, so the part must be set
 * before any of these calls.
 */
package cms.tmx.margin.model;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.margin.view.MarginTradePart;
import cms.tmx.trade.utils.TradeBindings;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginUserPreCtrl {

	@Inject
	protected MEventService es;

	/**
	 * Set together with menuId by setType; doSet wires the controls only while at least one of the
	 * two is still null.
	 */
	private String funcPanelType;
	private String menuId;

	/**
	 * View this object drives; it stays null until setPart. initControls and setPriceSpinner
	 * return early on null, but getDefPrice, getPrice and the selection methods dereference it.
	 */
	private MarginTradePart part;

	/**
	 * Length of every shortcut array below; initControls addresses indices 0 to 3 directly, so the
	 * value must be at least 4.
	 */
	private static final int DEF_NUM = 4;
	/**
	 * Static, so it is shared by every instance: getDefPrice overwrites it with the reference
	 * item's scale whenever one exists, and otherwise keeps whatever the last call left, starting
	 * at 3.
	 */
	private static int scale = 3;
	/** 下单后是否清空 */
	private boolean clearAfterOrder = true;
	private boolean popBeforeOrder = true;
	private boolean popBeforeCancel = true;
	
	/**
	 * Passed unchanged to TextFieldUtils.selectTwoOrNoPriceDecimal by both selection methods;
	 * initSet sets it to 1.
	 */
	private int priceChoose;

	/**
	 * Integer gear kept as text and parsed with Integer.parseInt in getDefPrice, so it must be
	 * null or integer text. Null counts as -1; -100, 100 and 0 are the fixed gears of getPrice.
	 */
	private String buyPriceGear = "-1";
	/**
	 * Amount added to the gear price, either absolute or as a percentage depending on
	 * buyPriceUnit; null is treated as 0.
	 */
	private Double buyPriceFloat = 0d;
	/**
	 * getDefPrice treats "2" as a percentage and any other value as an absolute offset; initSet
	 * replaces this initial "1" with "2".
	 */
	private String buyPriceUnit = "1";

	/**
	 * The sell fields start as null and are filled by initSet. getDefPrice still reads a null gear
	 * as 1 and a null adjustment as 0.
	 */
	private String sellPriceGear;
	private Double sellPriceFloat;
	private String sellPriceUnit;

	/**
	 * Step sizes handed as property objects to SpinnerUtils.addDoubleArrowKeyHandler for the price
	 * spinner; setPriceSpinner raises both to at least the instrument's price unit.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0);
	
	private Long buyQuantity;//股数
	private Long sellQuantity;
	/**
	 * Integer step sizes for the quantity spinner's arrow keys; initSet sets 1000 and 5000.
	 */
	private LongProperty upDownQuantityFloat = new SimpleLongProperty(0);
	private LongProperty leftRightQuantityFloat = new SimpleLongProperty(0);

	/**
	 * Pushed into the part together with sliceCountMax at the end of initControls; initSet sets
	 * false and 1,000,000.
	 */
	private boolean autoSlice;//自动拆单
	private Long sliceCountMax;
	
	private Double buyMoney;//买入金额
	private Double sellMoney;
	/**
	 * Step sizes for the money spinner's arrow keys; initSet sets 10000 and 50000.
	 */
	private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(0);

	/**
	 * The array type is SimpleIntegerProperty[], so storing any other IntegerProperty
	 * implementation in it throws ArrayStoreException. Its slots stay null until initSet fills
	 * them.
	 */
	private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];//常用数量，股数
	private DoubleProperty[] commonAmount = new SimpleDoubleProperty[DEF_NUM];//常用金额

	/**
	 * Each of these seven arrays holds four percentages (100, 50, 33.33, 25 by default); a click
	 * on the matching label passes the value to part.setCountPer.
	 */
	private DoubleProperty[] totalAssetRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] canbuyRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] cansellRate = new SimpleDoubleProperty[DEF_NUM];
	
	private DoubleProperty[] liabilittesRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] avlRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] canMeltableERate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] marginCanSellRate = new SimpleDoubleProperty[DEF_NUM];
	
	/**
	 * Runs after injection, so all property arrays are populated before initControls indexes them.
	 */
	@PostConstruct
	public void init() {
		
		initSet();
	}

	@PreDestroy
	private void close() {
		
	}

	/**
	 * Once setType has given both funcPanelType and menuId a non-null value, this call does
	 * nothing.
	 */
	public void doSet() throws MException {
		if (funcPanelType == null || menuId == null) {
			initControls();
		}

	}

	/**
	 * Wires every shortcut label in the part to the matching property, in a fixed order. Each
	 * label gets its text binding first, then a click handler, then a tooltip. Returns without
	 * change when no part has been set.
	 */
	public void initControls() {
		if (part == null){
			return ;
		}
		// Runs before the arrow-key handlers are attached, so the price steps already respect the
		// instrument's price unit when handed over.
		setPriceSpinner();

		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(),
				leftRightPriceFloatProperty());
		
		// Quantity uses the integer variant with the long-valued step properties; price and money
		// use the double variant.
		SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(),
				leftRightQuantityFloatProperty());
		
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getMoneySpn(), upDownMoneyFloatProperty(),
				leftRightMoneyFloatProperty());

		// The bindings receive the current property objects; a later setCommonQuantity with a new
		// array does not rebind these labels.
		TradeBindings.bindBigNumToInt(getPart().getLbCountOne().textProperty(), getCommonQuantity()[0]);
		TradeBindings.bindBigNumToInt(getPart().getLbCountTwo().textProperty(), getCommonQuantity()[1]);
		TradeBindings.bindBigNumToInt(getPart().getLbCountThree().textProperty(), getCommonQuantity()[2]);
		TradeBindings.bindBigNumToInt(getPart().getLbCountFour().textProperty(), getCommonQuantity()[3]);

		// The lambda calls getCommonQuantity() at click time, so it reads the current array and
		// value, even after the array is replaced.
		getPart().getLbCountOne().setOnMouseClicked(event -> {
			getPart().setCount(getCommonQuantity()[0].longValue());
		});
		getPart().getLbCountTwo().setOnMouseClicked(event -> {
			getPart().setCount(getCommonQuantity()[1].longValue());
		});
		getPart().getLbCountThree().setOnMouseClicked(event -> {
			getPart().setCount(getCommonQuantity()[2].longValue());
		});
		getPart().getLbCountFour().setOnMouseClicked(event -> {
			getPart().setCount(getCommonQuantity()[3].longValue());
		});
		
		// The tooltip text is fixed from the value at wiring time, for example 100000 gives
		// "100000"; later changes to the property do not update it.
		final Tooltip countTip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue()));
		countTip1.setFont(new Font("Arial", 14));
		getPart().getLbCountOne().setTooltip(countTip1);
		
		final Tooltip countTip2 = new Tooltip(Integer.toString(getCommonQuantity()[1].getValue()));
		countTip2.setFont(new Font("Arial", 14));
		getPart().getLbCountTwo().setTooltip(countTip2);
		
		final Tooltip countTip3= new Tooltip(Integer.toString(getCommonQuantity()[2].getValue()));
		countTip3.setFont(new Font("Arial", 14));
		getPart().getLbCountThree().setTooltip(countTip3);
		
		final Tooltip countTip4 = new Tooltip(Integer.toString(getCommonQuantity()[3].getValue()));
		countTip4.setFont(new Font("Arial", 14));
		getPart().getLbCountFour().setTooltip(countTip4);
		
				
		// The amount labels use the double-valued binding, in contrast to the integer binding used
		// for quantities.
		TradeBindings.bindBigNumToDouble(getPart().getLbAmountOne().textProperty(), getCommonAmount()[0]);
		TradeBindings.bindBigNumToDouble(getPart().getLbAmountTwo().textProperty(), getCommonAmount()[1]);
		TradeBindings.bindBigNumToDouble(getPart().getLbAmountThree().textProperty(), getCommonAmount()[2]);
		TradeBindings.bindBigNumToDouble(getPart().getLbAmountFour().textProperty(), getCommonAmount()[3]);

		// setMoney receives the boxed Double read from the property when the label is clicked.
		getPart().getLbAmountOne().setOnMouseClicked(event -> {
			getPart().setMoney(getCommonAmount()[0].getValue());
		});
		getPart().getLbAmountTwo().setOnMouseClicked(event -> {
			getPart().setMoney(getCommonAmount()[1].getValue());
		});
		getPart().getLbAmountThree().setOnMouseClicked(event -> {
			getPart().setMoney(getCommonAmount()[2].getValue());
		});
		getPart().getLbAmountFour().setOnMouseClicked(event -> {
			getPart().setMoney(getCommonAmount()[3].getValue());
		});
		
		// new BigDecimal(double) takes the exact binary value; setScale(2, HALF_UP) then fixes two
		// decimals, so 100000d shows as "100000.00".
		BigDecimal bd1 = new BigDecimal(getCommonAmount()[0].getValue());
	    bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
		final Tooltip amountTip1 = new Tooltip(bd1.toString());
		amountTip1.setFont(new Font("Arial", 14));
		getPart().getLbAmountOne().setTooltip(amountTip1);
		
		BigDecimal bd2 = new BigDecimal(getCommonAmount()[1].getValue());
	    bd2 = bd2.setScale(2, BigDecimal.ROUND_HALF_UP);
		final Tooltip amountTip2 = new Tooltip(bd2.toString());
		amountTip2.setFont(new Font("Arial", 14));
		getPart().getLbAmountTwo().setTooltip(amountTip2);
		
		BigDecimal bd3 = new BigDecimal(getCommonAmount()[2].getValue());
	    bd3 = bd3.setScale(2, BigDecimal.ROUND_HALF_UP);
		final Tooltip amountTip3 = new Tooltip(bd3.toString());
		amountTip3.setFont(new Font("Arial", 14));
		getPart().getLbAmountThree().setTooltip(amountTip3);
		
		BigDecimal bd = new BigDecimal(getCommonAmount()[3].getValue());
	    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		final Tooltip amountTip4 = new Tooltip(bd.toString());
		amountTip4.setFont(new Font("Arial", 14));
		getPart().getLbAmountFour().setTooltip(amountTip4);

		// Percentages are shown through bindToMoney; clicking any of the seven percentage groups
		// sends that group's value, such as 33.33, to setCountPer.
		TradeBindings.bindToMoney(getPart().getLbTotalOne().textProperty(), getTotalAssetRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbTotalTwo().textProperty(), getTotalAssetRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbTotalThree().textProperty(), getTotalAssetRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbTotalFour().textProperty(), getTotalAssetRate()[3]);
		
		getPart().getLbTotalOne().setOnMouseClicked(event -> {
			getPart().setCountPer(getTotalAssetRate()[0].getValue());
		});
		getPart().getLbTotalTwo().setOnMouseClicked(event -> {
			getPart().setCountPer(getTotalAssetRate()[1].getValue());
		});
		getPart().getLbTotalThree().setOnMouseClicked(event -> {
			getPart().setCountPer(getTotalAssetRate()[2].getValue());
		});
		getPart().getLbTotalFour().setOnMouseClicked(event -> {
			getPart().setCountPer(getTotalAssetRate()[3].getValue());
		});

		// Same pattern for the canbuyRate group.
		TradeBindings.bindToMoney(getPart().getLbCanbuyOne().textProperty(), getCanbuyRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbCanbuyTwo().textProperty(), getCanbuyRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbCanbuyThree().textProperty(), getCanbuyRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbCanbuyFour().textProperty(), getCanbuyRate()[3]);
		
		getPart().getLbCanbuyOne().setOnMouseClicked(event -> {
			getPart().setCountPer(getCanbuyRate()[0].getValue());
		});
		getPart().getLbCanbuyTwo().setOnMouseClicked(event -> {
			getPart().setCountPer(getCanbuyRate()[1].getValue());
		});
		getPart().getLbCanbuyThree().setOnMouseClicked(event -> {
			getPart().setCountPer(getCanbuyRate()[2].getValue());
		});
		getPart().getLbCanbuyFour().setOnMouseClicked(event -> {
			getPart().setCountPer(getCanbuyRate()[3].getValue());
		});

		// Same pattern for the cansellRate group.
		TradeBindings.bindToMoney(getPart().getLbCansellOne().textProperty(), getCansellRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbCansellTwo().textProperty(), getCansellRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbCansellThree().textProperty(), getCansellRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbCansellFour().textProperty(), getCansellRate()[3]);
		
		getPart().getLbCansellOne().setOnMouseClicked(event -> {
			getPart().setCountPer(getCansellRate()[0].getValue());
		});
		getPart().getLbCansellTwo().setOnMouseClicked(event -> {
			getPart().setCountPer(getCansellRate()[1].getValue());
		});
		getPart().getLbCansellThree().setOnMouseClicked(event -> {
			getPart().setCountPer(getCansellRate()[2].getValue());
		});
		getPart().getLbCansellFour().setOnMouseClicked(event -> {
			getPart().setCountPer(getCansellRate()[3].getValue());
		});
		
		// Same pattern for the liabilittesRate group.
		TradeBindings.bindToMoney(getPart().getLbLiabilitiesOne().textProperty(), getLiabilittesRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbLiabilitiesTwo().textProperty(), getLiabilittesRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbLiabilitiesThree().textProperty(), getLiabilittesRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbLiabilitiesFour().textProperty(), getLiabilittesRate()[3]);
		
		getPart().getLbLiabilitiesOne().setOnMouseClicked(event -> {
			getPart().setCountPer(getLiabilittesRate()[0].getValue());
		});
		getPart().getLbLiabilitiesTwo().setOnMouseClicked(event -> {
			getPart().setCountPer(getLiabilittesRate()[1].getValue());
		});
		getPart().getLbLiabilitiesThree().setOnMouseClicked(event -> {
			getPart().setCountPer(getLiabilittesRate()[2].getValue());
		});
		getPart().getLbLiabilitiesFour().setOnMouseClicked(event -> {
			getPart().setCountPer(getLiabilittesRate()[3].getValue());
		});
		
		// Same pattern for the avlRate group.
		TradeBindings.bindToMoney(getPart().getLbAvlRateOne().textProperty(), getAvlRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbAvlRateTwo().textProperty(), getAvlRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbAvlRateThree().textProperty(), getAvlRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbAvlRateFour().textProperty(), getAvlRate()[3]);
		
		getPart().getLbAvlRateOne().setOnMouseClicked(event -> {
			getPart().setCountPer(getAvlRate()[0].getValue());
		});
		getPart().getLbAvlRateTwo().setOnMouseClicked(event -> {
			getPart().setCountPer(getAvlRate()[1].getValue());
		});
		getPart().getLbAvlRateThree().setOnMouseClicked(event -> {
			getPart().setCountPer(getAvlRate()[2].getValue());
		});
		getPart().getLbAvlRateFour().setOnMouseClicked(event -> {
			getPart().setCountPer(getAvlRate()[3].getValue());
		});
		
		// Same pattern for the canMeltableERate group.
		TradeBindings.bindToMoney(getPart().getLbMeltableOne().textProperty(), getCanMeltableERate()[0]);
		TradeBindings.bindToMoney(getPart().getLbMeltableTwo().textProperty(), getCanMeltableERate()[1]);
		TradeBindings.bindToMoney(getPart().getLbMeltableThree().textProperty(), getCanMeltableERate()[2]);
		TradeBindings.bindToMoney(getPart().getLbMeltableFour().textProperty(), getCanMeltableERate()[3]);
		
		getPart().getLbMeltableOne().setOnMouseClicked(event -> {
			getPart().setCountPer(getCanMeltableERate()[0].getValue());
		});
		getPart().getLbMeltableTwo().setOnMouseClicked(event -> {
			getPart().setCountPer(getCanMeltableERate()[1].getValue());
		});
		getPart().getLbMeltableThree().setOnMouseClicked(event -> {
			getPart().setCountPer(getCanMeltableERate()[2].getValue());
		});
		getPart().getLbMeltableFour().setOnMouseClicked(event -> {
			getPart().setCountPer(getCanMeltableERate()[3].getValue());
		});
		
		// Same pattern for the marginCanSellRate group; this is the last of the seven percentage
		// groups.
		TradeBindings.bindToMoney(getPart().getLbMarginCansellOne().textProperty(), getMarginCanSellRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbMarginCansellTwo().textProperty(), getMarginCanSellRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbMarginCansellThree().textProperty(), getMarginCanSellRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbMarginCansellFour().textProperty(), getMarginCanSellRate()[3]);
		
		getPart().getLbMarginCansellOne().setOnMouseClicked(event -> {
			getPart().setCountPer(getMarginCanSellRate()[0].getValue());
		});
		getPart().getLbMarginCansellTwo().setOnMouseClicked(event -> {
			getPart().setCountPer(getMarginCanSellRate()[1].getValue());
		});
		getPart().getLbMarginCansellThree().setOnMouseClicked(event -> {
			getPart().setCountPer(getMarginCanSellRate()[2].getValue());
		});
		getPart().getLbMarginCansellFour().setOnMouseClicked(event -> {
			getPart().setCountPer(getMarginCanSellRate()[3].getValue());
		});
		
		// getSliceCountMax is a boxed Long and is passed as-is, so a null set through
		// setSliceCountMax reaches the part unchanged.
		getPart().setAutoSlice(isAutoSlice(), getSliceCountMax());
	}

	/**
	 * 选中二位或整数小数
	 */
	public void selectTwoOrAllPriceDecimal() {
		// Requires a set part; priceChoose decides what TextFieldUtils selects in the price
		// editor.
		TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, getPart().getPriceSpn().getEditor());
	}

	/**
	 * 选中二位或整数小数（保护价）
	 */
	public void selectTwoOrAllProtectedPriceDecimal() {
		// Same as the method above, but applied to the protected-price spinner's editor.
		TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, getPart().getProtectedPriceSpn().getEditor());
	}

	public void onBsChange(boolean buy) {

	}

	public void onCountStgChange(boolean buy) {

	}
	
	/**
	 * Makes sure neither price step is finer than the reference item's price unit, and never
	 * lowers a step. With a unit of 0.05 and the defaults, 0.01 becomes 0.05 while 0.05 stays.
	 * With a unit of 0.001 nothing changes. Nothing happens when getValidRef returns null.
	 */
	private void setPriceSpinner() {
		
		if (getPart() == null) {
			return;
		}
		
		RefItem refItem = getPart().getValidRef();
		if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
			setUpDownPriceFloat(refItem.getPriceUnit());
		}

		if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
			setLeftRightPriceFloat(refItem.getPriceUnit());
		}
		
	}

	/**
	 * Resolves the gear to a raw price and rounds it HALF_UP to the scale. It then applies the
	 * adjustment and rounds the result down for buys and up for sells. Example with scale 2, a
	 * gear price of 10.235 and a 1% adjustment: 10.24 × 1.01 = 10.3424 gives 10.34 for a buy. For
	 * a sell with -1%: 10.24 × 0.99 = 10.1376 gives 10.14.
	 */
	public double getDefPrice(boolean buy) {
		int gear;
		double price, adjust;
		// Reads the part field directly, so a part must be set. Updating the static scale here
		// also changes the rounding for other instances.
		if (part.getMarketItem().getRefItem() != null) {
			scale = part.getMarketItem().getRefItem().getScale();
		}
		BigDecimal bg;
		if (buy) {
			// The default -1 goes through getFitablePrice to getSellPrice(0); a gear of 0 is the
			// current price.
			gear = getBuyPriceGear() == null ? -1 : Integer.parseInt(getBuyPriceGear());
			price = getPrice(gear);
			if (price <= 0) {
				return 0d;
			}
			// String.valueOf gives BigDecimal the decimal text, so 10.1 stays 10.1 rather than its
			// long binary expansion.
			bg = new BigDecimal(String.valueOf(price));
			price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

			adjust = getBuyPriceFloat() == null ? 0 : getBuyPriceFloat();
			if ("2".equals(getBuyPriceUnit())) { //百分比
				// The percentage is applied in BigDecimal, so no binary error of a double
				// multiplication reaches the final setScale.
				bg = new BigDecimal(String.valueOf(price))
						.multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
			} else {
				// bg here still holds the unrounded gear price, so an absolute offset is added to
				// that. For example, 10.235 + 0.01 = 10.245 is cut down to 10.24.
				bg = bg.add(new BigDecimal(String.valueOf(adjust)));
			}
			//对最小有效数字通过 ROUND_DOWN（向下舍入） 方式抹零模式来计算
			price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
		} else {
			// The default 1 goes through getFitablePrice to getBuyPrice(0).
			gear = getSellPriceGear() == null ? 1 : Integer.parseInt(getSellPriceGear());
			price = getPrice(gear);
			if (price <= 0) {
				// Unlike the buy branch, a non-positive gear price is returned unchanged instead
				// of being replaced by 0.
				return price;
			}
			bg = new BigDecimal(String.valueOf(price));
			price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
			// movePointLeft(2) in the percentage case turns an adjustment of 1.5 into 0.015, so
			// the factor is 1.015.
			adjust = getSellPriceFloat() == null ? 0 : getSellPriceFloat();
			if ("2".equals(getSellPriceUnit())) { //百分比
				bg = new BigDecimal(String.valueOf(price))
						.multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
			} else {
				bg = bg.add(new BigDecimal(String.valueOf(adjust)));
			}
			//对最小有效数字通过 ROUND_UP（向上舍入） 方式抹零模式来计算
			price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
		}

		return price;
	}

	/**
	 * 按档位获取价格：-100 跌停价，100 涨停价，0 现价，其余为盘口档位
	 */
	public double getPrice(int gear) {
		// The three fixed gears need a set part. Only the default branch checks for null, falling
		// through to return 0.
		switch (gear) {
		case -100:
			return getPart().getMarketItem().getDownLimitPrice();
		case 100:
			return getPart().getMarketItem().getUpLimitPrice();
		case 0:
			return getPart().getMarketItem().getNowPrice();

		default:
			if (getPart() != null) {
				return getFitablePrice(gear);
			}
			break;
		}
		return 0d;
	}

	/**
	 * Positive levels read getBuyPrice and negative levels read getSellPrice. The walk starts at
	 * the requested depth and moves toward level 1 until a positive price is found. For example,
	 * raw 3 with level 3 at 0 and level 2 at 10.5 returns 10.5. A depth beyond 10 skips the walk.
	 * The fallback is the current price, or the close price when the current price is 0.
	 */
	private double getFitablePrice(int raw) {
		double price = 0d;
		if (raw > 0) {
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = getPart().getMarketItem().getBuyPrice(raw - 1);
				raw--;
			}
		}
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = getPart().getMarketItem().getSellPrice(raw - 1);
				raw--;
			}
		}

		if (price <= 0) {
			price = (getPart().getMarketItem().getNowPrice() == 0) ? getPart().getMarketItem().getClosePrice() : getPart().getMarketItem().getNowPrice();
		}
		return price;
	}

	/**
	 * Creates new property objects on every call, replacing earlier ones; labels already bound in
	 * initControls would keep the old objects.
	 */
	private void initSet() {
		setClearAfterOrder(true);
		setPopBeforeOrder(true);
		setPopBeforeCancel(true);
		
		setPriceChoose(1);
		setUpDownPriceFloat(0.01);
		setLeftRightPriceFloat(0.05);
		
		setUpDownQuantityFloat(1000);
		setLeftRightQuantityFloat(5000);
		
		setUpDownMoneyFloat(10000);
		setLeftRightMoneyFloat(50000);
		
		// Both sides start as a percentage unit with a 0 adjustment, so the default price is
		// simply the gear price rounded to the scale.
		setBuyPriceGear(Integer.toString(-1));
		setBuyPriceFloat(0d);
		setBuyPriceUnit("2");
		
		setSellPriceGear(Integer.toString(1));
		setSellPriceFloat(0d);
		setSellPriceUnit("2");
		
		setBuyQuantity(0L);
		setSellQuantity(0L);

		setAutoSlice(false);
		setSliceCountMax(1000000L);
		
		setBuyMoney(0d);
		setSellMoney(0d);
		
		// Every slot is created before any set() below, because the arrays start with null
		// elements.
		for (int i = 0; i < DEF_NUM; ++i) {
			commonQuantity[i] = new SimpleIntegerProperty();
			commonAmount[i] = new SimpleDoubleProperty();
			
			totalAssetRate[i] = new SimpleDoubleProperty();
			canbuyRate[i] = new SimpleDoubleProperty();
			cansellRate[i] = new SimpleDoubleProperty();
			
			liabilittesRate[i] = new SimpleDoubleProperty();
			avlRate[i] = new SimpleDoubleProperty();
			canMeltableERate[i] = new SimpleDoubleProperty();
			marginCanSellRate[i] = new SimpleDoubleProperty();
			
		}
		commonQuantity[0].set(100000);
		commonQuantity[1].set(50000);
		commonQuantity[2].set(20000);
		commonQuantity[3].set(10000);
		
		commonAmount[0].set(100000d);
		commonAmount[1].set(50000d);
		commonAmount[2].set(20000d);
		commonAmount[3].set(10000d);
		
		totalAssetRate[0].set(100d);
		totalAssetRate[1].set(50d);
		// The third shortcut stands for one third, stored as 33.33.
		totalAssetRate[2].set(33.33d);
		totalAssetRate[3].set(25d);
		
		canbuyRate[0].set(100d);
		canbuyRate[1].set(50d);
		canbuyRate[2].set(33.33d);
		canbuyRate[3].set(25d);
		
		cansellRate[0].set(100d);
		cansellRate[1].set(50d);
		cansellRate[2].set(33.33d);
		cansellRate[3].set(25d);
		
		liabilittesRate[0].set(100d);
		liabilittesRate[1].set(50d);
		liabilittesRate[2].set(33.33d);
		liabilittesRate[3].set(25d);
		
		avlRate[0].set(100d);
		avlRate[1].set(50d);
		avlRate[2].set(33.33d);
		avlRate[3].set(25d);
		
		canMeltableERate[0].set(100d);
		canMeltableERate[1].set(50d);
		canMeltableERate[2].set(33.33d);
		canMeltableERate[3].set(25d);
		
		marginCanSellRate[0].set(100d);
		marginCanSellRate[1].set(50d);
		marginCanSellRate[2].set(33.33d);
		marginCanSellRate[3].set(25d);
		
	}
	
	/**
	 * Supplying two non-null values makes later doSet calls do nothing.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	public MarginTradePart getPart() {
		return part;
	}

	/**
	 * Must be called before initControls, getDefPrice, getPrice or the selection methods.
	 */
	public void setPart(MarginTradePart part) {
		this.part = part;
	}


	/**
	 * Returns the same property object given to SpinnerUtils, so a set() on it is seen by anything
	 * holding that object.
	 */
	public final DoubleProperty upDownPriceFloatProperty() {
		return this.upDownPriceFloat;
	}

	public final double getUpDownPriceFloat() {
		return this.upDownPriceFloatProperty().get();
	}

	public final void setUpDownPriceFloat(final double upDownPriceFloat) {
		this.upDownPriceFloatProperty().set(upDownPriceFloat);
	}

	public final DoubleProperty leftRightPriceFloatProperty() {
		return this.leftRightPriceFloat;
	}

	public final double getLeftRightPriceFloat() {
		return this.leftRightPriceFloatProperty().get();
	}

	public final void setLeftRightPriceFloat(final double leftRightPriceFloat) {
		this.leftRightPriceFloatProperty().set(leftRightPriceFloat);
	}

	public final LongProperty upDownQuantityFloatProperty() {
		return this.upDownQuantityFloat;
	}

	public final long getUpDownQuantityFloat() {
		return this.upDownQuantityFloatProperty().get();
	}

	public final void setUpDownQuantityFloat(final long upDownQuantityFloat) {
		this.upDownQuantityFloatProperty().set(upDownQuantityFloat);
	}

	public final LongProperty leftRightQuantityFloatProperty() {
		return this.leftRightQuantityFloat;
	}

	public final long getLeftRightQuantityFloat() {
		return this.leftRightQuantityFloatProperty().get();
	}

	public final void setLeftRightQuantityFloat(final long leftRightQuantityFloat) {
		this.leftRightQuantityFloatProperty().set(leftRightQuantityFloat);
	}	

	public final DoubleProperty upDownMoneyFloatProperty() {
		return this.upDownMoneyFloat;
	}

	public final double getUpDownMoneyFloat() {
		return this.upDownMoneyFloatProperty().get();
	}

	public final void setUpDownMoneyFloat(final double upDownMoneyFloat) {
		this.upDownMoneyFloatProperty().set(upDownMoneyFloat);
	}

	public final DoubleProperty leftRightMoneyFloatProperty() {
		return this.leftRightMoneyFloat;
	}

	public final double getLeftRightMoneyFloat() {
		return this.leftRightMoneyFloatProperty().get();
	}

	public final void setLeftRightMoneyFloat(final double leftRightMoneyFloat) {
		this.leftRightMoneyFloatProperty().set(leftRightMoneyFloat);
	}

	public boolean isPopBeforeOrder() {
		return popBeforeOrder;
	}

	public void setPopBeforeOrder(boolean popBeforeOrder) {
		this.popBeforeOrder = popBeforeOrder;
	}

	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}

	public void setPopBeforeCancel(boolean popBeforeCancel) {
		this.popBeforeCancel = popBeforeCancel;
	}

	public String getBuyPriceGear() {
		return buyPriceGear;
	}


	/**
	 * The value must be null or integer text before getDefPrice runs, or parseInt throws
	 * NumberFormatException.
	 */
	public void setBuyPriceGear(String buyPriceGear) {
		this.buyPriceGear = buyPriceGear;
	}

	public Double getBuyPriceFloat() {
		return buyPriceFloat;
	}

	public void setBuyPriceFloat(Double buyPriceFloat) {
		this.buyPriceFloat = buyPriceFloat;
	}

	public String getBuyPriceUnit() {
		return buyPriceUnit;
	}

	/**
	 * "2" selects a percentage adjustment in getDefPrice; any other string, including null, means
	 * an absolute offset.
	 */
	public void setBuyPriceUnit(String buyPriceUnit) {
		this.buyPriceUnit = buyPriceUnit;
	}

	public String getSellPriceGear() {
		return sellPriceGear;
	}

	public void setSellPriceGear(String sellPriceGear) {
		this.sellPriceGear = sellPriceGear;
	}

	public Double getSellPriceFloat() {
		return sellPriceFloat;
	}

	public void setSellPriceFloat(Double sellPriceFloat) {
		this.sellPriceFloat = sellPriceFloat;
	}

	public String getSellPriceUnit() {
		return sellPriceUnit;
	}

	public void setSellPriceUnit(String sellPriceUnit) {
		this.sellPriceUnit = sellPriceUnit;
	}

	public Long getBuyQuantity() {
		return buyQuantity;
	}

	public void setBuyQuantity(Long buyQuantity) {
		this.buyQuantity = buyQuantity;
	}

	public Long getSellQuantity() {
		return sellQuantity;
	}

	public void setSellQuantity(Long sellQuantity) {
		this.sellQuantity = sellQuantity;
	}

	public boolean isAutoSlice() {
		return autoSlice;
	}

	public void setAutoSlice(boolean autoSlice) {
		this.autoSlice = autoSlice;
	}

	public Long getSliceCountMax() {
		return sliceCountMax;
	}

	public void setSliceCountMax(Long sliceCountMax) {
		this.sliceCountMax = sliceCountMax;
	}

	public Double getBuyMoney() {
		return buyMoney;
	}

	public void setBuyMoney(Double buyMoney) {
		this.buyMoney = buyMoney;
	}

	public Double getSellMoney() {
		return sellMoney;
	}

	public void setSellMoney(Double sellMoney) {
		this.sellMoney = sellMoney;
	}

	/**
	 * Returns the live array, not a copy; writing to its elements changes what the click handlers
	 * read.
	 */
	public IntegerProperty[] getCommonQuantity() {
		return commonQuantity;
	}

	/**
	 * The new array must have at least four non-null elements for the click handlers; earlier
	 * label bindings keep the old properties.
	 */
	public void setCommonQuantity(IntegerProperty[] commonQuantity) {
		this.commonQuantity = commonQuantity;
	}

	public DoubleProperty[] getCommonAmount() {
		return commonAmount;
	}

	public void setCommonAmount(DoubleProperty[] commonAmount) {
		this.commonAmount = commonAmount;
	}

	public DoubleProperty[] getTotalAssetRate() {
		return totalAssetRate;
	}

	/**
	 * The same rules as setCommonQuantity apply to this and every other percentage-array setter.
	 */
	public void setTotalAssetRate(DoubleProperty[] totalAssetRate) {
		this.totalAssetRate = totalAssetRate;
	}

	public DoubleProperty[] getCanbuyRate() {
		return canbuyRate;
	}

	public void setCanbuyRate(DoubleProperty[] canbuyRate) {
		this.canbuyRate = canbuyRate;
	}

	public DoubleProperty[] getCansellRate() {
		return cansellRate;
	}

	public void setCansellRate(DoubleProperty[] cansellRate) {
		this.cansellRate = cansellRate;
	}

	public String getFuncPanelType() {
		return funcPanelType;
	}

	public void setFuncPanelType(String funcPanelType) {
		this.funcPanelType = funcPanelType;
	}

	/**
	 * Read only by the two selection methods, which forward it to TextFieldUtils.
	 */
	public int getPriceChoose() {
		return priceChoose;
	}

	public void setPriceChoose(int priceChoose) {
		this.priceChoose = priceChoose;
	}

	public boolean isClearAfterOrder() {
		return clearAfterOrder;
	}

	/**
	 * Only stored here; initSet sets it to true.
	 */
	public void setClearAfterOrder(boolean clearAfterOrder) {
		this.clearAfterOrder = clearAfterOrder;
	}

	public DoubleProperty[] getLiabilittesRate() {
		return liabilittesRate;
	}

	public void setLiabilittesRate(DoubleProperty[] liabilittesRate) {
		this.liabilittesRate = liabilittesRate;
	}

	public DoubleProperty[] getAvlRate() {
		return avlRate;
	}

	public void setAvlRate(DoubleProperty[] avlRate) {
		this.avlRate = avlRate;
	}

	public DoubleProperty[] getCanMeltableERate() {
		return canMeltableERate;
	}

	public void setCanMeltableERate(DoubleProperty[] canMeltableERate) {
		this.canMeltableERate = canMeltableERate;
	}

	public DoubleProperty[] getMarginCanSellRate() {
		return marginCanSellRate;
	}

	public void setMarginCanSellRate(DoubleProperty[] marginCanSellRate) {
		this.marginCanSellRate = marginCanSellRate;
	}

}
