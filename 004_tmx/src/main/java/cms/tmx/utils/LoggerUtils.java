/*
 * Writes the current thread's call stack to the log one frame at a time, as separate info lines
 * for class name, line number and method name followed by a dashed separator.
 */
package cms.tmx.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggerUtils {
    private static final Logger logger = LogManager.getLogger(LoggerUtils.class);

    /**
     * 打印当前线程的调用栈
     *
     */
    public static void logStackTrace() {

        // The array starts at the innermost frame, so the first entries usually describe
        // getStackTrace and logStackTrace themselves.
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        if (stackElements != null) {
            for (int i = 0; i < stackElements.length; i++) {
                logger.info(stackElements[i].getClassName() + "/t");
                logger.info(stackElements[i].getLineNumber() + "/t");
                logger.info(stackElements[i].getMethodName());
                logger.info("-----------------------------------");


            }
        }
    }
}
