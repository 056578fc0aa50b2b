/*
 * Addon whose injected fields make the container create the node factory, the HTTP push manager
 * and both market data push services before init signals that loading is done.
 */
package cms.tmx.http.api;

import cms.tmx.core.MAddon;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class HttpAddon extends MAddon {
	@Inject
	private MxNodeFactory mf;
	@Inject
	private HttpPushManager http;
	@Inject
	private MarketDataPush mdPush;
	@Inject
	private MarketDataCalcPush mdCalcPush;

	@PostConstruct
	public void init() {
		super.loadDone();
	}

}
