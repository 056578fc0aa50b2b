/*
 * Starts and stops polling of the request directory. start checks the directory and creates it if
 * missing, then picks a file filter from the run mode. It then attaches a ReqFileListener to a
 * FileAlterationObserver and starts a FileAlterationMonitor. close detaches the observers and
 * stops that monitor. close only acts after start has run on the same instance, since the monitor
 * field is set there.
 */
package cms.tmx.file.order.utils;

import cms.tmx.core.MConfService;
import cms.tmx.core.MObjFactory;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 监控模块.
 */
@Creatable
public class ReqFileMonitor {
    @Inject
    private MObjFactory of;

    @Inject
    private MConfService cs;

    private static final Logger logger = LogManager.getLogger(ReqFileMonitor.class);

    private FileAlterationMonitor monitor;

    /**
     * Matches regular files named "req.monofile.*.csv"; the multi-file filter below does the same
     * for "req.multifile.". FileFilterUtils.and requires every part, so a ".txt" file with the
     * right prefix is not seen.
     */
    private final IOFileFilter monoFileIoFilter = FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
            FileFilterUtils.prefixFileFilter("req.monofile."), FileFilterUtils.suffixFileFilter(".csv"));

    private final IOFileFilter mutilFileIoFilter = FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
            FileFilterUtils.prefixFileFilter("req.multifile."), FileFilterUtils.suffixFileFilter(".csv"));

    /**
     * start: 开始监控请求文件目录.
     */
    public void start(File directory, String runModel) throws Exception {
        logger.info("开始监控目录：" + directory + " runModel[" + runModel + "]");
        // A missing or empty path stops start with an exception before any directory is created or
        // watched.
        if (null == directory || "".equals(directory.getPath())) {          

            logger.error("监控目录未设置！");

            throw new Exception("监控目录未设置！");

        }

        if (!directory.exists()) {
            logger.error("监控目录不存在， 创建目录");

            directory.mkdirs();           

        }

        IOFileFilter filter = null;

        // Only the exact value "req.monofile.model" selects single-file mode; any other value, a
        // misspelling included, selects multi-file mode. A null runModel throws here.
        if (runModel.equals("req.monofile.model")) {
            filter = monoFileIoFilter;

        } else {

            filter = mutilFileIoFilter;
        }

        FileAlterationObserver observer = new FileAlterationObserver(directory, filter);

        // The listener is obtained from the object factory rather than with new. Its es and
        // history fields are injected, and new would leave them null.
        ReqFileListener reqFileListener = of.create(ReqFileListener.class);

        observer.addListener(reqFileListener);

        // FileAlterationMonitor takes its interval in milliseconds, so the default of 1 polls the
        // directory every millisecond unless "file.order.interval" is configured.
        int interval = cs.getValueAsInt("file.order.interval", 1);

        this.monitor = new FileAlterationMonitor(interval, observer);

        // 开启监听
        monitor.start();

     
        logger.info(directory + "请求文件监控开始。。。");

    }

    /**
     * close.
     */
    public void close() throws Exception {
        logger.info("开始关闭监控目录...");

        // Returns without error if start has not run, since no monitor exists yet.
        if (monitor == null) {
            return;
        }

        Iterable<FileAlterationObserver> iterable = monitor.getObservers();
        iterable.forEach(val -> {
            monitor.removeObserver(val);
        });

        // 关闭文件监听服务
        monitor.stop();
        logger.info("关闭文件监控");

    }

}
