/*
 * download writes the response object's runtime class and the URL at info level, through a logger
 * named after DirChooserUtil.
 */
package cms.tmx.control.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebDownloadUtils{	
	
	/** 日志 */
	private static final Logger logger = LogManager.getLogger(DirChooserUtil.class);
	
	public void download(Object response, String url){		
		logger.info("response type :" + response.getClass());
		logger.info("url :" + url);
	}

}
