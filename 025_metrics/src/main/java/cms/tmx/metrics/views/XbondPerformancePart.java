/*
 * After construction, initializes the inherited web browser part with the /xbond-performance path.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

public class XbondPerformancePart extends WebBrowserPart {

	private String path="/xbond-performance";
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}
