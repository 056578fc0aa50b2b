/*
 * Subscribes to "tran/file" events and turns each file-order event into calls on trading and query
 * APIs, where the event's children are the individual trade requests. onFile first loads, once,
 * the investor ids of accounts that need manual confirmation. It stops if trading is locked, and
 * for monitor-mode events that contain entrusts it may ask the user to confirm and block until
 * they answer. Batch-type children only mark the parent, instruction-type children are collected
 * for thread-pool runs, and all other children go straight through handleTran. The batch groups
 * then run one after another, success and failure counters on the parent are updated, and the
 * parent is sent to "file/pack/request/csv".
 */
package cms.tmx.file.order.model;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.file.order.api.AccountApi;
import cms.tmx.file.order.api.BalanceSheetApi;
import cms.tmx.file.order.api.ContractApi;
import cms.tmx.file.order.api.DealApi;
import cms.tmx.file.order.api.MarginDealApi;
import cms.tmx.file.order.api.MarginOrderApi;
import cms.tmx.file.order.api.MarginPositionApi;
import cms.tmx.file.order.api.MarginTransferApi;
import cms.tmx.file.order.api.OrderApi;
import cms.tmx.file.order.api.PledgeSecurityApi;
import cms.tmx.file.order.api.PositionApi;
import cms.tmx.file.order.api.TradeApi;
import cms.tmx.file.order.api.TradeApiNew;
import cms.tmx.file.order.api.TransferApi;
import cms.tmx.file.order.api.UnderlyingSecurityApi;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.FileHander;
import cms.tmx.file.order.utils.LoggerUtils;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.LockModel;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.utils.ListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Created by the Eclipse e4 injector and kept as one instance, so the confirmation set and the
 * init flag below are shared by every file event this handler receives.
 */
@Creatable
@Singleton
public class TranHandler {
	@Inject
	protected MEventService es;
	@Inject
	private OrderApi orderApi;
	@Inject
	private DealApi dealApi;
	@Inject
	private InstructionMng isnMng;
	@Inject
	private PositionApi posApi;
	@Inject
	private MarginOrderApi marginOrderApi;
	@Inject
	private MarginDealApi marginDealApi;
	@Inject
	private MarginPositionApi marginPositionApi;
	@Inject
	private PledgeSecurityApi pledgeSecurityApi;
	@Inject
	private UnderlyingSecurityApi underlyingSecurityApi;
	@Inject
	private ContractApi contractApi;
	@Inject
	private BalanceSheetApi balanceSheetApi;
	@Inject
	private AccountApi accountApi;
	@Inject
	private TransferApi transferApi;
	@Inject
	private FileHander fileHander;
	@Inject
	private TradeApi api;
	@Inject
	private TradeApiNew apiNew;
	@Inject
	private MarginTransferApi transApi;
	@Inject
	private FundAccountMngServiceImpl fundService;
	@Inject
	private LockModel lockModel;
	@Inject
	private AccountMngServiceImpl accService;
	@Inject
	private HttpBaseApi apiBase;
	/**
	 * initLock and initDone together make the account load in onFile happen once; the flag is set
	 * only after a load that did not throw, so a failed load is retried on the next event.
	 */
	private Lock initLock = new ReentrantLock();
	private AtomicBoolean initDone = new AtomicBoolean(false);
	@Inject
	@Named(MxDict.FIXED_FILEORDER_POOL)
	protected ExecutorService fixedPool;
	private static final Logger logger = LogManager.getLogger(TranHandler.class);
	/**
	 * Investor ids of accounts flagged for manual file-order confirmation. It is filled on the
	 * first event and only added to afterwards; onFile checks both invest_id and fund_acct values
	 * of children against it.
	 */
	private Set<String> needPopAccountsId = new java.util.HashSet<>();

	@PostConstruct
	public void init() {
		logger.info("文件单交易处理器模块初始化============");
		// Subscribing in the PostConstruct method means the injected event service is already set;
		// every "tran/file" event from then on runs onFile.
		es.subscribe("tran/file", e -> onFile(e));
	}

