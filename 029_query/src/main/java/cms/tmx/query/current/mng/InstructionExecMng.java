/*
 * Fetches the plan or execution entries of one instruction for a trade day from the instruction
 * exec service. Each leg of each returned resource becomes one InstructionExec, and its symbol
 * name is taken from reference data when an item is found. Callers either pass the instruction or
 * store it first with setInstruction, which the overload without an instruction relies on.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.instruction.IInstructExecApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.trade.PResourceService;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.InstructExecFactory;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.MxModel;

import cmx.tmx.data.IRefDataMng;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令行为 Manager
 */
@Creatable
public class InstructionExecMng extends MxModel {
    // 行为的 Factory
    @Inject
    private InstructExecFactory execFactory;
    // 内部产品引用库
    @Inject
    private IRefDataMng refMng;
    // 指令行为默认 Server 调用接口
    @Inject
    private IInstructExecApi instExecApi;
    // 指令对象
    private Instruction instruction;

    /**
     * Emptied at the start of each query while holding lockSet.
     */
    private Set<InstructionExec> setToBeQuery = new HashSet<InstructionExec>();
    private ReentrantLock lockSet = new ReentrantLock();

    /**
     * 查询行为
     * 
     * @param type
     *            行为类型: 计划/执行
     * @param tradeDay
     *            交易日
     * @return 查询到的行为数据
     */
    public List<InstructionExec> query(int type, String tradeDay) throws MException {
        // setInstruction must have been called first, because the stored instruction becomes the
        // target.
        return this.query(null, type, tradeDay);
    }

    /**
     * 查询行为
     * 
     * @param ins
     *            指令
     * @param type
     *            行为类型: 计划/执行
     * @param tradeDay
     *            交易日
     * @return 查询到的行为数据
     */
    public List<InstructionExec> query(Instruction ins, int type, String tradeDay) throws MException {
        this.lockSet.lock();
        this.setToBeQuery.clear();
        this.lockSet.unlock();

        // A passed instruction takes precedence over the stored one, and the stored field is not
        // changed by it.
        Instruction target = ins != null ? ins : this.instruction;
        List<PResourceService.GetResourceDetailsResp> list = this.instExecApi.getInstructExec(target.getResource().getId(), target.getMarketGrp(), tradeDay, type);

        return createList(list, target);
    }

    /**
     * One entry is produced per leg, so a resource with three legs yields three entries. Service
     * order and leg order are kept.
     */
    private List<InstructionExec> createList(List<PResourceService.GetResourceDetailsResp> list, Instruction instruction) {

        List<InstructionExec> listExec = new LinkedList<InstructionExec>();
        for (PResourceService.GetResourceDetailsResp resp : list) {

            PResource.Resource source = resp.getResource();
            PResource.ResourceDetails datail = resp.getDetails();
            for (PResource.LegDetails leg : datail.getLegList()) {

                // 创建 INstructionExec
                InstructionExec instExec = this.execFactory.create(source, datail, leg);
                String type = instExec.getInstrument().getSecType();
                String market = instExec.getInstrument().getMarket().getRaw();
                // For SHSC and SZSC the lookup type is the security type with the market appended,
                // e.g. type "T" in market "SHSC" becomes "TSHSC". Other markets use the security
                // type alone.
                boolean isHK = "SHSC".equals(market) || "SZSC".equals(market);
                type = isHK ? new StringBuilder(String.valueOf(type)).append(market).toString() : type;
                RefItem refItem = this.refMng.getItem(type, market, instExec.getInstrument().getSecId());
                // Without a reference item the symbol stays as the factory set it.
                if (refItem != null) {
                    instExec.getInstrument().setSymbol(refItem.getName());
                }
                // The type of the given instruction is applied to every entry: query's own, else the
                // stored one.
                instExec.getInstructionType().setRaw(instruction.getType().getRaw());
                listExec.add(instExec);
            }
        }
        return listExec;
    }

    public Instruction getInstruction() {
        return this.instruction;
    }

    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

}
