/*
 * After construction, resolves the pool list page with pool_type=LIST via getPath, sets it, then
 * initializes the browser with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * Title:重点关注名单
 */
public class RedirectNameListPart extends CreditWebBrowserPart {

	private String PATH = "/ObjectPool/PoolListList.html?pool_type=LIST";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}	
}
