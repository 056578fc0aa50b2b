/*
 * Builds a three-level JavaFX tree of portfolios, their fund accounts and their securities
 * accounts, and works out how much of an order each node can buy or sell. create() links the
 * allocation and filter models to this model, starts a background position query, registers weak
 * listeners for position and portfolio changes, then builds the tree. Two maps back the tree:
 * mapPortFolioAcc links each portfolio node to its fund-account list, and mapAccSec links each
 * fund-account node to its securities-account list. Most calculations walk these maps rather than
 * the TreeItems. filterAcc recomputes capacities, applies the filter model and the securities
 * search, then calls changed(), which is deferred through the scheduler.
 */
package cms.tmx.portfolio.models;

import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.portfolio.uitls.PortfolioAccountDistTreeList;
import cms.tmx.query.current.models.CcsPortfPositionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.query.current.models.portfolio.HkwolunPortfPositionModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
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
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 投资组合 交易限制/ 交易价格/
 *
 */
@Creatable
public class PortfolioDistributionModel extends MxModel {

	/** 投资组合 */
	@Inject
	protected PortfolioAccountModel portfolioModel;

	/** 分配算法 */
	@Inject
	protected AllocateQuantityModel allocateModel;

	/** 过滤 */
	@Inject
	protected FilterAccountModel filterModel;

	/** 持仓 */
	@Inject
	private CcsPortfPositionModel posModel;

	/**
	 * Position source used instead of posModel while is_hkwolun is set; getPosModel chooses
	 * between the two on every call.
	 */
	@Inject
	private HkwolunPortfPositionModel hkPosModel;

	@Inject
	private IFundAccountService ifa;

	/**
	 * Runs position queries and account refreshes off the calling thread.
	 */
	@Inject
	private ExecutorService exe;

	/**
	 * Initial capacity of the two tree maps.
	 */
	private final int MAP_CAP = 100;

	/**
	 * Starting lot size held in unit, to which fundCanBuy rounds non-repo quantities down.
	 */
	private final int INIT_UNIT = 100;

	/** 可买 */
	private BooleanProperty showCanBuy = new SimpleBooleanProperty(true);
	/**
	 * Single quantity published by showCanBuy, taken from the one selected fund account's canBuy
	 * or the one selected securities account's canSell.
	 */
	private LongProperty canBuy = new SimpleLongProperty();
	/**
	 * Order direction; together with repo it decides whether showCanBuy reads fund-level canBuy or
	 * securities-level canSell.
	 */
	private BooleanProperty buy = new SimpleBooleanProperty(true);

	/** 股数表达式 */
	private StringProperty countStg = new SimpleStringProperty("");

	/** 分布表达式 */
	private StringProperty distStg = new SimpleStringProperty("");

	/** 金额 */
	private DoubleProperty money = new SimpleDoubleProperty();

	/** 价格 */
	private DoubleProperty price = new SimpleDoubleProperty();

	/** 涨跌幅 */
	private DoubleProperty percent = new SimpleDoubleProperty();

	/** 最小数量 */
	private IntegerProperty unit = new SimpleIntegerProperty(INIT_UNIT);

	/** 单位转换 */
	private IntegerProperty unitConvert = new SimpleIntegerProperty(1);

	/** 证券品种 */
	private ObjectProperty<RefItem> refItem = new SimpleObjectProperty<>();

	/** 是否是回购品种 */
	private BooleanProperty repo = new SimpleBooleanProperty(false);

	/**
	 * Selects hkPosModel and the HK available balance, and which exchange codes (SHSC/SZSC instead
	 * of XSHG/XSHE) a securities account needs to be placed in the tree.
	 */
	private boolean is_hkwolun = false;

	/**
	 * Held while createPortfolioTree builds the portfolio and fund subtrees.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/** 单一账户 */
	private BooleanProperty single = new SimpleBooleanProperty(false);
	
	/**
	 * Initial selected state given to every node that createPortfolioTree and createFundAccTree
	 * build.
	 */
	private BooleanProperty selected = new SimpleBooleanProperty(false);

	/**
	 * Text that investor security ids must contain; each change re-runs filterAcc.
	 */
	protected StringProperty searchSec = new SimpleStringProperty("");
	
	/**
	 * When set and the order is a sell, showCanBuy hides the quantity.
	 */
	private boolean mail = false;
	
