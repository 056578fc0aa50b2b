/*
 * Holds a list of FuturePriceMaxDiff entries that starts empty, so the getter returns a non-null
 * list until the setter replaces it, and the setter stores the passed list by reference, including
 * null.
 */
package cms.tmx.entity.web.settings;

import java.util.ArrayList;
import java.util.List;

public class FutureMktMakingSettings extends BaseSettings {


    /**
     * 最大价差设置项
     */
    private List<FuturePriceMaxDiff> maxDifPriceSettingList = new ArrayList<>();

    public List<FuturePriceMaxDiff> getMaxDifPriceSettingList() {
        return maxDifPriceSettingList;
    }

    public void setMaxDifPriceSettingList(List<FuturePriceMaxDiff> maxDifPriceSettingList) {
        this.maxDifPriceSettingList = maxDifPriceSettingList;
    }
}
