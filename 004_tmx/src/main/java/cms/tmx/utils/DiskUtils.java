/*
 * Loads the native library DiskSerialNo when the class is first used and exposes its getDiskID
 * result through getSn.
 */
package cms.tmx.utils;

public class DiskUtils {
    static {
        System.loadLibrary("DiskSerialNo");
    }

    private static native String getDiskID();

    public static String getSn() {
        return getDiskID();
    }

    public static void main(String[] args) {

        System.out.println(getDiskID());

    }

}
