/*
 * After injection completes, the container calls initialize, which resolves a fixed-id query list
 * address via getPath, sets it, then initializes with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * @ClassName: RedirectMCQueryListPart 
 */
public class RedirectMCQueryListPart extends CreditWebBrowserPart {

	private String PATH = "/Common/Layout/QueryList.aspx?id=4539B3A9A5292C21BF1B5315DB8D4F77";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}
}
