/*
 * After construction, resolves the report criteria form page for another report id through
 * getPath, sets it with setPath, then initializes the browser with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * @ClassName: RedirectPCReportManagePart 
 * @Description:监管情况表格
 */
public class RedirectPCReportManagePart extends CreditWebBrowserPart{
	private String PATH = "/ReportManage/RDLCCriteriaForm.aspx?ReportID=3923";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}
}
