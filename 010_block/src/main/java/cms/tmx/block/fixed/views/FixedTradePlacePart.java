/*
 * Sets up a plain fixed-income trade panel with buy and sell labels, an empty confirm label and
 * panel type "0". Each submission gets the platform trade action text before being passed to the
 * base doAction.
 */
package cms.tmx.block.fixed.views;

import cms.tmx.core.MException;
import cms.tmx.entity.BlockTradeParam;

import javafx.fxml.FXML;

import javax.inject.Inject;

public class FixedTradePlacePart extends FixedTradeBasePart {
    @Inject
    public FixedTradePlacePart(){
    }

    @Override
    @FXML
    public void initialize() {
        setBuySymbol("买入");
        setSellSymbol("卖出");
        setConfirmSymbol("");
        setInstructionPanelType("0");
        super.initialize();

    }

    @Override
    protected void doAction(BlockTradeParam param) throws MException {
        param.setAction("固收平台交易");
        super.doAction(param);
    }
}
