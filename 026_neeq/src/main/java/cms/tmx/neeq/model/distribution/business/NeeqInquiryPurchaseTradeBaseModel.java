/*
 * Holds the editable state of a NEEQ inquiry purchase order as JavaFX properties and keeps an
 * injected account-distribution tree model in step with it. init binds the underlying code, money
 * and percentage into the tree and registers listeners. After that, changing the count strategy,
 * distribution mode, percentage or count reallocates quantities across accounts, and for some
 * count strategies the allocated total is written back into the count. The issue set through
 * setInfo is the reference for everything else: without it, counts are cleared and the tree is
 * filtered with its issue data reset. getEntrustList turns each selected securities account with a
 * nonzero count into a purchase entrust, and submit sends such a list one entrust at a time.
 */
package cms.tmx.neeq.model.distribution.business;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Result;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.IAccountService;
import cms.tmx.neeq.factory.NeeqSingleEntrustFactory;
import cms.tmx.neeq.model.NeeqAccountDistributionModel;
import cms.tmx.neeq.model.NeeqInquiryAccountDistributionModel;
import cms.tmx.trade.models.CcsEntrustSplitModel;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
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
public class NeeqInquiryPurchaseTradeBaseModel extends MxModel {
	/** 证券 */
	// 合约代码
	private StringProperty insrumentId = new SimpleStringProperty("");
	// 标的证券代码
	private StringProperty underlyingId = new SimpleStringProperty("");
	// 产品名称
	private StringProperty name = new SimpleStringProperty("");

	/** 委托数据 */
	// 买卖方向
	public BooleanProperty buy = new SimpleBooleanProperty(true);
	// 委托价格
	private DoubleProperty price = new SimpleDoubleProperty();
	// 委托价格保护限制
	private DoubleProperty priceProtected = new SimpleDoubleProperty();

	// 委托价格策略
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<MxNode>();

	// 委托数量
	private LongProperty count = new SimpleLongProperty();

	// 数量策略
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<MxNode>();

	// 分配模式
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<MxNode>();

	// 账户过滤策略
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<MxNode>();

	private DoubleProperty countPer = new SimpleDoubleProperty();
	/**
	 * Amount of money; it is bound into the tree model, and under count strategy "5" it is divided
	 * by the price to derive the count.
	 */
	private DoubleProperty money = new SimpleDoubleProperty();

