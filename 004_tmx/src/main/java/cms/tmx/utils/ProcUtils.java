/*
 * Asks the Windows taskkill command, run through cmd, to force-end this JVM's own process and its
 * children.
 */
package cms.tmx.utils;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcUtils {

	private static final Logger logger = LogManager.getLogger(ProcUtils.class);


	public static void killProc(){
		String[] cmd = new String[] { "cmd", "/C", "" };
		// The runtime bean name has the form pid@host, so the part before @ is the process id.
		final String id = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		cmd[2] = new StringBuilder("taskkill /pid ").append(id).append(" -t -f ").toString();
		try {
			logger.error("start kill process");
			// exec returns once the command is launched, without waiting for it to finish.
			Runtime.getRuntime().exec(cmd);
			logger.error("kill process complete");
		} catch (IOException e){
			logger.error("kill process fail",e);

		}
	}
}
