/*
 * Starts and stops the request file monitor from the user's settings, using one shared instance
 * that holds the injected ReqFileMonitor and core event.
 */
package cms.tmx.file.order.model;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.entity.DocOrderParamSet;
import cms.tmx.file.order.utils.ReqFileMonitor;
import cms.tmx.javafx.MxModel;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 文档委托设置Model
 */
@Singleton
@Creatable
public class DocOrderParamSetModel extends MxModel {

	@Inject
	private ReqFileMonitor monitor;
	
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	
	/**
	 * 启动监听文件
	 * @param param
	 */
	public void start(DocOrderParamSet param) throws Exception {
		logger.info("DocOrderParamSetModel 启动文件监听");
		// An empty directory setting gives a File for the empty path, and no check is made here.
		String dir = param.getEntrustDir();
		File file = new File(dir);
		// The entrust mode flag selects the mode string passed to the monitor: true gives
		// req.monofile.model and false gives req.multifile.model.
		String model = param.isEntrustModel()?"req.monofile.model":"req.multifile.model";
		//在内存里放置回报文件的模式
		eCore.put("monitor.response.model", param.isResponseModel()?"monofile":"multifile");
		monitor.start(file, model);
	}
	
	/**
	 * 文件监听停止
	 */
	public void stop() throws Exception{
		logger.info("DocOrderParamSetModel  \u0363停止文件监听");
		this.monitor.close();
	}
}
