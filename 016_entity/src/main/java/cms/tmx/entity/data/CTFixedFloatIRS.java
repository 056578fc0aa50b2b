package cms.tmx.entity.data;

/**
 * Reference data item of a CFETS fixed/floating interest rate swap.
 */
public class CTFixedFloatIRS extends RefItem {
}
