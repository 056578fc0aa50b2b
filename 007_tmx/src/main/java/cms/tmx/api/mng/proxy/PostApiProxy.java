/*
 * Fronts PostApiImpl for IPostApi callers. The implementation is created through the injected
 * MObjFactory on first use, and post lookup, assignment, control and user lookup calls are
 * forwarded to it with their arguments and results unchanged. Each method that reaches PostApiImpl
 * calls checkApi first, because the field starts out null.
 */
package cms.tmx.api.mng.proxy;

import cms.tmx.api.mng.IPostApi;
import cms.tmx.api.mng.imp.PostApiImpl;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PPost;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PostApiProxy implements IPostApi {
	/**
	 * Starts null and is set once by checkApi; every forwarding method then shares this single
	 * instance.
	 */
	private PostApiImpl postApi;

	@Inject
	private MObjFactory of;

	/**
	 * Synchronized so that concurrent first calls create a single PostApiImpl. Once the field is
	 * set, the null check makes later calls return at once.
	 */
	private synchronized void checkApi() {
		if (postApi == null) {
			postApi = of.create(PostApiImpl.class);
		}
	}

	@Override
	public List<String> getPostIdList(String userId) throws MException {
		checkApi();
		return postApi.getPostIdList(userId);
	}

	@Override
	public List<PPost.Post> getPostList(String userId) throws MException {
		checkApi();
		return postApi.getPostList(userId);
	}

	@Override
	public PPost.Post getPostDetail(String postId) throws MException {
		checkApi();
		return postApi.getPostDetail(postId);
	}

	@Override
	public List<PPost.PostWithUser> getPostList(String id, Boolean all) throws MException {
		checkApi();
		return postApi.getPostList(id, all);
	}

	@Override
	public String addPost(PPost.Post post) throws MException {
		checkApi();
		return postApi.addPost(post);
	}

	@Override
	public void updatePost(PPost.Post post) throws MException {
		checkApi();
		postApi.updatePost(post);
	}

	@Override
	public void assignAccountToPost(String accountId, String postId, PCommon.Operation addFlag) throws MException {
		checkApi();
		postApi.assignAccountToPost(accountId, postId, addFlag);
	}

	@Override
	public void assignRoleToPost(String roleId, String postId, PCommon.Operation addFlag) throws MException {
		checkApi();
		postApi.assignRoleToPost(roleId, postId, addFlag);
	}

	@Override
	public void assignPortfolioToPost(String portfolioId, String postId, PCommon.Operation addFlag) throws MException {
		checkApi();
		postApi.assignPortfolioToPost(portfolioId, postId, addFlag);

	}

	@Override
	public void assignProductToPost(String productId, String postId, PCommon.Operation addFlag) throws MException {
		checkApi();
		postApi.assignProductToPost(productId, postId, addFlag);
	}

	@Override
	public PPost.Post getUserPost() throws MException {
		checkApi();
		return postApi.getUserPost();
	}

	@Override
	public List<String> getPostIdViaPortfolio(String portfolioId) throws MException {
		checkApi();
		return postApi.getPostIdViaPortfolio(portfolioId);
	}

	@Override
	public List<String> getPostIdViaExtAccnt(String accntId) throws MException {
		checkApi();
		return postApi.getPostIdViaExtAccnt(accntId);
	}

	@Override
	public List<PPost.Post> getPosts(List<String> id) throws MException {
		checkApi();
		return postApi.getPosts(id);
	}

	@Override
	public void operatePostControl(PPost.PostControl pControl, int type, String postId, String partyId, boolean macFlag,
			boolean ipFlag) throws MException {
		checkApi();
		postApi.operatePostControl(pControl, type, postId, partyId, macFlag, ipFlag);

	}

	@Override
	public List<PPost.PostControl> getPostControl(String postId) throws MException {
		checkApi();
		return postApi.getPostControl(postId);
	}

	@Override
	public void updatePostControl(List<PPost.PostControl> postcontrols, int pType, String postId, String partyId,
			boolean macFlag, boolean ipFlag) throws MException {
		checkApi();
		postApi.updatePostControl(postcontrols, pType, postId, partyId, macFlag, ipFlag);

	}

	@Override
	public void checkPostIpAndMac(String postId, String userId) throws MException {
		checkApi();
		postApi.checkPostIpAndMac(postId, userId);

	}

	@Override
	public void userCollectMenus(String meunuId) throws MException {
	}

	@Override
	public void userUnCollectMenus(String meunuId) throws MException {
	}

	@Override
	public List<String> getUserCollectionMenus() throws MException {
		return null;
	}

	@Override
	public List<String> getUserIdsViaPostId(String postId) throws MException {
		// Forwards like the other lookups and returns whatever list the implementation yields.
		checkApi();
		return postApi.getUserIdsViaPostId(postId);
	}

}
