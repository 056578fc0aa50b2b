/*
 * Exposes slicing options through getters only, so without setters the values stay at their
 * initialisers unless assigned by other means.
 */
package cms.tmx.entity.web.settings;

import java.util.List;

public class DisklessSettings extends BaseSettings {
    /**
     * 最大子单数量
     */
    private long sliceCountMax = 0;

    /**
     * 自动切片设置，1为开启
     */
    private int autoSlice = 2;

    /**
     * Only the value 1 yields true, so the initial 2 or any other number yields false.
     */
    public boolean isAutoSlice() {
        if (autoSlice == 1) {
            return true;
        }
        return false;
    }

    public long getSliceCountMax() {
        return sliceCountMax;
    }


    /**
     * 数量
     */
    private List<Integer> commonQuantity;

    /**
     * The list must be non-null. For example, [5, 8] gives 5, while an empty list or a null first
     * element gives 0.
     */
    public long getCommonQty(){
        if(commonQuantity.size() > 0 && commonQuantity.get(0) != null) {
            return commonQuantity.get(0);
        }
        return 0;
    }

}
