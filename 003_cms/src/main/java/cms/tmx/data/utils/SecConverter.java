/*
 * Formats a security for a search box as code, name and a market label read through marketNode,
 * with the column layout chosen by the security type.
 */
package cms.tmx.data.utils;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.util.StringConverter;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * @ClassName: SecConverter
 * @Description: 证券搜索框
 * 
 */
public class SecConverter extends StringConverter<RefItem> {
    public static final String MARKET_CODE = "market_code";

    @Inject
    private MObjFactory of;

    private MxNode marketNode;

    @PostConstruct
    public void init() {
        marketNode = MxNodeFactory.create(MARKET_CODE, "");
    }

    @Override
    public String toString(RefItem info) {
        // The market code goes in as the node's raw value and the label comes back from getValue,
        // so init must run first.
        marketNode.setRaw(info.getMarket());
        String code = info.getCode();
        String name = info.getName();
        String market = marketNode.getValue();
        String format;
        // The type must be non-null; "FUT" leaves the name unpadded and right-aligns the label in
        // 12 columns.
        if (info.getType().equals("FUT")) {
            format = "%s \t%s\t%12s";
        }
        else if (info.getType().equals("SBFWD") || info.getType().equals("FORWARD")) {
            // Keeps a 6-column label but leaves the name unpadded, with a space before the tab.
            format = "%s \t%s \t%6s";
        }
        else {
            // All other types left-align the name in 12 columns.
            format = "%s \t%-12s\t%6s";
        }
        return String.format(format, code, name, market);
    }

    @Override
    public RefItem fromString(String string) {
        return null;
    }

}
