/*
 * Holds the state of a conditional order form as JavaFX properties and keeps the account
 * distribution model (accTreeModel) in step with it. init must run first: it creates the market
 * item, binds security, buy and price into the distribution model, and installs listeners so that
 * changes of side, count and the strategy nodes reallocate quantities across accounts. onSecChange
 * is called after the security changes and refreshes name, quantity unit, account filtering and
 * the price strategy options. submit walks the selected accounts and their selected sub-accounts
 * with a nonzero count, sends one NewOrderConditional for each through csApi and tallies the
 * outcomes in a RespResult.
 */
package cms.tmx.condition.model;

import cms.tmx.core.MException;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.condition.api.CondOrderServiceApi;
import cms.tmx.http.condition.dto.ConditionType;
import cms.tmx.http.condition.dto.ConditionalOrder;
import cms.tmx.http.condition.dto.NewOrderConditional;
import cms.tmx.http.condition.dto.PriceCondition;
import cms.tmx.http.condition.dto.PriceLevel;
import cms.tmx.http.condition.dto.TimeCondition;
import cms.tmx.http.query.Condition;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.models.CcsAccountDistributionModel;

import cmx.tmx.data.IMarketDataMng;

import java.util.Iterator;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ConditionTradeModel extends MxModel {
	private static final Logger logger = LogManager
			.getLogger(ConditionTradeModel.class);
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	private DoubleProperty price = new SimpleDoubleProperty();
	private LongProperty count = new SimpleLongProperty();
	/**
	 * Its raw value is turned into a ConditionType by submit; init starts it at "2".
	 */
	private ObjectProperty<MxNode> condType = new SimpleObjectProperty<>();
	/**
	 * Its raw value is mapped to a comparison operator by getOp; the initial "6" maps to EQ.
	 */
	private ObjectProperty<MxNode> condJudge = new SimpleObjectProperty<>();
	private DoubleProperty condPrice = new SimpleDoubleProperty();
	private StringProperty condDate = new SimpleStringProperty("");
	private StringProperty condTime = new SimpleStringProperty("");
	/**
	 * Selected price strategy; getPriceLevel maps its raw value to a PriceLevel, and raw "11"
	 * makes onPriceStgChange leave the price untouched.
	 */
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
	private DoubleProperty floatRatio = new SimpleDoubleProperty();
	/**
	 * Count strategy whose options are rebuilt per side by countStgBuy and countStgSell; raw "2",
	 * "3" or "4" lets calCountDistribution overwrite count with the allocated total.
	 */
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();
	/**
	 * Created in init, so every method that reads it needs init to have run.
	 */
	protected MarketItem mktItem;
	/**
	 * Fallback quantity unit used by changeQuantityUnit when there is no valid ref item.
	 */
	private final int INIT_UNIT = 100;
	@Inject
	protected ConditionAccountDistributionModel accTreeModel;
	@Inject
	private IMarketDataMng mktMng;
	@Inject
	private CondOrderServiceApi csApi;

	@PostConstruct
	public void init() {
		try {
			// A failed create is only logged, so the bindings and listeners below are still
			// installed.
			getAccDisModel().create();
		} catch (MException e) {
			logger.error(e.getMessage(), e);

		}
		// From here on the distribution model's security, buy and price follow this model's
		// properties and can only change through them.
		getAccDisModel().securityProperty().bind(security);
		mktItem = mktMng.createItem(10);
		getAccDisModel().buyProperty().bind(buy);

		buy.addListener(ob -> onBsChange());

		MxNode node = MxNodeFactory.create("condition_type", "2");
		setCondType(node);
		node = MxNodeFactory.create("condition_judge", "6");
		setCondJudge(node);

		node = MxNodeFactory.create("trade_count_stg", "1");
		// The listener is added before countStgBuy because countStg is still null, so countStgBuy
		// takes the setCountStg branch and this listener runs once for the initial value.
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);

		// Set before its listener is attached, so the initial value does not trigger
		// onPriceStgChange.
		node = MxNodeFactory.createNew("condition_price", "0");
		setPriceStg(node);
		priceStg.addListener(ob -> onPriceStgChange());

		node = MxNodeFactory.create("acc_dist_mode", "1");
		// With raw "1" this takes the else branch and drops option "3"; setDistStg then fires
		// onDistStgChange through the listener just added.
		distStgBuy(node);
		distStg.addListener(ob -> onDistStgChange());
		setDistStg(node);

		node = MxNodeFactory.create("acc_count_filter", "1");
		accFilterStg.addListener(ob -> onAccFilterStgChange());
		setAccFilterStg(node);

		count.addListener(ob -> onCountChange());

		getAccDisModel().priceProperty().bind(price);
		// Any change reported by the distribution model reallocates the counts.
		getAccDisModel().changedProperty().addListener(ob -> calCountDistribution());

	}

	/**
	 * Order matters: the repo flag is set before filtering, the name is copied only when the
	 * item's stop flag is false, and onPriceStgChange is called directly because checkRefChange
	 * sets the same node instance, which fires no change event, and returns early when the ref
	 * item is null.
	 */
	public void onSecChange() {
		getAccDisModel().setRepo(isReverseRepo());
		mktMng.dye(mktItem);
		if (!mktItem.getStop().getValue()) {
			setName(mktItem.getRefItem().getName());
		}
		filterAcc();
		changeQuantityUnit();
		checkRefChange(mktItem.getRefItem());
		onPriceStgChange();
	}

	/**
	 * The unit comes from the ref item's buy unit when the ref is valid, otherwise 100.
	 */
	protected void changeQuantityUnit() {
		if (isValidRef()) {
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			setCvt();
		} else {
			getAccDisModel().setUnit(INIT_UNIT);
		}

	}

	private void setCvt() {
		// Factor 10 for bonds (REPO included) on market "XSHG", 1 for everything else.
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);

	}

	public boolean isSHbond() {
		if (!isValidRef())
			return false;
		if (isBond() && mktItem.getRefItem().getMarket().equals("XSHG"))
			return true;
		return false;
	}

	public boolean isReverseRepo() {
		if (!isValidRef())
			return false;
		if (getValidRef().getType().equals("REPO"))
			return true;
		return false;
	}

	public boolean isBond() {
		if (!isValidRef())
			return false;
		if (getValidRef().getType().equals("BOND")
				|| getValidRef().getType().equals("REPO"))
			return true;
		return false;
	}

	/**
	 * Untouched copy of the price strategy options; checkRefChange rebuilds the live node from it
	 * each time, so options dropped for one bond reappear when a non-bond is chosen.
	 */
	MxNode clonePriceStg = MxNodeFactory.createNew("condition_price",
			"0");

	public final void checkRefChange(RefItem item) {
		if (item == null) {
			return;
		}
		MxNode node = getPriceStg();
		node.getNodes().clear();
		clonePriceStg.getNodes().forEach(n -> node.addNode(n.getRaw()));
		// Only type "BOND" loses options "99" and "100" (PRICE_MIN and PRICE_MAX in
		// getPriceLevel); "REPO" keeps them.
		if ((item != null) && item.getType().equals("BOND")) {
			node.removeNode("99");

			node.removeNode("100");
		}
		// Selection resets to "0", which getPriceLevel maps to the last price.
		node.setRaw("0");
		setPriceStg(node);
	}

	public void onPriceStgChange() {
		if (getPriceStg() == null) {
			return;
		}
		if ("11".equals(getPriceStg().getRaw())) {
			return;
		}
		// A now price of exactly 0.0 falls back to the close price, e.g. now 0.0 and close 10.5
		// give 10.5; the price property is bound into the distribution model.
		double price = mktItem.getNowPrice();
		price = price == 0.0D ? mktItem.getClosePrice() : price;
		setPrice(price);
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	/**
	 * The same node instances are reworked in place, so the count strategy handlers call
	 * onCountStgChange themselves when no change event fires.
	 */
	protected void onBsChange() {
		MxNode nodeCountStg = getCountStg();
		MxNode nodeDistStg = getDistStg();
		if (isBuy()) {
			countStgBuy(nodeCountStg);
			distStgBuy(nodeDistStg);
		} else {
			countStgSell(nodeCountStg);
			distStgSell(nodeDistStg);
		}

		filterAcc();
	}

	/**
	 * Without a valid ref the can-buy and can-sell values are cleared from the root before
	 * filtering; otherwise both are recomputed whatever the side.
	 */
	protected void filterAcc() {
		if (!isValidRef()) {
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			return;
		}
		getAccDisModel().setRefItem(getValidRef());
		getAccDisModel().calAccountCanBuy();
		getAccDisModel().calAccountCanSell();
		getAccDisModel().filterAcc();
	}

	/**
	 * A ref item counts as valid only when it exists and its type is not empty; getValidRef
	 * applies the same test and returns null where this returns false.
	 */
	public boolean isValidRef() {
		if (mktItem.getRefItem() == null) {
			return false;
		}
		if (mktItem.getRefItem().getType().isEmpty()) {
			return false;
		}
		return true;
	}

	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if ((item == null) || (item.getType().isEmpty())) {
			return null;
		}
		return item;
	}

	/**
	 * The root's count is written first; zero clears all counts and skips allocation, and
	 * calCountDistribution may call setCount with the allocated total, which runs this listener
	 * again when the total differs.
	 */
	private void onCountChange() {

		getAccDisModel().getRoot().getValue()
				.setCount(getCount());
		if (getCount() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}
		calCountDistribution();
		getAccDisModel().allocateCount();
	}

	private void onAccFilterStgChange() {
		getAccDisModel().setAccFilterStg((getAccFilterStg().getRaw()));
		// Changing the filter resets the custom sub-account count to the effective count.
		getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
	}

	/**
	 * Keeps option "1" and adds "3", "5" and "2"; a previous selection of the sell-only "4"
	 * becomes "3", any other previous raw is kept.
	 */
	protected void countStgBuy(MxNode node) {
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.addNode("3");
		node.addNode("5");
		node.addNode("2");

		// setCountStg with the same node instance fires no change event, so onCountStgChange is
		// called directly in that case.
		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		if (getCountStg() == node) {
			onCountStgChange();
		} else {
			setCountStg(node);
		}
	}

	protected void countStgSell(MxNode node) {
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");

		node.addNode("4");
		node.addNode("5");
		node.addNode("2");
		// The mirror of countStgBuy: a previous "3" becomes "4".
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);
		if (getCountStg() == node) {
			onCountStgChange();
		} else {
			setCountStg(node);
		}
	}

	/**
	 * When "3" is selected the option list is cut to "1" plus an added "2"; otherwise only option
	 * "3" is removed. The raw value itself is not changed here.
	 */
	protected void distStgBuy(MxNode node) {
		if (node.getRaw().equals("3")) {
			removeOthers(node, "1");
			node.addNode("2");	
		} else {
			node.removeNode("3");
		}
	}

	private void onCountStgChange() {
		getAccDisModel().setCountStg((getCountStg().getRaw()));
		if (getCountStg().getRaw().equals("5"))
			;
		calCountDistribution();
	}

	private void onDistStgChange() {
		getAccDisModel().setDistStg((getDistStg().getRaw()));
		calCountDistribution();
	}

	/**
	 * Without a valid ref all counts are cleared. Otherwise allocateCount returns the total, which
	 * replaces count only for count strategies "2", "3" and "4"; for others the entered count
	 * stands.
	 */
	protected void calCountDistribution() {
		if (!isValidRef()) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}
		long total = getAccDisModel().allocateCount();
		if (setCaledCount()) {
			setCount(total);
		}
	}

	private boolean setCaledCount() {
		if (getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("3")
				|| getCountStg().getRaw().equals("2")) {
			return true;
		}
		return false;

	}

	public CcsAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}


	/**
	 * Brings back option "3", which distStgBuy removes.
	 */
	protected void distStgSell(MxNode node) {
		node.addNode("3");
	}

	/**
	 * Uses the iterator's remove so children can be deleted while iterating; every child whose raw
	 * equals the given raw stays.
	 */
	public void removeOthers(MxNode rowNode, String raw) {
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}

	/**
	 * filtered returns a live view of the children, so it follows later selection changes.
	 */
	public List<TreeItem<CcsAccountDistribution>> getSelectedItems(
			TreeItem<CcsAccountDistribution> tree) {
		return (List<TreeItem<CcsAccountDistribution>>) tree.getChildren()
				.filtered(ad -> ad.getValue().isSelected());

	}

	/**
	 * Only selected children with a count other than zero are kept.
	 */
	public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(
			TreeItem<CcsAccountDistribution> tree) {
		return tree
				.getChildren()
				.filtered(
						ad -> (ad.getValue().isSelected())
								&& (ad.getValue().getCount() != 0));
	}

	/**
	 * A failed send is logged and recorded with its message and event object, and the loop
	 * continues, so a partial submission shows up as mixed counts in the result.
	 */
	public RespResult submit() throws MException {
		RespResult result = new RespResult();
		for (TreeItem<CcsAccountDistribution> acc : getSelectedItems(getAccDisModel()
				.getRoot())) {
			for (TreeItem<CcsAccountDistribution> secAcc : getNoZeroItems(acc)) {
				NewOrderConditional newOrder = new NewOrderConditional();
				ConditionalOrder order = new ConditionalOrder();
				order.setCondType(ConditionType.getObj(getCondType().getRaw()));
				// A price condition carries the condition price and the operator from condJudge;
				// any other type carries a time condition built from condDate and condTime.
				if (ConditionType.kCondTypePrice == order.getCondType()) {
					PriceCondition priceCond = new PriceCondition();
					priceCond.setType("1");
					Condition cond = new Condition();
					cond.setDoubleVal(getCondPrice());

					cond.setOp(getOp());
					priceCond.setCond(cond);
					order.setPriceCond(priceCond);
				} else {
					TimeCondition timeCond = new TimeCondition();
					timeCond.setExecDate(getCondDate());
					timeCond.setExecTime(getCondTime());
					order.setTimeCond(timeCond);
				}
				// The expire date is condDate in both branches.
				order.setExpireDate(getCondDate());

				Instrument inst = new Instrument();
				inst.setSecurityId(mktItem.getRefItem().getCode());
				inst.setSecurityType(mktItem.getRefItem().getType());
				inst.setMarket(mktItem.getRefItem().getMarket());
				inst.setSymbol(mktItem.getRefItem().getName());
				inst.setApplId("010");
				order.setInstrument(inst);

				order.setSide(isBuy() ? Side.SIDE_BUY : Side.SIDE_SELL);

				order.setOrdType(OrdType.ORD_TYPE_LIMIT);
				// A known price strategy sends a price level plus float ratio and no explicit
				// price; an unmapped raw such as "11" sends the price property instead.
				PriceLevel level = getPriceLevel();
				if (level != null) {
					order.setPriceLevel(level.getValue());
					order.setFloatRatio(getFloatRatio());
				} else {
					order.setPrice(getPrice());
				}

				order.setPriceUnit(mktItem.getRefItem().getPriceUnit());
				// The quantity is the sub-account's allocated count, never the total count.
				order.setOrderQty(secAcc.getValue().getCount());
				newOrder.setAccount(acc.getValue().getAcc()
						.getParentId());
				newOrder.setExtCashAccntId(acc.getValue()
						.getAcc().getExtAccntId());
				newOrder.setExtSecAccntId((secAcc
						.getValue()).getSecAcc().getExtSecAccntId());
				newOrder.setOrder(order);
				try {
					csApi.newOrderConditional(newOrder);
					result.incrementSuccessed();
				} catch (MException e) {
					logger.error("basket algo order faild", e);
					result.incrementFailed(String.valueOf(e.getMessage()) + " "
							+ e.getEvent().getObj());
				}
			}
		}
		return result;
	}

	/**
	 * "0" is the last price, "1" to "5" the buy levels, "-1" to "-5" the sell levels, "99" and
	 * "100" the min and max; any other raw gives null.
	 */
	private PriceLevel getPriceLevel() {
		switch (getPriceStg().getRaw()) {
		case "0":
			return PriceLevel.PRICE_LAST_PRICE;
		case "1":
			return PriceLevel.PRICE_BUY_1;
		case "2":
			return PriceLevel.PRICE_BUY_2;
		case "3":
			return PriceLevel.PRICE_BUY_3;
		case "4":
			return PriceLevel.PRICE_BUY_4;
		case "5":
			return PriceLevel.PRICE_BUY_5;
		case "-1":
			return PriceLevel.PRICE_SELL_1;
		case "-2":
			return PriceLevel.PRICE_SELL_2;
		case "-3":
			return PriceLevel.PRICE_SELL_3;
		case "-4":
			return PriceLevel.PRICE_SELL_4;
		case "-5":
			return PriceLevel.PRICE_SELL_5;
		case "99":
			return PriceLevel.PRICE_MIN;
		case "100":
			return PriceLevel.PRICE_MAX;
		}
		return null;
	}
	
	/**
	 * Raw "5" or any unlisted value gives null.
	 */
	private Condition.OP getOp(){
		switch (getCondJudge().getRaw()) {
		case "1":
			return Condition.OP.GT;
		case "2":
			return Condition.OP.GE;
		case "3":
			return Condition.OP.LT;
		case "4":
			return Condition.OP.LE;
		case "6":
			return Condition.OP.EQ;
		}
		return null;
	}
	
	public final StringProperty securityProperty() {
		return security;
	}

	public final String getSecurity() {
		return securityProperty().get();
	}

	public final void setSecurity(String security) {
		securityProperty().set(security);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	public final String getName() {
		return nameProperty().get();
	}

	public final void setName(String name) {
		nameProperty().set(name);
	}

	public final BooleanProperty buyProperty() {
		return buy;
	}

	public final boolean isBuy() {
		return buyProperty().get();
	}

	public final void setBuy(boolean buy) {
		buyProperty().set(buy);
	}

	public final DoubleProperty priceProperty() {
		return price;
	}

	public final double getPrice() {
		return priceProperty().get();
	}

	public final void setPrice(double price) {
		priceProperty().set(price);
	}

	public final LongProperty countProperty() {
		return count;
	}

	public final long getCount() {
		return countProperty().get();
	}

	public final void setCount(long count) {
		countProperty().set(count);
	}

	public final ObjectProperty<MxNode> priceStgProperty() {
		return priceStg;
	}

	public final MxNode getPriceStg() {
		return priceStgProperty().get();
	}

	public final void setPriceStg(MxNode priceStg) {
		priceStgProperty().set(priceStg);
	}

	public final ObjectProperty<MxNode> countStgProperty() {
		return countStg;
	}

	public final MxNode getCountStg() {
		return countStgProperty().get();
	}

	public final void setCountStg(MxNode countStg) {
		countStgProperty().set(countStg);
	}

	public final ObjectProperty<MxNode> distStgProperty() {
		return distStg;
	}

	public final MxNode getDistStg() {
		return distStgProperty().get();
	}

	public final void setDistStg(MxNode distStg) {
		distStgProperty().set(distStg);
	}

	public final ObjectProperty<MxNode> accFilterStgProperty() {
		return accFilterStg;
	}

	public final MxNode getAccFilterStg() {
		return accFilterStgProperty().get();
	}

	public final void setAccFilterStg(MxNode accFilterStg) {
		accFilterStgProperty().set(accFilterStg);
	}

	public final ObjectProperty<MxNode> condTypeProperty() {
		return condType;
	}

	public final MxNode getCondType() {
		return condTypeProperty().get();
	}

	public final void setCondType(MxNode condType) {
		condTypeProperty().set(condType);
	}

	public final ObjectProperty<MxNode> condJudgeProperty() {
		return condJudge;
	}

	public final MxNode getCondJudge() {
		return condJudgeProperty().get();
	}

	public final void setCondJudge(MxNode condJudge) {
		condJudgeProperty().set(condJudge);
	}

	public final StringProperty condDateProperty() {
		return condDate;
	}

	public final String getCondDate() {
		return condDateProperty().get();
	}

	public final void setCondDate(String condDate) {
		condDateProperty().set(condDate);
	}

	public final StringProperty condTimeProperty() {
		return condTime;
	}

	public final String getCondTime() {
		return condTimeProperty().get();
	}

	public final void setCondTime(String condTime) {
		condTimeProperty().set(condTime);
	}

	public final DoubleProperty floatRatioProperty() {
		return floatRatio;
	}

	public final double getFloatRatio() {
		return floatRatioProperty().get();
	}

	public final void setFloatRatio(double floatRatio) {
		floatRatioProperty().set(floatRatio);
	}

	public final DoubleProperty condPriceProperty() {
		return condPrice;
	}

	public final double getCondPrice() {
		return condPriceProperty().get();
	}

	public final void setCondPrice(double condPrice) {
		condPriceProperty().set(condPrice);
	}

}
