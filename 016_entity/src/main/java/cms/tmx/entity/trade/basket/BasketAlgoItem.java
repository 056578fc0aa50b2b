/*
 * Holds one security row of a basket trading view as JavaFX properties, so table cells and
 * controls can bind to code, positions, weights, order quantities, amounts and accounts. A row is
 * filled by passing a basket entry, a held position, an adjust-position instruction or another row
 * to update(Object), which picks the matching private overload. Each overload writes only its own
 * subset of fields, so calling several in turn merges their data, and later calls overwrite shared
 * fields such as code, name and type. The buy/sell side lives in the raw value of an MxNode: isBs
 * reads "49" as buy and anything else as not buy.
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelDisObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Fields are JavaFX properties set up at declaration, so none is null on a new row; strings start
 * empty and numbers at zero, except dailyAvgQty. supportedCode and availOrderQty are plain fields,
 * so bindings and listeners never see their changes.
 */
public class BasketAlgoItem extends MxSelDisObj{

    private BooleanProperty selected = new SimpleBooleanProperty();
	private StringProperty code = new SimpleStringProperty(""); //!< 证券代码
	private StringProperty name = new SimpleStringProperty(""); //!< 证券名称
	private StringProperty type = new SimpleStringProperty("");  //!< 证券类型
	/**
	 * The placeholder node is replaced by any update that carries a market. update(BasketAlgoItem)
	 * stores the source row's node reference itself, so both rows then share one market node.
	 */
	private ObjectProperty<MxNode> market = new SimpleObjectProperty<>(new MxNode());   //!< 市场
    /**
     * The constructor replaces this placeholder with a factory node. Later changes through
     * setBs(boolean) edit that node's raw value rather than installing a new node.
     */
    private ObjectProperty<MxNode> bs = new SimpleObjectProperty<MxNode>(new MxNode());   //!< 买卖方向
    private DoubleProperty nowPrice=new SimpleDoubleProperty();      //当前价格
	private LongProperty nowPos = new SimpleLongProperty();    //!< 当前持仓
	private LongProperty destPos = new SimpleLongProperty(0); //!< 目标持仓
    private LongProperty canVol = new SimpleLongProperty(0); //!< 可卖数量
    private DoubleProperty destWeight = new SimpleDoubleProperty(0); //!< 权重
    private DoubleProperty absWeight= new SimpleDoubleProperty(0);  //!< 绝对权重
    private DoubleProperty stgPct= new SimpleDoubleProperty(0);  //!< 调整比例

    private LongProperty orderQtyBuy = new SimpleLongProperty(0);   //!< 买入数量
    private LongProperty orderQtySell = new SimpleLongProperty(0);   //!< 卖出数量
    private long availOrderQty =0;   //!< 可下单数量

    private DoubleProperty buyMoney=new SimpleDoubleProperty();      //买入金额
    private DoubleProperty sellMoney=new SimpleDoubleProperty();      //卖出金额
    private StringProperty unit = new SimpleStringProperty(""); //!< 单位
    /**
     * Starts at 1, and setDailyAvgQty refuses values below 1, so through the setter it stays
     * positive.
     */
    private IntegerProperty dailyAvgQty = new SimpleIntegerProperty(1); //!< 预估日均成交量
    private StringProperty volRatio = new SimpleStringProperty("");
	private StringProperty remark = new SimpleStringProperty("");     //!< 策略说明
	private StringProperty investorId = new SimpleStringProperty("");      //!< 投资人代码
	private StringProperty investorSecId = new SimpleStringProperty("");  //!< 投资人证券帐户
	private StringProperty extAccntId = new SimpleStringProperty("");  //!< 外部帐户
	private StringProperty extSecAccntId = new SimpleStringProperty("");  //!< 外部证券帐户
	private StringProperty subAccntId = new SimpleStringProperty("");  //!< 下级帐户
	private StringProperty subSecAccntId = new SimpleStringProperty("");  //!< 下级证券帐户
	private StringProperty portfolioId = new SimpleStringProperty("");  //!< 组合标识
	/**
	 * Only setBasketItem changes this flag; none of the update overloads sets it.
	 */
	private BooleanProperty basketItem = new SimpleBooleanProperty(false);      //是否对应篮子里的某一项
	/**
	 * Set to true by the position update, and no update overload sets it back to false.
	 */
	private BooleanProperty posExisted = new SimpleBooleanProperty(false);      //是否是现有持仓
	/**
	 * Set to true by the instruction update only.
	 */
	private BooleanProperty adjust = new SimpleBooleanProperty(false);      //是否是调仓（还是新建）

