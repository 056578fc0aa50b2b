/*
 * Reuses every call of StrategyServiceApi but points them at another endpoint, by replacing url
 * after the parent's init has built it.
 */
package cms.tmx.http.api.strategy.api;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新框架策略服务接口: the same calls as {@link StrategyServiceApi} on the new strategy service.
 */
@Creatable
@Singleton
public class NewStrategyServiceApi extends StrategyServiceApi {

	@PostConstruct
	@Override
	protected void init() {
		// This must run first. If the parent ran after the assignment below, its += would tack its
		// own suffix onto the new url.
		super.init();
		// Assigns rather than appends, so the parent's suffix is dropped and the path is rebuilt
		// from baseUrl.
		url = baseUrl + "/proto/strategy/NewStrategyService";
	}
}