	/**
	 * Set on the first checkSingle call; nothing here sets it back to false, so later calls return
	 * at once.
	 */
	protected boolean hasChecked = false;

	
	/**
	 * 获得树Root
	 *
	 * @return
	 */
	public TreeItem<PortfolioAccountDistribution> getRoot() {
		return root;
	}

	/**
	 * 防抖动的时间间隔
	 */
	protected static final int RECAL_INTERVAL = 500;

	/**
	 * 计算分配
	 */
	@Inject
	protected MScheduler sdReCalculate;

	/**
	 * 分配树根节点
	 */
	protected TreeItem<PortfolioAccountDistribution> root = new TreeItem<>(new PortfolioAccountDistribution());

	/**
	 * 投资组合列表
	 */
	protected MxTreeList<PortfolioAccountDistribution> portfolioMxList;

	/**
	 * 组合下面的资金账户
	 */
	protected Map<PortfolioAccountDistribution, MxTreeList<PortfolioAccountDistribution>> mapPortFolioAcc = new HashMap<>(MAP_CAP);

	/*** 资金账户下面的 证券账户 */
	protected Map<PortfolioAccountDistribution, MxTreeList<PortfolioAccountDistribution>> mapAccSec = new HashMap<>(MAP_CAP);

	/*** 资金账户下面的当前持仓总数 */
	protected Map<String, Long> mapQuantiy = new HashMap<>();

	/**
	 * 创建 投资组合账户持仓表
	 *
	 * @return
	 * @throws MException
	 */
	public synchronized TreeItem<PortfolioAccountDistribution> create() throws MException {

		// The interval is set before anything can call changed(), so every scheduled notification
		// uses the 500 ms spacing.
		sdReCalculate.setInterval(RECAL_INTERVAL);
		// The query runs on exe, so the tree may be built before positions arrive; lstPosition
		// refreshes capacities once they do.
		queryPostition();
		// Both models get their back-reference before the tree is built, because
		// createPortfolioTree calls filterModel at its end.
		allocateModel.setDistModel(this);
		filterModel.setDistModel(this);

		// The weak wrapper does not keep the listener alive; the strong reference stays in the
		// lstPosition field for as long as this model exists.
		getPosModel().changedProperty().addListener(new WeakInvalidationListener(getLstPosition()));

		portfolioModel.changedProperty().addListener(new WeakInvalidationListener(getLstPotfolio()));

		searchSec.addListener(ob -> onCtmSecAccCountChange());
		
		createPortfolioTree();

		// Runs after the tree is built, since it reads both maps.
		checkSingle();

		return root;
	}
	
	protected void onCtmSecAccCountChange() {
		filterAcc();
	}
	
	/**
	 * Narrows visibility to securities accounts whose investor security id contains the search
	 * text, then hides upward: a fund account with no visible securities account, and a portfolio
	 * with no visible fund account. It only ever clears show flags. An empty search returns early
	 * and leaves the flags as doFilter set them. Example: with search "123", fund A holding "0123"
	 * and "0456" keeps only "0123", and fund B holding only "0789" is hidden.
	 */
	private void filterSearchSec() {
		
		String search = getSearchSec();
		
		if(StringUtils.isEmpty(search)) {
			return;
		}
		
		// A fund account counts as shown if any visible fund node under any portfolio has the same
		// external account id, since one account can appear under several portfolios as separate
		// keys.
		for (PortfolioAccountDistribution acc : mapAccSec.keySet()) {
			
			boolean accShow = false;
			for (TreeItem<PortfolioAccountDistribution> rootTree : portfolioMxList.getObList()) {
				for (TreeItem<PortfolioAccountDistribution> dist: rootTree.getChildren()) {
					if(dist.getValue().isShow() && dist.getValue().getAcc().getExtAccntId().equals(acc.getAcc().getExtAccntId()))
						accShow = true;
				}
			}
			
			if(accShow) {
				// Only accounts that are already visible are tested, so this step never re-shows
				// an account the filter model hid.
				List<PortfolioAccountDistribution> showList = mapAccSec.get(acc).getOrList().filtered(pd -> pd.isShow());
				showList.forEach(each -> {
					if(! each.getSecAcc().getInverstorSecId().contains(search)) {
						each.setShow(false);
					}
				});
			}
			
			// Applies the show flags to the fund node's TreeItem children.
			mapAccSec.get(acc).filter(pdShow);
		}
		
		mapAccSec.keySet().stream().forEach(each -> {
			// 没有证券账户
			if(mapAccSec.get(each).getOrList().filtered(pd -> pd.isShow()).size() == 0) {
				each.setShow(false);
			}
		});
		
		mapPortFolioAcc.keySet().stream().forEach(each -> {
			mapPortFolioAcc.get(each).filter(pdShow);
		});

		mapPortFolioAcc.keySet().stream().forEach(each -> {
			// 没有资金账户
			if(mapPortFolioAcc.get(each).getOrList().filtered(pd -> pd.isShow()).size() == 0) {
				each.setShow(false);
			}
		});
		
		portfolioMxList.filter(pdShow);
		
	}
	
