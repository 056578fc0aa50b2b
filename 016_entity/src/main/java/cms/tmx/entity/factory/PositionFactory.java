/*
 * Builds Position subtypes for a market group, and optionally a position type, attaching clones of
 * templates made in init. The ExtPosition overloads derive the group from the message market with
 * MarketUtils.getMarketGroup, create an empty position and update it from the message. They return
 * null for unsupported groups. SubPosition messages produce CCS portfolio positions, plain or
 * repo. The repo_side template goes only to the two repo variants, and the sh_flag and
 * posi_direction templates only to futures positions.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.CcsRepoPortfPosition;
import cms.tmx.entity.trade.CcsRepoPosition;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class PositionFactory {
    private MxNode marketNode;
    private MxNode posiDirectionNode;

    private MxNode shFlagNode;

    private MxNode sideNode;
    @Inject
    protected MObjFactory of;

    @PostConstruct
    public void init() {
        marketNode = MxNodeFactory.create("market_code", "");
        posiDirectionNode = MxNodeFactory.create("posi_direction", "");
        shFlagNode = MxNodeFactory.create("sh_flag", "");
        sideNode = MxNodeFactory.create("repo_side", "");
    }

    public Position create(PPositionService.ExtPosition pPosition) {
        String market = pPosition.getMarket();
        String marketGroup = MarketUtils.getMarketGroup(market);

        Position item = this.create(marketGroup);
        // Null when getMarketGroup yields neither "CCS" nor "FUTURES", and the update is then
        // skipped.
        if (item != null) {
            item.update(pPosition);
        }
        return item;
    }
    public Position create(PPositionService.ExtPosition pPosition,String type) {
        String market = pPosition.getMarket();
        String marketGroup = MarketUtils.getMarketGroup(market);

        Position item = this.create(marketGroup,type);
        if (item != null) {
            item.update(pPosition);
        }
        return item;
    }

    /**
     * No market group lookup is done: the result is always a CcsPortfPosition, so update needs no
     * null check.
     */
    public CcsPortfPosition create(PPositionService.SubPosition pPosition) {
        CcsPortfPosition item = this.createCcsPortfolio();

        item.update(pPosition);

        return item;
    }
    public CcsRepoPortfPosition createRepo(PPositionService.SubPosition pPosition) {
    	CcsRepoPortfPosition item = this.createCcsrepoPortfolio();

        item.update(pPosition);

        return item;
    }
    
    /**
     * Only the pair "CCS" and "REPO" gives a position. For example ("CCS", "SPOT") or any
     * "FUTURES" pair returns null. A null group throws NullPointerException, and so does a null
     * type with group "CCS", because && evaluates type only after the group matches.
     */
    public Position create(String marketGroup, String type) {
        Position item = null;
        if (marketGroup.equals("CCS") && type.equals("REPO")) {
            item = this.createCcsRepo();
        }
        return item;
    }
    
    /**
     * Non-repo lookup: "CCS" gives a CcsPosition, "FUTURES" a CtpPosition, and anything else null.
     */
    public Position create(String marketGroup) {
        Position item = null;
        if (marketGroup.equals("CCS")) {
            item = this.createCcs();
        } else if (marketGroup.equals("FUTURES")) {
            item = this.createCtp();
        } 


        return item;
    }
    private Position createCcsRepo() {
        CcsRepoPosition item = new CcsRepoPosition();
        item.setMarket(marketNode.clone());
        item.setSide(sideNode.clone());
        return item;
    }
    public Position createCcs() {
        CcsPosition item = new CcsPosition();
        item.setMarket(marketNode.clone());

        return item;
    }

    private Position createCtp() {
        CtpPosition item = new CtpPosition();
        item.setMarket(marketNode.clone());

        // The hedge flag is filled from the sh_flag template.
        item.setHedgeFlag(shFlagNode.clone());
        item.setPosiDirection(posiDirectionNode.clone());
        return item;
    }

    public CcsPortfPosition createCcsPortfolio() {
        CcsPortfPosition item = new CcsPortfPosition();
        item.setMarket(marketNode.clone());

        return item;
    }
    public CcsRepoPortfPosition createCcsrepoPortfolio() {
    	CcsRepoPortfPosition item = new CcsRepoPortfPosition();
        item.setMarket(marketNode.clone());
        item.setSide(sideNode.clone());
        return item;
    }

}