    private boolean supportedCode = true; //!< 是否为可交易证券

    /**
     * Nothing in this class derives amt from price or quantity; it changes only through setAmt or
     * its property.
     */
    private SimpleDoubleProperty amt = new SimpleDoubleProperty(0.0);  //!< 金额

    private SimpleDoubleProperty capitalization = new SimpleDoubleProperty(0.0);  //!< 总市值
    private SimpleDoubleProperty targetMktValue = new SimpleDoubleProperty(0.0);   //!< 调仓终态市值

    /**
     * Sets the bs node from MxNodeFactory with raw value "50", so a new row reads isBs() as false
     * until an update or setBs(true) changes it.
     */
    public BasketAlgoItem(){
        //默认为卖出（"49" 为买入）
        MxNode node = MxNodeFactory.create("basket_bs","50");
        setBs(node);
    }

    /**
     * Dispatches on the runtime type to the matching private overload. A null argument or any
     * other type fails every instanceof check and leaves the row unchanged. Each cast gives the
     * argument its static type, so Java picks the typed overload instead of calling this method
     * again.
     */
    public void update(Object obj) {
        if (obj instanceof BasketItem) {
            update(BasketItem.class.cast(obj));
        } else if (obj instanceof CcsPosition) {
            update(CcsPosition.class.cast(obj));
        }else if (obj instanceof PInstruction.AdjustPosSecInst) {
            update(PInstruction.AdjustPosSecInst.class.cast(obj));
        }else if (obj instanceof BasketAlgoItem) {
            update(BasketAlgoItem.class.cast(obj));
        }
    }

    /**
     * Copies most values from another row, but not selected, nowPrice, canVol, absWeight,
     * volRatio, basketItem, posExisted, adjust, supportedCode, amt or availOrderQty; those keep
     * this row's values. Market is shared by reference, while the side is copied by value into
     * this row's own bs node through isBs and setBs(boolean).
     */
    private void update(BasketAlgoItem item) {
        setCode(item.getCode());
        setName(item.getName());
        setType(item.getType());
        setMarket(item.getMarket());
        setNowPos(item.getNowPos());
        setDestPos(item.getDestPos());
        setDestWeight(item.getDestWeight());
        setStgPct(item.getStgPct());
        setOrderQtyBuy(item.getOrderQtyBuy());
        setOrderQtySell(item.getOrderQtySell());
        setBuyMoney(item.getBuyMoney());
        setSellMoney(item.getSellMoney());

        setBs(item.isBs());
        setUnit(item.getUnit());
        setDailyAvgQty(item.getDailyAvgQty());
        setRemark(item.getRemark());
        setInvestorId(item.getInvestorId());
        setInvestorSecId(item.getInvestorSecId());
        setExtAccntId(item.getExtAccntId());
        setExtSecAccntId(item.getExtSecAccntId());
        setSubAccntId(item.getSubAccntId());
        setSubSecAccntId(item.getSubSecAccntId());
        setPortfolioId(item.getPortfolioId());
        setCapitalization(item.getCapitalization());
        setTargetMktValue(item.getTargetMktValue());

    }

    /**
     * Takes the target side of a basket entry: the basket count becomes destPos, and both weights
     * are copied. Current position, order quantities and the buy/sell side stay as they were.
     */
    private void update(BasketItem basket) {
		setCode(basket.getSecurityId());
		setName(basket.getSecurityName());
		setType(basket.getSecurityType());
		setMarket(basket.getMarket());
		setDestPos(basket.getCount());
		setUnit(basket.getUnit());
		setDestWeight(basket.getWeight());
		setAbsWeight(basket.getAbsWeight());
    }