	/**
	 * Predicate handed to MxTreeList.filter; it keeps the nodes whose show flag is set.
	 */
	private Predicate<PortfolioAccountDistribution> pdShow = dist -> {
		if(! dist.isShow()) {
			return false;
		}
		return true;
	};


	/**
	 * single becomes true only if every visible portfolio has exactly one visible fund account and
	 * every fund account holds fewer than two securities accounts per exchange. The first failing
	 * check returns and leaves single false. If both checks pass and there are fewer than two
	 * portfolios, every node is selected. Example: one portfolio, one fund, one XSHG and one XSHE
	 * account gives sh=1, sz=1, so single is true and all nodes are selected.
	 */
	protected void checkSingle() {

		if(hasChecked) {
			return;
		}
		
		hasChecked = true;
		
		// 组合下是否只有一个账户
		for (PortfolioAccountDistribution porfo : mapPortFolioAcc.keySet()) {
			if (porfo.isShow()) {
				MxTreeList<PortfolioAccountDistribution> accMxList = mapPortFolioAcc.get(porfo);
				setSingle(accMxList.getOrList().filtered(pd -> pd.isShow()).size() == 1);
				if (!isSingle()) {
					return;
				}
			}
		}

		// 单个资金账户 单个证券账户
		for (MxTreeList<PortfolioAccountDistribution> secMxList : mapAccSec.values()) {

			int sh, sz;

			// 香港互联
			if (isHkwolun()) {
				sh = getSecAccSize(secMxList, "SHSC");
				sz = getSecAccSize(secMxList, "SZSC");
			} else {
				sh = getSecAccSize(secMxList, "XSHG");
				sz = getSecAccSize(secMxList, "XSHE");
			}

			// One account per exchange is allowed, so one account on each of the two exchanges
			// still counts as single.
			setSingle(sh < 2);
			if (!isSingle()) {
				return;
			}

			setSingle(sz < 2);
			if (!isSingle()) {
				return;
			}
		}
		
		// Reached only when no early return fired.
		if(mapPortFolioAcc.keySet().size() < 2) {
			mapAccSec.values().forEach(each -> {
				each.getOrList().forEach(sec -> {
					sec.setSelected(true);
				});
			});
			
			mapAccSec.keySet().forEach(each -> {
				each.setSelected(true);
			});
			
			mapPortFolioAcc.keySet().forEach(each -> {
				each.setSelected(true);
			});
		}
		
	}
	
