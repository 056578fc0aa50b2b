package cms.tmx.utils;

/**
 * byte操作类
 *
 */
public class ByteOpUtils {

    /**
     * @param len 长度
     * @return byte[]
     * @Title: createByteArray
     * @Description:创建数组
     */
    public static byte[] createByteArray(int len) {
        byte[] buff = null;
        // Zero or a negative length gives null, not an empty array, so callers must check for
        // null.
        if (len > 0) {
            buff = new byte[len];
            clear(buff);
        }
        return buff;
    }

    /**
     * 重置数组
     *
     * @param bytes
     */
    public static void clear(byte[] bytes) {
        // A null array is ignored, so clear never throws.
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = 0;
            }
        }
    }


}
