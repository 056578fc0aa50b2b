package cms.tmx.api.instruction;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;

import java.util.List;

/**
 * Reads the transfer log of one instruction.
 */
public interface IInstructLogApi
{
 /**
  * 
  * @param instructionId  指令Id
  * @param instructionType  指令类型 
  * @return List<TransferLog>       日志列表      
  * @throws MException
  */
 List<PInstructionManagement.TransferLog> getInstructLog(String instructionId, int instructionType) throws MException;
}
