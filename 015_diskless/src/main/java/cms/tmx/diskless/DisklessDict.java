/*
 * Adds the constant CCS_MKT_GEAR, with the value 10, to the constants inherited from MxDict.
 */
package cms.tmx.diskless;

import cms.tmx.define.MxDict;

public class DisklessDict extends MxDict {
    public static final int CCS_MKT_GEAR = 10;
}