	/**
	 * 处理文件单事件：需要时弹框等待用户确认，然后逐笔或批量下单
	 */
	private void onFile(final MEvent e) {
		// Holding the lock makes concurrent first events wait instead of loading twice; threads
		// that get the lock later see initDone true and skip the load.
		initLock.lock();
		try {
			if (!initDone.get()) {
				final ObservableList<Account> accntList;
				// The candidate accounts are those returned for the current post id of the base
				// API.
				accntList = accService.getAccountListByPost(this.apiBase.getBaseApi().getPostId());
				this.needPopAccountsId.addAll(accntList.stream().filter(item -> item.isFileOrderManualConfirmation())
						.map(Account::getInvestorId).collect(Collectors.toList()));
				// Reached only after the ids were added, so an exception above leaves the flag
				// false for a retry.
				initDone.set(true);
			}

		} catch (final MException | Exception e1) {
			logger.error("初始化账号弹框标志失败", e1);
		} finally {
			initLock.unlock();
		}

		logger.info("begin");
		
		final String uuid = e.getStr("file.manipulate.record.uuid");
		final boolean containsEntrust = e.getBool("is_contain_cntrust");
		// A locked trade state rejects the whole file with code -1 before any child is touched or
		// any counter is set.
		if (lockModel.isIsLocked()) {
			e.setCode(-1);
			logger.info("[" + uuid + "] 交易锁定状态，取消下单!");
			return;
		}
		this.es.postEvent(MxTopic.WINDOW_ACTIVE, new MEvent());
		final String workMode = e.getStr("work.mode");
		final Set<String> accounts = new HashSet<String>();
		boolean isPop = false;
		boolean hasPortofolio = false;
		// Confirmation is considered only when the event contains entrusts and the work mode
		// equals "monitor.work.mode"; otherwise processing starts at once.
		if (containsEntrust && workMode.equals("monitor.work.mode")) {
			for (final MEvent mEvent : e.getChildren()) {
				// A child without portfolio_id adds both its investor id and its fund account to
				// the lookup set; any child with a portfolio id forces the dialog. Example:
				// children with unflagged investor A and portfolio P give isPop true.
				if (mEvent.getStr("portfolio_id") == null || mEvent.getStr("portfolio_id").isEmpty()) {
					accounts.add(mEvent.getStr("invest_id"));
					accounts.add(mEvent.getStr("fund_acct"));
				} else {
					hasPortofolio = true;
				}
			}
			for (final String id : accounts) {
				if (this.needPopAccountsId.contains(id)) {
					isPop = true;
					break;
				}
			}
			if (hasPortofolio) {
				isPop = true;
			}
			if (isPop) {
				logger.info("[" + uuid + "] 系统发起下单询问，等待用户确认...!");
				// user.confirm is cleared before the request is sent, so the loop below waits
				// until whoever answers sets it true and notifies on this same event.
				e.put("user.confirm", false);
				this.es.sendEvent("file/order/request/confirm", e);
				// If the answer arrives before this monitor is taken, user.confirm is already true
				// and the loop never waits; the while loop also covers wake-ups without an answer.
				synchronized (e) {
					try {
						logger.info("[" + uuid + "] 弹框已经弹出，等待用户通知! ");
						while (!e.getBool("user.confirm")) {
							e.wait();
						}
					} catch (final InterruptedException | IllegalMonitorStateException e1) {
						logger.error(e1);
					}
					logger.info("[" + uuid + "]收到通知");
					// The user's choice is read from the event's result code: a code other than OK
					// cancels the file with 999980 and nothing is ordered.
					if (!e.isOK()) {
						e.setCode(999980);
						e.setDesc("用户取消下单!");
						logger.error("############[" + uuid + "] 用户取消下单!");
						return;
					} else {
						logger.info("##############[" + uuid + "] 用户确认下单!");
					}
				}
			}

		}
		// Both counters start at zero; every later update is a read, add and put on the parent.
		e.put("file.manipulate.record.succ.count", 0);
		e.put("file.manipulate.record.fail.count", 0);
		boolean hasBatchEntrust = false;
		boolean hasBatchOrder = false;
		boolean hasBasketAdvice = false;
		boolean hasBatchEntrustMargin = false;
		boolean hasBatchCancelEntrustMargin = false;
		boolean hasSingleAdvice = false;
		boolean hasFastSingleAdvice = false;
		boolean hasLightingSingleAdvice = false;
		boolean hasFastCancelIns = false;// 极速撤单
		try {
			logger.info("[" + uuid + "] 开始遍历每笔交易 总共[" + e.children.size() + "]笔");
			// i is the 1-based position of the child; with 3 children the third gets is_last true
			// and handleTran receives indexes 1 to 3.
			int i = 0;
			final ArrayList<MEvent> insList = new ArrayList<MEvent>();
			final ArrayList<MEvent> fastInsList = new ArrayList<MEvent>();// 极速指令
			final ArrayList<MEvent> lightingInsList = new ArrayList<MEvent>();// 第二版极速指令
			final ArrayList<MEvent> fastCancelInsList = new ArrayList<MEvent>();// 极速撤单
			for (final MEvent sub : e.children) {
				sub.put("file.manipulate.record.uuid", uuid);
				i++;
				if (e.children.size() == i) sub.put("is_last", true);
				// 批量类交易先收集，其余逐笔处理
				if (sub.getFunctionCode() == TranCode.BATCH_ENTRUST) {
					// The parent's function code is overwritten by each batch child seen; each
					// batch block below sets it again before its own call, so the final value here
					// does not pick the block.
					e.setFunctionCode(TranCode.BATCH_ENTRUST);
					hasBatchEntrust = true;
				} else if (sub.getFunctionCode() == TranCode.BATCH_ORDER) {
					e.setFunctionCode(TranCode.BATCH_ORDER);
					hasBatchOrder = true;
				} else if (sub.getFunctionCode() == TranCode.BASKET_ADVICE) {
					e.setFunctionCode(TranCode.BASKET_ADVICE);
					hasBasketAdvice = true;
				} else if (sub.getFunctionCode() == TranCode.BATCH_ENTRUST_MARGIN) { // 券商普通融资融券订单列表接口
					e.setFunctionCode(TranCode.BATCH_ENTRUST_MARGIN);
					hasBatchEntrustMargin = true;
				} else if (sub.getFunctionCode() == TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO) { // 券商普通融资融券批量撤单
					e.setFunctionCode(TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO);
					hasBatchCancelEntrustMargin = true;
				} else if (sub.getFunctionCode() == TranCode.SINGLE_ADVICE) {
					// Instruction children are only collected here and sent later by pool tasks,
					// after the loop ends.
					hasSingleAdvice = true;
					insList.add(sub);
				} else if (sub.getFunctionCode() == TranCode.FAST_SINGLE_ADVICE) {
					hasFastSingleAdvice = true;
					fastInsList.add(sub);
				} else if (sub.getFunctionCode() == TranCode.LIGHTING_SINGLE_ADVICE) {
					hasLightingSingleAdvice = true;
					lightingInsList.add(sub);
				} else if (sub.getFunctionCode() == TranCode.TOP_SPEED_INSTRUCTION_REVOKE) {
					hasFastCancelIns = true;
					fastCancelInsList.add(sub);
				} else {
					logger.info("[" + uuid + "] 当前交易 event :" + sub.entrySet());
					// All other children run synchronously in file order, and each one's own
					// result code decides which counter grows.
					this.handleTran(e, sub, i);
					if (sub.getCode() != MEvent.OK) {
						logger.info("[" + uuid + "] code: " + sub.getCode() + ", error：" + sub.getDesc());
						e.put("file.manipulate.record.fail.count", e.getInt("file.manipulate.record.fail.count") + 1);
					} else {
						e.put("file.manipulate.record.succ.count", e.getInt("file.manipulate.record.succ.count") + 1);
					}
				}
			}
			// 最后批量处理
			if (hasLightingSingleAdvice) {
				logger.info("多线程下极速指令开始,size" + lightingInsList.size());
				// Lightning instructions are grouped into the lists that ListUtils.split returns
				// for a size of 30, one pool task per list; the latch counts lists, not
				// instructions, and these tasks do not touch the counters.
				final List<List<MEvent>> pageList = ListUtils.split(lightingInsList, 30);
				final CountDownLatch cdl = new CountDownLatch(pageList.size());
				for (final List<MEvent> inse : pageList) {
					this.fixedPool.execute(() -> {
						try {
							lightingIns(e, inse);
						} catch (MException | Exception ee) {
							logger.error("多线程下极速指令单出错", ee);
						} finally {
							cdl.countDown();
						}
					});
				}
				// The wait is capped at 60 seconds; the boolean result is not read, so after a
				// timeout the next group starts while earlier tasks may still be running.
				cdl.await(60 * 1000, TimeUnit.MILLISECONDS);
				logger.info("下达极速指令2.0完成~~~~~~~~~~~~~");
			}
			// For batch entrust the parent itself is passed as both parent and child to
			// handleTran. A failure adds 1 to the fail count, while success adds the number of
			// BATCH_ENTRUST children. Example: 5 such children that succeed add 5 to the success
			// count.
			if (hasBatchEntrust) {
				logger.info("[" + uuid + "] 处理剩下的批量委托");
				e.setFunctionCode(TranCode.BATCH_ENTRUST);
				this.handleTran(e, e, 1);
				if (e.getCode() != MEvent.OK) {
					e.put("file.manipulate.record.fail.count", e.getInt("file.manipulate.record.fail.count") + 1);
					logger.error(String.format("uuid[%s] %d-%d 批量委托 failed, %d: %s", uuid, e.getFunctionCode(),
							e.get("guid"), e.getCode(), e.getDesc()));
				} else {
					final int batchNum = (int) e.children.stream().filter(val -> val.getFunctionCode() == TranCode.BATCH_ENTRUST).count();
					e.put("file.manipulate.record.succ.count",
							e.getInt("file.manipulate.record.succ.count") + batchNum);
				}
			}
			// Same scheme as the batch entrust block, but counting BATCH_ORDER children and
			// calling the batch order API.
			if (hasBatchOrder) {
				logger.info("[" + uuid + "] 处理剩下的批量委托");
				e.setFunctionCode(TranCode.BATCH_ORDER);
				this.handleTran(e, e, 1);
				if (e.getCode() != MEvent.OK) {
					e.put("file.manipulate.record.fail.count", e.getInt("file.manipulate.record.fail.count") + 1);
					logger.error(String.format("uuid[%s] %d-%d 批量委托 failed, %d: %s", uuid, e.getFunctionCode(),
							e.get("guid"), e.getCode(), e.getDesc()));
				} else {
					final int batchNum = (int) e.children.stream().filter(val -> val.getFunctionCode() == TranCode.BATCH_ORDER).count();
					e.put("file.manipulate.record.succ.count",
							e.getInt("file.manipulate.record.succ.count") + batchNum);
				}
			}
			if (hasSingleAdvice) {
				// One pool task per instruction. The tasks update the shared counters while
				// holding the parent event's monitor.
				final CountDownLatch cdl = new CountDownLatch(insList.size());
				// Each single instruction runs in its own pool task, unlike the fast kinds, which
				// are sent as lists.
				logger.info("多线程下单笔指令开始,size" + insList.size());
				for (final MEvent inse : insList) {
					this.fixedPool.execute(() -> {
						try {
							this.handleTran(e, inse, 1);
							synchronized (e) {
								if (inse.getCode() != MEvent.OK) {
									logger.info("[" + uuid + "] code: " + inse.getCode() + ", error：" + inse.getDesc());
									// The get-then-put here runs under the parent's monitor so
									// concurrent tasks do not lose updates.
									e.put("file.manipulate.record.fail.count",
											e.getInt("file.manipulate.record.fail.count") + 1);
								} else {
									e.put("file.manipulate.record.succ.count",
											e.getInt("file.manipulate.record.succ.count") + 1);
								}
							}
						} catch (final Exception ee) {
							logger.error("多线程下指令单出错", ee);
						} finally {
							cdl.countDown();
						}
					});
				}
				// After at most 60 seconds processing moves on, even if some single-instruction
				// tasks have not counted down.
				cdl.await(60 * 1000, TimeUnit.MILLISECONDS);
			}
			if (hasFastSingleAdvice) {
				logger.info("多线程下极速指令开始,size" + fastInsList.size());
				// Fast instructions use the same 30-per-list grouping and a latch per list as the
				// lightning group, and they also leave the counters unchanged.
				final List<List<MEvent>> pageList = ListUtils.split(fastInsList, 30);
				final CountDownLatch cdl = new CountDownLatch(pageList.size());
				for (final List<MEvent> inse : pageList) {
					this.fixedPool.execute(() -> {
						try {
							fastIns(e, inse);
						} catch (MException | Exception ee) {
							logger.error("多线程下极速指令单出错", ee);
						} finally {
							cdl.countDown();
						}
					});
				}
				cdl.await(60 * 1000, TimeUnit.MILLISECONDS);
				logger.info("下达极速指令完成~~~~~~~~~~~~~");
			}
			if (hasFastCancelIns) {// 多线程批量
				logger.info("多线程撤销极速指令开始,size" + fastCancelInsList.size());
				final List<List<MEvent>> pageList = new ArrayList<List<MEvent>>();
				// The page count is a ceiling division by 100: 250 cancels give (249)/100+1 = 3
				// pages, covering 0-100, 100-200 and 200-250. The list cannot be empty here,
				// because the flag is set only when an item is added.
				final int size = (fastCancelInsList.size() - 1) / 100 + 1;
				for (int j = 0; j < size; j++) {
					final int fromIndex = j * 100;
					final int toIndex = (j + 1) * 100 > fastCancelInsList.size() ? fastCancelInsList.size()
							: (j + 1) * 100;
					System.err.println(fromIndex + "|" + toIndex);
					// subList returns views of fastCancelInsList; that list is not changed after
					// the loop, so the views stay valid while tasks read them.
					pageList.add(fastCancelInsList.subList(fromIndex, toIndex));
				}
				final CountDownLatch cdl = new CountDownLatch(pageList.size());
				for (final List<MEvent> inse : pageList) {
					this.fixedPool.execute(() -> {
						try {
							cancelIns(e, inse);
						} catch (final Exception ee) {
							logger.error("多线程撤销极速指令单出错", ee);
						} finally {
							cdl.countDown();
						}
					});
				}
				cdl.await(60 * 1000, TimeUnit.MILLISECONDS);
				logger.info("撤销极速指令处理完成~~~~~~~~~~~~~");
			}
			// Unlike the other batch blocks, a successful basket call adds only 1 to the success
			// count, however many basket children there were.
			if (hasBasketAdvice) {
				logger.info("[" + uuid + "] 处理剩下的批量委托");
				e.setFunctionCode(TranCode.BASKET_ADVICE);
				this.handleTran(e, e, 1);
				if (e.getCode() != MEvent.OK) {
					e.put("file.manipulate.record.fail.count", e.getInt("file.manipulate.record.fail.count") + 1);
					logger.error(String.format("uuid[%s] %d-%d 批量委托 failed, %d: %s", uuid, e.getFunctionCode(),
							e.get("guid"), e.getCode(), e.getDesc()));
				} else {
					e.put("file.manipulate.record.succ.count", e.getInt("file.manipulate.record.succ.count") + 1);
				}
			}
			// Margin order-list batch: same failure-plus-one and success-per-child counting, over
			// BATCH_ENTRUST_MARGIN children.
			if (hasBatchEntrustMargin) { // 券商普通融资融券订单列表接口
				logger.info("[" + uuid + "] 处理剩下的批量委托");
				e.setFunctionCode(TranCode.BATCH_ENTRUST_MARGIN);
				this.handleTran(e, e, 1);
				if (e.getCode() != MEvent.OK) {
					e.put("file.manipulate.record.fail.count", e.getInt("file.manipulate.record.fail.count") + 1);
					logger.error(String.format("uuid[%s] %d-%d 批量委托 failed, %d: %s", uuid, e.getFunctionCode(),
							e.get("guid"), e.getCode(), e.getDesc()));
				} else {
					final int batchNum = (int) e.children.stream().filter(val -> val.getFunctionCode() == TranCode.BATCH_ENTRUST_MARGIN).count();
					e.put("file.manipulate.record.succ.count",
							e.getInt("file.manipulate.record.succ.count") + batchNum);
				}
			}
			// Margin batch cancel follows the same pattern, counting
			// MARGIN_BATCH_CANCEL_BY_BATCH_NO children.
			if (hasBatchCancelEntrustMargin) { // 券商普通融资融券批量撤单
				logger.info("[" + uuid + "] 处理剩下的批量委托");
				e.setFunctionCode(TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO);
				this.handleTran(e, e, 1);
				if (e.getCode() != MEvent.OK) {
					e.put("file.manipulate.record.fail.count", e.getInt("file.manipulate.record.fail.count") + 1);
					logger.error(String.format("uuid[%s] %d-%d 批量委托 failed, %d: %s", uuid, e.getFunctionCode(),
							e.get("guid"), e.getCode(), e.getDesc()));
				} else {
					final int batchNum = (int) e.children.stream().filter(val -> val.getFunctionCode() == TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO).count();
					e.put("file.manipulate.record.succ.count",
							e.getInt("file.manipulate.record.succ.count") + batchNum);
				}
			}
			// The parent is marked OK once all groups have finished, whatever code the batch calls
			// left on it; per-item outcomes are only in the two counters.
			e.setOK();
			this.es.sendEvent("file/pack/request/csv", e);
			logger.info(String.format("uuid[%s]从极速柜台处理下单完成， 请求失败[%d], 请求成功[%d]", uuid,
					e.getInt("file.manipulate.record.fail.count"), e.getInt("file.manipulate.record.succ.count")));
		} catch (final Exception ex2) {
			logger.error("[" + uuid + "]", ex2);
			e.clearResponse();
			e.setCode(999981);
		}
	}

