package cms.tmx.entity.trade.instruction;

/**
 * The instruction screens' name for the batch tally kept in cms.tmx.http.utils.RespResult.
 */
public class RespResult extends cms.tmx.http.utils.RespResult {
}
