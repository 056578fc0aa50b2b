/*
 * Signals to the add-on framework that loading is complete once injection finishes, then logs the
 * injected transaction handler and CSV parser so their presence can be confirmed at start-up.
 */
package cms.tmx.file.order.addon;

import cms.tmx.core.MAddon;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.model.TranHandler;
import cms.tmx.file.order.utils.CSVParser;
import cms.tmx.file.order.utils.LoggerUtils;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileOrderAddon extends MAddon {
	
	private static Logger logger = LogManager.getLogger(FileOrderAddon.class);

	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;
	
	@Inject
	private LoggerUtils loggerUtils;
	

	@Inject
	private TranHandler handler;
	
	@Inject
	private CSVParser parser;
	

	@PostConstruct
	public void init() {
		// loadDone runs inside the @PostConstruct hook, after all four @Inject fields are filled.
		super.loadDone();
		logger.info("TranHandler init done" + handler.toString());
		logger.info("CSVParser init done" + parser.toString());
	}
	
	
}
