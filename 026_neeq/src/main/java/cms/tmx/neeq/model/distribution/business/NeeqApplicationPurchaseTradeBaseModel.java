/*
 * Backs a purchase-application order screen for one issue on the NEEQ market by holding the entry
 * values as JavaFX properties and forwarding them to the injected account distribution tree model.
 * The init method wires listeners so that changes to count, percentage, money, price and the
 * strategy nodes recalculate how the quantity is spread across accounts, and a change in the
 * tree's state feeds the total back into the count. The issue info held in the info field decides
 * whether distribution can run at all, and it must be set before orders are built. On submit, each
 * selected securities account that has a nonzero quantity becomes one entrust object, and each is
 * submitted independently.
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
import cms.tmx.neeq.model.NeeqIssueAccountDistributionModel;
import cms.tmx.trade.models.CcsEntrustSplitModel;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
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
public class NeeqApplicationPurchaseTradeBaseModel extends MxModel {

	/**
	 * Field name kept as spelled; its value is copied into each entrust as the security
	 * instrument.
	 */
	private StringProperty insrumentId = new SimpleStringProperty("");

	/**
	 * Bound one-way into the tree model's security property in init, so the tree always follows
	 * this value.
	 */
	private StringProperty underlyingId = new SimpleStringProperty("");

	private StringProperty name = new SimpleStringProperty("");

	/**
	 * 买卖方向
	 */
	public BooleanProperty buy = new SimpleBooleanProperty(true);

	private DoubleProperty price = new SimpleDoubleProperty();

	private DoubleProperty priceProtected = new SimpleDoubleProperty();

	/**
	 * Total quantity to distribute; every change that actually alters the value runs
	 * onCountChange.
	 */
	private LongProperty count = new SimpleLongProperty();

	/**
	 * Bound bidirectionally to the tree model's can-buy property, so either side's update is
	 * reflected in the other.
	 */
	private LongProperty issueQty = new SimpleLongProperty();

	// 价格模式
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();

	// 数量模式
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();

	// 分配模式
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();

	// 账户过滤策略
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();

	/**
	 * 百分比模式
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty();

	/**
	 * 金额模式
	 */
	private DoubleProperty money = new SimpleDoubleProperty();

	// 是否自动拆单
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);

	// 拆单数量
	private LongProperty sliceSize = new SimpleLongProperty();

	private static final Logger logger = LogManager.getLogger(NeeqApplicationPurchaseTradeBaseModel.class);

	/**
	 * Factory used in init to create the strategy option nodes.
	 */
	@Inject
	private MObjFactory of;

	@Inject
	protected NeeqIssueAccountDistributionModel accTreeModel;

	@Inject
	protected NeeqSingleEntrustFactory ef;

	// 拆单Model
	@Inject
	protected CcsEntrustSplitModel entrustSplit;

	@Inject
	protected IAccountService accountService;

	/**
	 * Issue data for the current security; null means there is no valid security, which clears
	 * quantities and stops distribution.
	 */
	protected IssueInfo info;

	/**
	 * Listener order matters here: the count-strategy listener is added before countStgBuy sets
	 * the node, so that first set already pushes the strategy into the tree. The
	 * distribution-strategy node is first trimmed for buying, and only then is the listener added
	 * and the node set.
	 */
	@PostConstruct
	public void init() {
		accTreeModel.securityProperty().bind(underlyingIdProperty());

		MxNode node = of.create(MxNode.class).load("trade_count_stg", "1");
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);

		node = of.create(MxNode.class).load("acc_dist_mode", "1");
		distStgBuy(node);
		distStg.addListener(ob -> onDistStgChange());
		setDistStg(node);

		node = of.create(MxNode.class).load("acc_count_filter", "1");
		accFilterStg.addListener(ob -> onAccFilterStgChange());
		setAccFilterStg(node);

		count.addListener(ob -> onCountChange());
		issueQty.bindBidirectional(accTreeModel.canBuyProperty());

		price.addListener(ob -> onPriceChange());
		priceProtected.addListener(ob -> onPriceChange());

		accTreeModel.moneyProperty().bind(money);
		money.addListener(ob -> onMoneyChange());

		// The tree takes a fraction, not a percentage: countPer 25 becomes 0.25.
		accTreeModel.percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener(ob -> onCountPerChange());

		// Any change reported by the tree redistributes, so edits made in the tree reach back into
		// count through calCountDistribution.
		accTreeModel.changedProperty().addListener(ob -> calCountDistribution());

	}

	/**
	 * 标的变更
	 */
	public void onSecChange() {
		// The info is passed to the tree before filtering so that filterAcc works on the new
		// security.
		accTreeModel.setInfo(getInfo());
		filterAcc();
	}

	private void onDistStgChange() {
		// The tree gets the raw code first, so the allocation that follows uses the new mode.
		accTreeModel.setDistStg(getDistStg().getRaw());
		// 重新分配
		calCountDistribution();
	}

	private void onCountStgChange() {
		accTreeModel.setCountStg(getCountStg().getRaw());
		// In mode "5" the count comes from money and price, and it is rounded down to whole units
		// before conversion. Example: money 10000, price 3.3, unit 100, cvt 1 gives (long)3030.3 =
		// 3030, then 3000. A zero price yields 0, which avoids dividing by zero. The new count
		// fires onCountChange, which redistributes.
		if (getCountStg().getRaw().equals("5")) {
			// 金额模式
			// 需要调整分配比例数量
			setCount(getPrice() != 0 ? ((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt()) : 0);
		} else {
			calCountDistribution();
		}
	}

	private void onCountChange() {
		// The root node carries the total, so the tree sees the new value before any allocation.
		accTreeModel.getRoot().getValue().setCount(getCount());
		// A zero count clears every account quantity instead of allocating nothing.
		if (getCount() == 0) {
			accTreeModel.clearCount(accTreeModel.getRoot());
			return;
		}

		calCountDistribution();
		// When the tree reports itself active, the second allocation is skipped. Otherwise
		// instruct type "3" allocates once more after calCountDistribution.
		if (accTreeModel.isActive())

			return;
		if (accTreeModel.getInstructType().equals("3")) {
			accTreeModel.allocateCount();
		}
	}

	public void onPriceChange() {
		// Deferred to the JavaFX application thread. A change to either price or protected price
		// sends only price to the tree, and can-buy is then recomputed with it.
		Platform.runLater(() -> {
			accTreeModel.setPrice(getPrice());
			accTreeModel.calCanBuy();
		});
	}

	private void onMoneyChange() {
	}

	private void onCountPerChange() {
		calCountDistribution();
	}

	private void onAccFilterStgChange() {
		accTreeModel.setAccFilterStg(getAccFilterStg().getRaw());
		// After the filter changes, the tree's effective securities-account count becomes its
		// custom count.
		accTreeModel.setCustomSecAccCount(accTreeModel.getEffectiveSecAccCount());
	}

	/**
	 * Count strategies "2", "3" and "4" write the allocated total back into count. The property
	 * only notifies when the value changes, so the loop through onCountChange ends once the total
	 * stops moving.
	 */
	protected void calCountDistribution() {
		if (!isValidRef()) {
			// 无效证券清空数量
			accTreeModel.clearCount(accTreeModel.getRoot());
			return;
		}

		long result = accTreeModel.allocateCount();
		if (setCaledCount())
			setCount(result);
	}

	/**
	 * With no valid security the tree still filters, but only after the reference and all can-buy
	 * and can-sell values are cleared. Otherwise it is given the info and per-account can-buy and
	 * can-sell before filtering.
	 */
	public void filterAcc() {
		// 过滤无效账户
		if (!isValidRef()) {
			accTreeModel.setRefItem(null);
			accTreeModel.clearCanBuySell(accTreeModel.getRoot());
			accTreeModel.filterAcc();
			return;
		}

		accTreeModel.setInfo(getValidRef());
		accTreeModel.calAccountCanBuy();
		accTreeModel.calAccountCanSell();
		accTreeModel.filterAcc();
	}

	protected void changeQuantityUnit() {

	}

	public ObjectProperty<MxNode> countStgProperty() {
		return this.countStg;
	}

	public MxNode getCountStg() {
		return this.countStgProperty().get();
	}

	public void setCountStg(final MxNode countStg) {
		this.countStgProperty().set(countStg);
	}

	/**
	 * Entrusts are built from the tree model, not from the root argument. A failure on one entrust
	 * is appended to the result's reason and logged, and the loop goes on with the next entrust,
	 * so the result can mix successes and failures. The method is synchronized, so two submissions
	 * on one model cannot overlap.
	 */
	public synchronized Result submit(final TreeItem<CcsAccountDistribution> root) {
		final Result result = new Result();

		for (final NewCcsSingleEntrust en : this.getEntrustList(true)) {
			try {
				en.newApplyForThePurchase();
				result.operate(true);
			} catch (final MException e) {
				result.operate(false);
				result.getReason().append("\n提交错误：").append(e.getCode()).append("：").append(e.getMessage());
				logger.error("新三板委托提交出错" + e.getCode() + e.getMessage(), e);
			} catch (final Exception e) {
				result.operate(false);
				result.getReason().append("\n提交错误：").append(e.getMessage());
				logger.error("新三板委托提交出错" + e.getMessage(), e);
			}
		}
		return result;
	}

	public synchronized Result submitAdvice() throws MException {
		final Result result = new Result();
		return result;
	}

	/**
	 * 是否为盘后价格
	 */
	public boolean isAfterHoursPrice() {
		// No price strategy chosen counts as not after hours.
		if (getPriceStg() == null)
			return false;
		return getPriceStg().is("99");
	}

	public final ObjectProperty<MxNode> distStgProperty() {
		return this.distStg;
	}

	public final MxNode getDistStg() {
		return this.distStgProperty().get();
	}

	public final void setDistStg(final MxNode distStg) {
		this.distStgProperty().set(distStg);
	}

	/**
	 * 是否为限价价格
	 */
	public boolean isLimitPrice() {
		if (getPriceStg() == null)
			return false;
		return getPriceStg().is(Integer.toString(50));
	}

	protected void changeMarketPriceType() {

	}

	/**
	 * 数量策略买入使用节点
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
	 * 卖出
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
	 * 分配模式买入使用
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
	 * 卖出使用
	 */
	protected void distStgSell(MxNode node) {
		// This adds back the option "3" that distStgBuy removed.
		node.addNode("3");
	}

	public DoubleProperty countPerProperty() {
		return this.countPer;
	}

	public double getCountPer() {
		return this.countPerProperty().get();
	}

	public void setCountPer(final double countPer) {
		this.countPerProperty().set(countPer);
	}

	public DoubleProperty moneyProperty() {
		return this.money;
	}

	public double getMoney() {
		return this.moneyProperty().get();
	}

	public void setMoney(final double money) {
		this.moneyProperty().set(money);
	}

	/**
	 * 是否有效证券
	 */
	public boolean isValidRef() {
		// Validity depends only on whether info is set. Security type is not checked.
		if (info == null) {
			return false;
		}
		return true;
	}

	public IssueInfo getValidRef() {
		return info;
	}

	/**
	 * Trading unit taken from the tree model; money mode rounds quantities down to a multiple of
	 * it.
	 */
	private int getUnit() {
		return accTreeModel.getUnit();
	}

	/**
	 * 获取数量单位转化比率
	 */
	protected int getCvt() {
		return accTreeModel.getUnitConvert();
	}

	/**
	 * 是否为逆回购
	 */
	public boolean isReverseRepo() {
		if (!isValidRef())
			return false;
		return false;
	}

	/**
	 * 是否为连续竞价
	 */
	public boolean isContinuousMatching() {
		if (!isValidRef())
			return false;
		return false;
	}

	/**
	 * 是否为债券
	 */
	public boolean isBond() {
		if (!isValidRef())
			return false;
		return false;
	}

	/**
	 * 是否为股票
	 */
	public boolean isStock() {
		if (!isValidRef())
			return false;
		return false;
	}

	/**
	 * 是否为基金
	 */
	public boolean isFund() {
		if (!isValidRef())
			return false;
		return false;
	}

	/**
	 * 是否期望改变数量
	 */
	private boolean setCaledCount() {
		// Only strategies "2", "3" and "4" let the allocated total overwrite the user's count.
		// With "1" and "5", the count stays as entered or as computed from money.
		if (getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("3") || getCountStg().getRaw().equals("2")) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为卖出或统一数量
	 */
	protected boolean isCountOrSell() {
		if (getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * 获取新建委托
	 */
	public NewCcsSingleEntrust createEntrust( String acc, String secAcc) {
		return ef.createNewCcsSingle(acc, secAcc);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public DoubleProperty priceProperty() {
		return this.price;
	}

	public double getPrice() {
		return this.priceProperty().get();
	}

	public void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public ObjectProperty<MxNode> priceStgProperty() {
		return this.priceStg;
	}

	public MxNode getPriceStg() {
		return this.priceStgProperty().get();
	}

	public void setPriceStg(final MxNode priceStg) {
		this.priceStgProperty().set(priceStg);
	}

	public LongProperty countProperty() {
		return this.count;
	}

	public long getCount() {
		return this.countProperty().get();
	}

	public void setCount(final long count) {
		this.countProperty().set(count);
	}

	public final ObjectProperty<MxNode> accFilterStgProperty() {
		return this.accFilterStg;
	}

	public final MxNode getAccFilterStg() {
		return this.accFilterStgProperty().get();
	}

	public final void setAccFilterStg(final MxNode accFilterStg) {
		this.accFilterStgProperty().set(accFilterStg);
	}

	/**
	 * 设置证券账户
	 *
	 * @param secAcc
	 * @param mkt
	 */
	public void setPstAcct(final String secAcc, final String mkt) {
		// The selection is cleared first so that only the given account stays selected.
		// setPresetPstAcct adds to the current selection instead.
		accTreeModel.clearSelect();
		accTreeModel.selectSecAcc(secAcc, mkt);
	}

	/**
	 * 设置预设证券账户
	 *
	 * @param secAcc
	 * @param mkt
	 */
	public void setPresetPstAcct(final String secAcc, final String mkt) {
		accTreeModel.selectSecAcc(secAcc, mkt);
	}

	/**
	 * The tree has two levels: selected fund accounts, and under them selected securities
	 * accounts. One entrust is built for each securities account whose count is not 0, with its
	 * count as quantity and fixed market, side and order-type fields. info must be non-null here,
	 * because it is dereferenced for the security type, underlying and name.
	 */
	public List<NewCcsSingleEntrust> getEntrustList(boolean isOrder) {
		List<NewCcsSingleEntrust> enList = new LinkedList<>();
		for (final TreeItem<CcsAccountDistribution> acc : accTreeModel.getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			for (final TreeItem<CcsAccountDistribution> secAcc : acc.getChildren()
					.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				NewCcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getNewCashAccntId(),
						secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());

				en.setSide("201");
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());
				en.setMarket("NEEQ");
				en.setSecType(info.getSecurity().getInstrument().getSecurityType());
				en.setLevelInfo("精选层");
				en.setPrice(getPrice());
				en.setMarketIndicate("COMMON_ISSUE");
				en.setApplId("800");
				en.setMarketGroup("CCS");
				en.setOrderType(50);
				en.setSecInstrument(getInsrumentId());
				en.setSec(info.getParams().getUnderlying().getSecurityId());
				en.setSecName(info.getSecurity().getInstrument().getSymbol());

				enList.add(en);
			}
		}
		return enList;
	}

	/**
	 * 是否自动拆单
	 */
	public BooleanProperty autoSliceProperty() {
		return this.autoSlice;
	}

	public boolean isAutoSlice() {
		return this.autoSliceProperty().get();
	}

	public void setAutoSlice(final boolean autoSlice) {
		this.autoSliceProperty().set(autoSlice);
	}

	/**
	 * 拆单数量
	 */
	public LongProperty sliceSizeProperty() {
		return this.sliceSize;
	}

	public long getSliceSize() {
		return this.sliceSizeProperty().get();
	}

	public void setSliceSize(final long sliceSize) {
		this.sliceSizeProperty().set(sliceSize);
	}

	/**
	 * 获取选中项
	 *
	 * @param tree
	 */
	public List<TreeItem<CcsAccountDistribution>> getSelectedItems(TreeItem<CcsAccountDistribution> tree) {
		// Returns a filtered view of the children, so later changes in selection show through it.
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}

	/**
	 * 获取选中项且不为零
	 *
	 * @param tree
	 */
	public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(TreeItem<CcsAccountDistribution> tree) {
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
	}

	/**
	 * 创建账户列表
	 * 注意：仅创建，不更改策略、不进行过滤、不进行分配
	 */
	public void create(String instructType) {
		// Instruct type and issue type "1" must be set before create, because the tree is built
		// with them. Errors are only logged, so the caller gets no sign that the build failed.
		accTreeModel.setInstructType(instructType);
		accTreeModel.setIssueType("1");
		try {
			accTreeModel.create();
		} catch (MException e) {
			logger.error("创建账号树出错", e);
		} catch (Exception e) {
			logger.error("创建账号树出错", e);
		}
	}

	public DoubleProperty priceProtectedProperty() {
		return this.priceProtected;
	}

	public double getPriceProtected() {
		return this.priceProtectedProperty().get();
	}

	public void setPriceProtected(final double priceProtected) {
		this.priceProtectedProperty().set(priceProtected);
	}

	/**
	 * Exposes the injected tree model so callers can work with it directly.
	 */
	public NeeqIssueAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}

	public final StringProperty insrumentIdProperty() {
		return this.insrumentId;
	}

	public final String getInsrumentId() {
		return this.insrumentIdProperty().get();
	}

	public final void setInsrumentId(final String insrumentId) {
		this.insrumentIdProperty().set(insrumentId);
	}

	public final StringProperty underlyingIdProperty() {
		return this.underlyingId;
	}

	public final String getUnderlyingId() {
		return this.underlyingIdProperty().get();
	}

	public final void setUnderlyingId(final String underlyingId) {
		this.underlyingIdProperty().set(underlyingId);
	}

	public IssueInfo getInfo() {
		return info;
	}

	/**
	 * Only stores the value. onSecChange or filterAcc must run afterwards to push it into the
	 * tree.
	 */
	public void setInfo(IssueInfo info) {
		this.info = info;
	}

	public final LongProperty issueQtyProperty() {
		return this.issueQty;
	}

	public final long getIssueQty() {
		return this.issueQtyProperty().get();
	}

	public final void setIssueQty(final long issueQty) {
		this.issueQtyProperty().set(issueQty);
	}

}
