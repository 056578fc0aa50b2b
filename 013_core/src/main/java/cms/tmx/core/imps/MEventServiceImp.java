/*
 * Provides a topic-based publish/subscribe bus and the shared thread pools. At init it installs a
 * process-wide uncaught-exception handler and puts a core event, carrying a per-run random id,
 * into the Eclipse context along with the executors. Handlers are kept per topic in copy-on-write
 * lists. sendEvent calls them on the caller's thread, while postEvent hands each call to a
 * four-thread pool and counts deliveries per topic and payload type. Nothing is logged until
 * setLogger supplies a logger; every log call checks for null first.
 */
package cms.tmx.core.imps;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Singleton;

import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class MEventServiceImp implements MEventService {
    private Logger logger;
    private static final String CORE_EVENT = "core_event";
    private static final int SCEDULED_POOL_SIZE = 8;
    private static final int FIXED_QUERY_POOL_SIZE = 8;
    private static final int FIXED_POST_POOL__SIZE = 4;

    /**
     * Every pool uses NamedTreadFactory, whose daemon threads do not keep the JVM alive.
     */
    private ExecutorService esCached = Executors.newCachedThreadPool(new NamedTreadFactory("es-cached-pool"));
    private ExecutorService postCached = Executors
            .newFixedThreadPool(FIXED_POST_POOL__SIZE, new NamedTreadFactory("post-cached-pool"));
    private ScheduledExecutorService esScheduled = Executors.newScheduledThreadPool(SCEDULED_POOL_SIZE,
            new NamedTreadFactory("scheduled-pool"));
    private ExecutorService fixedQueryPool = Executors.newFixedThreadPool(FIXED_QUERY_POOL_SIZE,
            new NamedTreadFactory("fixed-query-pool"));
    private ExecutorService fixedMiseferPool = Executors.newFixedThreadPool(FIXED_QUERY_POOL_SIZE,
            new NamedTreadFactory("misefer-pool"));
    private ExecutorService fileorderPool = Executors.newFixedThreadPool(FIXED_QUERY_POOL_SIZE,
            new NamedTreadFactory("fileorder-pool"));

    /**
     * Maps a topic to its handlers. A copy-on-write list lets postEvent iterate over a snapshot
     * while others subscribe or unsubscribe.
     */
    private Map<String, CopyOnWriteArrayList<MEventHandler>> mapHandler = new ConcurrentHashMap<String, CopyOnWriteArrayList<MEventHandler>>();

    /**
     * Static, so every instance in this class loader reports the same id, both through getAppId
     * and in the core event.
     */
    private static final String UNIQ_APP_ID = UUID.randomUUID().toString().replaceAll("-", "");
    /**
     * Writes the full stack trace to a string so it can be logged as a single error entry.
     */
    private final Thread.UncaughtExceptionHandler handle = (thread, throwable) -> {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.close();
        if (logger != null) {
            logger.error("线程异常" + thread.getName() + " " + writer.getBuffer().toString());
        }
        try {
            writer.close();
        } catch (Exception e) {
            if (logger != null) {
                logger.error("关闭线程异常输出流出错", e);
            }
        }
    };

    @PostConstruct
    private void init(IEclipseContext ctxt) {
        // Applies to every thread in the JVM without a handler of its own, including pool threads
        // whose posted handlers throw.
        Thread.setDefaultUncaughtExceptionHandler(handle);

        // create core event
        MEvent eCore = new MEvent();
        eCore.put("uuid", UNIQ_APP_ID);
        // Stored under the literal key core_event, together with the uuid.
        ctxt.set(CORE_EVENT, eCore);

        ctxt.set(ExecutorService.class, esCached);
        ctxt.set(ScheduledExecutorService.class, esScheduled);
        ctxt.set(MxDict.FIXED_QUERY_POOL, fixedQueryPool);
        ctxt.set(MxDict.FIXED_POST_POOL, postCached);
        ctxt.set(MxDict.FIXED_MISE_POOL, fixedMiseferPool);
        ctxt.set(MxDict.FIXED_FILEORDER_POOL, fileorderPool);
    }

    @PreDestroy
    private void close() {
        // shutdownNow interrupts running tasks and discards queued ones.
        esCached.shutdownNow();
        this.postCached.shutdownNow();
        esScheduled.shutdownNow();
        fixedQueryPool.shutdownNow();
        fixedMiseferPool.shutdownNow();
        mapHandler.clear();
    }

    @Override
    public synchronized boolean subscribe(String topic, MEventHandler handler) {
        // A null or empty topic, or a null handler, is refused with false. Subscribing the same
        // handler twice still returns true but keeps one entry.
        if (topic == null || topic.isEmpty() || handler == null) {
            return false;
        }
        CopyOnWriteArrayList<MEventHandler> list = mapHandler.get(topic);
        if (list != null) {
            if (!list.contains(handler)) {
                list.add(handler);
            }
        } else {
            list = new CopyOnWriteArrayList<MEventHandler>();
            list.add(handler);
            mapHandler.put(topic, list);
        }

        return true;
    }

    @Override
    public synchronized void unSubscribe(String topic, MEventHandler handler) {
        // An unknown topic is a no-op, and a list emptied here stays in the map.
        List<MEventHandler> list = mapHandler.get(topic);
        if (list != null) {
            list.remove(handler);
        }
    }

    @Override
    public void sendEvent(String topic, MEvent event) {
        List<MEventHandler> list = mapHandler.get(topic);
        if (list == null) {
            return;
        }
        // Handlers run in subscription order on the caller's thread. One handler's exception is
        // logged and the remaining handlers still run.
        for (int i = 0; i < list.size(); i++) {
            try {
                if (list.get(i) != null) {
                    list.get(i).onEvent(event);
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.error("sendEvent失败,topic:" + topic, e);
                }
            }

        }
    }

    public Map<String, AtomicInteger> countMap = new ConcurrentHashMap<>();

    @Override
    public void postEvent(String topic, MEvent event) {
        List<MEventHandler> list = mapHandler.get(topic);
        if (list == null) {
            return;
        }
        String topicCal = topic;
        if (event != null && event.getObj() != null) {
            // For example, topic "order" with a payload of class Foo counts under "order|Foo".
            // Without a payload the plain topic is used.
            topicCal = topic + "|" + event.getObj().getClass().getSimpleName();
        }
        
        AtomicInteger count = countMap.get(topicCal);
        if (count == null) {
            count = new AtomicInteger(0);
            if (event != null) {
                event.getObj();
            }
            countMap.put(topicCal, count);
     
        }
        
        for (MEventHandler handler : list) {
            // The count grows once per handler, not once per post. With three handlers, each post
            // adds 3, and a line is logged whenever the count lands on a multiple of 1000.
            count.getAndIncrement();
            if (count.get() % 1000 == 0 && logger != null) {
                logger.info("topic: " + topicCal + " count:" + count.get());
            }
            // Calls run on the four post threads in no guaranteed order. An exception thrown by a
            // handler reaches the default uncaught handler installed in init.
            postCached.execute(() -> {
                handler.onEvent(event);
            });
        }
    }

    @Override
    public void sendEvent(String topic, MEvent event, MEventHandler handler) {
    }

    /**
     * Gives threads names such as scheduled-pool-0 and scheduled-pool-1, numbered per factory from
     * 0.
     */
    class NamedTreadFactory implements ThreadFactory {

        AtomicInteger count = new AtomicInteger();
        String poolName = "";

        public NamedTreadFactory(String poolName) {
            this.poolName = poolName;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName(poolName + "-" + count.getAndIncrement());
            t.setDaemon(true);
            return t;
        }

    }

    @Override
    public String getAppId() {
        return UNIQ_APP_ID;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

}
