/*
 * Request pairing the operating user with an instruction; update copies both references from
 * another request, so the two requests then share those objects.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class NewInstructionReq {

    private OpUser opUser;
    private Instruction instruction;

    public void update(NewInstructionReq item) {

        setOpUser(item.getOpUser());

        setInstruction(item.getInstruction());
    }

}
