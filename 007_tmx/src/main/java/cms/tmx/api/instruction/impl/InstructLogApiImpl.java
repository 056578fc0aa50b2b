/*
 * Fetches the transfer log of one instruction from the workflow service in a single request with
 * no paging. The request carries the operator from baseApi and the instruction type as an enum
 * value. After the response status is checked, the returned entries are copied into a new list.
 */
package cms.tmx.api.instruction.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.instruction.IInstructLogApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructLogApiImpl extends CallApi implements IInstructLogApi
{
 @Inject
 private BaseApiImpl baseApi;
 
 @Inject
 private MngServiceDefines.WorkFlowServiceDefine flowService; 
 
 
 @Override
 public List<PInstructionManagement.TransferLog> getInstructLog(String instructionId, int instructionType) throws MException
 { 
  List<PInstructionManagement.TransferLog> instLogList = new LinkedList<PInstructionManagement.TransferLog>();
  
  MEvent event = new MEvent();
  
  PInstructionManagement.GetTransferLogReq.Builder builder = PInstructionManagement.GetTransferLogReq.newBuilder();
  
  builder.setOpUser(baseApi.getOpUser());
  builder.setInstrutionId(instructionId);
  builder.setTypeValue(instructionType); 
  
  event.setObj(builder.build());
  
  action(this.flowService, "786", event);
  
  PInstructionManagement.GetTransferLogResp resp = event.getObj(PInstructionManagement.GetTransferLogResp.class);
  
  checkStatus(resp.getStatus()); 
  
  // Entries are copied into a fresh LinkedList, so the caller gets a list it can change without
  // touching the response message.
  instLogList.addAll(resp.getTransferLogList()); 
  
  return instLogList;
 } 
}
