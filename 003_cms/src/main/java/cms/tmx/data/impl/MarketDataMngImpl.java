/*
 * Keeps one shared MarketItem per RefItem in a concurrent map, creates entries on demand, and asks
 * the market API to subscribe or query them in batches of COUNT. Every subscribe reply, query
 * reply and pushed message goes through onMarketItemPush, which updates the stored item and, for
 * pushes only, any separately created items with the same market and code. Subscriptions run on
 * the injected executor, while queries run on the esQ pool and the caller waits on a latch for up
 * to 30 seconds. The heartbeat methods compare the server's epoch string with the last one seen;
 * on a change or status 100 they set needUpdate and call subAll, which resubscribes every entry
 * flagged for resubscription. init must run after injection so that pushes on the API's topic
 * reach this class.
 */
package cms.tmx.data.impl;

import cms.tmx.api.data.IMarketApi;
import cms.tmx.api.data.IRefItem;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMarketData;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.app.IndexInfo;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarketDataMngImpl extends MxModel implements IMarketDataMng {
	private static final Logger logger = LogManager.getLogger(MarketDataMngImpl.class);
	/**
	 * The single cache of items keyed by RefItem; createItem(RefItem) adds to it, and this class
	 * never removes entries.
	 */
	private Map<RefItem, MarketItem> mapInfo = new ConcurrentHashMap<RefItem, MarketItem>();

	@Inject
	private MEventService es;

	@Inject
	private RefDataMngImpl refMng;

	@Inject
	private IMarketApi marketApi;

	@Inject
	private ExecutorService exe;
	
	@Inject
	private ScheduledExecutorService ses;
	
	/**
	 * Set once any FUT item is requested through getItems, getItem or dyeSyc, and never reset;
	 * checkFutureEpoch resubscribes only while it is true.
	 */
	private boolean containsFutSub = false;

	@Inject
	@Named(MxDict.FIXED_MISE_POOL)
	protected ExecutorService esQ;

	/**
	 * Weak references let items from createItem(int) be garbage collected; updateCreatedItems
	 * skips references that have been cleared.
	 */
	private ObservableList<WeakReference<MarketItem>> listCreated = FxUtils.newList();

	private static final String SPEC = "spec";
	
	/**
	 * Batch size for each sub or query call to the market API.
	 */
	private static final int COUNT = 50;


	@PostConstruct
	public void init() {
		// Pushed messages are handled with isPush true, so they also refresh lastUpdateTime and
		// reach created items.
		es.subscribe(marketApi.getItemPushTopic(), event -> onMarketItemPush(event, true));
	}

	@Override
	public Map<RefItem, MarketItem> getMap() {
		return mapInfo;
	}

	@Override
	public synchronized MarketItem createItem(int gears) {
		MarketItem item = new MarketItem(gears);
		listCreated.add(new WeakReference<MarketItem>(item));
		return item;
	}

	/**
	 * FUT types get 5 gears and every other type gets 10; CTP items whose product is TS, TF or T
	 * are marked as market making. The new item is stored in mapInfo under the given RefItem.
	 */
	private synchronized MarketItem createItem(RefItem item) {
		int gears = item.getType().equals("FUT") ? 5 : 10;
		MarketItem marketItem = new MarketItem(gears);
		marketItem.setRefItem(item);
		
		if (item instanceof CtpRefItem) {
			CtpRefItem it = CtpRefItem.class.cast(item);
			if (StringUtils.belongto(it.getProductId(), new String[] {"TS", "TF", "T"})) {
				marketItem.setMarketMaking(true);
			}
		}
		
		mapInfo.put(item, marketItem);
		return marketItem;
	}

	@Override
	public Collection<MarketItem> getItems(List<RefItem> listItem) {
		return getItems(listItem, false);
	}

	@Override
	public synchronized Collection<MarketItem> getItems(List<RefItem> listItem, boolean unsub) {
		Collection<MarketItem> listMarket = new LinkedList<MarketItem>();
		List<RefItem> listSub = new LinkedList<RefItem>();
		for (RefItem item : listItem) {
			if (!checkRefItem(item)) {
				continue;
			}
			MarketItem mktItem = mapInfo.get(item);
			if (mktItem == null) {
				mktItem = createItem(item);
			}
			mktItem.setReSub(true);
			if(!containsFutSub && "FUT".equals(item.getType())) {
				containsFutSub = true;
			}
			if(!unsub) {
				mktItem.setCanUnsub(unsub);
			}
			if (!mktItem.isSubd()) {
				listSub.add(item);
			}
			listMarket.add(mktItem);
		}
		if (!listSub.isEmpty()) {
			
			// Subscribing runs on the executor, so this synchronized method does not wait on the
			// network calls.
			exe.execute(() -> subMarketItems(listSub, null));
		}
		return listMarket;
	}

	@Override
	synchronized public MarketItem getItem(RefItem item) {
		if (!checkRefItem(item)) {
			return null;
		}
		MarketItem mktItem = mapInfo.get(item);
		if (mktItem == null) {
			mktItem = createItem(item);
		}
		mktItem.setReSub(true);
		if(!containsFutSub && "FUT".equals(item.getType())) {
			containsFutSub = true;
		}
		if (mktItem.notUpdatedForLongTime() || !mktItem.isSubd()) {
			List<RefItem> listSub = new LinkedList<RefItem>();
			listSub.add(item);
			exe.execute(() -> subMarketItems(listSub, null));
		}
		return mktItem;
	}

	/**
	 * The HashSet drops duplicate refs and loses their order. Results are handled with isPush
	 * false, so they update stored items but leave lastUpdateTime and created items untouched.
	 */
	private void queryMarketItems(List<RefItem> queryItems, Gears gears) {
		HashSet<RefItem> itemSet = new HashSet<RefItem>(queryItems);
		List<RefItem> items = new ArrayList<RefItem>(itemSet);
		// one latch count per batch of COUNT items
		int count = ((items.size() / COUNT) + (((items.size() % COUNT) > 0) ? 1 : 0));
		CountDownLatch latch = new CountDownLatch(count);
		int size = items.size();
		int start = 0;
		int end = 0;
		do {
			end += COUNT;
			end = end < size ? end : size;
			final List<IRefItem> list = new LinkedList<IRefItem>();
			list.addAll(items.subList(start, end));
			// Each batch counts down in finally, so a failed query still releases the latch.
			esQ.execute(() -> {
				try {
					MEvent event = new MEvent();
					event.setObj(marketApi.query(list, gears));
					event.put(SPEC, "spec");
					onMarketItemPush(event, false);
				} catch (MException e) {
					logger.error(e, e);
				} finally {
					latch.countDown();
				}
			});
			start = end;
		} while (end != size);

		try {
			// The result of await is ignored, so after 30 seconds this returns even if some
			// batches are still running.
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.error(e);
		}

	}

	@Override
	public void subMarketItems(List<RefItem> items, Gears gears) {
		try {
			int start, end, size;
			start = end = 0;
			size = items.size();
			do {
				end += COUNT;
				end = end < size ? end : size;
				final List<IRefItem> list = new LinkedList<IRefItem>();
				list.addAll(items.subList(start, end));
				MEvent event = new MEvent();
				event.setObj(marketApi.sub(list));
				// The sub reply is handled as a push, so it fills the stored items right away.
				onMarketItemPush(event, true);
				// Items are marked subscribed only after the sub call returns, so a failed call
				// leaves isSubd false.
				list.forEach(ref -> {
					if(getInfo(ref)!=null) {
						getInfo(ref).subd();
					}
				});
				start = end;
			} while (end != size);
		} catch (MException e) {
			logger.error(e, e);
		}
	}

	private void onMarketItemPush(MEvent event, boolean isPush) {
		PMarketData.MarketDataResponse response = event.getObj(PMarketData.MarketDataResponse.class);
		if (logger.isDebugEnabled() && isPush) {
			logger.debug(new StringBuilder("PMarketData.MarketDataResponse:").append(event.getId()).append(" ").append(response).toString());
		}
		List<PMarketData.MarketDataSnapshot> list = response.getMdSnapshotList();
		// A reply with status 40001 posts its reason on MARKET_NO_MESSAGE and none of its
		// snapshots are applied.
		if (response.getStatus().getStatus() == 40001) {
			System.out.println(response.getStatus().getReason());
			MEvent e = new MEvent();
			e.put("reason", response.getStatus().getReason());
			es.postEvent(MxTopic.MARKET_NO_MESSAGE, e);
			return;
		}

		for (PMarketData.MarketDataSnapshot snap : list) {
			// Index snapshots become an INDEX_MARKET event; the stored item, looked up by a
			// RefItem with only code and market set, gets only its timestamp refreshed.
			if (snap.getIsIndexData() == 1) {
				updateIndexInfo(snap);
				RefItem ref = new RefItem();
				ref.setCode(snap.getInstrument().getSecurityId());
				ref.setMarket(snap.getInstrument().getMarket());
				MarketItem mkt = mapInfo.get(ref);
				if (mkt != null) {
					mkt.setLastUpdateTime(System.currentTimeMillis());
				}
				continue;
			}
			String market = snap.getInstrument().getMarket();
			String code = snap.getInstrument().getSecurityId();

			boolean isHkwolunQuota = MarketItem.checkQuotaUpdate(snap);
			if (isHkwolunQuota) {
				continue;
			}
			// Snapshots update only items already in mapInfo; a ref unknown to refMng is skipped,
			// and no item is created here.
			RefItem refItem = this.refMng.getItem(market, code);
			if (refItem == null) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("[market]: no ref item ").append(code).toString());
				}
				continue;
			}
			// A PLEDGE ref is replaced by the BOND ref with the same market and code, and that is
			// the key used in mapInfo.
			if (refItem.getType().equals("PLEDGE")) {
				refItem = this.refMng.getItem("BOND", market, code);
				if (refItem == null) {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("[market]: no ref item ").append(code).toString());
					}
					continue;
				}
			}
			MarketItem item = mapInfo.get(refItem);
			if (item != null) {
				item.update(snap, isPush);
				// Only pushes refresh lastUpdateTime, so query replies never make
				// queryNewPriceIn5Seconds skip an item.
				if (isPush) {
					item.setLastUpdateTime(System.currentTimeMillis());
				}
			}
			if (isPush) {
				updateCreatedItems(snap);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("[market manager] item updated: ").append(event.getId()).append(" ").append(code).toString());
			}
		}
	}

	/**
	 * Applies the snapshot only when the item's ref matches its market and code, and does so via
	 * Platform.runLater so the change happens on the FX thread.
	 */
	private void updateCreateItem(PMarketData.MarketDataSnapshot snap, MarketItem item) {
		RefItem refItem = item.getRefItem();

		if (!checkRefItem(refItem)) {
			return;
		}

		String market = snap.getInstrument().getMarket();
		String code = snap.getInstrument().getSecurityId();

		if (refItem.getMarket().equals(market) && refItem.getCode().equals(code)) {
			Platform.runLater(() -> {
				item.update(snap);
			});

		}

	}

	private void updateCreatedItems(PMarketData.MarketDataSnapshot snap) {
		List<WeakReference<MarketItem>> refs;
		// Copies under the same lock as createItem(int), so iterating does not race with new
		// additions.
		synchronized (this) {
			refs = new ArrayList<WeakReference<MarketItem>>(listCreated);
		}
		for (WeakReference<MarketItem> ref : refs) {
			MarketItem item = ref.get();
			if (item == null) {
				continue;
			}
			updateCreateItem(snap, item);
		}
	}

	/**
	 * Each index snapshot makes a new IndexInfo that is posted as an event; nothing is stored
	 * here.
	 */
	private synchronized void updateIndexInfo(PMarketData.MarketDataSnapshot snap) {
		IndexInfo info = new IndexInfo();
		info.update(snap);
		MEvent event = new MEvent();
		event.setObj(info);
		es.postEvent(MxTopic.INDEX_MARKET, event);
	}

	@Override
	public void dye(MarketItem item) {
		MarketItem old = getItem(item.getRefItem());
		item.update(old);
		if (item.getRefItem() != null && item.isValidRef()) {
			item.setClear(false);
		}
		item.changed();
	}

	/**
	 * Rejects a null ref or one with an empty market or code.
	 */
	private boolean checkRefItem(RefItem item) {

		if (item == null || item.getMarket().isEmpty() || item.getCode().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * On an API failure this returns false and leaves the stored epoch unchanged.
	 */
	public boolean doHeartBeat() {
		try {
			checkEpoch(marketApi.heartbeatReq());
			logger.debug("market heartbeat ok");
			return true;
		} catch (MException e) {
			logger.error("market heartbeat faild", e);
			return false;
		}
	}

	public boolean doFutureHeartBeat() {
		try {
			checkFutureEpoch(marketApi.heartbeatFutureReq());
			logger.debug("market heartbeat ok");
			return true;
		} catch (MException e) {
			logger.error("market heartbeat faild", e);
			return false;
		}
	}

	private String epoch = "";
	private String epochFuture = "";

	/**
	 * The first call adopts the server epoch: from "" with server "A", the field becomes A and
	 * nothing is resubscribed unless the status is 100. A later "B" is logged, stored and triggers
	 * subAll.
	 */
	private void checkEpoch(PBase.OpStatus status) {
		String epoch = status.getData();
		if (this.epoch.isEmpty()) {
			this.epoch = epoch;
		}
		if ((status.getStatus() == 100) || !(this.epoch.equals(epoch))) {
			logger.info(new StringBuilder("ccs heart beat status :").append(status.getStatus()).append(",epoch:").append(this.epoch).toString());
			this.epoch = epoch;
			needUpdate = true;
			subAll();
		}
	}

	/**
	 * The new future epoch is always stored, but subAll runs only after a FUT item has been
	 * requested.
	 */
	private void checkFutureEpoch(PBase.OpStatus status) {
		String epochFuture = status.getData();
		if (this.epochFuture.isEmpty()) {
			this.epochFuture = epochFuture;
		}
		if ((status.getStatus() == 100) || !(this.epochFuture.equals(epochFuture))) {
			logger.info(new StringBuilder("ctp heart beat status :").append(status.getStatus()).append(",epochFuture:").append(this.epochFuture).toString());
			this.epochFuture = epochFuture;
			if(containsFutSub) {
				needUpdate = true;
				subAll();
			}
		}
	}

	@Override
	public void query(List<RefItem> listItem, Gears gears) {
		logger.info("queryNewPrice");
		List<RefItem> listQuery = new LinkedList<RefItem>();
		for (RefItem item : listItem) {
			if (!checkRefItem(item)) {
				continue;
			}
			MarketItem mktItem = mapInfo.get(item);
			if (mktItem == null) {
				mktItem = createItem(item);
			}
			listQuery.add(item);
		}
		if (!listQuery.isEmpty()) {
			queryMarketItems(listQuery, gears);
		}

	}
	
	/**
	 * Set by the heartbeat checks just before subAll; subAll clears it after scheduling the
	 * resubscribe.
	 */
	private boolean needUpdate = false;

	/**
	 * Collects every entry with reSub set, which is every item requested through getItems, getItem
	 * or dyeSyc, and subscribes them again on the executor.
	 */
	synchronized private void subAll() {
		if (needUpdate) {
			List<RefItem> listSub = new LinkedList<RefItem>();
			for (Map.Entry<RefItem, MarketItem> entry : mapInfo.entrySet()) {
				MarketItem mktItem = entry.getValue();
				if (mktItem.isReSub()) {
					listSub.add(entry.getKey());
				}
			}
			if (!listSub.isEmpty()) {
				exe.execute(() -> subMarketItems(listSub, null));
			}
			needUpdate = false;
		}
	}

	@Override
	public MarketItem getInfo(IRefItem ref) {
		return this.mapInfo.get(ref);
	}

	public static void main(String[] args) {
	}

	@Override
	public void queryMarket(MarketItem mktItem) {
		if (!mktItem.isValidRef()) {
			return;
		}
		Gears gears = new Gears();
		for (int i = 0; i < mktItem.getGears(); i++) {
			gears.getBuys().add(i + 1);
			gears.getSells().add(i + 1);
		}
		LinkedList<RefItem> refItems = new LinkedList<RefItem>();
		refItems.add(mktItem.getRefItem());
		query(refItems, gears);
	}

	@Override
	public void refreshMarket(MarketItem mktItem) {
		if (!mktItem.isValidRef()) {
			return;
		}
		Gears gears = new Gears();
		for (int i = 0; i < mktItem.getGears(); i++) {
			gears.getBuys().add(i + 1);
			gears.getSells().add(i + 1);
		}
		LinkedList<RefItem> refItems = new LinkedList<RefItem>();
		refItems.add(mktItem.getRefItem());
		query(refItems, gears);
		MarketItem marketItem = mapInfo.get(mktItem.getRefItem());
		mktItem.update(marketItem);
	}

	@Override
	public void refreshMarketWithoutQuery(MarketItem mktItem) {
		MarketItem marketItem = mapInfo.get(mktItem.getRefItem());
		if (marketItem != null) {
			mktItem.update(marketItem);
		}

	}

	private void marketDataMock() {
		for (String ref : refList) {
			String code = ref.split("_")[0];
			String market = ref.split("_")[1];
			MEvent event = new MEvent();
			PMarketData.MarketDataResponse.Builder mb = PMarketData.MarketDataResponse.newBuilder();
			PMarketData.MarketDataSnapshot.Builder mdb = PMarketData.MarketDataSnapshot.newBuilder();
			PComponent.Instrument.Builder pib = PComponent.Instrument.newBuilder();
			pib.setMarket(market);
			pib.setSecurityId(code);
			mdb.setInstrument(pib.build());
			PMarketData.MDFullGrp.Builder pmb = PMarketData.MDFullGrp.newBuilder();
			SimpleDateFormat sdf = new SimpleDateFormat("ssSSS");
			for (int i = 0; i < 5; i++) {
				PMarketData.MDEntry.Builder pmeb1 = PMarketData.MDEntry.newBuilder();
				pmeb1.setMdPriceLevel(i);
				pmeb1.setMdEntryPx(new BigDecimal(sdf.format(new Date())).intValue() * 10);
				pmeb1.setMdEntrySize((int) (Math.random() * 10000));
				pmeb1.setMdEntryType(1);
				PMarketData.MDEntry.Builder pmeb2 = PMarketData.MDEntry.newBuilder();
				pmeb2.setMdPriceLevel(i);
				pmeb2.setMdEntryPx(new BigDecimal(sdf.format(new Date())).intValue() * 10);
				pmeb2.setMdEntrySize((int) (Math.random() * 10000));
				pmeb2.setMdEntryType(0);
				pmb.addMdEntry(pmeb1.build());
				pmb.addMdEntry(pmeb2.build());
			}
			mdb.setMdFullGrp(pmb.build());

			PMarketData.PriceUnit.Builder pb = PMarketData.PriceUnit.newBuilder();
			pb.setRisePx(new BigDecimal(sdf.format(new Date())).doubleValue() / 1000 + 2);
			pb.setFallPx(new BigDecimal(sdf.format(new Date())).doubleValue() / 1000 - 2);
			pb.setOpenPx(new BigDecimal(sdf.format(new Date())).doubleValue() / 1000 - 2);
			pb.setClosePx(new BigDecimal(sdf.format(new Date())).doubleValue() / 1000 - 2);
			pb.setHighestPx(new BigDecimal(sdf.format(new Date())).doubleValue() / 1000 + 1);
			pb.setLowestPx(new BigDecimal(sdf.format(new Date())).doubleValue() / 1000 - 1);
			pb.setLastPx(new BigDecimal(sdf.format(new Date())).doubleValue() / 1000);
			mdb.setPriceUnit(pb.build());
			mb.addMdSnapshot(mdb.build());

			event.setObj(mb.build());
			onMarketItemPush(event, true);
		}
	}

	private static List<String> refList = new ArrayList<String>() {
		{
			add("000001_XSHE");
			add("000002_XSHE");
			add("000004_XSHE");
			add("000005_XSHE");
			add("000006_XSHE");
			add("000007_XSHE");
			add("000008_XSHE");
			add("000009_XSHE");
			add("000010_XSHE");
			add("600000_XSHG");
			add("600001_XSHG");
			add("600002_XSHG");
			add("600003_XSHG");
			add("600004_XSHG");
			add("600005_XSHG");
			add("600006_XSHG");
			add("600007_XSHG");
			add("600008_XSHG");
			add("600009_XSHG");
			add("600010_XSHG");
			add("600011_XSHG");
			add("600999_XSHG");
			add("TF2003_CCFX");
			add("TF1906_CCFX");
			add("T2003_CCFX");
			add("TT2003_CCFX");
			add("TS1912_CCFX");
			add("TS1909_CCFX");
			add("T1906_CCFX");
		}
	};

	@Override
	public void queryNewPriceIn5Seconds(List<RefItem> listItem, Gears gears) {
		logger.info("queryNewPriceIn5Seconds");
		List<RefItem> listQuery = new LinkedList<RefItem>();
		for (RefItem item : listItem) {
			if (!checkRefItem(item)) {
				continue;
			}
			MarketItem mktItem = mapInfo.get(item);
			if (mktItem == null) {
				mktItem = createItem(item);
			} else if (System.currentTimeMillis() - mktItem.getLastUpdateTime() < 5000) {
				System.err.println(new StringBuilder(String.valueOf(item.getCode())).append(" 5秒内更新过").toString());
				continue;
			}
			listQuery.add(item);
		}
		if (!listQuery.isEmpty()) {
			queryMarketItems(listQuery, gears);
		}
	}

	@Override
	public void dyeSyc(MarketItem item) {
		if (!checkRefItem(item.getRefItem())) {
			return;
		}
		MarketItem old = mapInfo.get(item.getRefItem());
		if (old == null) {
			old = createItem(item.getRefItem());
		}
		old.setReSub(true);
		if(!containsFutSub && "FUT".equals(item.getRefItem().getType())) {
			containsFutSub = true;
		}
		if (!old.isSubd()) {
			List<RefItem> listSub = new LinkedList<RefItem>();
			listSub.add(item.getRefItem());
			subMarketItems(listSub, null);
		}
		item.update(old);
		if (item.getRefItem() != null && item.isValidRef()) {
			item.setClear(false);
		}
		item.changed();
		
	}

}
