package cms.tmx.metrics.views;

import cms.tmx.jxb.WebBrowserPart;
import cms.tmx.metrics.models.ReportMng;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Browser part that hands the injected ReportMng to the page along with its route.
 */
public class ReportWeb extends WebBrowserPart {

	@Inject
	private ReportMng reportMng;
	private String path = "/report-web";
	
	/**
	 * Runs after injection, so reportMng is already set when it is passed along.
	 */
	@PostConstruct
	public void initialize() {
		super.initialize(path,reportMng);
	}

	
}
