/*
 * Times each addon's start-up: the start date is taken when the subclass instance is built, and
 * loadDone logs the gap to its own call under the subclass's name.
 */
package cms.tmx.core;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the application's addons: a subclass calls loadDone at the end of its init, which logs
 * how long the addon took since it was created.
 */
public class MAddon {
	protected final Logger logger = LogManager.getLogger(getClass());

	private final Date start = new Date();

	protected void loadDone() {
		Date end = new Date();
		logger.info(String.format("%s load done, takes [%d] ms", getClass().getSimpleName(),
				end.getTime() - start.getTime()));
	}
}
