/*
 * Supplies the browsers and JS host objects for WebBrowserPart: one factory method per browser
 * kind, a destroy call, the login and message objects, and updater registration.
 */
package cms.tmx.jxb;

import com.teamdev.jxbrowser.chromium.Browser;

public interface WebBrowserService {

    public void destroyBrowser(Browser browser);

    public Browser createBrowser();

    public Browser createQuoteBrowser();

    public Browser createAlgoBrowser();

    public void addBrowserUpdater(IBrowserUpdater updater);

    public WebLoginInterface getWebLogin();

    public WebMsgInterface getWebMsg();

    public Browser createXunBrowser();

    public Browser createReportBrowser();

    public Browser createCreditBrowser();

}
