/*
 * Lombok-backed data for a batch: ids, a reference, first and last report times held as strings,
 * and a trade leg list that starts empty rather than null.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.trade.dto.Trade;
import cms.tmx.javafx.obj.MxObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LightingInstructionBatch extends MxObject {

    private String batchId;
    private String reference;
    private String accountId;
    private String lastReportTime;
    private String firstReportTime;
    private List<Trade> leg = new ArrayList<>();
}
