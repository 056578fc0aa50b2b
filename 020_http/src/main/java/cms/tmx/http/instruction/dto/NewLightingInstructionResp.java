/*
 * Response data for a new instruction: the reference id, account id and text start as empty
 * strings and the legs as an empty list, so readers get non-null values until a setter stores
 * null, while opCode starts null.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpCode;
import cms.tmx.http.api.trade.dto.Trade;
import cms.tmx.javafx.obj.MxSelObj;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Getter
@Setter
public class NewLightingInstructionResp extends MxSelObj {

    private final static Logger logger = LogManager.getLogger(NewLightingInstructionResp.class);

    private String refId = "";
    private String accountId = "";
    private String text = "";
    private List<Trade> legs = new ArrayList<>();
    private OpCode opCode;

    /**
     * Exposes the one static logger, shared by every instance, to callers.
     */
    public static Logger getLogger() {
        return logger;
    }

}
