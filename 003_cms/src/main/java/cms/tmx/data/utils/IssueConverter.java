/*
 * Formats an issue for a search box as the security id, the symbol and a market label produced
 * through marketNode.
 */
package cms.tmx.data.utils;

import cms.tmx.http.data.IssueInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.util.StringConverter;

import javax.annotation.PostConstruct;

/**
 * @ClassName: IssueConverter
 * @Description: 证券搜索框
 * 
 */
public class IssueConverter extends StringConverter<IssueInfo> {
    public static final String MARKET_CODE = "market_code";

    private MxNode marketNode;

    @PostConstruct
    public void init() {
        // Must run before toString, which relies on marketNode.
        marketNode = MxNodeFactory.create(MARKET_CODE, "");
    }

    @Override
    public String toString(IssueInfo info) {
        // The market code is set as the node's raw value, and the label is read back through
        // getValue.
        marketNode.setRaw(info.getSecurity().getInstrument().getMarket());
        String code = info.getSecurity().getInstrument().getSecurityId();
        String name = info.getSecurity().getInstrument().getSymbol();
        String market = marketNode.getValue();
        // Prints the id, then the symbol left-aligned in 12 columns, then the label right-aligned
        // in 6, separated by tabs.
        String format = "%s \t%-12s\t%6s";
        return String.format(format, code, name, market);
    }

    @Override
    public IssueInfo fromString(String string) {
        return null;
    }

}
