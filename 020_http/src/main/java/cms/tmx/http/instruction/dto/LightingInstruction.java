/*
 * Lombok-generated getters and setters over one instruction's data: its ids and account, the
 * creator and approver, the batch it belongs to, a reference and its type, a status and action, an
 * order cancel, and its execution legs.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.javafx.obj.MxObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LightingInstruction extends MxObject {

    private String id;
    private String clInsId;
    private String accountId;
    private String creator;
    private String approver;
    private LightingInstructionBatch batch;
    private String refType;
    private String reference;
    private LightingInsStatus status;
    private LightingInsAction action;
    private LightingOrderCancel orderCancel;
    private List<LightingInsExecLeg> items;
}
