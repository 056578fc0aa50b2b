package cms.tmx.entity.data;

/**
 * Reference data item of a bond (its extra data is a RefDataExtraBond).
 */
public class BondRefItem extends RefItem {
}
