/*
 * Sets up a fixed-income instruction panel with instruction labels and panel type "1". Each
 * submitted parameter gets the instruction action text and goes through the model's submitAdvice;
 * showPart opens the fixed instruction query part.
 */
package cms.tmx.block.fixed.views;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.BlockTradeParam;

import javafx.fxml.FXML;

import javax.inject.Inject;

public class FixedTradeInstructionPart extends FixedTradeBasePart {
    @Inject
    public FixedTradeInstructionPart(){
    }


    @Override
    @FXML
    public void initialize() {
        setBuySymbol("指令买入");
        setSellSymbol("指令卖出");
        setConfirmSymbol("指令");
        setInstructionPanelType("1");
        super.initialize();
    }

    @Override
    protected void doAction(BlockTradeParam param) throws MException {
        param.setAction("固收平台交易下达指令");
        model.submitAdvice(param);
    }

    @Override
    protected void showPart(){
        uiService.showPart(MxConf.FIXED_INSTRUCTION_QUERY_PART);
    }
}
