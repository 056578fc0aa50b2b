package cms.tmx.metrics.views;

/**
 * 债券信用新tabPane
 */
public class CreditNewServerTabPanePart extends CreditWebBrowserPart {}
