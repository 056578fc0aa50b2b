/*
 * Runs at most one background poller. start first stops any earlier poller, then schedules
 * FileHander.handleNewRows on order.dbf in the chosen request folder: once at once, then one
 * second after each run ends. start and stop are synchronized on the model, so two pollers can
 * never run side by side.
 */
package cms.tmx.file.dbf.model;

import cms.tmx.core.MException;
import cms.tmx.file.dbf.entity.DocOrderParamSet;
import cms.tmx.file.dbf.utils.FileHander;
import cms.tmx.javafx.MxModel;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * DBF文件单(监听模式): while started, checks order.dbf in the request folder every second and
 * entrusts the rows added to it.
 */
@Singleton
@Creatable
public class DocOrderParamSetModel extends MxModel {
	public static final String WORK_MODE = "dbf.monitor.work.mode";

	@Inject
	private FileHander fileHander;

	private ScheduledExecutorService monitor;

	public synchronized void start(DocOrderParamSet param) throws Exception {
		logger.info("dbf 启动文件监听");
		stop();
		File file = new File(param.getEntrustDir(), "order.dbf");
		// A daemon thread, so a running poller never keeps the JVM alive.
		monitor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "dbf-monitor");
			t.setDaemon(true);
			return t;
		});
		monitor.scheduleWithFixedDelay(() -> {
			try {
				fileHander.handleNewRows(file, WORK_MODE);
			} catch (Exception | MException e) {
				logger.error("dbf文件单委托失败:" + file, e);
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	public synchronized void stop() throws Exception {
		if (monitor != null) {
			logger.info("dbf 停止文件监听");
			// shutdownNow interrupts a run in progress. Clearing the field makes a second stop, or
			// the stop inside start, do nothing.
			monitor.shutdownNow();
			monitor = null;
		}
	}
}
