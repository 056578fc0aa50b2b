package cms.tmx.entity.trade;

/**
 * One reconciliation row as the statement service sends it (read by Gson, exported by field name).
 */
public class ReconcileInfo {
}
