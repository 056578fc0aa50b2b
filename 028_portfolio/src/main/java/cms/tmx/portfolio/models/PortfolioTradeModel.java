/*
 * Holds the state of a portfolio order ticket as JavaFX properties: security, side, price,
 * quantity, amount, a percentage and three strategy nodes (price, quantity, distribution). init,
 * run once after injection, binds these properties into the injected PortfolioDistributionModel
 * and adds listeners, so each edit spreads quantities over its tree of portfolios, fund accounts
 * and security accounts. onSecChange is called after a new security is entered; it resets price
 * and quantity, reloads the market item and rebuilds the price choices and trading unit for that
 * market. getEntrustList turns each selected security account with a non-zero quantity into a
 * single entrust, and submit sends them and counts the results.
 */
package cms.tmx.portfolio.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.models.CcsEntrustSplitModel;

import cmx.tmx.data.IMarketDataMng;

import java.util.Iterator;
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
public class PortfolioTradeModel implements ITradeModel {
	/**
	 * Shared with the account tree: init binds buy, price, money, percent and the root count into
	 * it, and its changed property calls back into calCountDistribution.
	 */
	@Inject
	private PortfolioDistributionModel distModel;

	private StringProperty security = new SimpleStringProperty("");// 代码
	private StringProperty name = new SimpleStringProperty(""); // 名称
	private BooleanProperty buy = new SimpleBooleanProperty(true);// 买卖
	private DoubleProperty price = new SimpleDoubleProperty();// 价格
	private LongProperty count = new SimpleLongProperty();// 数量

	/**
	 * Raw "50" is the limit-price choice and stays in every market; the market-order choices are
	 * added per exchange in changeMarketPriceType.
	 */
	protected ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();// 限价/市价（协议）
	/**
	 * Raw values seen here are "1", "2", "3" (buy side), "4" (sell side) and "5"; "5" derives the
	 * quantity from money and price, and "2", "3", "4" let the allocated total overwrite the
	 * quantity.
	 */
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();// 委托策略：普通/指数/不足委托
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();// 分配策略

	/**
	 * A percentage (0–100); init hands it to the distribution model multiplied by 0.01.
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty();// 最大剩余委托比例
	private DoubleProperty money = new SimpleDoubleProperty();// 委托金额
	/**
	 * Read only when getEntrustList builds entrusts; when true, each entrust is split into pieces
	 * of sliceSize.
	 */
	private boolean autoSlice = false;// false
	private long sliceSize; // 0

	// 交易类型
	private StringProperty tradeType = new SimpleStringProperty();// 交易类型

	// 默认最小买入股票份额
	private final int INIT_UNIT = 100;

	private static final Logger logger = LogManager
			.getLogger(PortfolioTradeModel.class);
	/**
	 * Set again only by validSecAcc; false means the selected accounts carry a total quantity of
	 * zero.
	 */
	private boolean countValid = true;

	@Inject
	protected MObjFactory of;

	@Inject
	private CcsEntrustFactory ef;

	@Inject
	private CcsEntrustSplitModel entrustSplit;

	/**
	 * The order matters: listeners are added after some initial values and before others, so
	 * chosen handlers fire during setup and others do not.
	 */
	@PostConstruct
	public void init() {
		setTradeType("CCS");
		try {
			getAccDisModel().create();
		} catch (MException e) {
			logger.error(e.getMessage());
		}
		// mktItem is created only here; isValidRef and every market lookup depend on it.
		mktItem = mktMng.createItem(10);
		getAccDisModel().buyProperty().bind(buy);
		buy.addListener(ob -> onBsChange());
		MxNode node = MxNodeFactory.create("trade_count_stg", "1");
		// The listener is added before countStgBuy, so the node's first set (the property starts
		// as null) already runs onCountStgChange.
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);
		node = MxNodeFactory.create("acc_dist_mode", "2");
		distStgInit(node);
		setDistStg(node);
		node = MxNodeFactory.create("price_type", "50");
		initPriceType(node);
		setPriceStg(node);
		// The listener is added after the first setPriceStg, so setup does not reset the price.
		priceStg.addListener(ob -> onPriceStgChange());

