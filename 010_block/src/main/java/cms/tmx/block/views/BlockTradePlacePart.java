/*
 * Block-trade panel for direct orders, using panel type 0 with plain buy and sell labels.
 * Confirming sets the action text and hands the param to the base part's doAction.
 */
package cms.tmx.block.views;

import cms.tmx.core.MException;
import cms.tmx.entity.BlockTradeParam;

import javafx.fxml.FXML;

import javax.inject.Inject;

public class BlockTradePlacePart extends BlockTradeBasePart {

	@Inject
	public BlockTradePlacePart() {
		super();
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
		param.setAction("大宗交易");
		super.doAction(param);
	}
}
