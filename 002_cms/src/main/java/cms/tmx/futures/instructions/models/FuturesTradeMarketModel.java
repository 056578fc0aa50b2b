/*
 * Backs a futures order form with JavaFX properties for the account, security, price, quantity and
 * the option nodes that pick price type, price level and offset flag. init builds those option
 * nodes and registers listeners, so a change of price type or level recomputes the price from the
 * order book levels of mktItem. onSecChange binds mktItem to the current futures reference item.
 * getMarketPreOrderList then turns the form into a list of entrusts, split by splitCount, each
 * carrying a margin-based amount, and stores that list for submit, which sends all of them in
 * parallel and waits for every result.
 */
package cms.tmx.futures.instructions.models;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.futures.entrust.EntrustFactory;
import cms.tmx.futures.models.CtpEntrustSplitModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IContractService;
import cmx.tmx.data.IMarketDataMng;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FuturesTradeMarketModel {

	// fund acct
	private StringProperty fundAcct = new SimpleStringProperty("");
	// code or name
	private StringProperty security = new SimpleStringProperty("");
	private ObjectProperty<MarketItem> item = new SimpleObjectProperty<MarketItem>();

	// display name
	private StringProperty name = new SimpleStringProperty("");
	// order price
	private DoubleProperty price = new SimpleDoubleProperty();
	// order count
	private LongProperty count = new SimpleLongProperty();
	// order amt
	private DoubleProperty money = new SimpleDoubleProperty();

	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
	/**
	 * Parsed with Integer.parseInt for each entrust, and compared as a string with each security
	 * account's hedge flag in getExtSecAcc, so it must hold an integer in text form.
	 */
	private String hedgeType = "1";

	private ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<>();
	// max quantity of a single order when splitting
	private int splitCount = 39;
	/**
	 * When false, getMarketPreOrderList puts the whole count into a single entrust regardless of
	 * splitCount.
	 */
	private boolean enableSplit = true;
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();
	/**
	 * Holds the order book levels and prices that getHandicapPrice reads and the ref item that
	 * entrusts take their market, code and name from.
	 */
	private MarketItem mktItem;

	@Inject
	private IMarketDataMng mktMng;

	@Inject
	private EntrustFactory ef;

	private UserPreCtrlFutures preModel;

	private boolean closeToday;
	@Inject
	protected CtpEntrustSplitModel entrustSplit;
	@Inject
	protected IAccountService accountService;
	@Inject
	protected InstructionAccountModel instrAccModel;
	@Inject
	private InstructionModel instructionModel;

	/**
	 * Written only by getMarketPreOrderList and read by submit, so that method must run first;
	 * each new call replaces the list that submit will send.
	 */
	private List<FutureSingleEntrust> orderList;
	@Inject
	public CtpAccountMap accMng;
	@Inject
	private ExecutorService exe;
	@Inject
	private IContractService contractService;
	/**
	 * Set for each split entrust just before getAmt reads it; when the lookup gives null, getAmt
	 * returns 0.
	 */
	private CtpContract con;

	/**
	 * Each option node is set on its property before any listener is added, so building the
	 * defaults does not trigger a price recomputation.
	 */
	@PostConstruct
	public void init() {
		mktItem = mktMng.createItem(5);

		MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE, "50");
		initPriceType(node);
		setPriceStg(node);
		priceStg.addListener(ob -> {
			onPriceStgChange();
		});

		// Limited price type options are reduced to 2, 3 and 5.
		node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
		initPriceTypeLimit(node);
		setPriceTypeLimitedStg(node);

		node = MxNodeFactory.create("instr_handicap", "-1");
		initPriceTypeGear(node);
		setPriceTypeBidAskStg(node);
		priceTypeBidAskStg.addListener(ob -> {
			onPriceStgChange();
		});

		// Offset flag options are 70, 79 and 67, with 70 as the default; getAmt computes an amount
		// only for 79, 67 and 84.
		node = MxNodeFactory.createNew("position_effect", "70");
		ocFlag(node);
		setOcFlag(node);

		node = MxNodeFactory.create("futures_count_stg", "1");
		setCountStg(node);
	}

	public void onSecChange() {
		// getValidRef returns null when the current ref is not a futures CtpRefItem, so mktItem
		// can be cleared here and the name set empty.
		mktItem.setRefItem(getValidRef());

		mktMng.dye(mktItem);
		setName(isValidRef() ? getValidRef().getName() : "");
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	/***********************************************************************************************
	 * 基础信息变量
	 ***********************************************************************************************/

	public StringProperty securityProperty() {
		return this.security;
	}

	public String getSecurity() {
		return this.securityProperty().get();
	}

	public void setSecurity(final String security) {
		this.securityProperty().set(security);
	}

	public StringProperty nameProperty() {
		return this.name;
	}

	public String getName() {
		return this.nameProperty().get();
	}

	public void setName(final String name) {
		this.nameProperty().set(name);
	}

	public ObjectProperty<MarketItem> itemProperty() {
		return this.item;
	}

	public MarketItem getItem() {
		return this.itemProperty().get();
	}

	public void setItem(final MarketItem item) {
		this.itemProperty().set(item);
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

	public void execute(Instruction instruction) throws MException {
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, "");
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

	public ObjectProperty<MxNode> priceStgProperty() {
		return this.priceStg;
	}

	public MxNode getPriceStg() {
		return this.priceStgProperty().get();
	}

	public void setPriceStg(final MxNode priceStg) {
		this.priceStgProperty().set(priceStg);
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

	public ObjectProperty<MxNode> distStgProperty() {
		return this.distStg;
	}

	public MxNode getDistStg() {
		return this.distStgProperty().get();
	}

	public void setDistStg(final MxNode distStg) {
		this.distStgProperty().set(distStg);
	}

	public String getHedgeType() {
		return hedgeType;
	}

	public void setHedgeType(String hedgeType) {
		this.hedgeType = hedgeType;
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

	private void initPriceType(MxNode node) {
		// Leaves the price type choices at 50 (limit, see isLimitPrice) and 0 (bid/ask level, see
		// isBidAskPrice).
		removeOthers(node, "50");
		node.addNode("0");
	}

	private void initPriceTypeLimit(MxNode node) {
		removeOthers(node, "2");
		node.addNode("3");
		node.addNode("5");
	}

	private void initPriceTypeGear(MxNode node) {
		// Levels run from -5 to 5: negative values pick a sell level, positive values a buy level,
		// and 0 goes straight to the latest or close price in getHandicapPrice.
		node.removeOthers("-5");
		node.addNode("-4");
		node.addNode("-3");
		node.addNode("-2");
		node.addNode("-1");
		node.addNode("0");
		node.addNode("1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("4");
		node.addNode("5");
	}

	/**
	 * 判断是否使用买卖方
	 */
	public boolean isBidAskPrice() {
		return this.getPriceStg().is("0");
	}

	private void onPriceStgChange() {
		// Outside bid/ask mode getHandicapPrice returns 0, so switching to limit price resets the
		// price to 0.
		setPrice(getHandicapPrice());
	}

	/**
	 * 按设定的买卖档位取价格; 该档及以下档位均无价格时, 使用最新价, 最新价为0时使用收盘价.
	 */
	public double getHandicapPrice() {
		if (!isBidAskPrice())
			return 0;
		// The raw value must parse as an integer; a value outside -5..5 skips both loops and falls
		// through to the latest or close price.
		int raw = Integer.parseInt(this.getPriceTypeBidAskStg().getRaw());

		double price = 0;

		// buy price index
		if (raw > 0)
			while (price <= 0 && raw > 0 && raw <= 5) {
				price = mktItem.getBuyPrice(raw - 1);
				raw--;
			}

		// sell price index
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 5) {
				price = mktItem.getSellPrice(raw - 1);
				raw--;
			}
		}

		if (price <= 0) {
			price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		}

		return price;
	}

	/**
	 * 是否限价
	 */
	public boolean isLimitPrice() {
		return this.getPriceStg().is("50");
	}

	// 开平标志选项
	private void ocFlag(MxNode node) {
		node.removeOthersAndAddThis("70");
		node.addNode("79");
		node.addNode("67");
	}

	/**
	 * Each entrust is submitted on the executor and the latch blocks the caller until all of them
	 * have finished. Results are added in completion order, not in list order; an MException adds
	 * false, while any other exception adds nothing but still counts down in finally. An empty
	 * orderList returns an empty list at once.
	 */
	public synchronized ObservableList<Boolean> submit() throws Exception {
		ObservableList<Boolean> returnList = FxUtils.newList();
		CountDownLatch latch = new CountDownLatch(orderList.size());

		// single order submit
		for (FutureSingleEntrust en : orderList) {
			exe.execute(() -> {
				try {
					en.submit();
					synchronized (returnList) {
						returnList.add(true);
					}
				} catch (MException e) {
					synchronized (returnList) {
						returnList.add(false);
					}
				} finally {
					latch.countDown();
				}
			});
		}
		latch.await();
		return returnList;
	}

	/**
	 * Returns the first security account of the fund whose hedge flag, as a string, and exchange
	 * raw value match; a checked Exception is thrown when none match.
	 */
	public SecAccount getExtSecAcc(String fundAcct, String hedgeFlag, String market) throws Exception, MException {
		SecAccount secAcct = null;
		CtpFundAccount fund = accMng.getFundAcc(fundAcct);
		List<SecAccount> listSec = accMng.getAccountMap().get(fund);
		// get account by market and hedge flag
		for (SecAccount sec : listSec) {
			CtpSecAccount acc = (CtpSecAccount) sec;
			if (hedgeFlag.equals(String.valueOf(acc.getHedgeFlag()))
					&& acc.getExchange().getRaw().equals(market)) {
				secAcct = acc;
				break;
			}
		}
		if (secAcct == null) {
			throw new Exception("根据资金账号和投保标识未能找到证券账号");
		}

		return secAcct;
	}

	/**
	 * Splits the form count into entrusts of at most splitCount. Example: a count of 100 with
	 * splitCount 39 gives 39, 39 and 22, while a count of exactly 39 gives a single entrust. The
	 * do-while always yields at least one entrust, even when the count is 0.
	 */
	public List<FutureSingleEntrust> getMarketPreOrderList(boolean buy, String type, final String investorId)
			throws Exception, MException {
		List<FutureSingleEntrust> enList = new LinkedList<FutureSingleEntrust>();
		orderList = enList;
		long quantity = 0;

		long count = getCount();
		do {
			if (isEnableSplit() && count > splitCount) {
				quantity = splitCount;
				count -= splitCount;
			} else {
				quantity = count;
				count = 0;
			}

			// The fund and security account are looked up again on each pass, so a failed lookup
			// aborts the whole list.
			CtpFundAccount fund = accMng.getFundAcc(getFundAcct());
			CtpSecAccount secAcct = (CtpSecAccount) getExtSecAcc(getFundAcct(), getHedgeType(),
					getMI().getRefItem().getMarket());

			FutureSingleEntrust en = ef.createSingle(fund.getExtAccntId(), secAcct.getExtSecAccntId());
			en.setQuantity(quantity);
			en.setMarket(mktItem.getRefItem().getMarket());
			en.setMarketGrp(MarketUtils.getMarketGroup(en.getMarket()));
			en.setSecType("FUT");

			// Only price types 50 and 0 set an order type; any other value keeps the entrust's
			// default.
			if ("50".equals(getPriceStg().getRaw())) {
				en.setOrderType(50);
			} else if ("0".equals(getPriceStg().getRaw())) {
				en.setOrderType(0);
			}

			en.setPrice(getPrice());
			en.setSec(mktItem.getRefItem().getCode());
			en.setSecName(mktItem.getRefItem().getName());
			en.setHedgeFlag(Integer.parseInt(getHedgeType()));

			en.setBrokerId(fund.getBrokerId());
			en.setInvestorId(fund.getInvestId());
			en.setInvestorSecId(secAcct.getInverstorSecId());

			en.setSecAccount(secAcct);
			en.setFundAccount(fund);

			// A buy maps to side 49 and a sell to side 50.
			en.setSide(buy ? 49 : 50);

			// This replaces the cloned node that createSingle set with the model's own ocFlag
			// node, so every entrust in the list shares it.
			en.setOffsetFlag(getOcFlag());

			con = contractService.getContract("FUTURES", en.getMarket(),
					en.getSec(), en.getBrokerId(), en.getInvestorId());
			// con is refreshed on each pass, so the amount is always computed against the contract
			// for this entrust.
			en.setAmt(getAmt(getOcFlag(), getPrice(), quantity, buy));
			en.setShowCloseTip(false);
			enList.add(en);
		} while (count > 0);

		return enList;
	}

	// 按合约保证金率计算委托金额
	private double getAmt(MxNode ocFlag, double price, long quantity, boolean buy) {
		if (con == null)
			return 0;
		String offsetFlag = ocFlag.getRaw();
		if ("79".equals(offsetFlag)) {
			BigDecimal amt = new BigDecimal(price).multiply(new BigDecimal(quantity))
					.multiply(new BigDecimal(con.getUnderlyingMultiple().doubleValue()))
					.multiply(new BigDecimal(buy ? con.getLongMarginRatio() : con.getShortMarginRatio()))
					.multiply(new BigDecimal(con.getVolumeMultiple().doubleValue()))
					.setScale(getValidRef().getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		} else if ("67".equals(offsetFlag) || "84".equals(offsetFlag)) {
			BigDecimal amt = new BigDecimal(price).multiply(new BigDecimal(quantity))
					.multiply(new BigDecimal(con.getUnderlyingMultiple().doubleValue()))
					.multiply(new BigDecimal(con.getShortMarginRatio()))
					.multiply(new BigDecimal(con.getVolumeMultiple().doubleValue()))
					.setScale(getValidRef().getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		}
		return 0;
	}

	/**
	 * Unlike getValidRef, this checks only the type and not whether the item is a CtpRefItem.
	 */
	public boolean isValidRef() {
		if (mktItem.getRefItem() == null)
			return false;
		if (!mktItem.getRefItem().getType().equals("FUT"))
			return false;
		return true;
	}

	public void removeOthers(MxNode rowNode, String raw) {
		// Removal goes through the iterator, so the node list can change during the walk without a
		// ConcurrentModificationException; a list with no match ends up empty.
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw))
				it.remove();
		}
	}

	/**
	 * Returns null unless the current ref item is a CtpRefItem with type FUT.
	 */
	public CtpRefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if (item != null && item instanceof CtpRefItem
				&& item.getType().equals("FUT")) {
			return CtpRefItem.class.cast(item);
		}
		return null;
	}

	public UserPreCtrlFutures getPreModel() {
		return preModel;
	}

	public void setPreModel(UserPreCtrlFutures preModel) {
		this.preModel = preModel;
	}

	public boolean isCloseToday() {
		return closeToday;
	}

	public void setCloseToday(boolean closeToday) {
		this.closeToday = closeToday;
	}

	public final ObjectProperty<MxNode> priceTypeLimitedStgProperty() {
		return this.priceTypeLimitedStg;
	}

	public final MxNode getPriceTypeLimitedStg() {
		return this.priceTypeLimitedStgProperty().get();
	}

	public final void setPriceTypeLimitedStg(final MxNode priceTypeLimitedStg) {
		this.priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
	}

	public final ObjectProperty<MxNode> priceTypeBidAskStgProperty() {
		return this.priceTypeBidAskStg;
	}

	public final MxNode getPriceTypeBidAskStg() {
		return this.priceTypeBidAskStgProperty().get();
	}

	public final void setPriceTypeBidAskStg(final MxNode priceTypeBidAskStg) {
		this.priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
	}

	public InstructionModel getInstructionModel() {
		return instructionModel;
	}

	public void setInstructionModel(InstructionModel instructionModel) {
		this.instructionModel = instructionModel;
	}

	public final ObjectProperty<MxNode> ocFlagProperty() {
		return this.ocFlag;
	}

	public final MxNode getOcFlag() {
		return this.ocFlagProperty().get();
	}

	public final void setOcFlag(final MxNode ocFlag) {
		this.ocFlagProperty().set(ocFlag);
	}

	public final StringProperty fundAcctProperty() {
		return this.fundAcct;
	}

	public final String getFundAcct() {
		return this.fundAcctProperty().get();
	}

	public final void setFundAcct(final String fundAcct) {
		this.fundAcctProperty().set(fundAcct);
	}

	public int getSplitCount() {
		return splitCount;
	}

	public void setSplitCount(int splitCount) {
		this.splitCount = splitCount;
	}

	public boolean isEnableSplit() {
		return enableSplit;
	}

	public void setEnableSplit(boolean enableSplit) {
		this.enableSplit = enableSplit;
	}

}
