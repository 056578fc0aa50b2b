/*
 * Starts the native algorithm API when the container builds this singleton: a separate thread
 * creates the API, registers the injected callback and calls Init, while init() blocks for at most
 * ten seconds. A timeout or any other throwable is only logged, and the worker thread is left
 * running.
 */
package ObteNo;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class CallBackInit {
	private static final Logger logger = LogManager.getLogger(CallBackInit.class);
	
	@Inject
	private ObteNoCallback cb;
	
	@PostConstruct
	public void init() {
		
		try {
			long b = System.currentTimeMillis();
			FutureTask<Boolean> loadApi = new FutureTask<Boolean>(() -> {
				ObteNoService.getInstance();
				if (!ObteNoService.getInstance().CreateApi("log\\algo\\ObteNo.log")) {
					logger.error("failed to create API!");
					return true;
				}
				ObteNoService.getInstance().RegisterSpi(cb);
				
				// A nonzero Init result releases the API again, yet the elapsed-time line below is
				// still logged.
				int result = ObteNoService.getInstance().Init(1000);
				if (result != 0) {
					logger.error("Init API failed");
					ObteNoService.getInstance().ReleaseApi();
				}
				logger.info(new StringBuilder("加载算法组合套利耗时").append(System.currentTimeMillis()-b).toString());
				
				return true;
			});
			new Thread(loadApi).start();
			loadApi.get(10000, TimeUnit.MILLISECONDS);
		}
		catch(Throwable e) {
			logger.error("组合套利初始化失败", e);
		}
	}
}
