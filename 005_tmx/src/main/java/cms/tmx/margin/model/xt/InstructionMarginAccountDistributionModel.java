/*
 * Splits an order quantity or amount across margin cash accounts and their security accounts,
 * shown as a two-level JavaFX tree under one root. createTree builds the tree from the active or
 * passive account map, and each level is backed by an MxTreeList whose shown rows follow the show
 * flag. Listeners on the position, fund and contract models recompute per-account and summary
 * figures on the FX thread, switching on the marginType code. allocateCount is the entry point for
 * sizing: it clears counts, picks a count strategy, and pushes totals down through
 * doQuantityAllocate using the distribution strategy. Several methods rely on refItem, price, unit
 * and unitConvert being set beforehand.
 */
package cms.tmx.margin.model.xt;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.query.marginxt.GetNormalAccountReq;
import cms.tmx.http.query.marginxt.GetNormalAccountResp;
import cms.tmx.http.query.marginxt.XtPosition;
import cms.tmx.http.query.marginxt.XtUnderlyingSecurity;
import cms.tmx.http.query.marginxt.api.XtAccountServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPostService;
import cms.tmx.query.current.models.InstructionAccountModelNew;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.models.xt.ContractModel;
import cms.tmx.query.margin.models.xt.MarginPositionModel;
import cms.tmx.query.margin.models.xt.UnderlyingModel;
import cms.tmx.trade.utils.MarginAccountDistTreeList;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.MathUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionMarginAccountDistributionModel extends MxModel {

	@Inject
	protected IMarketDataMng marketMng;
	@Inject
	protected MarginAccountMap accMng;
	@Inject
	protected IFundAccountService fundAccMng;
	@Inject
	protected IPostService postMng;
	@Inject
	private ContractModel contractModel;
	@Inject
	private UnderlyingModel underlyModel;
	@Inject
	protected MarginPositionModel  posModel;

	@Inject
	protected XtAccountServiceApi accountApi;

	@Inject
	private MEventService es;
	@Inject
	private InstructionAccountModelNew instructionAccModel;

	/**
	 * Orders rows by canSell in ascending order, so doAllocateByMin fills the accounts with the
	 * smallest sellable amount first.
	 */
	protected class CanSellComparator implements Comparator<TreeItem<MarginAccountDistribution>> {
		@Override
		public int compare(TreeItem<MarginAccountDistribution> o1, TreeItem<MarginAccountDistribution> o2) {
			if (o1.getValue().getCanSell() == o2.getValue().getCanSell()) {
				return 0;
			} else {
				return o1.getValue().getCanSell() > o2.getValue().getCanSell()?1:-1;
			}
		}
	}

	/**
	 * The root's value is an empty placeholder. Its children are cash-account rows and their
	 * children are security-account rows. In calByCount and calByMoney the root's count is the
	 * total handed down.
	 */
	protected TreeItem<MarginAccountDistribution> root = new TreeItem<>(new MarginAccountDistribution());

	/**
	 * Backs the cash-account level under root. Its original list holds every account, while its
	 * visible list holds only rows whose show flag passes pdShow.
	 */
	protected MxTreeList<MarginAccountDistribution> accMxList;

	/**
	 * 证券账户Map
	 */
	protected Map<String, MxTreeList<MarginAccountDistribution>> mapSecDisMxList;

	/**
	 * Preloaded by fillAccount and read by createTree. Keys are either a cash account id or an
	 * external security account id in one shared map, so a missing key defaults the row's count to
	 * 0.
	 */
	protected Map<String, Long> mapQuantiy = new HashMap<>();
	/**
	 * Weights are keyed the same way as mapQuantiy. When a key is missing, createTree defaults a
	 * cash row to weight 0 and a security row to weight 1.
	 */
	protected Map<String, Integer> mapWeight = new HashMap<>();

	private StringProperty countStg = new SimpleStringProperty("");
	private StringProperty distStg = new SimpleStringProperty("");
	private StringProperty accFilterStg = new SimpleStringProperty("");

	private StringProperty security = new SimpleStringProperty("");

	private StringProperty marginType = new SimpleStringProperty("");		// 信用交易类型//1-买入 2-卖出 3-融资 6-融券 5现金 14融资现金还款 13-卖券 8-买券

	private DoubleProperty money = new SimpleDoubleProperty();
	private DoubleProperty price = new SimpleDoubleProperty();
	private DoubleProperty percent = new SimpleDoubleProperty();
	/**
	 * Initial capacity for mapSecDisMxList only. The map still grows past it.
	 */
	private final int MAP_CAP = 100;
	private final int INIT_UNIT = 100;
	/**
	 * Lot size that quantities are floored to, through x / unit * unit. It starts at 100 and many
	 * formulas are guarded with unit > 0 because it is a divisor.
	 */
	private IntegerProperty unit = new SimpleIntegerProperty(INIT_UNIT);
	/**
	 * Final divisor applied after lot rounding. It starts at 1, which leaves share counts
	 * unchanged.
	 */
	private IntegerProperty unitConvert = new SimpleIntegerProperty(1);

	private LongProperty canBuy = new SimpleLongProperty();
	private LongProperty canSell = new SimpleLongProperty();
	private LongProperty canReturnQuant = new SimpleLongProperty();
	private LongProperty notReturnQuant = new SimpleLongProperty();
	private DoubleProperty canReturnMoney = new SimpleDoubleProperty();
	private DoubleProperty notReturnMoney = new SimpleDoubleProperty();
	private DoubleProperty debtContracts = new SimpleDoubleProperty();

	private LongProperty canMetal = new SimpleLongProperty();


	private Map<CcsFundAccount, List<SecAccount>> mapAccount;

	/**
	 * Number of security TreeItems currently in the tree. onEfSecAccCountChange watches it to keep
	 * customSecAccCount within range.
	 */
	private IntegerProperty effectiveSecAccCount = new SimpleIntegerProperty();
	/**
	 * User-chosen cap on how many visible security rows stay shown across all accounts.
	 * filterCtmSec consumes it in order.
	 */
	private IntegerProperty customSecAccCount = new SimpleIntegerProperty();

	private StringProperty searchSec = new SimpleStringProperty("");

	/**
	 * Set only by getValidSecAcc, so isCountValid reports the result of the most recent call to
	 * that method.
	 */
	private boolean countValid = true;

	private BooleanProperty selected = new SimpleBooleanProperty(false);
	private BooleanProperty single = new SimpleBooleanProperty(false);
	private BooleanProperty normal = new SimpleBooleanProperty(true);

	/**
	 * 融资融券证券信息
	 */
	protected RefItem refItem;
	/**
	 * 下单面板类型
	 */
	private StringProperty instructPanelType = new SimpleStringProperty("");

	private BooleanProperty active = new SimpleBooleanProperty(true);
	
	/**
	 * Used by getAccountMap in passive mode. fillAccount sets it before switching active off.
	 */
	private ObSimpleInstruction instruction;

	@Inject private ExecutorService exe;

	/**
	 * Order matters here. The weak listeners are registered first, then the position query is
	 * started on the executor, then the tree is built and returned. The wrapped listeners are held
	 * in fields, so the WeakInvalidationListener wrappers stay live for as long as this model is
	 * reachable. An inline lambda would become collectable and would silently stop firing.
	 */
	public synchronized TreeItem<MarginAccountDistribution> create() throws MException {
		posModel.changedProperty().addListener(new WeakInvalidationListener(lstPosition));
		fundAccMng.changedProperty().addListener(new WeakInvalidationListener(lstFund));
		contractModel.changedProperty().addListener(new WeakInvalidationListener(lstContract));

		queryPostition();

		// customSecAccCount and searchSec both run the full refilter. effectiveSecAccCount only
		// clamps the custom cap.
		customSecAccCount.addListener(o -> onCtmSecAccCountChange());
		effectiveSecAccCount.addListener(o -> onEfSecAccCountChange());
		searchSec.addListener((InvalidationListener)o -> onCtmSecAccCountChange());

		createTree();

		return root;
	}

	/**
	 * Runs onFundChange, which itself hops onto the FX thread.
	 */
	private InvalidationListener lstFund = o -> onFundChange();

	/**
	 * The position model may change on the executor thread (see queryPostition), so the UI-bound
	 * recalculation is posted with Platform.runLater. Per-row canSell and return quantities come
	 * first, then refiltering, then the summary for the single selected account.
	 */
	protected InvalidationListener lstPosition = o -> Platform.runLater(() -> {
		calAccountCanSell();
		calAccountCanRetrunQuant();
		filterAcc();
		calCanBuyByMarginTradeType();
	});

	/**
	 * Only marginType codes 5, 14, 13 and 8 recompute per-row debt figures from the contract
	 * model. Every code still refilters and refreshes the summary.
	 */
	protected InvalidationListener lstContract = o -> Platform.runLater(() -> {
		if ("5".equals(marginType.getValue())) {
			calAccountnotRetrunMoney();
		}
		else if ("14".equals(marginType.getValue())) {
			calAccountnotRetrunCashMoney();
		}
		else if ("13".equals(marginType.getValue())) {
			calAccountnotRetrunQuant();
		}
		else if ("8".equals(marginType.getValue())) {
			calAccountnotRetrunQuant();
		}
		filterAcc();
		calCanBuyByMarginTradeType();
	});

	/**
	 * Rebuilds both tree levels from getAccountMap. A null map leaves an empty tree, but the fresh
	 * accMxList and mapSecDisMxList are already in place, so later calls do not hit null lists.
	 * The keys are copied into a HashSet, so the order of cash rows follows that set's iteration
	 * order, not the source map.
	 */
	protected void createTree() {
		root.getValue().setSelected(isSelected());
		List<MarginAccountDistribution> accList = new LinkedList<>();
		mapSecDisMxList = new HashMap<>(MAP_CAP);
		accMxList = new MarginAccountDistTreeList(root, root.getChildren(), accList);
		if (getAccountMap() == null) {
			return;
		}

		mapAccount = new HashMap<>(getAccountMap());

		Set<CcsFundAccount> accSet = new HashSet<>(mapAccount.keySet());
		for (FundAccount acc : accSet) {
			CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);
			// Cash rows react to selection with onAccSelectChange, which may query an investor id
			// and then recounts weights. Security rows react to both weight and selection with
			// calCount.
			MarginAccountDistribution accDst = new MarginAccountDistribution();
			accDst.setAcc(fundAcc);
			accDst.setSelected(isSelected());
			accDst.selectedProperty().addListener((InvalidationListener)o-> onAccSelectChange());
			accDst.setWeight(mapWeight.get(fundAcc.getNewCashAccntId()) == null ? 0:mapWeight.get(fundAcc.getNewCashAccntId()));
			accDst.setCount(mapQuantiy.get(fundAcc.getNewCashAccntId()) == null ? 0L:mapQuantiy.get(fundAcc.getNewCashAccntId()));
			accList.add(accDst);
			// update is called after each add so that the new cash row's TreeItem exists. The
			// lookup at accList.size()-1 relies on it being the last child of root.
			accMxList.update(accList);

			List<MarginAccountDistribution> secAccList = new LinkedList<>();
			for (SecAccount secAcc: mapAccount.get(acc)) {
				MarginAccountDistribution secDst = new MarginAccountDistribution();
				secAccList.add(secDst);
				secDst.setIsSecAcc(true);
				secDst.setSecAcc(secAcc);
				secDst.setWeight(mapWeight.get(secAcc.getExtSecAccntId()) == null ?  1:mapWeight.get(secAcc.getExtSecAccntId()));
				secDst.weightProperty().addListener(o -> calCount());
				secDst.setSelected(isSelected());
				secDst.selectedProperty().addListener((InvalidationListener)o-> calCount());
				secDst.setCount(mapQuantiy.get(secAcc.getExtSecAccntId()) == null ? 0L:mapQuantiy.get(secAcc.getExtSecAccntId()));
			}

			// The security list is attached under the cash TreeItem just created, so its rows
			// become that TreeItem's children.
			MxTreeList<MarginAccountDistribution> secMxList = new MarginAccountDistTreeList(root.getChildren().get(accList.size()-1),
					root.getChildren().get(accList.size()-1).getChildren(), secAccList);
			mapSecDisMxList.put(fundAcc.getNewCashAccntId(), secMxList);
		}

		// Order matters here. Cash rows with no visible security rows are hidden first, then the
		// effective count is taken from the tree, then checkSingle may auto-select everything.
		filterFundAcc();

		calEffectiveSecAccCount();
		checkSingle();
	}

	/**
	 * Marks the view "single" when exactly one cash row is visible and every security list, hidden
	 * rows included, has fewer than two XSHG rows and fewer than two XSHE rows. For example, one
	 * account holding one XSHG and one XSHE row is single, and all its rows get selected. With two
	 * XSHG rows it is not single and selection stays untouched.
	 */
	private void checkSingle() {
		setSingle(accMxList.getObList().size() == 1);		// 只有一个账户的情况
		if (!isSingle()) {
			return;
		}
		for (MxTreeList<MarginAccountDistribution> secMxList: mapSecDisMxList.values()) {
			int sh = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals("XSHG")).size();
			int sz = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals("XSHE")).size();
			setSingle(sh < 2);		//一个账户上海小于2个证券账户，则只有一个上海账户
			if (!isSingle()) {
				return;
			}
			setSingle(sz < 2);		//一个账户深圳小于2个证券账户，则只有一个深圳账户
			if (!isSingle()) {
				break;
			}
		}

		if (isSingle()) {
			mapSecDisMxList.values().forEach(each ->
					each.getOrList().forEach(sec -> sec.setSelected(true)));
			accMxList.getObList().forEach(each -> each.getValue().setSelected(true));
		}
	}

	/**
	 * Full refilter in a fixed order. Rows are reset by refItem's market, empty accounts are
	 * hidden, the effective count is recomputed, the custom cap and search text are applied, empty
	 * accounts are hidden again, and weights are recounted. The second filterFundAcc is needed
	 * because the cap and search can empty an account that was visible before. Setting the
	 * effective count can fire onEfSecAccCountChange, which may change the custom cap and so
	 * re-enter this method through onCtmSecAccCountChange.
	 */
	public void filterAcc() {
		if (refItem == null) {
			mapSecDisMxList.keySet().forEach(each -> showAll(mapSecDisMxList.get(each)));
			showAll(accMxList);
		}
		else {
			filterSecAcc();
		}

		filterFundAcc();
		calEffectiveSecAccCount();
		filterCtmSec();
		filterSearchSec();
		filterFundAcc();
		calCount();
	}

	/**
	 * Shows only security rows on refItem's market, XSHE or XSHG. Any other market shows all rows.
	 * refItem must be non-null, as filterAcc ensures.
	 */
	protected void filterSecAcc() {
		String exchange = refItem.getMarket();
		if (exchange.equals("XSHE")){
			mapSecDisMxList.keySet().forEach(each -> showSZ(mapSecDisMxList.get(each)));
		}
		else if (exchange.equals("XSHG")){
			mapSecDisMxList.keySet().forEach(each -> showSH(mapSecDisMxList.get(each)));
		}
		else {
			mapSecDisMxList.keySet().forEach(each -> showAll(mapSecDisMxList.get(each)));
		}
	}

	/**
	 * First makes every cash row visible. Then, for each key whose security list has no visible
	 * rows, it hides the cash row with that id. Inside that same branch it also hides every cash
	 * row whose external id contains "HKD". The show flags take effect only through the final
	 * accMxList.filter.
	 */
	private void filterFundAcc() {
		showAll(accMxList);
		mapSecDisMxList.keySet().forEach(each -> {
			if (mapSecDisMxList.get(each).getObList().size() == 0) {
				accMxList.getOrList().forEach(accEach -> {
					if (accEach.getAcc().getNewCashAccntId().equals(each) || accEach.getAcc().getExtAccntId().contains("HKD")) {
						accEach.setShow(false);
					}
				});
			}
		});

		accMxList.filter(pdShow);
	}


	/**
	 * Counts the TreeItems actually under the cash TreeItems, not the backing lists. It therefore
	 * reflects the current filters, including rows under cash accounts hidden only in this pass.
	 */
	private void calEffectiveSecAccCount() {
		int count = 0;
		for (TreeItem<MarginAccountDistribution> item : root.getChildren()) {
			count += item.getChildren().size();
		}

		setEffectiveSecAccCount(count);
	}

	/**
	 * filterAcc already applies the cap, search, fund filter and calCount, so those steps run
	 * twice here. The result is the same rows and weights, recomputed.
	 */
	private void onCtmSecAccCountChange() {
		filterAcc();
		filterCtmSec();
		filterSearchSec();
		filterFundAcc();
		calCount();
	}

	/**
	 * Treats the custom count as a budget spent over visible accounts in mapSecDisMxList's key
	 * order, which HashMap does not tie to insertion. For example, with a cap of 3 and two visible
	 * accounts of 2 rows each, the first keeps 2 and the budget drops to 1. The second keeps 1 and
	 * the budget drops to -1. Any later account has all its rows hidden. Hidden accounts do not
	 * consume budget.
	 */
	private void filterCtmSec() {
		int count = getCustomSecAccCount();

		for (String strEach : mapSecDisMxList.keySet()) {
			boolean accShow = false;
			for (MarginAccountDistribution dist : accMxList.getOrList()) {
				if (dist.isShow() && dist.getAcc().getNewCashAccntId().equals(strEach)) {
					accShow = true;
					break;
				}
			}

			if (accShow) {
				// size and showList are taken before any row is hidden, so the index loop hides
				// positions count to size-1 of the rows that were visible at that point.
				int size = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow()).size();
				List<MarginAccountDistribution> showList = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow());
				if (count <= 0) {
					showList.forEach(each -> each.setShow(false));
				} else {
					if (count - size < 0) {
						for (int i = count; i < size; i++) {
							showList.get(i).setShow(false);
						}
					}
				}

				count -= size;
			}

			mapSecDisMxList.get(strEach).filter(pdShow);
		}
	}

	/**
	 * An empty search text leaves the rows as filtered. Otherwise, under visible accounts only, a
	 * visible security row stays shown only if its investor security id contains the text as a
	 * case-sensitive substring. No row is re-shown here.
	 */
	private void filterSearchSec() {
		String search = getSearchSec();
		if (StringUtils.isEmpty(search)) {
			return;
		}

		for (String strEach : mapSecDisMxList.keySet()) {
			boolean accShow = false;
			for (MarginAccountDistribution dist : accMxList.getOrList()) {
				if (dist.isShow() && dist.getAcc().getNewCashAccntId().equals(strEach)) {
					accShow = true;
					break;
				}
			}

			if (accShow) {
				List<MarginAccountDistribution> showList = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow());
				showList.forEach(each -> {
					if (!each.getSecAcc().getInverstorSecId().contains(search)) {
						each.setShow(false);
					}
				});
			}

			mapSecDisMxList.get(strEach).filter(pdShow);
		}
	}

	/**
	 * With account filter strategy "1" the cap tracks the effective count exactly. Otherwise the
	 * cap is only lowered, never raised. For example, effective 5 with cap 8 gives cap 5, and
	 * effective 5 with cap 3 leaves the cap at 3. Each change of the cap triggers
	 * onCtmSecAccCountChange.
	 */
	private void onEfSecAccCountChange() {
		if (getAccFilterStg().equals("1")) {
			setCustomSecAccCount(getEffectiveSecAccCount());
			return;
		}

		if (getEffectiveSecAccCount() < getCustomSecAccCount()) {
			setCustomSecAccCount(getEffectiveSecAccCount());
		}

	}

	/**
	 * Used as the filter for every MxTreeList, so the show flag on each row decides which
	 * TreeItems are present.
	 */
	private Predicate<MarginAccountDistribution> pdShow = dist -> { if (!dist.isShow()) return false; return true;};

	private void showSZ(MxTreeList<MarginAccountDistribution> distList) {
		for (MarginAccountDistribution dist : distList.getOrList()) {
			if (!dist.getSecAcc().getExchange().getRaw().equals("XSHE")) {
				dist.setShow(false);
			} else {
				dist.setShow(true);
			}
		}

		distList.filter(pdShow);
	}

	private void showSH(MxTreeList<MarginAccountDistribution> distList) {
		for (MarginAccountDistribution dist : distList.getOrList()) {
			if (!dist.getSecAcc().getExchange().getRaw().equals("XSHG")) {
				dist.setShow(false);
			} else {
				dist.setShow(true);
			}
		}

		distList.filter(pdShow);
	}

	/**
	 * A list with no original rows is left unfiltered.
	 */
	private void showAll(MxTreeList<MarginAccountDistribution> distList) {
		if (distList.getOrList() == null) {
			return;
		}

		distList.getOrList().forEach(each -> each.setShow(true));
		distList.filter(pdShow);
	}

	/**
	 * Refreshes the matching cash row's account data from fundAccMng, looked up by cash id with
	 * type "CCS". If nothing is found, that row is skipped and keeps its old data and canBuy. The
	 * return only leaves the lambda for this row. canBuy is floored to a lot, for example 10,500
	 * available at price 10 with unit 100 gives 1050, then 1000.
	 */
	public void updateFund(CcsFundAccount praAcc) {
		accMxList.getOrList().forEach(each ->{
			if (each.getAcc().getNewCashAccntId().equals(praAcc.getNewCashAccntId())) {
				FundAccount acc = fundAccMng.getFundAccountNew(praAcc.getNewCashAccntId(), "CCS");
				if (acc == null) {
					return;
				}

				each.getAcc().update(acc);

				if (getPrice() <= 0 || getUnit() == 0) {
					each.setCanBuy(0);
				} else {
					// Code 8 sizes from the position-buy available amount when a security is set.
					// Every other case uses the general available funds.
					if ("8".equals(marginType.getValue()) && refItem != null) {		// 平仓买入使用可用持仓
						long canBuy = (long)(each.getAcc().getPosBuyAvlXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
						each.setCanBuy(canBuy);
					}
					else {
						long canBuy = (long)(each.getAcc().getAvailableNewXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
						each.setCanBuy(canBuy);
					}
				}
			}
		});
	}

	/**
	 * Both queries run on the calling thread, unlike queryPostition.
	 */
	public void refresh() {
		fundAccMng.queryFundAccountList();
		posModel.query();
	}

	/**
	 * Runs the position query off the calling thread. Its completion reaches the UI through
	 * lstPosition, which hands back to the FX thread.
	 */
	private void queryPostition() {
		exe.execute(() -> {
			posModel.query();
		} );

	}

	/**
	 * Everything inside is posted to the FX thread. Canbuy is refreshed on every cash row first,
	 * then the marginType-specific per-row figures, then the summary for the single selected
	 * account. Codes not listed skip the middle step.
	 */
	public void onFundChange() {
		try {
			Platform.runLater(() -> {
				accMxList.getOrList().forEach(acc -> {
					updateFund(acc.getAcc());
				});
				if ("5".equals(marginType.getValue())) {
					calAccountnotRetrunMoney();
					calAccountDebtContracts();
				}
				else if ("14".equals(marginType.getValue())) {
					calAccountnotRetrunCashMoney();
					calAccountDebtContracts();
				}
				else if ("3".equals(marginType.getValue()) || "6".equals(marginType.getValue())) {
					calAccountCanMetal();
				}
				else if ("8".equals(marginType.getValue())) {
					calAccountnotPosBuyPayoffMoney();
					
				}
				else if ("1".equals(marginType.getValue())) {
					calAccountCanBuy();
				}
				else if ("2".equals(marginType.getValue())) {
					calAccountCanSell();
				}

				calCanBuyByMarginTradeType();

			});
		} catch (Exception e) {
			logger.error("刷新现货资金账号及计算可买出错", e);
		}
	}

	/**
	 * Counts selected security TreeItems under selected cash TreeItems. Rows filtered out of the
	 * tree are not counted even if their flag is set.
	 */
	public int getSelectedNum() {
		int i = 0;
		for (TreeItem<MarginAccountDistribution> item : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
				if (subItem.getValue().isSelected()) {
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * Returns the only selected security row when exactly one is selected. It returns null for
	 * zero or for two or more.
	 */
	public MarginAccountDistribution getSelectSecAccount() {
		if (getSelectedNum() == 1) {
			for (TreeItem<MarginAccountDistribution> item : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
				for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
					if (subItem.getValue().isSelected()) {
						return subItem.getValue();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Collects selected security rows with a non-zero count under selected cash rows. As a side
	 * effect it sets countValid, which is false when the counts sum to 0, including an empty
	 * result. Call this before isCountValid.
	 */
	public List<MarginAccountDistribution> getValidSecAcc() {
		List<MarginAccountDistribution> list = new LinkedList<>();
		int totalcount = 0;
		countValid = true;

		for (TreeItem<MarginAccountDistribution> item : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<MarginAccountDistribution> each : item.getChildren()) {
				if (each.getValue().isSelected() && each.getValue().getCount() != 0) {
					list.add(each.getValue());
					totalcount += each.getValue().getCount();
				}
			}
		}

		if (totalcount == 0) {	// 所有数量和为0属于无效数据
			countValid = false;
		}

		return list;
	}

	/**
	 * For codes 10 and 11, when exactly one cash account is selected, the investor id is fetched
	 * synchronously through accountApi on the calling thread. The result is published as "data" on
	 * the GET_CCS_ID topic. A failed lookup is only logged, and the weights and summary are still
	 * recomputed afterwards.
	 */
	private void onAccSelectChange() {
		int select = calSelectedFundAcc();
		try {
			if (select == 1 && ("11".equals(marginType.getValue()) || "10".equals(marginType.getValue()))) {
				TreeItem<MarginAccountDistribution> fundAccount = root.getChildren().filtered(ad -> ad.getValue().isSelected()).get(0);
				GetNormalAccountResp ccsInvestorId = accountApi.getCcsInvestorId( new GetNormalAccountReq(fundAccount.getValue().getAcc().getInvestId()));
				MEvent event = new MEvent();
				event.put("data", ccsInvestorId.getStockInvestorId());
				es.sendEvent(MxTopic.GET_CCS_ID, event);
			}
		} catch (MException e) {
			logger.error(e, e);
		}
		calCount();
		calCanBuyByMarginTradeType();
	}

	private int calSelectedFundAcc() {
		int num = root.getChildren().filtered(ad-> ad.getValue().isSelected()).size();
		return num;
	}

	/**
	 * Position lookup key is "investorSecId,code,market,type" joined with commas. refItem must be
	 * non-null, and each caller checks it before calling.
	 */
	public XtPosition getPosition(MarginAccountDistribution mAccountDistribution) {
		String key = String.join(",", mAccountDistribution.getSecAcc().getInverstorSecId(), refItem.getCode(), refItem.getMarket(), refItem.getType());
		return posModel.getMapList().get(key);
	}

	/**
	 * Fills the summary properties from the single selected cash account. With zero or more than
	 * one selected, every summary value is zeroed first. Branches set only their own properties,
	 * so values from another marginType stay as they were. The sell and return branches also need
	 * exactly one selected security row and a position.
	 */
	public void calCanBuyByMarginTradeType() {
		if (calSelectedFundAcc() != 1) {
			setCanBuy(0);
			setCanSell(0);
			setCanMetal(0);
			setCanReturnMoney(0);
			setCanReturnQuant(0);
			setNotReturnMoney(0);
			setNotReturnQuant(0);
			setDebtContracts(0);
			return;
		}

		TreeItem<MarginAccountDistribution> item = root.getChildren().filtered(ad->ad.getValue().isSelected()).get(0);

		if (item == null) {
			return;
		}

		if ("1".equals(marginType.getValue())) {	// 买入
			if(getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0) {
				setCanBuy(0);
				return;
			}

			long canBuy = (long)(item.getValue().getAcc().getAvailableNewXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
			setCanBuy(canBuy);
		}
		else if ("2".equals(marginType.getValue())) {		// 卖出
			List<TreeItem<MarginAccountDistribution>> subItemList = item.getChildren().filtered(ad->ad.getValue().isSelected());
			if (subItemList.size() == 1) {
				TreeItem<MarginAccountDistribution> treeItem = subItemList.get(0);
				if (treeItem.getValue().getSecAcc() != null && refItem != null) {
		            XtPosition position = getPosition(treeItem.getValue());
		            if (position == null) {
		            	setCanSell(0);
		            }
		            else {
			            setCanSell(new Double(position.getAvailable()).longValue());
		            }
				}
				else {
					setCanSell(0);
				}
			} 
			else {
				setCanSell(0);
			}
		}
		else if ("3".equals(marginType.getValue())) {		// 资金融券
			if (refItem == null) {
				setCanMetal(0);
				return;
			}
			
			if(getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0) {
				setCanMetal(0);
				return;
			}
			
			// Takes the smaller of two limits. The first is the credit-available amount over the
			// price. The second is the margin-available amount over the price, times the
			// underlying's fund rate, when refItem's underlying is known. For example, credit
			// 50,000, margin 30,000, price 10, rate 1.0, unit 100 gives 5000 and 3000, so 3000.
			long canMetalOne = (long)(item.getValue().getAcc().getFcreditAvlNewXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
			long canMetalTwo = canMetalOne;
			if (refItem != null && underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket())) != null) {
				canMetalTwo = (long)((item.getValue().getAcc().getMarginAvlNewXt()/getPrice() * underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket())).getMarginRateFund()))/getUnit()*getUnit() / getUnitConvert();
			}
			setCanMetal(Math.min(canMetalOne, canMetalTwo));
		}
		else if ("6".equals(marginType.getValue())) {		// 证券融券
			if (refItem == null) {
				setCanMetal(0);
				return;
			}
			
			if(getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0) {
				setCanMetal(0);
				return;
			}
			
			// Works like code 3 but uses the other credit-available amount and the underlying's
			// security rate. Without a known underlying both limits are equal.
			long canMetalOne = (long)(item.getValue().getAcc().getDcreditAvlNewXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
			long canMetalTwo = canMetalOne;
			if (refItem != null && underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket())) != null) {
                canMetalTwo = (long)((item.getValue().getAcc().getMarginAvlNewXt()/getPrice() *underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket())).getMarginRateSec()))/getUnit()*getUnit() / getUnitConvert();
			}
			setCanMetal(Math.min(canMetalOne, canMetalTwo));
		}
		else if ("5".equals(marginType.getValue())) {		// 融资现金还款
			// Code 5 combines the original total debts as money, the available position as
			// returnable quantity, and the two returnable fee amounts as debtContracts.
			setNotReturnMoney(item.getValue().getAcc().getFtotalOrgDebtsNewXt());

			List<TreeItem<MarginAccountDistribution>> subItemList = item.getChildren().filtered(ad->ad.getValue().isSelected());
			if (subItemList.size() == 1) {
				TreeItem<MarginAccountDistribution> treeItem = subItemList.get(0);
				if (treeItem.getValue().getSecAcc() != null && refItem != null) {
		            XtPosition position = getPosition(treeItem.getValue());
		            if (position == null) {
		            	setCanReturnQuant(0);
		            }
		            else {
			            setCanReturnQuant(new Double(position.getAvailable()).longValue());
		            }
				}
				else {
					setCanReturnQuant(0);
				}
			}
			else {
				setCanReturnQuant(0);
			}
			
			setDebtContracts(item.getValue().getAcc().getCreditFundFeeCanReturn() +
								item.getValue().getAcc().getCreditStockFeeCanReturn());
		}
		else if ("8".equals(marginType.getValue()) && refItem != null) {		// 买券还券
			// The contract quantity map is keyed "cashAccountId,code". Without an entry,
			// notReturnQuant keeps its previous value. canBuy here comes from the position-buy
			// available amount.
			if (contractModel.getMapQty().get(item.getValue().getAcc().getNewCashAccntId() + "," + refItem.getCode()) != null) {
				setNotReturnQuant(contractModel.getMapQty().get(item.getValue().getAcc().getNewCashAccntId() + "," + refItem.getCode()));
			}
			
			if(getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0) {
				setCanBuy(0);
				return;
			}

			long canBuy = (long)(item.getValue().getAcc().getPosBuyAvlXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
			setCanBuy(canBuy);
		}
		else if ("13".equals(marginType.getValue()) && refItem != null) {		// 卖券还款
			if (contractModel.getMapQty().get(item.getValue().getAcc().getNewCashAccntId() + "," + refItem.getCode()) != null) {
				setNotReturnQuant(contractModel.getMapQty().get(item.getValue().getAcc().getNewCashAccntId() + "," + refItem.getCode()));
			}

			List<TreeItem<MarginAccountDistribution>> subItemList = item.getChildren().filtered(ad->ad.getValue().isSelected());
			if (subItemList.size() == 1) {
				TreeItem<MarginAccountDistribution> treeItem = subItemList.get(0);
				if (treeItem.getValue().getSecAcc() != null && refItem != null) {
		            XtPosition position = getPosition(treeItem.getValue());
		            if (position == null) {
		            	setCanReturnQuant(0);
		            }
		            else {
			            // Code 13 uses the position balance rather than the available amount,
			            // unlike codes 2 and 5.
			            setCanReturnQuant(new Double(position.getBalance()).longValue());
		            }
				}
				else {
					setCanReturnQuant(0);
				}
			}
			else {
				setCanReturnQuant(0);
			}
		}
		else if ("14".equals(marginType.getValue())) {		// 融资现金还款
			setCanReturnMoney(item.getValue().getAcc().getAvailableNewXt());
			setNotReturnMoney(item.getValue().getAcc().getFtotalOrgDebtsNewXt());
			
			setDebtContracts(item.getValue().getAcc().getCreditFundFeeCanReturn() +
					item.getValue().getAcc().getCreditStockFeeCanReturn());
		}
	}

	/**
	 * Per security row, canSell is the position's available amount truncated to a long. Each cash
	 * row then gets the sum over its security rows. Rows without a position, or with refItem
	 * unset, keep their previous canSell and add 0 to the sum, so a null refItem zeroes the cash
	 * totals only.
	 */
	public void calAccountCanSell() {
		if (mapSecDisMxList == null) {
			return;
		}

		for (String strEach : mapSecDisMxList.keySet()) {
			long canSellTotal = 0;
			for (MarginAccountDistribution subItem : mapSecDisMxList.get(strEach).getOrList()) {
				if (subItem.getSecAcc() != null && refItem != null) {
					XtPosition position = getPosition(subItem);
					if (position == null) {
						continue;
					}
					long canSell = new Double(position.getAvailable()).longValue();
					subItem.setCanSell(canSell);
					canSellTotal += canSell;
				}
			}

			for (MarginAccountDistribution accItem : accMxList.getOrList()) {
				if (accItem.getAcc().getNewCashAccntId().equals(strEach)) {
					accItem.setCanSell(canSellTotal);
				}
			}
		}

	}
	
	/**
	 * Recomputes canBuy on every cash row, not just selected ones. A non-positive price or unit
	 * gives 0. Code 8 with a security set sizes from position-buy available funds, and every other
	 * case from general available funds.
	 */
	public void calAccountCanBuy() {
		for(MarginAccountDistribution accItem : accMxList.getOrList()) {
			if (getPrice() <= 0 || getUnit() <= 0) {
				accItem.setCanBuy(0);
			}
			else if ("8".equals(marginType.getValue()) && refItem != null) {		// 买券还券
				long canBuy = (long)(accItem.getAcc().getPosBuyAvlXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
				accItem.setCanBuy(canBuy);
			}
			else {
				long canBuy = (long)(accItem.getAcc().getAvailableNewXt() / getPrice()) / getUnit()*getUnit() / getUnitConvert();
				accItem.setCanBuy(canBuy);
			}
		}
	}

	/**
	 * Only codes 5 and 14 set debtContracts, which is the sum of the two returnable fee amounts.
	 * Other codes leave the rows unchanged.
	 */
	public void calAccountDebtContracts() {
		if (Objects.equals("5", marginType.getValue()) ||
		Objects.equals("14", marginType.getValue())){
			for (MarginAccountDistribution accItem : accMxList.getOrList()) {
				accItem.setDebtContracts(accItem.getAcc().getCreditFundFeeCanReturn() +
						accItem.getAcc().getCreditStockFeeCanReturn());
			}
		}
	}

	/**
	 * Returns without touching rows when no security is set. rate stays 1 and isFund stays true
	 * unless an underlying is found. isFund becomes false only for code 6 with a known underlying.
	 * Each row gets the smaller of the credit-based and margin-based limits, floored to a lot. For
	 * example, credit 40,000, margin 60,000, price 20, rate 0.5, unit 100 gives 2000 and 1500, so
	 * 1500.
	 */
	public void calAccountCanMetal() {
		double rate = 1d;
		boolean isFund = true;
		if (refItem == null) {
			return;
		}
		
		XtUnderlyingSecurity underlying = underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket()));
		if ("3".equals(marginType.getValue()) && refItem != null && underlying != null) {
			rate = underlying.getMarginRateFund();
		}
		else if ("6".equals(marginType.getValue()) && refItem != null && underlying != null) {
			rate = underlying.getMarginRateSec();
			isFund = false;
		}
		
		for(MarginAccountDistribution accItem : accMxList.getOrList()) {
			if (getPrice() <= 0 || getUnit() <= 0 || refItem == null) {
				accItem.setCanMeltableCount(0);
			}
			else {
				if (isFund) {
					long canMetalOne = (long)(accItem.getAcc().getFcreditAvlNewXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
					long canMetalTwo = canMetalOne;
					canMetalTwo = (long)(accItem.getAcc().getMarginAvlNewXt()/getPrice() * rate) / getUnit()*getUnit() / getUnitConvert();
					accItem.setCanMeltableCount(Math.min(canMetalOne, canMetalTwo));
				}
				else {
					long canMetalOne = (long)(accItem.getAcc().getDcreditAvlNewXt()/getPrice()) / getUnit()*getUnit() / getUnitConvert();
					long canMetalTwo = canMetalOne;
					canMetalTwo = (long)(accItem.getAcc().getMarginAvlNewXt()/getPrice() * rate) / getUnit()*getUnit() / getUnitConvert();
					accItem.setCanMeltableCount(Math.min(canMetalOne, canMetalTwo));
				}
			}
		}
	}


	/**
	 * Each cash row ends with its total debts as the not-returned amount. The zeroing pass runs
	 * over every row before any value is set.
	 */
	public void calAccountnotRetrunMoney() {

		for (MarginAccountDistribution accItem : accMxList.getOrList()) {
			accItem.setNotReturnPrice(0);
		}

		for (MarginAccountDistribution accItem : accMxList.getOrList()) {
			accItem.setNotReturnPrice(accItem.getAcc().getFtotalDebtsNewXt());
		}
	}
	
	/**
	 * Copies the position-buy available figure into the account's posBuyAvl field on every cash
	 * row.
	 */
	public void calAccountnotPosBuyPayoffMoney() {
		for (MarginAccountDistribution accItem : accMxList.getOrList()) {
			accItem.getAcc().setPosBuyAvl(accItem.getAcc().getPosBuyAvlXt());
		}
	}
	
	public void calAccountnotRetrunCashMoney() {
		for (MarginAccountDistribution accItem : accMxList.getOrList()) {
			accItem.setNotReturnPrice(0);
		}

		for (MarginAccountDistribution accItem : accMxList.getOrList()) {
			accItem.setNotReturnPrice(accItem.getAcc().getFtotalDebtsNewXt());
		}
	}

	/**
	 * Mirrors calAccountCanSell but uses the position balance, and stores it as the returnable
	 * count on security rows and as their sum on cash rows.
	 */
	public void calAccountCanRetrunQuant() {
		if (mapSecDisMxList == null) {
			return;
		}

		for (String strEach : mapSecDisMxList.keySet()) {
			long canSellTotal = 0;
			for (MarginAccountDistribution subItem : mapSecDisMxList.get(strEach).getOrList()) {
				if (subItem.getSecAcc() != null && refItem != null) {
					XtPosition position = getPosition(subItem);
					if (position == null) {
						continue;
					}
					long canSell = new Double(position.getBalance()).longValue();
					subItem.setCanReturnCount(canSell);
					canSellTotal += canSell;
				}
			}

			for (MarginAccountDistribution accItem : accMxList.getOrList()) {
				if (accItem.getAcc().getNewCashAccntId().equals(strEach)) {
					accItem.setCanReturnCount(canSellTotal);
				}
			}
		}

	}

	/**
	 * Without a security nothing changes. Rows with no "cashAccountId,code" entry in the contract
	 * map keep their previous not-returned count.
	 */
	public void calAccountnotRetrunQuant() {
		for(MarginAccountDistribution accItem : accMxList.getOrList()) {
			if (refItem == null) {
				continue;
			}
			if (contractModel.getMapQty().get(accItem.getAcc().getNewCashAccntId() + "," + refItem.getCode()) != null) {
				accItem.setNotReturnCount(contractModel.getMapQty().get(accItem.getAcc().getNewCashAccntId() + "," + refItem.getCode()));
			}
		}
	}

	/**
	 * Sets each cash row's weight to the sum of its selected security rows' weights, including
	 * rows filtered out of the tree's visible list? No: only TreeItems present under it count. For
	 * example, selected rows weighted 1 and 3 give the cash row weight 4. It then calls changed()
	 * to notify observers of this model.
	 */
	protected void calCount() {
		for (TreeItem<MarginAccountDistribution> accItem : root.getChildren()) {
			int weight = 0;
			for (TreeItem<MarginAccountDistribution> secAccItem : accItem.getChildren().filtered(ad->ad.getValue().isSelected())) {
				weight += secAccItem.getValue().getWeight();
			}
			accItem.getValue().setWeight(weight);
		}
		changed();
	}
	/**
	 * 分配数量
	 * @return total quantity
	 */
	public Number allocateCount() {
		clearCount(root);
		calCanBuyByMarginTradeType();
		long totalCount = 0L;
		double totalPrice = 0;
		if (getCountStg() == null) {
			return 0;
		}

		switch(getCountStg()) {
		case "1":		// 指定数量
			totalCount = calByCount(totalCount);
			break;
		case "2":		// 融资证券类型为现金还款用金额除去了一定的比例
			if ("14".equals(marginType.getValue())) {
				totalPrice = calByAssetDouble(totalPrice);
			}
			else if ("13".equals(marginType.getValue())) {
				totalCount = calByAssetVoucher(totalCount);
			}
			else {
				totalCount = calByAsset(totalCount);
			}
			break;
		case "3":
			totalCount = calByCanBuy(totalCount);
			break;
		case "4":
			totalCount = calByCanSell(totalCount);
			break;
		case "5":		// 融资证券类型为现金还款金额不用除去一定比例
			if ("14".equals(marginType.getValue())) {
				totalPrice = calByMoneyDouble(totalPrice);
			}
			else if ("13".equals(marginType.getValue())) {
				totalCount = calByMoneyVoucher(totalCount);
			}
			else {
				totalCount = calByMoney(totalCount);
			}
			break;
		case "6":
			if ("14".equals(marginType.getValue())) {
				totalPrice = calByLiabilitiesRatePrice(totalPrice);	//比例按负债
			}
			else if ("5".equals(marginType.getValue())) {
				totalCount = calByLiabilitiesRateCount(totalCount);
			}
			else if ("13".equals(marginType.getValue())) {
				totalCount = calByLiabilitiesRateNoReturnCount(totalCount);	// 按未还合约张数
			}
			else if ("8".equals(marginType.getValue())) {
				totalCount = calByLiabilitiesRateNoReturnCount(totalCount);	// 按未还合约张数
			}
			break;
		case  "7":
			totalPrice = calByCashAvl(totalPrice);
			break;
		case  "8":			// 可融
			totalCount = calByCanMeltable(totalCount);
			break;
		case  "9":			// 可融卖出
			totalCount = calByCanMeltableSell(totalCount);
			break;
		default:
			clearCount(root);
			break;
		}

		return totalCount == 0?totalPrice:totalCount;
	}

	/**
	 * Sums available funds times percent over selected cash accounts that have a selected security
	 * row. Each account's own count, zero after clearCount, is then split to its security rows.
	 */
	private double calByCashAvl(double totalPrice) {
		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			double price = item.getAcc().getAvailableNewXt() * getPercent();
			totalPrice += price;
			doQuantityAllocate(each);
		}

		return totalPrice;
	}

	/**
	 * Sizes each eligible cash account from its repayable cash times percent over the price,
	 * floored to a lot. For example, 20,000 at percent 0.5 and price 10 gives 1000 before lot
	 * rounding. It then splits that count to the account's security rows.
	 */
	private long calByLiabilitiesRateCount(long total) {
		if(getPrice() <= 0 ) {
			return 0;
		}

		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			long count = (long)((item.getAcc().getRepayCashAvlXt() * getPercent())/getPrice()) / getUnit()*getUnit() / getUnitConvert();
			each.getValue().setCount(count);
			total += item.getCount();
			doQuantityAllocate(each);
		}
		return total;
	}

	/**
	 * Money version of the liabilities split. It sums repayable cash times percent and splits each
	 * account's existing count, which is zero after clearCount.
	 */
	private double calByLiabilitiesRatePrice(double totalPrice) {
		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			double price = (item.getAcc().getRepayCashAvlXt() * getPercent());
			totalPrice += price;
			doQuantityAllocate(each);
		}
		return totalPrice;
	}

	/**
	 * Count per account is its not-returned contract quantity times percent, truncated with no lot
	 * rounding. For example, 750 at 0.5 gives 375.
	 */
	private long calByLiabilitiesRateNoReturnCount(long totalCount) {	// 未还负债，按未还合约数量
		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			long count = new Double((item.getNotReturnCount() * getPercent())).longValue();
			each.getValue().setCount(count);
			totalCount += count;
			doQuantityAllocate(each);
		}
		return totalCount;
	}

	/**
	 * count1 is lot-floored, but count2, the margin amount over price times the security rate, is
	 * not. The minimum of the two becomes the account count before it is split to the security
	 * rows.
	 */
	private long calByCanMeltableSell(long totalCount) {
		if(getPrice() <= 0 ) {
			return 0;
		}

		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			//资金融券
			long count1 = (long)((item.getAcc().getDcreditAvlNewXt() * getPercent())/getPrice()) / getUnit()*getUnit() / getUnitConvert();
			long count2 = count1;
			//证券融券
			if (refItem != null && underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket())) != null) {
                count2 = (long)((item.getAcc().getMarginAvlNewXt() * getPercent())/(getPrice()  *underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket())).getMarginRateSec()));
			}

			each.getValue().setCount(Math.min(count1, count2));
			totalCount += item.getCount();
			doQuantityAllocate(each);
		}
		return totalCount;
	}

	/**
	 * Same shape as calByCanMeltableSell but with the other credit-available amount and the fund
	 * rate.
	 */
	private long calByCanMeltable(long totalCount) {
		if(getPrice() <= 0 ) {
			return 0;
		}

		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			//资金融券
			long count1 = (long)((item.getAcc().getFcreditAvlNewXt() * getPercent())/getPrice()) / getUnit()*getUnit() / getUnitConvert();
			long count2 = count1;
			//证券融券
			if (refItem != null && underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket())) != null) {	// 可融标的
                count2 = (long)((item.getAcc().getMarginAvlNewXt() * getPercent())/(getPrice()  *underlyModel.getUnderlying(refItem.getCode()+MarketUtils.getMarketNameById(refItem.getMarket())).getMarginRateFund()));
			}

			each.getValue().setCount(Math.min(count1, count2));
			totalCount += item.getCount();
			doQuantityAllocate(each);
		}
		return totalCount;
	}

	/**
	 * Splits root's count across selected cash rows, then each selected cash row's new count
	 * across its security rows. The selected cash rows here are not filtered by hasSelectedChd.
	 */
	private long calByCount(long totalCount) {
		totalCount = doQuantityAllocate(root);

		root.getChildren()
			.filtered(ad->ad.getValue().isSelected()).forEach(each -> {
				doQuantityAllocate(each);
			});

		return totalCount;
	}

	/**
	 * Shares from money over the entered price, floored to a lot and divided by unitConvert. For
	 * example, 25,000 at 12 gives 2083, then 2000 with unit 100. That total is split from root,
	 * and each eligible cash row's share is split again to its security rows. The returned value
	 * is the amount actually assigned.
	 */
	private long calByMoney(long totalCount) {
		if ("14".equals(marginType.getValue())) {
			return totalCount;
		}

		if(getPrice() <= 0) {
			clearCount(root);
			return 0;
		}

		long count = (long)(getMoney()/getPrice());
		totalCount = count/getUnit()*getUnit() / getUnitConvert();

		totalCount = doQuantityAllocate(root, totalCount);

		root.getChildren()
				.filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad)).forEach(each -> {
			doQuantityAllocate(each);
		});

		return totalCount;
	}

	/**
	 * Same flow as calByMoney but priced at the market's current price. A missing security or
	 * missing market data returns 0 without clearing counts.
	 */
	private long calByMoneyVoucher(long totalCount) {
		if (refItem == null) {
			return 0;
		}

		MarketItem marketItem = marketMng.getInfo(refItem);
		if (marketItem == null) {
			return 0;
		}

		// Uses the current market price instead of the entered price. With no market price yet,
		// nothing is allocated.
		if (marketItem.getNowPrice() <= 0) {
			clearCount(root);
			return 0;
		}
		long count = (long)(getMoney()/marketItem.getNowPrice());
		totalCount = count/getUnit()*getUnit() / getUnitConvert();

		totalCount = doQuantityAllocate(root, totalCount);

		root.getChildren()
				.filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad)).forEach(each -> {
			doQuantityAllocate(each);
		});

		return totalCount;
	}

	/**
	 * Returns the entered price as the amount and allocates nothing, so the counts stay as
	 * allocateCount cleared them.
	 */
	private double calByMoneyDouble(double totalPrice) {
		double price= getPrice();
		totalPrice += new Double(price);
		return totalPrice;
	}


	/**
	 * Sizes each eligible account from total assets times percent at the market's current price,
	 * floored to a lot. It returns 0 when no security or no market data is available.
	 */
	private long calByAssetVoucher(long totalCount) {
		if (refItem == null) {
			return 0;
		}

		MarketItem marketItem = marketMng.getInfo(refItem);
		if (marketItem == null || marketItem.getNowPrice() <= 0) {
			return 0;
		}

		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			// The market price is positive here, so the division stays finite.
			long count = (long)((item.getAcc().getTotalAssetNewXt() * getPercent())/marketItem.getNowPrice()) / getUnit()*getUnit() / getUnitConvert();
			each.getValue().setCount(count);
			totalCount += item.getCount();
			doQuantityAllocate(each);
		}
		return totalCount;
	}

	/**
	 * Example: assets 500,000, percent 0.1 and price 20 give 2500, which stays 2500 with unit 100.
	 * Code 14 returns the incoming total untouched.
	 */
	private long calByAsset(long totalCount) {
		if ("14".equals(marginType.getValue())) {
			return totalCount;
		}

		if (getPrice() <= 0) {
			return 0;
		}
		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			long count = (long) ((item.getAcc().getTotalAssetNewXt() * getPercent()) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
			each.getValue().setCount(count);
			totalCount += item.getCount();
			doQuantityAllocate(each);
		}

		return totalCount;
	}

	/**
	 * Money version of calByAsset. It sums total assets times percent and splits each account's
	 * existing count to its security rows.
	 */
	private double calByAssetDouble(double totalPrice) {
		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad->ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			double price = (item.getAcc().getTotalAssetNewXt() * getPercent());
			totalPrice += new Double(price);
			doQuantityAllocate(each);
		}

		return totalPrice;
	}

	/**
	 * Per account, available funds times percent over price, floored to a lot, becomes the account
	 * count that is then split among its security rows.
	 */
	protected long calByCanBuy(long totalCount) {
		if (getPrice() <= 0) {
			return 0;
		}

		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
			MarginAccountDistribution item = each.getValue();
			long count = (long) ((item.getAcc().getAvailableNewXt() * getPercent()) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
			each.getValue().setCount(count);
			totalCount += item.getCount();
			doQuantityAllocate(each);
		}
		return totalCount;
	}

	/**
	 * Sizes each selected security row directly from its available position times percent, and the
	 * cash row gets the sum. Lot flooring is skipped when percent is exactly 1 or for code 13. For
	 * example, 350 at 0.5 gives 175 for code 13 and 100 otherwise. doQuantityAllocate is not
	 * called, so distribution strategies do not apply here.
	 */
	protected long calByCanSell(long totalCount) {
		for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
			long count = 0L;
			for (TreeItem<MarginAccountDistribution> eachSub : each.getChildren().filtered(ad -> ad.getValue().isSelected())) {
				MarginAccountDistribution secAccItem = eachSub.getValue();
				if (secAccItem.getSecAcc() != null && refItem != null) {
					XtPosition position = getPosition(secAccItem);
					if (position == null) {
						continue;
					}
					long canSell = new Double(position.getAvailable()).longValue();
					if (getPercent() == 1) {
						secAccItem.setCount((long) (canSell * getPercent()));
					} else {
						if ("13".equals(marginType.getValue()) && refItem != null) {
							secAccItem.setCount((long) (canSell * getPercent()));
						} else {
							secAccItem.setCount(((long) (canSell * getPercent())) / getUnit() * getUnit());
						}
					}

					count += secAccItem.getCount();
					totalCount += secAccItem.getCount();
				}
			}

			each.getValue().setCount(count);
		}

		return totalCount;
	}

	/**
	 * Splits pTotal over the children chosen by getCalChildren. Strategy "1" gives each child
	 * total divided by the child count. Strategy "2" gives each child total times weight times 100
	 * over the sum of 100 times weight. For example, weights 1 and 3 with 1000 give a target of
	 * 250 to the first. The last child takes whatever remains through calCount with unit 1, so the
	 * split adds up to pTotal. Strategy "3" delegates to doAllocateByMin.
	 */
	private long doQuantityAllocate(TreeItem<MarginAccountDistribution> parent, long pTotal) {
		int totalWeight = 0;
		long totalCount = pTotal;
		// Strategy "3" sizes the security accounts from the root, so a fund-level call keeps them.
		if (getDistStg().equals("3") && parent != root) {
			return pTotal;
		}
		// Clears the two levels below parent, so earlier counts never leak into this split.
		clearCount(parent);

		int countAcc = getCalChildren(parent).size();

		for (TreeItem<MarginAccountDistribution> ad : getCalChildren(parent)) {
			totalWeight += (100 * ad.getValue().getWeight());
		}

		long assigned = 0;
		if (getDistStg().equals("3")) {
			return doAllocateByMin(parent, totalCount);
		}

		for (Iterator<TreeItem<MarginAccountDistribution>> it = getCalChildren(parent).iterator(); it.hasNext(); ) {
			TreeItem<MarginAccountDistribution> ad = it.next();
			if (!it.hasNext()) {
				long count = MathUtils.calCount(totalCount - assigned, 1);
				ad.getValue().setCount(count);
				assigned += count;
				break;
			}
			long target = 0;
			if (getDistStg().equals("1")) {
				target = totalCount / countAcc;
			} else if (getDistStg().equals("2")) {
				if (totalWeight != 0) {
					target = totalCount * ad.getValue().getWeight() * 100L / totalWeight;
				}
			}
			long count = MathUtils.calCount(target, getUnit());

			// Codes starting with 688 drop any non-final share below 200 to 0. That amount then
			// flows to the last child's remainder.
			if (getSecurity().startsWith("688")) {	// 科创板200股
				if (count < 200) {
					count = 0;
				}
			}
			assigned += count;
			ad.getValue().setCount(count);
		}

		return assigned;
	}

	/**
	 * Uses the parent's own current count as the total to split.
	 */
	protected long doQuantityAllocate(TreeItem<MarginAccountDistribution> parent) {
		return doQuantityAllocate(parent, parent.getValue().getCount());
	}

	/**
	 * Flattens every selected security row under eligible cash rows, sorts them by canSell
	 * ascending, and fills each up to its canSell while the total lasts. The last row takes
	 * whatever remains regardless of its canSell. Each row's count is also added to its cash row.
	 * For example, a total of 500 with canSell 100, 300 and 1000 gives 100, 300 and 100.
	 */
	protected long doAllocateByMin(TreeItem<MarginAccountDistribution> parent, long totalCount) {
		long assigned = 0;
		List<TreeItem<MarginAccountDistribution>> list = new LinkedList<>();

		parent.getChildren().filtered(ad1->ad1.getValue().isSelected() && hasSelectedChd(ad1)).forEach(
				each -> each.getChildren().filtered(ad1 -> ad1.getValue().isSelected()).forEach(
					subEach -> list.add(subEach)
				)
		);

		list.sort(new CanSellComparator());

		for (Iterator<TreeItem<MarginAccountDistribution>> it = list.iterator(); it.hasNext(); ) {
			TreeItem<MarginAccountDistribution> ad = it.next();
			if (!it.hasNext()) {
				long count = MathUtils.calCount(totalCount - assigned, 1);
				ad.getValue().setCount(count);
				assigned += count;
				long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
				ad.getParent().getValue().setCount(prCount);
				break;
			}
			if (totalCount - assigned >= ad.getValue().getCanSell()) {
				ad.getValue().setCount(ad.getValue().getCanSell());
			}
			else {
				ad.getValue().setCount(totalCount - assigned);
			}
			assigned += ad.getValue().getCount();
			long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
			ad.getParent().getValue().setCount(prCount);
			// Stops once the total is used up, leaving later rows at the zero set by clearCount.
			if (assigned == totalCount) {
				break;
			}
		}

		return assigned;
	}

	/**
	 * Clears children and grandchildren of parent, but not parent itself. Called with root, the
	 * root's count survives for calByCount.
	 */
	public void clearCount(TreeItem<MarginAccountDistribution> parent) {
		parent.getChildren().forEach(each -> {
			each.getValue().setCount(0);

			for (TreeItem<MarginAccountDistribution> sub : each.getChildren()) {
				if (sub != null) {
					sub.getValue().setCount(0);
				}
			}
		});
	}

	/**
	 * Zeroes every per-row buy, sell, lend, return and debt figure on the two levels below parent.
	 * Counts and selection are left alone.
	 */
	public void clearCanBuySell(TreeItem<MarginAccountDistribution> parent) {
		parent.getChildren().forEach(each -> {
			each.getValue().setCanBuy(0);
			each.getValue().setCanSell(0);
			each.getValue().setCanMeltableCount(0);
			each.getValue().setCanReturnCount(0);
			each.getValue().setNotReturnCount(0);
			each.getValue().setNotReturnPrice(0);

			for (TreeItem<MarginAccountDistribution> sub : each.getChildren()) {
				if (sub != null) {
					sub.getValue().setCanBuy(0);
					sub.getValue().setCanSell(0);
					sub.getValue().setCanMeltableCount(0);
					sub.getValue().setCanReturnCount(0);
					sub.getValue().setNotReturnCount(0);
					sub.getValue().setNotReturnPrice(0);
				}
			}
		});
	}

	public void clearCanBuy(TreeItem<MarginAccountDistribution> parent) {
		parent.getChildren().forEach(each -> {
			each.getValue().setCanBuy(0);

			for (TreeItem<MarginAccountDistribution> sub : each.getChildren()) {
				if (sub != null) {
					sub.getValue().setCanBuy(0);
				}
			}
		});
	}

	/**
	 * Clears selection on every row, including filtered-out ones. Either list may still be null
	 * before createTree has run.
	 */
	public void clearSelect() {
		if (accMxList != null) {
			accMxList.getOrList().forEach(each -> each.setSelected(false));
		}
		if (mapSecDisMxList != null) {
			mapSecDisMxList.keySet().forEach(each -> mapSecDisMxList.get(each).getOrList().forEach(
					subEach -> subEach.setSelected(false)
					)
			);
		}
	}

	/**
	 * Selects the first security row in each account that matches both the external security
	 * account id and the exchange code. Its cash row is selected too, but only when that cash row
	 * is currently shown. Rows under hidden accounts stay unselected.
	 */
	public void selectSecAcc(String secAcc, String mkt) {
		mapSecDisMxList.keySet().forEach(each -> {
			for (MarginAccountDistribution sub : mapSecDisMxList.get(each).getOrList()) {
				if (sub.getSecAcc().getExtSecAccntId().equals(secAcc) && sub.getSecAcc().getExchange().getRaw().equals(mkt)) {
					accMxList.getOrList().filtered(pd -> pd.isShow()).forEach(accEach -> {
						if (accEach.getAcc().getNewCashAccntId().equals(each)) {
							sub.setSelected(true);
							accEach.setSelected(true);
						}
					});

					break;
				}
			}
		});
	}

	/**
	 * Selects every security row, including ones filtered out, for each cash account that is
	 * shown, along with that cash row.
	 */
	public void selectAllSecAcc() {
		mapSecDisMxList.keySet().forEach(each -> {
			for (MarginAccountDistribution sub : mapSecDisMxList.get(each).getOrList()) {
				accMxList.getOrList().filtered(pd -> pd.isShow()).forEach(accEach -> {
					if (accEach.getAcc().getNewCashAccntId().equals(each)) {
						sub.setSelected(true);
						accEach.setSelected(true);
					}
				});
			}
		});
	}

	/**
	 * False for a cash row with no security TreeItems, and false for a row whose TreeItems include
	 * none selected. Security leaves return true, so allocation filters accept them on selection
	 * alone.
	 */
	protected Boolean hasSelectedChd(TreeItem<MarginAccountDistribution> parent) {
		if (!parent.getValue().isIsSecAcc() && parent.isLeaf()) {return false;}
		if (!parent.isLeaf() && parent.getChildren().filtered(each -> each.getValue().isSelected()).size() == 0) {return false;}
		return true;
	}

	/**
	 * Under strategy "2", zero-weight rows are excluded, so they can never receive the final
	 * remainder.
	 */
	private ObservableList<TreeItem<MarginAccountDistribution>> getCalChildren(TreeItem<MarginAccountDistribution> parent) {
		if (getDistStg().equals("2")) {
			return parent.getChildren().filtered(ad-> ad.getValue().isSelected() && hasSelectedChd(ad) && ad.getValue().getWeight() != 0);
		}
		else {
			return parent.getChildren().filtered(ad-> ad.getValue().isSelected() && hasSelectedChd(ad));
		}
	}

	public final StringProperty distStgProperty() {
		return this.distStg;
	}

	/**
	 * Distribution strategy read by doQuantityAllocate and getCalChildren. "1" is an equal split,
	 * "2" is by weight, "3" is fill-by-canSell, and any other value makes doQuantityAllocate skip
	 * its share calculation except for the final remainder.
	 */
	public final String getDistStg() {
		return this.distStgProperty().get();
	}

	public final void setDistStg(final String distStg) {
		this.distStgProperty().set(distStg);
	}

	public final StringProperty countStgProperty() {
		return this.countStg;
	}

	/**
	 * Count strategy switched on by allocateCount. Existing comments name several of its values.
	 */
	public final String getCountStg() {
		return this.countStgProperty().get();
	}

	public final void setCountStg(final String countStg) {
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

	/**
	 * Used as a fraction in the sizing formulas. calByCanSell treats exactly 1 as the whole amount
	 * and skips lot flooring there.
	 */
	public final double getPercent() {
		return this.percentProperty().get();
	}

	public final void setPercent(final double percent) {
		this.percentProperty().set(percent);
	}

	public final StringProperty securityProperty() {
		return this.security;
	}

	public final String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}

	/**
	 * Reflects the last getValidSecAcc call and starts as true before any call.
	 */
	public Boolean isCountValid() {
		return countValid;
	}

	public final IntegerProperty unitConvertProperty() {
		return this.unitConvert;
	}

	public final int getUnitConvert() {
		return this.unitConvertProperty().get();
	}

	public final void setUnitConvert(final int unitConvert) {
		this.unitConvertProperty().set(unitConvert);
	}

	public final IntegerProperty effectiveSecAccCountProperty() {
		return this.effectiveSecAccCount;
	}


	public final int getEffectiveSecAccCount() {
		return this.effectiveSecAccCountProperty().get();
	}


	public final void setEffectiveSecAccCount(final int effectiveSecAccCount) {
		this.effectiveSecAccCountProperty().set(effectiveSecAccCount);
	}


	public final IntegerProperty customSecAccCountProperty() {
		return this.customSecAccCount;
	}


	public final int getCustomSecAccCount() {
		return this.customSecAccCountProperty().get();
	}


	public final void setCustomSecAccCount(final int customSecAccCount) {
		this.customSecAccCountProperty().set(customSecAccCount);
	}


	public final StringProperty accFilterStgProperty() {
		return this.accFilterStg;
	}


	public final String getAccFilterStg() {
		return this.accFilterStgProperty().get();
	}


	public final void setAccFilterStg(final String accFilterStg) {
		this.accFilterStgProperty().set(accFilterStg);
	}

	/**
	 * Active mode reads the account map for the current panel type. Passive mode reads it for the
	 * instruction stored by fillAccount. createTree treats a null result as no accounts.
	 */
	public Map<CcsFundAccount, List<SecAccount>> getAccountMap() {
		
		if(this.isActive()) {
			return instructionAccModel.getMarginActiveAccMap(getInstructPanelType());
		}
		return this.instructionAccModel.getMarginPassiveAccMap(this.instruction);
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

	public final BooleanProperty singleProperty() {
		return this.single;
	}

	public final boolean isSingle() {
		return this.singleProperty().get();
	}

	public final void setSingle(final boolean single) {
		this.singleProperty().set(single);
	}

	public final BooleanProperty normalProperty() {
		return this.normal;
	}

	public final boolean isNormal() {
		return this.normalProperty().get();
	}

	public final void setNormal(final boolean normal) {
		this.normalProperty().set(normal);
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

	/**
	 * filterSecAcc, getPosition and the per-security calculations depend on this being set. A null
	 * value makes filterAcc show every row.
	 */
	public void setRefItem(RefItem item) {
		this.refItem = item;
	}

	public RefItem getRefItem() {
		return this.refItem;
	}

	public TreeItem<MarginAccountDistribution> getRoot() {
		return root;
	}

	public final LongProperty canBuyProperty() {
		return this.canBuy;
	}


	public final long getCanBuy() {
		return this.canBuyProperty().get();
	}


	public final void setCanBuy(final long canBuy) {
		this.canBuyProperty().set(canBuy);
	}


	public final LongProperty canSellProperty() {
		return this.canSell;
	}


	public final long getCanSell() {
		return this.canSellProperty().get();
	}


	public final void setCanSell(final long canSell) {
		this.canSellProperty().set(canSell);
	}


	public final LongProperty canReturnQuantProperty() {
		return this.canReturnQuant;
	}


	public final long getCanReturnQuant() {
		return this.canReturnQuantProperty().get();
	}


	public final void setCanReturnQuant(final long canReturnQuant) {
		this.canReturnQuantProperty().set(canReturnQuant);
	}


	public final LongProperty notReturnQuantProperty() {
		return this.notReturnQuant;
	}


	public final long getNotReturnQuant() {
		return this.notReturnQuantProperty().get();
	}


	public final void setNotReturnQuant(final long notReturnQuant) {
		this.notReturnQuantProperty().set(notReturnQuant);
	}

	public final LongProperty canMetalProperty() {
		return this.canMetal;
	}

	public final long getCanMetal() {
		return this.canMetalProperty().get();
	}

	public final void setCanMetal(final long canMetal) {
		this.canMetalProperty().set(canMetal);
	}

	public final StringProperty marginTypeProperty() {
		return this.marginType;
	}

	public final String getMarginType() {
		return this.marginTypeProperty().get();
	}

	public final void setMarginType(final String marginType) {
		this.marginTypeProperty().set(marginType);
	}

	public final DoubleProperty canReturnMoneyProperty() {
		return this.canReturnMoney;
	}

	public final double getCanReturnMoney() {
		return this.canReturnMoneyProperty().get();
	}

	public final void setCanReturnMoney(final double canReturnMoney) {
		this.canReturnMoneyProperty().set(canReturnMoney);
	}

	public final DoubleProperty notReturnMoneyProperty() {
		return this.notReturnMoney;
	}

	public final double getNotReturnMoney() {
		return this.notReturnMoneyProperty().get();
	}

	public final void setNotReturnMoney(final double notReturnMoney) {
		this.notReturnMoneyProperty().set(notReturnMoney);
	}

	/**
	 * Resets seven summary properties to zero. debtContracts is not among them and keeps its
	 * value.
	 */
	public void clearAll() {
		setCanBuy(0);
		setCanSell(0);
		setCanMetal(0);
		setCanReturnMoney(0);
		setCanReturnQuant(0);
		setNotReturnMoney(0);
		setNotReturnQuant(0);
	}


	public final StringProperty instructPanelTypeProperty() {
		return this.instructPanelType;
	}


	public final String getInstructPanelType() {
		return this.instructPanelTypeProperty().get();
	}


	public final void setInstructPanelType(final String instructPanelType) {
		this.instructPanelTypeProperty().set(instructPanelType);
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

	/**
	 * Preloads quantities and weights from an existing instruction, switches to passive mode and
	 * rebuilds with everything selected. A cash account's quantity is the sum of its rows, and so
	 * is its weight (each row weighing 1).
	 */
	public void fillAccount(ObSimpleInstruction instruction) {
		// The old tree is removed and both preload maps cleared before refilling, so ids from a
		// previous instruction cannot leak into the new rows.
		removeTree();

		mapQuantiy.clear();
		mapWeight.clear();
		
		this.instruction=instruction;
		

		List<AccntSecInfo> list = instruction.getOrderDetail().getAccntSecInfo();
		// Order-step instructions preload the available quantity, while others preload the ordered
		// quantity. For example, rows for one cash account with security quantities 100 and 200
		// store 100 and 200 under the security ids, and 300 with weight 2 under the cash id.
		if ( instruction.getIsOrderStep()) {
			list.forEach(accSec -> {
				long oldCount = 0;	// 客户账户初始化时只有一个资金账户，证券标识为1级初始化使用
				int oldWeight = 0;
				if (mapQuantiy.get(accSec.getAccountId().getCashAccntId()) != null) {
					oldCount = mapQuantiy.get(accSec.getAccountId().getCashAccntId());
				}
				if (mapWeight.get(accSec.getAccountId().getCashAccntId()) != null) {
					oldWeight = mapWeight.get(accSec.getAccountId().getCashAccntId());
				}
				
				mapQuantiy.put(accSec.getAccountId().getSecAccntId(), (long)accSec.getAvailableQty());
				// The cash entry is written after the security entry. If a security id equalled a
				// cash id, the cash total would overwrite it.
				mapQuantiy.put(accSec.getAccountId().getCashAccntId(), (long)(accSec.getAvailableQty()+oldCount));
				mapWeight.put(accSec.getAccountId().getSecAccntId(), 1);
				mapWeight.put(accSec.getAccountId().getCashAccntId(),1 + oldWeight);
			});
		}
		else {
			list.forEach(accSec -> {
				long oldCount = 0;	// 客户账户初始化时只有一个资金账户，证券标识为1级初始化使用
				int oldWeight = 0;
				if (mapQuantiy.get(accSec.getAccountId().getCashAccntId()) != null) {

					oldCount = mapQuantiy.get(accSec.getAccountId().getCashAccntId());
				}
				if (mapWeight.get(accSec.getAccountId().getCashAccntId()) != null) {
					oldWeight = mapWeight.get(accSec.getAccountId().getCashAccntId());
				}
				
				mapQuantiy.put(accSec.getAccountId().getSecAccntId(), (long)accSec.getOrderQty());
				mapQuantiy.put(accSec.getAccountId().getCashAccntId(), (long)(accSec.getOrderQty()+oldCount));
				mapWeight.put(accSec.getAccountId().getSecAccntId(), 1);
				mapWeight.put(accSec.getAccountId().getCashAccntId(),1 + oldWeight);
			});
		}
		// Passive mode must be set before createTree so that getAccountMap reads the instruction's
		// accounts. Setting selected makes every rebuilt row start selected.
		setActive(false);
		setSelected(true);
		createTree();
	}


	/**
	 * Removes only the TreeItems under root. accMxList and mapSecDisMxList keep their old rows
	 * until createTree replaces them.
	 */
	public void removeTree() {
		root.getChildren().remove(0, root.getChildren().size());
	}


	public final DoubleProperty debtContractsProperty() {
		return this.debtContracts;
	}


	/**
	 * Sum of the returnable fund and stock fee amounts of the selected account, set only for codes
	 * 5 and 14.
	 */
	public final double getDebtContracts() {
		return this.debtContractsProperty().get();
	}


	public final void setDebtContracts(final double debtContracts) {
		this.debtContractsProperty().set(debtContracts);
	}
}
