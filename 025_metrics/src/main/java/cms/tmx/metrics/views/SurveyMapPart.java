/*
 * After construction, resolves /CMSec/cirp/#/surveyMap through getPath, stores it with setPath,
 * then initializes from the inherited path.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

public class SurveyMapPart extends CreditWebBrowserPart {

	private String PATH = "/CMSec/cirp/#/surveyMap";
	
	@PostConstruct
	public void initialize(){
		this.setPath(getPath(PATH));
		super.initialize(path);
	}
	
}
