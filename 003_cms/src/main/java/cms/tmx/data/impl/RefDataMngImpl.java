/*
 * Keeps reference-data items in memory, indexed first by a derived type and then by "market,code",
 * and loads them from several sources in order of preference. A configured static file server is
 * tried first, and only when its version string has changed. Next comes a local serialized cache
 * whose name matches the server refdata version, then any local ".rd" file. Finally eleven API
 * queries run in parallel on the injected executor. The shared count tracks how many queries are
 * still running; its listener writes the cache, or falls back to an old file, and raises done when
 * all queries succeeded. When RefDataMng.NEW_SECURITY is set, lookups and the done flag follow the
 * injected RefDataMng instead.
 */
package cms.tmx.data.impl;

import cms.tmx.api.data.IRefApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.http.RefDataMng;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;

import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class RefDataMngImpl extends MxModel implements IRefDataMng {

  private static final Logger logger = LogManager.getLogger(RefDataMngImpl.class);

  /**
   * Joins market and code into the inner map key, so market "XCFE" with code "123" becomes
   * "XCFE,123".
   */
  private static final String DELIMITER = ",";

  /**
   * Prefix that marks a cache file as completely written; onLogin only reads files carrying it.
   */
  private static final String DONE_FLAG = "done_";

  private BooleanProperty done;

  /**
   * Written by the executor's query tasks and read by the count listener and the file loaders on
   * other threads, so it is volatile.
   */
  private volatile boolean bRefreshed;

  @Inject
  private MConfService ms;

  @Inject
  private HttpClientService httpClient;

  @Inject
  private ExecutorService exe;

  @Inject
  private IRefApi refApi;

  private HkwolunDataMng hkMng;

  /**
   * Outer key is the derived type built in addItem; inner key is "market,code". Both levels are
   * concurrent maps because the parallel query tasks insert at the same time.
   */
  private Map<String, Map<String, RefItem>> mapItem;

  /**
   * Server refdata version; it names the cache file, and autoReLoad compares against it.
   */
  private String version;

  /**
   * Collects the raw items returned by the server queries so that cacheRefData can write them to
   * disk once all queries finish; it is cleared after each use.
   */
  private List<PRefData.SecListItem> listProto;

  /**
   * Guards the appends to listProto made by concurrently running query tasks.
   */
  private ReentrantLock lockProto;

  @Inject
  private MEventService es;

  @Inject
  @Named("base.path")
  private String pathBase;

  @Inject
  private RefDataMng refDataMng;

  /**
   * Maps each code to the type it was last stored under, giving getItem(market, code) a direct
   * lookup before it falls back to scanning every type.
   */
  private Map<String, String> codeTypeMap;

  private IntegerProperty count;

  /**
   * Last version string read from the static file server.
   */
  private String ngVersion;

  public RefDataMngImpl() {
    done = new SimpleBooleanProperty(false);
    bRefreshed = false;
    mapItem = new ConcurrentHashMap<>();
    version = "";
    listProto = new LinkedList<>();
    lockProto = new ReentrantLock();
    codeTypeMap = new ConcurrentHashMap<>(1024);
    // Starts at -1 so that "no query batch started" is distinct from 0, which means a batch has
    // finished.
    count = new SimpleIntegerProperty(-1);
    ngVersion = "";
  }

  @PostConstruct
  public void init() {
    // In the new-security mode no queries are issued here; each change of the delegate's done flag
    // flips this one, so listeners on this done see a change every time.
    if (RefDataMng.NEW_SECURITY) {
      refDataMng.doneProperty().addListener(ob -> {
        changed();
        setDone(!isDone());
      });
    } else {
      count.addListener(ob -> {
        // Reaching 0 means all eleven query tasks have decremented. The cache step runs on the
        // executor so that it does not block the thread doing the last decrement.
        if (count.get() == 0) {
          exe.execute(() -> cacheRefData());
        }
        // Done is raised here only when no task cleared bRefreshed. When a task failed,
        // cacheRefData instead loads an old local file and raises done itself.
        if (count.get() == 0 && bRefreshed) {
          setDone(true);
        }
      });
      es.subscribe(MxTopic.AUTO_RELOAD_REFDATA, event -> autoReLoad());
    }
  }

  public void onLogin() {
    // 优先从服务器静态文件服务器获取
    if (!StringUtils.isEmpty(ms.getValue("ref.data.server")) && checkNgVersion()) {
      try {
        long begin = System.currentTimeMillis();
        loadRefDataFromNginx();
        logger.error(new StringBuilder("load ref data from nginx takes:").append(System.currentTimeMillis() - begin).toString());
        return;
      } catch (Exception | MException e) {
        logger.error("从nginx加载静态文件出错", e);
      }
    }

    // An empty version, meaning the lookup failed, skips the cache file and goes straight to the
    // local-file and server paths.
    version = getRefDataVersion();
    logger.info(new StringBuilder("server refdata version = ").append(version)
      .toString());

    // read cache file if version match
    if (!version.isEmpty()) {
      String name = RefDataMngImpl.getRefCacheFileName(version);
      // Only a file with the done_ prefix is read; cacheRefData adds that prefix only after the
      // write has completed.
      File file = Paths.get(pathBase, "data", new StringBuilder(DONE_FLAG).append(name).toString()).toFile();
      if (file.exists()) {
        logger.info("load refdata in local file");
        String fullName = file.getAbsolutePath();
        try {
          Object obj = readObject(fullName);
          listProto = (List<PRefData.SecListItem>) obj;

          // update
          if (!listProto.isEmpty()) {
            loadRefData(listProto);
            setDone(true);
            // The list is cleared after loading so that a later cacheRefData does not write these
            // items out again.
            listProto.clear();
            changed();
            return;
          }
        } catch (Exception e) {
          logger.error(new StringBuilder("read ref cache failed: ")
            .append(fullName).toString(), e);
        }
      }
    }

    // update from local data
    try {
      // If the versioned cache is missing or empty, any local .rd file fills the maps first. The
      // server queries still run afterwards and overwrite matching keys.
      getRefFromLocalFile();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // get ref data from server
    loadRefData();
  }

  private void loadRefDataFromNginx() throws MException, Exception {
    // The file name is appended directly to the configured value, so that value must end with a
    // path separator.
    Response resp = httpClient.download(new StringBuilder(String.valueOf(ms.getValue("ref.data.server"))).append("ref-data.rd").toString());
    InputStream inputStream = resp.body().byteStream();
    Object obj = readObjectFromStream(inputStream);
    listProto = (List<PRefData.SecListItem>) obj;

    // update
    if (!listProto.isEmpty()) {
      // An empty list leaves done and the maps untouched.
      loadRefData(listProto);
      setDone(true);
      listProto.clear();
      changed();
    }

  }

  /**
   * 对比服务器和本地的版本，如果不同再更新
   */
  public void autoReLoad() {

    // 优先从服务器静态文件服务器获取
    if (!StringUtils.isEmpty(ms.getValue("ref.data.server")) && checkNgVersion()) {
      try {
        long begin = System.currentTimeMillis();
        loadRefDataFromNginx();
        logger.error(new StringBuilder("load ref data from nginx takes:").append(System.currentTimeMillis() - begin).toString());
        return;
      } catch (Exception | MException e) {
        logger.error("从nginx加载静态文件出错", e);
      }
    }

    logger.info(new StringBuilder("auto reload refdata local ").append(version)
      .toString());
    logger.info(new StringBuilder("auto reload refdata server ")
      .append(getRefDataVersion()).toString());
    if (version.equals(getRefDataVersion()) || "".equals(getRefDataVersion())) {
      return;
    }
    version = getRefDataVersion();
    loadRefData();
  }

  private boolean checkNgVersion() {
    boolean needUpdate = false;
    try {
      // Returns true only when the server reports a non-empty version that differs from ngVersion,
      // for example "v2" against a stored "v1".
      Response res = httpClient.download(new StringBuilder(String.valueOf(ms.getValue("ref.data.server"))).append("ref-version.txt").toString());
      String version = res.body().string();
      if (StringUtils.isEmpty(version)) {
        logger.info("服务器无版本号，无需更新");
        return needUpdate;
      }
      if (version.equals(ngVersion)) {
        logger.info(new StringBuilder("服务器版本与当前版本相同，无需更新，").append(version).toString());
        return needUpdate;
      }
      logger.info(new StringBuilder("静态文件更新ngVersion:").append(ngVersion).append(", server version:").append(version).toString());
      // ngVersion is stored before any download is attempted. A failed load is therefore not
      // retried through this check until the server version changes again.
      ngVersion = version;
    } catch (Exception e) {
      logger.error("静态文件版本号获取失败，无需更新");
      return needUpdate;
    }
    needUpdate = true;
    return needUpdate;
  }

  public void timingRefresh() throws MException, Exception {

    // 优先从服务器静态文件服务器获取
    if (!StringUtils.isEmpty(ms.getValue("ref.data.server"))) {
      // Unlike onLogin and autoReLoad, there is no fallback here; download or read errors
      // propagate to the caller.
      if (!checkNgVersion()) {
        return;
      }
      loadRefDataFromNginx();
    }

  }

  private void cacheRefData() {
    File folder = Paths.get(pathBase, "data").toFile();
    // True means the last query batch started; a failed task resets it, so false means at least
    // one query failed.
    if (bRefreshed) {
      if (version.isEmpty()) {
        return;
      }

      // 1. delete old cache file
      for (File f : folder.listFiles(new FileFilter() {
        @Override public boolean accept(File file) {
          // The filter also matches done_ files, because they end in ".rd" too, so every earlier
          // cache is removed before the new one is written.
          if (file.getName().endsWith(".rd")) {
            return true;
          }
          return false;
        }
      }))
        f.delete();

      // 2. cache file
      try {
        File file = Paths
          .get(pathBase, "data",
            RefDataMngImpl.getRefCacheFileName(version))
          .toFile();
        // The file is written under its plain name first and renamed with the done_ prefix
        // afterwards. A write that fails part-way therefore never produces a file that onLogin
        // would read.
        RefDataMngImpl.writeObject(file.getAbsolutePath(), listProto);
        file.renameTo(Paths
          .get(pathBase, "data",
            new StringBuilder(DONE_FLAG)
              .append(RefDataMngImpl
                .getRefCacheFileName(version))
              .toString())
          .toFile());
      } catch (Exception e) {
        logger.error(
          new StringBuilder("cache ref data failed version: ")
            .append(version).toString(),
          e);
      } finally {
        // Runs whether or not the write succeeded, so the collected items never carry over into
        // the next batch.
        listProto.clear();
      }
    } else {

      // load local cache file after query error
      if (folder == null) {
        logger.error("no data folder");
        return;
      }
      File oldRdFile = null;
      // After a failed batch, the first .rd file the listing returns is loaded, whatever its
      // version.
      File[] files = folder.listFiles(f -> {
        if (f.getName().endsWith(".rd")) return true;
        return false;
      });
      if (files.length != 0)
        oldRdFile = files[0];

      if (oldRdFile != null) {
        String fullName = oldRdFile.getAbsolutePath();
        logger.info(new StringBuilder(
          "load refdata in local file after query error:")
          .append(fullName).toString());
        try {
          Object obj = readObject(fullName);
          listProto = (List<PRefData.SecListItem>) obj;

          if (listProto.isEmpty())
            return;

          loadRefData(listProto);
          setDone(true);
          listProto.clear();
          changed();
        } catch (Exception e) {
          logger.error(
            new StringBuilder(
              "load refdata in local file after query error failed: ")
              .append(fullName).toString(),
            e);
        }
      } else {
        logger.error(
          "load refdata in local file failed: no local file");
      }
    }
  }

  private void getRefFromLocalFile() {
    File folder = Paths.get(pathBase, "data").toFile();
    // Skipped once a server batch has started, so older file data does not overwrite items coming
    // from the server.
    if (bRefreshed) {
      return;
    }
    if (folder == null) {
      logger.error("no data folder");
      return;
    }
    File oldRdFile = null;
    File[] files = folder.listFiles(f -> {
      if (f.getName().endsWith(".rd")) return true;
      return false;
    });
    if (files.length != 0)
      oldRdFile = files[0];

    if (oldRdFile != null) {
      String fullName = oldRdFile.getAbsolutePath();
      logger.info(new StringBuilder(
        "load refdata in local file after login:")
        .append(fullName).toString());
      List<PRefData.SecListItem> listProtoLocal = new LinkedList<>();
      try {
        Object obj = readObject(fullName);
        listProtoLocal = (List<PRefData.SecListItem>) obj;
        if (!listProtoLocal.isEmpty()) {
          Iterator<PRefData.SecListItem> iterator = listProtoLocal.iterator();
          while (iterator.hasNext()) {
            PRefData.SecListItem next = iterator.next();
            // OIS items are removed from the file data before loading; those securities come only
            // from the server queries.
            if ("OIS".equals(next.getInstrument().getSecurityType())) {
              iterator.remove();
            }
          }

          loadRefData(listProtoLocal);
          setDone(true);
          changed();
        }
      } catch (Exception e) {
        logger.error(
          new StringBuilder(
            "load refdata in local file after login: ")
            .append(fullName).toString(),
          e);
      }
    } else {
      logger.error(
        "load refdata in local file failed: no local file");
    }
  }

  private static String getRefCacheFileName(String name) {
    // Spaces become underscores and colons become hyphens, so the version "v1 a:b" gives
    // "v1_a-b.rd".
    return new StringBuilder(String.valueOf(name.replace(' ', '_').replace(':', '-'))).append(".rd").toString();
  }

  /**
   * The read followed by the write is not atomic on its own. The lock stops two tasks that finish
   * together from losing a decrement, which would keep count from ever reaching 0.
   */
  private synchronized void decreaseCount() {
    this.count.set(this.count.get() - 1);
  }

  private void loadRefData() {
    // Set before the tasks start, so that any task failing can clear it before the count listener
    // reads it.
    bRefreshed = true;

    // Must equal the number of tasks submitted below. Setting it also fires the count listener
    // once with a non-zero value, which does nothing.
    count.set(11);

    // ccs
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_ALL, "CCS", "", "");
      // One failed query marks the whole batch as failed, but the items the other tasks loaded
      // stay in the maps.
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // futures
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_ALL, "FUTURES", "", "");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // sbfwd
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_SECTYPE, "IB", "SBFWD", "");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // ctFix
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_SECTYPE, "IB", "CTFixedFloatIRS", "");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // sbfwd deliver
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_SECTYPE, "IB", "SBFWDDELIVER", "");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // bond
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_SECTYPE, "IB", "BOND", "");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // interbank repo (X-Repo)
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_SECTYPE, "IB", "REPO", "");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // ois, sub type 2
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_SECTYPE, "CCS", "OIS", "2");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // ois, sub type 1
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_SECTYPE, "CCS", "OIS", "1");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // pledge
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_SECTYPE, "CCS", "PLEDGE", "");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

    // hk stock
    exe.execute(() -> {
      boolean ret = loadRefData(IRefDataMng.REQ_TYPE_HKWOLUN, "CCS", "HKSTOCK", "");
      if (!ret)
        bRefreshed = false;
      decreaseCount();
    });

  }

  private void loadRefData(List<PRefData.SecListItem> list) {
    for (PRefData.SecListItem item : list) {
      RefItem refItem = RefItemFactory.create(item);
      addItem(refItem);
    }
  }

  @Override
  public boolean loadRefData(int reqType, String market, String secType,
    String subType) {
    // A label used only for logging, for example "1,IB,BOND," when the sub type is empty.
    String symbol = String.format("%d,%s,%s,%s", reqType, market,
      secType, subType);
    logger.info(new StringBuilder("--------load ref data start: ")
      .append(symbol).toString());
    try {
      List<PRefData.SecListItem> list = refApi.loadRefData(reqType, market,
        secType, subType, null);

      // Appends are serialized because listProto is a LinkedList shared by all tasks in the batch.
      lockProto.lock();
      for (PRefData.SecListItem item : list) {
        listProto.add(item);
      }
      lockProto.unlock();

      // Items go into the live maps as soon as each query returns, without waiting for the rest of
      // the batch.
      for (PRefData.SecListItem item : list) {
        RefItem refItem = RefItemFactory.create(item);
        addItem(refItem);
      }

      changed();

      logger.info(new StringBuilder("--------load ref data done: ")
        .append(symbol).append(", size:").append(list.size()).toString());
    } catch (MException e) {
      // 如果失败，以前的缓存文件不删除
      logger.error(
        new StringBuilder("--------load ref data failed: ")
          .append(symbol).toString(),
        e);
      // Only MException is turned into false; in that case nothing from this query reaches
      // listProto or the maps.
      return false;
    }
    return true;
  }

  private void addItem(RefItem item) {

    String type = "";
    try {
      type = item.getType();
      // special
      if ("XcfeXBond".equals(item.getSubSecurityType())) {
        type = new StringBuilder(String.valueOf(type)).append(item.getSubSecurityType()).toString();
      } else if ("SHSC".equals(item.getMarket()) || "SZSC".equals(item.getMarket())
          || "REPO".equals(type) && "XCFE".equals(item.getMarket())) {
        type = new StringBuilder(String.valueOf(type)).append(item.getMarket()).toString();
      }

      // A code seen under two types keeps only the later one, so the fast path in getItem(market,
      // code) can miss and fall back to scanning.
      codeTypeMap.put(item.getCode(), type);

      Map<String, RefItem> map = mapItem.get(type);
      if (map == null) {
        map = new ConcurrentHashMap<>();
        mapItem.put(type, map);
      }

      String key = String.join(DELIMITER, item.getMarket(), item.getCode());

      // A later item with the same type, market and code replaces the earlier one.
      RefItem old = map.put(key, item);

      // 沿用旧港股窝轮的精度和价格单位
      if (old != null && old.isHkWolun()) {
        item.setScale(old.getScale());
        item.setPriceUnit(old.getPriceUnit());
      }
    } catch (Exception e) {
      logger.error(new StringBuilder("添加").append(item.getCode())
        .append(type).append("出错").toString(), e);
    }
  }

  @Override
  @Deprecated
  public RefItem getItem(String market, String code) {
    if (RefDataMng.NEW_SECURITY) {
      return refDataMng.getItem(market, code);
    }
    RefItem item = null;
    // The first lookup uses the type recorded for the code; if nothing is found, every type map is
    // scanned and the first match is returned.
    String cacheType = codeTypeMap.get(code);
    String keyName = String.join(DELIMITER, market, code);
    if (!StringUtils.isEmpty(cacheType) && (mapItem.get(cacheType)) != null) {
      item = mapItem.get(cacheType).get(keyName);
    }
    if (item != null) {
      return item;
    }
    Set<String> keys = mapItem.keySet();
    for (String key : keys) {
      item = mapItem.get(key).get(keyName);
      if (item != null) {
        break;
      }
    }
    return item;
  }

  @Override
  public RefItem getItem(String type, String market, String code) {
    if (RefDataMng.NEW_SECURITY) {
      return refDataMng.getItem(type, market, code);
    }
    Map<String, RefItem> map = mapItem.get(type);
    if (map == null)
      return null;
    String subKey = String.join(DELIMITER, market, code);
    return map.get(subKey);
  }

  @Override
  public Collection<RefItem> getItems(String... types) {
    if (RefDataMng.NEW_SECURITY) {
      Collection<RefItem> cHttp = refDataMng.getItems(types);
      return cHttp;
    }
    Collection<RefItem> c = new LinkedList<>();
    for (String type : types) {
      // Asking for an unknown type creates and stores an empty map for it, so the result is empty
      // rather than an error.
      Map<String, RefItem> map = mapItem.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
      c.addAll(map.values());
    }
    return c;
  }

  private String getRefDataVersion() {
    String version = "";
    try {
      version = refApi.getRefDataVersion();
    } catch (MException e) {
      logger.error("get ref data version failed", e);
    }
    return version;
  }

  private static void writeObject(String fileName, Object obj) throws FileNotFoundException, IOException {
    ObjectOutputStream objOS = new ObjectOutputStream(new FileOutputStream(new File(fileName)));
    objOS.writeObject(obj);
    objOS.close();
  }

  private static Object readObject(String fileName) throws IOException, ClassNotFoundException {
    ObjectInputStream objIS = openObjectStream(new FileInputStream(new File(fileName)));
    Object obj = objIS.readObject();
    objIS.close();
    return obj;
  }

  private static Object readObjectFromStream(InputStream fileStream) throws IOException, ClassNotFoundException {
    ObjectInputStream objIS = openObjectStream(fileStream);
    Object obj = objIS.readObject();
    objIS.close();
    return obj;
  }

  private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
    // Deserialization is restricted: every class named in the stream must pass isAllowedClass, and
    // proxy classes are always refused.
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!isAllowedClass(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "class not allowed in ref data");
        }
        return super.resolveClass(desc);
      }

      @Override
      protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("proxy classes not allowed in ref data");
      }
    };
  }

  /**
   * Array names have their brackets stripped before the check. "[I" reduces to the one-letter
   * primitive code "I" and is accepted, while "[Ljava.lang.String;" reduces to "java.lang.String".
   */
  private static boolean isAllowedClass(String name) {
    String n = name;
    boolean array = false;
    while (n.startsWith("[")) {
      n = n.substring(1);
      array = true;
    }
    if (array) {
      if (n.length() == 1) {
        return true;
      }
      if (n.startsWith("L") && n.endsWith(";")) {
        n = n.substring(1, n.length() - 1);
      }
    }
    int idx = n.lastIndexOf('.');
    String pkg = idx < 0 ? "" : n.substring(0, idx);
    // Only the exact package is compared for java.lang and java.util, so "java.util.concurrent.X"
    // is rejected. Subpackages of com.google.protobuf and cms.tmx are accepted.
    return "java.lang".equals(pkg) || "java.util".equals(pkg)
      || "com.google.protobuf".equals(pkg) || pkg.startsWith("com.google.protobuf.")
      || "cms.tmx".equals(pkg) || pkg.startsWith("cms.tmx.");
  }

  public static void main(String[] args) {

  }

  @Override
  public final BooleanProperty doneProperty() {
    return done;
  }

  public final boolean isDone() {
    return doneProperty().get();
  }

  public final void setDone(boolean done) {
    doneProperty().set(done);
  }

  public String getVersion() {
    return version;
  }

  @Override
  public BooleanProperty changedHkRateProperty() {
    // hkMng is only set through setHkwolunDataMng, and this getter dereferences it without a
    // check.
    return hkMng.changedProperty();
  }

  void setHkwolunDataMng(HkwolunDataMng hkMng) {
    this.hkMng = hkMng;
  }

}
