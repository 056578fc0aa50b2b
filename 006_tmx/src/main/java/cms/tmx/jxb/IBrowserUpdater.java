/*
 * Callback that is handed a JxBrowser Browser to update.
 */
package cms.tmx.jxb;

import com.teamdev.jxbrowser.chromium.Browser;

public interface IBrowserUpdater {
	public void update(Browser browser);
}