	/**
	 * Logs the parent's uuid, function code and guid plus the page size, then hands the whole page
	 * together with the parent to the fast-cancel API in one call.
	 */
	private void cancelIns(final MEvent e, final List<MEvent> inse) {
		final String uuid = e.getStr("file.manipulate.record.uuid");
		final int funcNo = e.getFunctionCode();
		final int order_guid = e.getInt("guid");
		LoggerUtils.asyncLogger("[" + uuid + "] 根据功能号，处理撤销极速指令, tran_guid[" + order_guid + "] funcNo:" + funcNo + ", event :"
				+ e.entrySet() + ",本包大小" + inse.size());
		this.api.topSpeedInstructionCancel(e, inse);
	}

	/**
	 * Same logging as cancelIns, then one newFastInstruction call per page; an MException thrown
	 * there reaches the pool task's catch.
	 */
	private void fastIns(final MEvent e, final List<MEvent> inse) throws MException {
		final String uuid = e.getStr("file.manipulate.record.uuid");
		final int funcNo = e.getFunctionCode();
		final int order_guid = e.getInt("guid");
		LoggerUtils.asyncLogger("[" + uuid + "] 根据功能号，处理第极速指令下单, tran_guid[" + order_guid + "] funcNo:" + funcNo + ", event :"
				+ e.entrySet() + ",本包大小" + inse.size());
		this.api.newFastInstruction(e, inse);
	}

