/*
 * Lets the web side ask the user for a directory. The result of DirChooserUtil.getDir is returned
 * as is in a successful OpResult. Any exception yields a failed result with the Chinese prefix and
 * its message.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.control.utils.DirChooserUtil;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class GetDirectoryHandler implements WebTopicHandler {
	private static final Logger logger = LogManager.getLogger(GetDirectoryHandler.class);
	private Gson gson = new Gson();
	private OpResult<Object> op;

	@Override
	public String handle(String topic, String json) {
		try {
			op = new OpResult<Object>();
			// Whatever getDir returns, including null or empty, is reported as success.
			String dir = DirChooserUtil.getDir();
			op.setRes(dir);
			op.setSuccess(true);
			String resp = gson.toJson(op);
			logger.info(resp);
			return resp;
		} catch (Exception e) {
			op.setSuccess(false);
			op.setMessage(new StringBuilder().append("获取保存目录失败：").append(e.getMessage()).toString());
			String resp = gson.toJson(op);
			logger.info(resp);
			return resp;
		}
	}

}
