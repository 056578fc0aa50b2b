package cms.tmx.control.utils;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ConsumerModel {
	private static final Logger logger = LogManager.getLogger(ConsumerModel.class);
	
	private boolean running= false;
	@Inject
	private ExecutorService exe;
	
	public ConsumerModel() {
		
	}
	
	/**
	 * A command is dropped, not queued, while running is true; it clears only after recoveryTime
	 * seconds.
	 */
	public void consume(Runnable command, int recoveryTime){
		if(!running) {
			start();
			exe.execute(command);
			resume(recoveryTime);
		}
	}
	
	private void resume(int second) {
		// A negative time skips the reset, so running stays true and every later call is ignored.
		if(second<0) return;
		exe.execute(()->{
			try {
				// Seconds times 1000 is an int, so 3 becomes 3000 ms.
				Thread.sleep(second*1000);
				end();
			} catch (InterruptedException e) {
				logger.error(new StringBuilder("ConsumerModel InterruptedException")
						.append(Thread.currentThread()).toString(), e);
				Thread.currentThread().interrupt();
			}
		});
	}
	
	private void start() {
		running = true;
	}
	
	private void end() {
		running = false;
	}
	
}