	/**
	 * Same as fastIns, but it sends the page through the lightning instruction API.
	 */
	private void lightingIns(final MEvent e, final List<MEvent> inse) throws MException {
		final String uuid = e.getStr("file.manipulate.record.uuid");
		final int funcNo = e.getFunctionCode();
		final int order_guid = e.getInt("guid");
		LoggerUtils.asyncLogger("[" + uuid + "] 根据功能号，处理第极速指令下单, tran_guid[" + order_guid + "] funcNo:" + funcNo + ", event :"
				+ e.entrySet() + ",本包大小" + inse.size());
		this.api.lightingInstruction(e, inse);
	}

	/**
	 * @param parent 总事件
	 * @param e      子事件
	 * @param index  子事件在总事件中的编号
	 */
	public void handleTran(final MEvent parent, final MEvent e, final int index) {
		// For a single child the uuid was copied in by onFile; in batch calls e is the parent,
		// which carries the uuid itself.
		final String uuid = e.getStr("file.manipulate.record.uuid");
		final int funcNo = e.getFunctionCode();
		// The start time feeds the elapsed-time log at the end; the default case returns before
		// that log.
		final long start = System.currentTimeMillis();
		final int order_guid = e.getInt("guid");
		logger.info("[" + uuid + "] 根据功能号，处理第[" + index + "]下单, tran_guid[" + order_guid + "] funcNo:" + funcNo + ", event :"
				+ e.entrySet());
		// For several cases the Exception catch comes before MException, so MException cannot be a
		// subtype of Exception here. On the order, cancel and transfer cases both branches set the
		// failure code, so a plain Exception counts as a failure too.
		switch (funcNo) {
		// The finally step copies the child's fund account to the parent whether the margin order
		// succeeded or failed.
		case TranCode.SINGLE_ENTRUST_MARGIN: // 提交融资融券股票单笔委托
			try {
				this.apiNew.newOrderSingle(e);
			} catch (final Exception ex) {
				e.setCode(999981);
				logger.error("620001下单失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
				// The MException branch posts a separate event that holds only the error
				// description to the message log, not the child itself.
				final MEvent event = new MEvent();
				event.setDesc(ex.getDesc());
				this.es.postEvent(MxTopic.MESSAGE_LOG, event);
			} finally {
				parent.put(MxDict.FUND_ACCOUNT, e.get(MxDict.FUND_ACCOUNT));
			}
			break;
		case TranCode.SINGLE_ENTRUST_CANCEL_MARGIN: // 撤销融资融券股票单笔委托
			try {
				this.apiNew.cancelOrderSingle(e);
			} catch (final Exception ex) {
				e.setCode(999981);
				logger.error("620001下单失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
				final MEvent event = new MEvent();
				event.setDesc(ex.getDesc());
				this.es.postEvent(MxTopic.MESSAGE_LOG, event);
			} finally {
				parent.put(MxDict.FUND_ACCOUNT, e.get(MxDict.FUND_ACCOUNT));
			}
			break;
		// No fund account is copied for the margin order list, because here e is the parent
		// itself.
		case TranCode.BATCH_ENTRUST_MARGIN: // 券商普通融资融券订单列表接口
			try {
				this.apiNew.newOrderList(e);
			} catch (final Exception ex) {
				e.setCode(999981);
				logger.error("620001下单失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
				final MEvent event = new MEvent();
				event.setDesc(ex.getDesc());
				this.es.postEvent(MxTopic.MESSAGE_LOG, event);
			}
			break;
		case TranCode.MARGIN_TRANSFER: // 融资融券还款还券
			try {
				this.transApi.MarginTransfer(e);
			} catch (final Exception ex) {
				e.setCode(999981);
				logger.error("620050还款还券失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
				final MEvent event = new MEvent();
				event.setDesc(ex.getDesc());
				this.es.postEvent(MxTopic.MESSAGE_LOG, event);
			}
			break;
		case TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO: // 券商普通融资融券批量撤单
			try {
				this.apiNew.batchCancelByBatchNo(e);
			} catch (final Exception ex) {
				e.setCode(999981);
				logger.error("620050还款还券失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
				final MEvent event = new MEvent();
				event.setDesc(ex.getDesc());
				this.es.postEvent(MxTopic.MESSAGE_LOG, event);
			}
			break;
		case TranCode.MARGIN_TRANSFER_CANCEL: // 融资融券还款还券撤单
			try {
				this.transApi.CancelMarginVoucherPayOff(e);
			} catch (final Exception ex) {
				e.setCode(999981);
				logger.error("620050还款还券撤单失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
				final MEvent event = new MEvent();
				event.setDesc(ex.getDesc());
				this.es.postEvent(MxTopic.MESSAGE_LOG, event);
			}
			break;
		case TranCode.INSTRUCTION_REVOKE:
			try {
				// The code is preset to -1, so if the call throws, the catch leaves the child
				// counted as a failure; a success code can only come from the call itself.
				e.setCode(-1);
				this.instructionCancel(e); // 指令撤销
			} catch (final Exception ex) {
				logger.error("600013指令撤销失败：", ex);
			}
			break;
		case TranCode.LIGHTING_INSTRUCTION_REVOKE: // 普通极速指令撤单
			try {
				e.setCode(-1);
				this.api.lightingInstructionCancel(e);
			} catch (final Exception ex) {
				logger.error("620009指令撤销失败：", ex);
			}
			break;
		case TranCode.CUR_DAY_INSTRUCTION_QUERY: // 指令查询
			try {
				e.setCode(-1);
				// The query result is written into the parent by the file handler; setOK is
				// reached only if both the query and the build return normally.
				fileHander.buildInstructionQuery(isnMng.query(), e, parent);
				e.setOK();
			} catch (final Exception ex) {
				logger.error("500004成交查询失败：", ex);
			} catch (final MException ex) {
				logger.error("500004成交查询失败：", ex);
				e.setDesc(ex.getDesc());
			}
			break;
		case TranCode.BATCH_CANCEL_BY_BATCH_NO: // 批量撤单
			try {
				e.setCode(-1);
				this.batchCancelByBatchNo(e);
			} catch (final Exception ex) {
				logger.error("620022撤单失败：", ex);
			}
			break;
		case 620001: // 下单
			try {
				// The finally step copies the fund account to the parent on both success and
				// failure of the order call.
				this.api.newOrderSingle(e);
			} catch (final Exception ex) {
				e.setCode(999981);
				logger.error("620001下单失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
			} finally {
				parent.put(MxDict.FUND_ACCOUNT, e.get(MxDict.FUND_ACCOUNT));
			}
			break;
		case TranCode.SINGLE_ENTRUST_CANCEL: // 撤单
			try {
				this.api.cancelOrderSingle(e);
				// For a cancel the fund account reaches the parent only when the call returns
				// normally, because the copy sits inside the try block.
				parent.put(MxDict.FUND_ACCOUNT, e.get(MxDict.FUND_ACCOUNT));
			} catch (final Exception ex) {
				e.setCode(999981);
				logger.error("620001下单失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
			}
			break;
		case TranCode.BATCH_ENTRUST: // 批量委托
			try {
				e.setCode(-1);
				this.batchEntrust(e);
			} catch (final Exception ex) {
				// Here the Exception branch uses getMessage for the description, while the
				// MException branch uses getDesc.
				e.setDesc(ex.getMessage());
				e.setCode(999981);
				logger.error("620002批量下单失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
			}
			break;
		case TranCode.BATCH_ORDER: // 批量委托
			try {
				e.setCode(-1);
				this.batchOrder(e);
			} catch (final Exception ex) {
				e.setDesc(ex.getMessage());
				e.setCode(999981);
				logger.error("620003批量委托下单失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
			}
			break;
		case TranCode.SINGLE_ADVICE: // 下指令
			try {
				e.setCode(-1);
				this.api.newInstruction(e);
			} catch (final Exception ex) {
				logger.error("620001下达指令失败：", ex);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
				// For an instruction the child event itself is posted to the message log, with its
				// description and code already set.
				this.es.postEvent(MxTopic.MESSAGE_LOG, e);
			} finally {
				// Single instructions run in concurrent pool tasks, so the write to the shared
				// parent is made under the parent's monitor.
				synchronized (parent) {
					parent.put(MxDict.FUND_ACCOUNT, e.get(MxDict.FUND_ACCOUNT));
				}
			}
			break;
		case TranCode.BASKET_ADVICE: // 篮子指令
			try {
				e.setCode(-1);
				this.basketAdvice(e);
			} catch (final Exception ex) {
				e.setDesc(ex.getMessage());
				e.setCode(999981);
				logger.error("620005批量下指令失败：", ex);
				// Basket runs pass the parent as e, so the parent itself is posted to the message
				// log on either kind of failure.
				this.es.postEvent(MxTopic.MESSAGE_LOG, e);
			} catch (final MException ex) {
				e.setDesc(ex.getDesc());
				e.setCode(999981);
				logger.error("620005MException批量下指令失败：", ex);
				this.es.postEvent(MxTopic.MESSAGE_LOG, e);
			}
			break;
		case TranCode.CAPITAL_INFO_QUERY: // 查询资金账号
			try {
				// Query cases give e.clone() to both the API and the builder and never set e's
				// code here, so onFile counts the child by whatever code it already carries.
				final MEvent event = e.clone();
				this.fileHander.buildAccountQuery(this.accountApi.queryAccounts(event), event, parent);
			} catch (final Exception ex) {
				logger.error("630002查询资金账号失败：", ex);
			}
			break;
		case TranCode.ACC_POSITION_QUERY: // 查询持仓
			try {
				final MEvent event = e.clone();
				fileHander.buildPositionQuery(posApi.queryPositions(event), event, parent);
			} catch (final Exception ex) {
				logger.error("630004持仓查询失败：", ex);
			} catch (final MException ex) {
				logger.error("630004持仓查询失败：", ex);
			}
			break;
		case TranCode.CUR_DAY_ENTRUST_QUERY: // 查询委托
			try {
				final MEvent event = e.clone();
				fileHander.buildOrderQuery(orderApi.queryOrders(event), event, parent);
			} catch (final Exception ex) {
				logger.error("630005委托查询失败：", ex);
			}
			break;
		case TranCode.TRADER_DEAL_QUERY: // 查询成交
			try {
				final MEvent event = e.clone();
				fileHander.buildDealQuery(dealApi.queryDeals(event), event, parent);
			} catch (final Exception ex) {
				logger.error("500004成交查询失败：", ex);
			}
			break;
		case TranCode.TRANSFER_QUERY: // 查询投组划转
			try {
				final MEvent event = e.clone();
				// This query's single catch takes both MException and Exception together.
				fileHander.buildTransferQuery(this.transferApi.queryTransfer(event), event, parent);
			} catch (MException | Exception ex) {
				logger.error("630002查询投组划转失败：", ex);
			}
			break;
			
		case TranCode.MARGIN_CAPITAL_INFO_QUERY: // 查询资金账号
			try {
				final MEvent event = e.clone();
				// The margin capital query and the margin rate query send the same balance sheet
				// request but use different builders on its result.
				fileHander.buildMarginAccountQuery(this.balanceSheetApi.GetBalanceSheetReq(event), event, parent);
			} catch (final Exception ex) {
				logger.error("630002查询融资融券资金账号失败：", ex);
			}
			break;
		case TranCode.MARGIN_POSITION_QUERY: // 查询持仓
			try {
				final MEvent event = e.clone();
				fileHander.buildMarginPositionQuery(marginPositionApi.getExtPositionList(event), event, parent);
			} catch (final Exception ex) {
				logger.error("640004融资融券持仓查询失败：", ex);
			}
			break;
		case TranCode.MARGIN_ENTRUST_QUERY: // 查询委托
			try {
				final MEvent event = e.clone();
				fileHander.buildMarginOrderQuery(marginOrderApi.getOrderList(event), event, parent);
			} catch (final Exception ex) {
				logger.error("640005融资融券委托查询失败：", ex);
			}
			break;
		case TranCode.MARGIN_DEAL_QUERY: // 查询成交
			try {
				final MEvent event = e.clone();
				fileHander.buildMarginDealQuery(marginDealApi.GetExecutionsList(event), event, parent);
			} catch (final Exception ex) {
				logger.error("640006融资融券成交查询失败：", ex);
			}
			break;
		case TranCode.PLEDGE_SECURITY_QUERY: // 查询担保证券
			try {
				final MEvent event = e.clone();
				fileHander.buildPledgeSecurityQuery(pledgeSecurityApi.getPledgeList(event), event, parent);
			} catch (final Exception ex) {
				logger.error("640007担保证券查询失败：", ex);
			}
			break;
		case TranCode.UNDERLYING_SECURITY_QUERY: // 查询标的证券
			try {
				final MEvent event = e.clone();
				fileHander.buildUnderlyingSecurityQuery(underlyingSecurityApi.getUnderlyingSecurityList(event), event,
						parent);
			} catch (final Exception ex) {
				logger.error("640008标的证券查询失败：", ex);
			}
			break;
		case TranCode.CONTRACT_QUERY: // 查询合约
			try {
				final MEvent event = e.clone();
				fileHander.buildContractQuery(contractApi.getContractList(event), event, parent);
			} catch (final Exception ex) {
				logger.error("640008合约查询失败：", ex);
			}
			break;
		case TranCode.MARGIN_RATE_QUERY: // 查询融资融券年利率
			try {
				final MEvent event = e.clone();
				fileHander.buildMarginRateQuery(this.balanceSheetApi.GetBalanceSheetReq(event), event, parent);
			} catch (final Exception ex) {
				logger.error("630002查询融资融券年利率失败：", ex);
			}
			break;
		default:
			// Unknown function codes are only logged; the child's code is left unchanged and no
			// timing line is written.
			logger.error("[" + uuid + "]" + funcNo + " 不识别");
			return;
		}
		final long end = System.currentTimeMillis();
		// The elapsed time is measured in wall-clock milliseconds from System.currentTimeMillis.
		logger.info("[" + uuid + "] tran_guid[" + String.valueOf(e.getInt("guid")) + "], req time consuming:"
				+ String.valueOf(end - start));
	}

	/**
	 * 篮子指令
	 */
	private void basketAdvice(final MEvent e) throws Exception, MException {
		// Delegates straight to TradeApi; whatever it throws goes to the basket case's catch
		// blocks in handleTran.
		this.api.basketAdvice(e);
	}

	/**
	 * 指令撤销
	 */
	private void instructionCancel(final MEvent e) {
		// Declares no checked exceptions, so the revoke case in handleTran catches only Exception.
		this.api.instructionCancel(e);
	}

	/**
	 * 批量撤单
	 */
	private void batchCancelByBatchNo(final MEvent e) throws Exception {
		// Plain delegation; the batch cancel case presets -1 before this call.
		this.api.batchCancelByBatchNo(e);
	}

	/**
	 * 批量委托
	 */
	private void batchEntrust(final MEvent event) throws Exception, MException {
		// Delegates batch entrust to TradeApi with the parent event.
		this.api.batchEntrust(event);
	}

	/**
	 * 批量委托下单
	 */
	private void batchOrder(final MEvent event) throws Exception, MException {
		// Delegates batch order to TradeApi with the parent event; failures set 999981 in
		// handleTran.
		this.api.batchOrder(event);
	}
}
