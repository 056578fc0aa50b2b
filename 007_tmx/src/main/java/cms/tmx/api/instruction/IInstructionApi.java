package cms.tmx.api.instruction;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PInstructionService;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;

import java.util.List;

/**
 * 指令相关接口
 */
public interface IInstructionApi<T>
{
	/**
	 * 
	 * @Title: getInstructions
	 * @Description: 获取交易指令 - 当日
	 * @return
	 * @throws MException
	 */
	List<PInstruction.Instruction> getInstructions(int type) throws MException;
	
	/**
	 * Reads historical instructions using the paging info; status may be null.
	 */
	List<PInstruction.Instruction> queryHisInstructions(IHisQueryPageInfo<T> pageInfo, int type, Integer status) throws MException;
	
	/**
	 * 
	 * @Title: getInstructions
	 * @Description: 获取指令列表（带条件）
	 * @return
	 * @throws MException
	 */
	List<PInstruction.Instruction> getInstructions(int type, List<String> securIdList, List<String> instructionIdList) throws MException;
	
	/**
	 * 
	 * @Title: newInstruction
	 * @Description: 根据条件生成对应指令
	 * @param instruction
	 * @return
	 * @throws MException
	 */
	String newInstruction(PInstruction.Instruction instruction, int type) throws MException;
	
	/**
	 * 
	 * @Title: updateInstruction
	 * @Description: 已存在的交易指令的重新编辑
	 * @param instruction 需设置instructionVersion,investorNumber取值为空
	 * @throws MException
	 */
	void updateInstruction(PInstruction.Instruction instruction, int type) throws MException;
	
	/**
	 * 
	 * @Title: submitInstruction
	 * @Description: 提交交易指令
	 * @param instructionId
	 * @param comment
	 * @throws MException
	 */
	String submitInstruction(String instructionId, String comment) throws MException;
	
	/**
	 * 
	 * @Title: newInstruction
	 * @Description: 根据条件生成对应指令
	 * @param instruction
	 * @return
	 * @throws MException
	 */
	String newInstruction(PInstruction.Instruction instruction, PBase.Fragment fragment, String investorSysNumber, int type) throws MException;
	
	/**
	 * Lists the basket items of one instruction.
	 */
	List<PInstructionManagement.GetInsBasketAdviceResp> queryInsBasketItems(String instructionId, int type) throws MException;
	
	/**
	 * 
	 * @Title: updateInstructionReq
	 * @Description: 已存在的交易指令的重新编辑
	 * @param builder 需设置instructionVersion,investorNumber取值为空
	 * @throws MException
	 */
	void updateInstructionReq(PInstructionService.UpdateInstructionReq.Builder builder) throws MException;
	
	/**
	 * Creates fast instructions from the request builder and returns one result per instruction.
	 */
	List<PInstructionManagement.NewFastInstructionResult> fastInstructions(PInstructionManagement.NewFastInstructionReq.Builder builder) throws MException;
    
    List<PInstruction.Instruction> getFastInstructions(PInstructionManagement.GetFastInstructionReq.Builder req) throws MException;
	
	/**
	 * Runs a workflow action described by the builder.
	 */
	void executeAction(PInstructionManagement.ExecuteActionReq.Builder build) throws MException;
	
	List<PInstructionManagement.CancelResult> cancelFastInstruction(PInstructionManagement.CancelFastInstructionReq.Builder req) throws MException;
	
	/**
	 * 
	 * @param params
	 * @return
	 * @throws MException
	 */
	List<PInstructionManagement.CheckResult> checkAvalidPosition(PInstructionManagement.CheckAvalidPositionReq.Builder params) throws MException;
	
	/**
	 * 
	 * @param params
	 * @return
	 * @throws MException
	 */
	List<PInstructionManagement.GetPositionResult> getSecurityAvalidPosition(PInstructionManagement.GetSecurityAvalidPositionReq.Builder params) throws MException;
	
	/**
	 * Available position checks at the sub securities account level.
	 */
	List<PInstructionManagement.GetPositionResult> getSubSecAccntAvalidPosition(PInstructionManagement.GetSubSecAccntAvalidPositionReq.Builder params) throws MException;
}
