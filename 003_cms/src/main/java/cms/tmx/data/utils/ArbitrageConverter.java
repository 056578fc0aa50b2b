/*
 * Turns an arbitrage contract into the text shown for it, which is its contract id alone; the
 * conversion runs one way only.
 */
package cms.tmx.data.utils;

import cms.tmx.core.MObjFactory;
import cms.tmx.http.futures.dto.ArbitrageContract;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.util.StringConverter;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class ArbitrageConverter extends StringConverter<ArbitrageContract> {
    public static final String MARKET_CODE = "market_code";

    @Inject
    private MObjFactory of;

    private MxNode marketNode;

    @PostConstruct
    public void init() {
        marketNode = MxNodeFactory.create(MARKET_CODE, "");
    }

    @Override
    public String toString(ArbitrageContract info) {
        // Needs a non-null contract, since the id is read from it directly.
        return info.getContractId();
    }

    @Override
    public ArbitrageContract fromString(String string) {
        // Typed text is never parsed back; every string yields null.
        return null;
    }

}
