/*
 * Keeps an in-memory cache of security reference items, loaded from the security service and
 * grouped under a derived type key. loadRefData starts thirteen loader tasks on the injected
 * executor. Each loader fetches info objects for one or more markets, wraps each one in a RefItem
 * subclass and passes it to addItem, which files it under a type bucket and a market-plus-code
 * key. A countdown property tracks the running tasks, and the done property flips whenever that
 * countdown reaches zero. Lookups read the same concurrent maps that loaders may still be writing.
 */
package cms.tmx.data.http;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.data.XBond;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.http.data.FundInfo;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.security.api.SecurityServiceImpl;
import cms.tmx.http.security.dto.BondInfo;
import cms.tmx.http.security.dto.ForwardInfo;
import cms.tmx.http.security.dto.FutureInfo;
import cms.tmx.http.security.dto.PledgeInfo;
import cms.tmx.http.security.dto.RepoInfo;
import cms.tmx.http.security.dto.StockInfo;
import cms.tmx.http.security.dto.XBondInfo;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.StringUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class RefDataMng extends MxModel {
	private static final Logger logger = LogManager.getLogger(RefDataMng.class);
	@Inject
	private SecurityServiceImpl securityApi;
	@Inject
	private ExecutorService exe;
	@Inject
	private MEventService es;
	@Inject
	private MConfService cs;
	/**
	 * Outer key is the type string built in addItem; inner key is "market,code". Both levels are
	 * concurrent because several pool threads write at once.
	 */
	private Map<String, Map<String, RefItem>> mapItem = new ConcurrentHashMap<>();
	/**
	 * Maps a code to the type of the item most recently stored with that code. It is keyed by code
	 * alone, so a later item with the same code under another type replaces the entry.
	 */
	private Map<String, String> codeTypeMap = new ConcurrentHashMap<>(1024);
	private BooleanProperty done = new SimpleBooleanProperty(false);
	/**
	 * Starts at -1 rather than 0, so the zero check in the listener cannot match before the first
	 * load.
	 */
	private IntegerProperty count = new SimpleIntegerProperty(-1);
	public static boolean NEW_SECURITY;
	private static final String DELIMITER = ",";
	private static final String STOCKS = "stocks";

	@PostConstruct
	public void init() {
		// Read once from config with a default of false. When it is false, no listener or
		// subscription is registered, so nothing here triggers loadRefData.
		NEW_SECURITY = cs.getValueAsBool("load.new.security.data", false);
		if (!NEW_SECURITY) {
			return;
		}
		// Toggles done instead of setting it to true, so every finished batch produces a visible
		// change: false to true after the first batch, true to false after the second. The
		// listener runs on whichever pool thread made the last decrement.
		count.addListener(ob -> {
			if (count.get() == 0) {
				setDone(!isDone());
			}
		});
		// Each reload event starts a full reload. Existing entries are overwritten in place; no
		// bucket is cleared first.
		es.subscribe(MxTopic.AUTO_RELOAD_REFDATA, (MEvent event) -> loadRefData());
	}

	public void loadRefData() {
		// Must equal the number of tasks submitted below. If a task is added without raising this
		// value, the count reaches zero early; if one is removed, it never reaches zero.
		count.set(13);
		exe.execute(() -> {
			try {
				getStocks();
			} finally {
				// Decrements in finally so that an unchecked exception escaping a loader still
				// counts down. MException is caught inside each loader.
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getNewStocks();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getHkwoluns();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getBonds();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getIssues();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getPledges();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getRepos();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getXRepos();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getXBonds();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getFixeds();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getForwards();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getFunds();
			} finally {
				decreaseCount();
			}
		});
		exe.execute(() -> {
			try {
				getFutures();
			} finally {
				decreaseCount();
			}
		});
	}

	/**
	 * Not among the tasks in loadRefData; runs synchronously on the caller's thread.
	 */
	public void getInstruments() {
		logger.info("load ref infos start");
		try {
			List<StockInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getInstrument("XSHG", STOCKS));
			listInfo.addAll(securityApi.getInstrument("XSHE", STOCKS));
			listInfo.forEach((info) -> {
				RefItem item = new RefItem();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref infos done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref infos faild", e);
		}
	}

	public void getStocks() {
		logger.info("load ref stocks start");
		try {
			// Both markets are fetched before any item is built. An MException from either call
			// skips the whole forEach, so a failure on the second market also drops the first
			// market's results. The other loaders follow the same pattern.
			List<StockInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getStocks("XSHG"));
			listInfo.addAll(securityApi.getStocks("XSHE"));
			listInfo.forEach((info) -> {
				RefItem item = new RefItem();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref stocks done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref stocks faild", e);
		}
	}

	public void getHkwoluns() {
		logger.info("load ref hkwoluns start");
		try {
			List<StockInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getStocks("SHSC"));
			listInfo.addAll(securityApi.getStocks("SZSC"));
			listInfo.forEach((info) -> {
				RefItem item = new RefItem();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref hkwoluns done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref hkwoluns faild", e);
		}
	}

	public void getBonds() {
		logger.info("load ref bonds start");
		try {
			List<BondInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getBonds("XSHG"));
			listInfo.addAll(securityApi.getBonds("XSHE"));
			listInfo.forEach((info) -> {
				RefItem item = new RefItem();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref bonds done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref bonds faild", e);
		}
	}

	public void getXBonds() {
		logger.info("load ref xbonds start");
		try {
			List<XBondInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getXBonds("XCFE"));
			listInfo.forEach((info) -> {
				RefItem item = new XBond();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref xbonds done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref xbonds faild", e);
		}
	}

	public void getForwards() {
		logger.info("load ref forwards start");
		try {
			List<ForwardInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getForwards("XCFE"));
			listInfo.forEach((info) -> {
				RefItem item = new StdBondForward();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref forwards done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref forwards faild", e);
		}
	}

	public void getXRepos() {
		logger.info("load ref xrepos start");
		try {
			List<RepoInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getRepos("XCFE"));
			listInfo.forEach((info) -> {
				// Only repos whose params are present and whose repo type is 1 are cached; all
				// others are skipped.
				if (info.getParams() != null && info.getParams().getRepoType() == 1) {
					RefItem item = new RepoRefItem();
					item.update(info);
					addItem(item);
				}
			});
			logger.info(new StringBuilder("load ref xrepos done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref xrepos faild", e);
		}
	}

	public void getFunds() {
		logger.info("load ref funds start");
		try {
			List<FundInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getFunds("XSHG"));
			listInfo.addAll(securityApi.getFunds("XSHE"));
			listInfo.forEach((info) -> {
				RefItem item = new RefItem();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref funds done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref funds faild", e);
		}
	}

	public void getIssues() {
		logger.info("load ref issues start");
		try {
			List<IssueInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getIssues("XSHG"));
			listInfo.addAll(securityApi.getIssues("XSHE"));
			listInfo.forEach((info) -> {
				// The sub-type label is written onto the incoming info before update is called.
				// This label is the only difference between these items and those from
				// getNewStocks, which builds the same ConvertibleBond class with another label.
				info.getSecurity().getInstrument().setSecuritySubType("可转债申购");
				RefItem item = new ConvertibleBond();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref issues done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref issues faild", e);
		}
	}

	public void getPledges() {
		logger.info("load ref pledges start");
		try {
			List<PledgeInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getPledges("XSHG"));
			listInfo.addAll(securityApi.getPledges("XSHE"));
			listInfo.forEach((info) -> {
				// Fully qualified because the imported DTO PledgeInfo has the same simple name.
				RefItem item = new cms.tmx.entity.trade.PledgeInfo();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref pledges done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref pledges faild", e);
		}
	}

	public void getNewStocks() {
		logger.info("load ref newStocks start");
		try {
			List<IssueInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getNewStocks("XSHG"));
			listInfo.addAll(securityApi.getNewStocks("XSHE"));
			listInfo.forEach((info) -> {
				info.getSecurity().getInstrument().setSecuritySubType("新股申购");
				RefItem item = new ConvertibleBond();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref newStocks done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref newStocks faild", e);
		}
	}

	public void getRepos() {
		logger.info("load ref repos start");
		try {
			List<RepoInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getRepos("XSHG"));
			listInfo.addAll(securityApi.getRepos("XSHE"));
			listInfo.forEach((info) -> {
				RefItem item = new RepoRefItem();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref repos done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref repos faild", e);
		}
	}

	public void getFixeds() {
		logger.info("load ref fixeds start");
		try {
			List<BondInfo> listInfo = new LinkedList<>();
			// Unlike the other loaders, this fetch takes no market argument.
			listInfo.addAll(securityApi.getFixed());
			listInfo.forEach((info) -> {
				RefItem item = new RefItem();
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref fixeds done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref fixeds faild", e);
		}
	}

	public void getFutures() {
		logger.info("load ref futures start");
		try {
			List<FutureInfo> listInfo = new LinkedList<>();
			listInfo.addAll(securityApi.getFutures("SGEX"));
			listInfo.addAll(securityApi.getFutures("CCFX"));//中金所
			listInfo.forEach((info) -> {
				RefItem item = new CtpRefItem();//CTP合约信息
				item.update(info);
				addItem(item);
			});
			logger.info(new StringBuilder("load ref futures done:").append(listInfo.size()).toString());
		} catch (MException e) {
			logger.error("load ref futures faild", e);
		}
	}

	private void addItem(RefItem item) {
		// Starts empty so the error log can still be built if getType throws.
		String type = "";
		try {
			type = item.getType();//证券属性
			// The first matching branch wins. For example, type "REPO" with market "XCFE" gives
			// "REPOXCFE", and an item on SHSC with sub-type XcfeXBond gets only the sub-type
			// suffix. Items matching no branch keep their plain type.
			if ("XcfeXBond".equals(item.getSubSecurityType())) {
				type += item.getSubSecurityType();//证券属性+子类型
			} else if (("SHSC".equals(item.getMarket())) || ("SZSC".equals(item.getMarket()))) {//SHSC或SZSC：证券属性+市场
				type += item.getMarket();
			} else if ("FIXED".equals(item.getSubSecurityType())) {//FIXED：证券属性+子类型
				type += item.getSubSecurityType();
			} else if ("SGEX".equals(item.getMarket())) {//SGEX：证券属性+市场
				type += item.getMarket();
			} else if (("REPO".equals(item.getType())) && ("XCFE".equals(item.getMarket()))) {//XCFE的回购：证券属性+市场
				type += item.getMarket();
			}
			codeTypeMap.put(item.getCode(), type);//证券编码与证券属性的映射
			// The bucket for a new type is created on first use as a concurrent map, since other
			// loaders may add to it at the same time.
			Map<String, RefItem> map = mapItem.computeIfAbsent(type, k -> {
				return new ConcurrentHashMap<>();
			});

			// Market XSHE with code 123 gives the key "XSHE,123".
			String key = String.join(DELIMITER, item.getMarket(), item.getCode());//关键字：市场+证券编码
			RefItem old = map.put(key, item);//同一市场下的同一证券属性下的同一个证券编码所对应的证券信息
			if (old != null) {
				// When an HK wolun entry is replaced, the new item inherits the old scale and
				// price unit, so values set on the old item survive a reload.
				if (old.isHkWolun()) {
					item.setScale(old.getScale());
					item.setPriceUnit(old.getPriceUnit());
				}
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("添加").append(item.getCode()).append(type).append("出错").toString(), e);
		}
	}

	/**
	 * 根据证券编码和市场取证券信息 如果这个函数被调用，可能需要先仔细确认一下，有没有证券编码一样的证券
	 */
	@Deprecated
	public RefItem getItem(String market, String code) {
		RefItem item = null;
		// Fast path through codeTypeMap. Because that map is keyed by code only, it may name the
		// bucket of a different item with the same code, which leads to a miss here.
		String cacheType = codeTypeMap.get(code);
		String keyName = String.join(DELIMITER, market, code);
		if (!StringUtils.isEmpty(cacheType)) {
			if (mapItem.get(cacheType) != null) {
				item = mapItem.get(cacheType).get(keyName);
			}
		}
		if (item != null) {
			return item;
		}
		// The fallback scans every bucket and returns the first match in ConcurrentHashMap
		// iteration order, which is unspecified. If the same market and code exist in two buckets,
		// either may come back. mapItem.get(key) is non-null because no code here removes buckets.
		Set<String> keys = mapItem.keySet();
		for (String key : keys) {
			item = mapItem.get(key).get(keyName);
			if (item != null) {
				break;
			}

		}
		return item;
	}

	/**
	 * Exact lookup: returns null when the type has no bucket or the key is absent.
	 */
	public RefItem getItem(String type, String market, String code) {
		Map<String, RefItem> map = mapItem.get(type);
		if (map == null) {
			return null;
		}
		String subKey = String.join(DELIMITER, market, code);
		return map.get(subKey);
	}

	public Collection<RefItem> getItems(String... types) {
		Collection<RefItem> c = new LinkedList<>();
		for (String type : types) {
			// An unknown type gets an empty bucket as a side effect. The result is a separate list
			// built at call time; a repeated type argument adds its items twice, and no arguments
			// give an empty list. Values read while loaders run may miss items still being added.
			Map<String, RefItem> map = mapItem.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
			c.addAll(map.values());
		}

		return c;
	}

	public final BooleanProperty doneProperty() {
		return done;
	}

	public final boolean isDone() {
		return doneProperty().get();
	}

	public final void setDone(boolean done) {
		doneProperty().set(done);
	}

	public final IntegerProperty countProperty() {
		return count;
	}

	public final int getCount() {
		return countProperty().get();
	}

	public final void setCount(int count) {
		countProperty().set(count);
	}

	/**
	 * Synchronized so that concurrent decrements from pool threads do not lose updates. The set
	 * call fires the count listener on this thread while the lock is held.
	 */
	private synchronized void decreaseCount() {
		count.set(count.get() - 1);
	}

}
