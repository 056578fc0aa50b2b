/*
 * Bundles Position and CcsPortfPosition entries collected for an update. Both start empty, getters
 * return the live lists, and setters replace them by reference.
 */
package cms.tmx.entity.trade;

import java.util.LinkedList;
import java.util.List;

public class PreFrozenPositions {
    /**
     * Lists keep insertion order and allow duplicates, so a Position added twice stays twice even
     * though equals matches.
     */
    private List<Position> positionsToUpdate = new LinkedList<Position>();
    private List<CcsPortfPosition> subPositionsToUpdate = new LinkedList<CcsPortfPosition>();
    public List<Position> getPositionsToUpdate() {
        return positionsToUpdate;
    }
    public void setPositionsToUpdate(List<Position> positionsToUpdate) {
        this.positionsToUpdate = positionsToUpdate;
    }
    public List<CcsPortfPosition> getSubPositionsToUpdate() {
        return subPositionsToUpdate;
    }
    public void setSubPositionsToUpdate(
            List<CcsPortfPosition> subPositionsToUpdate) {
        this.subPositionsToUpdate = subPositionsToUpdate;
    }

}
