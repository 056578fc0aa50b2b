/*
 * Supplies the portfolio, fund-account and securities-account tree for new-stock subscription
 * orders, and builds subscription entrusts for each combination with a positive quota. In active
 * mode the portfolios and account maps come from the parent model. After fillPorfolio it is
 * passive, and they come from the given instruction. When refMng's done property changes or a
 * new-day event arrives, refLimit hands initLimit to the executor. initLimit queries and caches
 * apply limits per bond, market, fund and securities account, and fills the class-wide mapLimit,
 * enList and mapSecurityEntrustList. Once done is set, calDistCanSell reads mapLimit for the
 * current security and market and rolls the quotas up the tree on the JavaFX thread.
 */
package cms.tmx.stock.models.portfolio;

import cms.tmx.api.trade.INewStockApi;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.NewStockAuth;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.portfolio.models.PortfolioDistributionModel;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PortfolioNewStockAcctDistModel extends PortfolioDistributionModel {
	/**
	 * Source of the portfolio id and account map while the model is passive; set by fillPorfolio.
	 */
	private Instruction instruction;
	private OrderAdvice advice;
	@Inject
	protected CcsEntrustFactory ef;

	/**
	 * 市场
	 */
	private StringProperty market = new SimpleStringProperty("");

	/** 证券代码 */
	private StringProperty security = new SimpleStringProperty("");

	/** 外部资金账号与内部账号的映射表 */
	private Map<String, CcsFundAccount> map = new HashMap<>();

	/**
	 * True selects the parent model's portfolios and filtering; fillPorfolio sets it to false
	 * before rebuilding the tree.
	 */
	private BooleanProperty active = new SimpleBooleanProperty(true);
	private StringProperty instructType = new SimpleStringProperty("");

	@Inject
	private InstructionAccountModel instructionAccModel;

	public List<Portfolio> getPortfolios() {
		// Active mode lists portfolios by panel type; passive mode uses the instruction's
		// portfolio id, or an empty id when no instruction is set.
		List<Portfolio> list = isActive() ? instructionAccModel.getActivePortfolios(getInstructType())
				: instructionAccModel.getPassivePortfolios(instruction != null ? instruction.getPortfolioId() : "");
		// A null result becomes an empty list, so callers can iterate without a null check.
		return list == null ? new LinkedList<>() : list;
	}

	@Override
	public Map<CcsFundAccount, List<SecAccount>> getAccSecsMap(Portfolio pf) {
		// Passive mode takes the account map from the instruction rather than from the portfolio
		// argument.
		if (isActive()) {
			return super.getAccSecsMap(pf);
		}
		// 被动创建
		return instructionAccModel.getPassiveAccMap(instruction);
	}

	@Override
	public void filterAcc() {
		// The passive branch skips the parent's filtering, recomputes buy, subscription-quota and
		// sell figures, and then fires changed.
		if (isActive()) {
			super.filterAcc();
		} else {
			// 主动创建, 显示权限和有效的账号
			// 被动创建, 忽略权限和有效性
			fundCanBuy();
			calCanBuySell();
			secCanSell();
			changed();
		}
	}

	public void fillPorfolio(final Instruction instruction) {
		// Tree and quantities are cleared first, so nothing from a previous instruction carries
		// over.
		removeTree(); // 清空投组树控件内容
		mapQuantiy.clear();
		setInstruction(instruction);
		setAdvice(instruction.getOrderAdvice());
		if (instruction.getIsOrderStep()) {
			// 逐笔下单, 只有OrderXXX就行了
			mapQuantiy.put(advice.getPortfolioId(), advice.getOrderAvailableQuantity());
			// Each fund account's quantity is the sum over its securities accounts; for example,
			// 300 and 200 on one fund account store 500 under its id, while each securities
			// account keeps its own value.
			advice.getAccSecInfoList().forEach(accSec -> {
				long oldCount = 0;
				if (mapQuantiy.get(accSec.getAccntId()) != null) {
					oldCount = mapQuantiy.get(accSec.getAccntId());
				}
				mapQuantiy.put(accSec.getSecAccntId(), accSec.getOrderAvailableQuantity());
				mapQuantiy.put(accSec.getAccntId(), accSec.getOrderAvailableQuantity() + oldCount);
			});
		} else {
			// 批量下单, 使用OrderQty
			mapQuantiy.put(advice.getPortfolioId(), advice.getOrderQty());
			// Same accumulation as the step branch, but using each line's order quantity.
			advice.getAccSecInfoList().forEach(accSec -> {
				long oldCount = 0;
				if (mapQuantiy.get(accSec.getAccntId()) != null) {
					oldCount = mapQuantiy.get(accSec.getAccntId());
				}
				mapQuantiy.put(accSec.getSecAccntId(), accSec.getOrderQty());
				mapQuantiy.put(accSec.getAccntId(), accSec.getOrderQty() + oldCount);
			});
		}
		// 投组树重建
		setActive(false);
		setSelected(true);
		try {
			createPortfolioTree();
			hasChecked = false; // 没有操作过投组树, 忽略一些控制
			checkSingle();
		} catch (MException e) {
			logger.error("查询投组失败" + e);
		}
	}

	/**
	 * Wires the helper models to this instance and registers the refresh listeners before building
	 * the tree; returns the shared root item.
	 */
	public synchronized TreeItem<PortfolioAccountDistribution> create() throws MException {

		this.sdReCalculate.setInterval(500);
		this.allocateModel.setDistModel(this);
		this.filterModel.setDistModel(this);
		// 添加数据更新处理事件
		this.getPosModel().changedProperty().addListener(new WeakInvalidationListener(getLstPosition()));
		this.portfolioModel.changedProperty().addListener(new WeakInvalidationListener(getLstPotfolio()));
		this.searchSec.addListener((InvalidationListener) ob -> {
			this.onCtmSecAccCountChange();
		});

		// 主动请求投组树, 并且回调
		createPortfolioTree();
		checkSingle();
		return root;
	}

	public void removeTree() {
		// Removes every child of root, leaving an empty tree to rebuild.
		root.getChildren().remove(0, root.getChildren().size());
	}

	/** 新股申购标的列表 */
	private static Map<String, ConvertibleBond> mapXbondRef = new HashMap<>();
	/** 新股申购 判定条件 */
	private static Map<String, PCashService.ApplyLimit> mapApplyLimit = new HashMap<>();

	/** 新股申购 - 每一个[证券-市场-资金账户-证券账户 ]作为key , 可申购额度为value */
	private static Map<String, Long> mapLimit = new HashMap<>();
	/** 委托list */
	public static List<CcsSingleEntrust> enList = new LinkedList<>();

	/** 申购证券 及 可申购委托 */
	public static Map<String, List<CcsSingleEntrust>> mapSecurityEntrustList = new HashMap<>();
	/** 判定条件及可申购额度查询是否完成 */
	public static boolean done = false;

	/**
	 * Runs the quota queries started by refLimit.
	 */
	@Inject
	private ExecutorService exe;

	@PostConstruct
	private void init() {
		// 初始化[资金账号Id-内部账号实体对象]对应关系
		List<CcsSubFundAccount> setList = portfolioModel.getFundAccounts();
		// Indexes sub fund accounts by external account id; initLimit uses this to find the fund
		// account for each entrust.
		for (CcsSubFundAccount set : setList)
			((Map) map).put(set.getExtAccntId(), set);

		// 加载新股申购标的列表
		Collection<RefItem> refList = refMng.getItems(new String[] { "OIS" });
		// An empty OIS list leaves mapXbondRef empty, so initLimit later creates no entrusts.
		if (refList.size() == 0) {
			logger.error("新股申购, OIS数据为空");
		}
		for (RefItem item : refList) {
			ConvertibleBond bond = (ConvertibleBond) (Object) item;
			// Only items whose sub type equals the subscription label are kept, keyed by code.
			if (bond.getSubType().equals("新股申购"))
				mapXbondRef.put(bond.getCode(), bond);
		}
		// 初始化申购判定条件及可申购额度
		refMng.doneProperty().addListener(listenerRefMng);

		// A new day resets refdone, so the rebuild runs again, this time also dropping cached
		// apply limits.
		es.subscribe(MxTopic.NEW_DAY_REQUERY_DATA, event -> {
			refdone = false;
			refLimit(true);
		});

	}

	/**
	 * Makes refLimit run once; later ref-data changes are ignored until the new-day event clears
	 * it.
	 */
	private boolean refdone = false;
	private InvalidationListener listenerRefMng = ob -> {
		refLimit(false);
	};

	private void refLimit(boolean clear) {

		if (refdone) {
			return;
		}
		refdone = true;
		logger.info("ref data changed : new stock trade");
		// The OIS list is read on the calling thread, and only this snapshot is used by the task.
		Collection<RefItem> refList = refMng.getItems(new String[] { "OIS" });
		// Quota queries are one remote call per combination, so they run off the calling thread;
		// the shared caches are rebuilt there under one lock.
		exe.execute(() -> {
			synchronized (PortfolioNewStockAcctDistModel.class) {
				// Cached apply limits are cleared only when called from the new-day event; other
				// runs reuse them.
				if (clear) {
					mapApplyLimit.clear();
				}
				mapXbondRef.clear();
				for (RefItem item : refList) {
					ConvertibleBond bond = (ConvertibleBond) (Object) item;
					if (bond.getSubType().equals("新股申购"))
						mapXbondRef.put(bond.getCode(), bond);
				}
				initLimit();
			}
		});

	}

	@PreDestroy
	private void close() {
		// Detaches the ref-data listener; the event subscription made in init stays in place.
		refMng.doneProperty().removeListener(listenerRefMng);
	}

	@Inject
	private INewStockApi api;
	@Inject
	private IRefDataMng refMng;

	@Inject
	private MEventService es;

	public void initLimit() {
		// The shared caches are rebuilt under one lock, whichever thread or instance calls this.
		synchronized (PortfolioNewStockAcctDistModel.class) {
		// Entrusts are rebuilt from scratch, and done stays false until the loop ends, so
		// calDistCanSell does nothing meanwhile.
		enList.clear();
		mapSecurityEntrustList.clear();
		done = false;
		long start = System.currentTimeMillis();
		Map<String, Long> mapCommonLimit = new HashMap<>();
		Map<String, Long> mapInnovateLimit = new HashMap<>();

		// Visits every cached bond × fund account × securities account; pairs whose exchange
		// differs from the bond's market are skipped.
		for (ConvertibleBond bond : mapXbondRef.values()) {
			logger.error(">>>>>>>>>> code: " + bond.getCode() + "  " + mapAccSec.size());
			for (PortfolioAccountDistribution fundAccId : mapAccSec.keySet()) {
				for (PortfolioAccountDistribution subItem : mapAccSec.get(fundAccId).getOrList()) {
					if (!subItem.getSecAcc().getExchange().getRaw().equals(bond.getMarket())) {
						continue;
					}
					String secAccId = subItem.getSecAcc().getExtSecAccntId();
					long count = 0;
					try {
						// The key concatenates code, market, fund id and securities id, for
						// example "A1" + "M" + "F1" + "S1" gives "A1MF1S1"; calDistCanSell must
						// build the same string.
						String key = String.valueOf(bond.getCode()) + bond.getMarket()
								+ fundAccId.getAcc().getExtAccntId() + secAccId;
						// mapApplyLimit is not cleared here, only on the new-day event. An
						// already-queried combination reuses its cached limit, so a second run
						// still rebuilds its entrust.
						PCashService.ApplyLimit limit = mapApplyLimit.get(key);
						if (limit == null) {
							limit = api.getSubLine(bond.getCode(), bond.getMarket(),
									fundAccId.getAcc().getExtAccntId(), secAccId);
							if (limit == null) {
								// A null reply is cached as an empty limit, so that combination is
								// not queried again until the cache is cleared.
								limit = PCashService.ApplyLimit.newBuilder().build();
							}
							mapApplyLimit.put(key, limit);
						}

						count = (long) limit.getMaxAmount();
						// 判断是否是科创板
						if (bond.getCode().startsWith("787")) {
							count = (long) limit.getInnovateAmount();
							mapInnovateLimit.put(key, count);
						} else {
							mapCommonLimit.put(key, count);
						}
						double upLimit = bond.getQtyUpperLimit();
						// Caps the quota at the bond's upper limit; for example, a quota of 5000
						// with a limit of 1000 stores 1000.
						if (count > upLimit) {
							count = (long) upLimit;
						}

						mapLimit.put(key, count);

						// A zero or negative quota is still recorded in mapLimit so the tree shows
						// 0, but no entrust is created for it; nor for a fund account that init
						// did not index.
						CcsFundAccount fund = map.get(fundAccId.getAcc().getExtAccntId());
						if (count <= 0 || fund == null) {
							// can't build entrust, next
							continue;
						}
						// 申购额度 > 0 , 构造申购委托 构造request
						CcsSingleEntrust en = ef.createCcsSingle(fundAccId.getAcc().getExtAccntId(),
								subItem.getSecAcc().getExtSecAccntId());
						en.setSec(bond.getCode());
						en.setSecName(bond.getName());
						en.setFundAccount(fund);
						en.setSecAccount(subItem.getSecAcc());
						// The fund account from the tree is present in map, as checked above.
						en.setInvestorId(fund.getInvestId());
						en.setInvestorSecId(subItem.getSecAcc().getInverstorSecId());
						en.setSide(201); // 申购
						en.setQuantity(count);
						en.setCanSell(count);
						en.setMarket(bond.getMarket());
						en.setSecType(bond.getType());
						en.setPrice(bond.getSubPrice());
						en.setOrderType(50); // 新股申购委托
						en.setAppID("130");

						// Each entrust goes both into the flat list and into the per-security
						// list, which is created on first use.
						enList.add(en);

						if (mapSecurityEntrustList.get(bond.getCode()) == null) {
							mapSecurityEntrustList.put(bond.getCode(), new ArrayList<>());
						}
						mapSecurityEntrustList.get(bond.getCode()).add(en);

					} catch (MException e) {
						logger.error(e, e);
					}

				}
			}
		}

		logger.error("------------查询所有投组账号的申购额度，耗时：" + (System.currentTimeMillis() - start) + "毫秒");

		logger.error("非科创板额度 mapLimit:" + mapCommonLimit);
		logger.error("科创板额度 mapInnovateLimit" + mapInnovateLimit);

		// Set only after all combinations are processed; an exception other than MException would
		// leave it false.
		done = true;
		}
	}

	/**
	 * Deselects every node on the three levels below parent: portfolio, fund account and
	 * securities account.
	 */
	public void clearSelect(TreeItem<PortfolioAccountDistribution> parent) {
		parent.getChildren().forEach(each -> {
			each.getValue().setSelected(false);
			for (TreeItem<PortfolioAccountDistribution> sub : each.getChildren()) {
				if (sub != null) {
					sub.getValue().setSelected(false);
					for (TreeItem<PortfolioAccountDistribution> sec : sub.getChildren()) {
						if (sec != null) {

							sec.getValue().setSelected(false);
						}
					}
				}
			}
		});
	}

	/**
	 * Zeroes buy and sell figures on all three levels, and clears new-stock authorization only on
	 * the securities-account leaves.
	 */
	public void clearCanBuySell(TreeItem<PortfolioAccountDistribution> parent) {
		parent.getChildren().forEach(each -> {
			each.getValue().setCanBuy(0);
			each.getValue().setCanSell(0);
			for (TreeItem<PortfolioAccountDistribution> sub : each.getChildren()) {
				if (sub != null) {
					sub.getValue().setCanBuy(0);
					sub.getValue().setCanSell(0);
					for (TreeItem<PortfolioAccountDistribution> sec : sub.getChildren()) {
						if (sec != null) {
							sec.getValue().setCanBuy(0);
							sec.getValue().setCanSell(0);
							sec.getValue().getNewStockAuth().clear();
						}
					}
				}
			}
		});
	}

	public void calCanBuySell() {
		// Without a selected reference item nothing is recalculated.
		if (getRefItem() == null)
			return;
		calDistCanBuy();
		calDistCanSell();
	}

	public void calDistCanSell() {
		if (!done)
			return;
		// Tree values are updated on the JavaFX thread, since they back the visible tree.
		Platform.runLater(() -> {
			portfolioMxList.getOrList().filtered(pd -> pd.isShow()).forEach(portfo -> {
				long portfoCanSell = 0;
				NewStockAuth authTotal = null;
				NewStockAuth noAuthTotal = null;
				if (mapPortFolioAcc.get(portfo) == null)
					return;
				for (PortfolioAccountDistribution accDist : mapPortFolioAcc.get(portfo).getOrList()
						.filtered(pd -> pd.isShow())) {
					long accCanSell = 0;
					for (PortfolioAccountDistribution secDist : mapAccSec.get(accDist).getOrList()
							.filtered(pd -> pd.isShow())) {
						String secAccId = secDist.getSecAcc().getExtSecAccntId();
						// Built in the same order as initLimit's key, using the currently selected
						// security and market.
						String key = String.valueOf(getSecurity()) + getMarket() + accDist.getAcc().getExtAccntId()
								+ secAccId;
						Long count = mapLimit.get(key);
						if (count == null) {
							// A combination with no cached quota shows 0.
							count = 0L;
						}
						secDist.setCanSell(count);
						// Only shown securities accounts add to the total; for example, quotas of
						// 1000 and 0 give the fund account 1000.
						accCanSell += count;
						NewStockAuth auth = secDist.getNewStockAuth();
						auth.checkAuth(getRefItem(), secDist.getSecAcc());
						if (auth.isAuth()) {
							// Keeps the last authorized entry; an unauthorized one is kept only as
							// a fallback.
							authTotal = auth;
						} else {
							noAuthTotal = auth;
						}

						secDist.setDisable(!auth.isAuth());
					}
					accDist.setCanSell(accCanSell);
					portfoCanSell += accCanSell;
				}
				portfo.setCanSell(portfoCanSell);
				// 任意一个有效的, 则该[投组]有效
				portfo.setNewStockAuth(authTotal != null ? authTotal : noAuthTotal);
				if (portfo.getNewStockAuth() != null) {
					// So a portfolio is disabled only when none of its shown securities accounts
					// is authorized.
					portfo.setDisable(!portfo.getNewStockAuth().isAuth());
				}
			});
			changed();
		});
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	public final String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	public StringProperty instructTypeProperty() {
		return instructType;
	}

	/**
	 * 获取当前面板类型
	 * 
	 * @return 当前面板类型
	 */
	public String getInstructType() {
		return this.instructTypeProperty().get();
	}

	/**
	 * 设置当前面板的类型
	 * 
	 * @param instructType 面板的类型
	 */
	public void setInstructPanelType(final String instructType) {
		// Panel type is the key getPortfolios uses to list portfolios in active mode.
		this.instructTypeProperty().set(instructType);
	}

	public final BooleanProperty activeProperty() {
		return this.active;
	}

	public final boolean isActive() {
		return this.activeProperty().get();
	}

	public final void setActive(final boolean active) {
		this.activeProperty().set(active);
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	public OrderAdvice getAdvice() {
		return advice;
	}

	public void setAdvice(OrderAdvice advice) {
		this.advice = advice;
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
}
