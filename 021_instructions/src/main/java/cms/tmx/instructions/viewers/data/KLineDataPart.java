/*
 * Shows a quote K-line chart page in an embedded browser and follows code changes published on
 * CODE_CHANGE. The handler stores the market and code in shared fields, maps the market to a short
 * prefix, and calls change, which points the loaded page at the new symbol.
 */
package cms.tmx.instructions.viewers.data;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;
import cms.tmx.jxb.WebBrowserPart;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class KLineDataPart extends WebBrowserPart {

    /**
     * The page loaded once by super.initialize, and prefixed through getUrl on every change.
     */
    private String path = "/quotes/comp/CustomizeKlineChart";
    
    private String market = "";
    
    private String code = "";
    
    @Inject
    private MEventService es;
    

    @PostConstruct
    public void initialize() {
        super.setType(BrowserType.QUOTE);
        super.initialize(path);
        es.subscribe(MxTopic.CODE_CHANGE, handler);
        
    }

    @PreDestroy
    public void destory() {
        es.unSubscribe(MxTopic.CODE_CHANGE, handler);
    }
    
    MEventHandler handler = (event) -> {
        market = event.getStr("market");
        code = event.getStr("code");

        // The fields already hold the new values even when this returns early.
        if(market.isEmpty() || code.isEmpty()) return;

        // Only "XSHE" maps to "SZ", and any other non-empty market maps to "SH", so "XSHG" gives
        // "SH".
        market = "XSHE".equals(market)?"SZ":"SH";
        this.change();
    };
    
    
    /**
     * Only the URL hash changes, with notReload=true, so the loaded chart page is switched without
     * a full reload. For example, SZ and 000001 gives
     * "?actionName=SZ.000001-unset&notReload=true".
     */
    protected void change() {
        String hash = String.format("?actionName=%s.%s-unset&notReload=true", market,code);
        // The URL and hash are put inside single quotes to form the JavaScript string that is
        // assigned.
        getBrowser().executeJavaScript(new StringBuilder("window.location.hash='")
                .append(getUrl())
                .append(hash)
                .append("'").toString());
    }
    

}
