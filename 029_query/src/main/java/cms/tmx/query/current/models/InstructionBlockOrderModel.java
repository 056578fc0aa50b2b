/*
 * Block order model bound to one instruction. setInstruction stores the instruction and its market
 * group, and fullQuery then loads the fund accounts for that group, queries their block orders for
 * the instruction, replaces the list and notifies listeners. Pushed events are ignored, so the
 * data changes only through fullQuery; setInstruction should be called before it.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.query.current.models.block.BlockOrderModel;

import java.util.List;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionBlockOrderModel extends BlockOrderModel {


	private Instruction instruction;
	private int type;
	private String marketGrp = "";

	public InstructionBlockOrderModel() {

	}

	@Override
	public void fullQuery() throws MException {

		List<FundAccount> fundList = faccService.getFundAccountList(marketGrp);
		List<BlockOrder> listResp = queryMng.queryOrder(fundList, instruction);
		logger.debug("block query order size:" + listResp.size());
		mlist.setAll(listResp);
		changed();
	}

	/**
	 * Pushed events are ignored, so the list only changes when fullQuery runs.
	 */
	@Override
	protected void onPush(MEvent event) {

    	//empty
    }

	public void setInstruction(Instruction instruction, int type, String marketGrp) {
		this.instruction = instruction;
		this.type = type;
		this.marketGrp = marketGrp;
	}


}
