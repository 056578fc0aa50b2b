/*
 * Keeps a client-side list of trading instructions in step with the server and carries out the
 * workflow, cancel and order actions taken on them. Events on the server topic reach onPush.
 * Instruction reports mark entries dirty and queue them with insMng, then a scheduler task
 * re-queries them and merges the result through updateDirty, which also posts pre-frozen position
 * and fund events, tracks running adjust instructions per investor in mapValid and refreshes
 * latest prices. Resource reports are either batched in resourceMap and applied directly to listed
 * instructions, or queued for the same re-query. Cancels combine resource cancellation with order
 * lookups on the shared insOrderModel, and fast execution in batchExe builds protobuf orders or
 * basket entrusts on pool threads under each instruction's own lock. Change notifications are
 * deferred to a scheduler by the overridden changed().
 */
package cms.tmx.query.current.models;

import cms.tmx.api.basket.IBasketCancelOrderApi;
import cms.tmx.api.basket.imp.QueryBasketOrderImpl;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.BasketTradeItemFactory;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.notice.InstructionReport;
import cms.tmx.entity.notice.ResourceReport;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.PreFrozenFundAccnt;
import cms.tmx.entity.trade.PreFrozenPositions;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.ActionInfo;
import cms.tmx.entity.trade.instruction.AdjustPosAdvice;
import cms.tmx.entity.trade.instruction.BasketOrderAdvice;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionCancelResult;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.block.BlockUnfinishedModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.Any;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Singleton, so list, mapValid, updatePosList and the executed and cancelled id sets are shared by
 * every caller and every scheduler or pool thread that uses this model.
 */
@Creatable
@Singleton
public class InstructionModel extends MxModel {
	
	private static final Logger logger = LogManager.getLogger(InstructionModel.class);
	
	@Inject
	protected MScheduler sdFullQuery;
    @Inject
    protected MScheduler	sdResourceUpdate;
	@Inject
	protected MScheduler sdSpecQuery;
    @Inject
    protected MScheduler	sdInsQuery;
    @Inject
	protected MScheduler	sdPushChange;
	@Inject
	private ScheduledExecutorService ses;
	@Inject
	protected IMarketDataMng	marketMng;

	/**
	 * Intervals handed to the MScheduler instances in init; the full refresh uses the longer one
	 * and every incremental scheduler the shorter one.
	 */
	private static final int FULL_QUERY_INTERVAL = 3000;
	private static final int INS_QUERY_INTERVAL = 1000;
	@Inject
	private InstructionMng	insMng;
	@Inject
	private IWorkFlowService	wfService;
	
	@Inject
	private QueryBasketOrderImpl	basketApi;
	@Inject
	private IBasketCancelOrderApi	basketCancelApi;
	
	@Inject
	private ResourceModel	resourceModel;
	@Inject
	private InstructionOrderModel	insOrderModel;
	@Inject
	private BlockUnfinishedModel	blockUnfinishedOrderModel;
	@Inject
	private IWorkFlowService	workflowService;

	/**
	 * Handlers are held in fields so close() unsubscribes the same instances that init()
	 * subscribed.
	 */
	private MEventHandler handler = event -> onPush(event);
	private MEventHandler handlerAdj = event -> onAdjRefresh(event);

	@Inject
	protected InstructionExecMng	resourceDetailMng;
    @Inject
    protected PositionFactory fPos;
    @Inject
    private PortfolioAccountModel portFolioModel;
    @Inject
    private IFundAccountService fundModel;
    @Inject
    private IRefDataMng refMng;
    @Inject
    private IBaseApi baseApi;
    @Inject
    private INewOrderSingleApi orderApi;
    @Inject
    protected IFundAccountService fundAccService;
    @Inject
    private ISecAccountService secAccService;
    @Inject
    protected BasketTradeItemFactory bskTradeItemFactory;
	@Inject
	@Named(MxDict.FIXED_FILEORDER_POOL)
	protected ExecutorService fixedPool;

	@Inject
	private MxAlert alert;

	/**
	 * Gate for queryAndGetNewPrice; volatile because it is written by setShortcutVisible and read
	 * inside scheduler tasks.
	 */
	private volatile boolean shortcutVisible = false;

	@Inject
	private CtpAccountMap ctpAccntMap;

	private Set<String> executedInsIds = ConcurrentHashMap.newKeySet();
	private Set<String> canceledInsIds = ConcurrentHashMap.newKeySet();

	/**
	 * Latest resource report per reference id, waiting for runResourceUpdate; every access holds
	 * resourceLock, and a later push for the same reference replaces the earlier one before it is
	 * applied.
	 */
	private Map<String,ResourceReport> resourceMap = new HashMap<>();
	private ReentrantLock	resourceLock = new ReentrantLock();

