/*
 * Block-trade panel for advices, using panel type 2 with suggested buy and sell labels. On confirm
 * it tags the param with its action text and sends it through submitAdvice. Its showPart opens the
 * block instruction query part.
 */
package cms.tmx.block.views;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.BlockTradeParam;

import javafx.fxml.FXML;

import javax.inject.Inject;

public class BlockTradeAdvicePart extends BlockTradeBasePart {

    @Inject
    public BlockTradeAdvicePart() {
        super();
    }

    @Override
    @FXML
    public void initialize() {
        setBuySymbol("建议买入");
        setSellSymbol("建议卖出");
        setConfirmSymbol("建议");
        setInstructionPanelType("2");

        super.initialize();
    }

    @Override
    protected void doAction(BlockTradeParam param) throws MException {
        param.setAction("大宗交易下达建议");
        model.submitAdvice(param);
        
    }

    @Override
    protected void showPart() {
        uiService.showPart(MxConf.BLOCK_INSTRUCTION_QUERY_PART);
    }
}