    /**
     * Takes the held side: total volume becomes nowPos, sellable volume becomes canVol, and
     * posExisted is raised. Target, weights and order quantities are left as they were.
     */
    private void update(CcsPosition pos) {
        setCode(pos.getSecId());
        setName(pos.getSecName());
        setType(pos.getSecType());
        setMarket(pos.getMarket());
        setUnit(pos.getUnit());
        setNowPos(pos.getTotalVol());
        setCanVol(pos.getCanVol());
        setCapitalization(pos.getCapitalization());
        setPosExisted(true);
    }

    /**
     * Loads a rebalancing instruction and marks the row as an adjustment. Destination, order and
     * daily quantities pass through an (int) cast before reaching the long or int setters, so they
     * must fit in int range. Market, unit, nowPos, the investor ids and portfolioId are not
     * touched.
     */
    private void update(PInstruction.AdjustPosSecInst inst) {
        setCode(inst.getSecurityId());
        setName(inst.getSymbol());
        setType(inst.getSecurityType());
        setDestPos((int)inst.getDestPos());
        setDestWeight(inst.getRelativeWeight());
        setStgPct(inst.getAjustRatio());
        setOrderQtyBuy((int)inst.getBuyOrderQty());
        setOrderQtySell((int)inst.getSellOrderQty());
        setBuyMoney(inst.getBuyAmount());
        setSellMoney(inst.getSellAmount());
        // Must run after setOrderQtyBuy, because it reads the value just stored. A buy quantity of
        // 300 makes the side "49" (buy); a buy quantity of 0 makes it "50", even when the sell
        // quantity is also 0.
        setBs(getOrderQtyBuy()!=0);
        setExtAccntId(inst.getExtAccntId());
        setExtSecAccntId(inst.getExtSecAccntId());
        setSubAccntId(inst.getSubAccntId());
        setSubSecAccntId(inst.getSubSecAccntId());
        // setDailyAvgQty ignores a non-positive daily average from the instruction, so the row
        // keeps its earlier value, which is 1 on a fresh row.
        setDailyAvgQty((int)inst.getAvgQtyPerDay());
        setRemark(inst.getRemark());
        setTargetMktValue(inst.getTargetMktValue());
        setAdjust(true);
    }


	/**
	 * Writes count into the buy quantity or the sell quantity only. The other quantity and the bs
	 * side are left unchanged; unlike the instruction update, the side is not derived here.
	 */
	public void setCount(boolean bBuy, int count) {
        if (bBuy) {
        	setOrderQtyBuy(count);
        } else {
        	setOrderQtySell(count);
        }
    }


    public final StringProperty codeProperty() {
       return code;
    }
    public final String getCode() {
       return codeProperty().get();
    }
    public final void setCode(final String value) {
       codeProperty().set(value);
    }

    public final StringProperty nameProperty() {
       return name;
    }
    public final String getName() {
       return nameProperty().get();
    }
    public final void setName(final String value) {
       nameProperty().set(value);
    }

    public final StringProperty typeProperty() {
       return type;
    }
    public final String getType() {
       return typeProperty().get();
    }
    public final void setType(final String value) {
       typeProperty().set(value);
    }

    public final ObjectProperty<MxNode> marketProperty() {
       return market;
    }
    public final MxNode getMarket() {
       return marketProperty().get();
    }

    public final void setMarket(final MxNode value) {
       marketProperty().set(value);
    }

    public final LongProperty destPosProperty() {
        return destPos;
    }

    public final long getDestPos() {
        return destPosProperty().get();
    }

    public final void setDestPos(final long value) {
        destPosProperty().set(value);
    }

    public final LongProperty nowPosProperty() {
       return nowPos;
    }

    public final long getNowPos() {
       return nowPosProperty().get();
    }

    public final void setNowPos(final long value) {
       nowPosProperty().set(value);
    }

    public final LongProperty orderQtyBuyProperty() {
        return orderQtyBuy;
    }

    public final long getOrderQtyBuy() {
        return orderQtyBuyProperty().get();
    }

    public final void setOrderQtyBuy(final long value) {
        orderQtyBuyProperty().set(value);
    }

