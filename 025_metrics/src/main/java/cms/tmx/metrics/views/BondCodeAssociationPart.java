/*
 * Loads the bondCodeAssociation hash route, wrapped into a token redirect URL by getPath.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

/**
 * 出标重新关联
 */
public class BondCodeAssociationPart extends CreditWebBrowserPart {
	private String PATH = "/CMSec/cirp/#/bondCodeAssociation";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}
}
