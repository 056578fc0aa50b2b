package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

public class StcMarketMakerPart extends CreditWebBrowserPart {
	@PostConstruct
	public void initialize(){
		// The empty argument is ignored; the overridden getPath returns the configured "stc.url"
		// value.
		this.setPath(getPath(""));
		super.initialize(path);
	}
	
	// The full URL is taken from configuration; the given path is ignored.
	@Override
	protected String getPath(String priPath) {
		return cs.getValue("stc.url");
	}
}