	/**
	 * Sets each scheduler's interval before subscribing, so no push can schedule work on a
	 * scheduler whose interval is not yet set; a REQUERY_DATA event triggers a full query 240
	 * seconds later on ses.
	 */
	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(INS_QUERY_INTERVAL);
        sdInsQuery.setInterval(INS_QUERY_INTERVAL);
		sdPushChange.setInterval(INS_QUERY_INTERVAL);
        sdResourceUpdate.setInterval(INS_QUERY_INTERVAL);
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, handler);
		es.subscribe(MxTopic.REQUERY_DATA, event->{
			ses.schedule(()->{
				query();
			}, 240, TimeUnit.SECONDS);
		});
		es.subscribe(MxTopic.ADJ_ALGO_REFRESH, handlerAdj);
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxTopic.TOPIC_SERVER_SUB,handler);
		es.unSubscribe(MxTopic.ADJ_ALGO_REFRESH, handlerAdj);
	}

	/**
	 * Instruction list the views read; merged by updateDirty, replaced by fullQuery, and
	 * synchronized on by the price and adjust-refresh loops.
	 */
	protected MxListDirty<Instruction> list = new MxListDirty<Instruction>();

	/** 交易中的指令  */
	private Map<String,Instruction>	mapValid = new ConcurrentHashMap<>();
	
	@Inject
	protected MEventService	es;
	
	@Inject
	@Named("base.path")
	private String	pathBase;
	private String marketGroup;
	@Inject
	protected IFundAccountService faccService;
	@Inject
	protected MObjFactory of;
	
	/**
	 * The full refresh runs as a task on sdFullQuery; failures are only logged, so callers of
	 * query() never see them.
	 */
	public void query() {
		this.sdFullQuery.schedule(e->{
			try {
				fullQuery();
			}catch (MException | Exception ex) {
				logger.error("instruction query failed", ex);
			}
		});
	}
    
    /**
     * Same incremental query as runInsQuery but on sdSpecQuery; used after resource pushes of type
     * 601 and after addToDirty.
     */
    private void runSpecQuery() {
		sdSpecQuery.schedule(e->{
			try {
				specQuery();
			}catch (MException | Exception ex) {
				logger.error("instruction query failed", ex);
			}
		});
	}

    /**
     * Used after instruction pushes; it has its own scheduler, so instruction pushes and resource
     * or dirty requests are scheduled independently of each other.
     */
    private void runInsQuery() {
        sdInsQuery.schedule(e->{
            try {
                specQuery();
            }catch (MException | Exception ex) {
                logger.error("instruction query failed", ex);
            }
        });
    }

	/**
	 * 投资指令成交推送后立马查询。
	 * @throws MException 
	 */
	private void specQuery() throws MException {
		// queryToBeQuery returns the instructions queued through addToBeQuery, and the whole
		// incremental path then runs through updateDirty.
		List<Instruction> listInstruction = insMng.queryToBeQuery();
        updateDirty(listInstruction);
	}

    /**
     * Order matters: updatePositionAndFund reads instructions back from list's map, so the merge
     * must come first; valid then updates mapValid incrementally without clearing it, unlike
     * fullQuery.
     */
    protected void updateDirty(List<Instruction> listInstruction) {
        list.updateDirty(listInstruction);
        updatePositionAndFund(listInstruction);
        valid(listInstruction);
        queryAndGetNewPrice();
        changed();
    }

    /**
     * Fills the external fund and security account ids and the trading day of a portfolio position
     * from the portfolio model, using empty strings when the sub fund account, or the sub security
     * account for that market, is not found; the account id and trading day both come from the
     * same sub fund account.
     */
    private void addExtInfo(CcsPortfPosition pos) {
        CcsSubFundAccount fundAcc = portFolioModel.getSubFundAccountById(pos.getSubAccntId());
        pos.setExtAccId(fundAcc==null?"":fundAcc.getExtAccntId());

        CcsSubSecAccount subSecAccnt = portFolioModel.getSubSecAccountByIdAndMarket(pos.getSubSecAccntId(), pos.getMarket().getRaw());
        pos.setExtSecAccId(subSecAccnt == null?"":subSecAccnt.getExtSecAccntId());
        pos.setTradingDay(fundAcc == null?"":fundAcc.getTradingDay());
    }

    /**
     * 按指令类型预冻结持仓和资金
     */
    private void updatePositionAndFund(List<Instruction> listInstruction) {
        // Positions are gathered in lists, fund accounts in sets, so an account touched by several
        // instructions or items is posted once.
        List<Position> positionsToUpdate = new LinkedList<>();
        List<CcsPortfPosition> subPositionsToUpdate = new LinkedList<>();
        Set<FundAccount> fundAccntsToUpdate = new HashSet<>();
        Set<CcsSubFundAccount> subFundAccntsToUpdate = new HashSet<>();

        for (Instruction instruction : listInstruction) {
            // Only instructions whose id was recorded by a push or by cancelResource are
            // processed; remove(Object) drops a single occurrence, so an id pushed twice stays
            // listed for one more pass.
            if(!updatePosList.contains(instruction.getId())){
                continue;
            }
            updatePosList.remove(instruction.getId());
            // The instance held in list is used rather than the queried one, so advice items
            // fetched below are cached on the model's copy.
            Instruction ins = list.getListMap().get(instruction);
            // Each group of type codes carries its accounts in a different advice; an instruction
            // whose advice is null is skipped, and any other type code adds nothing.
            switch (ins.getType().getRaw()) {
                case "2":
                case "3":
                    if (ins.getOrderAdvice() == null) continue;
                    getPositionFromAccntSecInfo(positionsToUpdate, subPositionsToUpdate, fundAccntsToUpdate,
                            subFundAccntsToUpdate, ins.getMarketGrp(), ins.getOrderAdvice().getSec(),
                            ins.getOrderAdvice().getSecType(), ins.getOrderAdvice().getAccSecInfoList(), ins.getOrderAdvice().getAccntLevel());
                    break;
                case "8":
                case "9":
                    if (ins.getAlgoParam() == null) continue;
                    getPositionFromAccntSecInfo(positionsToUpdate, subPositionsToUpdate, fundAccntsToUpdate,
                            subFundAccntsToUpdate, ins.getMarketGrp(), ins.getAlgoParam().getCode(),
                            ins.getAlgoParam().getType(), ins.getAlgoParam().getAccSecInfoList(),
                            ins.getAlgoParam().getAccntLevel());
                    break;
                case "4":
                case "5":
                case "12":
                case "13":
                    if (ins.getBasketOrderAdvice() == null) continue;
                    getPositionFromBasketAdvice(positionsToUpdate, subPositionsToUpdate, fundAccntsToUpdate,
                            subFundAccntsToUpdate, ins);
                    break;
                case "16":
                case "17":
                    if (ins.getAdjustPosAdvice() == null) continue;
                    getPositionFromAdjAdvice(positionsToUpdate, subPositionsToUpdate, fundAccntsToUpdate
                            , subFundAccntsToUpdate, ins);
                    break;
                case "32":
                    if (ins.getTrdCtrRptAdvice() == null) continue;
                    getPositionFromAccntSecInfo(positionsToUpdate, subPositionsToUpdate, fundAccntsToUpdate, subFundAccntsToUpdate,ins.getMarketGrp(),
                            ins.getTrdCtrRptAdvice().getSecId(), ins.getTrdCtrRptAdvice().getSecType(),
                            ins.getTrdCtrRptAdvice().getAccSecInfoList(), ins.getTrdCtrRptAdvice().getAccntLevel());
                    break;
                case "64":
                    if (ins.getOrderAdvice() == null) continue;
                    getFuturesPositionFromAccntSecInfo(positionsToUpdate, fundAccntsToUpdate,
                            ins.getMarketGrp(), ins.getOrderAdvice().getSec(),
                            ins.getOrderAdvice().getSecType(), ins.getOrderAdvice().getAccSecInfoList(),
                            ins.getOrderAdvice().getAccntLevel());
                    break;
                default:
                    break;
            }
        }

		// Events are posted only when something was collected; PRE_FROZEN_POSITION carries main
		// and portfolio positions together in one object.
		if(!positionsToUpdate.isEmpty() || !subPositionsToUpdate.isEmpty()){
			PreFrozenPositions positions = new PreFrozenPositions();
			positions.setPositionsToUpdate(positionsToUpdate);
			positions.setSubPositionsToUpdate(subPositionsToUpdate);
			MEvent event = new MEvent();
			event.setObj(positions);
			es.postEvent(MxTopic.PRE_FROZEN_POSITION, event);
		}

		if(!fundAccntsToUpdate.isEmpty() || !subFundAccntsToUpdate.isEmpty()){
			PreFrozenFundAccnt fundAccnts =  new PreFrozenFundAccnt();
			fundAccnts.setFundAccntsToUpdate(fundAccntsToUpdate);
			fundAccnts.setSubFundAccntsToUpdate(subFundAccntsToUpdate);
			MEvent event = new MEvent();
			event.setObj(fundAccnts);
			es.postEvent(MxTopic.PRE_FROZEN_FUND,event);
		}
	}

	/**
	 * 调仓持仓查询
	 */
    private void getPositionFromAdjAdvice(List<Position> positionsToUpdate, List<CcsPortfPosition> subPositionsToUpdate
            , Set<FundAccount> fundAccntsToUpdate, Set<CcsSubFundAccount> subFundAccntsToUpdate, Instruction ins) {
        //  组合调仓指令无委托item
        if (ins.getAdjustPosAdvice().getItems().isEmpty()) {
            // Fetched items are written back into the advice so later passes reuse them; when the
            // fetch fails an empty list is stored and the next pass fetches again.
            ins.getAdjustPosAdvice().setItems(getInsAdjItems(ins.getId()));
        }
        // Each item gives one main position and, when it names a sub account, one portfolio
        // position whose sub fund account and parent fund account are also queued.
        for (BasketAlgoItem item : ins.getAdjustPosAdvice().getItems()) {
            Position pos = fPos.create(ins.getMarketGrp());
            pos.setMarketGrp(ins.getMarketGrp());
            pos.update(item);
            addFundAccntToUpdate(fundAccntsToUpdate, pos);
            positionsToUpdate.add(pos);
            if (!StringUtils.isEmpty(item.getSubAccntId())) {
                CcsPortfPosition subPos = fPos.createCcsPortfolio();
                subPos.update(item);
                subPos.setMarketGrp(ins.getMarketGrp());
                addSubFundAccntToUpdate(subFundAccntsToUpdate, fundAccntsToUpdate, subPos);
                subPositionsToUpdate.add(subPos);
            }
        }
    }

	/**
	 * 篮子持仓查询
	 */
	private void getPositionFromBasketAdvice(List<Position> positionsToUpdate, List<CcsPortfPosition> subPositionsToUpdate
			, Set<FundAccount> fundAccntsToUpdate, Set<CcsSubFundAccount> subFundAccntsToUpdate, Instruction ins) {
		//  篮子指令无委托item
		if (ins.getBasketOrderAdvice().getItemList().isEmpty()) {
			// Same caching as the adjust path: fetched items are written back into the advice.
			ins.getBasketOrderAdvice().setItemList(getInsBasketItems(ins.getId()));
		}
		// Every item gives a main position; a portfolio position is added only when the item's sub
		// account id is non-empty.
		for (BasketSecurityInst inst : ins.getBasketOrderAdvice().getItemList()) {
			Position pos = fPos.create(ins.getMarketGrp());
			pos.update(inst);
			pos.setMarketGrp(ins.getMarketGrp());
			addFundAccntToUpdate(fundAccntsToUpdate, pos);
			positionsToUpdate.add(pos);
			if (!StringUtils.isEmpty(inst.getSubAccntId())) {
				CcsPortfPosition subPos = fPos.createCcsPortfolio();
				subPos.update(inst);
				subPos.setMarketGrp(ins.getMarketGrp());
				addSubFundAccntToUpdate(subFundAccntsToUpdate, fundAccntsToUpdate, subPos);
				subPositionsToUpdate.add(subPos);
			}
		}
	}

	/**
	 * 更新资金账户
	 */
	private void addSubFundAccntToUpdate(Set<CcsSubFundAccount> subFundAccntsToUpdate, Set<FundAccount> fundAccntsToUpdate, CcsPortfPosition subPos) {
        // Queues both the sub fund account and its parent fund account, found by the position's
        // external account id and market group; either one is skipped when not found.
        CcsSubFundAccount subAccnt = portFolioModel.getSubFundAccountById(subPos.getSubAccntId());
		if (subAccnt != null) {
			subFundAccntsToUpdate.add(subAccnt);
		}

		FundAccount fundAccount = fundModel.getFundAccount(subPos.getExtAccId(), subPos.getMarketGrp());
		if (fundAccount != null) {
			fundAccntsToUpdate.add(fundAccount);
		}
	}

	/**
	 * 更新资金账户
	 */
	private void addFundAccntToUpdate(Set<FundAccount> fundAccntsToUpdate, Position pos) {
		// A null lookup means no known fund account for that external id and market group, and
		// nothing is queued.
		FundAccount fundAccount = fundModel.getFundAccount(pos.getExtAccId(), pos.getMarketGrp());
		if (fundAccount != null) {
			fundAccntsToUpdate.add(fundAccount);
		}
	}

	/**
	 * 0 主账户
	 * 1 副账户
	 */
	private void getPositionFromAccntSecInfo(List<Position> positionsToUpdate, List<CcsPortfPosition> subPositionsToUpdate
			, Set<FundAccount> fundAccntsToUpdate, Set<CcsSubFundAccount> subFundAccntsToUpdate
			, String marketGrp, String secId, String secType, List<AccntSecInfo> items, int accntLevel) {
		// One position per account entry. Level 0 uses the entry's ids as main account ids; level
		// 1 treats them as sub-account ids, builds a portfolio position, resolves its external ids
		// through addExtInfo and copies them onto the main position; any other level leaves the
		// main position without account ids. Example: level 1 with accntId S1, whose sub fund
		// account has external id E1, gives a portfolio position for S1 and a main position for
		// E1.
		for (AccntSecInfo info : items) {
			Position pos = fPos.create(marketGrp);
			pos.setSecId(secId);
			pos.setSecType(secType);
			pos.setMarketGrp(marketGrp);
			pos.getMarket().setRaw(info.getMarket());
			if (accntLevel == 0) {
                // 主账户
                pos.setExtAccId(info.getAccntId());
                pos.setExtSecAccId(info.getSecAccntId());
			} else if (accntLevel == 1) {
                // 副账户
                CcsPortfPosition subPos = fPos.createCcsPortfolio();
                subPos.setSubAccntId(info.getAccntId());
                subPos.setSubSecAccntId(info.getSecAccntId());
                subPos.setSecId(secId);
                subPos.getMarket().setRaw(info.getMarket());
                subPos.setMarketGrp(marketGrp);
                subPos.setSecType(secType);
                addExtInfo(subPos);
                addSubFundAccntToUpdate(subFundAccntsToUpdate, fundAccntsToUpdate, subPos);
                subPositionsToUpdate.add(subPos);
                pos.setExtAccId(subPos.getExtAccId());
                pos.setExtSecAccId(subPos.getExtSecAccId());
                pos.setTradingDay(subPos.getTradingDay());
            }
            addFundAccntToUpdate(fundAccntsToUpdate, pos);
            positionsToUpdate.add(pos);
        }
    }

    private void getFuturesPositionFromAccntSecInfo(List<Position> positionsToUpdate, Set<FundAccount> fundAccntsToUpdate,
                                            String marketGrp, String secId, String secType, List<AccntSecInfo> items, int accntLevel) {
        // Only level 0 sets account ids here; for other levels the position is still added without
        // them, and no portfolio position is ever made.
        for (AccntSecInfo info : items) {
            Position pos = fPos.create(marketGrp);
            pos.setSecId(secId);
            pos.setSecType(secType);
            pos.setMarketGrp(marketGrp);
            pos.getMarket().setRaw(info.getMarket());
            if (accntLevel == 0) {
                // 主账户(期货只有主账户)
                pos.setExtAccId(info.getAccntId());
                pos.setExtSecAccId(info.getSecAccntId());
            }
            addFundAccntToUpdate(fundAccntsToUpdate, pos);
            positionsToUpdate.add(pos);
        }
    }

	/**
	 * Every event on the server topic goes to both handlers; each returns at once when the event
	 * object is not its report type.
	 */
	private void onPush(MEvent event) {
		onInstructionPush(event);
        onResourcePush(event);
	}

    private void onResourcePush(MEvent event) {
        if (!(event.getObj() instanceof ResourceReport)) {
            return;
        }

        ResourceReport resourceReport = ResourceReport.class.cast(event.getObj());
        // Push type 600 is batched per reference for runResourceUpdate; 601 queues the report for
        // the incremental query instead; other types are ignored.
        if(event.getInt(MxDict.PUSH_TYPE)==600) {
            resourceLock.lock();
            try {
                resourceMap.put(resourceReport.getReport().getReference(),resourceReport);
            }finally {
                resourceLock.unlock();
            }

            runResourceUpdate();
        }else if(event.getInt(MxDict.PUSH_TYPE)==601){
            insMng.addToBeQuery(resourceReport);
            runSpecQuery();
        }
    }

    private void runResourceUpdate() {
        // Snapshot and clear happen under the lock, so pushes that arrive meanwhile go to the next
        // run; the lock stays held while the snapshot is applied, so those pushes wait until it
        // ends. The early return on an empty snapshot still unlocks in finally.
        sdResourceUpdate.schedule(event -> {
            resourceLock.lock();
            try {
                HashMap<String, ResourceReport> rm = new HashMap<String, ResourceReport>(resourceMap);
                resourceMap.clear();

                logger.info("资源推送更新，size："+rm.size());

                if(rm.isEmpty()) return;

                Set<Map.Entry<String, ResourceReport>> entries = rm.entrySet();
                for(Map.Entry<String, ResourceReport> entry : entries){
                    PResource.Resource resource = entry.getValue().getReport();

                    // A probe instruction carrying only the id finds the model's instance; reports
                    // for instructions that are not in the list are dropped.
                    Instruction ins = new Instruction();
                    ins.setId(resource.getReference());
                    Instruction instruction = list.get(ins);

                    if(instruction!=null){
                        instruction.getResource().update(resource);
                        try {
                            insMng.transferField(instruction);
                        } catch (MException e) {
                            logger.error("资源推送更新指令失败， id："+resource.getReference(),e);
                        }
                    }

                }
            }finally {
                resourceLock.unlock();
            }
        });
    }

    // 需要更新的指令
    private List<String> updatePosList = Collections.synchronizedList(new ArrayList<>());

	private void onInstructionPush(MEvent event) {
		if (!(event.getObj() instanceof InstructionReport)) {
			return;
		}
		
		InstructionReport report = InstructionReport.class.cast(event.getObj());
		// For each instruction in the report: record its id for the next frozen-position pass,
		// mark the listed copy dirty when present, and queue the report, so the same report object
		// is queued once per instruction it contains.
		report.getReport().getInstructionList().forEach(each->{
			Instruction ins = new Instruction();


			logger.info("instruction push :"+each.getInstructionId()+"|"+each.getStatusValue()+"|"+each.getClInstructionId());

			ins.setId(each.getInstructionId());
			updatePosList.add(each.getInstructionId());
			Instruction instruction = list.get(ins);
			if (instruction != null) {
				instruction.setDirty(true);
			}
	        insMng.addToBeQuery(report);
	        
	        // An error alert is shown on the FX thread only for status 59, 7 or 12 with a
	        // non-empty error text that does not contain the fixed warning phrase.
	        if ((each.getStatusValue() == 59 || each.getStatusValue() == 7 || each.getStatusValue() == 12) && !StringUtils.isEmpty(each.getErrInfo()) && !each.getErrInfo().contains("风控触发警告")) {
	        	Platform.runLater(()->{
	        		this.alert.alert(Alert.AlertType.ERROR, "指令" + each.getInstructionId() + "下达失败," + each.getErrInfo());
	        	});

	        }
		});

        // One incremental query is scheduled after the whole report is handled, not one per
        // instruction.
        runInsQuery();
	}

    /**
     * Queues a single instruction with insMng and schedules the incremental query that merges it
     * back into list.
     */
    public void addToDirty(Instruction instruction) {
        insMng.addToBeQuery(instruction);
        runSpecQuery();
    }
	
	@SuppressWarnings("unused")
	private boolean careReport(String instructionId, String resourceId, String type) {
		if (resourceId.isEmpty()) {
			return false;
		}
		if (!type.equals("52") && !type.equals("56") && !type.equals("70")) {
			return false;
		}

		
		return true;
	}
	
	/**
	 * Refreshes resource data, then re-derives the instruction's fields; an MException is logged
	 * and not rethrown, unlike refreshResource.
	 */
	public void updateResource(Instruction instruction) {
		try {
			resourceModel.refreshResource(instruction);
			insMng.transferField(instruction);
		} catch (MException e) {
			logger.error("更新指令资源失败， id："+instruction.getId(), e);
		}
	}

    /**
     * approve, cancel, reject, reviewed, applyCancel and denyCancel each pass the given action id
     * straight to wfService.doAction, so the action id, not the method chosen, decides the
     * workflow step.
     */
    public void approve(Instruction instruction, int actionId, String remark) throws MException {
        wfService.doAction(instruction, actionId,remark);
    }

    /**
     * Skips the workflow action once the instruction's workflow is done, so batchExe can still
     * send orders for such an instruction.
     */
    public void execute(Instruction instruction, int actionId, String remark) throws MException {
        if(!instruction.isWorkFlowDone()){
			wfService.doAction(instruction, actionId,remark);
		}
    }

    public void update(Instruction instruction, int actionId) throws MException {
        insMng.updateInstruction(instruction, actionId);
    }

    public void cancel(Instruction instruction, int actionId, String remark) throws MException {
        wfService.doAction(instruction, actionId,remark);
    }

    public void reject(Instruction instruction, int actionId, String remark) throws MException {
        wfService.doAction(instruction, actionId,remark);
    }

	/**
	 * Returns an empty list when the query fails, so callers carry on with no items and only the
	 * log shows the failure.
	 */
	public List<BasketSecurityInst> getInsBasketItems(String instructionId){
		try {
			return insMng.getInsBasketItems(instructionId, 1);
		} catch (MException e) {
			logger.error("指令"+instructionId+"查询篮子成分股详情失败", e);
		}
		return  new ArrayList<>();
	}

    /**
     * Same empty-list fallback as getInsBasketItems.
     */
    public List<BasketAlgoItem> getInsAdjItems(String instructionId) {
        try {
            return insMng.getInsAdjuctItems(instructionId, 1);
        } catch (MException e) {
            logger.error("指令"+instructionId+"查询调仓成分股详情失败", e);
        }
        return new ArrayList<>();
    }

    /**
     * 只用查询交易单元的剩余可用量
     * @param instruction
     * @throws MException
     */
    public void queryAdjItems(Instruction instruction) throws MException {
        // Fills the adjust items only when they are empty, but always replaces the exec list with
        // a fresh query.
        List<InstructionExec> exeList = new ArrayList<>();
        if (instruction.getAdjustPosAdvice().getItems().isEmpty()) {
            instruction.getAdjustPosAdvice().setItems(getInsAdjItems(instruction.getId()));
        }
        exeList = resourceDetailMng.query(instruction, 2, "");
        instruction.getAdjustPosAdvice().setExes(exeList);
    }

	public Instruction getInstByEntryId(long entryId){
		// Linear scan; returns the first instruction with that entry id, or null.
		for (Instruction inst :list.getList()){
			if (inst.getEntryId() == entryId){
				return inst;
			}
		}
		return null;
	}


	public void basketCancel(Instruction instruction, boolean cancelResource) throws MException {
		// Finds list orders by the instruction's resource id and takes the first one's list id;
		// the resource is cancelled before the empty-id check, so it is cancelled even when no
		// list order exists.
		List<String> resourceIds = new ArrayList<>();
		resourceIds.add(instruction.getResource().getId());
		List<POrderService.ListOrder> listOrder = basketApi.queryOrderByResource(resourceIds);
		String listId = "";
		if (listOrder != null && !listOrder.isEmpty()) {
			listId = listOrder.get(0).getListId();
		}

        if (cancelResource) {
            cancelResource(instruction);
        }

		if(StringUtils.isEmpty(listId)){
			return;
		}

		basketCancelApi.cancelSingleOrder(listId, instruction.getMarketGrp(), "");
	}

    public void cancelResource(Instruction instruction) throws MException {
        resourceModel.cancelResource(instruction);
        ArrayList<Instruction> instructions = new ArrayList<>();
        // Records the id so the next push or query batch containing this instruction recomputes
        // its pre-frozen positions and funds; the call below passes an empty list and so posts
        // nothing itself.
        updatePosList.add(instruction.getId());
        updatePositionAndFund(instructions );
    }

    public MEvent orderCancel(Instruction instruction, boolean cancelResource) throws MException {
        // When asked, the resource is cancelled before the order lookup.
        if(cancelResource){
            cancelResource(instruction);
        }

        return cancelOrder(instruction);
    }

	public MEvent cancelOrder(Instruction instruction) throws MException {
		// Repoints the shared insOrderModel at this instruction and reloads it in this thread,
		// replacing whatever that model held. Only cancellable CcsOrder entries are sent on
		// CCS_CANCEL_ORDER; with none, an empty event is returned without sending.
		insOrderModel.setInstruction(instruction, 1, instruction.getMarketGrp());
		insOrderModel.fullQuery();
		ObservableList<Order> ccsOrderList = insOrderModel.getList();
		List<CcsOrder> orderList = new ArrayList<>();
		for (Order ccsOrder : ccsOrderList) {
			if (ccsOrder instanceof CcsOrder && ccsOrder.isCanCancel()) {
				orderList.add(CcsOrder.class.cast(ccsOrder));
			}
		}

		MEvent event = new MEvent();
		if (orderList.size() > 0) {
			event.setObj(orderList);
			es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
		}
		return event;
	}

	/**
	 * 获取所有满足条件的订单， 取消订单
	 * @param instruction
	 * @return
	 * @throws MException
	 */
	public MEvent cancelAllOrder(Instruction instruction) throws MException {
		// Same lookup, filter and send as cancelOrder.
		insOrderModel.setInstruction(instruction, 1, instruction.getMarketGrp());
		insOrderModel.fullQuery();
		ObservableList<Order> ccsOrderList = insOrderModel.getList();
		List<CcsOrder> orderList = new ArrayList<>();
		for (Order ccsOrder : ccsOrderList) {
			if (ccsOrder instanceof CcsOrder && ccsOrder.isCanCancel()) {
				orderList.add(CcsOrder.class.cast(ccsOrder));
			}
		}

		MEvent event = new MEvent();
		if (orderList.size() > 0) {
			event.setObj(orderList);
			es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
		}
		return event;
	}

	/**
	 * 查询未完结的订单
	 * @param instruction
	 * @return
	 * @throws MException
	 */
	public List<CcsOrder> unfinishOrder(Instruction instruction) throws MException {
		// Same lookup and filter as cancelOrder, but the list is only returned and nothing is
		// sent.
		insOrderModel.setInstruction(instruction, 1, instruction.getMarketGrp());
		insOrderModel.fullQuery();
		ObservableList<Order> ccsOrderList = insOrderModel.getList();
		List<CcsOrder> orderList = new ArrayList<>();
		for (Order ccsOrder : ccsOrderList) {
			if (ccsOrder instanceof CcsOrder && ccsOrder.isCanCancel()) {
				orderList.add(CcsOrder.class.cast(ccsOrder));
			}
		}

		return orderList;
	}

    public Instruction instructionCancelById(String instructionId) throws MException {
        List<String> ids = new ArrayList<>();
        ids.add(instructionId);
        // Re-queries by id, so the checks below use the queried copy rather than the one in list.
        List<Instruction> instructions = insMng.query(ids);
        if(instructions.size()>0){
            Instruction instruction = instructions.get(0);
            // Only a post id equal to the instruction's getFirstOne may cancel; otherwise an
            // MException with code -1 is thrown.
            if(!baseApi.getPostId().equals(instruction.getFirstOne())){
                throw new MException(-1,"没有权限撤销该指令");
            }

            if(instruction.getResource()!=null){
                // Resource status 61 or 4 stops the cancel with an MException; a null resource
                // skips both checks.
                if("61".equals(instruction.getResource().getStatus())){
                    throw new MException(-1,"指令已撤销");
                }else if("4".equals(instruction.getResource().getStatus())){
                    throw new MException(-1,"指令已执行完成");
                }
            }

            // Desc id 1 or 2 goes through applyCancel with action 13. Otherwise an unfinished
            // workflow is cancelled with action 6, and a finished one cancels orders and resource
            // for type 2 or basket orders and resource for type 4; other types do nothing.
            if(1==instruction.getDescId() || 2 ==instruction.getDescId()){
                applyCancel(instruction,13,"");
            }else {
                if(!instruction.isWorkFlowDone()) {
                    cancel(instruction, 6, "");
                }else {
                    switch (instruction.getType().getRaw()) {
                        case "2":
                            orderCancel(instruction, true);
                            break;
                        case "4":
                            basketCancel(instruction, true);
                            break;
                        default:
                            break;
                    }
                }
            }
            return instruction;
        }else{
            // An empty result throws with code 1, not -1.
            throw new MException(1,"未查询到指令");
        }
    }

    public void blockOrderCancel(Instruction instruction, boolean cancelResource) throws MException {
        // Resource first, then the block model's own cancel of the instruction.
        if(cancelResource){
            cancelResource(instruction);
        }
        blockUnfinishedOrderModel.cancelInstruction(instruction);
    }

	/**
	 * 期货指令撤销
	 * @param instruction
	 * @throws MException
	 */
	public MEvent futuresOrderCancel(Instruction instruction, boolean cancelResource) throws MException {
		// Same pattern as orderCancel with cancelOrder, but keeps CtpOrder entries and sends them
		// on CTP_CANCEL_ORDER.
		if(cancelResource){
            cancelResource(instruction);
        }

		insOrderModel.setInstruction(instruction, 1, instruction.getMarketGrp());
		insOrderModel.fullQuery();
		ObservableList<Order> ctpOrderList = insOrderModel.getList();
		List<CtpOrder> orderList = new ArrayList<>();
		for (Order ctpOrder : ctpOrderList) {
			if (ctpOrder instanceof CtpOrder && ctpOrder.isCanCancel()) {
				orderList.add(CtpOrder.class.cast(ctpOrder));
			}
		}

		MEvent event = new MEvent();
		if (orderList.size() > 0) {
			event.setObj(orderList);
			es.sendEvent(MxDict.CTP_CANCEL_ORDER, event);
		}
		return event;
	}
    
	public void adjustCancel(Instruction instruction) throws MException {
		// The object is read back after sendEvent returns; a subscriber that replaced it with an
		// MException makes this method throw before the resource is cancelled.
		MEvent event = new MEvent();
		event.setObj(instruction);
		es.sendEvent(MxDict.ADJUST_CANCEL_ORDER, event);
		Object obj = event.getObj();
		if (obj instanceof MException) {
			throw MException.class.cast(obj);
		}

        cancelResource(instruction);
    }
	
	private void fullQuery() throws MException {
		// Replaces the list contents and rebuilds mapValid from scratch; unlike updateDirty it
		// posts no pre-frozen events.
		getList().update(insMng.query());
		mapValid.clear();
		valid(getList().getList());
        queryAndGetNewPrice();
        changed();
	}

	private void onAdjRefresh(MEvent event) {
		// Synchronizes on the observable list, as queryAndGetNewPrice does; instructions whose id
		// has a BasketAlgoStrategy in the event are left alone and the rest get transferField,
		// with failures only logged.
		synchronized (list.getList()){
			for (Instruction ins: list.getList()){
				BasketAlgoStrategy adj = event.get(ins.getId(), BasketAlgoStrategy.class);
				if (adj == null){
					try {
						insMng.transferField(ins);
					}
					catch (MException | Exception e){
						logger.error("算法指令状态刷新异常，instructionId:" + ins.getId(), e);
					}
				}
			}
		}
		changed();
	}

	private void valid(List<Instruction> listResp) {
		// Only adjust instructions whose adjType is not 1 are tracked. Status 4, 6, 7, 59 or 61
		// removes the investor's entry only while it still maps to this instruction; any other
		// status puts it, replacing an earlier instruction of the same investor.
		for (Instruction inst : listResp) {
			AdjustPosAdvice advice = inst.getAdjustPosAdvice();
			if (advice != null && !"1".equals(advice.getAdjType().getRaw())) {
	    		MxNode status = inst.getStatus();
				switch(status.getRaw()) {
				case "4":
				case "6":
				case "7":
				case "59":
				case "61":
					mapValid.remove(advice.getInvestorId(), inst);
					break;
				default:
					mapValid.put(advice.getInvestorId(), inst);
					break;
				}
			}
		}
	}

	public boolean isRunningStatus(String accntId) {
		// True while mapValid holds an instruction for this investor id.
		if (mapValid.get(accntId) != null) {
			return true;
		}
		return false;
	}

	public MxListDirty<Instruction> getList() {
		return list;
	}
	
	public String getMarketGrp() {
		return this.marketGroup;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGroup = marketGrp;
	}

	protected String getUnit(String secType, String market) {
		return QueryUtils.getUnit(secType, market);
	}

	public void refreshResource(Instruction instruction) throws MException {
		// Unlike updateResource, errors propagate and the per-account available quantities are
		// recomputed.
		resourceModel.refreshResource(instruction);
		udpateAvailableOrderQty(instruction);
	}

	/**
	 * 更新资源表可用余量....
	 * @param instruction
	 */
	public long udpateAvailableOrderQty(Instruction instruction) throws MException {
		long availableOrderQty = 0;
		// setInstruction changes the shared resourceDetailMng before the query. The branches below
		// follow the first of isRegular, isAlgo, isBlock and isFutures that holds; an instruction
		// of none returns 0.
		resourceDetailMng.setInstruction(instruction);
		List<InstructionExec> detailList = resourceDetailMng.query(2, "");
		if (instruction.isRegular()) {
			for (InstructionExec detail : detailList) {
				// A detail is matched by its sub or external security account id, chosen by isSub;
				// a later matching detail overwrites an earlier one for the same account. Example:
				// details A with 100 and B with 200 set A to 100, B to 200 and the total to 300.
				String secAcc = instruction.getOrderAdvice().isSub()?detail.getSubSecAccntId():detail.getExtSecAccntId();

				instruction.getOrderAdvice().getAccSecInfoList().forEach(each1->{
					if(each1.getSecAccntId().equals(secAcc)){
						each1.setOrderAvailableQuantity(detail.getAvailableQty());
					}
				});

			}
			
			for (AccntSecInfo accntSecInfo : instruction.getOrderAdvice().getAccSecInfoList()) {
				availableOrderQty += accntSecInfo.getOrderAvailableQuantity();
			}
			instruction.getOrderAdvice().setOrderAvailableQuantity(availableOrderQty);
			return availableOrderQty;
		} else if (instruction.isAlgo()) {
			for (InstructionExec detail : detailList) {
				// Matched the same way as regular instructions; the total is narrowed to int for
				// the algo parameter but returned as long.
				String secAcc = instruction.getAlgoParam().isSub()?detail.getSubSecAccntId():detail.getExtSecAccntId();

				instruction.getAlgoParam().getAccSecInfoList().forEach(each1->{
					if(each1.getSecAccntId().equals(secAcc)){
						each1.setOrderAvailableQuantity(detail.getAvailableQty());
					}
				});
			}
			
			for (AccntSecInfo accntSecInfo : instruction.getAlgoParam().getAccSecInfoList()) {
				availableOrderQty += accntSecInfo.getOrderAvailableQuantity();
			}
			instruction.getAlgoParam().setOrderAvailableQuantity(Long.valueOf(availableOrderQty).intValue());
			return availableOrderQty;
		} else if (instruction.isBlock()) {
			// Copies the resource's available quantity to the trade-report advice, and the method
			// then returns the initial 0.
			instruction.getTrdCtrRptAdvice().setOrderAvailableQuantity(instruction.getResource().getAvailOrderQty());
		} else if (instruction.isFutures()) {
			// For futures each account gets the sum of its own matching detail quantities, and the
			// advice total is the sum over all accounts.
            for(AccntSecInfo each : instruction.getOrderAdvice().getAccSecInfoList()){
                long eachAvail = 0;
                for(InstructionExec detail : detailList){
                    if(each.getSecAccntId().equals(detail.getExtSecAccntId())){
                        eachAvail+=detail.getAvailableQty();
                    }
                }
                each.setOrderAvailableQuantity(eachAvail);
            }

            for (AccntSecInfo accntSecInfo : instruction.getOrderAdvice().getAccSecInfoList()) {
                availableOrderQty += accntSecInfo.getOrderAvailableQuantity();
            }
            instruction.getOrderAdvice().setOrderAvailableQuantity(availableOrderQty);
            return availableOrderQty;
        }

		return availableOrderQty;
	}

	/**
	 * Runs in the calling thread one instruction at a time; a failure is recorded as false and the
	 * loop goes on.
	 */
	public Result batchApprove(List<Instruction> instructionsCanBeApproved) {
		Result result = new Result();
		for (Instruction instruction : instructionsCanBeApproved) {
			try {
				wfService.doAction(instruction, MxDict.WORKFLOW_APPROVE, "");
				result.operate(true);
			} catch (MException e) {
                result.operate(false);
				logger.error("批量审批中" + instruction.getId() + "审批失败: ", e);
			}
		}
		return result;
	}

	/**
	 * Same as batchApprove with the reject action.
	 */
	public Result batchReject(List<Instruction> instructionsCanBeApproved) {
		Result result = new Result();
		for (Instruction instruction : instructionsCanBeApproved) {
			try {
				wfService.doAction(instruction, MxDict.WORKFLOW_REJECT, "");
				result.operate(true);
			} catch (MException e) {
                result.operate(false);
				logger.error("批量驳回" + instruction.getId() + "驳回失败: ", e);
			}
		}
		return result;
	}

	public Result batchExe(List<Instruction> instructionsCanBeExe) {
		Result result = new Result();

		// The latch is counted down per task but not awaited: the caller (the fast-execute part,
		// on the FX thread) must not wait for the orders, so the returned Result fills in later
		// from pool threads, each update under the Result's lock.
		CountDownLatch cdl = new CountDownLatch(instructionsCanBeExe.size());
		for (Instruction instruction : instructionsCanBeExe) {
			fixedPool.execute(() -> {
				// The instruction's own lock serializes this task with other holders of that lock;
				// it is released in finally together with the latch countdown.
				instruction.getLock().lock();

				try {
					List<ActionInfo> actions = instruction.getTransferInfo().getActionInfoList();
					boolean hasApproveCancel = false;
					// An action with id 14 in the transfer info turns this run into a cancel: a
					// workflow cancel with 14, then orders and resource, and no execution.
					for (ActionInfo info : actions) {
						if (info.getActionId() == 14) {
							hasApproveCancel = true;
							break;
						}
					}
					// canceledInsIds and executedInsIds are concurrent sets shared by pool threads;
					// they stop the same instruction from being cancelled or ordered twice across
					// repeated batch runs in this model's lifetime.
					if (hasApproveCancel && !canceledInsIds.contains(instruction.getId())) {
						logger.info("指令审批撤销|" + instruction.getId());
						// A failed workflow cancel is only logged, and orders and resource are
						// still cancelled. If cancelResourceAndOrder throws, the outer catch
						// records false and the id is not marked, so a later batch tries again.
						try {
							this.cancel(instruction, 14, "");
						} catch (Exception | MException ex) {
							logger.error("管理端指令撤销失败", ex);
						}
						cancelResourceAndOrder(instruction);
						canceledInsIds.add(instruction.getId());
						result.operate(true);
						return;
					}

					// The id is marked executed before orders are sent, so a failed send is not
					// repeated by a later batch. An instruction of no handled kind, or one already
					// executed, adds nothing to the result; one already cancelled with action 14
					// present falls through to these branches.
					if(instruction.isProductRegular() && !executedInsIds.contains(instruction.getId())){
						try {
							logger.info("指令快捷执行开始,指令id为：" + instruction.getId());
							this.execute(instruction, MxDict.WORKFLOW_EXECUTE, "");
							executedInsIds.add(instruction.getId());
							newOrderSingle(instruction);
							result.operate(true);
						} catch (MException e) {
							result.operate(false);
							logger.error("批量执行" + instruction.getId() + ",委托失败: ", e);
						}
					}else if(instruction.isProductBasket() && !executedInsIds.contains(instruction.getId())){
						try {
							logger.info("指令快捷执行开始,指令id为：" + instruction.getId());
							this.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
							executedInsIds.add(instruction.getId());
							newOrderBasket(instruction);
							result.operate(true);
						} catch (MException e) {
							result.operate(false);
							logger.error("批量执行" + instruction.getId() + ",委托失败: ", e);
						}
					}else if (instruction.isFutures() && !executedInsIds.contains(instruction.getId())) {
                        try {
							logger.info("指令快捷执行开始,指令id为：" + instruction.getId());
                            this.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
							executedInsIds.add(instruction.getId());
                            newOrderFuture(instruction);
							result.operate(true);
                        } catch (MException e) {
							result.operate(false);
                            logger.error("批量执行" + instruction.getId() + ",委托失败: ", e);
                        }
                    }
				}catch (Exception | MException ex){
					result.operate(false);
					logger.error("批量执行" + instruction.getId() + ",失败: ", ex);
				} finally {
					cdl.countDown();
					instruction.getLock().unlock();
				}
			});
		}
		return result;
	}

	/**
	 * 期货指令按资金账户逐个委托
	 * @param instruction
	 */
	private void newOrderFuture(Instruction instruction) throws MException {
		// One order per account. A missing CTP account throws and ends the loop, leaving orders
		// already submitted for earlier accounts in place; accounts with an order quantity of 0 or
		// less are skipped.
		for (AccntSecInfo accntSecInfo : instruction.getOrderAdvice().getAccSecInfoList()){
            CtpFundAccount ctpFundAccnt = ctpAccntMap.getCtpAccountByExtAccntId(accntSecInfo.getAccntId());
			if(ctpFundAccnt == null) {
					throw new MException(1, "未获取到资金账号" + accntSecInfo.getAccntId());
			}
			String market = instruction.getOrderAdvice().getMarket();

			double price = instruction.getOrderAdvice().getPrice();
			int bstype = instruction.getOrderAdvice().getSide();
			String sec_code = instruction.getOrderAdvice().getSec();
			long count = accntSecInfo.getOrderQty();
			if(count<=0){
			    continue;
            }

			RefItem item = refMng.getItem(market, sec_code);

			PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
			builderI.setSecurityId(sec_code);
			builderI.setMarket(market);
			if(item!=null) {
				builderI.setSecurityType(item.getType());
			}

			// ApplId is chosen in order: codes starting with 688 on XSHG get 700, then GEM when
			// the reference item says so, else 010; a null reference item skips the security type
			// and the GEM check.
			if ("XSHG".equals(market) && sec_code.startsWith("688")) {
				builderI.setApplId("700");
			}
			else if(item!=null && item.isGem()) {
				builderI.setApplId("GEM");
			} else {
				builderI.setApplId("010");
			}

            builderI.setMarketGroup("FUTURES");

			PComponent.Instrument instrument = builderI.build();
			PMessage.NewOrderSingle.Builder builderO = PMessage.NewOrderSingle.newBuilder();

			builderO.setOpUser(baseApi.getOpUser());
			builderO.setInstrument(instrument);
			builderO.setOrdTypeValue(50);


			builderO.setSideValue(bstype);
			builderO.setOrderQty(count);
			builderO.setPrice(price);
			builderO.setClOrdId(instruction.getClInstructionId());

			builderO.setExtAccntId(accntSecInfo.getAccntId());
			builderO.setExtSecAccntId(accntSecInfo.getSecAccntId());
			builderO.setInstructionId(instruction.getId());
			builderO.setReference(instruction.getId());
			builderO.setResourceId(instruction.getResource().getId());

            // Account and investor id both use the CTP account's invest id; position effect is set
            // only when getOcFlag is positive.
            builderO.setAccount(ctpFundAccnt.getInvestId());
            builderO.setBrokerId(ctpFundAccnt.getBrokerId());
			builderO.setInvestorId(ctpFundAccnt.getInvestId());
            builderO.setPurpose(instruction.getOrderAdvice().getShFlag());
            if (instruction.getOrderAdvice().getOcFlag() > 0) {
                builderO.setPositionEffectValue(instruction.getOrderAdvice().getOcFlag());

            }
			PMessage.NewOrderSingle order = builderO.build();
			orderApi.submit(order);
		}
	}

	private void cancelResourceAndOrder(Instruction instruction) throws MException {
        // Type 2 or 3 with security type OIS only cancels the resource, other 2 or 3 cancel orders
        // as well; 64 takes the futures path and 4 or 5 the basket path. The instruction is then
        // queued for re-query unless a cancel step threw.
        switch (instruction.getType().getRaw()) {
			case "2":
			case "3":
				if(instruction.getSecurityType().equals("OIS")){
                    //OIS需要撤销资源池
                    cancelResource(instruction);
                }else {
                    orderCancel(instruction, true);
                }
				break;
			case "64":
				futuresOrderCancel(instruction, true);
				break;
			case "4":
			case "5":
				basketCancel(instruction, true);
				break;
			default:
				break;
        }
		addToDirty(instruction);
    }

	/**
	 * 普通指令按账户可用量逐个委托
	 * @param instruction
	 */
	private void newOrderSingle(Instruction instruction) throws MException {
        // Recomputes per-account available quantities first; each account is then sent its whole
        // available quantity at the advice price, and accounts with none are skipped.
        udpateAvailableOrderQty(instruction);
		List<AccntSecInfo> accSecInfoList = instruction.getOrderAdvice().getAccSecInfoList();
		for (AccntSecInfo accntSecInfo : accSecInfoList){
			String market = instruction.getOrderAdvice().getMarket();

			double price = instruction.getOrderAdvice().getPrice();
			int bstype = instruction.getOrderAdvice().getSide();
			String sec_code = instruction.getOrderAdvice().getSec();
			long count = accntSecInfo.getOrderAvailableQuantity();
			if(count<=0){
			    continue;
            }

			RefItem item = refMng.getItem(market, sec_code);

			PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
			builderI.setSecurityId(sec_code);
			builderI.setMarket(market);
			if(item!=null) {
				builderI.setSecurityType(item.getType());
			}

			if ("XSHG".equals(market) && sec_code.startsWith("688")) {
				builderI.setApplId("700");
			}
			else if(item!=null && item.isGem()) {
				builderI.setApplId("GEM");
			} else {
				builderI.setApplId("010");
			}

            // Orders here go out under market group CCS with external account ids, unlike
            // fairTradeOrderSingle, which uses sub-account ids.
            builderI.setMarketGroup("CCS");

			PComponent.Instrument instrument = builderI.build();
			PMessage.NewOrderSingle.Builder builderO = PMessage.NewOrderSingle.newBuilder();

			builderO.setOpUser(baseApi.getOpUser());
			builderO.setInstrument(instrument);
			builderO.setOrdTypeValue(50);

			builderO.setSideValue(bstype);
			builderO.setOrderQty(count);
			builderO.setPrice(price);
			builderO.setClOrdId(instruction.getClInstructionId());

			builderO.setExtAccntId(accntSecInfo.getAccntId());
			builderO.setExtSecAccntId(accntSecInfo.getSecAccntId());
			builderO.setInstructionId(instruction.getId());
			builderO.setReference(instruction.getId());
			builderO.setResourceId(instruction.getResource().getId());

			PMessage.NewOrderSingle order = builderO.build();
			orderApi.submit(order);
		}
	}

	/**
	 * 委托篮子成分股
	 * @param instruction
	 * @throws MException
	 */
	private void newOrderBasket(Instruction instruction) throws MException {
		BasketOrderAdvice basketOrderAdvice = instruction.getBasketOrderAdvice();
        // The exec list cached in the advice is used when present; exeMap is built before
        // queryBasketItems stores a new exec list, so lookups use the list taken here.
        List<InstructionExec> exeList = basketOrderAdvice.getExeList();
        if (exeList.isEmpty()) {
            exeList = resourceDetailMng.query(instruction, 2, "");
        }
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two equal exec
        // entries stop the whole submission.
        Map<InstructionExec, InstructionExec> exeMap = exeList.stream().collect(Collectors.toMap(t -> t, t -> t));
        queryBasketItems(instruction);
        List<BasketSecurityInst> itemList = basketOrderAdvice.getItemList();
		// Items are grouped by external account; accounts that do not resolve to a CcsFundAccount
		// are skipped with an error log.
		Map<String, List<BasketSecurityInst>> accBasketMap = itemList.stream().collect(Collectors.groupingBy(BasketSecurityInst::getExtAccntId));
        List<BasketTradeItem> bsTradeItems = new ArrayList<>();
        for (String extAccId : accBasketMap.keySet()) {
            List<BasketSecurityInst> list = accBasketMap.get(extAccId);
            FundAccount fundAccount = fundAccService.getFundAccount(extAccId, instruction.getMarketGrp());
            if (!(fundAccount instanceof CcsFundAccount)) {
				logger.error("篮子批量快捷键执行未取到资金账号" + extAccId);
				continue;
			}
            CcsFundAccount acc = CcsFundAccount.class.cast(fundAccount);
            // Security accounts of that fund account, keyed by external security account id; an
            // item whose id is not there gets a null security account.
            Map<String, SecAccount> secMap = secAccService.getSecAccountMap().get(acc)
                    .stream().collect(Collectors.toMap(SecAccount::getExtSecAccntId, t -> t));
            for (BasketSecurityInst basketInst : list) {
                InstructionExec instructionExec = this.getExeLeg(instruction, basketOrderAdvice, exeMap, basketInst);
                BasketTradeItem btItem = bskTradeItemFactory.create();
                btItem.setAcc(acc);
                btItem.setBasketName(basketOrderAdvice.getBasketName());

                btItem.setTargetCount(Double.valueOf(basketInst.getOrderQty()).longValue());
                btItem.setSecAcc(secMap.get(basketInst.getExtSecAccntId()));
                btItem.setSelected(basketInst.isSelected());
				btItem.setUnPickInAdvice(!basketInst.isSelected());
                // Side 49 is passed as a flag to the price and count setters; the count is the
                // matching exec's available quantity, or 0 with no match.
                btItem.setPrice("49".equals(String.valueOf(basketInst.getSide())), basketInst.getOrderPrice());
                btItem.setClOrderId(basketInst.getClOrderId());
				BasketItem bti = new BasketItem();
				bti.setSecurityId(basketInst.getSecurityId());
				bti.setSecurityType(basketInst.getSecurityType());
				bti.getBs().setRaw(String.valueOf(basketInst.getSide()));
				bti.setWeight(basketInst.getRelativeWeight());
				bti.setPrice(basketInst.getFixedPrice());
				bti.setCount(Double.valueOf(basketInst.getSampleQty()).longValue());
				RefItem refItem = refMng.getItem(basketInst.getSecurityType(), basketInst.getMarket(), basketInst.getSecurityId());
				// Items without reference data are skipped, and so are items with no available
				// quantity, after the trade item is fully built.
				if (refItem == null) {
					logger.error("篮子批量快捷键执行未取到静态行情" + basketInst.getSecurityType() + basketInst.getMarket() + basketInst.getSecurityId());
					continue;
				}
				bti.setRefItem(refItem);
				btItem.setItem(bti);
				btItem.getBsTrade().setRaw(String.valueOf(basketInst.getSide()));
                if (instructionExec == null) {
                    btItem.setCount("49".equals(String.valueOf(basketInst.getSide())), 0);
                    btItem.setAvailableQty(0L);
                } else {
                    btItem.setCount("49".equals(String.valueOf(basketInst.getSide())), Double.valueOf(instructionExec.getAvailableQty()).intValue());
                    btItem.setAvailableQty(instructionExec.getAvailableQty());
                }
                btItem.setTargetCount(Double.valueOf(basketInst.getOrderQty()).longValue());
                btItem.setAbWeight(basketInst.getWeight());
                if (btItem.getAvailableQty() <= 0) {
                    continue;
                }
                bsTradeItems.add(btItem);
			}
		}
		// Nothing is sent when no item survived the filters.
		if (bsTradeItems.isEmpty()) {
			logger.error("instructionid:" + instruction.getId() + "成分股为空");
			return;
		}
        MEvent enEvent = new MEvent();
        enEvent.put("instruction", instruction);
        enEvent.put("clInstructionId", instruction.getClInstructionId());
        enEvent.put("entrustList", bsTradeItems);
        Basket basket = new Basket();
        basket.setId(basketOrderAdvice.getBasketId());
        basket.setName(basketOrderAdvice.getBasketName());
        enEvent.put("basket", basket);
        // The code is set to -1 before sending; only when the event reports OK after sendEvent
        // returns is each successful list id posted to BASKET_SUBMIT.
        enEvent.setCode(-1);
        enEvent.put("items", bsTradeItems);
        es.sendEvent(MxTopic.BASKET_ENTRUST, enEvent);
        if (enEvent.isOK()) {
            BasketSubmitResult result = (BasketSubmitResult) enEvent.get("result");
            for (String id : result.getSuccessedIds()) {
                MEvent event = new MEvent();
                event.put("listId", id);
                event.put("isPortfolio", false);
                es.postEvent(MxTopic.BASKET_SUBMIT, event);
            }
        }
	}

    private InstructionExec getExeLeg(Instruction instruction, BasketOrderAdvice basketOrderAdvice, Map<InstructionExec, InstructionExec> exeMap, BasketSecurityInst basketInst) {
        // Builds a probe from the item's security, market, external and sub account ids with pe
        // flag 0, and returns the equal entry in exeMap or null; which fields count is decided by
        // InstructionExec's equality.
        InstructionExec exeItem = new InstructionExec();
        exeItem.setSecId(basketInst.getSecurityId());
        exeItem.setInstructId(instruction.getId());
        exeItem.setMarket(basketInst.getMarket());
        exeItem.setExtAccntId(basketInst.getExtAccntId());
        exeItem.setExtSecAccntId(basketInst.getExtSecAccntId());
        exeItem.setSubAccntId(basketInst.getSubAccntId());
        exeItem.setSubSecAccntId(basketInst.getSubSecAccntId());
        exeItem.setPeFlag(0);
        return exeMap.get(exeItem);
    }

    public void queryBasketItems(Instruction instruction) throws MException {
        // Items are fetched only when empty, but the exec list is always re-queried and stored.
        List<InstructionExec> exeList = new ArrayList<>();
        if (instruction.getBasketOrderAdvice().getItemList().isEmpty()) {
            instruction.getBasketOrderAdvice().setItemList(getInsBasketItems(instruction.getId()));
        }
        exeList = resourceDetailMng.query(instruction, 2, "");
        instruction.getBasketOrderAdvice().setExeList(exeList);
    }

	/**
	 *  只用查询指令篮子成分股，不用查询剩余可用量
	 * @param instruction
	 * @throws MException
	 */
	public void queryBasketItemsWithoutResource(Instruction instruction) throws MException {
		if (instruction.getBasketOrderAdvice().getItemList().isEmpty()) {
			instruction.getBasketOrderAdvice().setItemList(getInsBasketItems(instruction.getId()));
		}
	}


	/**
	 * 审核通过
	 * @param instruction 执行相关内容
	 * @param actionId 工作流动作参数
	 * @param postil 批注
	 */
	public void reviewed(Instruction instruction, int actionId, String postil) throws MException {
		wfService.doAction(instruction, actionId, postil);
	}

    public InstructionCancelResult instructionCancelByClId(String clInstructionId) throws MException {
	    InstructionCancelResult res = new InstructionCancelResult();

        List<String> ids = new ArrayList<>();
        ids.add(clInstructionId);
        List<Instruction> instructions = insMng.queryByClInsIds(ids);
        // Zero matches gives code 0; one match cancels through instructionCancelById and lets its
        // exception escape. Several matches are de-duplicated by Instruction equality and each is
        // tried, failures only logged; the result is code 0 listing every id even if all
        // succeeded. Example: A and B give insIdsAll A|B|, with lastOne the last one iterated.
        switch (instructions.size()){
			case 0:
				res.setCode("0");
                res.setErrMsg("未查询到指令");
                break;
            case 1:
                Instruction ins = instructionCancelById(instructions.get(0).getId());
                res.setLastOne(ins);
                res.setCode("1");
                res.setErrMsg("指令撤销成功");
                break;
            default:
                String insIdsAll = "";
                String insIdsSuccess = "";
                Set<Instruction> hashSet = new HashSet<>();
                hashSet.addAll(instructions);
                for (Instruction instruction :hashSet) {
					try {
						res.setLastOne(instruction);
						insIdsAll = insIdsAll+instruction.getId()+"|";
						instructionCancelById(instruction.getId());
						insIdsSuccess = insIdsSuccess+instruction.getId()+"|";
					}catch (MException | Exception e){
						logger.error("前端流水号查询并撤指令出错，id为："+insIdsAll+"，撤单成功的为："+insIdsSuccess,e);
					}
				}
                res.setCode("0");
                res.setErrMsg("查询到多条指令，id为:"+insIdsAll);
                break;
        }

	    return res;
    }

    /**
     * Wraps queryAndGetNewPrice so a failed price poll is only logged.
     */
    public void queryNewPrice() {
	    try {
            queryAndGetNewPrice();
        }catch (Exception e){
	        logger.error("持仓轮询最新价失败",e);
        }
    }
	/**
	 * 查询出持仓指令，从MarketMng查询并设置最新价
	 */
    public void queryAndGetNewPrice() {
	    // Skipped entirely unless setShortcutVisible(true) was called.
	    if (!shortcutVisible) return;
        ObservableList<Instruction> insList = list.getList();
        // First pass requests fresh prices for the securities of type 2 instructions, with a Gears
        // whose buy levels are just 0; no request is made when none resolve.
        synchronized (insList) {
            List<RefItem> listItem = new LinkedList<>();
            for (Instruction ins : insList) {
                if (!ins.getType().getRaw().equals("2")) {
                    continue;
                }
                RefItem item = refMng.getItem(ins.getOrderAdvice().getMarket(),ins.getOrderAdvice().getSec());
                if (item == null || item == null) {
                    continue;
                }
                listItem.add(item);
            }
            Gears gears = new Gears();
            gears.setBuy(new int[]{0});
            if(!listItem.isEmpty()){
				marketMng.queryNewPriceIn5Seconds(listItem, gears);
			}
            // Second pass covers every instruction with an order advice, not only type 2; SHSC and
            // SZSC look up reference data with security type plus market as the first key. The
            // latest price is used, or the close price when it is 0: now 0 and close 10.5 sets
            // 10.5. A missing market item leaves the old price.
            for (Instruction ins : insList) {
                // 非委托类指令没有委托建议
                if (ins.getOrderAdvice() == null) {
                    continue;
                }
                RefItem item = new RefItem();
				if("SHSC".equals(ins.getOrderAdvice().getMarket())
						|| "SZSC".equals(ins.getOrderAdvice().getMarket())){
					item = refMng.getItem(ins.getOrderAdvice().getSecType() + ins.getOrderAdvice().getMarket(),
							ins.getOrderAdvice().getMarket(),ins.getOrderAdvice().getSec());
				}else{
					item = refMng.getItem(ins.getOrderAdvice().getMarket(), ins.getOrderAdvice().getSec());
				}
                if (item == null) {
                    continue;
                }
                MarketItem marketItem = marketMng.getInfo(item);
                if(marketItem!=null) {
					if(marketItem.getNowPrice() == 0d){
						ins.setNowPrice(marketItem.getClosePrice());
					} else {
						ins.setNowPrice(marketItem.getNowPrice());
					}
				}
            }
        }
    }


	public void fairTradeOrderSingle(Instruction instruction) throws MException {
        // Recomputes available quantities, then splits the instruction's order quantity over the
        // accounts in list order, using sub-account ids.
        udpateAvailableOrderQty(instruction);
        // Declared outside the loop; an ord type other than 49, 50, 0 or 99 leaves it at 50.
        int orderType = 50;
		List<AccntSecInfo> accSecInfoList = instruction.getOrderAdvice().getAccSecInfoList();
		long left = instruction.getOrderQty();
		for (AccntSecInfo accntSecInfo : accSecInfoList){
			String market = instruction.getOrderAdvice().getMarket();

			double price = instruction.getOrderPrice();
			int bstype = instruction.getOrderAdvice().getSide();
			String sec_code = instruction.getOrderAdvice().getSec();
			// Every account is sent the instruction's price and its own available quantity, until
			// the instruction's order quantity is used up.
			long count = Math.min(accntSecInfo.getOrderAvailableQuantity(), left);
			if(count <= 0){
				continue;
			}
			// Example: order quantity 1000 with accounts holding 600 and 700 sends 600 then 400; a
			// third account is skipped since nothing is left.
			left -= count;

			RefItem item = refMng.getItem(market, sec_code);

			PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
			builderI.setSecurityId(sec_code);
			builderI.setMarket(market);
			if(item!=null) {
				builderI.setSecurityType(item.getType());
			}

			if ("XSHG".equals(market) && sec_code.startsWith("688")) {
				builderI.setApplId("700");
			}
			else if("SHSC".equals(market) || "SZSC".equals(market)){
				String applId = "HKN";
				String maxLevels = String.valueOf(instruction.getOrderAdvice().getMaxLevels());
				if(maxLevels.equals("2")){
					applId = "HKO";
				}
				builderI.setApplId(applId);
			}
			else if(item!=null && item.isGem()) {
				builderI.setApplId("GEM");
			}else if("逆回购".equals(instruction.getSide())){
				builderI.setApplId("110");
			} else {
				builderI.setApplId("010");
			}

            builderI.setMarketGroup("CCS");

			PComponent.Instrument instrument = builderI.build();
			PMessage.NewOrderSingle.Builder builderO = PMessage.NewOrderSingle.newBuilder();

			builderO.setOpUser(baseApi.getOpUser());
			builderO.setInstrument(instrument);
			// Ord type 49 also sets time in force and packs the max price levels into a
			// CcsNewOrderSingleExtra inside an Any.
			if(instruction.getOrderAdvice().getOrdType() == 49){
			    orderType = 49;
			    builderO.setTifValue(instruction.getOrderAdvice().getTif());
                PCcsExtra.CcsNewOrderSingleExtra.Builder builder6 = PCcsExtra.CcsNewOrderSingleExtra.newBuilder();
				builder6.setMaxPriceLevels(instruction.getOrderAdvice().getMaxLevels());
                builderO.setObject(Any.pack(builder6.build()));
            }else if(instruction.getOrderAdvice().getOrdType() == 50 || instruction.getOrderAdvice().getOrdType() == 0){
                orderType = 50;
            }else if(instruction.getOrderAdvice().getOrdType() == 99){
                orderType = 99;
            }

			builderO.setOrdTypeValue(orderType);

			builderO.setSideValue(bstype);
			builderO.setOrderQty(count);
			builderO.setPrice(price);
			builderO.setClOrdId(instruction.getClInstructionId());

			builderO.setSubAccntId(accntSecInfo.getAccntId());
			builderO.setSubSecAccntId(accntSecInfo.getSecAccntId());
            builderO.setInstructionId(instruction.getId());
            builderO.setReference(instruction.getId());
            builderO.setResourceId(instruction.getResource().getId());
            PMessage.NewOrderSingle order = builderO.build();
			orderApi.submit(order);
		}
	}


	public List<PInstructionManagement.CheckResult> checkAvalidPosition(String portfolioId, String extAccntId, String subAccntId,
                                                 List<PInstructionManagement.CheckItem> items) throws MException {
		return insMng.checkAvalidPosition(portfolioId,extAccntId,subAccntId, items);
	}
    
	public boolean permitOrder(String portfolioId) throws MException {
		// Looks up the workflow assignment for the portfolio with type 2 and returns its
		// permit-order flag.
		WorkFlowDescriptor workflowAttr = workflowService.getFlowAssignInfoViaAccntId(portfolioId, 2);
		
		return workflowAttr.isPermitOrder();
	}

	@Override
	public void changed() {
		this.sdPushChange.schedule((e)-> {
			super.changed();
		});
	}

	public void setShortcutVisible(boolean shortcutVisible) {
		this.shortcutVisible = shortcutVisible;
	}

	/**
	 * 申请撤销指令
	 * @param instruction 执行相关内容
	 * @param actionId 工作流动作参数
	 * @param postil 申请批注
	 */
	public void applyCancel(Instruction instruction,int actionId, String postil) throws MException {
		wfService.doAction(instruction, actionId, postil);
	}

	/**
	 * 拒绝撤销指令
	 * @param instruction 执行相关内容
	 * @param actionId 工作流动作参数
	 * @param postil 拒绝批注
	 */
	public void denyCancel(Instruction instruction, int actionId,String postil) throws MException {
		wfService.doAction(instruction, actionId, postil);
	}

	/**
	 * 指令转派
	 * @param instruction 执行相关内容
	 * @param actionId 工作流动作参数
	 * @param userId 转派人
	 * @param postil 转派批注
	 */
	public void doDistribute(Instruction instruction, int actionId, String userId, String postil) throws MException {
		// Unlike the other workflow methods, passes the target user id to wfService.doDistribute.
		wfService.doDistribute(instruction, actionId, userId, postil);
	}


}
