/*
 * Web part that calls the inherited initialize with "/check-computation" after injection
 * completes.
 */
package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;

/**
 * 资本核算（日报） 
 */
public class CheckComputationPart  extends WebBrowserPart {

	private String path = "/check-computation";
	@PostConstruct
	public void initialize() {
		super.initialize(path);
	}

}
