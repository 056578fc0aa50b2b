/*
 * Registers the data managers in the Eclipse context at startup and drives their loading from
 * application events. init subscribes the handlers, registers each manager under its interface,
 * publishes the per-user suggestion map in the core event, and then reports that loading is done.
 * Before login, the suggestion map is filled from a JSON file, and reference, new-reference and
 * issue data load on the executor. After login the Hkwolun manager starts. A server notice with a
 * new reference version triggers a delayed reload, and on exit the map is written back to the same
 * file.
 */
package cms.tmx.data.impl;

import cms.tmx.core.MAddon;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.data.http.RefDataMng;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StoreRefItem;
import cms.tmx.entity.notice.RefDataReport;

import cmx.tmx.data.IContractService;
import cmx.tmx.data.IIssueMng;
import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.INewMarketDataMng;
import cmx.tmx.data.INewRefMng;
import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class DataAddon extends MAddon {

	@Inject
	private ExecutorService exe;
	@Inject
	private MEventService es;
	@Inject
	private IEclipseContext ctxt;
	@Inject
	private MarketDataMngImpl marketMng;
	@Inject
	private RefDataMngImpl refMng;
	@Inject
	private RefDataMng refMngNew;
	@Inject
	private NewRefMngImpl newRefMng;
	@Inject
	private IssueMngImpl issueMngImpl;
	@Inject
	private IndexMarketMng indexMng;
	@Inject
	private NewMarketDataMngImpl mktMng;
	@Inject
	private ContractServiceImpl contractService;
	@Inject
	private HeartBeatMng hbMng;
	@Inject
	private MConfService cs;
	@Inject @Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	@Inject
	private HkwolunDataMng hkMng;

	/**
	 * Set by checkFileIsNew, which both the load path and the save path call first, so it points
	 * at the current user's file whenever it is used.
	 */
	private File commonSuggestionsfile;
	
	/**
	 * Lists of suggested RefItems, one per key; this same instance is placed into eCore, so edits
	 * made through that shared reference are the ones onExit saves.
	 */
	private Map<String, List<RefItem>> userCommonSuggesstionsMap = new HashMap<>();
	
	private Gson gson = new Gson();

	@PostConstruct
	public void init() {
		es.subscribe(MxTopic.STAGE_PRE_LOGIN, event -> preLogin());
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> autoReLoadRefData(event));
		es.subscribe(MxTopic.SUB_INDEX_MARKET, event -> subIndexMarket());
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> hkMng.init());

		es.subscribe(MxTopic.ON_EXIT, event -> onExit());

		// Registering under the interface types lets other components look up IMarketDataMng and
		// the rest and receive these shared instances.
		ctxt.set(IMarketDataMng.class, marketMng);
		ctxt.set(IRefDataMng.class, refMng);
		ctxt.set(INewRefMng.class, newRefMng);
		ctxt.set(IndexMarketMng.class, indexMng);
		ctxt.set(INewMarketDataMng.class, mktMng);
		ctxt.set(IContractService.class, contractService);
		ctxt.set(IIssueMng.class, issueMngImpl);

		// Copies the market.show.all setting into a static flag on MarketItem, which is false when
		// the setting is absent.
		MarketItem.showAll = cs.getValueAsBool("market.show.all", false);
		
		eCore.put("common_use_refitem_map", userCommonSuggesstionsMap);
		super.loadDone();
	}

	private void autoReLoadRefData(MEvent event) {
		Object obj = event.getObj();
		if (obj instanceof RefDataReport) {
			RefDataReport report = RefDataReport.class.cast(obj);
			String newV = report.getReport().getUpdateVersion();
			String oldV = refMng.getVersion();
			// An unchanged version stops here, so repeated notices for the same version cause no
			// reload.
			if (oldV.equals(newV))
				return;
			// refresh ref data after a random delay
			exe.execute(() -> {
				try {
					// The sleep lasts 0 to 179,999 ms because nextInt excludes its bound; for
					// example, a draw of 42000 delays the reload by 42 seconds.
					int range = 180 * 1000;
					Thread.sleep(new Random().nextInt(range));
				} catch (InterruptedException e) {
					// An interrupted sleep is printed and the reload still runs.
					e.printStackTrace();
				}
				logger.info(new StringBuilder("ref data version update:").append(oldV).append(" -> ").append(newV).toString());
				// NEW_SECURITY selects which reference manager reloads; only one of the two runs.
				if (RefDataMng.NEW_SECURITY)
					refMngNew.loadRefData();
				else
					refMng.autoReLoad();
			});
		}
	}

	private void subIndexMarket() {
		indexMng.subIndexMarkets();
	}

	private void preLogin() {
		// Runs on the calling thread before the executor task is queued, so the suggestion map is
		// filled before this method returns, while the data loads finish later.
		initCommonRefItemSuggestions();
		exe.execute(() -> {
			if (RefDataMng.NEW_SECURITY)
				refMngNew.loadRefData();
			else
				refMng.onLogin();
			// These two loads run after the ref data load in the same task, so they start only
			// once it has completed.
			newRefMng.loadNewRefData();
			issueMngImpl.loadIssues();
		});

	}
	
	private void initCommonRefItemSuggestions() {
		checkFileIsNew();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(commonSuggestionsfile),
					"utf-8"));
			// Only the first line is read; onExit writes the map with Gson's default compact
			// output, which fits on a single line.
			String data = bufferedReader.readLine();
			Type type = new TypeToken<Map<String, List<StoreRefItem>>>() {
			}.getType();
			Map<String, List<StoreRefItem>> storeMap = gson.fromJson(data, type);
			for (Map.Entry<String, List<StoreRefItem>> item : storeMap.entrySet()) {
				List<RefItem> refItems = new ArrayList<>();
				for (StoreRefItem storeRef : item.getValue()) {
					RefItem refItem = new RefItem();
					refItem.update(storeRef);
					refItems.add(refItem);
				}
				userCommonSuggesstionsMap.put(item.getKey(), refItems);
			}
			// Guarantees the common_use_ccstrade key exists even when the file held other keys but
			// not this one.
			if (!userCommonSuggesstionsMap.containsKey("common_use_ccstrade"))
				userCommonSuggesstionsMap.put("common_use_ccstrade", new ArrayList<>());
			logger.info("常用代码记录成功");
		} catch (Exception e) {
			logger.error("初始化用户常用代码失败", e);
			// Any failure, such as an empty file or content that does not parse into the expected
			// map, still leaves common_use_ccstrade mapped to an empty list.
			userCommonSuggesstionsMap.put("common_use_ccstrade", new ArrayList<>());
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					logger.error("关闭常用股票记录文件读取流出错", e);
				}
			}
		}
	}
	
	private void checkFileIsNew() {
		String userId = eCore.getStr(MxDict.USER_ID);
		String postId = eCore.getStr("post_id");
		String baseDir =System.getProperty("user.dir");
		// Resolves to user.dir/data/userId/postId/suggestion, so each user and post pair has its
		// own file; for example, user u1 with post p2 uses data/u1/p2/suggestion.
		Path savePath = Paths.get(baseDir, "data",userId,postId,"suggestion");
		commonSuggestionsfile = savePath.toFile();
		File parentFile = commonSuggestionsfile.getParentFile();
		// Missing directories are created before the file, so createNewFile does not fail on an
		// absent parent.
		if (!parentFile.exists())
			parentFile.mkdirs();
		if (!commonSuggestionsfile.exists()) {
			try {
				commonSuggestionsfile.createNewFile();
			} catch (IOException e) {
				logger.error("创建常用股票记录文件出错", e);
			}
		}
	}
	
	private void onExit() {
		checkFileIsNew();
		BufferedWriter bufferedWriter = null;
		try {
			// FileOutputStream truncates the file, so the new JSON replaces the old content
			// instead of being appended to it.
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(commonSuggestionsfile), "utf-8"));
			Map<String, List<StoreRefItem>> storeMap = new HashMap<>();
			for (Map.Entry<String, List<RefItem>> item : userCommonSuggesstionsMap.entrySet()) {
				List<StoreRefItem> stores = new ArrayList<>();
				for (RefItem ref : item.getValue()) {
					StoreRefItem storeRefItem = new StoreRefItem(ref);
					stores.add(storeRefItem);
				}
				storeMap.put(item.getKey(), stores);
			}
			String data = gson.toJson(storeMap);
			bufferedWriter.write(data);
			logger.info("记录用户常用股票完成");
		} catch (Exception e) {
			logger.error("记录用户常用股票出错", e);
		}finally {
			if(bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
