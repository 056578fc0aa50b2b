/*
 * Carries a single id string on top of the MxObject base.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.javafx.obj.MxObject;

public class LightingInstructionPush extends MxObject {

    private String id;
}
