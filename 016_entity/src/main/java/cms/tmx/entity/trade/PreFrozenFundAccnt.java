/*
 * Bundles fund accounts and sub fund accounts collected for an update. Both start as empty
 * HashSets so callers can add to them at once. Getters hand out the live sets, and setters replace
 * them by reference.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;

import java.util.HashSet;
import java.util.Set;

public class PreFrozenFundAccnt {
    /**
     * HashSet drops duplicates according to the element type's equals and hashCode.
     */
    private Set<FundAccount> fundAccntsToUpdate = new HashSet<FundAccount>();
    private Set<CcsSubFundAccount> subFundAccntsToUpdate = new HashSet<CcsSubFundAccount>();

    public Set<FundAccount> getFundAccntsToUpdate() {
        return fundAccntsToUpdate;
    }
    public void setFundAccntsToUpdate(Set<FundAccount> fundAccntsToUpdate) {
        this.fundAccntsToUpdate = fundAccntsToUpdate;
    }
    public Set<CcsSubFundAccount> getSubFundAccntsToUpdate() {
        return subFundAccntsToUpdate;
    }
    public void setSubFundAccntsToUpdate(
            Set<CcsSubFundAccount> subFundAccntsToUpdate) {
        this.subFundAccntsToUpdate = subFundAccntsToUpdate;
    }
}
