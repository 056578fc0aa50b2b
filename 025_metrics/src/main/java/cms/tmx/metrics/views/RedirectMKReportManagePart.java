/*
 * After construction, resolves the report criteria form page for one report id via getPath, sets
 * it with setPath, then initializes the browser with path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * @ClassName: RedirectMKReportManagePart 
 * @Description:并购贷款项目放款情况表格
 */
public class RedirectMKReportManagePart extends CreditWebBrowserPart{
	private String PATH = "/ReportManage/RDLCCriteriaForm.aspx?ReportID=3963";
	
	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
        super.initialize(path);
	}
}