	/**
	 * Counts the securities accounts in the list whose exchange raw code equals market.
	 */
	private int getSecAccSize(MxTreeList<PortfolioAccountDistribution> secMxList, String market) {
		return secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals(market)).size();
	}

	/**
	 * Position changes can arrive from the background query on exe, so the refresh is moved onto
	 * the JavaFX application thread.
	 */
	protected InvalidationListener lstPosition = ob -> Platform.runLater(() -> {
		filterAcc();
		showCanBuy();
	});

	/**
	 * Runs on whichever thread fires the portfolio model's change; checkSingle does nothing after
	 * its first call.
	 */
	protected InvalidationListener lstPotfolio = ob ->{
		checkSingle();
		onFundChange();
		
	};
	

	/**
	 * 创建分配树
	 *
	 * @return
	 * @throws MException
	 */
	public TreeItem<PortfolioAccountDistribution> createPortfolioTree() throws MException {

		// Rebuilds from scratch: a new list wrapper over root's children, both maps cleared, then
		// one node per portfolio with its fund subtree. Portfolio counts are seeded from
		// mapQuantiy by portfolio id, and a missing id gives 0.
		List<PortfolioAccountDistribution> portfolioDistList = new LinkedList<>();
		root.getValue().setSelected(isSelected());
		// The wrapper owns root.getChildren(); update() below is what creates the TreeItems under
		// root.
		portfolioMxList = new PortfolioAccountDistTreeList(root, root.getChildren(), portfolioDistList);

		mapPortFolioAcc.clear();
		mapAccSec.clear();

		lock.lock();
		try {
			for (Portfolio pf : getPortfolios()) {

				PortfolioAccountDistribution dist = new PortfolioAccountDistribution();
				dist.setPortfolio(pf);
				dist.setPortDist(true);
				dist.setWeight(1);

				dist.setCount(mapQuantiy.get(pf.getId()) == null ? 0 : mapQuantiy.get(pf.getId()));

				dist.setSelected(isSelected());
				dist.selectedProperty().addListener(ob -> onSelectChange());
				dist.weightProperty().addListener(ob -> onWeightChange());
				portfolioDistList.add(dist);
				portfolioMxList.update(portfolioDistList);

				// If update did not add a child for the new entry, the entry is dropped. This
				// keeps list position equal to child index, which the get(size - 1) call below
				// depends on.
				if (root.getChildren().size() < portfolioDistList.size()) {
					portfolioDistList.remove(portfolioDistList.size() - 1);
					continue;
				}

				MxTreeList<PortfolioAccountDistribution> fundMxList = createFundAccTree(
						root.getChildren().get(portfolioDistList.size() - 1), getAccSecsMap(pf));
				mapPortFolioAcc.put(dist, fundMxList);

			}
		} finally {
			lock.unlock();
		}

		// Runs after the lock is released, once the whole tree exists.
		filterModel.filterFundAcc();
		filterModel.filterPortfolio();
		
		return root;
	}

	/***
	 * 创建资金账户
	 *
	 * @param fundRoot
	 * @param map
	 * @return
	 */
	public MxTreeList<PortfolioAccountDistribution> createFundAccTree(
			TreeItem<PortfolioAccountDistribution> fundRoot, Map<CcsFundAccount, List<SecAccount>> map) {

		// Creates one node per fund account under fundRoot and, for each, a securities list
		// wrapping that fund node's children. Both are recorded in mapAccSec. Returns an empty
		// wrapper when map is null or empty.
		Portfolio port = fundRoot.getValue().getPortfolio();
		List<PortfolioAccountDistribution> accList = new LinkedList<>();
		MxTreeList<PortfolioAccountDistribution> accMxList = new PortfolioAccountDistTreeList(fundRoot,
				fundRoot.getChildren(), accList);

		if (map == null || map.isEmpty()) {
			return accMxList;
		}

		for (FundAccount acc : map.keySet()) {

			CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);
			PortfolioAccountDistribution accDst = new PortfolioAccountDistribution();
			accDst.setAcc(fundAcc);
			accDst.setPortfolio(port);
			accDst.setSelected(isSelected());
			accDst.selectedProperty().addListener(ob -> onSelectChange());

			if (accDst.getAcc() instanceof CcsSubFundAccount) {
				CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(accDst.getAcc());
				// Only sub fund accounts get a seeded count, looked up by sub-account id (0 if
				// missing); other fund accounts keep the default.
				accDst.setCount(mapQuantiy.get(subAcc.getSubAccntId()) == null ? 0 : mapQuantiy.get(subAcc.getSubAccntId()));

			}

			accList.add(accDst);
			// The code below assumes this update made the new fund node the last child of
			// fundRoot.
			accMxList.update(accList);

			List<PortfolioAccountDistribution> secAccList = new LinkedList<>();

			for (SecAccount secAcc : map.get(acc)) {

				PortfolioAccountDistribution secDst = new PortfolioAccountDistribution();

				// Inclusion rule: in is_hkwolun mode only SHSC/SZSC accounts are kept, otherwise
				// only XSHE/XSHG. Example: with the flag off, an SHSC account is not XSHE/XSHG, so
				// it is skipped.
				boolean isHkAccnt = "SHSC".equals(secAcc.getExchange().getRaw())
						|| "SZSC".equals(secAcc.getExchange().getRaw());
				boolean isCcsAccnt = "XSHE".equals(secAcc.getExchange().getRaw())
						|| "XSHG".equals(secAcc.getExchange().getRaw());

				if (isHkwolun() && isHkAccnt) {
					secAccList.add(secDst);
				} else if (isHkwolun() || !isCcsAccnt) {
					continue;
				} else {
					secAccList.add(secDst);
				}

				secDst.setIsSecAcc(true);
				secDst.setSecAcc(secAcc);
				secDst.setPortfolio(port);
				secDst.setSelected(isSelected());
				secDst.selectedProperty().addListener(ob -> onSelectChange());

				if (secDst.getSecAcc() instanceof CcsSubSecAccount) {
					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secDst.getSecAcc());
					secDst.setCount(mapQuantiy.get(subSecAcc.getSubSecAccntId()) == null ? 0 : mapQuantiy.get(subSecAcc.getSubSecAccntId()));
				}
			}

			MxTreeList<PortfolioAccountDistribution> secMxList = new PortfolioAccountDistTreeList(fundRoot.getChildren()
					.get(accList.size() - 1), fundRoot.getChildren().get(accList.size() - 1).getChildren(), secAccList);

			mapAccSec.put(accDst, secMxList);
		}

		return accMxList;

	}

	/**
	 * 获得投资组合
	 *
	 * @return
	 */
	protected List<Portfolio> getPortfolios() {

		// Returns a fresh list, so callers iterate the portfolios as they were at this moment.
		List<Portfolio> portfolios = new ArrayList<>();

		portfolios.addAll(portfolioModel.getPortfolios());

		return portfolios;
	}

	/**
	 * 获得 投资组合 下可下单的资金账户
	 *
	 * @param pf
	 * @return
	 */
	protected Map<CcsFundAccount, List<SecAccount>> getAccSecsMap(Portfolio pf) {
		return portfolioModel.getMap(pf);
	}

	/**
	 * 查询持仓
	 *
	 */
	private void queryPostition() {
		exe.execute(() -> getPosModel().query());
	}

	/**
	 * 下单总数
	 *
	 * @return
	 */
	public long allocateCount() {
		
		// Order matters: fund-level canBuy is computed first, then summed into portfolios, then
		// showCanBuy publishes, and only then does the allocation model compute the count.
		fundCanBuy();
		calCanBuySell();
		showCanBuy();
		
		long val = allocateModel.allocateCount();

		return val;
	}

	/**
	 * 获得分配模型
	 * 
	 * @return
	 */
	public AllocateQuantityModel getAllocateModel() {
		return allocateModel;
	}

	/**
	 * 过滤
	 */
	public synchronized void filterAcc() {

		// Capacities are refreshed before doFilter. The search filter runs after it and only
		// narrows what doFilter left visible.
		fundCanBuy();
		calCanBuySell();
		secCanSell();

		filterModel.doFilter();
		
		filterSearchSec();
		
		changed();
	}

	/**
	 * 资金账户变化回调
	 */
	private void onFundChange() {
		changed();
	}

	/**
	 * 权重变化回调
	 */
	private void onWeightChange() {
		changed();
	}

	/**
	 * 选中状态变化回调
	 */
	private void onSelectChange() {
		changed();
	}
	
	/**
	 * Calls to changed() no longer notify at once; super.changed() runs inside the sdReCalculate
	 * callback, spaced by RECAL_INTERVAL.
	 */
	@Override
	public void changed() {
		sdReCalculate.schedule(event->{
			super.changed();
		});
	}

	/**
	 * 获取数据变化通知
	 */
	public BooleanProperty changedProperty() {
		// Exposes the changed property inherited from MxModel.
		return this.changed;
	}

	/**
	 * 显示可买
	 */
	public void showCanBuy() {

		// Shows a quantity only when exactly one selected, visible fund account exists. For a
		// non-repo buy or a repo sell, that account's canBuy is shown. For a non-repo sell or a
		// repo buy, exactly one selected, visible securities account must exist across all funds,
		// and its canSell is shown. Example: a non-repo sell with two selected securities accounts
		// gives secNum=2, so the quantity is hidden.
		int accNum = 0, secNum = 0;
		// 只对选中的资金账户有效

		for (PortfolioAccountDistribution dist : mapAccSec.keySet()) {

			if (dist.isSelected() && dist.isShow()) {
				// With several matches the last value wins, but accNum != 1 then hides it anyway.
				setCanBuy(dist.getCanBuy());
				++accNum;
			}
		}

		// 邮件通知
		if (mail && ! isBuy()) {
			setShowCanBuy(false);
			return;
		}
		
		if (accNum != 1) {
			setShowCanBuy(false);
		} else if (isRepo() && !isBuy() || !isRepo() && isBuy() ) {
			setShowCanBuy(true);
		} else if(isRepo() && isBuy() || ! isRepo() && ! isBuy() ) {
			// 只对选中的证券账户有效
			for (MxTreeList<PortfolioAccountDistribution> secList : mapAccSec.values()) {
				for (PortfolioAccountDistribution secDist : secList.getOrList()) {
					if (secDist.isSelected() && secDist.isShow()) {
						++secNum;
						setCanBuy(secDist.getCanSell());
					}
				}
			}
			
			setShowCanBuy(secNum == 1);
		} else {
			setShowCanBuy(false);
		}

	}

	/**
	 * 资金账户级别 可以买
	 */
	public void fundCanBuy() {

		// Every fund account is reset to 0 first and stays 0 when there is no ref item, the price
		// is not positive (the negated comparison also catches NaN), or unit is 0.
		List<MxTreeList<PortfolioAccountDistribution>> portFolioAccList = new LinkedList<>(mapPortFolioAcc.values());

		for (MxTreeList<PortfolioAccountDistribution> accList : portFolioAccList) {
			accList.getOrList().forEach(acc -> {

				long canBuy = 0;

				acc.setCanBuy(canBuy);

				if (getRefItem() == null || !(getPrice() > 0) || getUnit() == 0) {
					return;
				}

				if (isRepo()) {

					// Repo example: available 123456 on XSHG uses base 1000, giving 123, then
					// rounds down to hundreds, giving 100. On another market, base 100 gives 1234,
					// which rounds down to tens, giving 1230.
					double availble = getAvailable(acc);
					int base = getRefItem().getMarket().equals("XSHG") ? 1000 : 100;
					
					canBuy = (long) (availble / base);
					
					if(getRefItem().getMarket().equals("XSHG")) {
						canBuy = (canBuy/100)*100;
					} else {
						canBuy = (canBuy/10)*10;
					}
					
					acc.setCanBuy(canBuy);

				} else {

					// Integer steps: available / price is truncated to long, floored to a multiple
					// of unit, then divided by unitConvert. Example: 10000 / 3.3 gives 3030, then
					// 3000 with unit 100. A unitConvert of 0 throws ArithmeticException.
					canBuy = (long) (getAvailable(acc) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
					
					acc.setCanBuy(canBuy);
				}

			});
		}

	}

	/**
	 * 证券账户级别 可以卖
	 */
	protected void secCanSell() {

		// Each securities account is reset to 0 and stays 0 when hidden or when there is no ref
		// item; otherwise the position model's sellable amount is truncated to long.
		for (MxTreeList<PortfolioAccountDistribution> secList : mapAccSec.values()) {
			secList.getOrList().forEach(sec -> {

				long canSell = 0;

				sec.setCanSell(canSell);

				if (getRefItem() == null || !sec.isShow()) {
					return;
				}

				if (isRepo()) {
					// In repo mode the ref item must be a RepoRefItem or the cast throws; the
					// lookup uses its standard security id instead of its code.
					RepoRefItem repItem = RepoRefItem.class.cast(getRefItem());
					canSell = new Double(getPosModel().getCanSell(sec.getSecAcc(), repItem.getStdSecId())).longValue();
					sec.setCanSell(canSell);

				} else {
					canSell = new Double(getPosModel().getCanSell(sec.getSecAcc(), getRefItem().getCode())).longValue();
					sec.setCanSell(canSell);
				}

			});
		}

	}

	/**
	 * 计算可买可卖
	 */
	public void calCanBuySell() {

		// Resets portfolio canBuy/canSell and fund-account canSell; the fund canBuy values from
		// fundCanBuy are kept for calDistCanBuy to sum.
		clearCanBuySell(root);
		if (getRefItem() == null) {
			return;
		}

		calDistCanBuy();

		calDistCanSell();
	}

	/**
	 * 分配 可以买 <br/>
	 *
	 */
	protected void calDistCanBuy() {
		// A portfolio's canBuy is the sum over its visible fund accounts. Example: 3000 + 1200
		// gives 4200. The "+=+" is just += with a unary plus.
		portfolioMxList.getOrList().filtered(pd -> pd.isShow()).forEach(portfo -> {
			long canBuy = 0;

			if (mapPortFolioAcc.get(portfo) == null) {
				return;
			}

			for (PortfolioAccountDistribution accDist : mapPortFolioAcc.get(portfo).getOrList()
					.filtered(pd -> pd.isShow())) {
				canBuy += +accDist.getCanBuy();
			}

			portfo.setCanBuy(canBuy);

		});
	}

	/**
	 * 分配 可以卖
	 */
	protected void calDistCanSell() {
		// Refreshes securities values first, then sums upward: a fund's canSell is its visible
		// securities accounts' total, and a portfolio's is its visible funds' total.
		secCanSell();

		portfolioMxList.getOrList().filtered(pd -> pd.isShow()).forEach(portfo -> {
			long portfoCanSell = 0;

			if (mapPortFolioAcc.get(portfo) == null) {
				return;
			}

			for (PortfolioAccountDistribution accDist : mapPortFolioAcc.get(portfo).getOrList()
					.filtered(pd -> pd.isShow())) {
				long accCanSell = 0;
				// Every fund node is a key in mapAccSec because createFundAccTree puts each one
				// there.
				for (PortfolioAccountDistribution secDist : mapAccSec.get(accDist).getOrList()
						.filtered(pd -> pd.isShow())) {
					accCanSell += secDist.getCanSell();
				}
				accDist.setCanSell(accCanSell);
				portfoCanSell += accCanSell;
			}
			portfo.setCanSell(portfoCanSell);

		});

	}

	/**
	 * 清除可买可卖
	 */
	public void clearCanBuySell(TreeItem<PortfolioAccountDistribution> parent) {
		portfolioMxList.getOrList().forEach(portfo -> {
			portfo.setCanBuy(0);
			portfo.setCanSell(0);
		});
		mapAccSec.keySet().forEach(acc -> acc.setCanSell(0));
	}

	/**
	 * 清空计算
	 */
	public void clearAll() {
		// Clears counts, then buy/sell values, then canBuy, all through the allocation model.
		allocateModel.clearCount(getRoot());
		allocateModel.clearCanBuySell(getRoot());
		clearCanBuy(getRoot());
	}

	/**
	 * 清空计算
	 *
	 * @param parent
	 */
	public void clearCount(TreeItem<PortfolioAccountDistribution> parent) {
		allocateModel.clearCount(parent);
	}

	/**
	 * 清空可买
	 *
	 * @param parent
	 */
	public void clearCanBuy(TreeItem<PortfolioAccountDistribution> parent) {
		allocateModel.clearCanBuy(parent);
	}

	/**
	 * Walks the TreeItem hierarchy rather than the maps.
	 */
	public void clearSelect() {
		root.getChildren().forEach(portfolio -> {
			portfolio.getValue().setSelected(false);
			portfolio.getChildren().forEach(subFundAcc -> {
				subFundAcc.getValue().setSelected(false);
				subFundAcc.getChildren().forEach(subSecAcc -> subSecAcc.getValue().setSelected(false));
			});
		});
	}

	/**
	 * 通过投资组合 资金账户 证券账户 选中 证券账户
	 *
	 * @param portfId
	 * @param AccId
	 * @param secAcc
	 */
	public void selectSecAcc(String portfId, String AccId, String secAcc, String mkt) {
		// Selects the visible portfolio with portfId, its visible fund accounts whose external id
		// equals AccId, and securities accounts matching secAcc and mkt. The securities match runs
		// under every visible fund of that portfolio, whether or not that fund matched AccId.
		mapPortFolioAcc.keySet().forEach(port -> {

			if (port.getPortfolio().getId().equals(portfId) && port.isShow()) {
				port.setSelected(true);
			} else {
				return;
			}

			mapPortFolioAcc.get(port).getOrList().filtered(pd -> pd.isShow()).forEach(acc -> {

				if (acc.getAcc().getExtAccntId().equals(AccId)) {
					acc.setSelected(true);
				}

				mapAccSec.get(acc).getOrList()
						.filtered(pd -> pd.getSecAcc().getExtSecAccntId().equals(secAcc)
								&& pd.getSecAcc().getExchange().getRaw().equals(mkt))
						.forEach(sec -> sec.setSelected(true));

			});
		});
	}

	/**
	 * 刷新账户及持仓
	 *
	 */
	public void refresh() {
		// Both calls run in one task, so positions are queried only after the sub fund accounts
		// are updated.
		exe.execute(() -> {
			portfolioModel.updateSubFundAccnt();
			getPosModel().query();
		});
	}

	public BooleanProperty showCanBuyProperty() {
		return this.showCanBuy;
	}

	public boolean isShowCanBuy() {
		return this.showCanBuyProperty().get();
	}

	public void setShowCanBuy(final boolean showCanBuy) {
		this.showCanBuyProperty().set(showCanBuy);
	}

	public LongProperty canBuyProperty() {
		return this.canBuy;
	}

	public long getCanBuy() {
		return this.canBuyProperty().get();
	}

	public void setCanBuy(final long canBuy) {
		this.canBuyProperty().set(canBuy);
	}

	public BooleanProperty buyProperty() {
		return this.buy;
	}

	public boolean isBuy() {
		return this.buyProperty().get();
	}

	public void setBuy(final boolean buy) {
		this.buyProperty().set(buy);
	}

	public StringProperty countStgProperty() {
		return this.countStg;
	}

	public String getCountStg() {
		return this.countStgProperty().get();
	}

	public void setCountStg(final String countStg) {
		this.countStgProperty().set(countStg);
	}

	public StringProperty distStgProperty() {
		return this.distStg;
	}

	public String getDistStg() {
		return this.distStgProperty().get();
	}

	public void setDistStg(final String distStg) {
		this.distStgProperty().set(distStg);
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

	public DoubleProperty priceProperty() {
		return this.price;
	}

	public double getPrice() {
		return this.priceProperty().get();
	}

	public void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public DoubleProperty percentProperty() {
		return this.percent;
	}

	public double getPercent() {
		return this.percentProperty().get();
	}

	public void setPercent(final double percent) {
		this.percentProperty().set(percent);
	}

	public IntegerProperty unitProperty() {
		return this.unit;
	}

	public int getUnit() {
		return this.unitProperty().get();
	}

	public void setUnit(final int unit) {
		this.unitProperty().set(unit);
	}

	public IntegerProperty unitConvertProperty() {
		return this.unitConvert;
	}

	public int getUnitConvert() {
		return this.unitConvertProperty().get();
	}

	public void setUnitConvert(final int unitConvert) {
		this.unitConvertProperty().set(unitConvert);
	}

	protected MxTreeList<PortfolioAccountDistribution> getPortfolioMxList() {
		return portfolioMxList;
	}

	protected Map<PortfolioAccountDistribution, MxTreeList<PortfolioAccountDistribution>> getMapPortFolioAcc() {
		return mapPortFolioAcc;
	}

	protected Map<PortfolioAccountDistribution, MxTreeList<PortfolioAccountDistribution>> getMapAccSec() {
		return mapAccSec;
	}

	public ObjectProperty<RefItem> refItemProperty() {
		return this.refItem;
	}

	public RefItem getRefItem() {
		return this.refItemProperty().get();
	}

	public void setRefItem(final RefItem refItem) {
		this.refItemProperty().set(refItem);
	}

	public BooleanProperty repoProperty() {
		return this.repo;
	}

	public boolean isRepo() {
		return this.repoProperty().get();
	}

	public void setRepo(final boolean repo) {
		this.repoProperty().set(repo);
	}

	public BooleanProperty singleProperty() {
		return this.single;
	}

	public boolean isSingle() {
		return this.singleProperty().get();
	}

	public void setSingle(final boolean single) {
		this.singleProperty().set(single);
	}


	public InvalidationListener getLstPosition() {
		return lstPosition;
	}

	/**
	 * create() reads this field when it registers the listener, so a replacement only takes effect
	 * if it is set before create().
	 */
	public void setLstPosition(InvalidationListener lstPosition) {
		this.lstPosition = lstPosition;
	}

	public InvalidationListener getLstPotfolio() {
		return lstPotfolio;
	}

	/**
	 * Like setLstPosition, this must be set before create() to be registered.
	 */
	public void setLstPotfolio(InvalidationListener lstPotfolio) {
		this.lstPotfolio = lstPotfolio;
	}

	public BooleanProperty selectedProperty() {
		return this.selected;
	}

	public boolean isSelected() {
		return this.selectedProperty().get();
	}

	public void setSelected(final boolean selected) {
		this.selectedProperty().set(selected);
	}

	public final StringProperty searchSecProperty() {
		return this.searchSec;
	}

	public final String getSearchSec() {
		return this.searchSecProperty().get();
	}

	public final void setSearchSec(final String searchSec) {
		this.searchSecProperty().set(searchSec);
	}

	public boolean isHkwolun() {
		return is_hkwolun;
	}

	public void setHkwolun(boolean is_hkwolun) {
		this.is_hkwolun = is_hkwolun;
	}

	public PositionModel<?> getPosModel() {
		return is_hkwolun ? hkPosModel : posModel;
	}

	/**
	 * Reads both balances and returns the HK one only while is_hkwolun is set.
	 */
	public double getAvailable(CcsAccountDistribution item) {

		double hkAvailble = item.getAcc().getHkAvailable();
		double availble = item.getAcc().getAvailable();
		return isHkwolun() ? hkAvailble : availble;

	}
	
	public boolean isMail() {
		return mail;
	}

	/**
	 * Read by showCanBuy on its next run.
	 */
	public void setMail(boolean mail) {
		this.mail = mail;
	}
	
}
