/*
 * Reacts to changes in the watched request directory reported by a commons-io
 * FileAlterationObserver. A created file whose name has five dot-separated parts becomes an MEvent
 * with a fresh record UUID, its start time and work mode "monitor.work.mode". It is sent to
 * "monofile/input" or "multifile/input" according to its name prefix. Deleting the watched
 * directory posts a message to MESSAGE_LOG; other events are only logged or ignored.
 */
package cms.tmx.file.order.utils;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;

import java.io.File;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class ReqFileListener implements FileAlterationListener {
    private static final Logger logger = LogManager.getLogger(ReqFileListener.class);

    @Inject
    protected MEventService es;
    @Inject
    private FileScanHistory history;

    @Override
    public void onStart(final FileAlterationObserver fileAlterationObserver) {
        logger.debug("fileAlterationObserver  onStart!");
    }

    @Override
    public void onDirectoryCreate(final File file) {
        logger.info(file.getName() + " director created.");

    }

    @Override
    public void onDirectoryChange(final File file) {
        logger.info(file.getName() + " director changed.");

    }

    @Override
    public void onDirectoryDelete(final File file) {
        logger.info(file.getName() + " director deleted.");

        MEvent event = new MEvent();
        event.setDesc("文件单监控目录：" + file.getAbsolutePath() + "被删除！");
        es.postEvent(MxTopic.MESSAGE_LOG, event);

    }

    @Override
    public void onFileCreate(final File file) {
        final String uuid = UUID.randomUUID().toString();// 本次扫单UUID
        logger.info("[" + uuid + "]" + file.getName() + " created.");

        final long startTime = System.currentTimeMillis();

        // 检查文件名称
        if (!checkFileNameFormat(file.getName())) {
            logger.error("[" + uuid + "]" + file.getName() + " is bad format!");
            return;
        }

        final MEvent event = new MEvent();
        event.put("file.manipulate.record.uuid", uuid);
        event.put("file", file);
        event.put("file.name", file.getName());
        event.put("work.mode", "monitor.work.mode");
        event.put("file.manipulate.record.start.time", startTime);

        // A five-part name with neither prefix passes the check but is sent nowhere.
        if (file.getName().startsWith("req.monofile.")) {
            logger.info("[" + uuid + "]" + file.getName() + "文件创建， 单文件模式. begin...");
            es.sendEvent("monofile/input", event);
        } else if (file.getName().startsWith("req.multifile.")) {
            logger.info("[" + uuid + "]" + file.getName() + "文件创建， 多文件模式. begin...");

            es.sendEvent("multifile/input", event);
        }
    }

    @Override
    public void onFileChange(final File file) {
    }

    @Override
    public void onFileDelete(final File file) {
        logger.info(file.getName() + " deleted.");

    }

    @Override
    public void onStop(final FileAlterationObserver fileAlterationObserver) {
        logger.debug("fileAlterationObserver  stop.");
    }

    /**
     * 检查文件名称
     * 
     * @param filename
     * @return boolean
     */
    private boolean checkFileNameFormat(String filename) {
        // "req.monofile.a.b.csv" gives five parts and passes; "req.monofile.a.csv" gives four and
        // is rejected.
        final String[] fields = filename.split("\\.");
        if (fields.length != 5) {
            // 字段个数错误
            return false;
        }


        return true;
    }

}
