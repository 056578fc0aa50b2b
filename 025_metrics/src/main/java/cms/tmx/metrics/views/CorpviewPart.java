/*
 * Loads the corpview hash route through getPath's token redirect, and also carries a standalone
 * main.
 */
package cms.tmx.metrics.views;

import javax.annotation.PostConstruct;

public class CorpviewPart extends CreditWebBrowserPart {
	private String PATH = "/CMSec/cirp/#/corpview";

	@PostConstruct
	public void initialize() {
		setPath(getPath(PATH));
		super.initialize(path);
	}

	/**
	 * Sets java.library.path, prints the previous value that setProperty returns, then prints the
	 * property and the Path environment variable.
	 */
	public static void main(String[] args) {
		System.out.println(System.setProperty("java.library.path", "C:\\dev\\jdk1.8.0_121\\bin"));
		System.out.println(System.getProperty("java.library.path"));
		System.out.println(System.getenv("Path"));
	}

}
