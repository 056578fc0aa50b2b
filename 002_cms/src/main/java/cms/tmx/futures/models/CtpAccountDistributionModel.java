/*
 * Builds the list of futures fund accounts offered for an order, filters it to the accounts that
 * can trade the current contract, and splits a total lot count across the selected accounts.
 * createTableList turns the account map into CtpAccountDistribution rows and wires selection and
 * weight changes to a recount; filterAcc then narrows the displayed list by exchange and hedge
 * type and fills position, can-open and count figures. Listeners set in init recompute when price,
 * hedge type, fund list, positions, total count or strategy change. accList keeps every row and
 * accMxList only the displayed ones; until setRefItem supplies a contract, contract-specific
 * filtering and figures are skipped.
 */
package cms.tmx.futures.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.CtpPositionModel;
import cms.tmx.utils.MathUtils;

import cmx.tmx.data.IContractService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 占比/分配数量模式
 */
@Creatable
public class CtpAccountDistributionModel extends MxModel {
	public static final String INSTANCE_NAME = "account.distribution.model";

	@Inject
	private CtpAccountMap accMng;

	@Inject
	private IFundAccountService fundAccMng;

	@Inject
	private MObjFactory of;

	@Inject
	protected CtpPositionModel posModel;

	@Inject
	private ExecutorService exe;

	@Inject
	private IContractService contractService;
	/**
	 * accList holds every account row; accMxList holds the subset shown after filterAcc, and both
	 * are replaced on each createTableList.
	 */
	private MxList<CtpAccountDistribution> accMxList = new MxList<CtpAccountDistribution>();
	private List<CtpAccountDistribution> accList = new LinkedList<CtpAccountDistribution>();

	/**
	 * Fund account to its sub-accounts; filterAcc and getSecAcc look up each row's account here,
	 * so rows must come from this map.
	 */
	private Map<CtpFundAccount, List<SecAccount>> mapAccount;

	private CtpRefItem ctpRefItem;
	private StringProperty security = new SimpleStringProperty("");
	/**
	 * 是否指定多账号交易
	 */
	private BooleanProperty multiAccount = new SimpleBooleanProperty(true);
	/**
	 * 手数
	 */
	private StringProperty countStg = new SimpleStringProperty("");
	/**
	 * 占比
	 */
	private StringProperty distStg = new SimpleStringProperty("");

	private DoubleProperty percent = new SimpleDoubleProperty();

	private DoubleProperty money = new SimpleDoubleProperty();

	private DoubleProperty price = new SimpleDoubleProperty();
	private IntegerProperty unit = new SimpleIntegerProperty(1);
	private StringProperty hedgeType = new SimpleStringProperty("");
	/**
	 * 持仓权限
	 */
	private BooleanProperty permission = new SimpleBooleanProperty(true);

	/**
	 * Total lots to distribute; changing it reruns the allocation through the listener added in
	 * init.
	 */
	private IntegerProperty count = new SimpleIntegerProperty(0);

	/**
	 * Initial selection state given to every row created by createTableList.
	 */
	private boolean selected = false;
	@Inject
	protected MScheduler sdFullQuery;

	private static final int FULL_QUERY_INTERVAL = 3000;

	/**
	 * The margin-rate query interval must be set before createTableList schedules it. The fund and
	 * position listeners are wrapped weakly, but the fields fundListLst and lstnPosition keep them
	 * reachable for as long as this model lives. The first position query runs on the executor,
	 * not the calling thread.
	 */
	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		price.addListener((InvalidationListener) ob -> onPriceChange());

		hedgeType.addListener((InvalidationListener) ob -> onHedgeChange());

		fundAccMng.changedProperty().addListener(new WeakInvalidationListener(fundListLst));

		posModel.changedProperty().addListener(new WeakInvalidationListener(lstnPosition));
		queryPostition();

