/*
 * Forwards menu-permission requests to the service in define. They cover recording and reading a
 * user's statistic menus for a post, reading one menu's permissions for given users, and finding
 * the users affected by roles. They also cover assigning or unassigning menus via roles. Each
 * method fills a PRbac request with the operator from base, sends it on a new MEvent through
 * action with an operation code, and reads the reply from that same event. Void methods only check
 * the returned OpStatus; read methods check the status inside the response and then return the
 * response or one of its fields.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines.PersonalFuncDefine;
import cms.tmx.api.mng.IPersonalFuncApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase.OpStatus;
import cms.tmx.datatype.proto.hierarchy.PRbac.AddStatisticMenuReq;
import cms.tmx.datatype.proto.hierarchy.PRbac.AssignMenuViaRolesReq;
import cms.tmx.datatype.proto.hierarchy.PRbac.GetAffectedUsersReq;
import cms.tmx.datatype.proto.hierarchy.PRbac.GetAffectedUsersResp;
import cms.tmx.datatype.proto.hierarchy.PRbac.GetMenuPermisionReq;
import cms.tmx.datatype.proto.hierarchy.PRbac.GetMenuPermisionResp;
import cms.tmx.datatype.proto.hierarchy.PRbac.GetStatisticMenuReq;
import cms.tmx.datatype.proto.hierarchy.PRbac.GetStatisticMenuResp;
import cms.tmx.datatype.proto.hierarchy.PRbac.UnassignMenuViaRolesReq;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class PersonalFuncApiImpl extends CallApi implements IPersonalFuncApi {
    @Inject
    private BaseApiImpl base;
    @Inject
    private PersonalFuncDefine define;

    @Override
    public void addStatisticMenuReq(String userId, String postId, List<String> listFunc) throws MException {
        cms.tmx.datatype.proto.hierarchy.PRbac.AddStatisticMenuReq.Builder builder = AddStatisticMenuReq.newBuilder();
        builder.setOpUser(base.getOpUser());
        builder.setUserId(userId);
        builder.setPostId(postId);
        // All menu ids are sent together in a single request.
        builder.addAllMenuId(listFunc);
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "610", event);
        // The reply is read as OpStatus and only checked; nothing is returned.
        checkStatus(event.getObj(OpStatus.class));
    }

    @Override
    public GetStatisticMenuResp getStatisticMenuReq(String userId, String postId) throws MException {
        cms.tmx.datatype.proto.hierarchy.PRbac.GetStatisticMenuReq.Builder builder = GetStatisticMenuReq.newBuilder();
        builder.setOpUser(base.getOpUser());
        builder.setUserId(userId);
        builder.setPostId(postId);
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "611", event);
        // The whole response is returned after its status check, so callers read the menu data
        // from it themselves.
        GetStatisticMenuResp resp = event.getObj(GetStatisticMenuResp.class);
        checkStatus(resp.getStatus());
        return resp;
    }

    @Override
    public GetMenuPermisionResp getMenuPermisionReq(String funcId, List<String> listUser) throws MException {
        cms.tmx.datatype.proto.hierarchy.PRbac.GetMenuPermisionReq.Builder builder = GetMenuPermisionReq.newBuilder();
        builder.setOpUser(base.getOpUser());
        builder.setMenuId(funcId);
        // Asks about one menu id for every listed user in a single request.
        builder.addAllUserId(listUser);
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "612", event);
        GetMenuPermisionResp resp = event.getObj(GetMenuPermisionResp.class);
        checkStatus(resp.getStatus());
        return resp;
    }

    @Override
    public List<String> getAffectedUsersReq(List<String> listRole) throws MException {
        cms.tmx.datatype.proto.hierarchy.PRbac.GetAffectedUsersReq.Builder builder = GetAffectedUsersReq.newBuilder();
        builder.setOpUser(base.getOpUser());
        builder.addAllRoleId(listRole);
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "615", event);
        GetAffectedUsersResp resp = event.getObj(GetAffectedUsersResp.class);
        checkStatus(resp.getStatus());
        // Only the user id list is returned, after the embedded status has been checked.
        return resp.getUserIdList();
    }

    @Override
    public void assignMenuViaRolesReq(String userId, List<String> listFunc, List<String> listRole) throws MException {
        cms.tmx.datatype.proto.hierarchy.PRbac.AssignMenuViaRolesReq.Builder builder = AssignMenuViaRolesReq
                .newBuilder();
        builder.setOpUser(base.getOpUser());
        builder.setUserId(userId);
        // Menus and roles go together into one request, sent with its own operation code.
        builder.addAllMenuId(listFunc);
        builder.addAllRoleId(listRole);
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "613", event);
        OpStatus status = event.getObj(OpStatus.class);
        checkStatus(status);
    }

    @Override
    public void unassignMenuViaRolesReq(String userId, List<String> listFunc, List<String> listRole) throws MException {
        cms.tmx.datatype.proto.hierarchy.PRbac.UnassignMenuViaRolesReq.Builder builder = UnassignMenuViaRolesReq
                .newBuilder();
        builder.setOpUser(base.getOpUser());
        builder.setUserId(userId);
        // Mirrors assignMenuViaRolesReq field for field; only the request type and the operation
        // code differ.
        builder.addAllMenuId(listFunc);
        builder.addAllRoleId(listRole);
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(define, "614", event);
        OpStatus status = event.getObj(OpStatus.class);
        checkStatus(status);
    }

}
