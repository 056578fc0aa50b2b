/*
 * Holds two lists of order-book level indices, buy and sell, which callers read back through
 * getBuys and getSells.
 */
package cms.tmx.data.utils;

import cms.tmx.api.data.IGears;

import java.util.LinkedList;
import java.util.List;

public class Gears implements IGears {

    private List<Integer> buy = new LinkedList<>();
    private List<Integer> sell = new LinkedList<>();
    
    public void setBuy(int ... gears) {
        buy.clear();
        for (int i : gears) {
            // Callers pass 1-based gear numbers and the stored values are 0-based, so gear 1
            // becomes 0.
            buy.add(i - 1);
        }
    }
    
    public void setSell(int ... gears) {
        sell.clear();
        for (int i : gears) {
            sell.add(i - 1);
        }
    }
    
    public void setBuys() {
        // Appends levels 0 to 9 without clearing first, so a second call leaves duplicates.
        for(int i = 0;i<10;i++) {
            buy.add(i);
        }
    }
    
    public void setSells() {
        for(int i = 0;i<10;i++) {
            sell.add(i);
        }
    }
    
    public List<Integer> getBuys() {
        // Returns the live list, not a copy.
        return buy;
    }
    
    public List<Integer> getSells() {
        return sell;
    }
}