	/** 拆单数据 */
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);
	private LongProperty sliceSize = new SimpleLongProperty();

	private static final Logger logger = LogManager.getLogger(NeeqInquiryPurchaseTradeBaseModel.class);

	/** 账户 */
	@Inject
	private MObjFactory of;
	@Inject
	protected NeeqInquiryAccountDistributionModel accTreeModel;// 账户模型统一管理
	@Inject
	protected NeeqSingleEntrustFactory ef;
	@Inject
	protected CcsEntrustSplitModel entrustSplit;
	@Inject
	protected IAccountService accountService;
	
	/**
	 * Issue this order refers to; null means there is no valid reference, which makes
	 * calCountDistribution clear all counts and filterAcc reset the tree.
	 */
	protected IssueInfo info;

	/**
	 * Each listener is registered before the setter that supplies its first value, so the initial
	 * strategy is pushed into the tree. The distribution options are trimmed by distStgBuy before
	 * that listener exists, so only the later setDistStg triggers onDistStgChange.
	 */
	@PostConstruct
	public void init() {
		// The tree follows the underlying code through a one-way binding, so setting the tree's
		// security property directly afterwards would fail.
		accTreeModel.securityProperty().bind(underlyingId);
        
		// 设置委托数量默认策略
		MxNode node = of.create(MxNode.class).load("trade_count_stg", "1");
		countStg.addListener(observable -> onCountStgChange());
		countStgBuy(node);

		// 设置账户分配模式
		node = of.create(MxNode.class).load("acc_dist_mode", "1");
		distStgBuy(node);
		distStg.addListener(observable -> onDistStgChange());
		setDistStg(node);

		// 设置账户筛选策略
		node = of.create(MxNode.class).load("acc_count_filter", "1");
		accFilterStg.addListener(observable -> onAccFilterStgChange());
		setAccFilterStg(node);

		count.addListener(observable -> onCountChange());
		price.addListener(observable -> onPriceChange());
		priceProtected.addListener(observable -> onPriceChange());
		accTreeModel.moneyProperty().bind(money);
		money.addListener(observable -> onMoneyChange());
		// The tree sees the entered percentage divided by 100, so an entry of 50 reaches it as
		// 0.5.
		accTreeModel.percentProperty().bind(countPer.multiply(0.01));
		countPer.addListener(observable -> onCountPerChange());
		// 账户树变化时重新分配数量
		accTreeModel.changedProperty().addListener(observable -> calCountDistribution());
	}

	/**
	 * Call after setInfo when the issue changes: the tree receives the new issue first, then
	 * accounts are recalculated and filtered against it.
	 */
	public void onSecChange() {
		accTreeModel.setInfo(getInfo());
		filterAcc();
	}

	private void onDistStgChange() {
		accTreeModel.setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	/**
	 * 根据委托数量策略动态计算预交易的委托数量
	 */
	private void onCountStgChange() {
		accTreeModel.setCountStg(getCountStg().getRaw());
		// Strategy "5" derives the count from money instead of reallocating, and the resulting
		// setCount fires onCountChange, which does the distribution. Example: money 10000, price
		// 3, unit 100, conversion 1 gives 3333, rounded down to 3300, divided by 1 gives 3300. A
		// zero price yields 0.
		if (getCountStg().getRaw().equals("5")) {
			setCount(getPrice() != 0
					? (long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt()
					: 0);
			return;
		}
		calCountDistribution();
	}

	/**
	 * 委托数量变动，计算相关数量
	 */
	private void onCountChange() {
		// The root node takes the new total first, so the allocation below works from it.
		accTreeModel.getRoot().getValue().setCount(getCount());
		// A zero count clears every account's count instead of allocating.
		if (getCount() == 0) {
			accTreeModel.clearCount(accTreeModel.getRoot());
			return;
		}
		calCountDistribution();
		// 账户树未激活且指令类型为3时再分配一次
		if (!accTreeModel.isActive() && accTreeModel.getInstructType().equals("3")) {
			accTreeModel.allocateCount();
		}
	}

	public void onPriceChange() {
	}

	private void onMoneyChange() {
	}

	private void onCountPerChange() {
		calCountDistribution();
	}

	private void onAccFilterStgChange() {
		accTreeModel.setAccFilterStg(getAccFilterStg().getRaw());
		// After the filter strategy changes, the custom securities-account count is reset to the
		// number the tree now reports as effective.
		accTreeModel.setCustomSecAccCount(accTreeModel.getEffectiveSecAccCount());
	}

	/**
	 * 按分配模式分配委托数量
	 */
	protected void calCountDistribution() {
		if (!isValidRef()) {
			accTreeModel.clearCount(accTreeModel.getRoot());
			return;
		}

		long total = accTreeModel.allocateCount();
		// For count strategies 2, 3 and 4 the allocated total replaces the entered count. This
		// fires onCountChange, which allocates again, and the cycle stops once the total equals
		// the count, because setting an equal value does not notify.
		if (setCaledCount()) {
			setCount(total);
		}
	}

	public void filterAcc() {
		// Without an issue, the reference item and the can-buy and can-sell figures are cleared
		// before filtering, so figures from a previous issue do not remain.
		if (!isValidRef()) {
			accTreeModel.setRefItem(null);
			accTreeModel.clearCanBuySell(accTreeModel.getRoot());
			accTreeModel.filterAcc();
			return;
		}
		accTreeModel.setInfo(getValidRef());
		// Can-buy and can-sell amounts are recomputed before filterAcc, so filtering runs after
		// the amounts for the current issue are in place.
		accTreeModel.calAccountCanBuy();
		accTreeModel.calAccountCanSell();
		accTreeModel.filterAcc();
	}

	protected void changeQuantityUnit() {
	}

	public ObjectProperty<MxNode> countStgProperty() {
		return countStg;
	}

	public MxNode getCountStg() {
		return countStgProperty().get();
	}

	public void setCountStg(MxNode countStg) {
		countStgProperty().set(countStg);
	}

	/**
	 * Failures are recorded in the result with their code and message and logged, and the loop
	 * goes on with the next entrust. An empty list returns a new Result with nothing recorded. The
	 * method is synchronized, so two submissions on this model do not interleave.
	 */
	public synchronized Result submit(List<NewCcsSingleEntrust> entrusts) {
		Result result = new Result();
		for (NewCcsSingleEntrust en : entrusts) {
			try {
				en.newApplyForThePurchase();
				result.operate(true);
			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n提交错误：" + e.getCode() + "：" + e.getMessage());
				logger.error("新三板委托提交出错" + e.getCode() + e.getMessage(), e);
			}
		}
		return result;
	}

	
	/**
	 * Returns an empty Result without sending anything.
	 */
	public synchronized Result submitAdvice() throws MException {
		return new Result();
	}

	/**
	 * False while no price strategy is chosen; the same null check guards isLimitPrice.
	 */
	public boolean isAfterHoursPrice() {
		if (getPriceStg() == null)
			return false;
		return getPriceStg().is("99");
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

	public boolean isLimitPrice() {
		if (getPriceStg() == null)
			return false;
		return getPriceStg().is(Integer.toString(50));
	}

	protected void changeMarketPriceType() {
	}

	/**
	 * Rebuilds the count-strategy options for buying so that only "1", "3", "5" and "2" are
	 * offered. A previous choice of "4" is mapped to "3" because "4" is not among the buy options.
	 * A null node is ignored.
	 */
	protected void countStgBuy(MxNode node) {
		if (node == null)
			return;
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.addNode("3");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		setCountStg(node);
	}

	/**
	 * Sell mirror of countStgBuy: "4" replaces "3" in the options, and a previous choice of "3"
	 * becomes "4".
	 */
	protected void countStgSell(MxNode node) {
		if (node == null)
			return;
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.addNode("4");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);
		setCountStg(node);
	}

	/**
	 * When the current mode is "3", the options are rebuilt from "1" plus "2"; otherwise option
	 * "3" is dropped. Unlike countStgBuy, this neither checks for null nor sets the property, so
	 * callers do that.
	 */
	protected void distStgBuy(MxNode node) {
		if (node.getRaw().equals("3")) {
			node.removeOthers("1");
			node.addNode("2");
		} else {
			node.removeNode("3");
		}
	}

	/**
	 * The sell side offers "3" again on top of the current options.
	 */
	protected void distStgSell(MxNode node) {
		node.addNode("3");
	}

	public DoubleProperty countPerProperty() {
		return countPer;
	}

	public double getCountPer() {
		return countPerProperty().get();
	}

	public void setCountPer(double countPer) {
		countPerProperty().set(countPer);
	}

	public DoubleProperty moneyProperty() {
		return money;
	}

	public double getMoney() {
		return moneyProperty().get();
	}

	public void setMoney(double money) {
		moneyProperty().set(money);
	}

	public boolean isValidRef() {
		return info !=null;
	}

	public IssueInfo getValidRef() {
		return info;
	}

	/**
	 * Trading unit from the tree; onCountStgChange rounds a money-derived count down to a multiple
	 * of it.
	 */
	private int getUnit() {
		return accTreeModel.getUnit();
	}

	/**
	 * Conversion divisor from the tree, applied after that rounding in onCountStgChange.
	 */
	protected int getCvt() {
		return accTreeModel.getUnitConvert();
	}

	public boolean isContinuousMatching() {
		if (!isValidRef())
			return false;
		//目前没有字段去判断
		return false;
	}

	/**
	 * True for count strategies 2, 3 and 4, whose allocated total overwrites the entered count;
	 * strategies 1 and 5 keep the count as entered.
	 */
	private boolean setCaledCount() {
		return getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("3")
				|| getCountStg().getRaw().equals("2");
	}

	protected boolean isCountOrSell() {
		return getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("1");
	}

	public NewCcsSingleEntrust createEntrust(String acc, String secAcc) {
		return ef.createNewCcsSingle(acc, secAcc);
	}

	/** 证券数据 */
	public final StringProperty nameProperty() {
		return name;
	}

	public final String getName() {
		return nameProperty().get();
	}

	public final void setName(String name) {
		nameProperty().set(name);
	}

	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	public ObjectProperty<MxNode> priceStgProperty() {
		return priceStg;
	}

	public MxNode getPriceStg() {
		return priceStgProperty().get();
	}

	public void setPriceStg(MxNode priceStg) {
		priceStgProperty().set(priceStg);
	}

	public LongProperty countProperty() {
		return count;
	}

	public long getCount() {
		return countProperty().get();
	}

	public void setCount(long count) {
		countProperty().set(count);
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

	/**
	 * Replaces the current selection with the given securities account in the given market,
	 * whereas setPresetPstAcct adds it to the existing selection.
	 */
	public void setPstAcct(String secAcc, String mkt) {
		accTreeModel.clearSelect();
		accTreeModel.selectSecAcc(secAcc, mkt);
	}

	public void setPresetPstAcct(String secAcc, String mkt) {
		accTreeModel.selectSecAcc(secAcc, mkt);
	}

	/**
	 * Walks two levels of the tree: selected fund accounts under the root, then their selected
	 * securities accounts with a nonzero count. It produces one entrust per such securities
	 * account, in tree order. info must be set, since every entrust copies issue data from it.
	 */
	public List<NewCcsSingleEntrust> getEntrustList() {
		List<NewCcsSingleEntrust> enList = new LinkedList<>(); 
		for (TreeItem<CcsAccountDistribution> acc : accTreeModel.getRoot().getChildren()
				.filtered(item -> item.getValue().isSelected())) {
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(
					item -> item.getValue().isSelected() && item.getValue().getCount()!=0)) {
				NewCcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getNewCashAccntId(),
						secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				en.setSide("80");//申购填80
				en.setTradeStatus("询价");
				en.setIssueId(info.getSecurity().getInstrument().getSecurityId());
				en.setSecurityGroup("精选层");
				// Price and quantity limits are each turned into range text from their lower and
				// upper bounds, formatted by StringUtils.toStr with precision arguments 2 and 1.
				en.setEffectivePrice(StringUtils.toStr(info.getParams().getPriceLowerLimit(),2)+"—"+
									 StringUtils.toStr(info.getParams().getPriceUpperLimit(),2));
				en.setQtyRange(StringUtils.toStr(info.getParams().getQtyLowerLimit(),1)+"—"+
						       StringUtils.toStr(info.getParams().getQtyUpperLimit(),1));
				en.setOutstandingShare(info.getParams().getOutstandingShare());
				en.setStartEndDate(info.getParams().getStartDate()+"——"+info.getParams().getEndDate());
				// The quantity is the count the tree allocated to this securities account.
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());// 可申购上限
				en.setMarket("NEEQ");// 场所
				en.setSecType(info.getSecurity().getInstrument().getSecurityType());// 证券类型
				en.setLevelInfo("精选层");// 分级信息
				en.setPrice(getPrice());// 申报价格
				en.setMarketIndicate("COMMON_ISSUE");
				en.setApplId("800");// 申请编号
				en.setMarketGroup("CCS");  
				en.setOrderType(50);//委托类型
				en.setSecInstrument(getInsrumentId());// 合约代码
				en.setSec(info.getParams().getUnderlying().getSecurityId());// 申购证券代码
				en.setSecName(info.getSecurity().getInstrument().getSymbol());// 申购证券名称
				enList.add(en);
			}
		}
		return enList;
	}

	public BooleanProperty autoSliceProperty() {
		return autoSlice;
	}

	public boolean isAutoSlice() {
		return autoSliceProperty().get();
	}

	public void setAutoSlice(boolean autoSlice) {
		autoSliceProperty().set(autoSlice);
	}

	public LongProperty sliceSizeProperty() {
		return sliceSize;
	}

	public long getSliceSize() {
		return sliceSizeProperty().get();
	}

	public void setSliceSize(long sliceSize) {
		sliceSizeProperty().set(sliceSize);
	}

	/**
	 * This and getNoZeroItems return live filtered views of the node's direct children rather than
	 * copies, so their contents change as the tree does.
	 */
	public List<TreeItem<CcsAccountDistribution>> getSelectedItems(TreeItem<CcsAccountDistribution> tree) {
		return tree.getChildren().filtered(item -> item.getValue().isSelected());
	}

	public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(TreeItem<CcsAccountDistribution> tree) {
		return tree.getChildren().filtered(item -> item.getValue().isSelected() && item.getValue().getCount() != 0);
	}
	 /**
	  * The instruct type (which onCountChange checks for "3") and issue type "2" are set before
	  * create() builds the tree. Any failure is only logged, so callers get no signal.
	  */
	 public void create(String instructType) {
			accTreeModel.setInstructType(instructType);
			accTreeModel.setIssueType("2");
			try {
				accTreeModel.create();
			} catch (MException | Exception e) {
				logger.error("创建账号树出错", e);
			}
		}

	public DoubleProperty priceProtectedProperty() {
		return priceProtected;
	}
	
	public double getPriceProtected() {
		return priceProtectedProperty().get();
	}
	
	public void setPriceProtected(double priceProtected) {
		priceProtectedProperty().set(priceProtected);
	}

	/**
	 * Exposes the same tree instance that this model binds to and mutates.
	 */
	public NeeqAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}

	public final StringProperty insrumentIdProperty() {
		return insrumentId;
	}

	public final String getInsrumentId() {
		return insrumentIdProperty().get();
	}

	public final void setInsrumentId(String insrumentId) {
		insrumentIdProperty().set(insrumentId);
	}

	public final StringProperty underlyingIdProperty() {
		return underlyingId;
	}

	public final String getUnderlyingId() {
		return underlyingIdProperty().get();
	}

	public final void setUnderlyingId(String underlyingId) {
		underlyingIdProperty().set(underlyingId);
	}

	public IssueInfo getInfo() {
		return info;
	}

	public void setInfo(IssueInfo info) {
		this.info = info;
	}
}
