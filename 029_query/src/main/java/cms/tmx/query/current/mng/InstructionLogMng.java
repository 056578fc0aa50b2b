/*
 * Loads the transfer log of one instruction from the log service, using the instruction and log
 * type stored by setInstruction. Each entry becomes an InstructionLog carrying the post name, the
 * caller's user name and a step description. Post details are fetched once per post ID and kept in
 * postMap for later entries and later queries.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.instruction.IInstructLogApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.entity.Post;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionLog;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IPostService;
import cms.tmx.manage.IUserService;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionLogMng extends MxModel {
    @Inject
    private IInstructLogApi instLogApi;

    @Inject
    private IPostService postService;

    @Inject
    private IUserService userService;

    // 指令对象
    private Instruction instruction;

    /**
     * Sent to the log service together with the instruction ID, so it selects which log is
     * returned.
     */
    private int type;

    private Set<InstructionLog> setToBeQuery = new HashSet<>();
    private ReentrantLock lockSet = new ReentrantLock();

    private Map<String, Post> postMap = FxUtils.newMap();

    // 日志组件
    private static final Logger logger = LogManager.getLogger(InstructionLogMng.class);

    /**
     * setInstruction must have been called first, since the instruction ID comes from the stored
     * instruction.
     */
    public List<InstructionLog> query() throws MException {
        this.lockSet.lock();
        this.setToBeQuery.clear();
        this.lockSet.unlock();
        List<PInstructionManagement.TransferLog> list = this.instLogApi.getInstructLog(this.instruction.getId(), this.type);
        return this.createList(list);
    }

    /**
     * Synchronized so the check and the put on postMap happen together. A failed lookup is logged
     * and not cached, so the next call for that ID tries again; in that case null is returned.
     */
    private synchronized Post getPost(String postId) {
        try {
            if (this.postMap.get(postId) == null)
                this.postMap.put(postId, this.postService.getPostDetail(postId));
        } catch (MException e) {
            logger.error("获取职位失败", e);
        }
        return this.postMap.get(postId);
    }

    /**
     * 创建 List
     * 
     * @param list
     *            数据列表
     * @return 标准化数据对象列表
     */
    public List<InstructionLog> createList(List<PInstructionManagement.TransferLog> list) throws MException {
        List<InstructionLog> listExec = new LinkedList<>();
        for (PInstructionManagement.TransferLog tranLog : list) {
            InstructionLog log = new InstructionLog();
            log.update(tranLog);
            // A post that could not be loaded leaves the post name of this entry empty.
            Post post = this.getPost(tranLog.getPostId());
            String postName = post == null ? "" : post.getName();
            log.setPost(postName);
            // The user name comes from the user service cache, keyed by the log entry's caller.
            log.setUserName(this.userService.getCachedUser(tranLog.getCaller()).getName());
            // Post name and action name are joined with a dash, e.g. "A" and "B" give "A-B", or
            // "-B" when the post is missing.
            log.setStepDesc(String.join("-", postName, tranLog.getActionName()));
            listExec.add(log);
        }
        return listExec;
    }

    public Instruction getInstruction() {
        return this.instruction;
    }

    public void setInstruction(Instruction instruction, int type) {
        this.instruction = instruction;
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
