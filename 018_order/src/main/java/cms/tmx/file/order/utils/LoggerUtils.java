/*
 * Queues log strings from any thread and has one background task take them off the queue. The
 * queue is static, so asyncLogger is called on the class. The taking task starts only once an
 * instance has been injected and its PostConstruct method has run.
 */
package cms.tmx.file.order.utils;

import cms.tmx.define.MxDict;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoggerUtils {
    private static final Logger logger = LogManager.getLogger(LoggerUtils.class);

    /** 扫单线程池(固定). **/
    @Inject
    @Named(MxDict.FIXED_FILEORDER_POOL)
    protected ExecutorService fixedPool;
    private static BlockingQueue<String> queue = new LinkedBlockingDeque<String>();

    @PostConstruct
    private void initialize() {
        // The loop never ends, so this task holds one thread of the fixed pool for the life of the
        // pool. An exception is logged and the loop goes on.
        fixedPool.execute(() -> {
            do {
                try {
                    writeToFile();
                } catch (Exception e) {
                    logger.error("异步记录日志失败", e);
                }
            } while (true);
        });
    }

    private void writeToFile() throws InterruptedException {
        // take blocks the background task until an entry is available.
        String s = queue.take();
    }

    /**
     * 异步记录日志
     * 
     * @param log
     */
    public static void asyncLogger(String log) {
        // The deque is built with no set capacity, so add does not block the caller.
        queue.add(log);
    }
}
