/*
 * Block-trade panel for instructions, using panel type 1. It differs from the advice panel only in
 * its labels and action text, since both submit through submitAdvice, and its showPart opens the
 * block instruction query part.
 */
package cms.tmx.block.views;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.BlockTradeParam;

import javafx.fxml.FXML;

import javax.inject.Inject;

public class BlockTradeInstructionPart extends BlockTradeBasePart {

    @Inject
    public BlockTradeInstructionPart() {
        super();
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
        param.setAction("大宗交易下达指令");
        model.submitAdvice(param);
    }

    @Override
    protected void showPart() {
        uiService.showPart(MxConf.BLOCK_INSTRUCTION_QUERY_PART);
    }
}
