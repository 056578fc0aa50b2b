/*
 * Scans a directory once and hands each multi-file request file to the processing topic. scan
 * lists the directory, keeps only names starting with "req.multifile.", and calls onScanFile for
 * each. onScanFile checks the name, then packs the file, a fresh record UUID, the start time and
 * work mode "scan.work.mode" into an MEvent sent to "multifile/input". Problems meant for the
 * user, a missing directory or a bad file name, are posted to the MESSAGE_LOG topic through
 * reportMsg.
 */
package cms.tmx.file.order.utils;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;

import java.io.File;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FileScanner {


	@Inject
	protected MEventService es;


	@Inject
	private FileScanHistory history;



	private static final Logger logger = LogManager.getLogger(FileScanner.class);

	/**
	 * 检查文件名称
	 * 
	 * @param filename
	 * @return boolean
	 */
	private boolean checkFileNameFormat(String filename) {
		logger.info("检查文件名格式[" + filename + "]");
		// The name must split on dots into exactly five parts with "csv" last.
		// "req.multifile.a.b.csv" passes, while "req.multifile.a.csv" has four parts and fails.
		final String[] fields = filename.split("\\.");

		if (fields.length != 5) {
			// 字段个数错误
			return false;
		}

		final String fileType = "." + fields[4];

		if (!fileType.equals(".csv")) {

			return false;
		}
		return true;
	}

	/**
	 * 扫单单个文件，并交给多文件模式处理
	 * 
	 * @param scanID
	 * @param file
	 */
	private void onScanFile(String scanID, File file) throws Exception {

		// Each file gets its own UUID, which is logged next to the scan UUID so a file's log lines
		// can be tied back to the scan.
		final String uuid = UUID.randomUUID().toString();// 本次扫单UUID
		
		logger.info("界面扫单事件ID[" + scanID + "]  目录下单个文件的扫单ID[" + uuid + "] 文件[" + file.getName() + "] 扫单开始.。。");

		final long startTime = System.currentTimeMillis();

		// 检查文件名称
		if (!checkFileNameFormat(file.getName())) {
			logger.error("[" + uuid + "]" + file.getName() + " is bad format!");
			reportMsg("文件单扫单[" + file.getName() + "] 文件名格式错误");
			return;
		}

		final MEvent event = new MEvent();
		event.put("file.manipulate.record.uuid", uuid);
		event.put("file", file);
		event.put("file.name", file.getName());
		event.put("work.mode", "scan.work.mode");
		event.put("file.manipulate.record.start.time", startTime);

		logger.info("[" + uuid + "]" + file.getName() + "扫单， 多文件模式. begin...");
		es.sendEvent("multifile/input", event);

		logger.info("[" + uuid + "]" + file.getName() + "已被移至内容处理模块");

	}

	private void reportMsg(String msg) {
		MEvent event = new MEvent();
		event.setDesc(msg);
		es.postEvent(MxTopic.MESSAGE_LOG, event);
	}

	/**
	 * 
	 * @param f
	 * @param runModel
	 * @throws Exception
	 */
	public void scan(File f, String runModel) throws Exception {

		final String uuid = UUID.randomUUID().toString();

		logger.info("[" + uuid + "] 开始扫单目录：" + f.getAbsolutePath() + ", runModel[" + runModel + "]");

		if (!f.exists()) {

			logger.error("[" + uuid + "] 扫单目录：" + f.getAbsolutePath() + "不存在");

			reportMsg("扫单目录：" + f.getAbsolutePath() + "不存在");

			return;

		}

		if (f != null) {

			if (f.isDirectory()) {

				// listFiles returns null on an I/O error, in which case nothing is scanned.
				File[] fileArray = f.listFiles();

				if (null != fileArray) {

					for (int i = 0; i < fileArray.length; i++) {
						logger.info("[" + uuid + "] 待扫单的文件序号[" + i + "] 文件名[" + fileArray[i].getPath() + "]");

						if (fileArray[i].getName().startsWith("req.multifile.")) {		
							// An exception from onScanFile leaves scan, so files after it in the
							// array are not handled.
							onScanFile(uuid, fileArray[i]);
						}

					}
				}

			} else {
			 
				// A path that is a plain file is only logged; it is neither scanned nor reported
				// to the user.
				logger.info("[" + uuid + "] 扫单，  请求参数不为目录：" + f);

			}

		}

		logger.info("[" + uuid + "] 完成扫单的目录：" + f.getAbsolutePath() + ", runModel[" + runModel + "]");

	}

}