    public final LongProperty orderQtySellProperty() {
        return orderQtySell;
    }

    public final long getOrderQtySell() {
        return orderQtySellProperty().get();
    }

    public final void setOrderQtySell(final long value) {
        orderQtySellProperty().set(value);
    }

    public final StringProperty unitProperty() {
       return unit;
    }

    public final String getUnit() {
       return unitProperty().get();
    }

    public final void setUnit(String value) {
       unitProperty().set(value);
    }

    public final IntegerProperty dailyAvgQtyProperty() {
        return dailyAvgQty;
    }

    public final int getDailyAvgQty() {
        return dailyAvgQtyProperty().get();
    }

    /**
     * Values of 0 or below are dropped silently: setDailyAvgQty(0) keeps the current value, while
     * setDailyAvgQty(5) stores 5. Setting through dailyAvgQtyProperty() bypasses this check.
     */
    public final void setDailyAvgQty(int value) {
        if(value>0) {
            dailyAvgQtyProperty().set(value);
        }
    }

    public final StringProperty remarkProperty() {
       return remark;
    }

    public final String getRemark() {
       return remarkProperty().get();
    }

    public final void setRemark(String value) {
       remarkProperty().set(value);
    }

    public final BooleanProperty posExistedProperty() {
        return posExisted;
    }

    public final boolean isPosExisted() {
        return posExistedProperty().get();
    }

    public final void setPosExisted(boolean value) {
        posExistedProperty().set(value);
    }

    public final BooleanProperty adjustProperty() {
        return adjust;
    }

    public final boolean isAdjust() {
        return adjustProperty().get();
    }

    public final void setAdjust(boolean value) {
        adjustProperty().set(value);
    }

    public final LongProperty canVolProperty() {
       return canVol;
    }

    public final long getCanVol() {
       return canVolProperty().get();
    }

    public final void setCanVol(final long value) {
       canVolProperty().set(value);
    }

    /**
     * No update overload writes volRatio; it changes only through this setter or its property.
     */
    public final StringProperty volRatioProperty() {
        return volRatio;
     }

     public final String getVolRatio() {
        return volRatioProperty().get();
     }

     public final void setVolRatio(String value) {
        volRatioProperty().set(value);
     }

    public StringProperty extAccntIdProperty() {
        return extAccntId;
    }
    public String getExtAccntId() {
        return extAccntIdProperty().get();
    }
    public void setExtAccntId(String value) {
        extAccntIdProperty().set(value);
    }

    public StringProperty extSecAccntIdProperty() {
        return extSecAccntId;
    }
    public String getExtSecAccntId() {
        return extSecAccntIdProperty().get();
    }
    public void setExtSecAccntId(String value) {
        extSecAccntIdProperty().set(value);
    }

    public StringProperty subAccntIdProperty() {
        return subAccntId;
    }
    public String getSubAccntId() {
        return subAccntIdProperty().get();
    }
    public void setSubAccntId(String value) {
        subAccntIdProperty().set(value);
    }

    public StringProperty subSecAccntIdProperty() {
        return subSecAccntId;
    }
    public String getSubSecAccntId() {
        return subSecAccntIdProperty().get();
    }
    public void setSubSecAccntId(String value) {
        subSecAccntIdProperty().set(value);
    }

    public BooleanProperty basketItemProperty() {
        return basketItem;
    }
    public boolean isBasketItem() {
        return basketItemProperty().get();
    }
    public void setBasketItem(boolean value) {
        basketItemProperty().set(value);
    }


    public final SimpleDoubleProperty amtProperty() {
        return amt;
    }

    public final double getAmt() {
        return amtProperty().get();
    }

    public final void setAmt(double value) {
        amtProperty().set(value);
    }

    public final StringProperty portfolioIdProperty() {
        return portfolioId;
    }

    public final String getPortfolioId() {
        return portfolioIdProperty().get();
    }

    public final void setPortfolioId(String value) {
        portfolioIdProperty().set(value);
    }


