/*
 * Sets up a fixed-income trade panel for advice, with its own labels and panel type "2". Each
 * submitted parameter gets the advice action text and goes to the model's submitAdvice; showPart
 * opens the fixed instruction query part.
 */
package cms.tmx.block.fixed.views;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.BlockTradeParam;

import javafx.fxml.FXML;

import javax.inject.Inject;

public class FixedTradeAdvicePart extends FixedTradeBasePart {
    @Inject
    public FixedTradeAdvicePart(){
    }

    @Override
    @FXML
    public void initialize() {
        setBuySymbol("建议买入");
        setSellSymbol("建议卖出");
        setConfirmSymbol("建议");
        setInstructionPanelType("2");
        // The symbols and the panel type are set before this call, so they are in place when the
        // base initialize runs.
        super.initialize();

    }

    @Override
    protected void doAction(BlockTradeParam param) throws MException {
        param.setAction("固收平台交易下达建议");
        model.submitAdvice(param);
    }

    @Override
    protected void showPart(){
        uiService.showPart(MxConf.FIXED_INSTRUCTION_QUERY_PART);
    }
}
