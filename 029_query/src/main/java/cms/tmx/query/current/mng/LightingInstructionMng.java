/*
 * Fetches all lighting instructions from the service, wraps each one in an ObLightingInstruction,
 * passes it through transferField, and returns the result. Results are collected in a HashSet
 * first, so duplicates are removed.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.define.IDictMap;
import cms.tmx.entity.trade.instruction.ObLightingInstruction;
import cms.tmx.http.instruction.api.LightingInstructionApi;
import cms.tmx.http.instruction.dto.LightingInstruction;
import cms.tmx.manage.IPostService;
import cms.tmx.manage.IProductService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LightingInstructionMng {

    @Inject
    private LightingInstructionApi ins;
    @Inject
    private IProductService productService;
    @Inject
    private IPostService postService;
    @Inject
    private IBaseApi baseApi;
    @Inject
    private IDictMap dictMap;
    public static final int FIRST_SETP_ID = 1;

    /** 日志输出 */
    private static final Logger logger = LogManager.getLogger(LightingInstructionMng.class);

    public List<ObLightingInstruction> query() throws MException {
        List<LightingInstruction> insQuery = ins.getInstructions();
        List<ObLightingInstruction> instructionList  = new ArrayList<>();
        // Entries equal under ObLightingInstruction's equals and hashCode collapse to one. The
        // returned list follows HashSet iteration order, not the order the service sent.
        Set<ObLightingInstruction> instructionSet = new HashSet<>();
        for (LightingInstruction instruction : insQuery) {
            ObLightingInstruction ins = new ObLightingInstruction();
            ins.update(instruction);
            this.transferField(ins);
            instructionSet.add(ins);
        }
        instructionList.addAll(instructionSet);
        return instructionList;
    }

    public void transferField(ObLightingInstruction ins)  {

    }

}