    public final StringProperty investorIdProperty() {
       return investorId;
    }
    public final String getInvestorId() {
       return investorIdProperty().get();
    }
    public final void setInvestorId(String value) {
       investorIdProperty().set(value);
    }

    public final StringProperty investorSecIdProperty() {
      return investorSecId;
    }
      public final String getInvestorSecId() {
      return investorSecIdProperty().get();
    }
    public final void setInvestorSecId(String value) {
      investorSecIdProperty().set(value);
    }

     public final DoubleProperty nowPriceProperty() {
      return nowPrice;
    }
      public final double getNowPrice() {
        return nowPriceProperty().get();
     }
    public final void setNowPrice(double value) {
        nowPriceProperty().set(value);
     }


    /**
     * Filled only by the basket update and not copied between rows by update(BasketAlgoItem).
     */
    public final DoubleProperty absWeightProperty() {
        return absWeight;
    }
    public final double getAbsWeight() {
        return absWeightProperty().get();
    }
    public final void setAbsWeight(double value) {
        absWeightProperty().set(value);
     }


    public final DoubleProperty buyMoneyProperty() {
        return buyMoney;
    }
    public final double getBuyMoney() {
        return buyMoneyProperty().get();
    }
    public final void setBuyMoney(double value) {
        buyMoneyProperty().set(value);
     }

    public final DoubleProperty sellMoneyProperty() {
        return sellMoney;
    }
    public final double getSellMoney() {
        return sellMoneyProperty().get();
    }
    public final void setSellMoney(double value) {
        sellMoneyProperty().set(value);
     }

    public final DoubleProperty destWeightProperty() {
       return destWeight;
    }

    public final double getDestWeight() {
       return destWeightProperty().get();
    }

    public final void setDestWeight(final double value) {
       destWeightProperty().set(value);
    }

    /**
     * Defaults to true, and no update overload changes it.
     */
    public boolean isSupportedCode() {
        return supportedCode;
    }

    public void setSupportedCode(boolean supportedCode) {
        this.supportedCode = supportedCode;
    }

    public final SimpleDoubleProperty capitalizationProperty() {
        return capitalization;
    }

    public final double getCapitalization() {
        return capitalizationProperty().get();
    }

    public final void setCapitalization(double value) {
        capitalizationProperty().set(value);
    }

    public final SimpleDoubleProperty targetMktValueProperty() {
        return targetMktValue;
    }

    public final double getTargetMktValue() {
        return targetMktValueProperty().get();
    }

    public final void setTargetMktValue(double value) {
        targetMktValueProperty().set(value);
    }

    /**
     * Plain value, not bindable, and none of the update overloads touches it.
     */
    public long getAvailOrderQty() {
        return availOrderQty;
    }

    public void setAvailOrderQty(long availOrderQty) {
        this.availOrderQty = availOrderQty;
    }

    public final DoubleProperty stgPctProperty() {
        return stgPct;
    }

    public final double getStgPct() {
        return stgPctProperty().get();
    }

    public final void setStgPct(double value) {
        stgPctProperty().set(value);
    }


    /**
     * Not copied by update(BasketAlgoItem), so a row keeps its own selection when it takes another
     * row's data.
     */
    public final BooleanProperty selectedProperty() {
        return selected;
    }

    public final boolean isSelected() {
        return selectedProperty().get();
    }

    public final void setSelected(boolean value) {
        selectedProperty().set(value);
    }

    public final ObjectProperty<MxNode> bsProperty() {
        return bs;
    }

    /**
     * True only when the current node's raw value is exactly "49"; "50" and any other raw value
     * read as false.
     */
    public final boolean isBs() {
        return getBs().getRaw().equals("49");
    }

    /**
     * Edits the raw value of the node already held in bsProperty instead of setting a new node, so
     * this call fires no listener on the property itself. If that node is shared with another
     * object, the change shows there too.
     */
    public final void setBs(boolean value) {
        getBs().setRaw(value?"49":"50");
    }

    public final MxNode getBs() {
        return bsProperty().get();
    }

    /**
     * Replaces the node itself; later setBs(boolean) calls edit this new node.
     */
    public final void setBs(MxNode value) {
        bsProperty().set(value);
    }

}
