/*
 * Sends party (institution) requests to the hierarchy service and reads the replies. Each method
 * fills a protobuf request, puts it on a new MEvent, calls action with hs and an operation code,
 * reads the reply from that same event, and passes the reply's status to checkStatus. Most methods
 * take the operator from bmi. The two list reads loop over pages: one follows a next-id cursor and
 * the other a row offset. checkParty and getPartyDetails apply the same validity rule, while
 * getParty, getUserParty and getPartyListContainOwn are built on getPartyList.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines.HierachyServiceDefine;
import cms.tmx.api.mng.IPartyApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase.OpStatus;
import cms.tmx.datatype.proto.PBase.OpUser;
import cms.tmx.datatype.proto.PBase.Pager;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.CheckPartyControlReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetHierarchyReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetHierarchyReq.Option;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetHierarchyResp;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetInstitutionDetailsReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetInstitutionDetailsResp;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetPartyControlReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetPartyControlResp;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.NewInstitutionReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.OperatePartyControlReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.Party;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.PartyControl;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.UpdateInstitutionReq;
import cms.tmx.define.MxDict;
import cms.tmx.utils.CommUtils;
import cms.tmx.utils.DateTimeUtils;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PartyApiImpl extends CallApi implements IPartyApi {

    @Inject
    private BaseApiImpl bmi;

    @Inject
    private HierachyServiceDefine hs;

    // 用于获取系统相关属性（如IP）
    @Inject
    @Named(MxDict.CORE_EVENT)
    private MEvent eCore;

    // 单次分页查询大小
    private static final int PAGE_SIZE = 200;

    // 机构可用状态
    private static final int PARTY_ENABLE = 1;

    @Override
    public List<Party> getPartyList(String partyId) throws MException {
        // Defaults to GET_CHILDREN; getPartyListContainOwn passes GET_OFFSPRING instead.
        return getPartyList(partyId, Option.GET_CHILDREN);
    }

    @Override
    public List<Party> getPartyList(String partyId, Option option) throws MException {
        // Collects every page's parties in the order they arrive.
        List<Party> list = new LinkedList<>();
        boolean hasMore = false;
        // An empty nextId marks the first request, which is sent with no Pager; each later request
        // carries the cursor returned by the previous page.
        String nextId = "";
        do {
            MEvent event = new MEvent();
            GetHierarchyReq.Builder hBuilder = GetHierarchyReq.newBuilder();
            hBuilder.setOpUser(bmi.getOpUser());
            hBuilder.setPartyId(partyId);
            hBuilder.setOption(option);
            if (!nextId.isEmpty()) {
                Pager.Builder pBuilder = Pager.newBuilder();
                pBuilder.setNextId(nextId);
                hBuilder.setPager(pBuilder.build());
            }
            event.setObj(hBuilder.build());
            // The same event carries the request in and the response out, so the reply is read
            // from it right after this call.
            action(hs, "640", event);
            GetHierarchyResp resp = event.getObj(GetHierarchyResp.class);
            // This page's parties are appended before the status check, and the list is returned
            // only after the loop ends.
            list.addAll(resp.getPartyList());
            checkStatus(resp.getStatus());
            // The loop stops once the pagination reports no more pages; while hasMore is true, the
            // next request uses this page's nextId.
            hasMore = resp.getPagination().getHasMore();
            nextId = resp.getPagination().getNextId();
        } while (hasMore);

        return list;
    }

    /**
     * checkParty:(校验一个机构是否正常). <br/>
     * 
     * @param partyId
     * @return
     * @throws MException
     */
    @Override
    public boolean checkParty(String partyId) throws MException {

        // 构建请求数据
        GetInstitutionDetailsReq.Builder builderReq = GetInstitutionDetailsReq.newBuilder();
        // Uses getOpUserWithOutCpu, while most methods here use getOpUser.
        builderReq.setOpUser(bmi.getOpUserWithOutCpu());
        builderReq.setPartyId(partyId);

        // 发送请求
        MEvent event = new MEvent();
        GetInstitutionDetailsReq req = builderReq.build();
        event.setObj(req);
        action(hs, "124", event);

        // 接收返回结果
        GetInstitutionDetailsResp resp = event.getObj(GetInstitutionDetailsResp.class);
        // The status is checked first, so the two validity flags are read only after checkStatus
        // returns.
        checkStatus(resp.getStatus());
        // 机构本身无效: 机构的上层有被停用的机构，视为该机构本身无效
        if (!resp.getIsAncestorsNormal()) {
            // The party counts as invalid when the reply says its ancestors are not normal, even
            // if its own status is enabled.
            return false;
        }
        // 机构本身无效（状态非可用）
        if (resp.getParty().getStatus() != PARTY_ENABLE) {
            // Any status other than PARTY_ENABLE (1), for example 0 or 2, makes the check fail.
            return false;
        }

        // 返回检查通过
        return true;
    }

    @Override
    public Party getParty(String partyId) throws MException {
        // Reuses the paged list read with GET_SINGEL_PARTY and keeps only the first element; an
        // empty reply gives null.
        List<Party> list = getPartyList(partyId, Option.GET_SINGEL_PARTY);
        if (list.isEmpty()) {
            return null;
        }

        return list.get(0);
    }

    /**
     * getUserParty:(当前用户所属行). <br/>
     * 
     * @return
     * @throws MException
     */
    @Override
    public Party getUserParty() throws MException {
        // Looks up the party id held by bmi, so it returns null in the same empty-reply case as
        // getParty.
        return this.getParty(bmi.getPartyId());
    }

    @Override
    public String addParty(Party party) throws MException {
        MEvent event = new MEvent();
        NewInstitutionReq.Builder instBuilder = NewInstitutionReq.newBuilder();
        instBuilder.setOpUser(bmi.getOpUser());
        instBuilder.setParty(party);
        NewInstitutionReq obj = instBuilder.build();
        event.setObj(obj);
        action(hs, "120", event);
        // The reply on the event is an OpStatus; its data string is returned after the status
        // check.
        OpStatus opStatus = event.getObj(OpStatus.class);
        checkStatus(opStatus);

        return opStatus.getData();
    }

    /**
     * updateParty:(更新机构信息). <br/>
     *
     * @param party
     * @throws MException
     */
    @Override
    public void updateParty(Party party) throws MException {
        MEvent event = new MEvent();
        UpdateInstitutionReq.Builder instBuilder = UpdateInstitutionReq.newBuilder();
        instBuilder.setOpUser(bmi.getOpUser());
        instBuilder.setParty(party);
        event.setObj(instBuilder.build());
        action(hs, "122", event);
        // Only the status is checked; nothing from the reply is returned.
        checkStatus(event.getObj());
    }

    /**
     * getPartyDetails:(获取用户所属机构详情). <br/>
     * 
     * @param user
     * @return
     */
    @Override
    public Party getPartyDetails(OpUser user) throws MException {
        // 构建请求数据
        GetInstitutionDetailsReq.Builder builderReq = GetInstitutionDetailsReq.newBuilder();
        // Both the operator and the party id come from the given user, not from bmi, so this reads
        // that user's own party.
        builderReq.setOpUser(user);
        builderReq.setPartyId(user.getPartyId());

        // 发送请求
        MEvent event = new MEvent();
        GetInstitutionDetailsReq req = builderReq.build();
        event.setObj(req);
        action(hs, "124", event);

        // 接收返回结果
        GetInstitutionDetailsResp resp = event.getObj(GetInstitutionDetailsResp.class);
        checkStatus(resp.getStatus());
        // 机构本身无效: 机构的上层有被停用的机构，视为该机构本身无效
        if (!resp.getIsAncestorsNormal()) {
            // Same validity rule as checkParty, but an invalid party yields null instead of false,
            // and a valid one returns the full Party from the reply.
            return null;
        }
        // 机构本身无效（状态非可用）
        if (resp.getParty().getStatus() != PARTY_ENABLE) {
            return null;
        }

        // 返回检查通过
        return resp.getParty();
    }

    /**
     * 获取包含当前节点的该机构的所有子机构
     */
    @Override
    public List<Party> getPartyListContainOwn(String partyId) throws MException {
        List<Party> list = new LinkedList<>();
        // Offspring come first from one paged read; the party itself is then fetched by a separate
        // getParty call and appended last, and if getParty finds nothing, null is appended.
        list.addAll(this.getPartyList(partyId, Option.GET_OFFSPRING));
        list.add(this.getParty(partyId));
        return list;
    }

    /**
     * 校验IP和MAC地址
     */
    @Override
    public void checkParyIpAndMac(String postId, String userId, String partyId) throws MException {
        CheckPartyControlReq.Builder builder = CheckPartyControlReq.newBuilder();
        // The operator is built here from the arguments rather than taken from bmi, with this
        // machine's IP, MAC and a timestamp added.
        OpUser.Builder userBuilder = OpUser.newBuilder();
        userBuilder.setPostId(postId);
        userBuilder.setUserId(userId);
        userBuilder.setPartyId(partyId);

        // 获取保存的IP地址,若获得null,则手动获取本机IP地址
        userBuilder.setIp(eCore.get("ip") == null ? CommUtils.getIP() : (String) eCore.get("ip"));
        userBuilder.setMac(CommUtils.getMAC());

        userBuilder.setDatetime(DateTimeUtils.getTimeStamp());
        OpUser user = userBuilder.build();
        builder.setOpUser(user);
        // partyId goes both into the operator and into the request itself.
        builder.setPartyId(partyId);
        CheckPartyControlReq data = builder.build();
        MEvent event = new MEvent();
        event.setObj(data);
        action(hs, "130", event);
        // The check result reaches the caller only through checkStatus; the method returns
        // nothing.
        checkStatus(event.getObj());
    }

    @Override
    public List<PartyControl> getPartyControl(String partyId) throws MException {
        List<PartyControl> list = new LinkedList<>();
        boolean hasMore = false;
        // Page counter for a 1-based start row: i = 0, 1, 2 gives start rows 1, 201, 401 with
        // PAGE_SIZE 200.
        int i = 0;
        do {
            MEvent event = new MEvent();
            GetPartyControlReq.Builder build = GetPartyControlReq.newBuilder();
            build.setOpUser(bmi.getOpUser());
            build.setPartyId(partyId);
            Pager.Builder pBuilder = Pager.newBuilder();
            // 单次分页查询大小
            pBuilder.setPageSize(PAGE_SIZE);
            // 起始行
            pBuilder.setStartRow(PAGE_SIZE * i++ + 1);
            build.setPager(pBuilder.build());
            event.setObj(build.build());
            action(hs, "129", event);
            GetPartyControlResp resp = event.getObj(GetPartyControlResp.class);
            list.addAll(resp.getPartyControlList());

            checkStatus(resp.getStatus());
            // Unlike getPartyList, no cursor is read; the next page is chosen by the incremented
            // offset.
            hasMore = resp.getPagination().getHasMore();
        } while (hasMore);

        return list;
    }

    @Override
    public void updatePartyControl(List<PartyControl> partycontrols, int type, String partyId, boolean macFlag,
            boolean ipFlag) throws MException {
        MEvent event = new MEvent();
        OperatePartyControlReq.Builder uBuilder = OperatePartyControlReq.newBuilder();
        uBuilder.setOpUser(bmi.getOpUser());
        uBuilder.setActionValue(type);
        uBuilder.setPartyId(partyId);
        // Sends the whole list in one request, under the same operation code that
        // operatePartyControl uses for a single entry; type becomes the request's action value.
        uBuilder.addAllPartyControl(partycontrols);
        event.setObj(uBuilder.build());
        action(hs, "128", event);
        checkStatus(event.getObj());
    }

    /**
     *
     * operatePartyControl:(添加、修改、删除一个IP或者MAC地址). <br/>
     * 
     * @param pControl
     *            IP地址或者MAC地址
     * @param type
     *            操作类型
     * @param partyId
     *            institution_id
     *
     * @throws MException
     */
    @Override
    public void operatePartyControl(PartyControl pControl, int type, String partyId) throws MException {
        MEvent event = new MEvent();
        OperatePartyControlReq.Builder builderReq = OperatePartyControlReq.newBuilder();
        builderReq.setOpUser(bmi.getOpUser());
        builderReq.setActionValue(type);
        builderReq.setPartyId(partyId);
        // Same request as updatePartyControl, but with exactly one control entry.
        builderReq.addPartyControl(pControl);
        event.setObj(builderReq.build());
        action(hs, "128", event);
        checkStatus(event.getObj());
    }
}
