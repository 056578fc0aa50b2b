/*
 * Gives each subclass a Log4j logger named after its runtime class.
 */
package cms.tmx.javafx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggerInterface {
	protected transient Logger logger = LogManager.getLogger(getClass());
}
