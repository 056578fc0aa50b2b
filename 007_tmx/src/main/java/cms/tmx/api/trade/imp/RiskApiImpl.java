package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IRiskApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.unify_risk.PRiskConstants;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class RiskApiImpl extends CallApi implements IRiskApi {

    @Inject
    private IBaseApi baseApi;

    @Inject
    private TradeServiceDefines.SecClassServiceDefine classDs;

    /**
     * One page of risk security classifications, filtered by name and party ids.
     */
    @Override
    public PUnifyRiskService.SecClassifyListResp getRiskSecClassList(String filter, List<String> partyIds, PBase.Page page, PRiskConstants.ClassifyType type) throws MException {

        // create event object
        MEvent event = new MEvent();

        // retrieves the operation user information
        PBase.OpUser opUser = baseApi.getOpUser();

        // creates a builder of the SecClassifyListReq class
        PUnifyRiskService.SecClassifyListReq.Builder builder = PUnifyRiskService.SecClassifyListReq.newBuilder();

        // creates a builder of the FuzzyQuery class
        PUnifyRiskService.SecClassifyListReq.FuzzyQuery.Builder fuzzyQueryBuilder = PUnifyRiskService.SecClassifyListReq.FuzzyQuery.newBuilder();

        // sets the name of the classification to be fuzzy queried
        if (filter != null && !filter.isEmpty()) {
            fuzzyQueryBuilder.setClassifyName(filter);
        }

        // The fuzzy query is always attached, even with no name; then it is sent empty.
        builder.setFuzzyQry(fuzzyQueryBuilder);

        builder.setOpUser(opUser);

        // addAll on a protobuf builder throws on a null list or null element.
        builder.addAllPartyIds(partyIds);

        builder.setPage(page);

        // The classify type stays unset when null, so no type filter is sent.
        if (type != null) {
            builder.setSecClassifyType(type);
        }

        PUnifyRiskService.SecClassifyListReq build = builder.build();

        event.setObj(build);

        // makes a call to get list of sec classification
        action(classDs, "301", event);

        // reads the response object
        PUnifyRiskService.SecClassifyListResp resp = event.getObj(PUnifyRiskService.SecClassifyListResp.class);

        // checks the status of the request
        checkStatus(resp.getStatus());

        return resp;
    }

}
