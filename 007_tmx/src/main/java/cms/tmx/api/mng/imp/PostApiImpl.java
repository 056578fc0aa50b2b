/*
 * Sends post-related requests to the hierarchy service: each method builds a protobuf request,
 * puts it in a fresh MEvent, calls the inherited action with hs and a request code, then reads the
 * reply from the same event and passes its status to checkStatus. Most requests carry the operator
 * from bmi.getOpUser(), but getPostIdList, getPostList(String) and checkPostIpAndMac build their
 * own OpUser. List methods page either by a nextId cursor or by a stepped start row until the
 * reply reports no more. As a singleton it keeps the last fetched post and its id for getUserPost.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines.HierachyServiceDefine;
import cms.tmx.api.mng.IPostApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.PBase.OpStatus;
import cms.tmx.datatype.proto.PBase.OpUser;
import cms.tmx.datatype.proto.PBase.Pager;
import cms.tmx.datatype.proto.common.PCommon.Operation;
import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.datatype.proto.hierarchy.PPost.AssignExtAccntToPostReq;
import cms.tmx.datatype.proto.hierarchy.PPost.AssignPortfolioToPostReq;
import cms.tmx.datatype.proto.hierarchy.PPost.AssignProductToPostReq;
import cms.tmx.datatype.proto.hierarchy.PPost.AssignRoleToPostReq;
import cms.tmx.datatype.proto.hierarchy.PPost.CheckPostControlReq;
import cms.tmx.datatype.proto.hierarchy.PPost.CollectMenusReq;
import cms.tmx.datatype.proto.hierarchy.PPost.GetAssignPostsReq;
import cms.tmx.datatype.proto.hierarchy.PPost.GetAssignPostsResp;
import cms.tmx.datatype.proto.hierarchy.PPost.GetCollectionMenusReq;
import cms.tmx.datatype.proto.hierarchy.PPost.GetCollectionMenusResp;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostControlReq;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostControlResp;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostIdViaExtAccntResp;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostIdViaPortfolioResp;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostIdsViaUserReq;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostIdsViaUserResp;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostsReq;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostsResp;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostsViaPartyReq;
import cms.tmx.datatype.proto.hierarchy.PPost.GetPostsViaPartyResp;
import cms.tmx.datatype.proto.hierarchy.PPost.GetUserIdsViaPostReq;
import cms.tmx.datatype.proto.hierarchy.PPost.GetUserIdsViaPostResp;
import cms.tmx.datatype.proto.hierarchy.PPost.NewPostReq;
import cms.tmx.datatype.proto.hierarchy.PPost.OperatePostControlReq;
import cms.tmx.datatype.proto.hierarchy.PPost.Post;
import cms.tmx.datatype.proto.hierarchy.PPost.PostControl;
import cms.tmx.datatype.proto.hierarchy.PPost.PostWithUser;
import cms.tmx.datatype.proto.hierarchy.PPost.UncollectMenusReq;
import cms.tmx.datatype.proto.hierarchy.PPost.UpdatePostReq;
import cms.tmx.define.MxDict;
import cms.tmx.utils.CommUtils;
import cms.tmx.utils.DateTimeUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PostApiImpl extends CallApi implements IPostApi {

	/**
	 * Supplies the operator (getOpUser) attached to most requests and the current post id read by
	 * getUserPost.
	 */
	@Inject
	private BaseApiImpl bmi;
	/**
	 * Service definition passed to every action call in this class, so all requests here go to the
	 * hierarchy service.
	 */
	@Inject
	private HierachyServiceDefine hs;
	/**
	 * Cached result of the last getUserPost fetch; together with postId it is shared by all
	 * callers because the class is a singleton.
	 */
	private Post post;
	/**
	 * Post id seen on the previous getUserPost call, compared with bmi's current id to decide
	 * whether post must be fetched again.
	 */
	private String postId;
	/**
	 * Core event injected by name; checkPostIpAndMac reads its "ip" entry and falls back to the
	 * local address when that entry is null.
	 */
	@Inject @Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	
	/**
	 * Sent as the operate type on every account-to-post assignment; the role, portfolio and
	 * product assignments set no operate type.
	 */
	private static final int OP_TYPE_DEFAULT = 7;
	/**
	 * Page size for getPostControl, which also uses it to compute each page's start row.
	 */
	private static final int PAGE_SIZE = 200;
	
	/**
	 * The OpUser here carries only the given userId, not bmi's operator, and the same id is sent
	 * as the user to look up; the reply's post id list is returned as is.
	 */
	@Override
	public List<String> getPostIdList(String userId) throws MException {
		GetPostIdsViaUserReq.Builder builderReq = GetPostIdsViaUserReq.newBuilder();
		OpUser.Builder builderUser = OpUser.newBuilder();
		builderUser.setUserId(userId);
		OpUser user = builderUser.build();
		builderReq.setOpUser(user);
		builderReq.setUserId(userId);
		GetPostIdsViaUserReq req = builderReq.build();
		MEvent event = new MEvent();
		event.setObj(req);
		action(hs, "714", event);
		GetPostIdsViaUserResp resp =  event.getObj(GetPostIdsViaUserResp.class);
		checkStatus(resp.getStatus());
		return resp.getPostIdList();
	}

	/**
	 * Makes two round trips: first the user's post ids via getPostIdList, then the posts for those
	 * ids. The posts are copied into a new LinkedList, so the caller may modify the result.
	 */
	@Override
	public List<Post> getPostList(String userId) throws MException {
		List<String> listIds = getPostIdList(userId);
		GetAssignPostsReq.Builder builderReq = GetAssignPostsReq.newBuilder();
		OpUser.Builder builderUser = OpUser.newBuilder();
		List<Post> posts = new LinkedList<Post>();
		builderUser.setUserId(userId);
		OpUser user = builderUser.build();
		builderReq.setOpUser(user);
		builderReq.addAllPostId(listIds);
		MEvent event = new MEvent();
		GetAssignPostsReq req = builderReq.build();
		event.setObj(req);
		action(hs, "726", event);
		GetAssignPostsResp resp = GetAssignPostsResp.class.cast(event.getObj());
		checkStatus(resp.getStatus());
		posts.addAll(resp.getPostList());
		return posts;
	}

	/**
	 * Reuses the multi-id fetch with a single id and returns the first post in the reply, or null
	 * when the reply holds none.
	 */
	@Override
	public Post getPostDetail(String postId) throws MException {
		GetPostsReq.Builder builderReq = GetPostsReq.newBuilder();
		builderReq.setOpUser(bmi.getOpUser());
		builderReq.addPostId(postId);
		MEvent event = new MEvent();
		GetPostsReq req = builderReq.build();
		event.setObj(req);
		action(hs, "725", event);
		GetPostsResp resp = GetPostsResp.class.cast(event.getObj());
		checkStatus(resp.getStatus());
		return resp.getPostList().size() > 0 ? resp.getPostList().get(0) : null;
	}

	/**
	 * Follows a cursor: the first request has no Pager because nextId starts empty, and each later
	 * one sends the nextId from the previous reply until hasMore is false. When all is true every
	 * post is kept; otherwise only posts whose status equals 1. Because all is a Boolean unboxed
	 * for each item, a null value throws NullPointerException as soon as a reply holds any post.
	 */
	@Override
	public List<PostWithUser> getPostList(String partyId, Boolean all) throws MException {
		List<PostWithUser> list = new LinkedList<>();
		boolean hasMore = false;
		String nextId = "";
		do {
			MEvent event = new MEvent();
			GetPostsViaPartyReq.Builder hBuilder = GetPostsViaPartyReq.newBuilder();
			hBuilder.setOpUser(bmi.getOpUser());
			hBuilder.setPartyId(partyId);
			// An empty nextId marks the first page, so a Pager is attached only once a cursor has
			// been returned.
			if(!nextId.isEmpty()){
				Pager.Builder pBuilder = Pager.newBuilder();
				pBuilder.setNextId(nextId);
				hBuilder.setPager(pBuilder.build());
			}
			event.setObj(hBuilder.build());
			action(hs, "750", event);
			GetPostsViaPartyResp resp = event.getObj(GetPostsViaPartyResp.class);
			checkStatus(resp.getStatus());
			hasMore = resp.getPagination().getHasMore();
			nextId = resp.getPagination().getNextId();
			resp.getPostList().forEach(item ->{
				if(all) {
					list.add(item);
				} else {
					if(item.getPost().getStatus() == 1){
						list.add(item);
					}
				}
			});
		} while (hasMore);
		return list;
	}

	/**
	 * The reply object here is an OpStatus rather than a response message; after checkStatus its
	 * data string is returned.
	 */
	@Override
	public String addPost(Post post) throws MException {
		MEvent event = new MEvent();
		NewPostReq.Builder pBuilder = NewPostReq.newBuilder();
		pBuilder.setPost(post);
		pBuilder.setOpUser(bmi.getOpUser());
		NewPostReq data = pBuilder.build();
		event.setObj(data);
		action(hs, "720", event);
		checkStatus(event.getObj());
		return OpStatus.class.cast(event.getObj()).getData();
	}

	@Override
	public void updatePost(Post post) throws MException {
		MEvent event = new MEvent();
		UpdatePostReq.Builder pBuilder = UpdatePostReq.newBuilder();
		pBuilder.setPost(post);
		pBuilder.setOpUser(bmi.getOpUser());
		UpdatePostReq data = pBuilder.build();
		event.setObj(data);
		action(hs, "722", event);
		checkStatus(event.getObj());
	}

	/**
	 * Unlike role, portfolio and product assignment, this request also sets OP_TYPE_DEFAULT as the
	 * operate type; operation is sent as the option.
	 */
	@Override
	public void assignAccountToPost(String accountId, String postId, Operation operation) throws MException {
		MEvent event = new MEvent();
		AssignExtAccntToPostReq.Builder builder = AssignExtAccntToPostReq.newBuilder();
		builder.setExtAccntId(accountId);
		builder.setPostId(postId);
		builder.setOption(operation);
		builder.setOpUser(bmi.getOpUser());
		builder.setOperateType(OP_TYPE_DEFAULT);
		event.setObj(builder.build());
		action(hs, "690", event);
		checkStatus(event.getObj());
	}
	
	/**
	 * Role, portfolio and product assignment share one pattern, differing only in request type, id
	 * field and request code; the reply object goes straight to checkStatus and nothing is
	 * returned.
	 */
	@Override
	public void assignRoleToPost(String roleId, String postId, Operation operation) throws MException {
		MEvent event = new MEvent();
		AssignRoleToPostReq.Builder builder = AssignRoleToPostReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setOption(operation);
		builder.setPostId(postId);
		builder.setRoleId(roleId);
		event.setObj(builder.build());
		action(hs, "696", event);
		checkStatus(event.getObj());
	}
	
	@Override
	public void assignPortfolioToPost(String portfolioId, String postId, Operation operation) throws MException {
		MEvent event = new MEvent();
		AssignPortfolioToPostReq.Builder builder = AssignPortfolioToPostReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setOption(operation);
		builder.setPostId(postId);
		builder.setPortfolioId(portfolioId);
		event.setObj(builder.build());
		action(hs, "694", event);
		checkStatus(event.getObj());
	}

	@Override
	public void assignProductToPost(String productId, String postId, Operation operation) throws MException {
		MEvent event = new MEvent();
		AssignProductToPostReq.Builder builder = AssignProductToPostReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setOption(operation);
		builder.setPostId(postId);
		builder.setProductId(productId);
		event.setObj(builder.build());
		action(hs, "751", event);
		checkStatus(event.getObj());
	}
	
	/**
	 * The post id is re-read from bmi on every call, and the post is fetched again whenever that
	 * id differs from the one last seen. When bmi has no post
	 * id, this returns null.
	 */
	@Override
	public Post getUserPost() throws MException {
		String currentId = bmi.getPostId();
		// A fetch happens only when bmi has a post id and either nothing is cached yet or the id
		// changed; for ids A, A, B the first and third calls fetch and the second reuses the
		// cache. When bmi returns null, the cached post is left in place and returned.
		if (currentId != null && (post == null || !currentId.equals(postId))) {
			post = getPostDetail(currentId);
		}
		// Recorded even when null, so the next non-null id differs from postId and forces a fetch.
		postId = currentId;
		return post;
	}

	/**
	 * Portfolio and external account lookups use the same request shape; each returns the post ids
	 * from one reply with no paging.
	 */
	@Override
	public List<String> getPostIdViaPortfolio(String portfolioId) throws MException {
		MEvent event = new MEvent();
		PPost.GetPostIdViaPortfolioReq.Builder req = PPost.GetPostIdViaPortfolioReq.newBuilder();
		req.setPortfolioId(portfolioId);
		req.setOpUser(bmi.getOpUser());
		event.setObj(req.build());
		action(hs, "712", event);
		GetPostIdViaPortfolioResp resp = event.getObj(PPost.GetPostIdViaPortfolioResp.class);
		checkStatus(resp.getStatus());
		return resp.getPostIdList();
	}

	@Override
	public List<String> getPostIdViaExtAccnt(String accntId) throws MException {
		MEvent event = new MEvent();
		PPost.GetPostIdViaExtAccntReq.Builder req = PPost.GetPostIdViaExtAccntReq.newBuilder();
		req.setExtAccntId(accntId);
		req.setOpUser(bmi.getOpUser());
		event.setObj(req.build());
		action(hs, "713", event);
		GetPostIdViaExtAccntResp resp = event.getObj(PPost.GetPostIdViaExtAccntResp.class);
		checkStatus(resp.getStatus());
		return resp.getPostIdList();
	}
	
	/**
	 * Same request code as getPostDetail but with all given ids; the reply's post list is returned
	 * directly rather than copied.
	 */
	@Override
	public List<Post> getPosts(List<String> postIds) throws MException {
		GetPostsReq.Builder builderReq = GetPostsReq.newBuilder();
		builderReq.setOpUser(bmi.getOpUser());
		builderReq.addAllPostId(postIds);
		MEvent event = new MEvent();
		GetPostsReq req = builderReq.build();
		event.setObj(req);
		action(hs, "725", event);
		GetPostsResp resp = GetPostsResp.class.cast(event.getObj());
		checkStatus(resp.getStatus());
		return resp.getPostList();
	}
	
	/**
	 * type goes into the request as the raw action value and pControl becomes the only entry of
	 * its control list; updatePostControl sends the same request code with a whole list.
	 */
	@Override
	public void operatePostControl(PostControl pControl, int type, String postId, String partyId, boolean macFlag, boolean ipFlag) throws MException {
		MEvent event = new MEvent();
		OperatePostControlReq.Builder builderReq = OperatePostControlReq.newBuilder();
		builderReq.setOpUser(bmi.getOpUser());
		builderReq.setActionValue(type);
		builderReq.setPostId(postId);
		builderReq.setPartyId(partyId);
		builderReq.addPostControl(pControl);
		event.setObj(builderReq.build());
		action(hs, "727", event);
		checkStatus(event.getObj());
	}

	/**
	 * Pages by start row rather than cursor: with PAGE_SIZE 200 the start rows are 1, 201, 401 and
	 * so on, since i++ advances after each use, until the reply's hasMore is false. Each page's
	 * controls are appended to the list before its status goes to checkStatus.
	 */
	@Override
	public List<PostControl> getPostControl(String postId) throws MException {
		List<PostControl> list=new LinkedList<>();
		boolean hasMore=false;
		int i=0;
		do{
			MEvent event=new MEvent();
			GetPostControlReq.Builder build=GetPostControlReq.newBuilder();
			build.setOpUser(bmi.getOpUser());
			build.setPostId(postId);
			Pager.Builder pBuilder=Pager.newBuilder();
			pBuilder.setPageSize(PAGE_SIZE);
			pBuilder.setStartRow(PAGE_SIZE*(i++)+1);
			build.setPager(pBuilder.build());
			event.setObj(build.build());
			action(hs,"728",event);
			GetPostControlResp resp=event.getObj(PPost.GetPostControlResp.class);
			list.addAll(resp.getPostControlList());
			checkStatus(resp.getStatus());
			hasMore = resp.getPagination().getHasMore();
		}while(hasMore);
		return list;
	}
	
	@Override
	public void updatePostControl(List<PostControl> postcontrols,int type,String postId,String partyId,boolean macFlag,boolean ipFlag) throws MException {
		MEvent event =new MEvent();
		OperatePostControlReq.Builder uBuilder=OperatePostControlReq.newBuilder();
		uBuilder.setOpUser(bmi.getOpUser());
		uBuilder.setActionValue(type);
		uBuilder.setPostId(postId);
		uBuilder.setPartyId(partyId);
		uBuilder.addAllPostControl(postcontrols);
		event.setObj(uBuilder.build());
		action(hs,"727",event);
		checkStatus(event.getObj());
	}
	
	/**
	 * Builds its own OpUser from the given post and user ids plus client IP, MAC address and a
	 * timestamp, instead of bmi's operator, and sends it with the post id for checking.
	 */
	@Override
	public void checkPostIpAndMac(String postId, String userId) throws MException {
		CheckPostControlReq.Builder builder = CheckPostControlReq.newBuilder();
		OpUser.Builder userBuilder = OpUser.newBuilder();
		userBuilder.setPostId(postId);
		userBuilder.setUserId(userId);
		// Prefers an "ip" value stored on the core event, cast to String, and asks CommUtils for
		// the local IP only when none is stored.
		userBuilder.setIp(eCore.get("ip")==null ? CommUtils.getIP() : (String)eCore.get("ip"));
		userBuilder.setMac(CommUtils.getMAC());
		userBuilder.setDatetime(DateTimeUtils.getTimeStamp());
		OpUser user = userBuilder.build();
		builder.setOpUser(user);
		builder.setPostId(postId);
		CheckPostControlReq data = builder.build();
		MEvent event = new MEvent();
		event.setObj(data);
		action(hs, "729", event);
		checkStatus(event.getObj());
	}
	
	/**
	 * Each call collects, or in userUnCollectMenus uncollects, a single menu id, though the
	 * request field is repeated.
	 */
	@Override
	public void userCollectMenus(String meunuId) throws MException {
		CollectMenusReq.Builder builder = CollectMenusReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.addMenuId(meunuId);
		CollectMenusReq build = builder.build();
		MEvent event = new MEvent();
		event.setObj(build);
		action(hs, "716", event);
		checkStatus(event.getObj());
	}

	@Override
	public void userUnCollectMenus(String meunuId) throws MException {
		UncollectMenusReq.Builder builder = UncollectMenusReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.addMenuId(meunuId);
		UncollectMenusReq build = builder.build();
		MEvent event = new MEvent();
		event.setObj(build);
		action(hs, "717", event);
		checkStatus(event.getObj());
	}

	@Override
	public List<String> getUserCollectionMenus() throws MException {
		GetCollectionMenusReq.Builder builder = GetCollectionMenusReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(hs, "718", event);
		GetCollectionMenusResp resp=event.getObj(GetCollectionMenusResp.class);
		checkStatus(resp.getStatus());
		List<String> menuIdList=new LinkedList<String>();
		menuIdList.addAll(resp.getMenuIdList());
		// distinct keeps the first occurrence of each id in reply order, so [a, b, a] becomes [a,
		// b].
		menuIdList = menuIdList.stream().distinct().collect(Collectors.toList());
		return menuIdList;
	}
	
	@Override
	public List<String> getUserIdsViaPostId(String postId) throws MException {
		GetUserIdsViaPostReq.Builder builder = GetUserIdsViaPostReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setPostId(postId);
		// One request only, with rows from 1 and page size 2000; the reply's pagination is not
		// read, so the user ids of that single page are returned, copied into a new list.
		PBase.Pager.Builder pageBuilder = PBase.Pager.newBuilder();
		pageBuilder.setPageSize(2000);
		pageBuilder.setStartRow(1);
		builder.setPager(pageBuilder.build());
		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(hs, "699", event);
		GetUserIdsViaPostResp resp = event.getObj(GetUserIdsViaPostResp.class);
		checkStatus(resp.getStatus());
		List<String> userIds = new LinkedList<>();
		userIds.addAll(resp.getUserIdList());
		return userIds;
	}
}
