/*
 * Declares ObInstruction history access: a void page query and exportIns, which takes the same
 * kind of page but returns a plain List; both may throw MException or IOException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.instruction.ObInstruction;

import java.io.IOException;
import java.util.List;

public interface IInstructionHisNewService {

	/**
	 * 查询指令
	 * @throws MException
	 */
	void query(HisQueryPage<ObInstruction> query) throws MException, IOException;
	
	List<ObInstruction> exportIns(HisQueryPage<ObInstruction> query) throws MException, IOException;
}
