/*
 * Sends personal account requests through define: a filtered query, plus add, update and enable
 * operations. Each method builds a protobuf message carrying the operator from bmi, puts it on a
 * new MEvent, and calls action with an operation code. It then reads the reply from the same event
 * and passes its status to checkStatus.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines.PersonalAccountDefine;
import cms.tmx.api.mng.IPersonalAccountApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase.OpStatus;
import cms.tmx.datatype.proto.PBase.Pager;
import cms.tmx.datatype.proto.account.PPersonalAccnt.EnablePersonalAccnt;
import cms.tmx.datatype.proto.account.PPersonalAccnt.GetPersonalAccntsReq;
import cms.tmx.datatype.proto.account.PPersonalAccnt.GetPersonalAccntsReq.Builder;
import cms.tmx.datatype.proto.account.PPersonalAccnt.GetPersonalAccntsResp;
import cms.tmx.datatype.proto.account.PPersonalAccnt.NewPersonalAccnt;
import cms.tmx.datatype.proto.account.PPersonalAccnt.PersonalAccntDetail;
import cms.tmx.datatype.proto.account.PPersonalAccnt.UpdatePersonalAccnt;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PersonalAccountApiImpl extends CallApi implements IPersonalAccountApi {

    @Inject
    private BaseApiImpl bmi;

    @Inject
    private PersonalAccountDefine define;

    @Override
    public List<PersonalAccntDetail> queryPersonalAccount(List<String> accnts, String partyId, String postId, String key)
            throws MException {
        Builder builder = GetPersonalAccntsReq.newBuilder();
        // Account ids are added only when the list is non-null and non-empty; otherwise the
        // request names no ids.
        if (!(accnts == null || accnts.isEmpty())) {
            builder.addAllAccntId(accnts);
        }
        cms.tmx.datatype.proto.account.PPersonalAccnt.GetPersonalAccntsReq.FuzzyQuery.Builder fuzz = GetPersonalAccntsReq.FuzzyQuery
                .newBuilder();
        // Each fuzzy field is set only for a non-null, non-empty argument, so null and empty
        // arguments both leave that filter unset.
        if (partyId != null && !partyId.isEmpty()) {
            fuzz.setPartyId(partyId);
        }
        if (postId != null && !postId.isEmpty()) {
            fuzz.setPostId(postId);
        }
        if (key != null && !key.isEmpty()) {
            fuzz.setKey(key);
        }
        // The fuzzy query is always attached, even when none of its fields were set.
        builder.setFuzzyQuery(fuzz);
        builder.setOpUser(bmi.getOpUser());
        Pager.Builder pgBuild = Pager.newBuilder();
        // Only one page is requested, starting at row 1 with up to 200 rows; there is no loop, so
        // rows beyond that page are not fetched.
        pgBuild.setStartRow(1);
        pgBuild.setPageSize(200);
        builder.setPager(pgBuild);
        List<PersonalAccntDetail> list = new LinkedList<PersonalAccntDetail>();
        GetPersonalAccntsResp resp = null;
        // This second setPager call replaces the pager set above with the same built values.
        builder.setPager(pgBuild.build());
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "173", event);
        // The reply is taken with takeObj here, while the other methods read it with getObj.
        resp = event.takeObj(GetPersonalAccntsResp.class);
        checkStatus(resp.getStatus());
        list.addAll(resp.getDetailsList());
        return list;
    }

    @Override
    public String addPersonalAccount(NewPersonalAccnt personal) throws MException {
        // toBuilder starts from a copy of the caller's message, so the operator can be overwritten
        // with bmi's without changing the argument.
        cms.tmx.datatype.proto.account.PPersonalAccnt.NewPersonalAccnt.Builder builder = personal.toBuilder();
        builder.setOpUser(bmi.getOpUser());
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "169", event);
        checkStatus(event.getObj());
        // After the check, the event's reply is cast to OpStatus and its data string is returned.
        OpStatus status = OpStatus.class.cast(event.getObj());
        return status.getData();
    }

    @Override
    public String updatePersonalAccount(UpdatePersonalAccnt personal) throws MException {
        cms.tmx.datatype.proto.account.PPersonalAccnt.UpdatePersonalAccnt.Builder builder = personal.toBuilder();
        builder.setOpUser(bmi.getOpUser());
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "170", event);
        checkStatus(event.getObj());
        OpStatus status = OpStatus.class.cast(event.getObj());
        return status.getData();
    }

    @Override
    public String enablePersonalAccount(String id, boolean isEnable) throws MException {
        cms.tmx.datatype.proto.account.PPersonalAccnt.EnablePersonalAccnt.Builder builder = EnablePersonalAccnt
                .newBuilder();
        builder.setOpUser(bmi.getOpUser());
        builder.setAccntId(id);
        builder.setEnableFlag(isEnable);
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "172", event);
        checkStatus(event.getObj());
        OpStatus status = OpStatus.class.cast(event.getObj());
        // Unlike add and update, this returns the status reason rather than its data.
        return status.getReason();
    }

}
