/*
 * Collects style-class names and JavaFX pseudo-classes for the UI. Their text has to match the
 * selectors written in the stylesheet for any styling to apply. Most members are String literals
 * and so are inlined into callers at compile time. Three are PseudoClass objects (pcMxSelected,
 * LEAF, NOT_LEAF); they are built by a method call when this class first loads, so they are not
 * compile-time constants.
 */
package cms.tmx.define;

import javafx.css.PseudoClass;

public class MxCssConf {

    //样式属性   见css中定义
    public static final String CSS_PS_RISE = "rise";      //风格-红涨
    public static final String CSS_PS_FALL = "fall";      //风格-绿跌
    public static final String CSS_PS_BOLD = "bold";      //粗字
    public static final String CSS_PS_WHITE = "white";    //白字
    public static final String CSS_PS_STRONG = "strong";  //变粗
    public static final String CSS_PS_YELLOW = "yellow";
    public static final String CSS_PS_PINK = "pink";
    public static final String CSS_CLASS_PRICE_TAG = "priceTag";
    public static final String CSS_HIDE_HEAD = "hide-header";
    public static final String CSS_RED_TEXT = "redFill";
    public static final String CSS_BLUE_TEXT = "blueFill";

    public static final String CSS_TREE_LEVEL = "treeLevel";

    /**
     * Same text as CSS_PS_RISE, and CSS_PSEUDO_CLASS_FALL likewise equals CSS_PS_FALL, so either
     * constant of each pair yields the same selector.
     */
    public static final String CSS_PSEUDO_CLASS_RISE  = "rise";
    public static final String CSS_PSEUDO_CLASS_FALL = "fall";
    /**
     * Same text as CSS_CLASS_PRICE_TAG above.
     */
    public static final String CSS_PRICE_TAG = "priceTag";


    public static final String CSS_BTN_RED = "btnRed";
    public static final String CSS_BTN_BLUE = "btnBlue";
    public static final String CSS_BTN_GREEN = "btnGreen";

    public static final String CSS_PS_NORMAL_SIZE = "nsize";

    /**
     * Turned on or off for a node with pseudoClassStateChanged and matched in CSS as :mselected.
     * It is distinct from CSS_PS_SELECTED, whose text is selected.
     */
    public static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");

    public static final String CSS_PS_SELECTED = "selected";

    public static final String CSS_TREE_LEAF="treeLeaf";

    public static final String CSS_TREE_NOT_LEAF="treeNotLeaf";

    /**
     * Built from CSS_TREE_LEAF, so the pseudo-class is named treeLeaf. Editing that string renames
     * this pseudo-class too; NOT_LEAF is tied to CSS_TREE_NOT_LEAF the same way.
     */
    public static final PseudoClass LEAF =PseudoClass.getPseudoClass(CSS_TREE_LEAF);

    public static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass(CSS_TREE_NOT_LEAF);

    public static final String CSS_CHECKBOX_LEAF = "ChkBoxLeaf";

    public static final String CSS_CHECKBOX_NOT_LEAF = "ChkBoxNotLeaf";


    public static final String CSS_FUNCTION_TREE_ARROW= "FuncTreeArrow";

    public static final String CSS_FUNCTION_TREE_NOT_ARROW= "FuncTreeNotArrow";

    public static final String CSS_BTN_OPERATION = "btnOperation";
    public static final String CSS_LB_PERCENT_YUAN = "lbPercentYuan";

    //正在执行
    public static final String CSS_INT = "ing";
    //中断
    public static final String CSS_BREAK = "break";

    public static final String CSS_TASK_COMPLETED = "completedTask";

    public static final String CSS_TZERO_BUY_PANE = "tzeroBuyPane";
    public static final String CSS_TZERO_SELL_PANE = "tzeroSellPane";

    public static final String CSS_CROSS_ORDER="etfCrossOrder";
    public static final String CSS_ERROR_STATUS="etfErrorStatus";

    public static final String MENU_SELECTED="menuSelected";
    public static final String MENU_UNSELECTED="menuUnSelected";

    public static final String CSS_PORTFO_ARROW= "treePortfoArrow";
    public static final String CSS_ACC_ARROW= "treeAccArrow";
    public static final String MARKET_PRICE="marketPrice";

    public static final String READY = "ready";
    public static final String PRO = "pro";

    public static final String CSS_LEFT = "left";
}