		count.addListener(ob -> onCountChange());
		// The root row of the account tree always shows the ticket's total quantity.
		getAccDisModel().getRoot().getValue().countProperty().bind(count);

		price.addListener(ob -> onPriceChange());
		getAccDisModel().priceProperty().bind(price);

		getAccDisModel().moneyProperty().bind(money);
		money.addListener(ob -> onMoneyChange());

		getAccDisModel().percentProperty().bind(
				Bindings.multiply(0.01, countPer));
		countPer.addListener(ob -> onCountPerChange());
		// Account edits in the tree, such as selection changes, raise this and re-run the
		// allocation.
		getAccDisModel().changedProperty().addListener(
				ob -> calCountDistribution());
	}

	/**
	 * 根据代码切换市场
	 *
	 */
	public void onSecChange() {
		// Zeroing quantity and price first fires onCountChange and onPriceChange, which clear the
		// old counts before the market changes.
		setCount(0);
		setPrice(0);
		// The ref item is replaced by its validated form, so a security whose type does not match
		// the trade type leaves the item with no ref.
		mktItem.setRefItem(getValidRef());
		getAccDisModel().setRepo(isReverseRepo());

		mktMng.dye(mktItem);

		setName(mktItem.getRefItem().getName());
		// 切换市场后重置账户显示
		filterAcc();
		// 更换市场，重新填充报盘策略
		changeMarketPriceType();
		// 更改买卖单位
		changeQuantityUnit();
	}

	/**
	 * 获取市场对象
	 * 
	 * @return 市场对象
	 */
	public final MarketItem getMI() {
		return mktItem;
	}

	/**
	 * With strategy "5" the quantity is money / price rounded down to whole units, then divided by
	 * the convert factor: money 10000, price 3.3 gives 3030, then 3000 for unit 100, or 300 for a
	 * Shanghai bond whose factor is 10.
	 */
	private void onCountStgChange() {

		getAccDisModel().setCountStg(getCountStg().getRaw());

		if (getCountStg().getRaw().equals("5")) {
			setCount(getPrice() != 0 ? ((long) (getMoney() / getPrice()))
					/ getUnit() * getUnit() / getCvt() : 0);
		} else {
			calCountDistribution();
		}
	}

	/**
	 * A zero quantity clears every account count instead of allocating zero across them.
	 */
	private void onCountChange() {
		if (getCount() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
		} else {
			calCountDistribution();
		}
	}

	/**
	 * Limit price, or no valid security, starts from price 0; a market order takes the limit-up
	 * price for a buy and the limit-down price for a sell as its order price.
	 */
	protected void onPriceStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());

		if (isLimitPrice() || !isValidRef()) {
			setPrice(0);
		} else {// 非限价时 委托价赋值，买入-涨停 卖出-跌停
			setPrice(isBuy() ? mktItem.getUpLimitPrice()
					: mktItem.getDownLimitPrice());
		}

	}

	private MarketItem mktItem;

	@Inject private IMarketDataMng mktMng;

	/**
	 * A zero price clears both counts and buyable amounts; otherwise strategy "5" recomputes the
	 * quantity from money, which in turn fires onCountChange.
	 */
	private void onPriceChange() {
		if (getPrice() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
		} else {

			if (getCountStg().getRaw().equals("5")) {
				setCount(((long) (getMoney() / getPrice()))
						/ getUnit() * getUnit() / getCvt());
			} else {
				calCountDistribution();
			}
		}
	}

	/**
	 * A zero price is skipped so the division cannot produce an infinite quantity.
	 */
	private void onMoneyChange() {
		if (getPrice() != 0)
			setCount(((long) (getMoney() / getPrice()))
					/ getUnit() * getUnit() / getCvt());
	}

	private void onCountPerChange() {

		calCountDistribution();
	}

	/**
	 * Without a valid security every allocation is cleared; otherwise the model splits the
	 * quantity over the accounts and returns the total it placed.
	 */
	private void calCountDistribution() {

		if (!isValidRef()) {
			getAccDisModel().clearAll();
		} else {
			Runnable allocate = () -> {
				long total = getAccDisModel().allocateCount();
				// Only strategies "2", "3" and "4" write the allocated total back into count; this
				// fires onCountChange again, which re-allocates the same total.
				if (setCaledCount()) {
					setCount(total);
				}
			};
			// On the FX thread (each key typed into the quantity) the accounts' counts follow at
			// once: queued, they ran after the keys and the Enter that orders already waiting, so
			// the order took the count of a key typed before (10 of a typed 1000). From other
			// threads (the debounced account changes) it is queued to the FX thread.
			if (Platform.isFxApplicationThread()) {
				allocate.run();
			} else {
				Platform.runLater(allocate);
			}
		}
	}

	/**
	 * The account tree gets the validated ref before filtering, so it shows only accounts that fit
	 * the current market.
	 */
	private void filterAcc() {
		getAccDisModel().setRefItem(getValidRef());
		getAccDisModel().filterAcc();
	}

	/*
	 * 按当前市场重新填充报盘策略
	 */
	private void changeMarketPriceType() {

		// Bonds and repos get only the limit choice in either exchange; otherwise XSHG and XSHE
		// each add their own market-order codes.
		MxNode node = getPriceStg();
		if (isBond()) {
			initPriceType(node);
			return;
		}

		if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			shMarket(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHE")) {
			szMarket(node);
		} else {
			initPriceType(node);
		}
	}

	/*
	 * 更换股票单位
	 */
	private void changeQuantityUnit() {
		// setCvt runs after the unit is set, so the quantity formulas use both values for the new
		// security; with no valid security the unit falls back to 100.
		if (isValidRef()) {
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			setCvt();
		} else {
			getAccDisModel().setUnit(INIT_UNIT);
		}
	}

	/**
	 * Leaves only the limit choice "50" in the node.
	 */
	protected void initPriceType(MxNode node) {
		removeOthers(node, "50");
	}

	/**
	 * Starts from the limit-only node so that switching markets never leaves the codes of another
	 * exchange behind.
	 */
	private MxNode shMarket(MxNode node) {
		removeOthers(node, "50");
		node.addNode("SH1");
		node.addNode("SH2");
		return node;
	}

	private MxNode szMarket(MxNode node) {
		removeOthers(node, "50");
		node.addNode("SZ1");
		node.addNode("SZ2");
		node.addNode("SZ3");
		node.addNode("SZ4");
		node.addNode("SZ5");
		return node;
	}

	/**
	 * Keeps "1", adds "3", "5" and "2", and turns a selected "4" into "3". If the node is already
	 * the property's value, setting it again would not fire, so the handler is called directly.
	 */
	private void countStgBuy(MxNode node) {
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.addNode("3");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw); // 切换为买入时，将4转为3
		if (getCountStg() == node) {
			onCountStgChange();
		} else {
			setCountStg(node);
		}
	}

	/**
	 * The mirror of countStgBuy: adds "4" instead of "3" and turns a selected "3" into "4".
	 */
	private void countStgSell(MxNode node) {
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.addNode("4");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw); // 切换为卖出时，将3转为4
		if (getCountStg() == node) {
			onCountStgChange();
		} else {
			setCountStg(node);
		}
	}

	/**
	 * Only the choice "2" remains, and the model gets that raw value directly, because distStg has
	 * no listener.
	 */
	private void distStgInit(MxNode node) {
		removeOthers(node, "2");
		getAccDisModel().setDistStg(node.getRaw());
	}

	/**
	 * Returns a filtered view of the children, which follows later changes to the tree and to each
	 * row's selection.
	 */
	public List<TreeItem<PortfolioAccountDistribution>> getSelectedItems(
			TreeItem<PortfolioAccountDistribution> tree) {
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}

	/**
	 * Like getSelectedItems, but also drops rows whose count is 0, so empty accounts produce no
	 * entrust.
	 */
	public List<TreeItem<PortfolioAccountDistribution>> getNoZeroItems(
			TreeItem<PortfolioAccountDistribution> tree) {
		return tree
				.getChildren()
				.filtered(
						ad -> ad.getValue().isSelected()
								&& ad.getValue().getCount() != 0);
	}

	/**
	 * 提交证券委托
	 * 
	 * @return 委托结果描述
	 * @throws MException
	 */
	public synchronized String submit() throws MException {
		// The whole list is built first, so an account error throws before any entrust is sent;
		// after that, a failed submit only counts as failed and the loop goes on.
		Result result = new Result();
		for (CcsSingleEntrust en : getEntrustList()) {
			try {
				en.submit();
				result.success++;
			} catch (MException e) {
				result.failed++;
			}
		}
		return result.getDesc();
	}

	/**
	 * success and failed are counted across one submit call; getDesc() uses the word 下单 as its
	 * type.
	 */
	public class Result {
		public int success;
		public int failed;

		public String getDesc() {
			return getDesc("下单");
		}

		/** e.g. "指令提交成功1笔 失败0笔" for type "指令" */
		public String getDesc(String type) {
			return new StringBuilder(type).append("提交成功").append(success).append("笔")
					.append(" ").append("失败").append(failed).append("笔")
					.toString();
		}
	}

	/**
	 * 获取委托列表
	 * 
	 * @return 委托列表
	 * @throws MException
	 */
	public List<CcsSingleEntrust> getEntrustList() throws MException {
		// The tree is walked in three levels (selected portfolios, their selected fund accounts,
		// and their security accounts with a non-zero count), giving one entrust per security
		// account, or several when slicing is on.
		List<CcsSingleEntrust> enList = new LinkedList<>();

		for (TreeItem<PortfolioAccountDistribution> portfo : getSelectedItems(getAccDisModel()
				.getRoot())) {

			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portfo)) {
				for (TreeItem<PortfolioAccountDistribution> secAcc : getNoZeroItems(acc)) {
					String fundAccId = acc.getValue().getAcc().getExtAccntId();
					String secAccId = secAcc.getValue().getSecAcc()
							.getExtSecAccntId();

					CcsSingleEntrust en = createEntrust(fundAccId, secAccId);
					// Reverse repos use the side codes 'G' and 'F'; other securities use '1' and
					// '2', chosen by the buy flag.
					if (isReverseRepo()) {
						en.setSide(buy.get() ? 'G' : 'F');
					} else {
						en.setSide(buy.get() ? '1' : '2');
					}
					en.setFundAccount(acc.getValue().getAcc());
					en.setSecAccount(secAcc.getValue().getSecAcc());
					en.setInvestorId(acc.getValue().getAcc().getInvestId());
					en.setInvestorSecId(secAcc.getValue().getSecAcc()
							.getInverstorSecId());
					en.setQuantity(secAcc.getValue().getCount());
					en.setMarket(mktItem.getRefItem().getMarket());
					en.setSecType(mktItem.getRefItem().getType());
					en.setPrice(getPrice());
					en.setCanSell(secAcc.getValue().getCanSell());

					// The limit choice gives order type '2' with the ticket price; any other
					// choice gives type '1', and its tif and depth come from the code below.
					if (getPriceStg().getRaw().equals("50")) {// 限价
						en.setOrderType('2');
						en.setPrice(getPrice());
					} else {// 市价
						en.setOrderType('1');
						// An unknown code leaves tif and depth at whatever createEntrust set.
						switch (getPriceStg().getRaw()) {
						case "SH1":
							en.setTif('0');
							en.setMaxLevels(5);
							break;
						case "SH2":
							en.setTif('3');
							en.setMaxLevels(5);
							break;
						case "SH3":
							en.setTif('0');
							en.setMaxLevels(1);
							break;
						case "SH4":
							en.setTif('0');
							en.setMaxLevels(0);
							break;
						case "SZ1":
							en.setTif('0');
							en.setMaxLevels(1);
							break;
						case "SZ2":
							en.setTif('0');
							en.setMaxLevels(0);
							break;
						case "SZ3":
							en.setTif('3');
							en.setMaxLevels(0);
							break;
						case "SZ4":
							en.setTif('3');
							en.setMaxLevels(5);
							break;
						case "SZ5":
							en.setTif('4');
							en.setMaxLevels(0);
							break;
						default:
							break;
						}
					}
					en.setSec(mktItem.getRefItem().getCode());
					en.setSecName(mktItem.getRefItem().getName());
					// The app ID is also chosen by whether the security is a reverse repo.
					en.setAppID(isReverseRepo() ? "110" : "010");

					// Only sub fund and sub security accounts can carry the portfolio and
					// sub-account IDs; any other pair throws and discards the entrusts already
					// built.
					if (acc.getValue().getAcc() instanceof CcsSubFundAccount
							&& secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount) {
						CcsSubFundAccount subFundAcc = CcsSubFundAccount.class
								.cast(acc.getValue().getAcc());
						CcsSubSecAccount subSecAcc = CcsSubSecAccount.class
								.cast(secAcc.getValue().getSecAcc());

						en.setPortfolioId(portfo.getValue().getPortfolio()
								.getId());
						en.setPortfolioName(portfo.getValue().getPortfolio()
								.getName());
						en.setSubAccntId(subFundAcc.getSubAccntId());
						en.setSubSecAccntId(subSecAcc.getSubSecAccntId());
						// 检查是否需要拆单
						if (isAutoSlice()) {
                                                        // The split model is given the current security
                                                        // before splitting, so each piece uses its trading
                                                        // rules.
                                                        entrustSplit.setRefItem(getValidRef());
							List<CcsSingleEntrust> splitList = entrustSplit
									.split(en, getSliceSize());
							enList.addAll(splitList);
						} else {
							enList.add(en);
						}

					} else {
						throw new MException(1, "账号错误");
					}
				}
			}
		}
		return enList;
	}

	public void getSelectedSecAcc() {

	}

	/*
	 * ============getset访问方法============
	 */

	/***
	 * 分配策略
	 * 
	 * @return
	 */
	public final ObjectProperty<MxNode> distStgProperty() {
		return distStg;
	}

	public final MxNode getDistStg() {
		return distStgProperty().get();
	}

	public final void setDistStg(MxNode distStg) {
		distStgProperty().set(distStg);
	}

	public String getDirection() {
		return isBuy() ? "买入" : "卖出";
	}

	public boolean isLimitPrice() {
		// Integer.toString('2') gives "50", the code point of the char '2', so this matches the
		// limit choice "50" used elsewhere.
		return getPriceStg().is(Integer.toString('2'));
	}

	public String getLimitOrMarket() {
		return isLimitPrice() ? "限价" : "市价";
	}

	/**
	 * 交易类型属性
	 * 
	 * @return 交易类型属性
	 */
	public final StringProperty tradeTypeProperty() {
		return tradeType;
	}

	/**
	 * 返回当前交易类型
	 * 
	 * @return 当前交易类型
	 */
	public final String getTradeType() {
		return tradeTypeProperty().get();
	}

	/**
	 * 设置当前交易类型
	 * 
	 * @param tradeType
	 *            交易类型
	 */
	public final void setTradeType(String tradeType) {
		tradeTypeProperty().set(tradeType);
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
		// A missing ref or an empty type is invalid; trade type "CCS" accepts any type, and any
		// other trade type must equal the security's type.
		if (mktItem.getRefItem() == null) {
			return false;
		}
		if (mktItem.getRefItem().getType().isEmpty()) {
			return false;
		}

		if (getTradeType().equals("CCS")) {
			return true;
		}

		if (!mktItem.getRefItem().getType().equals(getTradeType())) {
			return false;
		}

		return true;
	}

	public RefItem getValidRef() {
		// Returns null in exactly the cases where isValidRef returns false, and the item itself
		// otherwise.
		RefItem item = mktItem.getRefItem();
		if (item == null || item.getType().isEmpty()) {
			return null;
		}

		if (getTradeType().equals("CCS")) {
			return item;
		}

		if (!item.getType().equals(getTradeType())) {
			return null;
		}

		return item;
	}

	private int getUnit() {
		return getAccDisModel().getUnit();
	}

	private int getCvt() {
		return getAccDisModel().getUnitConvert();
	}

	private void setCvt() {
		// The factor is 10 only for Shanghai bonds and repos, and 1 for everything else.
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	public boolean isSHbond() {

                if(!isValidRef()){
                        return false;
                }
                
		if (isBond()
				&& mktItem.getRefItem().getMarket().equals("XSHG")) {
			return true;
		}

		return false;
	}

	public boolean isBond() {

		if (!isValidRef()) {
			return false;
		}

		// Repos count as bonds here, so they also get the bond price choices and the Shanghai
		// convert factor.
		if (!getValidRef().getType().equals("BOND")
				&& !getValidRef().getType().equals("REPO")) {
			return false;
		}
		return true;
	}

	public boolean isReverseRepo() {
		if (!isValidRef()) {
			return false;
		}

		if (getValidRef().getType().equals("REPO")) {
			return true;
		}

		return false;
	}

	public boolean isStock() {
		if (!isValidRef()) {
			return false;
		}

		if (getValidRef().getType().equals("STOCK")) {
			return true;
		}

		return false;
	}

	public boolean isFund() {
		if (!isValidRef()) {
			return false;
		}

		if (getValidRef().getType().equals("FUND")) {
			return true;
		}

		return false;
	}

	/**
	 * 返回是否可以重新计算委托数量
	 */
	private boolean setCaledCount() {
		// Named like a setter, but only reports whether the current quantity strategy lets the
		// allocated total replace the entered quantity.
		if (getCountStg().getRaw().equals("4")
				|| getCountStg().getRaw().equals("3")
				|| getCountStg().getRaw().equals("2")) {
			return true;
		}
		return false;

	}

	/**
	 * 买卖切换
	 */
	private void onBsChange() {
		// The quantity-strategy choices are rebuilt first, so a "3" or "4" that does not fit the
		// new side is remapped before prices are reset.
		MxNode nodeCountStg = getCountStg();
		if (isBuy()) {
			countStgBuy(nodeCountStg);
		} else {
			countStgSell(nodeCountStg);
		}

		// Same rule as onPriceStgChange: a market order's price follows the new side's limit
		// price.
		if (!(isLimitPrice() || !isValidRef())) {
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem
					.getDownLimitPrice());
		}
		// Filtering runs last, after the price and strategies have changed for the new side.
		filterAcc();
	}

	/**
	 * 更改委托方式条目，删除非<code>raw</code>的其他条目
	 * 
	 * @param rowNode
	 * @param raw
	 */
	public void removeOthers(MxNode rowNode, String raw) {
		// The iterator's remove lets children be deleted while they are walked; a node with no
		// child of that raw value is left empty.
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}

	/*
	 * =======访问方法=======
	 */
	/**
	 * 创建证券委托
	 * 
	 * @param acc
	 *            资金账号
	 * @param secAcc
	 *            证券账号
	 * @return 返回证券委托单
	 */
	public CcsSingleEntrust createEntrust(String acc, String secAcc) {
		// Both IDs are the external account numbers read from the tree rows.
		return ef.createCcsSingle(acc, secAcc);
	}

	/**
	 * 帐户分配模型
	 * 
	 * @return 帐户分配模型
	 */
	public PortfolioDistributionModel getAccDisModel() {
		return distModel;
	}

	/**
	 * 证券代码
	 * 
	 * @return 证券代码
	 */
	public final StringProperty securityProperty() {
		return security;
	}

	public final String getSecurity() {
		return securityProperty().get();
	}

	public final void setSecurity(String security) {
		securityProperty().set(security);
	}

	/**
	 * 证券名称
	 * 
	 * @return 证券名称
	 */
	public final StringProperty nameProperty() {
		return name;
	}

	public final String getName() {
		return nameProperty().get();
	}

	public final void setName(String name) {
		nameProperty().set(name);
	}

	/**
	 * 委托买卖方向
	 * 
	 * @return 委托买卖方向
	 */
	public BooleanProperty buyProperty() {
		return buy;
	}

	public boolean isBuy() {
		return buyProperty().get();
	}

	public void setBuy(boolean buy) {
		buyProperty().set(buy);
	}

	/**
	 * 委托价格
	 * 
	 * @return 委托价格
	 */
	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	/**
	 * 市价限价策略
	 * 
	 * @return 市价委托策略
	 */
	public ObjectProperty<MxNode> priceStgProperty() {
		return priceStg;
	}

	public MxNode getPriceStg() {
		return priceStgProperty().get();
	}

	public void setPriceStg(MxNode priceStg) {
		priceStgProperty().set(priceStg);
	}

	/**
	 * 证券委托数量
	 * 
	 * @return 证券委托数量
	 */
	public LongProperty countProperty() {
		return count;
	}

	public long getCount() {
		return countProperty().get();
	}

	public void setCount(long count) {
		countProperty().set(count);
	}

	/**
	 * 证券数量委托策略
	 * 
	 * @return 证券数量委托策略
	 */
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
	 * 自动拆单
	 * 
	 * @return 是否自动拆单
	 */
	public boolean isAutoSlice() {
		return autoSlice;
	}

	public void setAutoSlice(boolean autoSlice) {
		this.autoSlice = autoSlice;
	}

	public long getSliceSize() {
		return sliceSize;
	}

	public void setSliceSize(long sliceSize) {
		this.sliceSize = sliceSize;
	}

	public void setPstAcct(String secAcc, String mkt) {
		// Clears every selection in the distribution model.
		getAccDisModel().clearSelect();
	}

	public void clearCount(TreeItem<PortfolioAccountDistribution> parent) {
		// Zeroes the counts of the parent's children and grandchildren, two levels below the given
		// item.
		parent.getChildren().forEach(each -> {
			each.getValue().setCount(0);
			for (TreeItem<PortfolioAccountDistribution> sub : each.getChildren()) {
				if (sub != null)
					sub.getValue().setCount(0);
			}

		});
	}

	public Boolean isCountValid() {
		return countValid;
	}

	public boolean SelectedNumValid() {
		// True once any selected security account is found under a selected fund account of a
		// selected portfolio.
		boolean flag = false;

		for (TreeItem<PortfolioAccountDistribution> item : getAccDisModel().getRoot().getChildren()
			.filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<PortfolioAccountDistribution> subItem : item
					.getChildren().filtered(pd -> pd.getValue().isSelected())) {
				for (TreeItem<PortfolioAccountDistribution> secItem : subItem
						.getChildren()) {
					if (secItem.getValue().isSelected()) {

						flag = true;
						break;
					}
				}

			}

		}
		return flag;
	}

	public List<PortfolioAccountDistribution> validSecAcc() {
		// Collects the selected non-zero security accounts in tree order and sums their counts:
		// counts 300 and 0 give a list of one and a sum of 300; if every count is 0, countValid
		// becomes false.
		List<PortfolioAccountDistribution> list = new LinkedList<>();
		int count = 0;
		countValid = true;
		for (TreeItem<PortfolioAccountDistribution> portfo : getAccDisModel()
				.getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<PortfolioAccountDistribution> acc : portfo
					.getChildren()
					.filtered(ad -> ad.getValue().isSelected())) {
				for (TreeItem<PortfolioAccountDistribution> sec : acc
						.getChildren()
						.filtered(ad -> ad.getValue().isSelected())) {
					if (sec.getValue().getCount() != 0) {
						list.add(sec.getValue());
						count += sec.getValue().getCount();
					}

				}
			}
		}
		if (count == 0)
			countValid = false;
		return list;
	}

}
