/*
 * Loads the execution legs of one lighting instruction through insApi, wraps each one as an
 * observable leg in a shared list, and then notifies listeners.
 */
package cms.tmx.instructions.models.lighting;

import cms.tmx.core.MException;
import cms.tmx.http.instruction.api.LightingInstructionApi;
import cms.tmx.http.instruction.dto.LightingInsExecLeg;
import cms.tmx.http.instruction.dto.ObLightingInsExecLeg;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.LightingInstructionMng;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LightingInstructionDialogModel extends MxModel {

  @Inject
  private LightingInstructionMng     insMng;
  @Inject
  private LightingInstructionApi     insApi;

  private List<ObLightingInsExecLeg> list = new ArrayList<>();

  @PostConstruct
  public void init() {
  }

  public void query(String instructionId) {
    // The list is cleared first, so a failed query leaves it empty rather than holding the
    // previous instruction's legs.
    list.clear();
    try {
      List<LightingInsExecLeg> instructionDetails = insApi
          .getInstructionDetails(instructionId);
      for (LightingInsExecLeg lightingInsExecLeg : instructionDetails) {
        ObLightingInsExecLeg obInsLeg = new ObLightingInsExecLeg();
        obInsLeg.update(lightingInsExecLeg);
        list.add(obInsLeg);
      }
    } catch (MException e) {
      logger.error("查询指令详情出错", e);
    }
    // Listeners are notified even after a logged failure, so a view bound to the list refreshes to
    // the empty state.
    changed();
  }

  public List<ObLightingInsExecLeg> getList() {
    return list;
  }

}