		count.addListener((InvalidationListener) ob -> calCount());
		distStgProperty().addListener((InvalidationListener) ob -> calCount());
	}

	public synchronized void create() throws MException {
		createTableList();
	}

	/**
	 * Position updates can arrive off the FX thread, so refiltering is posted to the FX
	 * application thread.
	 */
	protected InvalidationListener lstnPosition = ob -> Platform.runLater(this::filterAcc);

	protected Map<CtpFundAccount, List<SecAccount>> getAccountMap() throws MException {
		return accMng.getAccountMap();
	}

	/**
	 * Each row starts with the model's selected flag, and any later selection or weight change on
	 * a row triggers calCount. After filtering, a margin-rate query per account is scheduled on
	 * sdFullQuery; an MException logs the error and stops the loop, so later accounts are not
	 * queried in that run.
	 */
	protected void createTableList() throws MException {
		accMxList = new MxList<CtpAccountDistribution>();
		accList = new LinkedList<CtpAccountDistribution>();

		mapAccount = getAccountMap();
		if (mapAccount == null)
			return;
		for (FundAccount acc : mapAccount.keySet()) {
			CtpFundAccount fda = CtpFundAccount.class.cast(acc);
			CtpAccountDistribution ad = of.create(CtpAccountDistribution.class);
			ad.setCtpAcc(fda);
			ad.setSelected(isSelected());
			ad.selectedProperty().addListener((InvalidationListener) ob -> onAccSelectChange());
			ad.weightProperty().addListener((InvalidationListener) ob -> calCount());
			accList.add(ad);
		}
		accMxList.update(accList);
		filterAcc();

		// 保证金率查询
		sdFullQuery.schedule(event -> {
			try {
				for (CtpAccountDistribution acc : accList) {
					CtpFundAccount ctpAcc = acc.getCtpAcc();
					contractService.query(ctpAcc.getMarketGrp(), "", "", ctpAcc.getBrokerId(), ctpAcc.getInvestId());
				}
			} catch (MException ex) {
				logger.error("查询期货合约信息保证金率失败：" + ex.getMessage(), ex);
			}
		});
	}

	public void onPriceChange() {
		calCanOpen();
	}

	private void onHedgeChange() {
		filterAcc();
	}

	/**
	 * Order matters: position figures are cleared first, funds are refreshed so the can-open
	 * calculation uses current available funds, and positions are requeried last.
	 */
	public void refreshAll() {
		clearLongShort();
		refreshFunds();
		calCanOpen();
		refreshPosition();
	}

	/**
	 * 按当前合约过滤可交易账户
	 */
	public void filterAcc() {
		// Without a contract, rows with at least one sub-account are shown, while permission
		// reflects whether any rows exist at all.
		clearLongShort();
		clearCount();
		if (ctpRefItem == null) {
			accMxList.update(
					FXCollections.observableList(accList).filtered(pd -> mapAccount.get(pd.getCtpAcc()).size() != 0));
			setPermission(accList.size() != 0);
			return;
		}

		// A row stays only if its invest markets contain the contract's exchange and getSecAcc
		// finds a sub-account for that exchange and hedge type. With the default empty hedge type
		// getSecAcc returns null, so every row is removed and permission becomes false.
		String exchange = ctpRefItem.getMarket();
		List<CtpAccountDistribution> newList = new LinkedList<CtpAccountDistribution>();
		newList.addAll(accList);
		for (CtpAccountDistribution accDis : accList) {
			// 交易权限
			if (accDis.getCtpAcc().getInvestmarkets().indexOf(exchange) < 0) {
				newList.remove(accDis);
				continue;
			}

			// 所有有匹配该交易所且满足套保类型的特定持仓账户
			if (getSecAcc(accDis.getCtpAcc(), exchange) == null) {
				newList.remove(accDis);
			}
		}
		newList.forEach(each -> {
			calPosition(each);
		});
		accMxList.update(newList);
		setPermission(newList.size() != 0);
		calCanOpen();
		calCount();
	}

	/**
	 * Returns the first CtpSecAccount on the exchange whose flag matches the hedge type "1", "2",
	 * "4" or "8"; any other hedge type matches nothing. Scanning ends at the first sub-account
	 * that is not a CtpSecAccount.
	 */
	public CtpSecAccount getSecAcc(CtpFundAccount account, String exchange) {
		for (SecAccount sec : mapAccount.get(account)) {
			if (!(sec instanceof CtpSecAccount))
				break;
			CtpSecAccount ctpSecAcc = CtpSecAccount.class.cast(sec);
			if (!ctpSecAcc.getExchange().getRaw().equals(exchange))
				continue;

			switch (getHedgeType()) {
			case "1":
				if (!ctpSecAcc.isHedgeOne())
					continue;
				return ctpSecAcc;
			case "2":
				if (!ctpSecAcc.isHedgeTwo())
					continue;
				return ctpSecAcc;
			case "4":
				if (!ctpSecAcc.isHedgeFour())
					continue;
				return ctpSecAcc;
			case "8":
				if (!ctpSecAcc.isHedgeEight())
					continue;
				return ctpSecAcc;
			}
		}

		return null;
	}

	/**
	 * 清除所有选择
	 */
	public void clearSelect() {
		if (accMxList != null)
			accMxList.getList().forEach(each -> each.setSelected(false));
	}

	/**
	 * Selects each displayed row whose fund account has a sub-account with the given id on the
	 * given exchange; after the first match the remaining sub-accounts of that fund account are
	 * skipped.
	 */
	public void selectSecAcc(String secAcc, String mkt) {
		if (mapAccount == null)
			return;
		mapAccount.keySet().forEach(each -> {
			for (SecAccount sub : mapAccount.get(each)) {
				if (sub.getExtSecAccntId().equals(secAcc) && sub.getExchange().getRaw().equals(mkt)) {
					accMxList.getList().forEach(accEach -> {
						if (accEach.getCtpAcc().getExtAccntId().equals(each.getExtAccntId())) {
							accEach.setSelected(true);
						}
					});
					break;
				}
			}
		});
	}

	private void refreshPosition() {
		posModel.query();
		accMxList.getList().forEach(each -> {
			calPosition(each);
		});
	}

	private void queryPostition() {
		exe.execute(() -> {
			posModel.query();
		});
	}

	/**
	 * Only positions whose hedge flag equals the current hedge type count; direction "1" fills the
	 * long figures and "2" the short ones. If several positions share a direction, the last one's
	 * values remain. Nothing is reset here; callers such as filterAcc clear first.
	 */
	private void calPosition(CtpAccountDistribution accDis) {
		if (ctpRefItem == null)
			return;
		ObservableList<CtpPosition> positionList = posModel.getPositionList(
				this.getSecAcc(accDis.getCtpAcc(), ctpRefItem.getMarket()), this.getSecurity());
		positionList = positionList.filtered(pb -> pb.getHedgeFlag().getRaw().equals(getHedgeType()));
		positionList.forEach(each -> {
			if (each.getPosiDirection().getRaw().equals("1")) {
				accDis.setCanCloseLong(each.getCanClose());
				accDis.setCanCloseTdLong(each.getCanCloseTdLong());
				accDis.setCanCloseYdLong(each.getCanCloseYdLong());
			} else if (each.getPosiDirection().getRaw().equals("2")) {
				accDis.setCanCloseShort(each.getCanClose());
				accDis.setCanCloseTdShort(each.getCanCloseTdShort());
				accDis.setCanCloseYdShort(each.getCanCloseYdShort());
			}
		});
	}

	/**
	 * 计算可开
	 */
	private void calCanOpen() {
		// Runs over all rows, not only displayed ones. Lots = available / (price × underlying
		// multiple × volume multiple × margin ratio), rounded down. For example, available 100000,
		// price 4000, multiples 1 and 10, ratio 0.1 gives 100000 / 4000 = 25 lots. A missing
		// contract or zero price sets 0; a non-positive multiple, ratio or price skips the row,
		// leaving the 0 from clearCanOpen.
		clearCanOpen();
		if (ctpRefItem == null)
			return;
		for (CtpAccountDistribution item : accList) {
			CtpContract con = contractService.getContract("FUTURES", ctpRefItem.getMarket(), ctpRefItem.getCode(),
					item.getCtpAcc().getBrokerId(), item.getCtpAcc().getInvestId());

			if (con == null || getPrice() == 0) {
				item.setLongCount(0);
				item.setShortCount(0);
				continue;
			}

			if (!(con.getUnderlyingMultiple() > 0 && con.getLongMarginRatio() > 0 && con.getShortMarginRatio() > 0
					&& getPrice() > 0)) {
				continue;
			}

			BigDecimal available = new BigDecimal(item.getCtpAcc().getAvailable());
			BigDecimal longCon = available
					.divide(
							new BigDecimal(getPrice())
									.multiply(new BigDecimal(con.getUnderlyingMultiple().doubleValue()))
									.multiply(new BigDecimal(con.getVolumeMultiple().doubleValue()))
									.multiply(new BigDecimal(con.getLongMarginRatio())),
							0, RoundingMode.DOWN);
			BigDecimal shortCon = available
					.divide(
							new BigDecimal(getPrice())
									.multiply(new BigDecimal(con.getUnderlyingMultiple().doubleValue()))
									.multiply(new BigDecimal(con.getVolumeMultiple().doubleValue()))
									.multiply(new BigDecimal(con.getShortMarginRatio())),
							0, RoundingMode.DOWN);
			item.setLongCount(longCon.longValue());
			item.setShortCount(shortCon.longValue());
		}
	}

	private void clearCanOpen() {
		for (CtpAccountDistribution acc : accList) {
			acc.setLongCount(0L);
			acc.setShortCount(0L);
		}
	}

	/**
	 * Also zeroes the can-open counts, so callers that need them must run calCanOpen afterwards.
	 */
	private void clearLongShort() {
		for (CtpAccountDistribution acc : accList) {
			acc.setCanCloseLong(0L);
			acc.setCanCloseShort(0L);
			acc.setCanCloseTdLong(0L);
			acc.setCanCloseYdLong(0L);
			acc.setCanCloseTdShort(0L);
			acc.setCanCloseYdShort(0L);
			acc.setLongCount(0L);
			acc.setShortCount(0L);
		}
	}

	/**
	 * 证券信息
	 */
	public void setRefItem(CtpRefItem item) {
		ctpRefItem = item;
	}

	/**
	 * 选择交易账号变化，重新计算分配数量
	 */
	private void onAccSelectChange() {
		calCount();
	}

	public final BooleanProperty multiAccountProperty() {
		return this.multiAccount;
	}

	public final boolean isMultiAccount() {
		return this.multiAccountProperty().get();
	}

	public final void setMultiAccount(final boolean multiAccount) {
		this.multiAccountProperty().set(multiAccount);
	}

	public final StringProperty distStgProperty() {
		return this.distStg;
	}

	public final java.lang.String getDistStg() {
		return this.distStgProperty().get();
	}

	public final void setDistStg(final java.lang.String distStg) {
		this.distStgProperty().set(distStg);
	}

	public final StringProperty countStgProperty() {
		return this.countStg;
	}

	public final java.lang.String getCountStg() {
		return this.countStgProperty().get();
	}

	public final void setCountStg(final java.lang.String countStg) {
		this.countStgProperty().set(countStg);
	}

	public final DoubleProperty moneyProperty() {
		return this.money;
	}

	public final double getMoney() {
		return this.moneyProperty().get();
	}

	public final void setMoney(final double money) {
		this.moneyProperty().set(money);
	}

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final IntegerProperty unitProperty() {
		return this.unit;
	}

	public final int getUnit() {
		return this.unitProperty().get();
	}

	public final void setUnit(final int unit) {
		this.unitProperty().set(unit);
	}

	public final DoubleProperty percentProperty() {
		return this.percent;
	}

	public final double getPercent() {
		return this.percentProperty().get();
	}

	public final void setPercent(final double percent) {
		this.percentProperty().set(percent);
	}

	public final MxList<CtpAccountDistribution> accMxListProperty() {
		return this.accMxList;
	}

	public final ObservableList<CtpAccountDistribution> getAccList() {
		return this.accMxListProperty().getList();
	}

	/**
	 * Invest ids of the displayed rows only, in display order.
	 */
	public List<String> getFundAccList() {
		List<String> returnList = new ArrayList<String>();
		getAccList().forEach(each -> {
			returnList.add(each.getCtpAcc().getInvestId());
		});
		return returnList;
	}

	/**
	 * Searches only displayed rows and returns the first with that invest id, or null.
	 */
	public CtpAccountDistribution getFundAcc(String investorId) {
		for (CtpAccountDistribution each : getAccList()) {
			if (each.getCtpAcc().getInvestId().equals(investorId))
				return each;
		}
		return null;
	}

	public final StringProperty hedgeTypeProperty() {
		return this.hedgeType;
	}

	public final java.lang.String getHedgeType() {
		return this.hedgeTypeProperty().get();
	}

	public final void setHedgeType(final java.lang.String hedgeType) {
		this.hedgeTypeProperty().set(hedgeType);
	}

	public final BooleanProperty permissionProperty() {
		return this.permission;
	}

	public final boolean isPermission() {
		return this.permissionProperty().get();
	}

	public final void setPermission(final boolean permission) {
		this.permissionProperty().set(permission);
	}

	public final StringProperty securityProperty() {
		return this.security;
	}

	public final java.lang.String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(final java.lang.String security) {
		this.securityProperty().set(security);
	}

	public void refreshFunds() {
		fundAccMng.queryFundAccountList();

		accList.forEach(each -> {
			updateFund(each.getCtpAcc());
		});
	}

	/**
	 * Finds rows with the same external id, fetches a fresh FUTURES fund account and copies it
	 * into the row's existing account object; the return inside the lambda skips only that row
	 * when no account is found.
	 */
	public void updateFund(CtpFundAccount praAcc) {
		accList.forEach(each -> {
			if (each.getCtpAcc().getExtAccntId().equals(praAcc.getExtAccntId())) {
				FundAccount acc = fundAccMng.getFundAccount(praAcc.getExtAccntId(), "FUTURES");
				if (acc == null)
					return;

				if (acc instanceof CtpFundAccount) {
					each.getCtpAcc().update(CtpFundAccount.class.cast(acc));
				}
			}
		});

	}

	/**
	 * Exceptions from a fund refresh are logged here and not passed on to the property that fired.
	 */
	private InvalidationListener fundListLst = ob -> {
		try {
			onFundChange();
		} catch (Exception ex) {
			logger.error("交易面板中期货账号刷新出错", ex);
		}
	};

	public void onFundChange() {
		accMxList.getList().forEach(acc -> {
			updateFund(acc.getCtpAcc());
		});
		calCanOpen();

	}

	/**
	 * 计算下单数量
	 */
	private void calCount() {
		calByCount(getCount());
	}

	private long calByCount(long totalCount) {
		long countSum = 0;
		countSum = doQuantityAllocate(totalCount);

		return countSum;
	}

	/**
	 * 按分配策略把总数量分配到已选账户，最后一个账户取余量
	 */
	private long doQuantityAllocate(long pTotal) {
		clearCount();
		int totalWeight = 0;
		long totalCount = pTotal;
		int countAcc = accMxList.getList().filtered(ad1 -> ad1.isSelected()).size();
		// 基准权重 100 基础于int 所以不使用double
		for (CtpAccountDistribution ad : accMxList.getList().filtered(ad1 -> ad1.isSelected())) {
			totalWeight += 100 * ad.getWeight();
		}

		long assigned = 0;
		for (Iterator<CtpAccountDistribution> it = accMxList.getList().filtered(ad1 -> ad1.isSelected())
				.iterator(); it.hasNext();) {
			CtpAccountDistribution ad = it.next();
			if (!it.hasNext()) { // 最后一条数据直接配置数量
				long count = MathUtils.calCount(totalCount - assigned, 1);
				ad.setCount(count);
				assigned += count;
				break;
			}
			long target = 0;
			if (getDistStg().equals("1"))
				target = totalCount / countAcc;
			else if (getDistStg().equals("2"))
				target = totalCount * ad.getWeight() * 100 / totalWeight;

			long count = MathUtils.calCount(target, getUnit());
			assigned += count;
			ad.setCount(count);
		}

		return assigned;
	}

	public void clearCount() {
		for (CtpAccountDistribution acc : accList) {
			acc.setCount(0);
		}
	}

	public final IntegerProperty countProperty() {
		return this.count;
	}

	public final int getCount() {
		return this.countProperty().get();
	}

	public final void setCount(final int count) {
		this.countProperty().set(count);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
