/*
 * Declares workflow operations keyed by an int flowType: template lookup by account id, descriptor
 * lookup by flow ids, and action and distribution calls on an Instruction.
 */
package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.trade.instruction.Instruction;

import java.util.List;

public interface IWorkFlowService {
    /** 根据账户id分配模板*/
    WorkFlowDescriptor getFlowAssignInfoViaAccntId(String accntId, int flowType) throws MException;

    /**
     * Takes the same arguments as doDistribute, minus partyId.
     */
    void doAction(Instruction flow, int flowType, String paramId) throws MException;

    /**
     * 取描述符
     * @param flowIds
     * @return
     * @throws MException
     */
    List<WorkFlowDescriptor> getDescriptors(List<Integer> flowIds) throws MException;

    /** 下单分配 */
    void doDistribute(Instruction flow, int flowType, String paramId, String partyId) throws MException;
}
