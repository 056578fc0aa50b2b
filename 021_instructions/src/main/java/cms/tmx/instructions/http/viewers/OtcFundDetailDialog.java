/*
 * A fast web browser part under a dialog name, adding no behaviour.
 */
package cms.tmx.instructions.http.viewers;

import cms.tmx.jxb.FastWebBrowserPart;

public class OtcFundDetailDialog extends FastWebBrowserPart {
	public OtcFundDetailDialog() {
		super();
	}
}
